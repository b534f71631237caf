/*
 * Extends the Unity native activity with helpers that the game calls. The activity owns one
 * InAppPurchaseManager, which is set up through setup_InAppPurchaseManager, gets the first look at
 * activity results and is disposed on destroy. Sticky immersive full screen is reapplied whenever
 * the window regains focus. The other methods are independent queries and actions: reachability by
 * active network type, version name, directory paths, free space, native heap use, the Wi-Fi
 * address, clipboard copy and going to the home screen. Window changes are posted with
 * runOnUiThread so that they run on the UI thread whatever thread calls them.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;

//------------------------------------------------------------------------------
public class GameActivity extends UnityPlayerNativeActivity {
    // Delay (ms) before immersive mode is reapplied when the focus returns
    public static final int DEFAULT_SLEEP_IMMERSIVE = 300;

    /**
     * Created together with the activity and disposed in onDestroy; setup_InAppPurchaseManager
     * passes it this activity and the key.
     */
    InAppPurchaseManager mInAppPurchaseManager = new InAppPurchaseManager();
    public InAppPurchaseManager getInAppPurchaseManager() { return mInAppPurchaseManager; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean  setup_InAppPurchaseManager(String base64EncodedPublicKey) {
        // Returns the manager's setup result unchanged.
        return mInAppPurchaseManager.setup(this, base64EncodedPublicKey);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase manager sees every result first, and only results it does not claim (false)
        // reach the Unity activity, so the same result is never handled by both.
        if (!mInAppPurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposed after the superclass teardown has run.
        mInAppPurchaseManager.dispose();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs each time focus is gained, after a 300 ms pause (DEFAULT_SLEEP_IMMERSIVE);
            // losing focus changes nothing.
            setImmersiveStickyEx(DEFAULT_SLEEP_IMMERSIVE);
        }
    }

    public boolean isNetworkReachable() {
        // default= networkNotReachable
        boolean isReachable = false;
        Context context = getApplicationContext();
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo network = manager.getActiveNetworkInfo();
                // Any available active network counts, whatever its type; a null context, missing
                // service or no active network leaves false.
                if (network != null && network.isAvailable()) {
                    isReachable = true;
                }
            }
        }

        return isReachable;
    }

    public boolean isNetworkReachableMobile() {

        boolean isReachable = false;
        Context context = getApplicationContext();
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo network = manager.getActiveNetworkInfo();
                if (network != null && network.isAvailable()) {
                    // Only TYPE_MOBILE and TYPE_MOBILE_DUN set true; every other type, Wi-Fi
                    // included, leaves false.
                    switch(network.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            isReachable = true;
                            break;
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                            isReachable = true;
                            break;
                    }
                }
            }
        }

        return isReachable;
    }

    public boolean isNetworkReachableWiFi() {
        boolean isReachable = false;
        Context context = getApplicationContext();
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo network = manager.getActiveNetworkInfo();
                if (network != null && network.isAvailable()) {
                    // Only TYPE_WIFI sets true; an active mobile or other network leaves false.
                    switch(network.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            isReachable = true;
                            break;
                    }
                }
            }
        }

        return isReachable;
    }

    public void setKeepScreen(boolean isKeep) {
        // Copied into finals so the posted Runnable can capture them; the flag itself is changed
        // on the UI thread.
        final Window window = getWindow();
        final boolean keepScreenOn = isKeep;

        runOnUiThread(new Runnable() {
            public void run() {
                if (keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public String getVersionName() {
        // Stays "" when there is no context or the package lookup throws; versionName can itself
        // be null when the manifest sets none.
        String version = "";
        Context context = getApplicationContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return version;
    }

    public String getCacheDirPath() {
        // Stays "" when there is no context or no cache directory.
        String filePath = "";
        Context context = getApplicationContext();
        if (context != null) {
            File file = context.getCacheDir();
            if (file != null) {
                filePath = file.getPath();
            }
        }

        return filePath;
    }

    public String getFilesDirPath() {
        // Stays "" when there is no context or no files directory.
        String filePath = "";
        Context context = getApplicationContext();
        if (context != null) {
            File file = context.getFilesDir();
            if (file != null) {
                filePath = file.getPath();
            }
        }

        return filePath;
    }

    public long getStorageFreeSpace(String path) {
        File file = new File(path);
        // The path is not checked; one that names no partition gives 0, the same value as a full
        // disk.
        return file.getFreeSpace();
    }

    // Bytes currently allocated on the native heap
    public long getMemoryUsage() {
        return android.os.Debug.getNativeHeapAllocatedSize();
    }

    public void clearShowWhenLockedFlags() {
        final Window window = getWindow();

        runOnUiThread(new Runnable() {
            public void run() {
                // Both flags are cleared in one UI-thread task, so the window stops dismissing the
                // keyguard and stops showing over the lock screen at the same time.
                window.clearFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                window.clearFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        });
    }

    // Flags for sticky immersive full screen; subclasses may override
    protected int getSystemUiVisibilityFlags() {
        // The layout flags lay content out as if the bars were hidden, and the hide flags remove
        // the bars; IMMERSIVE_STICKY lets a swipe reveal them briefly before they hide again.
        return (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void setImmersiveSticky() {
        // No delay: the flags are set as soon as the UI thread runs the task.
        setImmersiveStickyEx(0);
    }

    protected void setImmersiveStickyEx(int sleepTime) {
        // The immersive flag exists from KITKAT (API 19); on older releases the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Window window = getWindow();
            final int sleepTimeEx = sleepTime;

            runOnUiThread(new Runnable() {
                public void run() {
                    // The sleep runs on the UI thread itself, holding it for sleepTime ms (300
                    // when called from onWindowFocusChanged); an interrupt is logged and the flags
                    // are still applied.
                    if (sleepTimeEx > 0) {
                        try {
                            Thread.sleep(sleepTimeEx);
                        }
                        catch (InterruptedException e) {
                            Log.w("GameActivity", e.toString());
                        }
                    }

                    // getSystemUiVisibilityFlags is called when the task runs, so a subclass
                    // override takes effect.
                    window.getDecorView().setSystemUiVisibility(getSystemUiVisibilityFlags());
                }
            });
        }
    }

    @Override
    public String getPackageName() {
        // Reports the name that the package manager returns for this package; if the lookup throws
        // for any reason, "" is returned instead of an exception.
        String packageName = "";
        ApplicationInfo appinfo = null;
        try {
            appinfo = getPackageManager().getApplicationInfo(
                    super.getPackageName(), PackageManager.GET_ACTIVITIES);

            packageName = appinfo.packageName;
        }
        catch (Exception e) {
            return packageName;
        }

        return packageName;
    }

    public void gotoHome() {
        // ACTION_MAIN with CATEGORY_HOME starts the home screen and moves the game to the
        // background; FLAG_ACTIVITY_NEW_TASK lets it start in its own task.
        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    public void setClipboardString(String label, String text) {
        Context context = getApplicationContext();
        if (context != null) {
            // Clipboard is a Runnable built from the application context, label and text, and it
            // runs on the UI thread; with no context nothing is copied.
            Clipboard cb = new Clipboard(context, label, text);
            this.runOnUiThread(cb);
        }
    }

    public long getWifiAddress() {
        long address = 0;
        Context context = getApplicationContext();
        if (context != null) {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.isWifiEnabled()) {
                WifiInfo wi = wm.getConnectionInfo();
                // getIpAddress packs the IPv4 address into an int, and widening it to long
                // sign-extends it, so the result is negative when the top bit is set; 0 means no
                // context or Wi-Fi disabled.
                address = wi.getIpAddress();
            }
        }

        return address;
    }
}
//------------------------------------------------------------------------------
