/*
 * Wraps the app's network calls to two backends as static, fire-and-forget methods built on Ion's
 * asynchronous request builders, with every endpoint URL taken from SimpleConstants. Each method
 * posts form or multipart fields. Its callback parses the reply as JSON and writes the outcome
 * straight into the views, lists and adapters the caller passed in, so nothing is returned.
 * Sign-in always takes two requests: loginUser or melonCreateUser stores melon_token and username
 * in the default SharedPreferences, then simpleGetToken trades melon_token for a simple_token,
 * stores it and opens MainActivity. Later calls receive those stored tokens as arguments.
 */
package com.obvevo.nigeriadatingsite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields. The only state shared between calls is the default SharedPreferences keys
 * melon_token, simple_token and username, plus whatever views and collections callers hand in. Ion
 * runs each callback on the main thread, which is why the callbacks touch widgets directly.
 */
public class APIHelper {

    /**
     * First step of sign-in. It posts the credentials and, when the reply carries a token, hands
     * control to simpleGetToken, which later hides the progress bar and navigates. The caller is
     * expected to have made progressBarCenter visible. Every failure path in this callback hides
     * it again, so the bar is always cleared whether the login fails here or later.
     */
    public static void loginUser(final Context c, final ProgressBar progressBarCenter, final String username, final String password) {
        // Obtained before the request starts so the anonymous callback can capture it as a final
        // local and write preferences when the reply arrives.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        Ion.with(c)
                .load(SimpleConstants.MELON_API_GET_USER_TOKEN)
                .setBodyParameter("username", username)
                .setBodyParameter("password", password)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Ion reports a failed request (no connection, timeout and the like) as a
                        // null result, with the cause in e. Checking for null first means the JSON
                        // parsing below only ever sees a real response body.
                        if (result == null) {
                            APIHelper.showAlert(c, "Login Error", "Network or other error.");
                            progressBarCenter.setVisibility(View.GONE);
                            return;
                        }

                        Log.d("getusertoken", "response received");

                        try {
                            JSONObject jo = new JSONObject(result);
                            // Any "error" key counts as rejected credentials, whatever its value.
                            // Because it is tested before "token", a reply carrying both keys is
                            // still treated as a failure.
                            if (jo.has("error")) {
                                progressBarCenter.setVisibility(View.GONE);
                                Toast.makeText(c, "Error, check your username or password.", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // getString throws JSONException when the reply has neither an
                                // error nor a token key. That case drops into the catch below and
                                // shows the generic "Error." toast.
                                String token = jo.getString("token");
                                // Both preferences are committed synchronously before the next
                                // request, so they are already stored when MainActivity eventually
                                // starts. Each edit() opens its own editor, which makes these two
                                // separate writes.
                                sharedPreferences.edit().putString("melon_token", token).commit();
                                sharedPreferences.edit().putString("username", username).commit();
                                // The progress bar is deliberately left visible here.
                                // simpleGetToken hides it when its own request completes, so the
                                // user sees a single continuous wait across both requests.
                                APIHelper.simpleGetToken(c, progressBarCenter, token);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            progressBarCenter.setVisibility(View.GONE);
                            Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                });
    }

    /**
     * Second sign-in step, shared by loginUser and melonCreateUser. It posts the melon_token and,
     * on success, stores the returned value as simple_token and starts MainActivity. It is the
     * only method here that writes simple_token and the only one that finishes sign-in by
     * navigating. Every path through the callback hides progressBarCenter.
     */
    public static void simpleGetToken(final Context c, final ProgressBar progressBarCenter, String melon_token) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_MELON_SIGNIN)
                .setBodyParameter("melon_token", melon_token)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            APIHelper.showAlert(c, "Login Error", "Network or other error.");
                            progressBarCenter.setVisibility(View.GONE);
                            return;
                        }

                        Log.d("simplegettoken", "response received");

                        try {
                            JSONObject jo = new JSONObject(result);
                            // The same "error"-key test as in loginUser. Its presence alone
                            // decides failure, and the toast here ends with a question mark
                            // instead of the full stop used there.
                            if (jo.has("error")) {
                                progressBarCenter.setVisibility(View.GONE);
                                Toast.makeText(c, "Error, check your username or password?", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                String token = jo.getString("token");
                                // simple_token is the token every later profile, last-seen and
                                // favorites call sends as "token". The melon_token stored earlier
                                // is only used again for the registration-id report in
                                // updateLastSeen.
                                sharedPreferences.edit().putString("simple_token", token).commit();
                                progressBarCenter.setVisibility(View.GONE);

                                // FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an
                                // existing MainActivity. FLAG_ACTIVITY_NEW_TASK lets the start
                                // succeed even when c is not an Activity context.
                                Intent i = new Intent(c, MainActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                c.startActivity(i);
                                return;
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            progressBarCenter.setVisibility(View.GONE);
                            Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                });
    }

    /**
     * Creates an account. Unlike loginUser, it detects success by the presence of "token" and not
     * by the absence of "error". A successful signup stores the same two preferences as loginUser
     * and continues into simpleGetToken, so a new account is signed in immediately without a
     * second login.
     */
    public static void melonCreateUser(final Context c, final ProgressBar progressBarCenter, final String username, String password, String email) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        // Along with the user's three fields, the request always carries shuffle_available with
        // the fixed value "2"; callers have no parameter to change it.
        Ion.with(c)
                .load(SimpleConstants.MELON_API_CREATE_USER)
                .setBodyParameter("username", username)
                .setBodyParameter("password", password)
                .setBodyParameter("email", email)
                .setBodyParameter("shuffle_available", "2")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            APIHelper.showAlert(c, "Account Creation", "Connection or other problems(#3)");
                            progressBarCenter.setVisibility(View.GONE);
                            return;
                        }

                        try {
                            JSONObject jo = new JSONObject(result);
                            // Success is judged only by the token key, so a reply with both a
                            // token and an error still counts as a completed signup.
                            if (jo.has("token")) {
                                String token = jo.getString("token");
                                Toast.makeText(c, "Signup Complete!", Toast.LENGTH_SHORT).show();
                                sharedPreferences.edit().putString("melon_token", token).commit();
                                sharedPreferences.edit().putString("username", username).commit();
                                APIHelper.simpleGetToken(c, progressBarCenter, token);
                                return;
                            } else {
                                // The progress bar is hidden once for both non-token branches
                                // below, before either alert is shown.
                                progressBarCenter.setVisibility(View.GONE);
                                // Only the exact error value username_not_available gets its own
                                // message. Any other error value, or a reply with neither a token
                                // nor an error, falls through to the generic "(#2)" alert.
                                if (jo.has("error") && jo.getString("error").equals("username_not_available")) {
                                    APIHelper.showAlert(c, "Username Not Available", "Please choose another username.");
                                    return;
                                } else {
                                    APIHelper.showAlert(c, "Account Creation", "Error occurred(#2)");
                                    return;
                                }
                            }
                        } catch (JSONException e1) {
                            // Reached when the reply is not a JSON object or getString fails. The
                            // alert is shown and the bar hidden, but nothing is written to
                            // preferences.
                            APIHelper.showAlert(c, "Account Creation", "Unpredicted error.");
                            progressBarCenter.setVisibility(View.GONE);
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sends only the profile fields present in map, so the server receives a partial update
     * containing just those keys. Values go out exactly as the strings stored in map. activity may
     * be null. When it is set, the screen is finished after a successful update; when it is null,
     * the caller's screen stays open.
     */
    public static void profileUpdate(final Context c, final ProgressBar progressBarCenter, String simple_token, final HashMap<String,String> map, final Activity activity) {
        // The builder is kept in a variable so optional fields can be attached one at a time.
        // Nothing is sent until asString() is called below.
        Builders.Any.U b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_PROFILE_UPDATE)
                .setBodyParameter("token", simple_token);

        // Presence is tested with containsKey, not with a null check. A key that is present but
        // mapped to null still reaches setBodyParameter.
        if (map.containsKey("bio"))
            b.setBodyParameter("bio", map.get("bio"));
        if (map.containsKey("gender"))
            b.setBodyParameter("gender", map.get("gender"));
        if (map.containsKey("looking_for_male"))
            b.setBodyParameter("looking_for_male", map.get("looking_for_male"));
        if (map.containsKey("looking_for_female"))
            b.setBodyParameter("looking_for_female", map.get("looking_for_female"));
        if (map.containsKey("place"))
            b.setBodyParameter("place", map.get("place"));
        if (map.containsKey("looking_for_age_start"))
            b.setBodyParameter("looking_for_age_start", map.get("looking_for_age_start"));
        if (map.containsKey("looking_for_age_end"))
            b.setBodyParameter("looking_for_age_end", map.get("looking_for_age_end"));
        if (map.containsKey("birth_date"))
            b.setBodyParameter("birth_date", map.get("birth_date"));
        // gcm_reg_id travels through the same optional-field path, so this method can also report
        // a registration id when the caller puts one in map.
        if (map.containsKey("gcm_reg_id"))
            b.setBodyParameter("gcm_reg_id", map.get("gcm_reg_id"));

        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Logged inside the callback, so this prints the map as it stands when the
                        // reply arrives. If the caller changed the map after the call, that can
                        // differ from what was actually posted.
                        Log.d("API UPDATE PROFILE MAP", "->" + map.toString());
                        Log.d("API UPDATE PROFILE RESULT", "->" + result);

                        if (result == null) {
                            APIHelper.showAlert(c, "Profile Update", "Connection or other problems(#3)");
                            progressBarCenter.setVisibility(View.GONE);
                            return;
                        }

                        try {
                            JSONObject jo = new JSONObject(result);
                            // Any "error" key means failure. Otherwise success is assumed, even
                            // though the reply carries no explicit success flag.
                            if (jo.has("error")) {
                                APIHelper.showAlert(c, "Error.", "Error occurred(#2)");
                                progressBarCenter.setVisibility(View.GONE);
                                return;
                            } else {
                                progressBarCenter.setVisibility(View.GONE);
                                Toast.makeText(c, "Update Complete!", Toast.LENGTH_SHORT).show();

                                // The null check is what lets callers that are not closing a
                                // screen pass null for activity.
                                if (activity != null)
                                    activity.finish();
                            }
                        } catch (JSONException e1) {
                            APIHelper.showAlert(c, "Error.", "Unpredicted error.");
                            progressBarCenter.setVisibility(View.GONE);
                            e1.printStackTrace();
                        }
                    }
                });
    }

    // Registers with GCM and reports the registration id together with the last-seen update.
    public static void updateLastSeen(final Context c, final String simple_token, final String melon_token) {
        // Runs on a background thread because gcm.register blocks until registration finishes.
        // This is a raw AsyncTask with no result or post-execute handling, so all work and all
        // reporting happen inside doInBackground.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
                // The empty string marks "no registration id". If register throws, the value stays
                // empty and both uses below skip the id.
                String gcm_reg_id = "";
                try {
                    // register takes the listed sender ids and returns one registration id that
                    // covers them. An IOException only logs; it does not stop the last-seen
                    // request.
                    gcm_reg_id = gcm.register("GCM_SENDER_ID_1","GCM_SENDER_ID_2","GCM_SENDER_ID_3");
                } catch (IOException ex) {
                    Log.d("GCM_ERROR", "error", ex);
                    ex.printStackTrace();
                }

                // The last-seen request is always sent with simple_token, whether or not a
                // registration id was obtained.
                Builders.Any.U b = Ion.with(c)
                        .load(SimpleConstants.SIMPLE_API_UPDATE_LAST_SEEN)
                        .setBodyParameter("token", simple_token);

                if (!TextUtils.isEmpty(gcm_reg_id))
                    b.setBodyParameter("gcm_reg_id", gcm_reg_id);

                // The empty callback ignores both the result and any error. asString() alone is
                // what starts the request.
                b.asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                            }
                        });

                // Only a non-empty id is reported to the second backend. That request
                // authenticates with melon_token and MELON_NAMESPACE, not simple_token.
                if (!TextUtils.isEmpty(gcm_reg_id)) {
                    // No callback is attached and the returned future is discarded, so this
                    // request's outcome is never observed.
                    Ion.with(c)
                            .load(SimpleConstants.MELON_API_UPDATE_GCM_ID_WITH_NAMESPACE)
                            .setBodyParameter("token", melon_token)
                            .setBodyParameter("namespace", SimpleConstants.MELON_NAMESPACE)
                            .setBodyParameter("gcm_reg_id", gcm_reg_id)
                            .asString();
                }

                // The return value is unused because execute() is called without keeping the task
                // and no onPostExecute is defined.
                return null;
            }
        }.execute();
    }

    /**
     * Uploads the photo as multipart form data together with simple_token. On success it casts c
     * to Activity and finishes it, so c has to be an Activity. textView and progressBarCenter are
     * both hidden as soon as any reply, success or failure, comes back.
     */
    public static void profilePhotoUpdate(final Context c, final TextView textView, final ProgressBar progressBarCenter, String simple_token, final String pic_file_path) {
        Builders.Any.M b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_PROFILE_PHOTO_UPDATE)
                .setMultipartParameter("token", simple_token);
        // When nothing exists at the path, no photo part is attached. The request is still sent
        // with only the token, and the server's reply alone decides which message the user sees.
        final File file = new File(pic_file_path);
        if (file.exists())
            b.setMultipartFile("photo", new File(pic_file_path));
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Both indicators are hidden before any branch runs, so every outcome,
                        // including a null result or a parse error, clears them.
                        progressBarCenter.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);

                        if (result == null) {
                            APIHelper.showAlert(c, "Profile Photo Update", "Connection or other problems(#3)");
                            return;
                        }

                        try {
                            JSONObject jo = new JSONObject(result);
                            // Any "error" key means failure. Otherwise the upload is treated as
                            // complete without any further check of the reply.
                            if (jo.has("error")) {
                                APIHelper.showAlert(c, "Error.", "Error occurred(#2)");
                                return;
                            } else {
                                Toast.makeText(c, "Update Complete!", Toast.LENGTH_SHORT).show();
                                ((Activity) c).finish();
                            }
                        } catch (JSONException e1) {
                            APIHelper.showAlert(c, "Error.", "Unpredicted error.");
                            e1.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Loads the full list of places, without sending a token, into profilePlaceList, the list that
     * backs profilePlaceAdapter. When selected_place_code is given, it then moves the spinner to
     * the matching entry. The list is rebuilt on every successful parse, so calling this again
     * does not duplicate places. A null result shows the "(#4)" toast; a malformed reply shows
     * "(#5)".
     */
    public static void getPlaces(final Context c, final String simple_token, final Spinner spinner, final ProfilePlaceAdapter profilePlaceAdapter,
                                 final List<ProfilePlace> profilePlaceList, final String selected_place_code) {
        Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_GET_PLACES)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // The reply must be a JSON array of objects that each have Code and
                            // Name. Any other shape throws into the catch.
                            JSONArray jsonArray = new JSONArray(result);
                            int size = jsonArray.length();

                            // Cleared only after the top-level array has parsed, so a reply that
                            // is not an array leaves the previous list and the adapter untouched.
                            profilePlaceList.clear();
                            // Index 0 is always a prompt entry with code "0", so server places
                            // start at index 1. For example, a reply with 3 places produces a list
                            // of 4 entries, and the third place sits at index 3.
                            ProfilePlace pp = new ProfilePlace();
                            pp.Code = "0";
                            pp.Name = c.getString(R.string.choose_place);
                            profilePlaceList.add(pp);
                            for (int i = 0; i < size; i++) {
                                ProfilePlace pp1 = new ProfilePlace();
                                pp1.Code = jsonArray.getJSONObject(i).getString("Code");
                                pp1.Name = jsonArray.getJSONObject(i).getString("Name");
                                profilePlaceList.add(pp1);
                            }
                            // The adapter is notified before setSelection, so the spinner already
                            // holds the new entries when the chosen index is applied.
                            profilePlaceAdapter.notifyDataSetChanged();

                            if (!TextUtils.isEmpty(selected_place_code)) {
                                // The scan does not stop early, so if codes repeat, the last match
                                // wins. It also covers the prompt, so a selected code of "0"
                                // selects index 0. If the index stays -1, nothing matched and the
                                // current selection is left alone.
                                int chosen_index = -1;
                                for (int i = 0; i < profilePlaceList.size(); i++) {
                                    if (profilePlaceList.get(i).Code.equals(selected_place_code)) {
                                        chosen_index = i;
                                    }
                                }

                                if (chosen_index != -1) {
                                    // The false argument turns off animation, so the spinner jumps
                                    // directly to the entry.
                                    spinner.setSelection(chosen_index,false);
                                }
                            }
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Runs a filtered profile search. Whether showMoreButton is null picks the mode. When it is
     * null, this is a fresh search whose results replace the list. When it is set, this is paging:
     * the offset sent equals the current list size and results are appended. For example, with 20
     * profiles shown, the request sends offset "20" and the new profiles land after them.
     */
    public static void profileSearch(final Context c, final ProgressBar progressBar, final HashMap<String,String> map,
                                     final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_SEARCH_PROFILES);

        // The button is hidden while the request is in flight, so it cannot be tapped again and
        // send a second request with the same offset.
        if (showMoreButton != null) {
            showMoreButton.setVisibility(View.GONE);
            b.setBodyParameter("offset", String.valueOf(resultProfileList.size()));
        }

        // Only the filters present in map are posted. The filters are gender, the two looking_for
        // flags, place, the birth-date range and looking_for_age.
        if (map.containsKey("gender"))
            b.setBodyParameter("gender", map.get("gender"));
        if (map.containsKey("looking_for_male"))
            b.setBodyParameter("looking_for_male", map.get("looking_for_male"));
        if (map.containsKey("looking_for_female"))
            b.setBodyParameter("looking_for_female", map.get("looking_for_female"));
        if (map.containsKey("place"))
            b.setBodyParameter("place", map.get("place"));
        if (map.containsKey("birth_date_start"))
            b.setBodyParameter("birth_date_start", map.get("birth_date_start"));
        if (map.containsKey("birth_date_end"))
            b.setBodyParameter("birth_date_end", map.get("birth_date_end"));
        if (map.containsKey("looking_for_age"))
            b.setBodyParameter("looking_for_age", map.get("looking_for_age"));

        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The progress bar is hidden and the button restored before the result is
                        // checked, so a failed page load still gives the user a way to retry.
                        progressBar.setVisibility(View.GONE);
                        if (showMoreButton != null)
                            showMoreButton.setVisibility(View.VISIBLE);

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int size = jsonArray.length();
                            // The clear happens only after the reply parses as an array, so the
                            // previous results stay on screen until replacement data is actually
                            // in hand.
                            if (showMoreButton == null)
                                resultProfileList.clear();
                            for (int i = 0; i < size; i++) {
                                ResultProfile r = new ResultProfile();
                                // optString with a "" default turns missing fields into empty
                                // strings instead of exceptions. Only a non-object entry, or a
                                // reply that is not an array, reaches the catch.
                                r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                resultProfileList.add(r);
                            }
                            resultProfileAdapter.notifyDataSetChanged();

                            // The listener is replaced on every load. It reads resultProfileList
                            // at click time, so a position maps to whatever the list holds when
                            // the tap happens. It opens ShowProfileActivity with the tapped
                            // username.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String username = resultProfileList.get(position).Username;
                                    Intent i = new Intent(c, ShowProfileActivity.class);
                                    i.putExtra("username", username);
                                    c.startActivity(i);
                                }
                            });
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Works the same way as profileSearch but sends no filters. A null showMoreButton means a
     * fresh load that replaces the list. A non-null button means a page appended after the current
     * entries, using the same offset-equals-list-size rule and the same click handling.
     */
    public static void latestProfiles(final Context c, final ProgressBar progressBar,
                                      final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_LATEST_PROFILES);

        if (showMoreButton != null) {
            // The offset is read from the list size before the button is hidden. That order has no
            // effect on the value, since hiding the button does not touch the list.
            b.setBodyParameter("offset", String.valueOf(resultProfileList.size()));
            showMoreButton.setVisibility(View.GONE);
        }

        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);

                        if (showMoreButton != null)
                            showMoreButton.setVisibility(View.VISIBLE);

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int size = jsonArray.length();
                            if (showMoreButton == null)
                                resultProfileList.clear();
                            for (int i = 0; i < size; i++) {
                                ResultProfile r = new ResultProfile();
                                r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                resultProfileList.add(r);
                            }
                            resultProfileAdapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String username = resultProfileList.get(position).Username;
                                    Intent i = new Intent(c, ShowProfileActivity.class);
                                    i.putExtra("username", username);
                                    c.startActivity(i);
                                }
                            });
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Loads the profiles this token has favorited. It always appends and never clears, so calling
     * it twice on the same list shows each favorite twice. A null result shows the "(#4)" toast; a
     * malformed reply shows "(#5)". Tapping a row opens that profile.
     */
    public static void favoriteList(final Context c, String token, final ProgressBar progressBar,
                                    final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_LIST);

        b.setBodyParameter("token", token);

        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Hidden first, so the bar is cleared on every outcome, including a
                        // network failure.
                        progressBar.setVisibility(View.GONE);

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                ResultProfile r = new ResultProfile();
                                r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                resultProfileList.add(r);
                            }
                            resultProfileAdapter.notifyDataSetChanged();

                            // Installed only after a successful parse. When loading fails, any
                            // listener set earlier stays in place.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String username = resultProfileList.get(position).Username;
                                    Intent i = new Intent(c, ShowProfileActivity.class);
                                    i.putExtra("username", username);
                                    c.startActivity(i);
                                }
                            });
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Same as favoriteList but against the favorited-me endpoint. It has the same append-only
     * behavior, default-empty fields and tap-to-open-profile listener.
     */
    public static void peopleFavoritedMeList(final Context c, String token, final ProgressBar progressBar,
                                             final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITED_ME_LIST);

        b.setBodyParameter("token", token);

        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                ResultProfile r = new ResultProfile();
                                r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                resultProfileList.add(r);
                            }
                            resultProfileAdapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String username = resultProfileList.get(position).Username;
                                    Intent i = new Intent(c, ShowProfileActivity.class);
                                    i.putExtra("username", username);
                                    c.startActivity(i);
                                }
                            });
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Adds favorited_username to the token's favorites and sets the two buttons to match the
     * reply. Nothing is hidden before the request. On a null result or a false success,
     * addToFavoritesButton is made visible, so a caller that hid it on tap gets it back.
     */
    public static void addToFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_ADD);
        b.setBodyParameter("token", token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            addToFavoritesButton.setVisibility(View.VISIBLE);
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // optBoolean falls back to false, so a reply without a success key is
                            // treated as a failure. A value that is neither a boolean nor a
                            // boolean string is also read as false.
                            Boolean success = new JSONObject(result).optBoolean("success", false);
                            if (success) {
                                // On success the pair swaps, so exactly one of the two buttons is
                                // shown afterwards.
                                addToFavoritesButton.setVisibility(View.GONE);
                                deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                            } else {
                                addToFavoritesButton.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e1) {
                            // On a reply that does not parse, neither button's visibility is
                            // changed; only the toast is shown.
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Mirror of addToFavorites against the delete endpoint. Success shows the add button and hides
     * the delete button. Failure makes the delete button visible again.
     */
    public static void deleteFromFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_DELETE);
        b.setBodyParameter("token", token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // A missing or non-boolean success value reads as false and takes the
                            // failure branch.
                            Boolean success = new JSONObject(result).optBoolean("success", false);
                            if (success) {
                                addToFavoritesButton.setVisibility(View.VISIBLE);
                                deleteFromFavoritesButton.setVisibility(View.GONE);
                            } else {
                                deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sets the starting state of the add/delete button pair from the server. After a parsed reply,
     * exactly one of the two is visible. On a network failure or a parse error, both keep whatever
     * visibility they had before.
     */
    public static void isFavorited(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_IS_FAVORITED);
        b.setBodyParameter("token", token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // A missing is_favorited reads as false, which shows the add button.
                            boolean is_favorited = new JSONObject(result).optBoolean("is_favorited", false);
                            if (is_favorited) {
                                addToFavoritesButton.setVisibility(View.GONE);
                                deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                            } else {
                                addToFavoritesButton.setVisibility(View.VISIBLE);
                                deleteFromFavoritesButton.setVisibility(View.GONE);
                            }
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Takes SendFeedbackActivity directly rather than a plain Context, so it can finish that
     * screen. The screen is finished only when the reply holds success:true. Any other reply,
     * including an error object, shows the same "(#5)" toast as a parse failure, and the screen
     * stays open.
     */
    public static void sendFeedback(final SendFeedbackActivity activity, String token, String text, final ProgressBar progressBar) {
        Builders.Any.B b = Ion.with(activity)
                .load(SimpleConstants.SIMPLE_API_FEEDBACK_ADD);
        b.setBodyParameter("token", token);
        b.setBodyParameter("text", text);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Hidden before any branch, so the bar is cleared whatever the reply.
                        progressBar.setVisibility(View.GONE);

                        if (result == null) {
                            Toast.makeText(activity, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            boolean success = new JSONObject(result).optBoolean("success", false);
                            if (success) {
                                Toast.makeText(activity, "Feedback sent.", Toast.LENGTH_SHORT).show();
                                activity.finish();
                            } else {
                                Toast.makeText(activity, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e1) {
                            Toast.makeText(activity, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Posts a partial username and appends the matches to resultProfileList. Unlike the other
     * profile loaders, it neither clears the list nor installs a row-click listener. Any clearing
     * of old results or click handling has to come from the caller.
     */
    public static void searchProfileWithUsername(final Context c, final String username_part, final List<ResultProfile> resultProfileList,
                                                 final ResultProfileAdapter resultProfileAdapter, final ProgressBar progressBar) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_SEARCH_PROFILES_WITH_USERNAME);
        b.setBodyParameter("username", username_part);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                ResultProfile r = new ResultProfile();
                                r.Username = jsonArray.getJSONObject(i).optString("username", "");
                                r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                                r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                                r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                                r.Place = jsonArray.getJSONObject(i).optString("place", "");
                                resultProfileList.add(r);
                            }
                            resultProfileAdapter.notifyDataSetChanged();

                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Loads the token's notifications into Notification objects, reading text, click_type,
     * click_value and created_at with "" defaults. It appends without clearing, so the same list
     * passed twice accumulates duplicates.
     */
    public static void notificationList(final Context c, String token, final List<Notification> notificationList,
                                        final NotificationAdapter notificationAdapter, final ProgressBar progressBar) {
        Builders.Any.B b = Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_NOTIFICATION_LIST);
        b.setBodyParameter("token", token);
        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressBar.setVisibility(View.GONE);

                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                Notification n = new Notification();
                                n.Text = jsonArray.getJSONObject(i).optString("text", "");
                                n.ClickType = jsonArray.getJSONObject(i).optString("click_type", "");
                                n.ClickValue = jsonArray.getJSONObject(i).optString("click_value", "");
                                n.CreatedAt = jsonArray.getJSONObject(i).optString("created_at", "");
                                notificationList.add(n);
                            }
                            // Notified once after the loop instead of per item, so the list view
                            // redraws a single time for the whole batch.
                            notificationAdapter.notifyDataSetChanged();
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fills a profile screen for username. The username text is set before the request, so it
     * shows while the other fields load. The URL is the base constant with the raw username
     * appended. The profile photo is fetched by a second request only after the info reply has
     * parsed.
     */
    public static void showProfile(final Context c, final String username,
                                   final ImageView imageView, final TextView usernameTextView,
                                   final TextView bioTextView, final TextView descriptionTextView) {
        usernameTextView.setText(username);
        Ion.with(c)
                .load(SimpleConstants.SIMPLE_API_GET_PROFILE_INFO + username)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result == null) {
                            Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONObject jo = new JSONObject(result);

                            // A missing bio clears the text view to an empty string instead of
                            // leaving any earlier text in place.
                            bioTextView.setText(jo.optString("bio", ""));

                            String birth_date = jo.optString("birth_date", "");
                            String gender = jo.optString("gender", "");
                            String place = jo.optString("place", "");
                            String photo = jo.optString("photo", "");

                            // The description is built only from the parts that exist. Gender maps
                            // only from "m" or "f"; any other value adds nothing. For example,
                            // gender "m", an empty birth_date and a place of "Abuja" produce the
                            // male string followed by ", Abuja".
                            List<String> descList = new ArrayList<String>();
                            if (gender.equals("m"))
                                descList.add(c.getString(R.string.male));
                            if (gender.equals("f"))
                                descList.add(c.getString(R.string.female));
                            // The age comes from Helper.BirthDateToAge and is added only when
                            // birth_date is non-empty.
                            if (!TextUtils.isEmpty(birth_date))
                                descList.add(Helper.BirthDateToAge(birth_date));
                            if (!TextUtils.isEmpty(place))
                                descList.add(place);
                            // TextUtils.join places ", " only between entries, so an empty list
                            // gives an empty description and a single entry has no separator.
                            descriptionTextView.setText(TextUtils.join(", ", descList));

                            // The photo loads as its own request straight into imageView, with
                            // ic_launcher shown as the placeholder while it is pending.
                            Ion.with(c)
                                    .load(photo)
                                    .withBitmap()
                                    .placeholder(R.drawable.ic_launcher)
                                    .intoImageView(imageView);
                        } catch (JSONException e1) {
                            Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows a modal dialog with a single OK button, used for failures that need explicit
     * acknowledgement instead of a toast. Because it opens a dialog window, c has to be a Context
     * that can host one, such as an Activity.
     */
    private static void showAlert(Context c, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setTitle(title);

        // setCancelable(false) stops the back button and outside taps from closing the dialog, so
        // only OK dismisses it.
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The empty handler is enough, because a dialog button dismisses the dialog on
                    // its own after its listener runs.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
}
