/*
 * Checks, under Robolectric, the camera-list database reached through the shared helpers in Utils.
 * It covers how numbered positions fall into tile groups in four- and two-tile modes, how a
 * position's camera is inserted, replaced and emptied, which group and position come first and
 * last, and whether a saved thumbnail name reaches the list view. Cameras come from
 * TestCameras.camera, whose returned id the assertions compare against the database's answers.
 */
package talbevan.com.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static talbevan.com.TestCameras.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talbevan.com.camera_control.CameraInfo;
import talbevan.com.camera_imageview.CameraImageView;
import talbevan.com.camera_imageview.CameraImageViewFFmpeg;
import talbevan.com.util.BitmapUtils;
import talbevan.com.util.Utils;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraListDatabaseTest {
    private final CameraListDatabase db = Utils.dbHelperCameraList;

    @Test
    public void positionsMapToTilesOfGroupsInBothModes() {
        // Position 6 is expected at tile index 1 of group 1 in four-tile mode (positions 5 to 8)
        // and at tile index 1 of group 2 in two-tile mode (positions 5 and 6).
        int six = camera("Six", "six.mp4", 6);
        // The array receives the camera id on each tile of the group, 0 where a tile is empty, so
        // its length matches the tiles per group.
        int[] added = new int[4];
        ArrayList<CameraInfo> group1 = db.getListCameraInfoViewMode4(1, added);
        assertArrayEquals(new int[]{0, six, 0, 0}, added);
        // An empty tile is expected to give a null entry in the returned list.
        assertNull(group1.get(0));
        assertEquals("Six", group1.get(1).NAME);
        assertEquals(1, group1.get(1).BRAND.id);
        int[] added2 = new int[2];
        assertEquals("Six", db.getListCameraInfoViewMode2(2, added2).get(1).NAME);
        assertArrayEquals(new int[]{0, six}, added2);
        // Group 0 holds only empty positions, so reusing added2 checks that every slot is
        // overwritten, clearing the id left from group 2.
        db.getListCameraInfoViewMode2(0, added2);
        assertArrayEquals(new int[]{0, 0}, added2);
    }

    @Test
    public void feedsInsertUpdateAndEmpty() {
        int one = camera("One", "one.mp4", 0), two = camera("Two", "two.mp4", 0);
        assertFalse(db.is_have_feeds(3));
        db.insert_show_camera(3, one);
        assertTrue(db.is_have_feeds(3));
        assertTrue(db.is_added(one));
        assertFalse(db.is_added_all(db.get_short_list_camera()));
        db.update_show_camera(3, two);
        assertFalse(db.is_added(one));
        assertTrue(db.is_added(two));
        // Emptying with id 0 keeps the position's row, so is_have_feeds stays true while the
        // camera no longer counts as added.
        db.update_show_camera(3, 0);
        assertTrue(db.is_have_feeds(3));
        assertFalse(db.is_added(two));
    }

    @Test
    public void firstGroupAndLastPositionFollowTheShownCameras() {
        assertEquals(0, Utils.dbHelper.get_first_group());
        assertEquals(0, db.get_last_id_camera_view());
        camera("Nine", "nine.mp4", 9);
        camera("Six", "six.mp4", 6);
        // The empty entry at position 2 must not count: the first group stays the one holding
        // position 6.
        db.insert_show_camera(2, 0);
        assertEquals(1, Utils.dbHelper.get_first_group());
        assertEquals(9, db.get_last_id_camera_view());
        // MODE is switched directly on Utils; in two-tile mode position 6 lies in group 2.
        Utils.MODE = Utils.MODE2;
        assertEquals(2, Utils.dbHelper.get_first_group());
        // After position 9 is emptied, the last position falls back to 6, so only positions with a
        // camera count.
        db.update_show_camera(9, 0);
        assertEquals(6, db.get_last_id_camera_view());
    }

    @Test
    public void theSavedThumbnailNameIsReadBackByTheListView() {
        int id = camera("Thumb", "thumb.mp4", 0);
        Bitmap bm = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.MAGENTA);
        db.update_thumb(id, BitmapUtils.save_camera_thumb(bm));
        CameraInfo info = new CameraInfo(id);
        assertEquals(db.get_thumb(id), info.THUMB);
        // The thumbnail is expected at half the saved width, 320 to 160.
        CameraImageView view = new CameraImageViewFFmpeg(RuntimeEnvironment.getApplication(), info, null, 0, 0, 4);
        view.finish_list();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(160, shown.getWidth());
        int pixel = shown.getPixel(80, 60);
        // Colour ranges rather than exact magenta allow for drift from saving and scaling.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) > 200);
    }
}
