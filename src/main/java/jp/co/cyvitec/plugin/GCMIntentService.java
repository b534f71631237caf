/*
 * Turns each incoming GCM broadcast into a push notification. onReceive adds the fixed push id and
 * tag to the received intent and passes it on to NotificationReceivedActivity.push. getSenderId
 * supplies the project number that GCMRegistrar registers with.
 */
package jp.co.cyvitec.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

//------------------------------------------------------------------------------
// Receives GCM messages and shows each as a push notification.
public class GCMIntentService extends BroadcastReceiver {

    //------------------------------------------------------------------------------
    // Sender id (project number) from the string resource gcm_sender_id
    public static String getSenderId(Context context) {
        Resources res = context.getResources();
        // The resource is looked up by name at run time, so the app must define a string named
        // gcm_sender_id; if it is absent, getIdentifier returns 0 and getString throws.
        return res.getString(res.getIdentifier("gcm_sender_id", "string", context.getPackageName()));
    }

    //------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras are written into the received intent itself, so push sees the original
        // message extras alongside the id and tag.
        intent.putExtra(NotificationReceivedActivity.ID_KEY,
                NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_ID);
        intent.putExtra(NotificationReceivedActivity.TAG_KEY,
                NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_TAG);
        NotificationReceivedActivity.push(context, intent);
    }
}
//------------------------------------------------------------------------------
