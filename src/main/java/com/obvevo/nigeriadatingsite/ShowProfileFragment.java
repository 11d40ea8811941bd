/*
 * Shows the signed-in user's own profile, named by the "username" preference, with buttons for the
 * full-size picture and for ProfileUpdateActivity. onCreateView does the first load through
 * APIHelper.showProfile, and onResume loads again. As a result, edits saved in the update screen
 * appear when the user comes back. The view references are fields because onResume reuses them.
 */
package com.obvevo.nigeriadatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowProfileFragment extends Fragment {



    Button bigPictureButton;
    Button addToFavoritesButton;



    ImageView imageView;
    TextView usernameTextView;
    TextView bioTextView;
    TextView descriptionTextView;
    Button updateButton;
    View view;
    private SharedPreferences mSharedPreferences;


    String username;

    public ShowProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_show_profile, container, false);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imageView = (ImageView) view.findViewById(R.id.imageView);
        usernameTextView = (TextView) view.findViewById(R.id.textViewUsername);
        bioTextView = (TextView) view.findViewById(R.id.textViewBio);
        descriptionTextView = (TextView) view.findViewById(R.id.textViewDescription);

        bigPictureButton = (Button) view.findViewById(R.id.buttonBigPicture);
        updateButton = (Button) view.findViewById(R.id.buttonUpdate);
        // Read once per view creation; the empty default means no user is stored, and the initial
        // load is then skipped.
        username = mSharedPreferences.getString("username", "");
        if (!TextUtils.isEmpty(username)) {
            APIHelper.showProfile(getActivity(), username,
                    imageView, usernameTextView, bioTextView,
                    descriptionTextView);
        }

        ((AnalyticsApplication) getActivity().getApplication())
                .sendAnalytics("/profile_show/me/" + username);

        bigPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                // Same URL rule as on other users' profiles: for "ada" this is the profile image
                // base + "ada.jpg".
                intent.putExtra("image_url", SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + username + ".jpg");
                startActivity(intent);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileUpdateActivity.class);

                // No extras are passed; the update screen works out for itself which profile it
                // edits.
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
       // Also runs right after onCreateView on first display, and again each time the user
       // returns, e.g. from ProfileUpdateActivity, so fresh data replaces what was shown.
       APIHelper.showProfile(getActivity(), username,
                imageView, usernameTextView, bioTextView,
                descriptionTextView);
    }
}
