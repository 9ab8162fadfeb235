/*
 * Builds test fixtures: writes short solid-colour MP4 clips with FFmpegFrameRecorder, stores a
 * clip path or any URL as a camera through the static Utils database helpers, and drives
 * Robolectric's main looper in step with wall-clock time. Tests usually call video, pass its path
 * to camera, start an activity, then poll with waitUntil or run, so that work on real threads and
 * work on the main looper both advance.
 */
package talbevan.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import talbevan.com.camera_control.CameraInfo;
import talbevan.com.util.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test cameras: short videos the tests record themselves, stored as cameras of the app. */
public final class TestCameras {
    /**
     * Every clip is 160 by 120, and tests compare decoded frame and bitmap sizes against these
     * values.
     */
    public static final int WIDTH = 160, HEIGHT = 120;

    /** A 10 fps video of one solid RGB colour, with a tone when audio is set. */
    public static String video(File dir, String name, int rgb, int seconds, boolean audio) throws Exception {
        return video(dir, name, rgb, seconds, audio, 10);
    }

    public static String video(File dir, String name, int rgb, int seconds, boolean audio, int fps) throws Exception {
        File file = new File(dir, name + ".mp4");
        // The third argument is the audio channel count, so with audio off the file is video only.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, WIDTH, HEIGHT, audio ? 1 : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setVideoQuality(2);
        recorder.setFrameRate(fps);
        if (audio) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(8000);
        }
        recorder.start();
        // One RGB24 frame is 160 * 120 pixels at 3 bytes each, 57600 bytes. It is filled once and
        // reused for every frame.
        ByteBuffer image = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            // Splits the colour into red, green and blue bytes, so 0xFF0000 makes each pixel FF 00
            // 00.
            image.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb);
        }
        // One frame's worth of audio at 8000 samples per second: 800 samples at 10 fps, or 266 at
        // 30 fps after integer division. Each sample is a 440 Hz sine with amplitude 8000.
        short[] tone = new short[8000 / fps];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        }
        // Writes seconds * fps frames (5 s at 10 fps gives 50), each followed by its slice of tone
        // when audio is on.
        for (int f = 0; f < seconds * fps; f++) {
            // The fill leaves the position at the end, so rewinding puts each frame's read back at
            // the first pixel.
            image.rewind();
            recorder.recordImage(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 3, WIDTH * 3, avutil.AV_PIX_FMT_RGB24, image);
            if (audio) {
                recorder.recordSamples(8000, 1, ShortBuffer.wrap(tone));
            }
        }
        recorder.stop();
        recorder.release();
        return file.getAbsolutePath();
    }

    /** Stores a camera through the app's data layer and shows it at position, when above 0. */
    public static int camera(String name, String url, int position) {
        CameraInfo info = new CameraInfo();
        info.NAME = name;
        info.RTSP_URL = url;
        info.BRAND = Utils.dbHelper.get_app_brand(1);
        // Position 0 stores the camera but places it on no tile, which tests use for a free camera
        // to pick. The returned id is what tests pass as the "id" or "CameraID" extra.
        int id = Utils.dbHelperCameraList.insert_camera(info);
        if (position > 0) {
            Utils.dbHelperCameraList.insert_show_camera(position, id);
        }
        return id;
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The condition is checked before any wait, so one that is already true returns at once.
        // The deadline is measured in real time, not looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping lets real threads make progress, then idleFor advances the looper clock by
            // the same 20 ms and runs whatever falls due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets the main looper run for a while. */
    public static void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition turns true after ms, and the extra second keeps the timeout from firing
        // first.
        waitUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }
}
