/*
 * Gets a GCM registration id on a background thread, using the sender id from GCMIntentService. It
 * saves the id in private shared preferences and announces it with a local broadcast of
 * DISPLAY_MESSAGE_ACTION, and getRegistrationId reads the saved value back. Reader and writer
 * share the file name and key, so changing either loses an id already stored.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.cyvitec.plugin.util.LogMng;

//------------------------------------------------------------------------------
// Registers the device with GCM and keeps its registration id.
public class GCMRegistrar {

    static final String PREFS_NAME = "jp.co.cyvitec.plugin.gcm";
    static final String REGISTRATION_ID_KEY = "registration_id";
    static final String DISPLAY_MESSAGE_ACTION = "jp.co.cyvitec.plugin.DISPLAY_MESSAGE";

    //------------------------------------------------------------------------------
    // Stored registration id, "" when there is none
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(REGISTRATION_ID_KEY, "");
    }

    //------------------------------------------------------------------------------
    // Registers off the UI thread, stores the id and broadcasts it within the app
    public static void registerInBackground(final Context context) {
        // register blocks on the network, hence the separate thread. Callers get nothing back and
        // must wait for the broadcast or poll getRegistrationId.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String regId = GoogleCloudMessaging.getInstance(context)
                            .register(GCMIntentService.getSenderId(context));
                    // commit writes synchronously before the broadcast is sent, so a receiver that
                    // reads the preferences sees the new id.
                    getPreferences(context).edit().putString(REGISTRATION_ID_KEY, regId).commit();

                    Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
                    intent.putExtra(REGISTRATION_ID_KEY, regId);
                    // LocalBroadcastManager delivers only to receivers registered in this process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                catch (Exception e) {
                    // Any failure, including a missing sender id resource, is only logged, and the
                    // stored id stays as it was.
                    LogMng.logWarn("GCM registration failed: " + e.getMessage());
                }
            }
        }).start();
    }

    //------------------------------------------------------------------------------
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
//------------------------------------------------------------------------------
