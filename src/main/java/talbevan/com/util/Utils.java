/*
 * Keeps app-wide state in static fields: the shared Context, the two databases, the bitmap cache,
 * the flavour's name, brand and purchase mode, and the user's view settings. The context field
 * must be assigned before Init_App or the database-version methods run, because they read it
 * instead of taking a parameter. Init_App creates dbHelper, and getSettings also asks dbHelper for
 * the first group, so getSettings must come after Init_App. Settings live in the same "Talbevan"
 * preferences file that PurchaseUtils uses, and SetSettings writes back the keys that getSettings
 * reads.
 */
package talbevan.com.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import talbevan.com.Object.Brand;
import talbevan.com.cachebitmap.MemoryCache;
import talbevan.com.database.CameraListDatabase;
import talbevan.com.database.DataBaseHelper;

import java.io.IOException;

public class Utils {

    public static Context context;
    public static CameraListDatabase dbHelperCameraList;
    public static DataBaseHelper dbHelper;
    public static MemoryCache memoryCache;
    public static String AppName;
    public static Brand App_Brand;

    /**
     * Flavour codes passed to Init_App as TYPE; each one selects a case in its switch.
     */
    public static final int TALBEVAN_TEST = 0;
    public static final int TALBEVAN_FULL = 1;
    public static final int TALBEVAN_SHARED = 2;
    public static final int TALBEVAN_LITE = 3;
    public static final int CAMVIEWER_SUITE = 4;
    public static final int CAMVIEWER_1BRAND_FULL = 5;
    public static final int CAMVIEWER_1BRAND_LITE = 6;
    public static final int IP_CAM_VIEWER = 7;
    public static final int IP_CAM_VIEWER_PANASONIC = 8;
    public static final int IP_CAM_SOFT_AMAZON = 9;
    public static final int IP_CAM_SOFT_LITE_AMAZON = 10;
    public static final int CAMVIEWER_1BRAND_AMAZON_LITE = 11;

    /**
     * Values for PUCHASED_TYPE; FULL_APP stays the default until Init_App picks a flavour that
     * sells an upgrade.
     */
    public static final int INAPP_PURCHASE_ANDROID = 1;
    public static final int INAPP_PURCHASE_AMAZON = 2;
    public static final int FULL_APP = 3;

    public static int PUCHASED_TYPE = FULL_APP;

    /**
     * Set by Init_App; flavours with APP_TYPE_ONE_BRAND also load App_Brand and take AppName from
     * it.
     */
    public static int APP_TYPE;
    public static final int APP_TYPE_ALL_BRAND = 1;
    public static final int APP_TYPE_ONE_BRAND = 2;

    public static ImageView.ScaleType SCALE_TYPE = ImageView.ScaleType.FIT_XY;
    public static int group = 0;

    public static boolean show_label = true;
    public static int Theme_index = 1;
    public static boolean keep_screen = true;
    public static boolean auto_full_mode = false;

    /**
     * Grid view mode, stored under MODE_VIEW; getSettings falls back to MODE4 when nothing is
     * stored.
     */
    public static final int MODE2 = 2;
    public static final int MODE4 = 4;
    public static int MODE = MODE4;

    public static final int RECORD_JPEG = 0;
    public static final int RECORD_MPEG = 1;
    public static int MODE_RECORD = RECORD_MPEG;

    /**
     * DEBUG_MODE gates both Log overloads; Init_App overwrites it with its debug_mode argument.
     */
    public static boolean DEBUG_MODE = false;
    public static boolean STREAMING_VERSION = true;
    public static boolean TEST_VERSION = false;

    public static boolean AMAZON_VERSION = false;

    /**
     * Loads the view preferences with the same defaults as the field initialisers, so a fresh
     * install keeps those values. group comes from dbHelper, which stays null until Init_App has
     * run.
     */
    public static void getSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Talbevan", Context.MODE_PRIVATE);
        show_label = settings.getBoolean("SHOW_LABLE", true);
        keep_screen = settings.getBoolean("KEEP_SCREEN", true);
        auto_full_mode = settings.getBoolean("START_FULL_MODE", false);
        Theme_index = settings.getInt("BACKGROUND_COLOR", 1);
        MODE = settings.getInt("MODE_VIEW", MODE4);
        group = dbHelper.get_first_group();
    }

    /**
     * Writes the five keys that getSettings reads; group is not stored here. apply() saves in the
     * background, so the call returns before the write reaches disk.
     */
    public static void SetSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Talbevan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SHOW_LABLE", show_label);
        editor.putBoolean("KEEP_SCREEN", keep_screen);
        editor.putBoolean("START_FULL_MODE", auto_full_mode);
        editor.putInt("BACKGROUND_COLOR", Theme_index);
        editor.putInt("MODE_VIEW", MODE);
        editor.apply();
    }

    public static void Log(String TAG, String message) {
        // Both overloads log at error level, but only while DEBUG_MODE is true; otherwise they
        // print nothing.
        if (DEBUG_MODE)
            Log.e(TAG, message);
    }

    public static void Log(String message) {
        if (DEBUG_MODE)
            Log.e("My App", message);
    }

    public static void set_database_version(int version) {
        SharedPreferences settings = context.getSharedPreferences("Talbevan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("DATABASE_VERSION", version);
        editor.apply();
    }

    /**
     * Returns -1 when no version has been stored, which callers can tell apart from any stored
     * version of 0 or higher.
     */
    public static int get_database_version() {
        SharedPreferences settings = context.getSharedPreferences("Talbevan", Context.MODE_PRIVATE);
        return settings.getInt("DATABASE_VERSION", -1);
    }

    public static final long RECORD_ABLE_THRESHOLDS = 10;

    /**
     * True on API level 11 (Honeycomb) and higher.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    // Opens the databases and configures name, brand and purchase mode for the given app flavour.
    public static void Init_App(int TYPE, int brandID, String key, boolean debug_mode) {
        // Uses the static context field, so that field must be set before this call.
        dbHelper = new DataBaseHelper(context);
        // A failure to create the database is fatal, because throwing Error stops start-up. A
        // failure to open it below is only printed, and start-up continues.
        try {
            dbHelper.CreateDataBase();
        } catch (IOException ioe) {
            throw new Error("unable_to_create_database");
        }
        try {
            dbHelper.openDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every case but default sets AppName, APP_TYPE and PUCHASED_TYPE. FULL_APP flavours also
        // write the purchase flag as true, and Android in-app flavours register the SKU and key.
        // An unknown TYPE falls to default and leaves all of these at their previous values.
        switch (TYPE) {
            case TALBEVAN_TEST:
                AppName = "TalbevanTest";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                PurchaseUtils.set_is_purchase(context);
                PUCHASED_TYPE = FULL_APP;
                break;
            case TALBEVAN_FULL:
                AppName = "Talbevan";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                PurchaseUtils.set_is_purchase(context);
                PUCHASED_TYPE = FULL_APP;
                break;
            case TALBEVAN_SHARED:
                AppName = "Talbevan";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                PurchaseUtils.Init_purchased("fullversion");
                PurchaseUtils.set_key("YOUR_BASE64_PUBLIC_KEY_TALBEVAN_SHARED");
                PUCHASED_TYPE = INAPP_PURCHASE_ANDROID;
                break;
            case TALBEVAN_LITE:
                AppName = "Talbevan";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                PurchaseUtils.Init_purchased("full_version");
                PurchaseUtils.set_key("YOUR_BASE64_PUBLIC_KEY_TALBEVAN_LITE");
                PUCHASED_TYPE = INAPP_PURCHASE_ANDROID;
                break;
            case CAMVIEWER_SUITE:
                AppName = "IpcamSuite";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                PurchaseUtils.Init_purchased("fullversion");
                PurchaseUtils.set_key("YOUR_BASE64_PUBLIC_KEY_CAMVIEWER_SUITE");
                PUCHASED_TYPE = INAPP_PURCHASE_ANDROID;
                break;
            case CAMVIEWER_1BRAND_FULL:
                // Flavours with a single brand look the brand up by brandID and take AppName from
                // its name.
                Utils.APP_TYPE = Utils.APP_TYPE_ONE_BRAND;
                App_Brand = dbHelper.get_app_brand(brandID);
                AppName = App_Brand.name;
                PurchaseUtils.set_is_purchase(context);
                PUCHASED_TYPE = FULL_APP;
                break;
            case CAMVIEWER_1BRAND_LITE:
                Utils.APP_TYPE = Utils.APP_TYPE_ONE_BRAND;
                App_Brand = dbHelper.get_app_brand(brandID);
                AppName = App_Brand.name;
                PurchaseUtils.Init_purchased("fullversion");
                // Unlike the other Android in-app flavours, this one uses the key passed in by the
                // caller.
                PurchaseUtils.set_key(key);
                PUCHASED_TYPE = INAPP_PURCHASE_ANDROID;
                break;
            case IP_CAM_VIEWER:
                AppName = "Ipcamviewer";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                PurchaseUtils.Init_purchased("fullversion");
                PurchaseUtils.set_key("YOUR_BASE64_PUBLIC_KEY_IP_CAM_VIEWER");
                PUCHASED_TYPE = INAPP_PURCHASE_ANDROID;
                break;
            case IP_CAM_VIEWER_PANASONIC:
                Utils.APP_TYPE = Utils.APP_TYPE_ONE_BRAND;
                PurchaseUtils.Init_purchased("fullversion");
                // The brand is fixed here instead of coming from brandID.
                App_Brand = dbHelper.get_app_brand(33);
                AppName = App_Brand.name;
                PurchaseUtils.set_key("YOUR_BASE64_PUBLIC_KEY_IP_CAM_VIEWER");
                PUCHASED_TYPE = INAPP_PURCHASE_ANDROID;
                break;
            case IP_CAM_SOFT_AMAZON:
                AppName = "Talbevan";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                PurchaseUtils.set_is_purchase(context);
                // All three Amazon flavours set AMAZON_VERSION. This one is fully unlocked, while
                // the two below use Amazon in-app purchase and register no SKU here.
                Utils.AMAZON_VERSION = true;
                PUCHASED_TYPE = FULL_APP;
                break;
            case IP_CAM_SOFT_LITE_AMAZON:
                AppName = "Talbevan";
                Utils.APP_TYPE = Utils.APP_TYPE_ALL_BRAND;
                Utils.AMAZON_VERSION = true;
                PUCHASED_TYPE = INAPP_PURCHASE_AMAZON;
                break;
            case CAMVIEWER_1BRAND_AMAZON_LITE:
                Utils.APP_TYPE = Utils.APP_TYPE_ONE_BRAND;
                App_Brand = dbHelper.get_app_brand(brandID);
                AppName = App_Brand.name;
                Utils.AMAZON_VERSION = true;
                PUCHASED_TYPE = INAPP_PURCHASE_AMAZON;
                break;
            default:
                break;
        }
        // Assigned only after the switch, so any Log call made during it still uses the previous
        // DEBUG_MODE value.
        DEBUG_MODE = debug_mode;
        // The camera list database and the memory cache are created last, after the flavour has
        // been configured.
        dbHelperCameraList = new CameraListDatabase(context);
        dbHelperCameraList.open();
        memoryCache = new MemoryCache();
        NetworkUtils.trust_https();
    }
}
