/*
 * Picks its layout from the stored simple_token. Without a token only the login form is built;
 * with one, it starts WSService, records last seen and builds a single screen whose list, forms
 * and fragment container are switched by show(). Menu items, the default latest list and the show
 * more button all go through show() or the APIHelper calls it makes. The result and notification
 * lists are shared with their adapters, so APIHelper fills them in place and the adapters see the
 * change. shownId remembers the current screen, so show more knows which query to repeat.
 */
package com.obvevo.nigeriadatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's start: the log in / sign up form without a simple_token, else the lists, searches and screens of a
 * logged-in user, one at a time, chosen from the options menu.
 */
public class MainActivity extends ActionBarActivity {

    private SharedPreferences mSharedPreferences;
    /**
     * Empty when the user is not logged in; it is read once in onCreate and passed to the
     * APIHelper calls that need it.
     */
    String token;

    ProgressBar progressBar;
    ListView listView;
    Button showMoreButton;
    View searchForm, usernameForm, container;
    Spinner placeSpinner;

    List<ResultProfile> resultProfileList = new ArrayList<ResultProfile>();
    List<Notification> notificationList = new ArrayList<Notification>();
    List<ProfilePlace> profilePlaceList = new ArrayList<ProfilePlace>();
    ResultProfileAdapter resultProfileAdapter;
    NotificationAdapter notificationAdapter;
    HashMap<String, String> searchMap = new HashMap<String, String>();
    /**
     * Set by show(); only action_search changes what show more requests.
     */
    int shownId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = mSharedPreferences.getString("simple_token", "");
        // Returning here leaves every view field null. show() never runs in that state, because
        // onCreateOptionsMenu offers no menu without a token and the only other call comes further
        // down.
        if (TextUtils.isEmpty(token)) {
            showLoginForm();
            return;
        }

        setContentView(R.layout.activity_main);
        // WSService is started each time a logged-in MainActivity is created; the melon_token read
        // next is empty if none was stored.
        startService(new Intent(this, WSService.class));
        APIHelper.updateLastSeen(this, token, mSharedPreferences.getString("melon_token", ""));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        showMoreButton = (Button) findViewById(R.id.buttonShowMore);
        searchForm = findViewById(R.id.searchForm);
        usernameForm = findViewById(R.id.usernameForm);
        container = findViewById(R.id.container);
        placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);

        resultProfileAdapter = new ResultProfileAdapter(this, resultProfileList);
        notificationAdapter = new NotificationAdapter(this, notificationList);
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        // APIHelper.getPlaces fills profilePlaceList in place, the same list the spinner's adapter
        // wraps, which search() later indexes by spinner position.
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, "");

        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        findViewById(R.id.buttonSearchUsername).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String usernamePart = ((EditText) findViewById(R.id.editTextUsername)).getText().toString();
                // Username search empties the shared list itself, since show() only empties it
                // when the screen changes.
                resultProfileList.clear();
                resultProfileAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.searchProfileWithUsername(MainActivity.this, usernamePart, resultProfileList, resultProfileAdapter, progressBar);
            }
        });

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Repeats the last search with searchMap as search() left it; any other screen
                // pages the latest profiles. Here the button itself is passed, while the first
                // call of each query passes null.
                if (shownId == R.id.action_search)
                    APIHelper.profileSearch(MainActivity.this, progressBar, searchMap, listView, resultProfileAdapter, resultProfileList, showMoreButton);
                else
                    APIHelper.latestProfiles(MainActivity.this, progressBar, listView, resultProfileAdapter, resultProfileList, showMoreButton);
            }
        });

        // The latest profiles are the first screen after log in.
        show(R.id.action_latest);
    }

    /**
     * Both buttons only show the center spinner and pass the typed fields, with this activity, to
     * APIHelper.
     */
    private void showLoginForm() {
        setContentView(R.layout.activity_login);
        final EditText usernameEditText = (EditText) findViewById(R.id.editTextUsername);
        final EditText passwordEditText = (EditText) findViewById(R.id.editTextPassword);
        final EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
        final ProgressBar progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                APIHelper.loginUser(MainActivity.this, progressBarCenter,
                        usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        findViewById(R.id.buttonSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                APIHelper.melonCreateUser(MainActivity.this, progressBarCenter, usernameEditText.getText().toString(),
                        passwordEditText.getText().toString(), emailEditText.getText().toString());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (TextUtils.isEmpty(token))
            return false;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        show(item.getItemId());
        return true;
    }

    // Shows one list, search form or screen; a list that APIHelper only appends to is emptied here first.
    void show(int id) {
        // For example, action_my_profile shows the container with a new ShowProfileFragment, hides
        // the list and both forms, and returns before the lists are touched. action_search removes
        // any fragment, shows the search form and an emptied list, and makes no request until its
        // button is pressed.
        shownId = id;
        searchForm.setVisibility(id == R.id.action_search ? View.VISIBLE : View.GONE);
        usernameForm.setVisibility(id == R.id.action_search_username ? View.VISIBLE : View.GONE);
        showMoreButton.setVisibility(id == R.id.action_latest ? View.VISIBLE : View.GONE);

        Fragment fragment = null;
        if (id == R.id.action_my_profile)
            fragment = new ShowProfileFragment();
        if (id == R.id.action_settings)
            fragment = new SettingsFragment();
        container.setVisibility(fragment != null ? View.VISIBLE : View.GONE);
        listView.setVisibility(fragment == null ? View.VISIBLE : View.GONE);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            return;
        }
        // A fragment left from a previous screen is removed, not just hidden along with the
        // container.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown != null)
            getSupportFragmentManager().beginTransaction().remove(shown).commit();

        resultProfileList.clear();
        notificationList.clear();
        resultProfileAdapter.notifyDataSetChanged();
        // Notifications get their own adapter; every other list screen shares
        // resultProfileAdapter.
        listView.setAdapter(id == R.id.action_notifications ? notificationAdapter : resultProfileAdapter);
        if (id == R.id.action_search || id == R.id.action_search_username)
            return;

        progressBar.setVisibility(View.VISIBLE);
        // The ids are distinct, so at most one request starts. The first latest page passes null
        // instead of showMoreButton.
        if (id == R.id.action_latest)
            APIHelper.latestProfiles(this, progressBar, listView, resultProfileAdapter, resultProfileList, null);
        if (id == R.id.action_favorites)
            APIHelper.favoriteList(this, token, progressBar, listView, resultProfileAdapter, resultProfileList);
        if (id == R.id.action_favorited_me)
            APIHelper.peopleFavoritedMeList(this, token, progressBar, listView, resultProfileAdapter, resultProfileList);
        if (id == R.id.action_notifications)
            APIHelper.notificationList(this, token, notificationList, notificationAdapter, progressBar);
    }

    private void search() {
        // The map is rebuilt from the form each time, so unchecked boxes and empty fields drop
        // out; show more reuses whatever is left here.
        searchMap.clear();
        if (((RadioButton) findViewById(R.id.radioMale)).isChecked())
            searchMap.put("gender", "m");
        if (((RadioButton) findViewById(R.id.radioFemale)).isChecked())
            searchMap.put("gender", "f");
        if (((CheckBox) findViewById(R.id.checkBoxLookingForMale)).isChecked())
            searchMap.put("looking_for_male", "1");
        if (((CheckBox) findViewById(R.id.checkBoxLookingForFemale)).isChecked())
            searchMap.put("looking_for_female", "1");
        // Spinner position 0 never sends a place; any other position is looked up in
        // profilePlaceList by the same index.
        if (placeSpinner.getSelectedItemPosition() > 0)
            searchMap.put("place", profilePlaceList.get(placeSpinner.getSelectedItemPosition()).Code);
        String birthDateStart = ((EditText) findViewById(R.id.editTextBirthDateStart)).getText().toString();
        // Birth date bounds are sent as typed, without checking their format.
        if (!TextUtils.isEmpty(birthDateStart))
            searchMap.put("birth_date_start", birthDateStart);
        String birthDateEnd = ((EditText) findViewById(R.id.editTextBirthDateEnd)).getText().toString();
        if (!TextUtils.isEmpty(birthDateEnd))
            searchMap.put("birth_date_end", birthDateEnd);

        progressBar.setVisibility(View.VISIBLE);
        APIHelper.profileSearch(this, progressBar, searchMap, listView, resultProfileAdapter, resultProfileList, null);
        // show() hid the button for the search screen, so it appears only once a search has run.
        showMoreButton.setVisibility(View.VISIBLE);
    }
}
