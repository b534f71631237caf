/*
 * Makes, in one Robolectric test, the plugin calls the game's scripts make after launch and prints
 * each result: device and storage queries, billing setup, a local alarm, GCM registration and
 * certificate pinning setup. It asserts nothing, so it fails only when a call throws.
 */
package jp.co.cyvitec.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//------------------------------------------------------------------------------
// The start: Android launches GameActivity, then this plays the game's scripts.
// Run it with: mvn -q test -Dtest=GameScriptsExample
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {

    @Test
    public void run() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("version name:        " + activity.getVersionName());
        System.out.println("package name:        " + activity.getPackageName());
        System.out.println("network reachable:   " + activity.isNetworkReachable());
        System.out.println("files dir:           " + activity.getFilesDirPath());
        System.out.println("storage free space:  " + activity.getStorageFreeSpace(activity.getFilesDirPath()));
        // No usable key is given, so setup fails and this prints false.
        System.out.println("purchase setup (no key): " + activity.setup_InAppPurchaseManager(""));

        NotificationManager notification = new NotificationManager();
        notification.setNotificationAlarm("daily", 1, System.currentTimeMillis() + 60000,
                "Reward", "Your daily reward is ready", "", true, 1);
        System.out.println("alarm set:           " + notification.checkNotificationAlarm("daily", 1));
        notification.GCMRegister();
        // Registration runs on its own thread. The pause and the looper idling give it time to
        // store the id and deliver its broadcast before the id is printed.
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("registration id:     " + notification.getRegistrationId());

        WebAccess.initialize();
        // A host entry with no key and true as the last argument, the same form WebAccessTest uses
        // for its wildcard host.
        WebAccess.addVerifySSL("localhost", null, true);
        WebAccess.setupFix();
        System.out.println("pinning set up for:  localhost");
    }
}
//------------------------------------------------------------------------------
