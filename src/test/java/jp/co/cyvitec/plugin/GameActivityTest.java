/*
 * Robolectric tests that launch a fresh GameActivity before each test and check the helper methods
 * the game's scripts call on it: Unity's current activity, reachability by connection type, window
 * and system UI flags, package and storage paths, the home intent, the clipboard and the Wi-Fi
 * address. Each test sets the Android state a helper reads through a shadow, then compares the
 * helper's answer with it.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

//------------------------------------------------------------------------------
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    GameActivity activity;

    @Before
    public void launch() {
        // setup drives create, start, resume and visible, so every test starts from a resumed
        // activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    //------------------------------------------------------------------------------
    @Test
    public void startSetsUnityCurrentActivity() {
        // Must be the same instance, not merely an equal one, since Unity reaches the activity
        // through this static field.
        assertSame(activity, UnityPlayer.currentActivity);
    }

    //------------------------------------------------------------------------------
    @Test
    public void reachabilityFollowsConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row gives a connection type and the three expected answers, with 1 meaning true;
        // mobile DUN must count as mobile.
        int[][] cases = {   // type, reachable, mobile, wifi
            {ConnectivityManager.TYPE_WIFI, 1, 0, 1},
            {ConnectivityManager.TYPE_MOBILE, 1, 1, 0},
            {ConnectivityManager.TYPE_MOBILE_DUN, 1, 1, 0},
        };
        for (int[] c : cases) {
            // Only the type varies; each network is reported as connected and available.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(c[1] == 1, activity.isNetworkReachable());
            assertEquals(c[2] == 1, activity.isNetworkReachableMobile());
            assertEquals(c[3] == 1, activity.isNetworkReachableWiFi());
        }
        // With no active network, all three calls must answer false rather than throw.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkReachable());
        assertFalse(activity.isNetworkReachableMobile());
        assertFalse(activity.isNetworkReachableWiFi());
    }

    //------------------------------------------------------------------------------
    @Test
    public void windowFlags() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        activity.setKeepScreen(true);
        // Masking with the one flag tests only that bit, so other window flags the activity sets
        // don't matter.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        activity.setKeepScreen(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        int locked = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Both lock-screen flags are set directly first, so their clearing can be observed.
        activity.getWindow().addFlags(locked);
        activity.clearShowWhenLockedFlags();
        // Both bits must be gone; a result with either bit still set is nonzero.
        assertEquals(0, activity.getWindow().getAttributes().flags & locked);
    }

    //------------------------------------------------------------------------------
    @Test
    public void immersiveFlags() {
        int flags = activity.getSystemUiVisibilityFlags();
        // Gaining focus must reapply exactly the flags that getSystemUiVisibilityFlags reports.
        activity.onWindowFocusChanged(true);
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility());

        // Zeroing the visibility first proves that setImmersiveSticky itself restores the flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.setImmersiveSticky();
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    //------------------------------------------------------------------------------
    @Test
    public void packageAndStorage() {
        assertEquals("1.0", activity.getVersionName());
        assertEquals("jp.co.cyvitec.plugin", activity.getPackageName());
        assertEquals(activity.getCacheDir().getPath(), activity.getCacheDirPath());
        assertEquals(activity.getFilesDir().getPath(), activity.getFilesDirPath());
        // Only checked as positive, since the host's free space differs from run to run.
        assertTrue(activity.getStorageFreeSpace(activity.getFilesDirPath()) > 0);
    }

    //------------------------------------------------------------------------------
    @Test
    public void gotoHomeStartsHomeScreen() {
        activity.gotoHome();
        // The shadow records started activities instead of launching them, so the next started
        // intent is the one gotoHome sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    //------------------------------------------------------------------------------
    @Test
    public void clipboardGetsText() {
        // The clip is read back at once, with no looper idling, so the write must be done by the
        // time setClipboardString returns.
        activity.setClipboardString("label", "hello");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    //------------------------------------------------------------------------------
    @Test
    public void wifiAddressOnlyWhenWifiEnabled() throws Exception {
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        shadowOf(wm).setConnectionInfo(info);

        wm.setWifiEnabled(true);
        // The IPv4 address is packed into an int with the first octet in the lowest byte:
        // 127,0,0,1 gives 0x0100007F.
        assertEquals(0x0100007FL, activity.getWifiAddress());
        wm.setWifiEnabled(false);
        // With Wi-Fi disabled the answer is 0, even though connection info is still set.
        assertEquals(0L, activity.getWifiAddress());
    }
}
//------------------------------------------------------------------------------
