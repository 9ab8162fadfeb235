/*
 * A synchronized map from key to bitmap; a missing key gives null.
 */
package talbevan.com.cachebitmap;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

// The last frame of each camera view, by key.
public class MemoryCache {
    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public synchronized Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public synchronized void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    /**
     * Delegates, so writes through either name share the same lock.
     */
    public void put(String key, Bitmap bitmap) {
        putBitmap(key, bitmap);
    }
}
