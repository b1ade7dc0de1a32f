/*
 * Loads staff portraits into ImageViews with a circular crop and cross-fade. loadStaffImage tags
 * the view with installation id plus staff id and shows a memory-cached bitmap at once; otherwise
 * it queues a MonitorLoadTask on a five-thread pool. That task gets the bitmap from the disk file
 * or the staff endpoint through downloadStaffImage, caches it in memory and posts a
 * MonitorDisplayTask to the main handler. The display task draws the bitmap only if the view's tag
 * still matches. After a download, the saved preference value is the UTC time of storage, not the
 * caller's key.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.psapp_pbenicassim.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import app.config.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

public class ThumbnailLoader {
    MemoryCache memoryCache = new MemoryCache();
    private final Map<ImageView, String> pendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    LazyImageCache diskCache;
    ExecutorService executor;
    /**
     * Bound to the constructing thread's Looper, so the loader must be built on a Looper thread,
     * normally the main one.
     */
    Handler mainHandler = new Handler();
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public ThumbnailLoader(Context context) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.context = context;
        diskCache = new LazyImageCache(context);
        prefs = this.context.getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Up to five downloads run in parallel, so results can arrive out of request order. The
        // tag check in MonitorDisplayTask keeps only each view's latest request.
        executor = Executors.newFixedThreadPool(5);
        clearCaches();
    }

    /**
     * Two-pass sampled decode: sides are halved while both halves stay at least 85. For example,
     * 400x400 decodes at scale 4 to about 100x100. Any exception yields null.
     */
    private Bitmap decodeSampledFile(File temp) {
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(temp);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            int scale = 1;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            final int REQUIRED_SIZE = 85;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream pixelStream = new FileInputStream(temp);
            Bitmap b = BitmapFactory.decodeStream(pixelStream, null, o2);
            pixelStream.close();
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns the staff member's image from the disk cache or, if it is not there, downloads it,
     * stores it on disk and returns it. Returns null if an error occurs.
     *
     * @param imageIdentifier The id of the staff member.
     * @param idInstalacion   The id of the installation.
     */

    private Bitmap downloadStaffImage(final String imageIdentifier, String idInstalacion, String imagenKey, String photoActualKey) {
        // The disk file and the preference key share the name ImagenMonitor + installation + staff
        // id, e.g. ImagenMonitor312 for installation 3 and staff 12. An existing file that decodes
        // skips the network.
        File temp = diskCache.fileFor("ImagenMonitor" + idInstalacion + imageIdentifier);

        if (temp.exists()) {

            Bitmap b = decodeSampledFile(temp);
            if (b != null)
                return b;
        }

        try {
            String monitorUrl = "https://" + context.getString(R.string.url_apibase) +  "/api/staff/basicdata/" + imageIdentifier + "?installationid=" + idInstalacion;
            // A local UTC formatter; the saved value is the save time in the yyyy-MM-dd'T'HH:mm:ss
            // pattern, in UTC.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = new Date();

            String monitorStr = ApiClient.getRequest(monitorUrl);

            // An empty body or the text "null" saves nothing. The final decode then returns null
            // unless a file is already on disk.
            if (monitorStr != null && !monitorStr.equalsIgnoreCase("") && !monitorStr.equalsIgnoreCase("null")) {
                // The response is a JSON object whose imagen field holds base64 image data. A
                // missing field throws JSONException, which the catch below turns into a null
                // result.
                final byte[] imageAsBytes = Base64.decode(new JSONObject(monitorStr).getString("imagen"), Base64.DEFAULT);
                final Bitmap b = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);


                //CONVERSION A PNG POR SI NO ES PNG Y LO GUARDAMOS EN SCID
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                // PNG is lossless, so quality 0 is ignored, and the file always holds PNG.
                b.compress(Bitmap.CompressFormat.PNG, 0, outstr);
                byte[] pngBytes = outstr.toByteArray();

                ByteArrayInputStream inputStream = new ByteArrayInputStream(pngBytes);

                OutputStream os = new FileOutputStream(temp);
                ImageUtils.copyStream(inputStream, os);

                // commit writes synchronously, so the timestamp is saved before the worker
                // returns.
                prefsEditor.putString("ImagenMonitor" + idInstalacion + imageIdentifier, simpleDateFormat.format(date));
                prefsEditor.commit();

                os.flush();
                os.close();
                outstr.flush();
                outstr.close();
                inputStream.close();


            }
            return decodeSampledFile(temp);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // On OutOfMemoryError the memory cache is emptied to free bitmaps.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
            if(ex instanceof  HttpResponseException){
                return downloadStaffImage(imageIdentifier,idInstalacion,imagenKey,photoActualKey);
            }
            return null;
        }
    }

    /**
     * Request for the queue
     */
    private class MonitorImageRequest {
        public String id;
        public ImageView view;
        public String installationId;
        /**
         * key is the caller's value, passed to downloadStaffImage unchanged.
         */
        public String key;

        public MonitorImageRequest(String id, String installationId, ImageView view, String key) {
            this.id = id;
            this.installationId = installationId;
            this.view = view;
            this.key = key;
        }
    }

    private void submitMonitorLoad(String id, String idInstalacion, ImageView imageView, String key) {
        MonitorImageRequest imagePhotoToLoad = new MonitorImageRequest(id, idInstalacion, imageView, key);
        executor.submit(new MonitorLoadTask(imagePhotoToLoad));
    }


    /**
     * No version check: a memory hit is shown whatever key is passed. The view's tag has no
     * prefix, e.g. "312" for installation 3 and staff 12. It is set first so that a load still in
     * flight for the previous staff member is not drawn.
     */
    public void loadStaffImage(int id, int idInstalacion, ImageView imageView, String key) {

        pendingViews.put(imageView, Integer.toString(idInstalacion) + id);

        Bitmap bmp = null;

        bmp = memoryCache.get("ImagenMonitor" + idInstalacion + id);

        if (bmp != null) {
            imageView.setVisibility(View.VISIBLE);
            Glide.with(context).load(bmp).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
        } else {
            submitMonitorLoad(Integer.toString(id), Integer.toString(idInstalacion), imageView, key);
        }
    }


    public void clearCaches() {
        memoryCache.clear();
        diskCache.clear();
    }


    /**
     * The task for the queue
     */
    class MonitorLoadTask implements Runnable {

        MonitorImageRequest imagePhotoToLoad;

        MonitorLoadTask(MonitorImageRequest i) {
            imagePhotoToLoad = i;
        }

        public void run() {
            try {
                // The saved timestamp, or "0" when none exists, is read and handed to
                // downloadStaffImage.
                String photoActualKey = prefs.getString("ImagenMonitor" + imagePhotoToLoad.installationId + imagePhotoToLoad.id, "0");
                Bitmap bmp = downloadStaffImage(imagePhotoToLoad.id, imagePhotoToLoad.installationId, imagePhotoToLoad.key, photoActualKey);
                // bmp can be null after a failure. It is cached under the key that loadStaffImage
                // looks up.
                memoryCache.put("ImagenMonitor" + imagePhotoToLoad.installationId + imagePhotoToLoad.id, bmp);
                MonitorDisplayTask display = new MonitorDisplayTask(bmp, imagePhotoToLoad);
                mainHandler.post(display);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows the loaded bitmap on the ui when done
     */
    class MonitorDisplayTask implements Runnable {
        Bitmap bmp;
        MonitorImageRequest imagePhotoToLoad;

        public MonitorDisplayTask(Bitmap bmp, MonitorImageRequest p) {
            this.bmp = bmp;
            imagePhotoToLoad = p;
        }

        public void run() {

            // Nothing is shown when the activity is finishing, the bitmap is null or the view has
            // been given another staff member meanwhile, so a failed or stale load leaves the view
            // as it was.
            if (context == null || ((Activity) context).isFinishing() || bmp == null
                    || !(imagePhotoToLoad.installationId + imagePhotoToLoad.id).equals(pendingViews.get(imagePhotoToLoad.view)))
                return;
            imagePhotoToLoad.view.setVisibility(View.VISIBLE);

            // Same circle crop and cross-fade as the cache-hit path in loadStaffImage, so both
            // paths look alike.
            Glide.with(context).load(bmp).apply(RequestOptions.circleCropTransform()).
                    transition(DrawableTransitionOptions.withCrossFade()).into(imagePhotoToLoad.view);
        }
    }

}
