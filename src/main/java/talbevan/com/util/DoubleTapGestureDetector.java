package talbevan.com.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

// Answers true for a double tap only.
public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }
}
