/*
 * Writes a debug-level log line under the given tag, with no switch to turn it off.
 */
package com.lorlalin.timercamera.inapp.util;

import android.util.Log;

public class LogUtil {

    public static void printLog(String tag, String message) {
        Log.d(tag, message);
    }
}
