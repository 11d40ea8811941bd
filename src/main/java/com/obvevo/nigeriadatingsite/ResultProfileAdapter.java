/*
 * ArrayAdapter over the profile list MainActivity shares with APIHelper; getView fills each
 * list_item_profile row from one ResultProfile and loads its photo with Ion.
 */
package com.obvevo.nigeriadatingsite;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a profile list: photo, username, age and place, bio.
 */
public class ResultProfileAdapter extends ArrayAdapter<ResultProfile> {

    public ResultProfileAdapter(Context context, List<ResultProfile> resultProfileList) {
        super(context, R.layout.list_item_profile, resultProfileList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a missing row is inflated; a recycled one has every field overwritten below.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_profile, parent, false);

        ResultProfile r = getItem(position);
        ((TextView) view.findViewById(R.id.textViewUsername)).setText(r.Username);
        ((TextView) view.findViewById(R.id.textViewBio)).setText(r.Bio);

        // Age and place are joined with ", " and an empty one is skipped. For example, an age of
        // 23 with no Place shows just 23.
        List<String> descList = new ArrayList<String>();
        if (!TextUtils.isEmpty(r.BirthDate))
            descList.add(Helper.BirthDateToAge(r.BirthDate));
        if (!TextUtils.isEmpty(r.Place))
            descList.add(r.Place);
        ((TextView) view.findViewById(R.id.textViewDescription)).setText(TextUtils.join(", ", descList));

        // The launcher icon stands in until Ion has loaded Photo into the row's ImageView.
        Ion.with(getContext())
                .load(r.Photo)
                .withBitmap()
                .placeholder(R.drawable.ic_launcher)
                .intoImageView((ImageView) view.findViewById(R.id.imageView));
        return view;
    }
}
