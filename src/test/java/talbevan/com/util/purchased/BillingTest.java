/*
 * Drives the in-app purchase path of MatrixActivity and IabHelper under Robolectric, with the
 * billing service either absent, bound to UnpaidBillingService, or an inline Stub. bind registers
 * a binder for the store's billing bind intent, startMatrix launches the activity, and offer and
 * buy press the purchase button and its dialog. logged searches the activity's log tag for
 * expected messages, which is how most outcomes are checked. Banner frames and button images are
 * checked in both the unpaid and paid states. The last test signs purchase data with two RSA keys
 * to show that IabHelper accepts only the key it was given and only its own request code.
 */
package talbevan.com.util.purchased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import talbevan.com.TestCameras;
import talbevan.com.activity.MatrixActivity;
import talbevan.com.util.PurchaseUtils;
import talbevan.com.util.Utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import libs.ipcam.cameraapp.R;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Robolectric hands out the registered binder when the app binds with this action and package,
     * so bind must run before the activity or helper starts setup.
     */
    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    private static void bind(IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName("com.android.vending", "Billing"), binder);
    }

    /**
     * setup takes the activity through create, start and resume, so its views and click handlers
     * exist when the tests look them up.
     */
    private static MatrixActivity startMatrix() {
        Utils.DEBUG_MODE = true;
        return Robolectric.buildActivity(MatrixActivity.class).setup().get();
    }

    /**
     * Matching is by prefix because the logged messages continue past the part the tests know.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("CameraVersion5 - MatrixActivity").stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /**
     * While unpaid, the take-picture button opens the purchase dialog; the message check fails the
     * test if another dialog was the latest.
     */
    private static AlertDialog offer(MatrixActivity matrix) {
        matrix.findViewById(R.id.btt_takepicture_camera).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase full version?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void buy(MatrixActivity matrix) throws Exception {
        offer(matrix).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCameras.run(200);
        // Whatever the service answered, the app must still report no purchase once
        // TestCameras.run(200) has let the flow proceed.
        assertFalse(PurchaseUtils.get_purchase_status(matrix));
    }

    @Test
    public void unpaidOnTheStandInTheBannerAnimatesAndEveryBuyIsRefused() throws Exception {
        bind(new UnpaidBillingService().onBind(BIND));
        MatrixActivity matrix = startMatrix();
        // The inventory query finishes later, so the test polls for its log line, with a limit of
        // 5000, before checking the banner.
        TestCameras.waitUntil(() -> logged("Query inventory was successful."), 5000);
        View banner = matrix.findViewById(R.id.img_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(((AnimationDrawable) banner.getBackground()).isRunning());
        assertEquals(R.drawable.cart, shadowOf(((ImageButton) matrix.findViewById(R.id.btt_takepicture_camera)).getDrawable()).getCreatedFromResId());
        buy(matrix);
        // The refusal follows from UnpaidBillingService answering getBuyIntent with code 4 and no
        // buy intent.
        assertTrue(logged("****: Error purchasing: IabResult: Unable to buy item"));
        AlertDialog dialog = offer(matrix);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestCameras.run(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannerFramesOpenStorePagesAndFrame2OffersThePurchase() {
        MatrixActivity matrix = startMatrix();
        View banner = matrix.findViewById(R.id.img_banner);
        // Frames 0, 1, 3 and 4 each open a store page, and getNextStartedActivity removes each
        // intent as it reads it, so every pass checks the intent from its own click.
        for (int frame : new int[]{0, 1, 3, 4}) {
            ((AnimationDrawable) banner.getBackground()).selectDrawable(frame);
            banner.performClick();
            Intent view = shadowOf(matrix).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("play.google.com", view.getData().getHost());
        }
        ((AnimationDrawable) banner.getBackground()).selectDrawable(2);
        banner.performClick();
        assertEquals("Purchase full version?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutABillingServiceSetupFailsCleanlyAndTheAppStaysUnpaid() throws Exception {
        // Nothing answers the bind intent here, so setup is expected to fail and log it.
        MatrixActivity matrix = startMatrix();
        TestCameras.run(200);
        assertTrue(logged("****: Problem setting up in-app billing"));
        buy(matrix);
        // With setup failed, the expected log line after buying is the subscriptions message.
        assertTrue(logged("****: Subscriptions not supported"));
    }

    @Test
    public void paidHidesTheBannerAndShowsTakepicture() {
        // The paid flag is stored before launch so that the activity reads it during setup; the
        // banner is expected to be INVISIBLE, not GONE.
        PurchaseUtils.set_is_purchase(RuntimeEnvironment.getApplication());
        MatrixActivity matrix = startMatrix();
        assertEquals(View.INVISIBLE, matrix.findViewById(R.id.img_banner).getVisibility());
        assertEquals(R.drawable.takepicture, shadowOf(((ImageButton) matrix.findViewById(R.id.btt_takepicture_camera)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onlyAPurchaseSignedWithTheAppsKeyIsAcceptedForItsRequestCode() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // IabHelper trusts the app pair; other signs the purchase that must be rejected.
        KeyPair app = generator.generateKeyPair(), other = generator.generateKeyPair();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Billing is supported, there are no purchases, and a buy intent with code 0 wraps an
        // empty immutable PendingIntent, so launchPurchaseFlow leaves a flow waiting for its
        // result.
        bind(new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                return null;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        });
        // IabHelper gets the base64 NO_WRAP form of the app key's X.509 public key encoding.
        IabHelper helper = new IabHelper(activity, Base64.encodeToString(app.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(result -> assertTrue(result.isSuccess()));
        TestCameras.run(100);
        List<IabResult> results = new ArrayList<>();
        // The forged purchase comes first, so results must hold a failure and then a success, in
        // that order.
        for (KeyPair signer : new KeyPair[]{other, app}) {
            helper.launchPurchaseFlow(activity, "full_version", 10001, (result, purchase) -> results.add(result), "");
            String data = "{\"productId\":\"full_version\",\"developerPayload\":\"\"}";
            // The signature covers the UTF-8 bytes of data and travels base64 NO_WRAP in
            // INAPP_DATA_SIGNATURE.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signer.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
            // A result for 10002 must return false and leave the pending flow for 10001, which the
            // next line then handles.
            assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, answer));
            assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, answer));
        }
        assertTrue(results.get(0).isFailure());
        assertTrue(results.get(1).isSuccess());
    }
}
