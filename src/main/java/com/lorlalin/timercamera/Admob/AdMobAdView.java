package com.lorlalin.timercamera.Admob;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdView;

/** The one ad banner that each screen adds to its mainLayout for a free user. */
public class AdMobAdView {

    public static AdView adView;

    public static void createAdView(Context context) {
        // Built on the application context, so the shared static banner keeps no screen alive.
        adView = new AdView(context.getApplicationContext());
    }

    /**
     * Does nothing when no banner was created, as for an upgraded user.
     */
    public static void hideADS() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }
}
