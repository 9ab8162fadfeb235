/*
 * Robolectric tests of MatrixActivity, the grid of camera tiles. The grid shows four tiles in
 * landscape or two in portrait, paged into groups, with a plus button for free tiles, a setup menu
 * offering edit, change and delete per tile, and navigation by taps, buttons and flings. Cameras
 * are stored with camera first, then start launches the activity and waits for its first toast.
 * shows samples one pixel to tell whether a tile displays a generated clip; touch, tap and fling
 * inject synthetic gestures; picker reads the camera list from the latest dialog. Utils.MODE and
 * Utils.group are static, and the tests read and set them directly.
 */
package talbevan.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talbevan.com.TestCameras.camera;
import static talbevan.com.TestCameras.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.TestCameras;
import talbevan.com.util.Utils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import libs.ipcam.cameraapp.R;

@RunWith(RobolectricTestRunner.class)
public class MatrixActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MatrixActivity> controller;
    private MatrixActivity activity;

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MatrixActivity.class).setup();
        activity = controller.get();
        // Every test that uses start begins its checks once some toast has appeared; the
        // first-start test reads it as "Group 1".
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
    }

    @After
    public void tearDown() {
        // A test that pauses the activity itself sets controller to null, so it is not paused
        // twice.
        if (controller != null && !activity.isFinishing()) {
            controller.pause();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private ImageView tile(int frameId) {
        FrameLayout frame = (FrameLayout) view(frameId);
        // A tile is the first child of its frame, an ImageView, or null while the frame is empty.
        return frame.getChildCount() == 0 ? null : (ImageView) frame.getChildAt(0);
    }

    /**
     * True only when the tile holds a bitmap 160 pixels wide whose centre pixel is within 39 of
     * the colour on each channel, so an image of another width fails. For Color.RED, a decoded
     * pixel of (230, 12, 20) passes and (180, 0, 0) fails.
     */
    private boolean shows(int frameId, int color) {
        ImageView tile = tile(frameId);
        if (tile == null || !(tile.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bm = ((BitmapDrawable) tile.getDrawable()).getBitmap();
        int pixel = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
        return bm.getWidth() == TestCameras.WIDTH && Math.abs(Color.red(pixel) - Color.red(color)) < 40
                && Math.abs(Color.green(pixel) - Color.green(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    private void touch(float x, float y, long downTime, long upTime) {
        // The touch target follows the static mode: layout_4 when MODE is 4, layout_2 otherwise.
        View layout = view(Utils.MODE == 4 ? R.id.layout_4 : R.id.layout_2);
        // Down and up share the same down time and position, so the up's event time alone sets how
        // long the press lasts.
        layout.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap() {
        long t = SystemClock.uptimeMillis();
        touch(10, 200, t, t + 50);
        // Advances the main looper one second of looper time, so anything the tap posts, delayed
        // or not, runs before the assertions.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Always acts on layout_4: a down at (400, 200), three moves of dx / 3 each 10 ms apart, and
     * an up at x + dx after 40 ms. For dx = -300 the moves reach 300, 200 and 100, and the finger
     * lifts at 100.
     */
    private void fling(float dx) {
        View layout = view(R.id.layout_4);
        long t = SystemClock.uptimeMillis();
        float x = 400, y = 200;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private ListView picker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.listview);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsFourTilesAndTheFirstPlus() throws Exception {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Only the first free tile offers a plus; the test expects the plus buttons of later tiles
        // to stay hidden.
        assertEquals(View.VISIBLE, view(R.id.addviewcamera1).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.addviewcamera2).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.addviewcamera4).getVisibility());
        assertEquals("Group 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCameraShowsItsLiveFramesAndName() throws Exception {
        // Position 2 leaves tile 1 free, so its plus must still show next to the live red tile.
        camera("Front door", TestCameras.video(folder.getRoot(), "red", 0xFF0000, 5, false), 2);
        start();
        waitUntil(() -> shows(R.id.frame_image2, Color.RED), 10000);
        TextView label = (TextView) view(R.id.label_2);
        assertEquals("Front door", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.addviewcamera1).getVisibility());
    }

    @Test
    public void plusWithNoCamerasOpensEditCameraForThatPosition() throws Exception {
        start();
        view(R.id.addviewcamera1).performClick();
        Intent intent = nextStarted();
        assertEquals(EditCamera.class.getName(), intent.getComponent().getClassName());
        // The tile number travels as "position". "Edit" is read with a default of true, so a
        // missing extra fails the check.
        assertEquals(1, intent.getIntExtra("position", 0));
        assertFalse(intent.getBooleanExtra("Edit", true));
    }

    @Test
    public void plusWithAFreeCameraPicksItForTheTile() throws Exception {
        // Position 0 puts the camera on no tile, so the plus offers it in the picker at index 0
        // instead of opening EditCamera.
        int id = camera("Garage", TestCameras.video(folder.getRoot(), "green", 0x00FF00, 5, false), 0);
        start();
        view(R.id.addviewcamera1).performClick();
        ListView list = picker();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitUntil(() -> shows(R.id.frame_image1, Color.GREEN), 10000);
        // Picking marks the camera as added, records tile 1 as the last used tile, and moves the
        // plus to tile 2.
        assertTrue(Utils.dbHelperCameraList.is_added(id));
        assertEquals(1, Utils.dbHelperCameraList.get_last_id_camera_view());
        assertEquals(View.VISIBLE, view(R.id.addviewcamera2).getVisibility());
    }

    @Test
    public void setupButtonsChangeEditAndRemoveACamera() throws Exception {
        int first = camera("First", TestCameras.video(folder.getRoot(), "red", 0xFF0000, 5, false), 1);
        int second = camera("Second", TestCameras.video(folder.getRoot(), "blue", 0x0000FF, 5, false), 0);
        start();
        // One tap on the grid shows the menu, and the setup button then shows the per-tile
        // controls of ll_group1.
        tap();
        assertEquals(View.VISIBLE, view(R.id.ll_menu).getVisibility());
        view(R.id.btt_setup_camera).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_group1).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ll_group2).getVisibility());

        view(R.id.btt_edit1).performClick();
        // Edit opens EditCamera for the camera on tile 1, passed as "CameraID".
        assertEquals(first, nextStarted().getIntExtra("CameraID", 0));

        view(R.id.btt_change_1).performClick();
        ListView list = picker();
        // The test expects item 1 of the picker to be Second. Swapping it in takes First off tile
        // 1.
        list.performItemClick(null, 1, 0);
        waitUntil(() -> shows(R.id.frame_image1, Color.BLUE), 10000);
        assertEquals("Second", ((TextView) view(R.id.label_1)).getText().toString());
        assertFalse(Utils.dbHelperCameraList.is_added(first));

        // Deleting must empty the frame, free the camera, reset the last used tile to 0, hide the
        // label and bring back the plus.
        view(R.id.btt_del1).performClick();
        waitUntil(() -> tile(R.id.frame_image1) == null, 5000);
        assertFalse(Utils.dbHelperCameraList.is_added(second));
        assertEquals(0, Utils.dbHelperCameraList.get_last_id_camera_view());
        assertEquals(View.INVISIBLE, view(R.id.label_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.addviewcamera1).getVisibility());
    }

    @Test
    public void tapsNextPreviousAndFlingsMoveBetweenGroupsAndWrap() throws Exception {
        // The URLs point to no file, since only labels and Utils.group are checked. With four
        // tiles, position 5 is tile 1 of group index 1.
        camera("One", "missing-one.mp4", 1);
        camera("Five", "missing-five.mp4", 5);
        start();
        // The first tap shows the menu with next but no previous, and a second tap hides it again.
        tap();
        assertEquals(View.VISIBLE, view(R.id.ll_menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btt_next).getVisibility());
        assertEquals(View.GONE, view(R.id.btt_previous).getVisibility());
        tap();
        assertEquals(View.GONE, view(R.id.ll_menu).getVisibility());

        // The click handlers are called directly with a null view. With two groups, next from the
        // last group wraps to 0 and previous from 0 wraps to 1.
        activity.btt_next_click(null);
        assertEquals(1, Utils.group);
        waitUntil(() -> "Five".equals(((TextView) view(R.id.label_1)).getText().toString()), 5000);
        activity.btt_next_click(null);
        assertEquals(0, Utils.group);
        activity.btt_previous_click(null);
        assertEquals(1, Utils.group);
        // A 300-pixel fling to the left and then one to the right must each move one group.
        fling(-300);
        assertEquals(0, Utils.group);
        fling(300);
        assertEquals(1, Utils.group);
    }

    @Test
    public void aCameraThatNeverAnswersHoldsUpNeitherOtherTilesNorLeaving() throws Exception {
        // Port 0 picks a free loopback port. The socket accepts connections but never writes, so
        // camera 1's RTSP connection hangs.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            camera("Silent", "rtsp://127.0.0.1:" + silent.getLocalPort() + "/cam", 1);
            camera("Red", TestCameras.video(folder.getRoot(), "red", 0xFF0000, 5, false), 2);
            start();
            // accept returns once the app connects, so tile 2 must show red while that connection
            // is still hanging.
            try (Socket connecting = silent.accept()) {
                waitUntil(() -> shows(R.id.frame_image2, Color.RED), 5000);
                long t = System.currentTimeMillis();
                // Pausing must return within one second despite the hanging connection. controller
                // is cleared so tearDown does not pause again.
                controller.pause();
                controller = null;
                assertTrue(System.currentTimeMillis() - t < 1000);
            }
        }
    }

    @Test
    public void doubleTapOnATileOpensItFullScreen() throws Exception {
        // Position 4 is the bottom-right tile of the four-tile grid, and three quarters of the
        // layout's width and height lands on it.
        int id = camera("Yard", "missing.mp4", 4);
        start();
        View layout = view(R.id.layout_4);
        float x = layout.getWidth() * 3 / 4f, y = layout.getHeight() * 3 / 4f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart by event time form the double tap that must start full mode with
        // the camera's id.
        touch(x, y, t, t + 30);
        touch(x, y, t + 100, t + 130);
        Intent intent = nextStarted();
        assertEquals(ActivityModeFull.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("id", 0));
    }

    @Test
    public void startInFullModeOpensTheMarkedCameraOnFirstLoad() throws Exception {
        int id = camera("Hall", "missing.mp4", 0);
        // The camera's auto_full_mode column is set by SQL and the static flag is turned on. With
        // no wait after setup, the full-screen intent must be started during setup itself.
        Utils.dbHelper.getDataBase().execSQL("UPDATE camera SET auto_full_mode = 1 WHERE id = " + id);
        Utils.auto_full_mode = true;
        controller = Robolectric.buildActivity(MatrixActivity.class).setup();
        activity = controller.get();
        Intent intent = nextStarted();
        assertEquals(ActivityModeFull.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("id", 0));
    }

    @Test
    public void aFailingStreamTurnsRedIsRetriedThenShowsNotAvailable() throws Exception {
        // The path lies inside the temporary folder, but no file is ever written there.
        camera("Gone", new java.io.File(folder.getRoot(), "none.mp4").getPath(), 1);
        start();
        TextView label = (TextView) view(R.id.label_1);
        // The label must turn red within 5 s, and the retries must end in the not-available
        // drawable within 20 s.
        waitUntil(() -> label.getCurrentTextColor() == Color.RED, 5000);
        waitUntil(() -> shadowOf(tile(R.id.frame_image1).getDrawable()).getCreatedFromResId()
                == R.drawable.camera_not_available_640, 20000);
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        start();
        // Back goes straight to onKeyDown. Confirming the dialog and idling the looper must finish
        // the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoTileModeShowsPortraitTilesAndCameras() throws Exception {
        // MODE is set before the activity is built, so it starts in the two-tile portrait layout.
        Utils.MODE = Utils.MODE2;
        camera("Two", TestCameras.video(folder.getRoot(), "red", 0xFF0000, 5, false), 2);
        // With two tiles a group holds positions 1 and 2, so position 3 becomes tile 1 of group
        // index 1.
        camera("Three", "missing.mp4", 3);
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        waitUntil(() -> shows(R.id.frame_image2, Color.RED), 10000);
        assertEquals(View.VISIBLE, view(R.id.addviewcamera1).getVisibility());
        tap();
        assertEquals(View.VISIBLE, view(R.id.btt_next).getVisibility());
        activity.btt_next_click(null);
        assertEquals(1, Utils.group);
        waitUntil(() -> "Three".equals(((TextView) view(R.id.label_1)).getText().toString()), 5000);
        // From the last of the two groups, next wraps back to 0.
        activity.btt_next_click(null);
        assertEquals(0, Utils.group);
    }
}
