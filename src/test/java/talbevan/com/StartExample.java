package talbevan.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talbevan.com.activity.MatrixActivity;
import talbevan.com.util.Utils;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would (README): the manifest's Application, then the launcher with
 * the stand-in billing service bound, runs the main looper and writes target/start-screen.png.
 * The display is landscape when the app shows 4 tiles, portrait for 2. -Dcamera=URL first shows
 * that camera in the first tile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", UnpaidBillingService.class.getName()),
                new UnpaidBillingService().onBind(bind));
        String url = System.getProperty("camera");
        if (url != null && !url.isEmpty()) {
            TestCameras.camera("Camera", url, 1);
        }
        // the host's part: the display does not rotate by itself, so it is landscape for 4 tiles
        if (Utils.MODE == Utils.MODE4) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        MatrixActivity activity = Robolectric.buildActivity(MatrixActivity.class).setup().get();
        TestCameras.run(Long.getLong("seconds", 5) * 1000);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }
}
