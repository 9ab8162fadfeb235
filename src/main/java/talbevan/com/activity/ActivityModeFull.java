/*
 * Shows one camera full screen in a stream view that CameraFactory builds and puts in a frame.
 * onResume builds the view and onPause stops it. The view reports through handler_full_mode: a
 * broken stream ends any recording and posts runnable_reconnect, which builds a new view with the
 * next retry count while the activity runs and the old view is stopped. The buttons flip the
 * recording and audio flags and call the view. A snapshot writes the current bitmap to
 * ScreenShot.jpg for PreviewSendEmail. onPause drops any pending retry before it ends recording,
 * audio and the view.
 */
package talbevan.com.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import talbevan.com.DVRMobilePort.SocketException;
import talbevan.com.camera_control.CameraInfo;
import talbevan.com.camera_imageview.CameraFactory;
import talbevan.com.camera_imageview.CameraImageView;
import talbevan.com.util.BitmapUtils;
import talbevan.com.util.CustomTheme;
import talbevan.com.util.FileUtils;
import talbevan.com.util.PurchaseUtils;
import talbevan.com.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import libs.ipcam.cameraapp.R;

/**
 * One camera full screen (extra "id"), with snapshot, record and audio. Snapshot and record are
 * paid: unpaid, the screen closes with RESULT_OK and MatrixActivity offers the purchase.
 */
public class ActivityModeFull extends AppCompatActivity {
    private CameraInfo camera;
    private CameraImageView imageView;
    private FrameLayout frame;
    private TextView label;
    private Button btn_snapshot, btn_record, btn_audio;
    /**
     * running is true only between onResume and onPause, so a retry that fires late builds no
     * view; recording and audio_on mirror what the current view is doing.
     */
    private boolean recording = false, audio_on = false, running = false;
    /**
     * Retry count from the last broken-stream message; the next try passes it plus one to the new
     * view.
     */
    private int count_reconnect = 0;
    private final Handler handler_reconnect = new Handler();
    /**
     * Rebuilds only if the screen still runs and the current view is still stopped, so a stream
     * that came back by itself is left alone.
     */
    private final Runnable runnable_reconnect = new Runnable() {
        @Override
        public void run() {
            if (running && imageView.is_stopped()) {
                show_camera(count_reconnect + 1);
            }
        }
    };
    private final Handler handler_full_mode = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // the stream broke: a recording under way is finished up to here, then retry, or
                // wait longer after too many tries
                case 2:
                    // Several messages can arrive for one break; only a stopped view starts the
                    // retry cycle.
                    if (imageView.is_stopped()) {
                        if (recording) {
                            stop_record();
                        }
                        count_reconnect = msg.getData().getInt("count_reconnect");
                        label.setTextColor(Color.RED);
                        // Counts 0 to 2 retry after 3 s. At count 3 the not-available image shows,
                        // the wait grows to 15 s and the count drops to 0, so the next view is
                        // built with count 1.
                        if (count_reconnect <= 2) {
                            handler_reconnect.postDelayed(runnable_reconnect, 3000L);
                        } else {
                            imageView.setImageResource(R.drawable.camera_not_available_640);
                            handler_reconnect.postDelayed(runnable_reconnect, 15000L);
                            count_reconnect = 0;
                        }
                    }
                    break;
                case 3:
                    label.setTextColor(Color.WHITE);
                    break;
                case 5:
                    btn_snapshot.setEnabled(msg.getData().getBoolean("value"));
                    break;
                case 7:
                    // Keeps the button off while a recording runs, so a second recording can't be
                    // started.
                    btn_record.setEnabled(msg.getData().getBoolean("value") && !recording);
                    break;
                // the view ended the recording itself
                case 10:
                    stop_record();
                    break;
                // a warning; it is sent when recording cannot go on
                case 12:
                    Toast.makeText(getApplicationContext(), msg.getData().getString("text"), Toast.LENGTH_LONG).show();
                    stop_record();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(CustomTheme.THEME[Utils.Theme_index]);
        setContentView(R.layout.activity_mode_full);
        camera = new CameraInfo(getIntent().getIntExtra("id", 0));
        frame = findViewById(R.id.frame_full);
        label = findViewById(R.id.label_full);
        label.setText(camera.NAME);
        btn_snapshot = findViewById(R.id.btt_snapshot);
        btn_record = findViewById(R.id.btt_record);
        btn_audio = findViewById(R.id.btt_audio);
        btn_snapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (to_purchase()) {
                    return;
                }
                // Overwrites the one screenshot file each time; PreviewSendEmail reads it from the
                // same path.
                BitmapUtils.save_image_for_email(FileUtils.getFolderSave() + "/ScreenShot.jpg", imageView.get_bitmap());
                startActivity(new Intent(getApplicationContext(), PreviewSendEmail.class));
            }
        });
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (to_purchase()) {
                    return;
                }
                if (recording) {
                    stop_record();
                } else {
                    recording = true;
                    btn_record.setText("Stop");
                    // The name is CAM, the camera id, an underscore, the local start time as
                    // yyyyMMdd_HHmmss and .mp4, so camera 7 gives CAM7_ followed by the timestamp;
                    // Locale.US keeps the digits ASCII whatever the device language.
                    imageView.set_name_save("CAM" + camera.ID + "_"
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
                    imageView.start_record();
                }
            }
        });
        btn_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audio_on) {
                    imageView.stop_audio();
                } else {
                    imageView.start_audio();
                }
                // The flag flips after the call, so the button text always names the next action.
                audio_on = !audio_on;
                btn_audio.setText(audio_on ? "Audio off" : "Audio on");
            }
        });
    }

    // Unpaid: close with RESULT_OK so that MatrixActivity offers the purchase.
    private boolean to_purchase() {
        if (PurchaseUtils.get_purchase_status(getApplicationContext())) {
            return false;
        }
        // Returning true makes the click handlers stop before they use a paid feature.
        setResult(RESULT_OK);
        finish();
        return true;
    }

    // ends the view's recording, so that it queues no more frames, and resets the button
    private void stop_record() {
        // Called from the record button, from messages 2, 10 and 12, and from onPause.
        imageView.stop_record();
        recording = false;
        btn_record.setText("Record");
    }

    private void show_camera(int count) {
        // The old view is taken out first, so the frame holds one stream at a time; it is already
        // stopped here, because onResume follows onPause and the retry checks is_stopped.
        if (imageView != null) {
            frame.removeView(imageView);
        }
        try {
            imageView = CameraFactory.creat(getApplicationContext(), camera, handler_full_mode, 0, count, 3);
        } catch (IOException | SocketException e) {
            e.printStackTrace();
        }
        frame.addView(imageView);
        // after a reconnect with sound on, the new view plays it too
        if (audio_on) {
            imageView.start_audio();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Count 0 starts a fresh retry cycle each time the screen comes back.
        show_camera(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
        // The pending retry is removed first, so it can't build a view after the old one is
        // stopped.
        handler_reconnect.removeCallbacks(runnable_reconnect);
        if (recording) {
            stop_record();
        }
        // Audio is reset to off so that the button text matches the fresh view built on resume.
        if (audio_on) {
            imageView.stop_audio();
            audio_on = false;
            btn_audio.setText("Audio on");
        }
        // The view is stopped last, after recording and audio on it have ended.
        imageView.stop();
    }
}
