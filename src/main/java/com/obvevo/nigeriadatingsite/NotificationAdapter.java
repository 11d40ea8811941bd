/*
 * ArrayAdapter over the list MainActivity shares with APIHelper.notificationList; it draws each
 * item with the platform's two-line row.
 */
package com.obvevo.nigeriadatingsite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A row of the notification list: its text, and under it the date it was made.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {

    public NotificationAdapter(Context context, List<Notification> notificationList) {
        // The layout passed here is also the one getView inflates.
        super(context, android.R.layout.simple_list_item_2, notificationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, since every row has the same two TextViews; ClickType
        // and ClickValue are not shown.
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);

        Notification n = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(n.Text);
        ((TextView) view.findViewById(android.R.id.text2)).setText(n.CreatedAt);
        return view;
    }
}
