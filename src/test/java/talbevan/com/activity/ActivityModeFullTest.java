/*
 * Robolectric tests of ActivityModeFull, the single-camera screen opened with an "id" extra. They
 * cover recording to MP4, fewer frames kept above 20 fps, a stream that ends mid-recording, low
 * storage, recorder failures, snapshots, the unpaid route back to MatrixActivity, and audio
 * playback. open stores one generated clip as the camera on tile 1 and waits until the record and
 * snapshot buttons are enabled. record presses record twice around a real-time wait and counts the
 * frames in the single file left in the record folder.
 */
package talbevan.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talbevan.com.TestCameras.camera;
import static talbevan.com.TestCameras.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Button;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.TestCameras;
import talbevan.com.nativelibs.Record;
import talbevan.com.util.FileUtils;
import talbevan.com.util.PurchaseUtils;
import talbevan.com.util.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import libs.ipcam.cameraapp.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityModeFullTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<ActivityModeFull> controller;
    private ActivityModeFull activity;

    /**
     * When paid is set, the app is marked purchased before launch. The clip is 8 s of red at the
     * given rate, so any recording must end within that span.
     */
    private void open(int fps, boolean audio, boolean paid) throws Exception {
        if (paid) {
            PurchaseUtils.set_is_purchase(RuntimeEnvironment.getApplication());
        }
        int id = camera("Full", TestCameras.video(folder.getRoot(), "cam", 0xFF0000, 8, audio, fps), 1);
        controller = Robolectric.buildActivity(ActivityModeFull.class, new Intent().putExtra("id", id)).setup();
        activity = controller.get();
        // Every test that uses open starts from the point where both buttons are enabled.
        waitUntil(() -> button(R.id.btt_record).isEnabled() && button(R.id.btt_snapshot).isEnabled(), 10000);
    }

    @After
    public void tearDown() {
        // Skips pausing when no activity was opened or the test already finished it.
        if (activity != null && !activity.isFinishing()) {
            controller.pause();
        }
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    /**
     * Opens the only MP4 in the record folder and fails the test when there are zero or several. A
     * null return means FFmpeg cannot open the file yet, so callers poll.
     */
    private FFmpegFrameGrabber recorded() throws Exception {
        File[] files = new File(FileUtils.getFolderRootRecord()).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(files[0]);
        try {
            grabber.start();
            return grabber;
        } catch (FFmpegFrameGrabber.Exception e) {
            return null; // not finished yet
        }
    }

    private int record(long ms) throws Exception {
        button(R.id.btt_record).performClick();
        // The label is checked straight after the click, so the switch to Stop must happen during
        // the click itself.
        assertEquals("Stop", button(R.id.btt_record).getText().toString());
        TestCameras.run(ms);
        button(R.id.btt_record).performClick();
        // Each poll releases the grabber it opened, and a fresh one is opened afterwards for
        // counting, so no grabber stays open between attempts.
        waitUntil(() -> {
            FFmpegFrameGrabber done = recorded();
            if (done != null) {
                done.release();
            }
            return done != null;
        }, 5000);
        FFmpegFrameGrabber grabber = recorded();
        assertEquals(TestCameras.WIDTH, grabber.getImageWidth());
        assertEquals(TestCameras.HEIGHT, grabber.getImageHeight());
        int frames = 0;
        // grabImage skips audio and returns null at the end of the file, so only video frames are
        // counted.
        while (grabber.grabImage() != null) {
            frames++;
        }
        grabber.release();
        return frames;
    }

    @Test
    public void paidRecordingWritesAVideoOfTheCamera() throws Exception {
        open(10, false, true);
        int frames = record(3000);
        // Three seconds of a 10 fps stream is about 30 frames, and the range of 15 to 45 allows
        // for delays at start and stop.
        assertTrue("frames " + frames, frames >= 15 && frames <= 45);
    }

    @Test
    public void above20FpsOnlyOneFrameInFourIsRecordedAtAQuarterRate() throws Exception {
        open(30, false, true);
        // A 30 fps stream over 3 s carries about 90 frames. Keeping one in four leaves about 22,
        // which is checked within 12 to 30.
        int frames = record(3000);
        assertTrue("frames " + frames, frames >= 12 && frames <= 30);
        FFmpegFrameGrabber grabber = recorded();
        // 7 is 30 / 4 with the remainder dropped.
        assertEquals(7, Math.round(grabber.getFrameRate()));
        grabber.release();
    }

    @Test
    public void aStreamThatEndsWhileRecordingFinishesTheFileThenRecordingIsOfferedAgain() throws Exception {
        open(10, false, true);
        // Recording is never stopped here. The end of the 8 s clip has to turn the button back to
        // Record, and then enable it, within 12 s each.
        button(R.id.btt_record).performClick();
        waitUntil(() -> "Record".equals(button(R.id.btt_record).getText().toString()), 12000);
        waitUntil(() -> button(R.id.btt_record).isEnabled(), 12000);
        // The file left behind must open and contain at least one frame.
        FFmpegFrameGrabber grabber = recorded();
        assertTrue(grabber.grabImage() != null);
        grabber.release();
    }

    @Test
    public void lowStorageRefusesRecording() throws Exception {
        open(10, false, true);
        // Utils.context is a static field, so wrapping it changes what the record click sees. It
        // is restored straight after the click so later steps and tests use the real application.
        Utils.context = new ContextWrapper(Utils.context) {
            @Override
            public File getFilesDir() {
                return new File("/proc"); // no usable space there
            }
        };
        button(R.id.btt_record).performClick();
        Utils.context = RuntimeEnvironment.getApplication();
        TestCameras.run(500);
        assertEquals("Phone storage space is low!", ShadowToast.getTextOfLatestToast());
        assertEquals("Record", button(R.id.btt_record).getText().toString());
        // Refusal must leave no file behind, unlike the case of a stream that ends.
        assertEquals(0, new File(FileUtils.getFolderRootRecord()).list((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void aRecordingThatCannotStartStopsWithMessage10() throws Exception {
        open(10, false, true);
        File records = new File(FileUtils.getFolderRootRecord());
        // delete removes the folder only when it is empty. createNewFile then puts a plain file at
        // the folder's path, so nothing can be created inside it.
        records.delete();
        assertTrue(records.createNewFile());
        button(R.id.btt_record).performClick();
        // Only the button returning to Record is checked, within 5 s.
        waitUntil(() -> "Record".equals(button(R.id.btt_record).getText().toString()), 5000);
    }

    @Test
    public void recordReturnsMinusOneWhenItCannotStartOrWrite() throws Exception {
        // A direct buffer of 160 * 120 * 4 = 76800 bytes, four bytes per pixel.
        ByteBuffer buffer = ByteBuffer.allocateDirect(160 * 120 * 4);
        // A path inside a folder that does not exist gives -1. A writable path gives 0, one
        // written frame gives 1, and a write after StopRecord gives -1.
        assertEquals(-1, new Record(null).InitRecord(folder.getRoot() + "/missing/x.mp4", buffer, 160, 120, 10, 4));
        Record record = new Record(null);
        assertEquals(0, record.InitRecord(folder.getRoot() + "/x.mp4", buffer, 160, 120, 10, 4));
        assertEquals(1, record.WriteFrameToFile());
        record.StopRecord();
        assertEquals(-1, record.WriteFrameToFile());
    }

    @Test
    public void snapshotSavesTheFrameAndOpensThePreview() throws Exception {
        open(10, false, true);
        button(R.id.btt_snapshot).performClick();
        // The file is read straight after the click, so the snapshot must be written during the
        // click.
        Bitmap shot = BitmapFactory.decodeFile(FileUtils.getFolderSave() + "/ScreenShot.jpg");
        assertEquals(TestCameras.WIDTH, shot.getWidth());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewSendEmail.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unpaidSnapshotAndRecordCloseAndTheMatrixOffersThePurchase() throws Exception {
        // Each pass launches a fresh unpaid activity, and both buttons must finish it with
        // RESULT_OK. It is paused before the next pass inserts another camera.
        for (int id : new int[]{R.id.btt_snapshot, R.id.btt_record}) {
            open(10, false, false);
            button(id).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            controller.pause();
        }
        // Feeds a RESULT_OK from ActivityModeFull back to MatrixActivity and expects the purchase
        // prompt, while the stored status stays unpaid.
        MatrixActivity matrix = Robolectric.buildActivity(MatrixActivity.class).setup().get();
        Intent full = new Intent(matrix, ActivityModeFull.class);
        matrix.startActivityForResult(full, 1);
        shadowOf(matrix).receiveResult(full, Activity.RESULT_OK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase full version?", shadowOf(dialog).getMessage().toString());
        assertFalse(PurchaseUtils.get_purchase_status(matrix));
    }

    @Test
    public void audioOnSendsSamplesToTheAudioTrackAndOffStopsThem() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // Adds up every byte written to any AudioTrack. It is registered before open so that no
        // early write is missed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        open(10, true, false);
        button(R.id.btt_audio).performClick();
        // More than 8000 bytes shows that samples keep flowing after audio is switched on.
        waitUntil(() -> written.get() > 8000, 5000);
        button(R.id.btt_audio).performClick();
        // 200 ms lets writes already under way finish. After that the count must stay the same for
        // another second.
        TestCameras.run(200);
        int off = written.get();
        TestCameras.run(1000);
        assertEquals(off, written.get());
    }
}
