/*
 * Holds one camera row's fields. The empty constructor keeps the defaults for a form; the id
 * constructor fills them through load_camera.
 */
package talbevan.com.camera_control;

import talbevan.com.Object.Brand;
import talbevan.com.util.Utils;

public class CameraInfo {
    public int ID;
    public String NAME = "";
    public String RTSP_URL = "";
    public Brand BRAND;
    public int MIRROR;
    public int INVERT_IMAGE;
    public int AUTO_FULL_MODE;
    public String THUMB = "";
    public int AUDIO_ID;

    public CameraInfo() {
    }

    // loads the camera's row
    public CameraInfo(int id) {
        ID = id;
        Utils.dbHelperCameraList.load_camera(this);
    }
}
