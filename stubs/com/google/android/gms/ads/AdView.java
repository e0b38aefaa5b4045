package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plain stand-in for the ad network's banner view: a grey strip that reads "Ad".
 * No ad is requested or shown.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.parseColor("#424242"));
        setBackgroundColor(Color.parseColor("#e0e0e0"));
        // The height is fixed at 50dp; the real banner takes its size from its AdSize.
        setHeight((int) (50 * getResources().getDisplayMetrics().density));
    }
}
