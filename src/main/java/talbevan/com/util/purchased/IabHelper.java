/*
 * Binds to the store's billing service, confirms that API 3 supports one-time items, then serves
 * inventory queries and purchases through listener callbacks. launchPurchaseFlow needs a setup
 * that ended in success; its outcome arrives through handleActivityResult, which the host activity
 * must call from onActivityResult, with the request code and listener kept between the two calls.
 * A query made before the service is bound fails inside queryPurchases and comes back as
 * IABHELPER_REMOTE_EXCEPTION. dispose unbinds and silences callbacks still on their way.
 */
package talbevan.com.util.purchased;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import talbevan.com.util.PurchaseUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the store's billing service (API 3). Every purchase's signature is
 * verified with the app's public key (SHA1withRSA); a purchase that fails is refused.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * 0 and 3 are the service's own codes; the negative ones mark failures detected on this side
     * and stay apart from them.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    private static final int API_VERSION = 3;

    private final Context context;
    private final String publicKey;
    /**
     * Inventory results are posted through this handler, so listeners run on the main thread
     * whichever thread queried.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * setupDone turns true only after one-time billing is confirmed; disposed stops late
     * connection and query callbacks.
     */
    private boolean debug = false, setupDone = false, subscriptionsSupported = false, disposed = false;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Kept from launchPurchaseFlow to match the later activity result; a non-null purchaseListener
     * means a flow is under way.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    private void log(String message) {
        if (debug) {
            PurchaseUtils.print_log(TAG, message);
        }
    }

    /**
     * A failed bind is reported to the listener at once, inside this call; otherwise the answer
     * comes from onServiceConnected on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After dispose, a late connection is ignored and the listener is not called.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable"));
                    return;
                }
                try {
                    // One-time items must be supported for setup to succeed; subscription support
                    // only sets the flag read by subscriptionsSupported().
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported"));
                        return;
                    }
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    setupDone = true;
                    log("Setup done, subscriptions " + subscriptionsSupported);
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
                } catch (Exception e) {
                    // A remote failure ends setup here with setupDone still false.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed: " + e));
                }
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Since Android 5 a service intent must be explicit; naming the store's package makes it
        // so.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            log("bind refused: " + e);
        }
        if (!bound) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    // Asks the service for the purchases on a worker thread and answers on the main thread.
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(inventory);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread when the result arrives, so a helper disposed
                        // while the worker ran reports nothing.
                        if (!disposed) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The continuation token passed is null, so the service answers with its first page.
     * Signatures are matched to purchase data by index; a purchase that fails verification is
     * logged and left out while the result stays successful.
     */
    private IabResult queryPurchases(Inventory inventory) {
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            // A reply without RESPONSE_CODE counts as IABHELPER_BAD_RESPONSE.
            int response = owned.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; data != null && i < data.size(); i++) {
                if (verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
                    // Purchase JSON without productId makes the constructor throw, and the whole
                    // query then reports IABHELPER_REMOTE_EXCEPTION.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                } else {
                    log("Purchase signature verification FAILED: " + data.get(i));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
        } catch (Exception e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Fails at once through the listener unless setup succeeded and the service is still
        // connected.
        if (!setupDone || service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up"), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the purchase screen starts so handleActivityResult can match its
            // reply; the catch below clears the listener again if starting fails.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase failed: " + e), null);
        }
    }

    // True when the result belongs to the purchase flow under way.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no flow under way, leaves the result to the caller.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so a flow is reported once and a listener that starts a new
        // purchase keeps its new listener.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as success, so RESULT_OK with no extra goes on to
        // verification.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Missing purchase data or signature fails too, since verifyPurchase rejects null.
            if (!verifyPurchase(publicKey, purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (Exception e) {
                // Data that is not JSON with a productId makes the Purchase constructor throw and
                // is reported as IABHELPER_BAD_RESPONSE.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        }
        return true;
    }

    // SHA1withRSA signature of the purchase data, checked with the app's public key
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || signedData == null || signature == null) {
            return false;
        }
        // The key is decoded and parsed on every call; any Base64, key or signature error returns
        // false instead of throwing, so a malformed key refuses every purchase.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed bytes are the UTF-8 form of the JSON exactly as received, so the string
            // must not be reparsed or reformatted before this check.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A second call skips unbindService because connection is already null; afterwards
     * launchPurchaseFlow fails at once since setupDone is false.
     */
    public void dispose() {
        disposed = true;
        setupDone = false;
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        purchaseListener = null;
    }
}
