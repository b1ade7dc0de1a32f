package app.net;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by key, least recently used first out once their bytes pass a quarter of
 * the heap. Safe to use from the loaders' worker threads and the UI thread at once.
 */
public class MemoryCache {

    /**
     * The third argument, true, keeps the map in access order, so iteration starts at the least
     * recently used entry. The eviction loop in put relies on this.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    /**
     * Holds the total bytes of the stored bitmaps. It only changes while holding the map's lock.
     */
    private long size = 0;
    /**
     * For example, a 256 MB heap gives a 64 MB limit.
     */
    private final long limit = Runtime.getRuntime().maxMemory() / 4;

    /**
     * Returns null when nothing is stored under the key.
     */
    public Bitmap get(String id) {
        // In access order, even a get moves the entry to the end. The synchronized wrapper guards
        // that change.
        return cache.get(id);
    }

    /**
     * A null bitmap is not stored.
     */
    public void put(String id, Bitmap bitmap) {
        if (bitmap == null)
            return;
        synchronized (cache) {
            // Replacing a key first takes off the old bitmap's bytes, so they are not counted
            // twice.
            if (cache.containsKey(id))
                size -= sizeOf(cache.get(id));
            cache.put(id, bitmap);
            size += sizeOf(bitmap);
            // Eviction starts at the oldest entry. A bitmap larger than the whole limit empties
            // the cache, including itself.
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
            while (size > limit && iter.hasNext()) {
                size -= sizeOf(iter.next().getValue());
                iter.remove();
            }
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
            size = 0;
        }
    }

    private long sizeOf(Bitmap bitmap) {
        // The long cast keeps a large bitmap's byte count from overflowing int.
        return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
