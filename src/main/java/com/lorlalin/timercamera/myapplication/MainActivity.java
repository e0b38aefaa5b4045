/*
 * On first creation the activity opens the system chooser for any image. The chosen picture's URI
 * goes to ShowImageActivity with a "Method" extra, and the activity finishes whatever the result.
 */
package com.lorlalin.timercamera.myapplication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorlalin.timercamera.Admob.AdMobAdView;

/**
 * The launcher: creates the ad banner for a free user, lets the user pick a picture and shows it in
 * {@link ShowImageActivity}.
 */
public class MainActivity extends AppCompatActivity {
    private static final int ACTION_REQUEST_GALLERY = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing IsUpgrade key reads as the default 123789, so a user with no stored value is
        // treated like one who stored 123789 and gets the banner created.
        if (getSharedPreferences("timer", Context.MODE_PRIVATE).getInt("IsUpgrade", 123789) == 123789) {
            AdMobAdView.createAdView(this);
        }
        // The chooser opens only on first creation, so a recreated activity does not open a second
        // one.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(Intent.createChooser(pick, "Choose a picture"), ACTION_REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI skip ShowImageActivity, and finish() below
        // still runs for every result.
        if (requestCode == ACTION_REQUEST_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent show = new Intent(this, ShowImageActivity.class);
            show.putExtra("Method", "Galllary");
            show.setData(data.getData());
            startActivity(show);
        }
        finish();
    }
}
