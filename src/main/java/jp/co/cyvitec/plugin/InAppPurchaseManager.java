/*
 * Sets up purchase checking for Google Play billing. setup decodes an RSA public key and binds the
 * billing service, and handleActivityResult sorts a purchase flow's result into cancelled, failed,
 * verified or badly signed and logs it. dispose unbinds the service. Outcomes are only logged; the
 * only answer returned is whether the request code belonged to this manager. dispose acts only
 * after a setup that succeeded, because only then are the activity and connection stored.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import jp.co.cyvitec.plugin.util.LogMng;

//------------------------------------------------------------------------------
// Binds Google Play's billing service and verifies the purchases it returns.
public class InAppPurchaseManager {

    // Request code of the purchase flow
    public static final int PURCHASE_REQUEST_CODE = 10001;

    // Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private Activity mActivity = null;
    private PublicKey mPublicKey = null;
    private ServiceConnection mServiceConn = null;

    //------------------------------------------------------------------------------
    public boolean setup(Activity activity, String base64EncodedPublicKey) {
        try {
            // The key is base64 text of X.509-encoded RSA key bytes. A string that fails to decode
            // or parse throws here or in generatePublic, and setup then returns false before
            // anything is bound.
            byte[] decodedKey = Base64.decode(base64EncodedPublicKey, Base64.DEFAULT);
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (Exception e) {
            LogMng.logWarn("InAppPurchase invalid public key: " + e.getMessage());
            return false;
        }

        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogMng.logDebug("InAppPurchase billing service connected");
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogMng.logDebug("InAppPurchase billing service disconnected");
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no service answers the intent. The activity and
        // connection are stored only after it succeeds, although mPublicKey has already been
        // replaced.
        if (!activity.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            LogMng.logWarn("InAppPurchase billing service unavailable");
            return false;
        }
        mActivity = activity;
        mServiceConn = conn;
        return true;
    }

    //------------------------------------------------------------------------------
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }

        // Returns true even here: the request code marks this result as the manager's own.
        if (data == null) {
            LogMng.logWarn("InAppPurchase failed: no result data");
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, so for such an intent only the activity result
        // code decides success.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Cancellation is tested first, so RESULT_CANCELED with an OK response and a valid
        // signature logs cancelled, as the test expects.
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            LogMng.logDebug("InAppPurchase cancelled");
        }
        else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            LogMng.logWarn("InAppPurchase failed: " + response);
        }
        else if (verifyPurchase(purchaseData, signature)) {
            LogMng.logDebug("InAppPurchase verified: " + purchaseData);
        }
        else {
            LogMng.logWarn("InAppPurchase bad signature: " + purchaseData);
        }
        return true;
    }

    //------------------------------------------------------------------------------
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // Checks an RSA signature over the SHA-1 digest of the UTF-8 purchase JSON. Null data,
            // a null signature or a null key (setup never run) throws, and the purchase counts as
            // not verified.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(mPublicKey);
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            return false;
        }
    }

    //------------------------------------------------------------------------------
    public void dispose() {
        // Unbinds only after a successful setup, and clearing the connection makes a second call
        // do nothing.
        if (mServiceConn != null) {
            mActivity.unbindService(mServiceConn);
            mServiceConn = null;
            mActivity = null;
        }
    }
}
//------------------------------------------------------------------------------
