/*
 * Builds the stream view for a camera: each call returns a new CameraImageViewFFmpeg and passes
 * the handler, position, retry count and view mode through unchanged.
 */
package talbevan.com.camera_imageview;

import android.content.Context;
import android.os.Handler;

import talbevan.com.DVRMobilePort.SocketException;
import talbevan.com.camera_control.CameraInfo;

import java.io.IOException;

public class CameraFactory {

    // Every camera streams through FFmpeg.
    public static CameraImageView creat(Context context, CameraInfo cameraInfo, Handler handler, int position,
                                        int count_reconnect, int mode_view) throws IOException, SocketException {
        return new CameraImageViewFFmpeg(context, cameraInfo, handler, position, count_reconnect, mode_view);
    }
}
