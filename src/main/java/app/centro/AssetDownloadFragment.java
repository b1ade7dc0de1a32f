package app.centro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.booking.AppConfig;
import app.config.AppState;
import app.config.ImageUtils;
import app.net2.HttpRequests;
import app.util.ArrayUtils;

import com.psapp_pbenicassim.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;

public class AssetDownloadFragment extends Fragment {


    AppConfig config;
    AppConfig cachedConfig;
    ProgressBar progressBar;

    //índices de las imágenes a descargar
    final int slot0 = 0;
    final int slot1 = 1;
    final int slot2 = 2;
    final int slot3 = 3;
    final int slot4 = 4;
    final int slot5 = 5;
    final int slot6 = 6;
    final int slot7 = 7;
    final int slot8 = 8;
    final int slot9 = 9;
    final int slot10 = 10;
    final int slot11 = 11;
    final int slot12 = 12;
    final int slot13 = 13;
    final int slot14 = 14;
    final int slot15 = 15;
    final int slot16 = 16;
    final int slot17 = 17;
    final int slot18 = 18;
    final int slot19 = 19;
    final int slot20 = 20;



    final int[] priorityIds = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    final int[] secondaryIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130};
    final int defaultIndex = 0;


    //esta lista matchea de la slot1 a la slotX con el indice en el API de los servicios
    ArrayList<Integer> itemTypes = new ArrayList<>();


    public AssetDownloadFragment() {
        // Required empty public constructor
    }

    public static Intent createNextIntent(Context context) {
        // An active session takes precedence. A remembered login, or passport or SID mode, leads
        // to the full login screen, and anything else leads to the generic start screen.
        if (UnificadaActivity.loginResponse != null) {
            return new Intent(context, MenuCenterActivity.class);
        } else if (UnificadaActivity.rememberLogin) {
            return new Intent(context, FullLoginActivity.class).putExtra("LogeoAutomatico", true);
        } else if (AppState.passportMode || AppState.sidMode) {
            return new Intent(context, FullLoginActivity.class);
        }
        return new Intent(context, ProvisportGenericaActivity.class);
    }

    DownloadTask downloadTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_descarga_assets, container, false);
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        progressBar = view.findViewById(R.id.descargabar);
        TextView tituloDescarga = view.findViewById(R.id.textdescarga);


        getActivity().findViewById(R.id.main_splash).setBackground(ImageUtils.loadDrawableById(9, getResources(), getContext()));
        if (AppState.passportMode || AppState.sidMode) {
            tituloDescarga.setText(getString(R.string.app_name)+"\n\n"+ getString(R.string.descargando)+"\n");
        } else {
            //obtener preferencias
            final SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

            // The key is tied to the chain id, so each chain remembers its first visit separately.
            // Before that first visit, the chain name is shown instead of the center name.
            boolean primeraVezCadena = prefs.getBoolean("PRIMERAVEZCADENA" + AppState.config.getChainId(), false);
            if (!primeraVezCadena) {
                tituloDescarga.setText(config.getChainName()+"\n\n"+getString(R.string.descargando)+"\n");
            } else {
                tituloDescarga.setText(config.getCenterName()+"\n\n"+getString(R.string.descargando)+"\n");
            }

        }

        ArrayList<Integer> downloads = new ArrayList<Integer>();
        int i = 0;

        // An empty chain resource is a build with no chain, as 0.
        int EsAppIndependienteCadena = getString(R.string.EsAppIndependienteCadena).isEmpty() ? 0 : Integer.parseInt(getString(R.string.EsAppIndependienteCadena));

        // The full download runs unless the app is in passport mode with no session and is marked
        // as an independent chain app, where the flag is neither 0 nor 9999.
        if (!AppState.passportMode || UnificadaActivity.loginResponse != null || EsAppIndependienteCadena == 0 || EsAppIndependienteCadena == 9999) {
            // descarga de imágenes, idiomas, partners e iconos con versión nueva
            for (String imagen : config.getImages()) {
                // Slot i of getImages() is compared with slot i of the cached list, so both lists
                // must keep the same order; a slot the cached list doesn't reach is downloaded.
                // Every version must parse as a long, or parseLong throws and the view is never
                // created.
                if ((cachedConfig == null || (cachedConfig.getImages().size() <= i))  //la cache no llega a la posición i
                        || (Long.parseLong(imagen) > Long.parseLong(cachedConfig.getImages().get(i)))) { //O la version online es superior a la cache
                    downloads.add(itemTypes.get(i));
                }
                i++;
            }

            i = 0;
            for (String imagen : config.getLanguages()) {
                // The language list is always compared against cached entry 0, and i is never
                // advanced. Each online entry newer than that one adds another 2000000 marker, so
                // the same strings.json can be queued more than once.
                if ((cachedConfig == null || (cachedConfig.getLanguages().size() == 0))  //la cache estar vacia
                        || (Long.parseLong(imagen) > Long.parseLong(cachedConfig.getLanguages().get(0)))) { //O la version online es superior a la cache
                    // Any value above 1000000 is taken by DownloadTask as the language file rather
                    // than an image id, so image ids must stay below that.
                    downloads.add(2000000); //si se necesita descargar el idioma
                }
            }

            i = 0;
            for (String imagen : config.getPartners()) {
                if (cachedConfig == null || (cachedConfig.getPartners().size() <= i) || (Long.parseLong(imagen) > Long.parseLong(cachedConfig.getPartners().get(i)))) {
                    // Partner slot i downloads priorityIds[i]. More than 10 partners would
                    // overflow the array.
                    downloads.add(priorityIds[i]);
                }
                i++;
            }

            i = 0;
            for (String imagen : config.getIcons()) {
                if (cachedConfig == null || (cachedConfig.getIcons().size() <= i) || (Long.parseLong(imagen) > Long.parseLong(cachedConfig.getIcons().get(i)))) {
                    // Icon slot i downloads secondaryIds[i], so at most 31 icons are supported.
                    downloads.add(secondaryIds[i]);
                }
                i++;
            }

        } else {
            // modo pasaporte de cadena: imágenes de las posiciones de slots e iconos de los ids de slots
            int slots[]={slot0,slot1,slot4,slot5,slot8,slot9,slot10,100,101,102,113,114,115,116,117};
            i = 0;
            for (String imagen : config.getImages()) {
                if ((cachedConfig == null || (cachedConfig.getImages().size() <= i))  //la cache no llega a la posición i
                        || (Long.parseLong(imagen) > Long.parseLong(cachedConfig.getImages().get(i)))) { //O la version online es superior a la cache
                    if (ArrayUtils.contains(slots, i))
                    downloads.add(itemTypes.get(i));
                }
                i++;
            }
            i = 0;
            for (String imagen : config.getIcons()) {
                if (cachedConfig == null || (cachedConfig.getIcons().size() <= i) || (Long.parseLong(imagen) > Long.parseLong(cachedConfig.getIcons().get(i)))) {
                    if (ArrayUtils.contains(slots, secondaryIds[i]))
                    downloads.add(secondaryIds[i]);
                }
                i++;
            }

            i = 0;
            for (String imagen : config.getPartners()) {
                if (cachedConfig == null || (cachedConfig.getPartners().size() <= i) || (Long.parseLong(imagen) > Long.parseLong(cachedConfig.getPartners().get(i)))) {
                    downloads.add(priorityIds[i]);
                }
                i++;
            }
        }

        // One step more than the number of downloads, because onProgressUpdate shows values[0] +
        // 1. For example, with 4 downloads the max is 5, and the last update (index 3) sets
        // progress to 4.
        progressBar.setMax(downloads.size() + 1);
        progressBar.setProgress(0);
        downloadTask = new DownloadTask(downloads);
        downloadTask.execute();
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the download when the fragment goes away. Because the parameter is true, a request
        // that is already running may be interrupted. A finished download is left as it is, so
        // onStart doesn't run it again. If the fragment is torn down before onCreateView runs,
        // downloadTask is still null.
        if (downloadTask.getStatus() != AsyncTask.Status.FINISHED) downloadTask.cancel(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A download that onStop cancelled before it finished starts again when the screen comes
        // back.
        if (downloadTask.isCancelled()) {
            downloadTask = new DownloadTask(downloadTask.items);
            downloadTask.execute();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.EsPasaporte)) AppState.passportMode = true;
        // 9999 never matches a real installation id, so with no earlier configuration the cache is
        // ignored and everything is downloaded.
        int prevInstallationId = 9999; //valor por defecto si no hay configuración previa
        try { //aquest try es per si és la primera que entra i encara no hi ha cap AppConfig en el AppState.
            prevInstallationId = AppState.config.getInstallationId();
        } catch (Exception ignored) {
        }
        config = getArguments().getParcelable("conf");
        // The cache is reused only for the same installation. Otherwise cachedConfig stays null,
        // and every image, icon, partner and language is downloaded.
        if ((AppState.config != null) && (prevInstallationId == config.getInstallationId())) //solo si hay cache y con el mismo id de instalación
            cachedConfig = AppState.config;

        // Position = slot index in config.getImages() and value = image id sent to the API. This
        // list must be filled before onCreateView reads it.
        itemTypes.add(0, 9);
        itemTypes.add(1, 10);
        itemTypes.add(2, 17);
        itemTypes.add(3, 18);
        itemTypes.add(4, 7);
        itemTypes.add(5, 8);
        itemTypes.add(6, 15);
        itemTypes.add(7, 16);
        itemTypes.add(8, 1);
        itemTypes.add(9, 2);
        itemTypes.add(10, 0);
        itemTypes.add(11, 3);
        itemTypes.add(12, 4);
        itemTypes.add(13, 5);
        itemTypes.add(14, 6);
        itemTypes.add(15, 13);
        itemTypes.add(16, 14);
        itemTypes.add(17, 19);
        itemTypes.add(18, 20);
        itemTypes.add(19, 11);
        itemTypes.add(20, 12);
    }


    class DownloadTask extends AsyncTask<String, Integer, ArrayList<Integer>>  {
        ArrayList<Integer> items;

        DownloadTask(ArrayList<Integer> in) {
            items = in;
        }

        @Override
        protected ArrayList<Integer> doInBackground(String... params) {
            ArrayList<Integer> res = new ArrayList<>();
            int i = 0;
            for (int item : items) {
                // A cancelled task stops here, before it reads the fragment's resources again.
                if (isCancelled()) break;
                String response = "";
                // 2000000 marca la descarga del fichero de idiomas
                if(item>1000000){
                    response = HttpRequests.get("https://" + config.getApiUrl() + "/Personalizaciones/"+AppState.installationId+"/Idiomas/strings.json");
                    // An empty or null reply, or "KO" for an error status, keeps the previously saved
                    // strings and resets the language and configuration versions, so the next start
                    // downloads them again.
                    if(response!=null && !response.equals("") && !response.equals("KO")){
                        ImageUtils.saveText(response, 0, getContext());
                    } else {
                        config.getLanguages().set(0, "0");
                        config.setConfigVersion("0");
                    }
                    publishProgress(i++);
                }else{
                    response = HttpRequests.get("https://" + config.getApiUrl() + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + AppState.installationId + "&imagen=" + item+ "&secretKey="
                            + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext()).getSecretKey());

                    boolean saved = false;
                    try {
                        saved = ImageUtils.saveImage(response, item, getContext());
                    } catch (Exception ignored) {
                    }
                    // itemTypes maps slot position to image id, so a failed image is reported by
                    // its slot position in config.getImages(). Ids at or above itemTypes.size()
                    // (partners and icons) are never reported.
                    if (!saved && item < itemTypes.size())
                        res.add(itemTypes.indexOf(item));
                    publishProgress(i++);
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> badItems) {
            // Saving the installation id lets the next launch match it in onCreate and reuse this
            // configuration as the cache.
            config.setInstallationId(AppState.installationId);
            if (badItems.size() > 0) {
                ArrayList<String> imagesVersion = config.getImages();
                for (Integer item : badItems) {
                    // Setting the version to "0" makes the next run's "online version is higher
                    // than the cache" check true again, so the failed image is retried. The
                    // configuration version is reset for the same reason.
                    imagesVersion.set(item, "0");
                }
                config.setImages(imagesVersion);
                config.setConfigVersion("0");
            }
            AppState.saveConfig(config);
            // Runs only when the task was not cancelled. A cancelled task skips onPostExecute, so
            // nothing is saved and no navigation takes place.
            startActivity(createNextIntent(requireContext()));
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0] + 1);
        }
    }


}
