package com.aviary.android.feather.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;

/**
 * Plain stand-in for the photo editor SDK's intents. The editor itself is a whole program and is not
 * part of this build: the intents only carry the picture and the settings to whoever edits it.
 */
public class AviaryIntent {
    public static final String ACTION_EDIT = "com.aviary.android.feather.sdk.EDIT";
    public static final String EXTRA_OUTPUT = "output";
    public static final String EXTRA_OUTPUT_FORMAT = "output-format";
    public static final String EXTRA_OUTPUT_SIZE = "output-size";
    public static final String EXTRA_NO_EXIT_CONFIRMATION = "no-exit-confirmation";
    public static final String EXTRA_SAVE_WITH_NO_CHANGES = "save-with-no-changes";
    public static final String EXTRA_PREVIEW_SIZE = "preview-size";

    /** The explicit intent of the SDK's start-up service. */
    public static Intent createCdsInitIntent(Context context) {
        return new Intent().setComponent(new ComponentName(context.getPackageName(),
                "com.aviary.android.feather.sdk.CdsInitService"));
    }

    public static class Builder {
        private final Intent intent = new Intent(ACTION_EDIT);

        public Builder(Context context) {
            intent.setPackage(context.getPackageName());
        }

        public Builder setData(Uri uri) {
            intent.setData(uri);
            return this;
        }

        public Builder withOutput(Uri uri) {
            intent.putExtra(EXTRA_OUTPUT, uri);
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            intent.putExtra(EXTRA_OUTPUT_FORMAT, format.name());
            return this;
        }

        public Builder withOutputSize(MegaPixels size) {
            intent.putExtra(EXTRA_OUTPUT_SIZE, size.name());
            return this;
        }

        public Builder withNoExitConfirmation(boolean value) {
            intent.putExtra(EXTRA_NO_EXIT_CONFIRMATION, value);
            return this;
        }

        public Builder saveWithNoChanges(boolean value) {
            intent.putExtra(EXTRA_SAVE_WITH_NO_CHANGES, value);
            return this;
        }

        public Builder withPreviewSize(int size) {
            intent.putExtra(EXTRA_PREVIEW_SIZE, size);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
