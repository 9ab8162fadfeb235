package talbevan.com.nativelibs;

import android.os.Handler;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import talbevan.com.util.Utils;

import java.nio.ByteBuffer;

/**
 * Encodes a camera's frames into an MPEG-4 file with FFmpeg (JavaCV's FFmpegFrameRecorder). The
 * buffer holds what Bitmap.copyPixelsToBuffer wrote: RGBA_8888 for color_format 4, RGB_565 for 3.
 */
public class Record {
    private static final String TAG = "Record";
    private FFmpegFrameRecorder recorder;
    private ByteBuffer buffer;
    private int width, height, channels, pixel_format, count;

    // the view tells its handler when recording stops
    public Record(Handler handler) {
    }

    // 0, or -1 when the file cannot be started
    public int InitRecord(String path, ByteBuffer buffer, int width, int height, int fps, int color_format) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        channels = (color_format == 4) ? 4 : 2;
        pixel_format = (color_format == 4) ? avutil.AV_PIX_FMT_RGBA : avutil.AV_PIX_FMT_RGB565LE;
        count = 0;
        try {
            recorder = new FFmpegFrameRecorder(path, width, height, 0);
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(fps);
            recorder.setVideoQuality(4);
            recorder.start();
            return 0;
        } catch (Exception e) {
            Utils.Log(TAG, "cannot record to " + path + ": " + e);
            recorder = null;
            return -1;
        }
    }

    // Encodes the frame now in the buffer; the number of frames written, -1 on failure.
    public int WriteFrameToFile() {
        try {
            buffer.rewind();
            recorder.recordImage(width, height, Frame.DEPTH_UBYTE, channels, width * channels, pixel_format, buffer);
            return ++count;
        } catch (Exception e) {
            Utils.Log(TAG, "cannot write frame: " + e);
            return -1;
        }
    }

    public void StopRecord() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (Exception e) {
                Utils.Log(TAG, "cannot stop: " + e);
            }
            recorder = null;
        }
    }
}
