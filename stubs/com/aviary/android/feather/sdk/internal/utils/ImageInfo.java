package com.aviary.android.feather.sdk.internal.utils;

/** Stand-in for the photo editor SDK's image information, filled by nothing here. */
public class ImageInfo {
}
