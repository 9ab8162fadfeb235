/*
 * Each getter returns an absolute path under the app's files directory and first creates that
 * folder and its parents; mkdirs' result is ignored, so a folder that could not be made still
 * yields its path. Utils.context must be set before any call.
 */
package talbevan.com.util;

import java.io.File;

// Folders of the app, made on demand under its files.
public class FileUtils {

    private static String folder(String name) {
        File folder = new File(Utils.context.getFilesDir(), name);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getFolderRootRecord() {
        return folder("Record");
    }

    public static String getFolderThumbVideos() {
        return folder("Record/Thumbs");
    }

    public static String getFolderSave() {
        return folder("Save");
    }

    public static String get_thumb_folder() {
        return folder("Thumbs");
    }

    // free space in MB
    public static long getAvailableSpace() {
        // Integer division truncates, so 1,572,864 usable bytes reads as 1 MB.
        return Utils.context.getFilesDir().getUsableSpace() / (1024 * 1024);
    }
}
