/*
 * Holds the in-app purchase SKU and public key as static state set while the app starts, and keeps
 * the purchased flag as the boolean IS_PURCHASE in the private "Talbevan" preferences. That flag
 * reads false until set_is_purchase has run. Both logging methods forward to Utils.Log, so they
 * print only while Utils.DEBUG_MODE is true.
 */
package talbevan.com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseUtils {

    // SKU for our product: the premium upgrade.
    public static String SKU_IPCAM = null;

    // SKU Array for our product.
    public static String[] SKUS_PAID = new String[1];

    // (arbitrary) request code for the purchase flow
    public static final int RC_REQUEST = 10001;

    // RSA public license key
    public static String base64EncodedPublicKey = "";

    /**
     * Sets both the single SKU and the one-slot array used for product queries, so the two always
     * match; until this runs, both hold null.
     */
    static public void Init_purchased(String sku) {
        SKU_IPCAM = sku;
        SKUS_PAID[0] = SKU_IPCAM;
    }

    public static void set_key(String key) {
        base64EncodedPublicKey = key;
    }

    static public void set_is_purchase(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Talbevan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("IS_PURCHASE", true);
        editor.apply();
    }

    static public void set_is_unpurchase(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Talbevan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("IS_PURCHASE", false);
        editor.apply();
    }

    /**
     * Returns false when nothing has been written yet, such as on a fresh install.
     */
    static public boolean get_purchase_status(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Talbevan", Context.MODE_PRIVATE);
        return settings.getBoolean("IS_PURCHASE", false);
    }

    static public void print_log(String TAG, String mesage) {
        Utils.Log(TAG, mesage);
    }

    static public void print_error_log(String TAG, String mesage) {
        Utils.Log(TAG, mesage);
    }

}
