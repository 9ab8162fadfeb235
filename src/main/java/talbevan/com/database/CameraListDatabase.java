/*
 * Reads and writes the camera, brand and feed tables through the database that DataBaseHelper
 * opened. open must run after that helper's openDataBase, since it takes the helper's handle, and
 * before any other call here. Each query closes its cursor, and single-value reads go through
 * query_int. The feed table maps a 1-based view position to a camera id, with 0 for an empty tile,
 * and a group covers mode consecutive positions.
 */
package talbevan.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import talbevan.com.Object.Brand;
import talbevan.com.Object.Camera_for_list;
import talbevan.com.camera_control.CameraInfo;
import talbevan.com.util.Utils;

import java.util.ArrayList;

/**
 * The cameras and the feeds: which camera each view position shows.
 */
public class CameraListDatabase {
    private SQLiteDatabase db;

    // the cameras live in the database DataBaseHelper opened
    public CameraListDatabase(Context context) {
    }

    public void open() {
        db = Utils.dbHelper.getDataBase();
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row or the value is NULL,
     * as with MAX over no rows.
     */
    private int query_int(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return (c.moveToFirst() && !c.isNull(0)) ? c.getInt(0) : 0;
        }
    }

    public ArrayList<Camera_for_list> get_short_list_camera() {
        ArrayList<Camera_for_list> list = new ArrayList<Camera_for_list>();
        try (Cursor c = db.rawQuery("SELECT id, name FROM camera ORDER BY id", null)) {
            while (c.moveToNext()) {
                list.add(new Camera_for_list(c.getInt(0), c.getString(1)));
            }
        }
        return list;
    }

    // the camera is shown at some position
    public boolean is_added(int id_camera) {
        return query_int("SELECT COUNT(*) FROM feed WHERE camera_id = ?", String.valueOf(id_camera)) > 0;
    }

    /**
     * True for an empty list; stops at the first camera that has no feed row.
     */
    public boolean is_added_all(ArrayList<Camera_for_list> list) {
        for (Camera_for_list camera : list) {
            if (!is_added(camera.IdCamera)) {
                return false;
            }
        }
        return true;
    }

    public boolean is_have_feeds(int position) {
        return query_int("SELECT COUNT(*) FROM feed WHERE position = ?", String.valueOf(position)) > 0;
    }

    /**
     * Adds a row without checking for one at that position; EditCamera checks is_have_feeds first.
     */
    public void insert_show_camera(int position, int id_camera) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("camera_id", id_camera);
        db.insert("feed", null, values);
    }

    // id_camera 0 empties the position
    public void update_show_camera(int position, int id_camera) {
        ContentValues values = new ContentValues();
        values.put("camera_id", id_camera);
        db.update("feed", values, "position = ?", new String[]{String.valueOf(position)});
    }

    // highest position that shows a camera, 0 when none
    public int get_last_id_camera_view() {
        return query_int("SELECT MAX(position) FROM feed WHERE camera_id != 0");
    }

    public ArrayList<CameraInfo> getListCameraInfoViewMode4(int group, int[] added) {
        return get_list_camera_info(group, added, 4);
    }

    public ArrayList<CameraInfo> getListCameraInfoViewMode2(int group, int[] added) {
        return get_list_camera_info(group, added, 2);
    }

    // Fills added[i] with the camera of tile i of the group (0 when empty) and returns the tiles'
    // cameras in tile order, null for an empty tile.
    private ArrayList<CameraInfo> get_list_camera_info(int group, int[] added, int mode) {
        ArrayList<CameraInfo> list = new ArrayList<CameraInfo>();
        for (int i = 0; i < mode; i++) {
            // Positions are 1-based and grouped by mode: group 1 in mode 4 reads positions 5 to 8,
            // and in mode 2 it reads 3 and 4. added needs at least mode slots.
            added[i] = query_int("SELECT camera_id FROM feed WHERE position = ?",
                    String.valueOf(group * mode + i + 1));
            list.add(added[i] != 0 ? new CameraInfo(added[i]) : null);
        }
        return list;
    }

    // a camera marked to start in full screen, 0 when none
    public int get_one_camera_id_auto_full_mode() {
        // The lowest such id, by the ORDER BY.
        return query_int("SELECT id FROM camera WHERE auto_full_mode = 1 ORDER BY id LIMIT 1");
    }

    public String get_thumb(int id_camera) {
        try (Cursor c = db.rawQuery("SELECT thumb FROM camera WHERE id = ?", new String[]{String.valueOf(id_camera)})) {
            // Empty string when the camera has no row.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    public void update_thumb(int id_camera, String thumb) {
        ContentValues values = new ContentValues();
        values.put("thumb", thumb);
        db.update("camera", values, "id = ?", new String[]{String.valueOf(id_camera)});
    }

    // fills the camera of info.ID from its row
    public void load_camera(CameraInfo info) {
        try (Cursor c = db.rawQuery("SELECT name, rtsp_url, brand, mirror, invert_image, auto_full_mode, thumb, audio_id"
                + " FROM camera WHERE id = ?", new String[]{String.valueOf(info.ID)})) {
            // Without a matching row the info keeps its earlier values.
            if (c.moveToFirst()) {
                info.NAME = c.getString(0);
                info.RTSP_URL = c.getString(1);
                info.BRAND = Utils.dbHelper.get_app_brand(c.getInt(2));
                info.MIRROR = c.getInt(3);
                info.INVERT_IMAGE = c.getInt(4);
                info.AUTO_FULL_MODE = c.getInt(5);
                info.THUMB = c.getString(6);
                info.AUDIO_ID = c.getInt(7);
            }
        }
    }

    public ArrayList<Brand> get_brands() {
        ArrayList<Brand> brands = new ArrayList<Brand>();
        try (Cursor c = db.rawQuery("SELECT id, name FROM brand ORDER BY id", null)) {
            while (c.moveToNext()) {
                brands.add(new Brand(c.getInt(0), c.getString(1)));
            }
        }
        return brands;
    }

    /**
     * ID, thumb and audio_id are left out, so insert_camera never writes an id and an update
     * leaves thumb and audio_id as stored.
     */
    private ContentValues camera_values(CameraInfo info) {
        ContentValues values = new ContentValues();
        values.put("name", info.NAME);
        values.put("rtsp_url", info.RTSP_URL);
        // BRAND must be set; read_form always sets it from the spinner.
        values.put("brand", info.BRAND.id);
        values.put("mirror", info.MIRROR);
        values.put("invert_image", info.INVERT_IMAGE);
        values.put("auto_full_mode", info.AUTO_FULL_MODE);
        return values;
    }

    // the new camera's id
    public int insert_camera(CameraInfo info) {
        // db.insert returns the new row ID, or -1 when the insert fails; the cast keeps -1.
        return (int) db.insert("camera", null, camera_values(info));
    }

    public void update_camera(CameraInfo info) {
        // Matches on info.ID, so the form must carry the id it was loaded with.
        db.update("camera", camera_values(info), "id = ?", new String[]{String.valueOf(info.ID)});
    }
}
