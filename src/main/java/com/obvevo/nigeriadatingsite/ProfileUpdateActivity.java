/*
 * Two independent flows share the token and the center spinner. The update button gathers the form
 * into a map and hands it to APIHelper.profileUpdate. The photo button starts a picker, and
 * onActivityResult copies the chosen picture into a private file before
 * APIHelper.profilePhotoUpdate uploads it. The places spinner is filled by APIHelper.getPlaces
 * into profilePlaceList, which the update button indexes by spinner position.
 */
package com.obvevo.nigeriadatingsite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Edits my profile (only the fields the user filled are sent) and changes my photo, kept as dataDir/profile.jpg.
 */
public class ProfileUpdateActivity extends ActionBarActivity {

    /**
     * Request code matched in onActivityResult to tell the picker's result apart.
     */
    private static final int PICK_IMAGE = 1;

    String token;
    ProgressBar progressBarCenter;
    TextView uploadingTextView;
    List<ProfilePlace> profilePlaceList = new ArrayList<ProfilePlace>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);

        // Empty when no token is stored; it is passed unchanged to every APIHelper call here.
        token = PreferenceManager.getDefaultSharedPreferences(this).getString("simple_token", "");
        progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);
        uploadingTextView = (TextView) findViewById(R.id.textViewUploading);
        final Spinner placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, "");

        findViewById(R.id.buttonUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                putIfFilled(map, "bio", R.id.editTextBio);
                // gender is sent only when one of the radio buttons is checked.
                if (((RadioButton) findViewById(R.id.radioMale)).isChecked())
                    map.put("gender", "m");
                if (((RadioButton) findViewById(R.id.radioFemale)).isChecked())
                    map.put("gender", "f");
                // Unlike the text fields, both looking-for flags always go out, so an unchecked
                // box sends 0 instead of being left out of the map.
                map.put("looking_for_male", ((CheckBox) findViewById(R.id.checkBoxLookingForMale)).isChecked() ? "1" : "0");
                map.put("looking_for_female", ((CheckBox) findViewById(R.id.checkBoxLookingForFemale)).isChecked() ? "1" : "0");
                // Position 0 sends no place.
                if (placeSpinner.getSelectedItemPosition() > 0)
                    map.put("place", profilePlaceList.get(placeSpinner.getSelectedItemPosition()).Code);
                putIfFilled(map, "looking_for_age_start", R.id.editTextLookingForAgeStart);
                putIfFilled(map, "looking_for_age_end", R.id.editTextLookingForAgeEnd);
                putIfFilled(map, "birth_date", R.id.editTextBirthDate);

                progressBarCenter.setVisibility(View.VISIBLE);
                APIHelper.profileUpdate(ProfileUpdateActivity.this, progressBarCenter, token, map, ProfileUpdateActivity.this);
            }
        });

        findViewById(R.id.buttonChangePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    /**
     * Text is sent as typed, without trimming; a field holding only spaces is not empty, so it is
     * sent.
     */
    private void putIfFilled(HashMap<String, String> map, String key, int editTextId) {
        String value = ((EditText) findViewById(editTextId)).getText().toString();
        if (!TextUtils.isEmpty(value))
            map.put(key, value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, a cancelled pick or a missing Intent ends here without touching the
        // file.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null)
            return;

        // profilePhotoUpdate takes a file path, so the picked content is first copied into the
        // app's data directory; each pick overwrites the previous copy.
        String pic_file = getApplicationInfo().dataDir + "/profile.jpg";
        // try-with-resources closes both streams whether the copy finishes or throws.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(pic_file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            // On a read or write failure nothing is uploaded.
            Toast.makeText(this, "Could not read the picture.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both views are shown before the call and are handed to profilePhotoUpdate.
        uploadingTextView.setVisibility(View.VISIBLE);
        progressBarCenter.setVisibility(View.VISIBLE);
        APIHelper.profilePhotoUpdate(this, uploadingTextView, progressBarCenter, token, pic_file);
    }
}
