/*
 * Plain ArrayAdapter of ProfilePlace, used by MainActivity and ProfileUpdateActivity; rows show
 * the name because ArrayAdapter draws toString.
 */
package com.obvevo.nigeriadatingsite;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A Spinner's adapter over the places that APIHelper.getPlaces fills; each row shows the place's Name.
 */
public class ProfilePlaceAdapter extends ArrayAdapter<ProfilePlace> {

    public ProfilePlaceAdapter(Context context, List<ProfilePlace> profilePlaceList) {
        super(context, android.R.layout.simple_spinner_item, profilePlaceList);
        // The open spinner list uses the platform's dropdown row.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
