package app.net;

import android.content.Context;

import java.io.File;

/**
 * Image files kept in the app's cache folder, one file per key.
 */
public class LazyImageCache {

    /**
     * Files live in their own subfolder of the system cache folder, which the platform may empty
     * when storage runs low.
     */
    private final File cacheDir;

    public LazyImageCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "imagenes");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * The file for the key; it may not exist yet. The key's hash names it, so any key is a valid
     * file name.
     */
    public File fileFor(String key) {
        // Equal keys always give the same file. A null key throws NullPointerException.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    public void clear() {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }
}
