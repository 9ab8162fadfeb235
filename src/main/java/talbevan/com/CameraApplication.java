package talbevan.com;

import android.app.Application;

import talbevan.com.util.Utils;

/**
 * Starts the app: opens the databases for the lite flavour (its purchase check stays in force)
 * and loads the saved settings before MatrixActivity shows.
 */
public class CameraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.context = this;
        Utils.Init_App(Utils.TALBEVAN_LITE, 0, "", false);
        Utils.getSettings(this);
    }
}
