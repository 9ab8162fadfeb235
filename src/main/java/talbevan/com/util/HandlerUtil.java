/*
 * Sends Handler messages: a bare what code, or a message whose Bundle holds one boolean under
 * "value" or one string under "text", the keys the receiving handler must read.
 */
package talbevan.com.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class HandlerUtil {

    public static void sendMessage(Handler handler, int what) {
        handler.sendEmptyMessage(what);
    }

    public static void sendBooleanMessage(Handler handler, boolean value, int what) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("value", value);
        send(handler, bundle, what);
    }

    public static void sendStringMessage(Handler handler, String text, int what) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        send(handler, bundle, what);
    }

    private static void send(Handler handler, Bundle bundle, int what) {
        // obtainMessage takes a pooled Message already targeted at this handler, so sendMessage
        // delivers it on that handler's thread.
        Message msg = handler.obtainMessage(what);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
