/*
 * Caches downloaded images and translation files in the app's private files directory and reads
 * them back, falling back to bundled resources when a cached file is missing or unreadable. Each
 * image has one integer id, and its range picks the name table: 0-89 for image names, 90-99 for
 * partner names and 100-149 for menu image names. saveImage writes a file under that name and
 * loadDrawableById reads it back, while ensureCachedFiles marks entries in AppState.config with
 * "0" when their files have gone. saveText stores translation files, loadTranslations parses them
 * into a key-to-text map, and getLocalizedText or getFallbackText look up keys in that map. The
 * rest are independent helpers for keystore setup, device and permission checks, drawable
 * conversion and small string tasks.
 */
package app.config;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.psapp_pbenicassim.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class ImageUtils {

    /**
     * Returns the ResourceNames array itself, not a copy, so writing into it changes every later
     * lookup. Position i names the file for id 100 + i in saveImage and loadDrawableById, and the
     * entry at index i of the icons list in ensureCachedFiles.
     */
    public static String[] getMenuImageNames() {
        return ResourceNames.MENU_KEYS;
    }

    /**
     * Position i names the file for ids 0-89 and matches index i of the images list in
     * AppState.config.
     */
    public static String[] getImageFileNames() {
        return ResourceNames.IMAGE_NAMES;
    }

    /**
     * Position i names the file for ids 90-99 (id 93 maps to index 3) and matches index i of the
     * partners list.
     */
    public static String[] getPartnerFileNames() {
        return ResourceNames.PARTNER_NAMES;
    }

    /**
     * createKey stores the key under this alias and initCipher reads it back, so both must use the
     * same value.
     */
    static String keyAlias = "ProvisKey_FingerPrint";

    /**
     * Initialize the Cipher instance in encrypt mode with the key stored under keyAlias.
     *
     * @return {@code true} if initialization is successful, {@code false} otherwise.
     */
    public static boolean initCipher(Cipher cipher, KeyStore keyStore) {
        // Needs a key already created by createKey under keyAlias. If that entry is absent, getKey
        // returns null and init fails. Any failure, including one from an authentication
        // requirement, is caught and reported as false.
        try {
            // An AndroidKeyStore instance must be loaded before entries can be read; a null
            // parameter loads it with no password.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Generates a fresh AES key under keyAlias in AndroidKeyStore. It returns true only when
     * generation succeeds on API 23 or later. The key is restricted to CBC mode with PKCS7
     * padding, so the Cipher passed to initCipher must be created with that same transformation.
     */
    public static boolean createKey(KeyStore keyStore) {
        try {
            // Keys are only generated from API 23 on; on older devices this returns false without
            // touching the keystore.
            if (Build.VERSION.SDK_INT >= 23) {
                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder
                keyStore.load(null);
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require user authentication for every use of the key
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                // Generating again under the same alias replaces the earlier key, so anything
                // encrypted with the old key can no longer be decrypted.
                keyGenerator.generateKey();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the global "automatic date and time" setting. If the setting is absent, the default of
     * 0 makes this return false.
     */
    public static boolean isAutoTimeEnabled(Context mContext)
    {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * Asks the package manager for the Google Maps package. Only NameNotFoundException is caught,
     * so a package that is installed but disabled still counts as installed.
     */
    public static boolean isGoogleMapsInstalled(Context context)
    {
        try
        {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Returns true only when GoogleApiAvailability reports SUCCESS. Any other status, such as an
     * update being required, returns false, and so does an exception thrown by the check, because
     * result keeps its initial value.
     */
    public static boolean isPlayServicesAvailable(Activity context) {
        // Check that Google Play services is available
        boolean result = false;
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if(resultCode == ConnectionResult.SUCCESS){
                result = true;
            }
            else {
                result = false;
               }
        } catch(Exception e) {
        }
        return result;
    }

    /**
     * Compares each expected cached file with what is on disk. When a file is missing, the entry
     * at the same index in the matching AppState.config list is set to "0" and anyMissing is
     * raised. Each config list must be at least as long as its name array. Otherwise set throws,
     * the catch swallows it, and nothing is written back.
     */
    public static void ensureCachedFiles(Context ctx)
    {
        boolean anyMissing = false;
        try {
            ArrayList<String> imageData = AppState.config.getImages();
            ArrayList<String> partnerData = AppState.config.getPartners();
            ArrayList<String> languageData = AppState.config.getLanguages();
            ArrayList<String> iconData = AppState.config.getIcons();
            // Matches the directory that openFileOutput writes to in saveImage and saveText, so
            // the exists checks below look at the same files.
            String dirPath = ctx.getFilesDir().getAbsolutePath();

            // Reset the stored entry of every cached file that no longer exists
            for (int i=0;i < getImageFileNames().length;i++) {
                String fileName = getImageFileNames()[i];
                File checkFile = new File(dirPath + "/"+fileName);
                if (!checkFile.exists()) {
                    anyMissing = true;
                    imageData.set(i, "0");
                }
            }

            for (int i=0;i < getPartnerFileNames().length;i++) {
                String fileName = getPartnerFileNames()[i];
                File checkFile = new File(dirPath + "/"+fileName);
                if (!checkFile.exists()) {
                    anyMissing = true;
                    partnerData.set(i, "0");
                }
            }

            // Language entries are checked against MENU_FILES, the translation file names used by
            // saveText and loadTranslations, and not against the image name arrays.
            for (int i=0;i < ResourceNames.MENU_FILES.length;i++) {
                String fileName = ResourceNames.MENU_FILES[i];
                File checkFile = new File(dirPath + "/"+fileName);
                if (!checkFile.exists()) {
                    anyMissing = true;
                    languageData.set(i, "0");
                }
            }

            for (int i=0;i < getMenuImageNames().length;i++) {
                String fileName = getMenuImageNames()[i];
                File checkFile = new File(dirPath + "/"+fileName);
                if (!checkFile.exists()) {
                    anyMissing = true;
                    iconData.set(i, "0");
                }
            }

            // All four lists are saved together, and the config version is reset to "0", only if
            // at least one file was missing; when every file is present the config is left
            // untouched.
            if (anyMissing) {
                AppState.config.setImages(imageData);
                AppState.config.setPartners(partnerData);
                AppState.config.setLanguages(languageData);
                AppState.config.setIcons(iconData);
                AppState.config.setConfigVersion("0");
            }

        } catch (Exception ignored) {
        }
    }



    /**
     * The cast requires a BitmapDrawable; any other kind throws ClassCastException. Filtering is
     * off, so scaling picks the nearest pixel instead of blending. For example, a 100x100 image
     * scaled to 50x50 keeps every second pixel.
     */
    public static Drawable scaleDrawable(Drawable image, int scaleWidth, int scaleHeight, Context ctx) {
        Bitmap original = ((BitmapDrawable) image).getBitmap();
        Bitmap scaled = Bitmap.createScaledBitmap(original, scaleWidth, scaleHeight, false);
        return new BitmapDrawable(ctx.getResources(), scaled);
    }

    /**
     * Returns the existing bitmap when the drawable already has one, without copying it. Otherwise
     * it renders the drawable onto a new ARGB_8888 bitmap sized to its intrinsic dimensions.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            // Drawables without an intrinsic size get a single pixel bitmap
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the whole canvas before draw, or a drawable with no preset bounds
        // would paint nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Multiplies by the display density. For example, 16 dp on a screen with density 2.0 gives
     * 32.0 px. The result is a float, so callers round it as needed.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Returns false only on API 23 or later, with a non-null context and a non-null array, when at
     * least one listed permission is not granted. In every other case, including an empty array,
     * it returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (permissions != null) {
                if (android.os.Build.VERSION.SDK_INT >= 23)
                {
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                        {
                            return false;
                        }

                    }
                }
            }
        }
        return true;
    }

    /**
     * The checks run in order and stop at the first failure: API level M or later, then
     * fingerprint hardware, then at least one enrolled fingerprint, then the USE_FINGERPRINT
     * permission. It returns true only if all four pass.
     */
    public static boolean isFingerprintReady(Context act)
    {
        // Must be above Android M first
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            FingerprintManagerCompat status = FingerprintManagerCompat.from(act);

            // Check if the hardware is present
            if(!status.isHardwareDetected()) {
                return false;
            }

            // Check that fingerprints are enrolled
            if(!status.hasEnrolledFingerprints()) {
                return false;
            } else {
                // Check the USE_FINGERPRINT permission
                int permissionState = ContextCompat.checkSelfPermission(act,"android.permission.USE_FINGERPRINT");
                if (permissionState== PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Turns a menu name into an id in the 100-149 menu image range and passes it to
     * loadDrawableById. For example, "reservas" gives 111, which reads menu image name index 11. A
     * name with no case keeps idx 0 and so loads image name index 0.
     */
    public static Drawable loadDrawableByName(String name, Resources res, Context ctx)
    {
        int idx=0;
        switch (name)
        {
            case "clases_colectivas":
                idx=105;
                break;
            case "acessos":
                idx=103;
                break;
            case "mi_cuenta":
                idx=107;
                break;
            case "noticias":
                idx=108;
                break;
            case "pagos":
                idx=109;
                break;
            case "rutinas":
                idx=120;
                break;
            case "reservas":
                idx=111;
                break;
            case "servicios":
                idx=112;
                break;
            case "partidos":
                idx=110;
                break;
            case "mis_notificaciones":
                // 130 is in the menu image range (index 30), and loadDrawableById's fallback maps
                // it to the logo drawable.
                idx=130;
                break;
            case "perfilpartidos":
                idx=121;
                break;
            case "compra_credito":
                idx=106;
                break;
            case "bonos":
                idx=104;
                break;
            case "qr_code":
                idx=122;
                break;
            case "articulos":
                idx=126;
                break;
            case "documentos":
                idx=127;
                break;
            case "ocupacion":
                idx=128;
                break;

        }
        return loadDrawableById (idx, res, ctx);
    }


    /**
     * Writes the text to the MENU_FILES entry at the given index, replacing any earlier content.
     * The text is written in the platform's default charset, while loadTranslations decodes it as
     * UTF-8. An index out of range or a write error is caught and returns false.
     */
    public static boolean saveText(String result, int index, Context ctx)
    {
        FileOutputStream outputStream;

        try {
            String fileName = ResourceNames.MENU_FILES[index];
            outputStream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
            streamWriter.write(result);
            // Closing the writer flushes its buffered characters into the file stream. Without it
            // the file could end up shorter than the text.
            streamWriter.close();
            outputStream.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes Base64 image data and stores it as a PNG under the file name chosen by the id. An
     * empty string or the text "KO" is rejected before any decoding. A negative id or an index
     * past the end of a name array throws; the second catch turns that into false.
     */
    public static boolean saveImage(String fileEncoded, int id, Context ctx)
    {
        String fileName;
        FileOutputStream outputStream;

        if (fileEncoded.length()==0 || "KO".equals(fileEncoded))
        {
            return false;
        }

        try {
            byte[] decodedString = Base64.decode(fileEncoded, Base64.DEFAULT);
            InputStream inputStream  = new ByteArrayInputStream(decodedString);
            // decodeStream returns null for bytes that are not an image. The compress call below
            // then throws, and this returns false.
            Bitmap bitmap  = BitmapFactory.decodeStream(inputStream);
            if (id < 90) { // 0-89
                fileName = getImageFileNames()[id];
            } else if (id < 100) { // 90-99
                fileName = getPartnerFileNames()[id - 90];
            } else if (id < 150) { // 100-149
                fileName = getMenuImageNames()[id - 100];
            } else {
                fileName = "PLACEHOLDER";
            }
            Log.println(Log.INFO,"T","Saving: "+fileName);
            outputStream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Re-encodes as PNG at quality 100. PNG is lossless and ignores the quality value, so
            // the cached file can differ in size from the downloaded data.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            inputStream.close();
            // The bitmap is recycled only after compress has finished reading its pixels.
            bitmap.recycle();

            outputStream.flush();
            outputStream.close();

        } catch (IOException e) {
            // Only I/O errors show their message to the user in a long toast. Every other failure
            // returns false silently.
            Toast aviso = Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG);
            aviso.show();
            return false;
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same id ranges as saveImage to find the cached file and decodes it. If anything
     * fails, it loads a bundled drawable chosen by id. The failures include a missing file,
     * undecodable bytes and an id outside the name arrays. For example, id 150 or above gives an
     * empty file name, the open fails, and the default case loads the logo.
     */
    public static Drawable loadDrawableById(int id,Resources res, Context ctx) {
        String fName;
        if (id < 90) { // 0-89
            fName = getImageFileNames()[id];
        } else if (id < 100) { // 90-99
            fName = getPartnerFileNames()[id - 90];
        } else if (id < 150) { // 100-149
            fName = getMenuImageNames()[id - 100];
        } else {
            fName = "";
        }
        Drawable draw;
        try { //cargar bitmap desde ficheros
            FileInputStream  inputStream=ctx.openFileInput(fName);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // Turns an undecodable file into an exception, so it takes the same bundled fallback
            // as a missing file.
            if (bitmap==null) throw new NullPointerException();
            draw = new BitmapDrawable(res, bitmap);
            inputStream.close();
        }catch (Exception e) {
            Log.println(Log.INFO,"T","Loading: "+id);
            int drw;
            // Several ids share one fallback. For example, 7, 8 and 9 all use fondo_menu2, and 110
            // and 121 both use partidos. Any id without a case, such as 21 or 95, gets the logo.
            switch (id) {
                case 130:
                case 0:
                    drw=R.drawable.logo;
                    break;
                case 1:
                    drw=R.drawable.fondo_menu4;
                    break;
                case 2:
                    drw=R.drawable.fondo_menu_src;
                    break;
                case 10:
                case 3:
                    drw=R.drawable.empty_drawable;
                    break;
                case 4:
                    drw=R.drawable.fondo_menu_center;
                    break;
                case 5:
                    drw=R.drawable.fondo_menu_micuenta_fondo;
                    break;
                case 6:
                    drw=R.drawable.fondo_menu_micuenta_src;
                    break;
                case 7:
                case 8:
                case 9:
                    drw=R.drawable.fondo_menu2;
                    break;
                case 11:
                case 12:
                case 19:
                case 20:
                    drw=R.drawable.fondo_reservas;
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    drw=R.drawable.fondo_credito;
                    break;
                case 100:
                    drw=R.drawable.icon_entrar_2;
                    break;
                case 101:
                    drw=R.drawable.icon_actividades_colectivas;
                    break;
                case 102:
                    drw=R.drawable.icon_cambiarcentro_2;
                    break;
                case 103: // acessos
                    drw=R.drawable.acessos;
                    break;
                case 104: // bonos
                    drw=R.drawable.bonos;
                    break;
                case 105: // clases_colectivas
                    drw=R.drawable.clases_colectivas;
                    break;
                case 106: // compra credito
                    drw=R.drawable.compra_credito;
                    break;
                case 107: // micuenta
                    drw=R.drawable.mi_cuenta;
                    break;
                case 108: // noticias
                    drw=R.drawable.noticias;
                    break;
                case 109: // pagos
                    drw=R.drawable.pagos;
                    break;
                case 110: // partidos
                case 121:
                    drw=R.drawable.partidos;
                    break;
                case 111: // reservas
                    drw=R.drawable.reservas;
                    break;
                case 112: // servicios
                    drw=R.drawable.servicios;
                    break;
                case 113: // arrow left white
                    drw=R.drawable.arrow_left_white;
                    break;
                case 114: // arrow right white
                    drw=R.drawable.arrow_right_white;
                    break;
                case 115: // Chekbox1
                    drw=R.drawable.chekbox;
                    break;
                case 116: // chekbox_checked
                    drw=R.drawable.chekbox_checked;
                    break;
                case 117: // filter
                    drw=R.drawable.filter;
                    break;
                case 118: // felcha derecha
                    drw=R.drawable.felcha_derecha;
                    break;
                case 119: // marcador
                    drw=R.drawable.marcador;
                    break;
                case 120: // Rutinas
                    drw=R.drawable.rutinas;
                    break;
                case 122: // QR Code
                    drw=R.drawable.qr_code;
                    break;
                case 128: // Ocupacion
                    drw=R.drawable.ocupacion;
                    break;
                case 126: // Articulos
                    drw=R.drawable.articulos;
                    break;
                case 127: // Documentos
                    drw=R.drawable.documentos;
                    break;
                case 129: // marcador lista espera
                    drw=R.drawable.marcador_lista_espera;
                    break;
                default:
                    drw=R.drawable.logo;
                    break;
            }

            // decodeResource gives a Bitmap. Wrapping it with res lets the drawable use that
            // resource set's display density.
            draw = new BitmapDrawable(res, BitmapFactory.decodeResource(res, drw));
        }
        return draw;
    }

    /**
     * Reads the translation file at fileIndex and returns the string pairs for one language. The
     * language is the device language when the file has it, and "es" otherwise. A read error, text
     * with no braces, invalid JSON or a missing "es" entry all return null; none of them return an
     * empty map.
     */
    public static HashMap<String, String> loadTranslations(int fileIndex, Context ctx){
        String file = ResourceNames.MENU_FILES[fileIndex];
        HashMap<String, String> textos = new HashMap<String, String>();
        String result="";
        try {
            FileInputStream fis = ctx.openFileInput(file);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            // The bytes are decoded as UTF-8 whatever charset saveText used to write them.
            result = new String(buffer, "UTF-8");
        } catch (IOException ioException) {
            return null;
        }
        JSONObject jObject;
        String trimmed;
        int start,end;
        try {
            // Anything before the first "{" or after the last "}" is ignored. For example,
            // "xx{\"es\":{\"k\":\"v\"}}yy" parses as the inner object. Text with no "{" gives
            // start -1, substring throws, and the method returns null.
            start=result.indexOf("{");
            end=result.lastIndexOf("}");
            trimmed = result.substring(start,end+1);
            jObject = new JSONObject(trimmed);
            // Only the first two letters of the language code are used. For example, an English
            // locale looks up "en"; if the file has no "en" key, the "es" entry is used.
            String lang = Locale.getDefault().getLanguage().substring(0,2);
            if (!jObject.has(lang)) lang = "es";
            JSONObject jObject2 = jObject.getJSONObject(lang);
            Iterator<String> iter = jObject2.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // getString converts non-string JSON values to text, so numbers and booleans are
                // stored as strings too.
                textos.put(key, jObject2.getString(key));
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return null;
        }
        return textos;
    }

    /**
     * Replaces only vowels with an acute accent, in both cases. For example, "Información" becomes
     * "Informacion", while ñ and ü stay unchanged.
     */
    public static String removeAccents(String input) {
        return input
                .replace("á", "a").replace("Á", "A")
                .replace("é", "e").replace("É", "E")
                .replace("í", "i").replace("Í", "I")
                .replace("ó", "o").replace("Ó", "O")
                .replace("ú", "u").replace("Ú", "U");
    }

    /**
     * A non-null entry in textos wins. Otherwise the key is matched against built-in Spanish
     * texts, and unknown keys return null. It needs no Context, so it also works where string
     * resources are not available.
     */
    public static String getFallbackText(String stext, HashMap<String, String> textos){
            String ret;
        try {
            if (textos != null) {
                if (textos.get(stext) != null) {
                    String trs = textos.get(stext);
                    // The stored text is turned into bytes with ISO-8859-1 and rebuilt with the
                    // platform's default charset before it is returned.
                    ret = new String(trs.getBytes(StandardCharsets.ISO_8859_1));
                    return ret;
                }
            }
        } catch (Exception ignored) {}
        switch (stext) {
            case "02001005":
                ret = "Darme de alta en el centro";
                break;
            case "02001004":
                ret = "Entrar";
                break;
            case "02001001":
                ret = "Contraseña";
                break;
            case "02001008":
                ret = "Login erróneo";
                break;
            case "02001009":
                ret = "No se ha encontrado ningún usuario con los datos introducidos";
                break;
            case "02001003":
                ret = "He olvidado mi contraseña";
                break;
            case "02001000":
                ret = "DNI/NIF o Email";
                break;
            case "02001002":
                ret = "Recordar";
                break;
            case "02000000":
                ret = "Entrar";
                break;
            case "02000002":
                // The trailing newline is part of the returned text, so this label always takes
                // two lines.
                ret = "Centros"+"\n";
                break;
            case "02000001":
                ret = "Actividades"+"\n"+"Colectivas";
                break;
            case "02002009":
                ret = "Partidos";
                break;
            case "02002010":
                ret = "Aviso Importante";
                break;
            case "02002012":
                ret = "Perfil Partidos";
                break;
            case "02002000":
                ret = "Mi Cuenta";
                break;
            case "02002002":
                ret = "Accesos";
                break;
            case "02002008":
                ret = "Bonos";
                break;
            case "02002003":
                ret = "Clases Colectivas";
                break;
            case "02002007":
                ret = "Crédito";
                break;
            case "02002001":
                ret = "Noticias";
                break;
            case "02002005":
                ret = "Pagos";
                break;
            case "02002004":
                ret = "Reservas";
                break;
            case "02002011":
                ret = "Rutinas";
                break;
            case "02002006":
                ret = "Servicios";
                break;
            default:
                ret = null;
        }
        return ret;
    }

    /**
     * Works like getFallbackText, but keys missing from textos are looked up in the app's string
     * resources. Those follow the device locale, not the fixed Spanish texts. Unknown keys still
     * return null.
     */
    public static String getLocalizedText(Context ctx, String stext, HashMap<String, String> textos){
        try {
            if (textos != null) {
                if (textos.get(stext) != null) {
                    String trs = textos.get(stext);
                    String ret = new String(trs.getBytes(StandardCharsets.ISO_8859_1));
                    return ret;
                }
            }
        } catch (Exception ignored) {}
        String ret;
        switch (stext) {
            case "02000000":
                ret = ctx.getString(R.string.entrar);
                break;
            case "02000001":
                ret = ctx.getString(R.string.actividades_colectivas);
                break;
            case "02000002":
                ret = ctx.getString(R.string.cambiar_centro_multi);
                break;
            case "02001000":
                ret = ctx.getString(R.string.dni_n_i_f_e_mail);
                break;
            case "02001001":
                ret = ctx.getString(R.string.contrasena);
                break;
            case "02001002":
                ret = ctx.getString(R.string.recordar);
                break;
            case "02001003":
                ret = ctx.getString(R.string.u_he_olvidado_mi_contrase_a_u);
                break;
            case "02001004":
                ret = ctx.getString(R.string.entrar_menu);
                break;
            case "02001005":
                ret = ctx.getString(R.string.darme_de_alta_en_el_centro);
                break;
            case "02001008":
                ret = ctx.getString(R.string.login_erroneo);
                break;
            case "02001009":
                ret = ctx.getString(R.string.login_erroneo_msg);
                break;
            case "02002000":
                ret = ctx.getString(R.string.menu_micuenta);
                break;
            case "02002001":
                ret = ctx.getString(R.string.menu_noticias);
                break;
            case "02002002":
                ret = ctx.getString(R.string.menu_accesos);
                break;
            case "02002003":
                ret = ctx.getString(R.string.menu_clasescolectivas);
                break;
            case "02002004":
                ret = ctx.getString(R.string.menu_reservas);
                break;
            case "02002005":
                ret = ctx.getString(R.string.menu_pagos);
                break;
            case "02002006":
                ret = ctx.getString(R.string.menu_servicios);
                break;
            case "02002007":
                ret = ctx.getString(R.string.menu_credito);
                break;
            case "02002008":
                ret = ctx.getString(R.string.menu_bonos);
                break;
            case "02002009":
                ret = ctx.getString(R.string.menu_partidos);
                break;
            case "02002010":
                ret = ctx.getString(R.string.menu_aviso);
                break;
            case "02002011":
                ret = ctx.getString(R.string.menu_rutinas);
                break;
            case "02002012":
                ret = ctx.getString(R.string.menu_perfilpartidos);
                break;
            default:
                ret = null;
        }
        return ret;
    }

    /**
     * Removes spaces and the two-character text "/n", and encodes "+" as "%2B". For example, "a
     * b+c/n" becomes "ab%2Bc". No other character is escaped.
     */
    public static String encodeUrlParam(String url) {
        return url.replace(" ", "").replace("/n","").replace("+","%2B");
    }

    /**
     * Base64.decode throws IllegalArgumentException for malformed input. BitmapFactory returns
     * null when the decoded bytes are not an image, so callers must check for null.
     */
    public static Bitmap decodeBase64Bitmap(String imgData) {
        byte[] decodedString = Base64.decode(imgData, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return bitmap;
    }

    /**
     * Copies in 1024-byte blocks until read returns -1. Neither stream is closed, so the caller
     * owns both. A read or write error ends the copy silently, which can leave a partial copy
     * behind.
     */
    public static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer,0,buffer.length)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        catch(Exception ignored) {
        }
    }


    /**
     * Accepts only text that parseInt takes: an optional sign, then digits, within int range. For
     * example, "+5" and "-12" give true, while " 5", "3.0" and "2147483648" give false.
     */
    public static boolean isInteger(String s) {
        if (s == null) return false;
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    // True when the text only contains digits and dots
    public static boolean isNumeric(String s) {
        for (char c : s.toCharArray()) {
            if (!Character.isDigit(c) && c != '.') {
                return false;
            }
        }
        return true;
    }

    public static void clearFilesDir(Context ctx) {
        try {
            String dirPath = ctx.getFilesDir().getAbsolutePath();
            File itemsDir = new File(dirPath);
            if(itemsDir.isDirectory()) {
                String[] children = itemsDir.list();
                // Deletes only the direct entries of the files directory. File.delete does not
                // remove a directory that still has contents, so such subdirectories stay.
                // Failures are ignored.
                for(int i = 0; i < children.length; i++) {
                    new File(itemsDir, children[i]).delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * For content URIs the ContentResolver supplies the type. For other schemes the type comes
     * from the extension in the URI text, which is lowercased before lookup. Both paths can return
     * null when the type is unknown.
     */
    public static String getMimeType(Uri uri, Context ctx) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            mimeType = ctx.getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Needs a zero-padded two-digit month. For example, "03" gives the March string from
     * resources, while "3" or "13" give an empty string.
     */
    public static String getMonthName(Context ctx, String month) {
        switch(month) {
            case "01":
                return ctx.getString(R.string.Enero);
            case "02":
                return ctx.getString(R.string.Febrero);
            case "03":
                return ctx.getString(R.string.Marzo);
            case "04":
                return ctx.getString(R.string.Abril);
            case "05":
                return ctx.getString(R.string.Mayo);
            case "06":
                return ctx.getString(R.string.Junio);
            case "07":
                return ctx.getString(R.string.Julio);
            case "08":
                return ctx.getString(R.string.Agosto);
            case "09":
                return ctx.getString(R.string.Septiembre);
            case "10":
                return ctx.getString(R.string.Octubre);
            case "11":
                return ctx.getString(R.string.Noviembre);
            case "12":
                return ctx.getString(R.string.Diciembre);
        }
        return "";
    }
    private static final String[] storagePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "android.permission-group.STORAGE"
    };
    /**
     * Both location permissions are requested together, so granting either level of access is
     * offered in one dialog.
     */
    private static final String[] locationPermissions = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Checks only the fine location permission. If it is not granted, the request is sent with
     * request code 2, and the answer arrives later in the activity's permission result callback.
     * The return value is the state before that request, so PERMISSION_DENIED here does not mean
     * the user refused.
     */
    public static int checkLocationPermission(Activity activity) {
        final int lockPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (lockPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, locationPermissions,2);
        }
        return lockPermission;
    }
}
