/*
 * Lists every camera by name and opens EditCamera for the one picked. onResume reloads the list
 * and sets a new adapter, so a camera added or changed in EditCamera shows on return. A tap sends
 * Edit, a long tap sends Clone, and the add button sends neither, with id 0, which EditCamera
 * treats as a new camera.
 */
package talbevan.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import talbevan.com.Object.Camera_for_list;
import talbevan.com.adapter.ListCamera_Adapter;
import talbevan.com.util.CustomTheme;
import talbevan.com.util.Utils;

import java.util.ArrayList;

import libs.ipcam.cameraapp.R;

// The list of cameras: a tap edits, a long tap clones, the button adds.
public class ManageCameras extends AppCompatActivity {
    private ListView list_cameras;
    /**
     * The same list the adapter shows, so a row position indexes it directly.
     */
    private ArrayList<Camera_for_list> cameras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(CustomTheme.THEME[Utils.Theme_index]);
        setContentView(R.layout.manage_cameras);
        list_cameras = findViewById(R.id.list_cameras);
        list_cameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open_edit(true, false, cameras.get(position).IdCamera);
            }
        });
        list_cameras.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                open_edit(false, true, cameras.get(position).IdCamera);
                // Returning true consumes the long tap, so the tap listener does not also open an
                // edit.
                return true;
            }
        });
        findViewById(R.id.btt_add_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open_edit(false, false, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameras = Utils.dbHelperCameraList.get_short_list_camera();
        list_cameras.setAdapter(new ListCamera_Adapter(cameras, this));
    }

    /**
     * At most one of edit and clone is true; both false means a new camera.
     */
    private void open_edit(boolean edit, boolean clone, int camera_id) {
        Intent intent = new Intent(this, EditCamera.class);
        intent.putExtra("Manage", true);
        intent.putExtra("Edit", edit);
        intent.putExtra("Clone", clone);
        intent.putExtra("CameraID", camera_id);
        startActivity(intent);
    }
}
