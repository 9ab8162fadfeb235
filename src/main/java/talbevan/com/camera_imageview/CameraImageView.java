/*
 * Shows a camera's frames in an ImageView and records them, either as numbered JPEG files or
 * through a native recorder fed from a queue. The current frame lives in the shared
 * Utils.memoryCache under KEY_BITMAP, which the camera constructor builds from mode_view and the
 * camera ID and seeds from the cache, a saved JPEG or a loading drawable. Subclasses put each new
 * frame in the cache and call setImage(), and call write_frame() while is_record is set.
 * start_record() opens the recorder and starts LocalThread_Record, which drains the queue until
 * is_record clears or a write fails, and reports status through Handler messages.
 */
package talbevan.com.camera_imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import talbevan.com.camera_control.CameraInfo;
import talbevan.com.nativelibs.Record;
import talbevan.com.util.BitmapUtils;
import talbevan.com.util.FileTxt;
import talbevan.com.util.FileUtils;
import talbevan.com.util.HandlerUtil;
import talbevan.com.util.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import libs.ipcam.cameraapp.R;

public class CameraImageView extends ImageView {
    private final String TAG = "CameraImageView";
    /**
     * saved turns true after setImage() has written the first frame to file_image, so later frames
     * are only shown; hight_frame_rate is chosen in start_record() and makes both write_frame()
     * overloads drop frames.
     */
    private boolean saved = false, hight_frame_rate;
    /**
     * fps is the rate measured when recording starts and is written out by stop_record() in JPEG
     * mode; num_file is the index of the next numbered JPEG.
     */
    private int fps = 0, num_file = 0;
    private File folder_name = null;
    private String video_file_path = null, thumb_video_file_name = null;
    /**
     * Counts every write_frame() call since start_record(), including dropped ones, so the modulo
     * test in write_frame() keeps an even stride.
     */
    private long num_frames = 0;
    private final Matrix matrix = new Matrix();
    /**
     * Created on the first successful MPEG start_record() and cleared, not replaced, afterwards;
     * write_frame() threads add pixel copies and LocalThread_Record polls them.
     */
    private BlockingQueue<ByteBuffer> queue = null;
    private Record recorder;
    /**
     * Direct buffer handed to recorder.InitRecord(); the record thread copies each queued frame
     * into it before calling WriteFrameToFile(), which takes no arguments.
     */
    private ByteBuffer byteBuffer;

    /**
     * Set only by the camera constructor, to a JPEG in the app files directory named after
     * KEY_BITMAP.
     */
    protected File file_image;

    protected String KEY_BITMAP;
    protected Bitmap bitmaptemp = null;
    protected CameraInfo mCameraInfoView = null;

    /**
     * count_frame and time_start feed get_frame_rate(); color_format is the per-pixel factor in
     * every frame buffer size, width * height * color_format.
     */
    protected int count_frame = 0, color_format, mode_view, position, num_frame_skip, Type_camera;
    protected long time_start;

    protected boolean first_image = true, is_record = false;

    protected int width, height, count_reconnect;
    protected Handler handler;

    protected Thread thread_view;

    /**
     * running ends worker loops when cleared; pause only stops list-mode refreshes in subclasses.
     */
    protected boolean pause, running = true;

    public CameraImageView(Context context) {
        super(context);
        position = 0;
        pause = false;
        first_image = true;
        is_record = false;
        KEY_BITMAP = "";
        width = 0;
        height = 0;
        time_start = 0;

        // With these defaults a 640 x 480 frame buffer is 640 * 480 * 4 = 1,228,800 bytes;
        // subclasses replace both values.
        color_format = 4;
        num_frame_skip = 2;

        Type_camera = 0;
    }

    public CameraImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        position = 0;
        pause = false;
        first_image = true;
        is_record = false;
        KEY_BITMAP = "";
        width = 0;
        height = 0;
        time_start = 0;

        color_format = 4;
        num_frame_skip = 2;

        Type_camera = 0;
    }

    /**
     * mode_view 4 gets the "LIST_" key prefix and sends no label message, mode_view 5 uses the
     * fixed key "TEST" and shows no loading image, and every other mode gets "FULL_".
     */
    public CameraImageView(Context context,
                           CameraInfo cameraInfoView,
                           Handler handler,
                           int position,
                           int count_reconnect,
                           int mode_view) {
        super(context);
        this.position = 0;
        pause = false;
        first_image = true;
        is_record = false;
        KEY_BITMAP = "";
        width = 0;
        height = 0;
        time_start = 0;

        color_format = 4;
        num_frame_skip = 2;

        Type_camera = 0;

        this.mode_view = mode_view;
        this.count_reconnect = count_reconnect;
        this.position = position;
        this.handler = handler;
        mCameraInfoView = cameraInfoView;

        String PREFIX_KEY_BITMAP = "";
        if (mode_view != 4) {
            sendMessage_change_lable_white();
            PREFIX_KEY_BITMAP = "FULL_";
        } else {
            PREFIX_KEY_BITMAP = "LIST_";
        }
        if (mode_view == 5) {
            KEY_BITMAP = "TEST";
        } else {
            KEY_BITMAP = PREFIX_KEY_BITMAP + mCameraInfoView.ID;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        setScaleType(ScaleType.FIT_XY);
        // For camera ID 7 in a non-list mode this is the files directory plus "/FULL_7.jpg", the
        // same path setImage() and save_last_image() write to.
        file_image = new File(context.getFilesDir() + "/" + KEY_BITMAP + ".jpg");

        // The cache is tried first, so a frame another view of the same key already holds is shown
        // without decoding the file.
        if (Utils.memoryCache.getBitmap(KEY_BITMAP) != null) {
            setImageBitmap(Utils.memoryCache.getBitmap(KEY_BITMAP));
        } else {
            if (file_image.exists()) {
                try {
                    // An OutOfMemoryError while decoding is only logged, and the view is then set
                    // from whatever the cache holds for the key.
                    Utils.memoryCache.putBitmap(KEY_BITMAP,
                            BitmapFactory.decodeFile(file_image.getAbsolutePath()));
                } catch (OutOfMemoryError e) {
                    Utils.Log(TAG, "OutOfMemoryError");
                }
                setImageBitmap(Utils.memoryCache.getBitmap(KEY_BITMAP));

            } else {
                if (mode_view != 5) {
                    Utils.Log("mode_view", mode_view + "");
                    if (mode_view != 4) {
                        setImageResource(R.drawable.loading_640);
                    } else {
                        setImageResource(R.drawable.loading);
                    }
                }

            }
        }
        // The mirror scale is applied before the 180 degree rotation; with both flags set the two
        // combine into a vertical flip.
        if (mCameraInfoView.MIRROR == 1) {
            this.matrix.preScale(-1, 1);
        }
        if (mCameraInfoView.INVERT_IMAGE == 1)
            this.matrix.postRotate(180);

    }

    /**
     * List views (mode_view 4) start paused, so they refresh only after play_list().
     */
    public void play() {
        running = true;
        pause = (mode_view == 4);
    }

    public Bitmap get_bitmap() {
        return Utils.memoryCache.getBitmap(KEY_BITMAP);
    }

    /**
     * In mode_view 3 the handler is told that saving and recording are unavailable; no reconnect
     * message is sent here.
     */
    public void stop_may_reconnect() {
        running = false;
        pause = true;
        if (mode_view == 3) {
            sendMessage_SaveAble(false);
            sendMessage_RecordAble(false);
        }
    }

    public void stop() {
        running = false;
        pause = true;
        bitmaptemp = null;
    }

    /**
     * Skipped when the cache has no bitmap for the key or it is recycled; the write runs under
     * Constants.LAST_IMAGE_LOCK.
     */
    public void save_last_image() {
        if (Utils.memoryCache.getBitmap(KEY_BITMAP) != null) {
            if (!Utils.memoryCache.getBitmap(KEY_BITMAP).isRecycled()) {
                synchronized (Constants.LAST_IMAGE_LOCK) {
                    BitmapUtils.save_last_image(file_image.getAbsolutePath(), Utils.memoryCache.getBitmap(KEY_BITMAP));
                }
            }
        }
    }

    public boolean is_stopped() {
        return (!running);
    }

    /**
     * Average rate since the first frame: 150 frames counted over 10,000 ms gives 150 / 10 = 15.
     */
    public int get_frame_rate() {
        return (int) ((float) count_frame / ((float) (System.currentTimeMillis() - time_start) / 1000));
    }

    private void reset_num_file() {
        num_file = 0;
    }

    public void set_folder_save(File folder_name) {
        this.folder_name = folder_name;
    }

    /**
     * In MPEG mode the name is placed under the record root and the video thumbnail folder;
     * otherwise it is used as given and thumb_video_file_name keeps its earlier value.
     */
    public void set_name_save(String file_name) {
        if (Utils.MODE_RECORD == Utils.RECORD_MPEG) {
            video_file_path = FileUtils.getFolderRootRecord() + "/" + file_name;
            thumb_video_file_name = FileUtils.getFolderThumbVideos() + "/" + file_name;
        } else {
            video_file_path = file_name;
        }
    }

    /**
     * Clearing is_record lets LocalThread_Record leave its loop, stop the recorder and write the
     * thumbnail; the queue is emptied so pending frames are dropped. In JPEG mode folder_name must
     * already be set.
     */
    public void stop_record() {
        is_record = false;
        Utils.Log(TAG, "stop record fps=" + fps);
        if (Utils.MODE_RECORD == Utils.RECORD_JPEG) {
            FileTxt.WriteFpsToFile("" + fps, this.folder_name.getAbsolutePath());
        }
        if (queue != null)
            queue.clear();
    }

    /**
     * When free space is below Utils.RECORD_ABLE_THRESHOLDS, only a message with code 12 is sent.
     * Otherwise counters are reset and the rate is measured; only MPEG mode opens the recorder and
     * starts the record thread.
     */
    public void start_record() {
        Utils.Log("start_record", width + " " + height);
        if (FileUtils.getAvailableSpace() < Utils.RECORD_ABLE_THRESHOLDS) {
            HandlerUtil.sendStringMessage(handler, "Phone storage space is low!", 12);
        } else {
            reset_num_file();
            num_frames = 0;
            num_file = 0;
            fps = get_frame_rate();
            if (Utils.MODE_RECORD == Utils.RECORD_MPEG) {
                int _fps = 0, temp;
                recorder = new Record(handler);
                _fps = fps;
                Utils.Log(TAG, "fps= " + fps);

                // A measured rate of 0 becomes 1 for InitRecord. Above 20 the rate is divided by
                // num_frame_skip + 1; for example, 30 with num_frame_skip 2 gives 30 / 3 = 10,
                // matching write_frame() keeping one frame in three.
                if (_fps == 0)
                    _fps = 1;
                if (_fps > 20) {
                    hight_frame_rate = true;
                    _fps = _fps / (num_frame_skip + 1);
                    Utils.Log("_fps", _fps + "");
                } else
                    hight_frame_rate = false;
                Utils.Log("width height 2", " " + width + " " + height);
                // width and height must already hold the stream size; the direct buffer is shared
                // with the recorder for the whole recording.
                byteBuffer = ByteBuffer.allocateDirect(width * height * color_format);
                temp = recorder.InitRecord(video_file_path, byteBuffer, width, height, _fps, color_format);
                // -1 from InitRecord is treated as failure: no thread is started and a stop-record
                // message is sent.
                if (temp != -1) {
                    if (queue != null)
                        queue.clear();
                    else
                        queue = new LinkedBlockingQueue<ByteBuffer>();
                    // set before the record thread starts, or it may see false and finish at once
                    is_record = true;
                    Thread save_record_thread = new Thread(new LocalThread_Record());
                    save_record_thread.start();
                } else {
                    Utils.Log(TAG, "stop from start");
                    sendMessage_stop_record();

                }

            }
        }
    }

    /**
     * The cache entry is replaced by the transformed copy, so write_frame(), get_bitmap() and the
     * saved files all see the oriented frame. The first frame is also written to file_image, and
     * in list mode it becomes the camera thumbnail when the database has none.
     */
    protected synchronized void setImage() {
        if (this.mCameraInfoView.MIRROR == 1 || this.mCameraInfoView.INVERT_IMAGE == 1) {
            Utils.memoryCache.put(
                    KEY_BITMAP,
                    Bitmap.createBitmap(Utils.memoryCache.getBitmap(KEY_BITMAP), 0, 0,
                            Utils.memoryCache.getBitmap(KEY_BITMAP).getWidth(),
                            Utils.memoryCache.getBitmap(KEY_BITMAP).getHeight(),
                            this.matrix, false));
        }
        setImage(Utils.memoryCache.getBitmap(KEY_BITMAP));
        if (!saved) {
            if (mode_view != 5) {
                BitmapUtils.save_last_image(file_image.getAbsolutePath(), Utils.memoryCache.getBitmap(KEY_BITMAP));
                if (mode_view == 4) {
                    if (Utils.dbHelperCameraList.get_thumb(mCameraInfoView.ID).equals("")) {
                        String thumb_path = BitmapUtils.save_camera_thumb(Utils.memoryCache.getBitmap(KEY_BITMAP));
                        Utils.dbHelperCameraList.update_thumb(mCameraInfoView.ID, thumb_path);
                    }
                }
                saved = true;
            }
        }
    }

    /**
     * post() hands the bitmap to the UI thread, so this can be called from worker threads such as
     * a subclass's thread_view.
     */
    protected synchronized void setImage(final Bitmap bm) {
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bm);
            }
        });
    }

    public void stop_update() {

    }

    public void pause_list() {
        pause = true;
    }

    public void play_list() {
        pause = false;
    }

    public void start_audio() {

    }

    public void stop_audio() {

    }

    public void finish_list() {
        running = false;
        pause_list();
    }

    /**
     * Message what 2 carries the camera ID and count_reconnect; "position" is left out when it is
     * 0.
     */
    public void sendMessage_reconnect() {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            Bundle bundle = new Bundle();
            if (position != 0)
                bundle.putInt("position", position);
            bundle.putInt("id_camera", mCameraInfoView.ID);
            bundle.putInt("count_reconnect", count_reconnect);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Message what 3, with the same rule for "position".
     */
    private void sendMessage_change_lable_white() {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 3;
            Bundle bundle = new Bundle();
            if (position != 0)
                bundle.putInt("position", position);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public void sendMessage_stop_record() {
        if (handler != null) {
            HandlerUtil.sendMessage(handler, 10);
        }
    }

    /**
     * Only mode_view 3 views report; codes 5 and 7 carry the flag for save and record.
     */
    public void sendMessage_SaveAble(boolean save_able) {
        if (handler != null) {
            if (mode_view == 3) {
                HandlerUtil.sendBooleanMessage(handler, save_able, 5);
            }
        }
    }

    public void sendMessage_RecordAble(boolean record_able) {
        if (handler != null) {
            if (mode_view == 3) {
                HandlerUtil.sendBooleanMessage(handler, record_able, 7);
            }
        }
    }

    public boolean is_foscam_hd() {
        return false;
    }

    /**
     * With hight_frame_rate and num_frame_skip 2, calls 1 and 2 return early and call 3 is kept,
     * since 3 % 3 == 0. In MPEG mode a new thread copies the pixels into a heap buffer for the
     * queue; otherwise it saves a numbered JPEG into folder_name.
     */
    public void write_frame() {
        num_frames += 1;
        if (hight_frame_rate) {
            if (num_frames % (num_frame_skip + 1) != 0) {

                Utils.Log("hight_frame_rate", num_frames + "");
                return;
            }
        }

        bitmaptemp = Utils.memoryCache.getBitmap(KEY_BITMAP);
        // Each thread keeps the frame of its own call; later calls replace bitmaptemp.
        final Bitmap frame = bitmaptemp;
        if (Utils.MODE_RECORD == Utils.RECORD_MPEG && bitmaptemp != null) {
            new Thread() {
                public void run() {
                    try {
                        ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * color_format);
                        frame.copyPixelsToBuffer(byteBuffer);
                        queue.add(byteBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.Log(TAG, "stop from write frame");
                        sendMessage_stop_record();
                    }
                }
            }.start();

        } else {
            // The number is taken on the calling thread, so each frame gets its own file name even
            // if the save threads finish out of order.
            final int number = num_file++;
            new Thread() {
                public void run() {
                    BitmapUtils.save_image_for_record(
                            folder_name.getAbsolutePath() + "/" + number + ".jpg",
                            frame
                    );
                }
            }.start();
        }
    }

    public int get_Type_camera() {
        return Type_camera;
    }

    /**
     * Same skipping rule as write_frame(); the frame's backing array is copied into a buffer of
     * width * height * color_format bytes, so b must be array-backed and no larger than that size.
     */
    public void write_frame(ByteBuffer b) {
        num_frames += 1;
        if (hight_frame_rate) {
            if (num_frames % (num_frame_skip + 1) != 0) {
                Utils.Log("hight_frame_rate", "hight_frame_rate");
                return;
            }
        }
        new Thread() {
            public void run() {
                try {
                    ByteBuffer bytebuffer = ByteBuffer.allocate(width * height * color_format);
                    Utils.Log("capacity", b.capacity() + "");
                    Utils.Log("capacity", bytebuffer.capacity() + "");
                    bytebuffer.put(b.array());
                    queue.add(bytebuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.Log(TAG, "stop from write frame");
                    sendMessage_stop_record();
                }
            }
        }.start();

    }

    public int get_width_bitmap() {
        return width;
    }

    public int get_height_bitmap() {
        return height;
    }

    /**
     * Single consumer of queue: it moves one frame at a time into byteBuffer and asks the recorder
     * to write it.
     */
    private class LocalThread_Record
            implements Runnable {
        private int nums;

        public void run() {
            while (is_record) {
                Utils.Log("Thread Record", queue.size() + "");
                // Twenty or more pending frames means the writer is falling behind, so a
                // stop-record message is sent and the loop ends.
                if (queue.size() >= 20) {
                    sendMessage_stop_record();
                    break;
                }
                // An empty queue is polled again after 50 ms rather than blocking, so a cleared
                // is_record is seen quickly.
                if (queue.isEmpty()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                try {
                    // Rewinding before and after the copy keeps each frame written from offset 0
                    // and leaves the position at 0 for the recorder.
                    byteBuffer.rewind();
                    ByteBuffer b = queue.poll();
                    if (b == null) {
                        continue;
                    }
                    b.rewind();
                    byteBuffer.put(b.array());
                    byteBuffer.rewind();
                    Utils.Log("byteBuffer", byteBuffer.position() + "");
                    nums = recorder.WriteFrameToFile();
                    if (nums == -1) {
                        is_record = false;
                        sendMessage_stop_record();
                    } else {
                        // Free space is checked once every 100 frames, using the count
                        // WriteFrameToFile() returns.
                        if (nums % 100 == 0) {
                            if (FileUtils.getAvailableSpace() < Utils.RECORD_ABLE_THRESHOLDS) {
                                sendMessage_stop_record();
                                HandlerUtil.sendStringMessage(handler,
                                        "Phone storage space is low!", 12);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.Log(TAG, "stop from LocalThread_Record");
                    sendMessage_stop_record();
                    break;
                }
            }

            // Runs however the loop ended: the recorder is closed and a micro thumbnail of the
            // video is saved; recording is re-enabled only if the view is still running.
            recorder.StopRecord();
            BitmapUtils.save_video_thumb(
                    ThumbnailUtils.createVideoThumbnail(video_file_path,
                            MediaStore.Video.Thumbnails.MICRO_KIND),
                    thumb_video_file_name
            );
            Utils.Log("stop record", "stop");
            if (running) {
                sendMessage_RecordAble(true);
            }
        }
    }
}
