/*
 * Robolectric tests that move between screens: from MatrixActivity to EditCamera, ManageCameras,
 * Setting, Help and PreviewSendEmail. They check what each screen saves through
 * Utils.dbHelperCameraList and what shows up again on the grid. An activity's started intent is
 * taken with started and then launched for real with start, so each flow runs through both
 * screens. Before checking labels, the tests call pause().resume() or launch the matrix afresh, so
 * it picks up changes made elsewhere.
 */
package talbevan.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talbevan.com.TestCameras.camera;
import static talbevan.com.TestCameras.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.TestCameras;
import talbevan.com.camera_control.CameraInfo;
import talbevan.com.util.FileUtils;
import talbevan.com.util.PurchaseUtils;
import talbevan.com.util.Utils;

import java.io.File;

import libs.ipcam.cameraapp.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Needs from to have started an activity already, otherwise the recorded intent is null. The
     * copy keeps the extras and names the same class, ready for start.
     */
    private static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return new Intent(intent).setClassName(from, intent.getComponent().getClassName());
    }

    /**
     * Callers check afterwards whether the form finished or refused the input.
     */
    private static void fill(Activity form, String name, String url) {
        ((EditText) form.findViewById(R.id.edit_name)).setText(name);
        ((EditText) form.findViewById(R.id.edit_url)).setText(url);
        form.findViewById(R.id.btt_save).performClick();
    }

    private static String label(Activity matrix, int id) {
        return ((TextView) matrix.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewCameraFromATileIsShownThereAndAnEmptyUrlIsRefused() throws Exception {
        // The matrix is built before any camera exists, so the cameras inserted next appear only
        // after pause and resume.
        ActivityController<MatrixActivity> matrix = Robolectric.buildActivity(MatrixActivity.class).setup();
        camera("First", "first.mp4", 1);
        camera("Second", "second.mp4", 2);
        matrix.pause().resume();
        // Tiles 1 and 2 are filled, so the plus that shows is the one on tile 3.
        waitUntil(() -> matrix.get().findViewById(R.id.addviewcamera3).getVisibility() == View.VISIBLE, 5000);
        matrix.get().findViewById(R.id.addviewcamera3).performClick();
        EditCamera form = start(EditCamera.class, started(matrix.get()));
        // An empty URL is refused with a toast, and the form stays open.
        fill(form, "Porch", "");
        assertEquals("Please enter the camera URL", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        ((CheckBox) form.findViewById(R.id.check_mirror)).setChecked(true);
        fill(form, "Porch", "rtsp://127.0.0.1:8554/porch");
        // A valid URL saves and finishes the form. The new camera goes to tile 3, which becomes
        // the last used tile.
        assertTrue(form.isFinishing());
        matrix.pause().resume();
        waitUntil(() -> "Porch".equals(label(matrix.get(), R.id.label_3)), 5000);
        assertEquals(3, Utils.dbHelperCameraList.get_last_id_camera_view());
        matrix.pause();
    }

    @Test
    public void editUpdatesTheCameraAndItsTileLabel() throws Exception {
        int id = camera("Old name", "old.mp4", 1);
        ActivityController<MatrixActivity> matrix = Robolectric.buildActivity(MatrixActivity.class).setup();
        waitUntil(() -> "Old name".equals(label(matrix.get(), R.id.label_1)), 5000);
        matrix.get().findViewById(R.id.btt_edit1).performClick();
        EditCamera form = start(EditCamera.class, started(matrix.get()));
        // The form opens filled with the stored URL.
        assertEquals("old.mp4", ((EditText) form.findViewById(R.id.edit_url)).getText().toString());
        fill(form, "New name", "new.mp4");
        matrix.pause().resume();
        waitUntil(() -> "New name".equals(label(matrix.get(), R.id.label_1)), 5000);
        // Reading the row again shows the new URL, and the camera count stays at 1, so the edit
        // changed the existing row.
        assertEquals("new.mp4", new CameraInfo(id).RTSP_URL);
        assertEquals(1, Utils.dbHelperCameraList.get_short_list_camera().size());
        matrix.pause();
    }

    @Test
    public void manageCamerasListsEditsClonesAndAdds() throws Exception {
        // Position 0 means the camera is listed in ManageCameras but sits on no tile.
        int id = camera("Kitchen", "kitchen.mp4", 0);
        ActivityController<ManageCameras> manage = Robolectric.buildActivity(ManageCameras.class).setup();
        ListView list = (ListView) manage.get().findViewById(R.id.list_cameras);
        assertEquals("Kitchen", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // A plain click sends an edit intent for the row's id. A long click opens a prefilled copy
        // of the form, whose save adds a new camera.
        list.performItemClick(null, 0, id);
        Intent edit = started(manage.get());
        assertTrue(edit.getBooleanExtra("Edit", false));
        assertEquals(id, edit.getIntExtra("CameraID", 0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, id);
        EditCamera clone = start(EditCamera.class, started(manage.get()));
        assertEquals("Kitchen", ((EditText) clone.findViewById(R.id.edit_name)).getText().toString());
        clone.findViewById(R.id.btt_save).performClick();
        // The add button produces a third camera, so after reloading, the list holds the original,
        // the copy and Attic.
        manage.get().findViewById(R.id.btt_add_camera).performClick();
        EditCamera add = start(EditCamera.class, started(manage.get()));
        fill(add, "Attic", "attic.mp4");
        manage.pause().resume();
        list = (ListView) manage.get().findViewById(R.id.list_cameras);
        assertEquals(3, list.getAdapter().getCount());
        // The test expects row 1 to be the copy: a different id, the same URL, and on no tile.
        int cloneId = (int) list.getAdapter().getItemId(1);
        assertTrue(cloneId != id);
        assertEquals("kitchen.mp4", new CameraInfo(cloneId).RTSP_URL);
        assertFalse(Utils.dbHelperCameraList.is_added(cloneId));
    }

    @Test
    public void testButtonPreviewsTheUrl() throws Exception {
        // Built with no extras, so the form starts empty.
        ActivityController<EditCamera> controller = Robolectric.buildActivity(EditCamera.class).setup();
        EditCamera form = controller.get();
        ((EditText) form.findViewById(R.id.edit_url)).setText(TestCameras.video(folder.getRoot(), "t", 0x00FF00, 5, false));
        // The test button previews the URL in frame_test without saving a camera. A second press
        // still leaves a single child, and pausing removes it.
        form.findViewById(R.id.btt_test).performClick();
        FrameLayout frame = form.findViewById(R.id.frame_test);
        waitUntil(() -> ((ImageView) frame.getChildAt(0)).getDrawable() instanceof BitmapDrawable, 10000);
        assertEquals(0, Utils.dbHelperCameraList.get_short_list_camera().size());
        form.findViewById(R.id.btt_test).performClick();
        assertEquals(1, frame.getChildCount());
        controller.pause();
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void settingsSaveSurviveARestartAndRestartTheMatrix() throws Exception {
        camera("Porch", "porch.mp4", 3);
        MatrixActivity matrix = Robolectric.buildActivity(MatrixActivity.class).setup().get();
        matrix.findViewById(R.id.btt_app_setting).performClick();
        // Opening settings finishes the matrix.
        assertTrue(matrix.isFinishing());
        Setting setting = start(Setting.class, started(matrix));
        ((CheckBox) setting.findViewById(R.id.check_show_label)).setChecked(false);
        setting.findViewById(R.id.radio_theme_dark).performClick();
        setting.findViewById(R.id.radio_mode_2).performClick();
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        // The statics are overwritten before getSettings, so the checks see values loaded back
        // from storage rather than ones left in memory.
        Utils.MODE = Utils.MODE4;
        Utils.show_label = true;
        Utils.getSettings(setting);
        assertEquals(Utils.MODE2, Utils.MODE);
        // The dark theme radio gives Theme_index 0. Group index 1 appears on the restarted matrix
        // as "Group 2".
        assertEquals(0, Utils.Theme_index);
        assertEquals(1, Utils.group);
        // Leaving settings starts the matrix again, now in the two-tile layout with tile labels
        // hidden.
        MatrixActivity again = start(MatrixActivity.class, started(setting));
        waitUntil(() -> "Group 2".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(again.findViewById(R.id.layout_2) != null);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.label_1).getVisibility());
        again.finish();
    }

    @Test
    public void helpShowsItsText() {
        MatrixActivity matrix = Robolectric.buildActivity(MatrixActivity.class).setup().get();
        matrix.findViewById(R.id.btt_help).performClick();
        Help help = start(Help.class, started(matrix));
        assertTrue(label(help, R.id.text_help).startsWith("Tap the screen"));
    }

    @Test
    public void paidScreenshotIsPreviewedAndSentAsAContentUri() throws Exception {
        // The app is marked purchased before the matrix is built.
        PurchaseUtils.set_is_purchase(org.robolectric.RuntimeEnvironment.getApplication());
        camera("Shot", "shot.mp4", 1);
        MatrixActivity matrix = Robolectric.buildActivity(MatrixActivity.class).setup().get();
        waitUntil(() -> "Shot".equals(label(matrix, R.id.label_1)), 5000);
        matrix.findViewById(R.id.btt_takepicture_camera).performClick();
        // peek leaves the intent queued so started can still take it. The JPEG must already be
        // written by then.
        waitUntil(() -> shadowOf(matrix).peekNextStartedActivity() != null, 5000);
        assertTrue(new File(FileUtils.getFolderSave(), "ScreenShot.jpg").length() > 0);
        PreviewSendEmail preview = start(PreviewSendEmail.class, started(matrix));
        assertTrue(((ImageView) preview.findViewById(R.id.img_preview)).getDrawable() instanceof BitmapDrawable);
        // Sending wraps an ACTION_SEND in a chooser, and the image travels as a content URI under
        // PreviewSendEmail.AUTHORITY.
        preview.findViewById(R.id.btt_send).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(PreviewSendEmail.AUTHORITY, uri.getAuthority());
    }
}
