/*
 * Writes debug and warning messages to the Android log under one fixed tag, which the tests use to
 * read messages back.
 */
package jp.co.cyvitec.plugin.util;

import android.util.Log;

//------------------------------------------------------------------------------
public class LogMng {

    public static final String TAG = "CyvitecPlugin";

    //------------------------------------------------------------------------------
    public static void logDebug(String msg) {
        // String.valueOf logs a null message as the text null instead of passing null on to Log.
        Log.d(TAG, String.valueOf(msg));
    }
    //------------------------------------------------------------------------------
    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
//------------------------------------------------------------------------------
