/*
 * Tests local and push notifications end to end through Robolectric shadows. Alarms set through
 * the plugin's NotificationManager are fired from the shadow alarm manager, the main looper is
 * idled so receivers run, and the shown notifications are looked up by tag and id. Each test first
 * launches a GameActivity, and gameInBackground makes the game count as not in front.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

//------------------------------------------------------------------------------
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    Application app;
    NotificationManager manager;
    ShadowAlarmManager alarms;
    ShadowNotificationManager shown;

    @Before
    public void launch() {
        Robolectric.buildActivity(GameActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        manager = new NotificationManager();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The Android class is named in full, because NotificationManager here means the plugin's
        // class in the same package.
        shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    void gameInBackground() {
        // With no running processes listed, the game counts as not in the foreground, and ordinary
        // alarms are shown.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
    }

    void fireNextAlarm() {
        // Fires the earliest pending alarm, then idles the main looper so its broadcast reaches
        // the receiver and the notification is posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    //------------------------------------------------------------------------------
    @Test
    public void alarmShowsNotification() {
        gameInBackground();
        // The last argument, 3, becomes the notification's number, as checked below.
        manager.setNotificationAlarm("t", 1, 1000L, "Title", "Text", "data", true, 3);
        // An empty title falls back to CyvitecGame.
        manager.setNotificationAlarm("t", 2, 2000L, "", "Text2", "data", false, 0);
        fireNextAlarm();
        fireNextAlarm();

        Notification n = shown.getNotification("t", 1);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.number);
        assertEquals("CyvitecGame", shown.getNotification("t", 2).extras.getString(Notification.EXTRA_TITLE));
    }

    //------------------------------------------------------------------------------
    @Test
    public void gameInFrontShowsOnlyForced() {
        // The ten-argument form adds a final flag. Without gameInBackground the game counts as in
        // front, and only the alarm with true is shown.
        manager.setNotificationAlarm("t", 1, 1000L, "A", "a", "", false, 0, 0, false);
        manager.setNotificationAlarm("t", 2, 2000L, "B", "b", "", false, 0, 0, true);
        fireNextAlarm();
        fireNextAlarm();

        assertNull(shown.getNotification("t", 1));
        assertNotNull(shown.getNotification("t", 2));
    }

    //------------------------------------------------------------------------------
    @Test
    public void repeatingFollowsCalendarUnit() {
        // Unit 16 is Day, so the alarm repeats every INTERVAL_DAY.
        manager.setNotificationAlarmRepeating("t", 1, 1000L, "A", "a", "", false, 0, 16);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());
        // getNextScheduledAlarm removes the alarm it returns, so this sees alarm 2. Unit 8 has no
        // fixed length, so its interval is 0 and it does not repeat.
        manager.setNotificationAlarmRepeating("t", 2, 1000L, "A", "a", "", false, 0, 8);
        assertEquals(0L, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    //------------------------------------------------------------------------------
    @Test
    public void checkAndCancel() {
        manager.setNotificationAlarm("t", 5, 1000L, "A", "a", "", false, 0);
        // Unit 32 (Hour) makes this alarm repeating, so cancelling is checked for both kinds.
        manager.setNotificationAlarmRepeating("t", 6, 1000L, "A", "a", "", false, 0, 32);
        assertTrue(manager.checkNotificationAlarm("t", 5));
        assertTrue(manager.checkNotificationAlarm("t", 6));

        // Cancelling by ids alone must clear both from the alarm manager as well.
        manager.notificationAlarmCancelIds(new int[] {5, 6});
        assertFalse(manager.checkNotificationAlarm("t", 5));
        assertFalse(manager.checkNotificationAlarm("t", 6));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        gameInBackground();
        manager.setNotificationAlarm("t", 1, 1000L, "A", "a", "", false, 0);
        manager.setNotificationAlarm("t", 2, 2000L, "B", "b", "", false, 0);
        fireNextAlarm();
        fireNextAlarm();
        // Cancelling a fired alarm also removes its shown notification, leaving one of the two.
        manager.notificationAlarmCancel("t", 1);
        assertEquals(1, shown.size());
        manager.notificationCancelAll();
        assertEquals(0, shown.size());
    }

    //------------------------------------------------------------------------------
    @Test
    public void gcmRegisterGivesRegistrationId() throws Exception {
        manager.GCMRegister();
        // Registration finishes on another thread. This polls up to 100 times at 50 ms, about 5 s,
        // idling the looper so the local broadcast is delivered.
        for (int i = 0; i < 100 && manager.getRegistrationId().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String regId = manager.getRegistrationId();
        assertTrue(regId.startsWith("jp.co.cyvitec.plugin:"));
        // The byte form is the UTF-8 encoding of the same id.
        assertArrayEquals(regId.getBytes("UTF-8"), manager.getRegistrationIdByte());

        // another app's broadcast of the same action changes nothing
        Intent other = new Intent(GCMRegistrar.DISPLAY_MESSAGE_ACTION);
        other.putExtra(GCMRegistrar.REGISTRATION_ID_KEY, "other");
        // Sent with the global sendBroadcast, unlike the registrar's local one.
        app.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(regId, manager.getRegistrationId());

        NotificationManager second = new NotificationManager();
        // No waiting: a new manager already reports the id the first one registered.
        second.GCMRegister();
        assertEquals(regId, second.getRegistrationId());
        second.GCMUnregister();
        assertEquals("", second.getRegistrationId());
    }

    //------------------------------------------------------------------------------
    @Test
    public void gcmMessageShowsPushNotification() {
        gameInBackground();
        // A GCM message as the system delivers it: the RECEIVE action, the app's package as
        // category, and title, message and badge as string extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(app.getPackageName());
        message.putExtra("title", "News");
        message.putExtra("message", "Hello");
        message.putExtra("badge", "2");
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();

        // Push notifications are found under the fixed tag and id that GCMIntentService puts into
        // the intent.
        Notification n = shown.getNotification(NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_TAG,
                NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_ID);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.number);
    }
}
//------------------------------------------------------------------------------
