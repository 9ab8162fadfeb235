package talbevan.com.nativelibs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import talbevan.com.camera_imageview.CameraImageViewFFmpeg;
import talbevan.com.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Decodes a camera stream with FFmpeg (JavaCV's FFmpegFrameGrabber): each video frame is written
 * as RGB_565 into the buffer given to naSetup, then the view's setImage_ffmpeg() is called. The
 * stream's audio goes to an AudioTrack while audio is on.
 */
public class FFmpegVideo {
    private static final String TAG = "FFmpegVideo";
    private final int mode_view;
    private volatile CameraImageViewFFmpeg view;
    private FFmpegFrameGrabber grabber;
    private ByteBuffer buffer;
    private int width, height;
    private volatile boolean playing = false;
    private boolean looping = false, stopped = false, audio_on = false;
    private AudioTrack audioTrack;

    public FFmpegVideo(int mode_view) {
        this.mode_view = mode_view;
    }

    public void set_ImageViewCam(CameraImageViewFFmpeg view) {
        this.view = view;
    }

    // Opens the stream; tcp 1 asks RTSP over TCP. Negative on failure, and when naStop came while
    // it connected: that grabber is then released here, on the connecting thread.
    public int naInit(String url, int tcp) {
        FFmpegFrameGrabber connecting = new FFmpegFrameGrabber(url);
        if (tcp == 1) {
            connecting.setOption("rtsp_transport", "tcp");
        }
        connecting.setOption("timeout", "10000000");
        connecting.setPixelFormat(avutil.AV_PIX_FMT_RGB565LE);
        connecting.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        try {
            // without JavaCV's global lock, so that a camera that does not answer holds up no other
            connecting.startUnsafe();
        } catch (Exception e) {
            Utils.Log(TAG, "cannot open " + url + ": " + e);
            release(connecting);
            return -1;
        }
        synchronized (this) {
            if (!stopped) {
                grabber = connecting;
                if (audio_on) {
                    _StartAudio();
                }
                return 0;
            }
        }
        release(connecting);
        return -1;
    }

    public synchronized int[] naGetVideoRes() {
        return grabber == null ? new int[]{0, 0} : new int[]{grabber.getImageWidth(), grabber.getImageHeight()};
    }

    public void naSetup(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    // Starts delivering frames; in mode 3 the view runs naGetVideoFrameLoop itself.
    public synchronized void naPlay() {
        if (stopped) {
            return;
        }
        playing = true;
        if (mode_view != 3) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    naGetVideoFrameLoop();
                }
            }).start();
        }
    }

    // Delivers frames until stopped, a video file at its own rate and a live stream (no length) as
    // it arrives; a broken stream calls the view's stop_may_reconnect().
    public void naGetVideoFrameLoop() {
        FFmpegFrameGrabber playing_grabber;
        synchronized (this) {
            if (!playing || grabber == null) {
                return;
            }
            looping = true;
            playing_grabber = grabber;
        }
        boolean broken = false, paced = playing_grabber.getLengthInTime() > 0;
        long start = -1;
        try {
            while (playing) {
                Frame frame = playing_grabber.grab();
                if (frame == null) {
                    broken = true;
                    break;
                }
                if (frame.image != null) {
                    long now = System.currentTimeMillis();
                    if (start < 0) {
                        start = now - frame.timestamp / 1000;
                    }
                    long wait = start + frame.timestamp / 1000 - now;
                    if (paced && wait > 0) {
                        Thread.sleep(wait);
                    }
                    copy_image(frame);
                    CameraImageViewFFmpeg v = view;
                    if (v != null && playing) {
                        v.setImage_ffmpeg();
                    }
                } else if (frame.samples != null) {
                    play_samples(frame);
                }
            }
        } catch (Exception e) {
            Utils.Log(TAG, "stream broken: " + e);
            broken = true;
        } finally {
            synchronized (this) {
                looping = false;
                grabber = null;
            }
            release(playing_grabber);
        }
        CameraImageViewFFmpeg v = view;
        if (broken && playing && v != null) {
            v.stop_may_reconnect();
        }
    }

    private void copy_image(Frame frame) {
        ByteBuffer src = (ByteBuffer) frame.image[0];
        int row = width * 2;
        int stride = src.limit() / frame.imageHeight;
        buffer.rewind();
        for (int y = 0; y < height; y++) {
            src.limit(y * stride + row).position(y * stride);
            buffer.put(src);
        }
        src.clear();
        buffer.rewind();
    }

    // plays the samples while audio is on
    private synchronized void play_samples(Frame frame) {
        if (audioTrack == null) {
            return;
        }
        ShortBuffer samples = (ShortBuffer) frame.samples[0];
        ByteBuffer pcm = ByteBuffer.allocate(samples.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        audioTrack.write(pcm.array(), 0, pcm.capacity());
    }

    // Returns at once: the frame loop releases the grabber it plays, any other is released on a
    // thread of its own.
    public void naStop() {
        final FFmpegFrameGrabber idle;
        synchronized (this) {
            stopped = true;
            playing = false;
            idle = looping ? null : grabber;
            grabber = null;
        }
        _StopAudio();
        if (idle != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    release(idle);
                }
            }).start();
        }
    }

    private static void release(FFmpegFrameGrabber grabber) {
        try {
            grabber.releaseUnsafe();
        } catch (Exception e) {
            Utils.Log(TAG, "release: " + e);
        }
    }

    public synchronized int naGetFrameRate() {
        return grabber == null ? 0 : (int) Math.round(grabber.getFrameRate());
    }

    // Sound asked for while the stream connects starts once it opens.
    public synchronized void _StartAudio() {
        audio_on = true;
        if (grabber == null || grabber.getAudioChannels() <= 0 || audioTrack != null) {
            return;
        }
        int channels = grabber.getAudioChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int rate = grabber.getSampleRate();
        int size = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(size, rate), AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public synchronized void _StopAudio() {
        audio_on = false;
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
