/*
 * Loads activity images (type 0) and place-type images (type 1) into ImageViews. display compares
 * the caller's version key with the one saved in SharedPreferences. A match tries the memory
 * cache, the string "null" shows a placeholder, and anything else or a cache miss queues an
 * ImageLoadTask on a single worker thread. That task gets a bitmap from the disk file or the API
 * through downloadImage, caches it in memory and posts an ImageDisplayTask to the main handler.
 * pendingViews holds each view's latest requested key, so results for a view that has moved on are
 * dropped.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.psapp_pbenicassim.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.config.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class PhotoLoader {
    MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let views that are no longer referenced drop out. The map is synchronized because
     * display writes it while isViewReused reads it from the worker and main threads.
     */
    private final Map<ImageView, String> pendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    LazyImageCache diskCache;
    ExecutorService executor;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper. The loader must
     * therefore be created on a thread that has one, normally the main thread, and display tasks
     * then run there.
     */
    Handler mainHandler = new Handler();
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private int placeholderResId;

    public int imageType;

    public PhotoLoader(Context context) {
        this.context = context;
        diskCache = new LazyImageCache(context);
        prefs = this.context.getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // One worker thread, so queued loads run one at a time in submit order.
        executor = Executors.newFixedThreadPool(1);
        placeholderResId = R.drawable.logo;
        clearCaches();
    }

    /**
     * Two-pass decode. The first pass reads only the dimensions; the second decodes pixels at a
     * power-of-two sample size. The file is opened twice because the first pass consumes its
     * stream. Any exception, such as a missing file, yields null.
     */
    private Bitmap decodeSampledFile(File temp){
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(temp);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            int scale = 1;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            final int REQUIRED_SIZE=85;
            // Halves while both halved sides stay at least 85. Example: 1000x600 becomes 500x300
            // (scale 2), then 250x150 (scale 4). The next halving would give a height of 75, so
            // the loop stops and the bitmap decodes at about 250x150.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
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
     * Returns the image from the disk cache or, if it is not there, downloads it, stores it on disk
     * and returns it. Returns null if an error occurs.
     *
     * @param imageIdentifier The id of the image to load.
     * @param progressBar     Shown while the image is downloaded; may be null.
     * @param type            0 for an activity image, 1 for a place type image.
     */
    private Bitmap downloadImage( final String imageIdentifier,String idInstalacion, String idCache, String idCachePref,
                                  final ProgressBar progressBar,int type){
        File temp = null;
        String keyName = "";
        switch (type) {
            case 0:
                keyName = "Imagen";
                break;
            case 1:
                keyName = "ImagenPlaza";
                break;
        }

        temp = diskCache.fileFor(keyName+ idInstalacion + imageIdentifier);
        // A disk hit skips the network. A file that exists but does not decode falls through to a
        // fresh download.
        if (temp.exists()) {

            Bitmap b = decodeSampledFile(temp);
            if(b!=null)
            return b;
        }

        try{
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressBar!=null)
                        progressBar.setVisibility(View.VISIBLE);
                }
            });
            BasicHttpParams httpParameters = new BasicHttpParams();
            // 200000 ms, so connecting and reading may each wait up to 200 seconds.
            HttpConnectionParams.setConnectionTimeout( httpParameters, 200000 );
            HttpConnectionParams.setSoTimeout( httpParameters, 200000 );
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            String url = null;

            switch (type){
                case 0 :
                     url = "https://"+context.getString(R.string.url_api)+context.getString(R.string.ruta_generica)+"ActividadesColectivas/GetImagenActividadColectiva?id=" +
                             imageIdentifier+"&idInstalacion="+idInstalacion;
                    break;
                case 1 :
                     url = "https://"+context.getString(R.string.url_api)+context.getString(R.string.ruta_generica)+"ActividadesColectivas/GetImagenTipoDePlaza?id=" +
                            imageIdentifier+"&idInstalacion="+idInstalacion;
                    break;
            }

            HttpGet get = new HttpGet(url);
            BasicResponseHandler handler = new BasicResponseHandler();

            temp = diskCache.fileFor(keyName+idInstalacion + imageIdentifier);
            // BasicResponseHandler returns the body as a string and throws HttpResponseException
            // for statuses of 300 and above. That exception lands in the catch and yields null.
            String json = FirebasePerfHttpClient.execute(client, get, handler);
            // The body is a JSON string literal holding base64. An empty body or the literal
            // "ERROR" writes nothing; the final decode then returns whatever is on disk, or null
            // if there is no file.
            if(json != null && !json.equalsIgnoreCase("")&&!json.equalsIgnoreCase("\"ERROR\"")){
                // Strips the first and last characters, the quotes: a body of "abc" with its
                // quotes leaves abc.
                String afterOpeningQuote = json.substring(1);
                String base64Image = afterOpeningQuote.substring(0 , afterOpeningQuote.length() - 1);
                final byte[] imageAsBytes = Base64.decode(base64Image , Base64.DEFAULT);
                final Bitmap b = BitmapFactory.decodeByteArray(imageAsBytes, 0 , imageAsBytes.length);


                //CONVERSION A PNG POR SI NO ES PNG Y LO GUARDAMOS EN SCID
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                // Re-encodes as PNG so every disk file has one format. PNG is lossless, so the
                // quality value 0 is ignored.
                b.compress(Bitmap.CompressFormat.PNG, 0, outstr);
                byte[] pngBytes = outstr.toByteArray();

                ByteArrayInputStream inputStream = new ByteArrayInputStream(pngBytes);

                OutputStream os =new FileOutputStream(temp);
                ImageUtils.copyStream(inputStream, os);

                // The caller's version key is saved under the same name as the disk file. display
                // and ImageLoadTask later compare against this value.
                switch (type) {
                    case 0:
                        prefsEditor.putString("Imagen" + idInstalacion + imageIdentifier, idCache);
                        break;
                    case 1:
                        prefsEditor.putString("ImagenPlaza" + idInstalacion + imageIdentifier, idCache);
                        break;
                }
                prefsEditor.commit();
                os.close();
            }
            return decodeSampledFile(temp);
        }catch(Throwable ex){
            ex.printStackTrace();
            // On OutOfMemoryError the memory cache is emptied to free bitmaps before returning
            // null.
            if(ex instanceof OutOfMemoryError)
                memoryCache.clear();
            return null;
        }
    }

    /**
     * Request for the queue
     */
    private class ImageRequest {
        public String id;
        public ImageView view;
        public String idInstalacion;
        public ProgressBar progressBar;
        /**
         * key is the caller's version key; mode is the image type captured when the request was
         * built.
         */
        public String key;
        public int mode;

        public ImageRequest(String id, String idInstalacion, ImageView view, ProgressBar progressBar, String key, int mode) {
            this.id = id;
            this.view = view;
            this.idInstalacion = idInstalacion;
            this.progressBar = progressBar;
            this.key = key;
            this.mode = mode;
        }
    }

    private void submitLoad(String id, String idInstalacion, ImageView imageView, ProgressBar progressBar, String key) {
        ImageRequest imagePhotoToLoad = new ImageRequest(id, idInstalacion,imageView, progressBar, key,imageType);
        executor.submit(new ImageLoadTask(imagePhotoToLoad));
    }

    public void display(final String id, final String idInstalacion, final ImageView imageView, final ProgressBar progressBar, final String imagenKey, int mode, int placeholderResId) {
        // This replaces the field, so later loadImage calls reuse the last placeholder passed
        // here.
        this.placeholderResId = placeholderResId;
        String photoActualKey = null;
        String keyName = "";


        Bitmap bmp = null;


        // For a mode other than 0 or 1, photoActualKey stays null, so the version match below
        // fails and keyName is empty.
        switch (mode){
            case 0 :
                photoActualKey = prefs.getString("Imagen" + idInstalacion + id , "0");
                keyName = "Imagen";
                break;
            case 1 :
                photoActualKey = prefs.getString("ImagenPlaza" + idInstalacion + id , "0");
                keyName = "ImagenPlaza";
                break;
        }

        // Recorded before any branch, so isViewReused drops a result still in flight for this
        // view's previous image.
        pendingViews.put(imageView, keyName+idInstalacion + id);
        // submitLoad copies this field into the request, so the worker uses the mode of its own call.
        imageType = mode;
        // Example: prefs holds "v5" under "Imagen" + "3" + "12" and the caller passes "v5", so the
        // memory cache is tried. A miss falls through to a queued load.
        if(imagenKey.equalsIgnoreCase(photoActualKey)){
            bmp = memoryCache.get(keyName+idInstalacion + id);
        } else if (imagenKey.equalsIgnoreCase("null")) {
            Glide.with(context).load(this.placeholderResId).apply(RequestOptions.noTransformation()).into(imageView);


            return;
        }
        if (bmp != null){
            Glide.with(context).load(bmp).apply(RequestOptions.noTransformation()).into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
        else{
            submitLoad(id, idInstalacion, imageView, progressBar, imagenKey);
        }
    }

    public void clearCaches(){
        memoryCache.clear();
        diskCache.clear();
    }

    /**
     * Shows the loaded bitmap on the ui when done
     */
    class ImageDisplayTask implements Runnable {
        Bitmap bmp;
        ImageRequest imagePhotoToLoad;

        public ImageDisplayTask(Bitmap bmp, ImageRequest p){
            this.bmp = bmp;
            imagePhotoToLoad = p;
        }

        /**
         * The progress bar is hidden even when the activity is finishing, or the view has been
         * given another image meanwhile, and no image gets set.
         */
        public void run(){
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    if(imagePhotoToLoad.progressBar!=null)
                        imagePhotoToLoad.progressBar.setVisibility(View.GONE);
                }
            });


            // This runs on the main thread through mainHandler, so the runOnUiThread call above
            // has already hidden the bar before this check.
            if(context==null||((Activity)context).isFinishing()||isViewReused(imagePhotoToLoad)){
                return;
            }

            try{
                if(bmp!=null) {
                    imagePhotoToLoad.view.setVisibility(View.VISIBLE);
                    imagePhotoToLoad.view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    Glide.with(context.getApplicationContext()).load(bmp).apply(RequestOptions.noTransformation()).into(imagePhotoToLoad.view);
                }else {
                    // A null bitmap from a failed download still replaces the view's image, using
                    // the bitmap ImageUtils builds here.
                    Bitmap emptyImg = ImageUtils.drawableToBitmap(ImageUtils.loadDrawableById(0, context.getResources(), context));
                    Glide.with(context.getApplicationContext()).load(emptyImg).apply(RequestOptions.noTransformation()).into(imagePhotoToLoad.view);
                }
            } catch(Exception e){
                android.util.Log.e("GLIDE", e.getMessage());
            }
        }
    }

    /**
     * Returns true when the view has no recorded key or its key differs from the request's key
     * (type prefix, installation id and image id, as display records it).
     */
    boolean isViewReused(ImageRequest photoToLoad) {
        String tag = pendingViews.get(photoToLoad.view);
        // Example: mode 1, installation "3", id "12" expects "ImagenPlaza312". Any mode other than
        // 1 uses the "Imagen" prefix.
        if(tag ==null || !tag.equals((photoToLoad.mode == 1 ? "ImagenPlaza" : "Imagen") + photoToLoad.idInstalacion + photoToLoad.id))
            return true;
        return false;
    }

    /**
     * The task for the queue
     */
    class ImageLoadTask implements Runnable {

        ImageRequest imagePhotoToLoad;

        ImageLoadTask(ImageRequest i) {
            imagePhotoToLoad = i;
        }

        public void run() {
            try{
                String keyName = "Imagen";
                String photoActualKey = prefs.getString((imagePhotoToLoad.mode == 1 ? "ImagenPlaza" : "Imagen") + imagePhotoToLoad.idInstalacion + imagePhotoToLoad.id , "0");
                // Skips the load only when the saved version already matches and the view has
                // moved on. A version mismatch proceeds even for a reused view, and a current
                // version proceeds while the view still wants it.
                if(photoActualKey.equalsIgnoreCase(imagePhotoToLoad.key)
                        && isViewReused(imagePhotoToLoad))
                    return;
                // The caller's key is passed as the value that downloadImage saves on success.
                Bitmap bmp = downloadImage(imagePhotoToLoad.id, imagePhotoToLoad.idInstalacion , imagePhotoToLoad.key, photoActualKey, imagePhotoToLoad.progressBar, imagePhotoToLoad.mode);
                keyName = "";
                switch (imagePhotoToLoad.mode) {
                    case 0:
                        keyName = "Imagen";
                        break;
                    case 1:
                        keyName = "ImagenPlaza";
                        break;
                }
                // bmp can be null here when loading failed. It is cached under the same key that
                // display looks up.
                memoryCache.put(keyName+imagePhotoToLoad.idInstalacion + imagePhotoToLoad.id, bmp);
                ImageDisplayTask display = new ImageDisplayTask(bmp, imagePhotoToLoad);
                // The view is touched only on the handler's thread, where ImageDisplayTask
                // rechecks isViewReused.
                mainHandler.post(display);
            } catch(Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Integer wrapper over display that keeps the placeholder currently stored in the field.
     */
    public void loadImage(int id, int idInstalacion, ImageView imageView, ProgressBar progressBar, String key, int imageType) {
        display(Integer.toString(id) , Integer.toString(idInstalacion) , imageView , progressBar , key , imageType , placeholderResId);
    }

}
