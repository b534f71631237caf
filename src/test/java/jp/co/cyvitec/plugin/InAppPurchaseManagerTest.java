/*
 * Tests GameActivity's billing wrapper with a fresh RSA key pair in each test. The public half
 * goes to setup, and the private half signs made-up purchase results, so signature checking runs
 * without Google Play. Outcomes are judged by the last message logged under the plugin's tag,
 * because handleActivityResult only logs them.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import jp.co.cyvitec.plugin.util.LogMng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

//------------------------------------------------------------------------------
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest {

    ActivityController<GameActivity> controller;
    GameActivity activity;
    KeyPair keys;
    String publicKey;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key is enough for SHA1withRSA signing here and is quick to generate.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // Encoded the way setup decodes it: X.509 bytes as base64 on one line.
        publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Builds an OK purchase result carrying data but signed over signedData, so two different
     * strings give a bad signature.
     */
    Intent purchase(String data, String signedData) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(keys.getPrivate());
        sig.update(signedData.getBytes("UTF-8"));
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(sig.sign(), Base64.NO_WRAP));
    }

    String lastLog() {
        // Reads the newest entry for the tag, and throws if nothing has been logged yet.
        return ShadowLog.getLogsForTag(LogMng.TAG).get(ShadowLog.getLogsForTag(LogMng.TAG).size() - 1).msg;
    }

    //------------------------------------------------------------------------------
    @Test
    public void setupBindsBillingService() {
        assertFalse(activity.setup_InAppPurchaseManager(""));
        assertTrue(activity.setup_InAppPurchaseManager(publicKey));

        // From here on no binding for the billing action succeeds, so a fresh manager's setup must
        // fail at bindService even with a good key.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertFalse(new InAppPurchaseManager().setup(activity, publicKey));
    }

    //------------------------------------------------------------------------------
    @Test
    public void purchaseNeedsValidSignature() throws Exception {
        activity.setup_InAppPurchaseManager(publicKey);
        int code = InAppPurchaseManager.PURCHASE_REQUEST_CODE;
        String data = "{\"productId\":\"gem\"}";

        activity.onActivityResult(code, Activity.RESULT_OK, purchase(data, data));
        assertTrue(lastLog().startsWith("InAppPurchase verified"));
        // Data for another product carrying the signature made for the first one must fail
        // verification.
        activity.onActivityResult(code, Activity.RESULT_OK, purchase("{\"productId\":\"gold\"}", data));
        assertTrue(lastLog().startsWith("InAppPurchase bad signature"));
        // Correctly signed, but the cancelled result code is checked before the signature.
        activity.onActivityResult(code, Activity.RESULT_CANCELED, purchase(data, data));
        assertTrue(lastLog().startsWith("InAppPurchase cancelled"));

        // A different request code returns false before data is touched, so null data is fine
        // here.
        assertFalse(activity.getInAppPurchaseManager().handleActivityResult(code + 1, Activity.RESULT_OK, null));
    }

    //------------------------------------------------------------------------------
    @Test
    public void destroyUnbindsBillingService() {
        activity.setup_InAppPurchaseManager(publicKey);
        // Destroying the activity must unbind the single connection that setup bound.
        controller.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
//------------------------------------------------------------------------------
