/*
 * Plays a camera's RTSP stream through the native FFmpegVideo wrapper and feeds decoded frames
 * into the parent's display and recording path. A list view (mode_view 4) opens no stream; its
 * thread reshows the cached "FULL_" frame of the same camera every three seconds. Other modes open
 * the stream on thread_view in run(), allocate the buffer the native side fills and turn each
 * frame into a bitmap through setImage_ffmpeg(). A failed open or a zero resolution ends in
 * stop_may_reconnect(), which stops the decoder and asks the handler to reconnect.
 */
package talbevan.com.camera_imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;

import talbevan.com.camera_control.CameraInfo;
import talbevan.com.nativelibs.FFmpegVideo;
import talbevan.com.util.FileUtils;
import talbevan.com.util.Utils;

import java.nio.ByteBuffer;

import libs.ipcam.cameraapp.R;

public class CameraImageViewFFmpeg extends CameraImageView implements Runnable {

    private int[] res;
    private ByteBuffer byteBufferFFMpeg;
    private Bitmap mbitmap;
    private FFmpegVideo fFmpegVideo;

    /**
     * A list view shows the full view's cached frame, else the saved JPEG, else the camera's
     * thumbnail file, else a loading image; other modes create the decoder and attach this view.
     * play() starts thread_view in every case.
     */
    public CameraImageViewFFmpeg(Context context, CameraInfo cameraInfoView, Handler handler, int position, int count_reconnect, int mode_view) {
        super(context, cameraInfoView, handler, position, count_reconnect, mode_view);
        if (mode_view == 4) {

            if (Utils.memoryCache.getBitmap("FULL_" + mCameraInfoView.ID) != null) {
                setImage(Utils.memoryCache.getBitmap("FULL_" + mCameraInfoView.ID));
            } else {
                if (file_image.exists()) {
                    try {
                        Utils.memoryCache.putBitmap(KEY_BITMAP, BitmapFactory.decodeFile(file_image.getAbsolutePath()));
                    } catch (OutOfMemoryError e) {

                    }
                    setImageBitmap(Utils.memoryCache.getBitmap(KEY_BITMAP));
                } else {
                    String path_thumb = FileUtils.get_thumb_folder() + "/" + cameraInfoView.THUMB + ".jpg";
                    Bitmap bm = BitmapFactory.decodeFile(path_thumb);
                    if (bm != null) {
                        setImageBitmap(bm);
                    } else {
                        setImageResource(R.drawable.loading);
                    }
                }
            }
        } else {
            fFmpegVideo = new FFmpegVideo(mode_view);
            fFmpegVideo.set_ImageViewCam(this);
            Utils.Log("Mode", "" + mode_view);
        }
        play();
        // run() later replaces num_frame_skip with 3 or 4 once the resolution is known.
        color_format = 3;
        num_frame_skip = 3;
        Type_camera = 1;
    }

    public CameraImageViewFFmpeg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void play() {
        super.play();
        // Each call starts a new thread running run().
        thread_view = new Thread(this);
        thread_view.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (mode_view != 4) {
            fFmpegVideo.naStop();
            fFmpegVideo.set_ImageViewCam(null);
        }
    }

    @Override
    public int get_frame_rate() {
        return fFmpegVideo.naGetFrameRate();
    }

    /**
     * Builds an RGB_565 bitmap of res[0] x res[1] from byteBufferFFMpeg, caches it under
     * KEY_BITMAP and shows it through setImage(). The first frame also starts the rate clock and
     * enables saving and recording.
     */
    public void setImage_ffmpeg() {
        if (running) {
            Bitmap mBitmap = Bitmap.createBitmap(res[0],
                    res[1], Bitmap.Config.RGB_565);
            byteBufferFFMpeg.rewind();
            mBitmap.copyPixelsFromBuffer(byteBufferFFMpeg);
            Utils.memoryCache.putBitmap(KEY_BITMAP, mBitmap);
            setImage();
            if (is_record) {
                write_frame();
            }
            count_frame++;
            // running is checked again because stop() may have been called while the frame was
            // being handled; the frame buffer is then dropped.
            if (!running) {
                byteBufferFFMpeg = null;
            } else {
                if (first_image) {
                    time_start = System.currentTimeMillis();
                    sendMessage_SaveAble(true);
                    sendMessage_RecordAble(true);
                    first_image = false;
                }
            }
        } else {
            Utils.Log("Stop", "stop");
        }
    }

    public void Enable_Audio() {
        mCameraInfoView.AUDIO_ID = 999;
    }


    public void start_audio() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fFmpegVideo._StartAudio();
            }
        }).start();
    }

    public void stop_audio() {
        fFmpegVideo._StopAudio();
    }

    public void stop_may_reconnect() {
        super.stop_may_reconnect();
        fFmpegVideo.naStop();
        this.sendMessage_reconnect();
    }

    @Override
    public void run() {
        if (mode_view == 4) {
            while (running) {
                if (!pause) {
                    if (Utils.memoryCache.getBitmap("FULL_" + mCameraInfoView.ID) != null) {
                        setImage(Utils.memoryCache.getBitmap("FULL_" + mCameraInfoView.ID));
                        Utils.Log("TYPE_MODE_IN_LIST", "set image list");
                    }
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The second argument is 1 only for BRAND ids 92 and 404, and 0 for all others.
            int result = fFmpegVideo.naInit(mCameraInfoView.RTSP_URL,
                    (mCameraInfoView.BRAND.id == 92 ||
                            mCameraInfoView.BRAND.id == 404) ? 1 : 0);
            Utils.Log("ffmpeg", mCameraInfoView.RTSP_URL);
            if (result < 0) {
                stop_may_reconnect();
            } else {
                res = fFmpegVideo.naGetVideoRes();
                width = res[0];
                height = res[1];
                if (res[0] > 0 && res[1] > 0) {
                    // A 320-wide stream keeps one frame in four and a 1280-wide one keeps one in
                    // five; a 1280 x 720 frame needs 1280 * 720 * 3 = 2,764,800 bytes.
                    num_frame_skip = (width < 640) ? 3 : 4;
                    byteBufferFFMpeg = ByteBuffer.allocateDirect(res[0] * res[1] * 3);
                    fFmpegVideo.naSetup(byteBufferFFMpeg, res[0], res[1]);
                    fFmpegVideo.naPlay();
                    // Only mode_view 3 starts the native frame loop, on its own thread so that
                    // thread_view can end.
                    if (mode_view == 3) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                fFmpegVideo.naGetVideoFrameLoop();
                            }
                        }).start();
                    }
                } else {
                    stop_may_reconnect();
                }
            }
        }
    }
}
