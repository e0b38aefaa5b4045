package com.aviary.android.feather.sdk.utils;

import android.content.Context;

/** Plain stand-in for the photo editor SDK's check of the app's set-up: there is nothing to check. */
public class AviaryIntentConfigurationValidator {

    public static void validateConfiguration(Context context) {
    }
}
