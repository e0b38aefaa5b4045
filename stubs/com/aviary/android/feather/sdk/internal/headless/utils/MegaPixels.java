package com.aviary.android.feather.sdk.internal.headless.utils;

/** Stand-in for the photo editor SDK's output sizes. */
public enum MegaPixels {
    Mp5
}
