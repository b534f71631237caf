/*
 * Handles the registration ID and local notifications for the game. The constructor takes the
 * application context from UnityPlayer.currentActivity and registers a local broadcast receiver,
 * which stores the registration ID when background registration delivers it. GCMRegister stores an
 * already saved ID directly, and destruction, run from finalize, unregisters the receiver. Local
 * notifications are scheduled in AlarmManager as broadcast PendingIntents to
 * NotificationReceivedActivity, keyed by the numeric id alone. They are cancelled or checked later
 * by rebuilding the same intent, while notifications already shown are removed by tag and id
 * through the system notification service.
 */
package jp.co.cyvitec.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import jp.co.cyvitec.plugin.util.LogMng;

//------------------------------------------------------------------------------.
public class NotificationManager { 

    /**
     * Application context of whichever activity was current at construction; every system service
     * and PendingIntent here is obtained through it.
     */
    private Context mContext = null;
    /**
     * Null until GCMRegister finds a saved ID or the receiver delivers one; GCMUnregister sets it
     * back to null.
     */
    private String mRegistrationId = null;

    //------------------------------------------------------------------------------.
    @Override
    protected void finalize() throws Throwable {
        // destruction sits in finally, so the receiver is unregistered even if super.finalize
        // throws; when this runs depends on garbage collection.
        try {
            super.finalize();
        }
        finally {
            destruction();
        }
    }
    //Get Context.
    public NotificationManager() {
        // UnityPlayer.currentActivity must be non-null when this object is created.
        mContext = UnityPlayer.currentActivity.getApplicationContext();

        // Listens only for DISPLAY_MESSAGE_ACTION on the local broadcast manager, which delivers
        // broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mHandleMessageReceiver,
            new IntentFilter(GCMRegistrar.DISPLAY_MESSAGE_ACTION));
    }
    //------------------------------------------------------------------------------.
    private void destruction() {

        // Exceptions are logged rather than rethrown because this runs from finalize.
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHandleMessageReceiver);
        }
        catch (Exception e) {
            LogMng.logWarn(e.getMessage());
        }
    }

    // GCMRegister
    //------------------------------------------------------------------------------.
    public void GCMRegister() {

        try {
            GCMIntentService.getSenderId(mContext);

            String regId = GCMRegistrar.getRegistrationId(mContext);
            // An empty saved ID starts background registration; the ID then arrives through
            // mHandleMessageReceiver, and getRegistrationId returns "" until it does.
            if (regId.equals("")) {
                GCMRegistrar.registerInBackground(mContext);
                LogMng.logDebug("GCMRegister BG");
            }
            else {
                mRegistrationId = regId;
                LogMng.logDebug("GCMRegister Regstration ID:" + regId);
            }
        }
        catch (Exception e) {
            LogMng.logWarn(e.getMessage());
        }
    }
    //------------------------------------------------------------------------------.
    public void GCMUnregister() {
        // Only the local copy is forgotten; the registrar is not told.
        mRegistrationId = null;
    }

    //------------------------------------------------------------------------------.
    public String getRegistrationId() {
        // Returns "" while no ID is held, never null.
        String result = "";

        if (mRegistrationId != null) {
            result = mRegistrationId;
        }

        return result;
    }
    //------------------------------------------------------------------------------.
    public byte[] getRegistrationIdByte() {
        // UTF-8 bytes of the ID, or an empty array while none is held.
        byte[] result = new byte[0];

        if (mRegistrationId != null) {
            try {
                result = mRegistrationId.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    //------------------------------------------------------------------------------
    public void setNotificationAlarm(String tag, int id, long alarmEpochTime,
            String title, String message, String data,
            boolean sound, int badge,
            int repeatInterval, boolean force) {

        // When the alarm fires, the intent goes to NotificationReceivedActivity.onReceive, which
        // builds the notification from these extras.
        Intent intent = new Intent(mContext, NotificationReceivedActivity.class);

        intent.putExtra(NotificationReceivedActivity.TAG_KEY, tag);
        intent.putExtra(NotificationReceivedActivity.ID_KEY, id);
        intent.putExtra(NotificationReceivedActivity.TITLE_KEY, title);
        intent.putExtra(NotificationReceivedActivity.MESSAGE_KEY, message);
        // The receiver treats any non-empty force value as forced and shows the notification even
        // while the app is in the foreground.
        if (force) {
            intent.putExtra(NotificationReceivedActivity.ACTIVE_FORCE_KEY, Integer.toString(1));
        }
        if (sound) {
            // The receiver only checks that SOUND_KEY is present, so the value is just a marker.
            intent.putExtra(NotificationReceivedActivity.SOUND_KEY, "sound");
        }
        // Sent as text; the receiver parses it back and uses 0 if parsing fails.
        intent.putExtra(NotificationReceivedActivity.BADGE_KEY, Integer.toString(badge));
        intent.putExtra(NotificationReceivedActivity.DATA_KEY, data);

        long repeatMillis = 0;
        // A repeatInterval of 0 means one-shot; a non-zero value that CalendarUnit maps to 0 ms is
        // logged and the alarm is then also set as one-shot.
        if (repeatInterval != 0) {
            repeatMillis = CalendarUnit.getRepeatIntervalMillis(repeatInterval);
            if (0 == repeatMillis){
                LogMng.logDebug("setNotificationAlarm undefined repeatInterval:"
                        + repeatInterval);
            }
        }

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id;
        // one-shot alarms also carry FLAG_ONE_SHOT, so the cancel and check methods look an id up
        // both with and without that flag.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (0 == repeatMillis) {
            flag |= PendingIntent.FLAG_ONE_SHOT;
        }

        // The id is the request code, and the intent has no action or data to set it apart, so a
        // second alarm with the same id replaces the first whatever its tag.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, id, intent, flag);
        if (0 == repeatMillis){
            // RTC_WAKEUP treats alarmEpochTime as wall-clock milliseconds since the epoch and
            // wakes the device; the repeating form lets the system shift each firing.
            am.set(AlarmManager.RTC_WAKEUP, alarmEpochTime, sender);
        }
        else {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmEpochTime,
                    repeatMillis, sender);
        }
    }
    public void setNotificationAlarm(String tag, int id, long alarmEpochTime,
            String title, String message, String data,
            boolean sound, int badge) {

        // One-shot and not forced.
        setNotificationAlarm(tag, id, alarmEpochTime,
                title, message, data,
                sound, badge, 0, false);
    }

    //------------------------------------------------------------------------------
    public void setNotificationAlarmRepeating(String tag, int id, long alarmEpochTime,
            String title, String message, String data,
            boolean sound, int badge, int repeatInterval) {

        // Repeats by the CalendarUnit interval and is not forced.
        setNotificationAlarm(tag, id, alarmEpochTime,
                title, message, data,
                sound, badge, repeatInterval, false);
    }

    //------------------------------------------------------------------------------
    public void notificationAlarmCancelIds(int[] ids) {

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a new PendingIntent,
        // so ids with nothing scheduled are skipped; each match is removed from AlarmManager and
        // then cancelled itself.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_NO_CREATE;
        PendingIntent sender;
        for (int id : ids) {
            Intent intent = new Intent(mContext, NotificationReceivedActivity.class);
            sender = PendingIntent.getBroadcast(mContext, id, intent,
                    flag | PendingIntent.FLAG_ONE_SHOT);
            if (sender != null) {
                am.cancel(sender);
                sender.cancel();
            }
            sender = PendingIntent.getBroadcast(mContext, id, intent,
                    flag);
            if (sender != null) {
                am.cancel(sender);
                sender.cancel();
            }
        }
    }

    // Notification Cancel
    //------------------------------------------------------------------------------
    public void notificationAlarmCancel(String tag, int id) {

        android.app.NotificationManager nm = (android.app.NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes a notification already shown with this tag and id; alarms still scheduled are
        // left alone.
        nm.cancel(tag, id);
    }

    // Check whether an alarm is pending
    //------------------------------------------------------------------------------
    public boolean checkNotificationAlarm(String tag, int id) {

        boolean ret = false;
        Intent intent = new Intent(mContext, NotificationReceivedActivity.class);

        // Tries FLAG_ONE_SHOT first and then the plain form, matching the two ways
        // setNotificationAlarm creates the PendingIntent; true if either exists.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            ret = true;
        }

        if (!ret) {
            sender = PendingIntent.getBroadcast(mContext, id, intent,
                    PendingIntent.FLAG_NO_CREATE);
            if (sender != null) {
                ret = true;
            }
        }

        return ret;
    }

    //------------------------------------------------------------------------------
    public boolean checkNotification(String tag, int id) {

        LogMng.logWarn("Unsupported function. func_name: " + "checkNotification");
        return false;
    }
   
    //------------------------------------------------------------------------------
    public String getNotificationAlarmData(String tag, int id) {

        LogMng.logWarn("Unsupported function. func_name: " + "getNotificationAlarmData");
        return "";
    }

    // Notification All Cancel
    //------------------------------------------------------------------------------
    public void notificationCancelAll() {
        android.app.NotificationManager nm = (android.app.NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has shown; scheduled alarms stay.
        nm.cancelAll();
    }

    //Callback from GCM when registration was successful.
    //BroadcastReceiver to receive.
    //------------------------------------------------------------------------------.
    private final BroadcastReceiver mHandleMessageReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            String registrationId = intent.getExtras().
                getString(GCMRegistrar.REGISTRATION_ID_KEY);
            // Only a non-null ID replaces the stored one, so a broadcast without
            // REGISTRATION_ID_KEY leaves it unchanged.
            if (registrationId != null) {
                mRegistrationId = registrationId;
            }
        }
    };
    //------------------------------------------------------------------------------.
}
//------------------------------------------------------------------------------.
