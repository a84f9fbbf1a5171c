/*
 * Wraps android.util.Log so that every tag gets a common prefix and all output is dropped when
 * DEBUG is false.
 */
package com.selnelor.cameralib.utils;

import android.util.Log;

public class LogHelper {
    private static boolean DEBUG = true;
    private static final String TAG = "ActionCam_";
 
    public static void d(String tag, String msg) {
        if(DEBUG) {
            Log.d(TAG + tag, msg);
        }
    }
    
    public static void e(String tag, String msg) {
        if(DEBUG) {
            Log.e(TAG + tag, msg);
        }
    }
    
    public static void e(String tag, String msg, Throwable tr) {
        if(DEBUG) {
            Log.e(TAG + tag, msg, tr);
        }
    }
    
    public static void log(String tag, String format, Object... args) {
        if(DEBUG) {
            // With no arguments the text is logged as-is, so log("X", "100%") writes "100%"
            // instead of making String.format fail on the percent sign.
            Log.d(TAG + tag, (args.length == 0) ? format : String.format(format, args));
        }
    }

    public static void log(String tag, Throwable tr, String format, Object... args) {
        if(DEBUG) {
            Log.d(TAG + tag, (args.length == 0) ? format : String.format(format, args), tr);
        }
    }
}
