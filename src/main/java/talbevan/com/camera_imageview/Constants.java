package talbevan.com.camera_imageview;

public class Constants {
    // lock for writing the last image of a camera
    public static final Object LAST_IMAGE_LOCK = new Object();
}
