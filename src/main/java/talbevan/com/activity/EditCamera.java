/*
 * Edits one camera's fields in a form and writes them to the camera table through
 * Utils.dbHelperCameraList. onCreate reads the intent flags and fills the brand spinner from the
 * brand table in id order. For an edit or a clone it also loads the stored camera into the form.
 * Save and Test both go through read_form, so a preview uses the unsaved values. An edit updates
 * row camera_id; a clone or a new camera inserts a new row, and a position above 0 then gets the
 * new id in its feed.
 */
package talbevan.com.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import talbevan.com.DVRMobilePort.SocketException;
import talbevan.com.Object.Brand;
import talbevan.com.camera_control.CameraInfo;
import talbevan.com.camera_imageview.CameraFactory;
import talbevan.com.camera_imageview.CameraImageView;
import talbevan.com.util.CustomTheme;
import talbevan.com.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import libs.ipcam.cameraapp.R;

/**
 * Adds a camera, edits one ("Edit" with "CameraID") or saves a copy of one ("Clone"). A new
 * camera added from a tile ("position" above 0) is shown at that position.
 */
public class EditCamera extends AppCompatActivity {
    /**
     * Only this flag chooses update over insert; a clone leaves it false and so saves a new row.
     */
    private boolean edit;
    private int camera_id, position;
    /**
     * Same order as the spinner items, so a spinner index is an index into this list.
     */
    private ArrayList<Brand> brands;
    private EditText edit_name, edit_url;
    private Spinner spinner_brand;
    private CheckBox check_mirror, check_invert, check_full_mode;
    private FrameLayout frame_test;
    private CameraImageView test_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(CustomTheme.THEME[Utils.Theme_index]);
        setContentView(R.layout.edit_camera);
        edit = getIntent().getBooleanExtra("Edit", false);
        boolean clone = getIntent().getBooleanExtra("Clone", false);
        camera_id = getIntent().getIntExtra("CameraID", 0);
        position = getIntent().getIntExtra("position", 0);
        edit_name = findViewById(R.id.edit_name);
        edit_url = findViewById(R.id.edit_url);
        spinner_brand = findViewById(R.id.spinner_brand);
        check_mirror = findViewById(R.id.check_mirror);
        check_invert = findViewById(R.id.check_invert);
        check_full_mode = findViewById(R.id.check_full_mode);
        frame_test = findViewById(R.id.frame_test);
        brands = Utils.dbHelperCameraList.get_brands();
        ArrayList<String> names = new ArrayList<String>();
        for (Brand brand : brands) {
            names.add(brand.name);
        }
        spinner_brand.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
        if (edit || clone) {
            CameraInfo camera = new CameraInfo(camera_id);
            edit_name.setText(camera.NAME);
            edit_url.setText(camera.RTSP_URL);
            // Matches by brand id, not by index, since the ids need not equal list positions.
            for (int i = 0; i < brands.size(); i++) {
                if (brands.get(i).id == camera.BRAND.id) {
                    spinner_brand.setSelection(i);
                }
            }
            check_mirror.setChecked(camera.MIRROR == 1);
            check_invert.setChecked(camera.INVERT_IMAGE == 1);
            check_full_mode.setChecked(camera.AUTO_FULL_MODE == 1);
        }
        findViewById(R.id.btt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.btt_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test();
            }
        });
    }

    /**
     * camera_id is copied into ID, but insert_camera does not write ID, so a clone still gets a
     * new id.
     */
    private CameraInfo read_form() {
        CameraInfo camera = new CameraInfo();
        camera.ID = camera_id;
        // Trimming makes a URL of only spaces count as empty in save.
        camera.NAME = edit_name.getText().toString().trim();
        camera.RTSP_URL = edit_url.getText().toString().trim();
        // getSelectedItemPosition is -1 when nothing is selected; max turns that into the first
        // brand.
        camera.BRAND = brands.get(Math.max(0, spinner_brand.getSelectedItemPosition()));
        camera.MIRROR = check_mirror.isChecked() ? 1 : 0;
        camera.INVERT_IMAGE = check_invert.isChecked() ? 1 : 0;
        camera.AUTO_FULL_MODE = check_full_mode.isChecked() ? 1 : 0;
        return camera;
    }

    private void save() {
        CameraInfo camera = read_form();
        if (camera.RTSP_URL.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter the camera URL", Toast.LENGTH_LONG).show();
            return;
        }
        if (edit) {
            Utils.dbHelperCameraList.update_camera(camera);
        } else {
            int id = Utils.dbHelperCameraList.insert_camera(camera);
            // Position 0 means the form was not opened from a tile. Otherwise the position keeps
            // one feed row: it is updated if it exists and added if not.
            if (position > 0) {
                if (Utils.dbHelperCameraList.is_have_feeds(position)) {
                    Utils.dbHelperCameraList.update_show_camera(position, id);
                } else {
                    Utils.dbHelperCameraList.insert_show_camera(position, id);
                }
            }
        }
        finish();
    }

    // previews the URL in a mode 5 view
    private void test() {
        // Any earlier preview is stopped and removed first, so repeated taps leave one view.
        stop_test();
        CameraInfo camera = read_form();
        try {
            // No handler is passed, so the preview sends no messages back.
            test_view = CameraFactory.creat(getApplicationContext(), camera, null, 0, 0, 5);
        } catch (IOException | SocketException e) {
            e.printStackTrace();
        }
        frame_test.addView(test_view);
    }

    private void stop_test() {
        if (test_view != null) {
            test_view.stop();
            frame_test.removeView(test_view);
            test_view = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview so that it does not keep streaming while the form is hidden.
        stop_test();
    }
}
