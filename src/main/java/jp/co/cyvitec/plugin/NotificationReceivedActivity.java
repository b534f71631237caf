/*
 * Turns an alarm intent from NotificationManager.setNotificationAlarm into a status bar
 * notification. push reads the id, tag, title, message, sound and badge extras and uses the
 * app_name string when the title is missing or empty. The notification it posts opens GameActivity
 * when tapped. It posts only when the force extra is non-empty or isActive finds no foreground
 * process of this package, so an unforced alarm that fires while the game is in front shows
 * nothing.
 */
package jp.co.cyvitec.plugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import java.util.Iterator;
import java.util.List;

//------------------------------------------------------------------------------
public class NotificationReceivedActivity extends BroadcastReceiver { 

    // PendingIntent request code
    public static final int COMMON_NOTIFICATION_INTENT_ID   = 0;

    // PendingIntent request code
    public static final int BOOT_INTENT_ID = COMMON_NOTIFICATION_INTENT_ID;

    // PendingIntent request code for push notifications
    public static final int PUSH_NOTIFICATION_INTENT_ID   = 10000;

    public static final String PUSH_NOTIFICATION_INTENT_TAG = "push_tag";

    // Intent key
    public static final String TAG_KEY      = "tag";
    /**
     * These names must stay equal to the keys NotificationManager writes, since both sides use
     * these constants.
     */
    public static final String ID_KEY       = "id";
    public static final String TITLE_KEY    = "title";
    public static final String MESSAGE_KEY  = "message";
    public static final String SOUND_KEY    = "sound";
    public static final String ACTIVE_FORCE_KEY = "force";
    public static final String BADGE_KEY    = "badge";
    public static final String DATA_KEY     = "data";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegates to the static push, which needs only a context and the intent.
        push(context, intent);
    }
    
    //------------------------------------------------------------------------------.
    protected static void push(Context context,Intent intent) { 

        // Active Force Check
        String activeforce = intent.getStringExtra(NotificationReceivedActivity.ACTIVE_FORCE_KEY);
        // Example: force "1" shows the notification even in the foreground; with no force extra
        // and the app in front, nothing is posted.
        if ((activeforce != null && activeforce.compareTo("") != 0) || !isActive(context)) {
            // Read the intent data

            int      id      = intent.getIntExtra(NotificationReceivedActivity.ID_KEY, 0);
            String   tag     = intent.getStringExtra(NotificationReceivedActivity.TAG_KEY);
            String   title   = intent.getStringExtra(NotificationReceivedActivity.TITLE_KEY);
            String   message = intent.getStringExtra(NotificationReceivedActivity.MESSAGE_KEY);
            String   sound   = intent.getStringExtra(NotificationReceivedActivity.SOUND_KEY);
            String   badge   = intent.getStringExtra(NotificationReceivedActivity.BADGE_KEY);

            Resources res   = context.getResources();

            // Fall back to the app name when no title is given
            if (title == null || title.compareTo("") == 0) {
                // The host package's app_name string is found by name through getIdentifier, which
                // returns 0 when no such resource exists.
                title = res.getString(res.getIdentifier("app_name", "string", context.getPackageName()));
            }

            // PendingIntent that opens the game
            Intent launchIntent = new Intent(context, GameActivity.class);
            // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so all of them
            // share one PendingIntent to GameActivity and a tap does not show which notification
            // was chosen.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                        COMMON_NOTIFICATION_INTENT_ID,
                        launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Notification
            android.app.NotificationManager nm = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder= new NotificationCompat.Builder(context);
            // Auto-cancel removes the notification when tapped; the small icon is the drawable
            // named status_icon in the host package.
            builder
                .setAutoCancel(true)
                .setSmallIcon(res.getIdentifier("status_icon","drawable", context.getPackageName()))
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);
            if (sound != null) {
                // Default sound plays only when the sound marker extra is present.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            if (badge != null) {
                // Text that does not parse gives 0: for example "3" becomes 3 and "x" becomes 0;
                // setNumber shows it as the count.
                int badgeNum = 0;
                try {
                    badgeNum = Integer.valueOf(badge);
                }
                catch (Exception e) {
                }
                builder.setNumber(badgeNum);
            }
            
            // Show
            nm.notify(tag, id, builder.build());
        }
    }
    //------------------------------------------------------------------------------
    
    //------------------------------------------------------------------------------
    // True when this app has a process in the foreground
    private static boolean isActive(Context context) {
        boolean bRet            = false;

        ActivityManager am  = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list counts as not active.
        List<ActivityManager.RunningAppProcessInfo> rasList = am.getRunningAppProcesses();
        if (rasList != null) {
            String appPkg = null;
            try {
                // The package name is read back through the package manager; any failure counts as
                // not active.
                appPkg = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_ACTIVITIES).packageName;
            }
            catch (Exception e) {
                return bRet;
            }
            Iterator<ActivityManager.RunningAppProcessInfo> it = rasList.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo status = it.next();
                // Only processes at IMPORTANCE_FOREGROUND count; a process of this package that is
                // only visible or in the background does not.
                if (status.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg: status.pkgList) {
                        if (appPkg.compareTo(pkg) == 0) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
    //------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
