/*
 * Full-screen viewer: the activity's only view is an ImageView that Ion fills from the image_url
 * extra, and nothing else is drawn.
 */
package com.obvevo.nigeriadatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

/**
 * Shows the big picture at the extra "image_url".
 */
public class PhotoViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);

        // The launcher icon shows while Ion loads the bitmap.
        Ion.with(this)
                .load(getIntent().getStringExtra("image_url"))
                .withBitmap()
                .placeholder(R.drawable.ic_launcher)
                .intoImageView(imageView);
    }
}
