/*
 * Writes bitmaps as JPEG files: each public method goes through save_jpeg and differs only in the
 * path it builds and the quality, 80, or 95 for email images. A null or recycled bitmap, a file
 * that cannot be opened or a failed compress yields false, and only save_camera_thumb acts on
 * that.
 */
package talbevan.com.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static boolean save_jpeg(String path, Bitmap bm, int quality) {
        if (bm == null || bm.isRecycled()) {
            return false;
        }
        // try-with-resources closes the stream on every path, also when compress returns false.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Utils.Log("BitmapUtils", "cannot save " + path);
            return false;
        }
    }

    public static void save_last_image(String path, Bitmap bm) {
        save_jpeg(path, bm, 80);
    }

    public static void save_image_for_record(String path, Bitmap bm) {
        save_jpeg(path, bm, 80);
    }

    public static void save_image_for_email(String path, Bitmap bm) {
        save_jpeg(path, bm, 95);
    }

    // bm is null when no thumbnail could be made from the video
    public static void save_video_thumb(Bitmap bm, String path) {
        // path arrives without an extension, so "clip" is saved as "clip.jpg"; a null bm returns
        // before any file is opened.
        save_jpeg(path + ".jpg", bm, 80);
    }

    // Saves the camera's thumbnail as FileUtils.get_thumb_folder()/NAME.jpg and returns NAME.
    public static String save_camera_thumb(Bitmap bm) {
        String name = "thumb_" + System.currentTimeMillis();
        // The bitmap is scaled to 160x120 whatever its aspect ratio; on failure an empty name is
        // returned, so no caller keeps a name with no file behind it.
        if (!save_jpeg(FileUtils.get_thumb_folder() + "/" + name + ".jpg",
                Bitmap.createScaledBitmap(bm, 160, 120, true), 80)) {
            return "";
        }
        return name;
    }
}
