/*
 * Fetches the app configuration for the current installation from the server and uses the numeric
 * Code in its JSON reply to decide the next step. That step can be an update prompt, saving the
 * received configuration, login, an asset download, center code selection, an access-denied dialog
 * or a full process restart. onCreateView initialises AppState and starts FetchConfigTask, whose
 * doInBackground builds the request URL from AppState and string resources and whose onPostExecute
 * dispatches on the reply. Codes 201 and 308 may adopt a new API URL and start one more
 * FetchConfigTask, guarded by firstLoad, or run Image9Task, which then opens
 * AssetDownloadFragment. Navigation casts getActivity() to UnificadaActivity, so the host must be
 * one, and the code reads and writes static state in AppState and UnificadaActivity.
 */
package app.centro;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.booking.AppConfig;
import app.config.AppState;
import app.config.ImageUtils;
import app.net2.HttpRequests;

import com.psapp_pbenicassim.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyManager;
import com.alralia.gestores.SecretKeyManager.KeyScope;

import org.json.JSONException;
import org.json.JSONObject;

public class DescargaConfigFragment extends Fragment {
    /**
     * True until code 201 or 308 triggers its single automatic refetch. It is set to false before
     * that second FetchConfigTask starts, so a second reply with a new config version goes on to
     * Image9Task instead of fetching again. It belongs to this instance, so a recreated view does
     * not reset it.
     */
    boolean firstLoad = true;
    /**
     * Remembered password, read in onPostExecute before the switch from the "AppPrefs" preferences
     * under "PassRecordado", or empty when absent. The login routing of codes 199, 200 and 308
     * passes it to AppState.loginQuietly.
     */
    String savedPassword;

    /**
     * Relaunches the app by starting its launcher activity in a fresh task and then ending the
     * whole process, so every static value, such as those in AppState and UnificadaActivity,
     * starts over. Any exception is only logged and the process keeps running, for example when a
     * null launch intent makes getComponent throw.
     */
    public static void restartApp(Context mContext) {
        try {
            Intent mStartActivity = mContext.getPackageManager()
                    .getLaunchIntentForPackage(mContext.getPackageName());
            ComponentName mComponentName = mStartActivity.getComponent();
            Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
            mContext.startActivity(mIntent);
            // The exit comes after startActivity, so the restart intent is already handed to the
            // system before the process ends. Code placed after a successful call to restartApp
            // does not run.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.e(ContentValues.TAG, "Was not able to restart application");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_descarga_config, container, false);
        ProgressBar progressBar = view.findViewById(R.id.pb_config);
        // -1 as an ARGB colour int is opaque white, and MULTIPLY with white leaves each pixel
        // unchanged, so the spinner keeps its own colours.
        progressBar.getIndeterminateDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        // AppState must be initialised before the fetch below, because
        // FetchConfigTask.doInBackground reads AppState.config and AppState.installationId.
        AppState.init(getActivity().getApplicationContext());
        ImageUtils.ensureCachedFiles(getContext());

        // Every new view starts one fetch. The result is handled in onPostExecute, which needs an
        // attached activity, so a fragment no longer added ignores it.
        AsyncTask<String, String, String> asyncTask = new FetchConfigTask();
        // The spinner stays visible for the whole flow, because nothing in this class hides it
        // again.
        view.findViewById(R.id.pb_config).setVisibility(View.VISIBLE);
        asyncTask.execute(new String[0]);
        return view;
    }

    /**
     * Adds nothing to the default behaviour; the fetch is started from onCreateView instead.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Whether this build is a chain's own app (EsAppIndependienteCadena above 0). An empty string
     * is checked before parsing, because Integer.parseInt("") throws NumberFormatException.
     */
    private boolean isChainApp() {
        String cadena = getString(R.string.EsAppIndependienteCadena);
        return !cadena.equals("") && Integer.parseInt(cadena) > 0;
    }

    /**
     * Fetches and saves the custom image with index 9 of conf's installation off the main thread,
     * then shows AssetDownloadFragment for conf. A failed download is only logged, and the flow
     * still continues.
     */
    class Image9Task extends AsyncTask<String, String, String> {
        /**
         * Configuration handed on to AssetDownloadFragment; its installation id selects which
         * installation's image is requested.
         */
        final AppConfig conf;

        Image9Task(AppConfig conf) {
            this.conf = conf;
        }

        /**
         * The URL is built from the url_api and ruta_generica resources alone, without the demo
         * host or stored API URL that FetchConfigTask.doInBackground may pick.
         * ImageUtils.saveImage stores the HTTP reply under index 9. Returns null, because
         * onPostExecute does not use the result.
         */
        protected String doInBackground(String... strings) {
            try {
                ImageUtils.saveImage(HttpRequests.get("https://" + DescargaConfigFragment.this.getContext().getString(R.string.url_api)
                        + DescargaConfigFragment.this.getString(R.string.ruta_generica)
                        + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + conf.getInstallationId()
                        + "&imagen=9&secretKey=" + new SecretKeyManager(KeyScope.EspecificaCentro, getContext()).getSecretKey()),
                        9, DescargaConfigFragment.this.getContext());
            } catch (Exception e) {
                // A failure at any step, network or storage, is only printed. onPostExecute still
                // runs and opens the asset download.
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            // The task can end after the fragment was removed. Without this check, getActivity()
            // would be null and the cast and showFragment call would fail.
            if (!isAdded()) return;
            Fragment fragment = new AssetDownloadFragment();
            Bundle bundle = new Bundle();
            // The configuration travels as a Parcelable argument under the key "conf". The
            // "descargarassets" tag is the same one that code 102 uses.
            bundle.putParcelable("conf", conf);
            fragment.setArguments(bundle);
            ((UnificadaActivity) DescargaConfigFragment.this.getActivity()).showFragment(fragment, "descargarassets");
        }
    }

    /**
     * Requests the installation configuration in the background and handles the reply on the main
     * thread. It is started from onCreateView, and once more from code 201 or 308 while firstLoad
     * is still true.
     */
    class FetchConfigTask extends AsyncTask<String, String, String> {
        FetchConfigTask() {
        }

        /**
         * Returns the raw reply body, or null when no installation id is known; onPostExecute
         * treats null like a failed connection.
         */
        protected String doInBackground(String... strings) {
            String baseUrl = "https://" + DescargaConfigFragment.this.getString(R.string.url_api);
            // The host is chosen in this order: a non-empty demo resource selects a fixed test
            // host, then a non-empty API URL stored in AppState.config, then the url_api resource.
            // Codes 201 and 308 store the reply's API URL before refetching, so the second request
            // goes there unless demo is set.
            if (!DescargaConfigFragment.this.getString(R.string.demo).isEmpty()) {
                baseUrl = "https://pruebasapi.provis.es";
            } else if (AppState.config.getApiUrl() != null && !AppState.config.getApiUrl().isEmpty()) {
                baseUrl = "https://" + AppState.config.getApiUrl();
            }
            String fullURL = baseUrl + DescargaConfigFragment.this.getString(R.string.ruta_generica) + "InstalacionesApp/GetConfiguracionInstalacionApp?secretKey=" + new SecretKeyManager(KeyScope.EspecificaCentro, getContext()).getSecretKey();
            if (AppState.installationId > 0) {
                // && binds tighter than ||, so version 0 is sent in passport mode, or when the
                // stored config has neither an installation id nor a chain id above 0. Example:
                // installationId 15 with stored installation 15 and version "3", not in passport
                // mode, adds "&versionConfiguracion=3&idInstalacion=15". With stored installation
                // 0 and chain 0 it adds "&versionConfiguracion=0&idInstalacion=15".
                if (AppState.config.getInstallationId() <= 0 && AppState.config.getChainId() <= 0 || AppState.passportMode) {
                    fullURL += "&versionConfiguracion=0&idInstalacion=" + AppState.installationId;
                } else {
                    fullURL += "&versionConfiguracion=" + AppState.config.getConfigVersion() + "&idInstalacion=" + AppState.installationId;
                }
            } else if (Integer.parseInt(DescargaConfigFragment.this.getString(R.string.EsAppIndependiente)) > 0) {
                fullURL += "&versionConfiguracion=0&idInstalacion=" + DescargaConfigFragment.this.getString(R.string.EsAppIndependiente);
            } else {
                // No installation id and no independent-app id are available, so no request is
                // made.
                return null;
            }

            return HttpRequests.get(fullURL);
        }

        /**
         * Dispatches on the reply. A null, empty or "KO" body counts as a connection failure;
         * otherwise the JSON "Code" selects a branch. A JSONException at any step, such as a
         * missing "Configuracion" object, ends in the catch toast without navigating.
         */
        protected void onPostExecute(String configuracion) {
            // Same guard as in Image9Task: the fragment may have been removed while the request
            // ran, and every step below needs an attached activity.
            if (!isAdded()) return;
            try {
                if (configuracion == null || configuracion.isEmpty() || configuracion.equals("KO")) {
                    // Independent and chain builds see a dialog whose only button finishes the
                    // activity, and setCancelable(false) blocks dismissing it with back or an
                    // outside tap. Other builds get a toast and the center code screen.
                    if (Integer.parseInt(DescargaConfigFragment.this.getString(R.string.EsAppIndependiente)) > 0 ||
                    isChainApp()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(DescargaConfigFragment.this.getContext());
                        errorDialog.setTitle("Ha ocurrido un error");
                        errorDialog.setMessage("No se ha podido conectar con el servidor.\n Por favor, contacta con tu centro.");
                        errorDialog.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DescargaConfigFragment.this.getActivity().finish();
                            }
                        });
                        errorDialog.setCancelable(false);
                        errorDialog.show();
                        return;
                    }
                    Toast.makeText(DescargaConfigFragment.this.getContext(), "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                    ((UnificadaActivity) DescargaConfigFragment.this.getActivity()).showFragment(new CentroCodeFragment(), "codigo");
                    return;
                }
                final JSONObject jSONObjectConf = new JSONObject(configuracion);
                // Code is read through get(...).toString() before parsing, so both the number 199
                // and the string "199" give 199.
                int resultCode = Integer.parseInt(jSONObjectConf.get("Code").toString());
                // This check runs before the switch, for every Code. A chain build whose reply
                // names a different chain id clears the installation id to -1, saves an empty
                // AppConfig, starts UnificadaActivity anew and finishes the current activity.
                // Chain builds therefore need a "Configuracion" object in every reply, or the
                // JSONException path is taken.
                if (isChainApp()) {
                    AppConfig tmpAppConfCadena = new AppConfig();
                    tmpAppConfCadena.loadFromJson(jSONObjectConf.getJSONObject("Configuracion"));
                    if (tmpAppConfCadena.getChainId() != Integer.parseInt(DescargaConfigFragment.this.getString(R.string.EsAppIndependienteCadena))) {
                        // APP INDEPENDIENTE PARA OTRA CADENA, REINICIAR
                        AppState.setInstallationId(-1);
                        AppState.saveConfig(new AppConfig());
                        Intent intent = new Intent(getContext(), UnificadaActivity.class);
                        startActivity(intent);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        return;
                    }
                }
                SharedPreferences sp = requireActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                DescargaConfigFragment.this.savedPassword = sp.getString("PassRecordado", "");

                // Every case ends in break or return, so no case runs on into the next one.
                switch(resultCode) {
                    // Mandatory update. "Actualizar" opens the store page for this package and
                    // only dismisses the dialog, leaving this screen in place. "Cancelar" finishes
                    // the activity.
                    case 100:
                        // Nueva version obligatoria (la misma App)
                        AlertDialog.Builder updateRequiredDialog = new AlertDialog.Builder(DescargaConfigFragment.this.getContext());
                        updateRequiredDialog.setTitle("Nueva versión disponible");
                        updateRequiredDialog.setMessage("Para continuar usando la aplicación, es NECESARIO actualizar");
                        updateRequiredDialog.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + DescargaConfigFragment.this.getContext().getPackageName())));
                                dialog.dismiss();
                            }
                        });
                        updateRequiredDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                DescargaConfigFragment.this.getActivity().finish();
                            }
                        });
                        updateRequiredDialog.setCancelable(false);
                        updateRequiredDialog.show();
                        break;
                    // Optional update. Both codes share the store button, and their cancel buttons
                    // differ: 101 goes on with the stored configuration, while 102 applies the
                    // configuration in this reply through the asset download.
                    case 101:
                    case 102:
                        // Nueva version (la misma App)
                        AlertDialog.Builder updateDialog = new AlertDialog.Builder(DescargaConfigFragment.this.getContext());
                        updateDialog.setTitle("Nueva versión disponible");
                        updateDialog.setMessage("Puedes descargar ahora la nueva version de la App");
                        updateDialog.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + DescargaConfigFragment.this.getContext().getPackageName())));
                                dialog.dismiss();
                            }
                        });
                        if (resultCode == 101) {
                            updateDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Only the in-memory configuration receives the installation
                                    // id; nothing is saved before ProvisportGenericaActivity
                                    // starts.
                                    AppState.config.setInstallationId(AppState.installationId);
                                    Intent intentContinuar = new Intent(DescargaConfigFragment.this.getActivity(), ProvisportGenericaActivity.class);
                                    DescargaConfigFragment.this.startActivity(intentContinuar);
                                }
                            });
                        }
                        if (resultCode == 102) {
                            updateDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // jSONObjectConf is final so this listener can read it later,
                                    // when the button is pressed. If any step throws while loading
                                    // or navigating, the user gets a toast warning about colours
                                    // and images and continues to ProvisportGenericaActivity.
                                    AppConfig config = new AppConfig();
                                    try {
                                        config.loadFromJson(jSONObjectConf.getJSONObject("Configuracion"));
                                        AppState.setInstallationName(config.getCenterName());
                                        Fragment fragment = new AssetDownloadFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("conf", config);
                                        fragment.setArguments(bundle);
                                        ((UnificadaActivity)DescargaConfigFragment.this.getActivity())
                                                .showFragment(fragment, "descargarassets");
                                    } catch (Exception e) {
                                        Toast.makeText(DescargaConfigFragment.this.getContext(),
                                                "Puede que los colores e imágenes no se muestren correctamente",
                                                Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(DescargaConfigFragment.this.getActivity(),
                                                ProvisportGenericaActivity.class));
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                        break;
                    // Saves the configuration from the reply, then sets the installation id on
                    // AppState.config after saveConfig. The next screen follows the order shared
                    // with 200 and 308: quiet login with the remembered password when
                    // rememberLogin is set, then FullLoginActivity for passport or SID mode,
                    // otherwise ProvisportGenericaActivity.
                    case 199:
                        // Guardar la configuración recibida y continuar
                        AppConfig appConfigNew = new AppConfig();
                        appConfigNew.loadFromJson(jSONObjectConf.getJSONObject("Configuracion"));
                        AppState.setInstallationName(appConfigNew.getCenterName());
                        AppState.saveConfig(appConfigNew);
                        AppState.config.setInstallationId(AppState.installationId);
                        ImageUtils.ensureCachedFiles(DescargaConfigFragment.this.getContext());
                        Intent intentNew;
                        // loginQuietly is called only when rememberLogin is true, because && stops
                        // at a false left side. When it succeeds, FullLoginActivity receives
                        // LogeoAutomatico=true.
                        if (UnificadaActivity.rememberLogin &&
                                AppState.loginQuietly(DescargaConfigFragment.this.getContext(), DescargaConfigFragment.this.savedPassword)) {
                            intentNew = new Intent(DescargaConfigFragment.this.getActivity(), FullLoginActivity.class).putExtra("LogeoAutomatico", true);
                        } else if (AppState.passportMode || AppState.sidMode) {
                            intentNew = new Intent(DescargaConfigFragment.this.getActivity(), FullLoginActivity.class);
                        } else {
                            intentNew = new Intent(DescargaConfigFragment.this.getActivity(), ProvisportGenericaActivity.class);
                        }
                        startActivity(intentNew);
                        return;
                    // The stored configuration stays as it is. If UnificadaActivity already holds
                    // a login response, the user goes straight to MenuCenterActivity; otherwise
                    // the login routing of 199 applies.
                    case 200:
                        // Continuar
                        if (UnificadaActivity.loginResponse!=null) {
                            startActivity(new Intent(DescargaConfigFragment.this.getActivity(), MenuCenterActivity.class));
                        } else {
                            if (UnificadaActivity.rememberLogin &&
                                    AppState.loginQuietly(DescargaConfigFragment.this.getContext(), DescargaConfigFragment.this.savedPassword)) {
                                startActivity(new Intent(DescargaConfigFragment.this.getActivity(), FullLoginActivity.class).putExtra("LogeoAutomatico", true));
                            } else if (AppState.passportMode || AppState.sidMode) {
                                startActivity(new Intent(DescargaConfigFragment.this.getActivity(), FullLoginActivity.class));
                            } else {
                                startActivity(new Intent(DescargaConfigFragment.this.getActivity(), ProvisportGenericaActivity.class));
                            }
                        }
                        break;
                    case 201:
                        // Continuar con nueva descarga de la config
                        final AppConfig appconfigContinue = new AppConfig();
                        appconfigContinue.loadFromJson(jSONObjectConf.getJSONObject("Configuracion"));
                        // The installation id in the reply is replaced by the one held in
                        // AppState, as case 308 also does, so Image9Task requests that
                        // installation's image.
                        appconfigContinue.setInstallationId(AppState.installationId);
                        AppState.config.setApiUrl(appconfigContinue.getApiUrl());
                        if(DescargaConfigFragment.this.firstLoad){
                            DescargaConfigFragment.this.firstLoad = false;
                            DescargaConfigFragment.this.new FetchConfigTask().execute(new String[0]);
                            return;
                        }
                        AppState.setInstallationName(appconfigContinue.getCenterName());
                        // Image 9, then the asset download, as in the config-version branch of
                        // case 308.
                        new Image9Task(appconfigContinue).execute();
                        break;
                    // Access denied. In passport mode the in-memory configuration is emptied and
                    // the process restarts with no dialog. Otherwise a non-cancelable dialog
                    // offers to close the app, plus a second button that depends on the build
                    // type.
                    case 202:
                    case 403:
                        if (AppState.passportMode) {
                            AppState.config = new AppConfig();
                            DescargaConfigFragment.restartApp(DescargaConfigFragment.this.getContext());
                            return;
                        } else {
                            AlertDialog.Builder accessDialog = new AlertDialog.Builder(DescargaConfigFragment.this.getContext());
                            accessDialog.setTitle("IMPORTANTE");
                            accessDialog.setMessage("El acceso a este centro no está disponible actualmente, contácta con tu centro");
                            accessDialog.setPositiveButton("CERRAR APP", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    DescargaConfigFragment.this.getActivity().finish();
                                }
                            });
                            if (Integer.parseInt(DescargaConfigFragment.this.getString(R.string.EsAppIndependiente)) > 0 ||
                                    isChainApp()) {
                                accessDialog.setNegativeButton("REINTENTAR", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AppState.config = new AppConfig();
                                        // Before restarting, the retry sets the chain code and the
                                        // installation id in AppState from the build resources,
                                        // after emptying the in-memory configuration.
                                        if (isChainApp()) {
                                            AppState.setCadenaCode(Integer.parseInt(DescargaConfigFragment.this.getString(R.string.EsAppIndependienteCadena)));
                                        }
                                        if (Integer.parseInt(DescargaConfigFragment.this.getString(R.string.EsAppIndependiente)) > 0) {
                                            AppState.setInstallationId(Integer.parseInt(DescargaConfigFragment.this.getString(R.string.EsAppIndependiente)));
                                        }
                                        DescargaConfigFragment.restartApp(DescargaConfigFragment.this.getContext());
                                    }
                                });
                            } else {
                                // Builds that are neither independent nor chain apps return to
                                // center code entry instead of retrying.
                                accessDialog.setNegativeButton("CAMBIAR CENTRO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        CentroCodeFragment centroCode = new CentroCodeFragment();
                                        ((UnificadaActivity) DescargaConfigFragment.this.getActivity()).showFragment(centroCode, "codigocentro");
                                    }
                                });
                            }
                            accessDialog.setCancelable(false);
                            accessDialog.show();
                            break;
                        }
                    // Compares the package named at Configuracion.Configuracion.AppPropiaAndroid
                    // with this app's package. A different package brings a dialog to install that
                    // app or pick another center. The same package behaves like 200 when the
                    // config version matches the stored one, and like 201 when it differs.
                    case 308:
                        // Nombre de la App diferente
                        AppConfig appConfigparams;
                        // Here the reply's Configuracion holds a nested Configuracion object, and
                        // only that inner object carries AppPropiaAndroid. A missing key raises
                        // JSONException and ends in the catch toast.
                        JSONObject configJson = (JSONObject) jSONObjectConf.get("Configuracion");
                        configJson = (JSONObject) configJson.get("Configuracion");
                        String packageName = configJson.get("AppPropiaAndroid").toString();
                        if (!packageName.equals(DescargaConfigFragment.this.getContext().getPackageName())) {
                            AlertDialog.Builder appDialog = new AlertDialog.Builder(DescargaConfigFragment.this.getContext());
                            appDialog.setTitle("Aplicación no disponible");
                            appDialog.setMessage("Para seguir utilizando el servicio descarga la nueva App");
                            appDialog.setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + packageName)));
                                    dialog.dismiss();
                                }
                            });
                            appDialog.setNegativeButton("Volver a la selección de centro", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    CentroCodeFragment codeFragment = new CentroCodeFragment();
                                    ((UnificadaActivity) DescargaConfigFragment.this.getActivity()).showFragment(codeFragment, "codigocentro");
                                }
                            });
                            appDialog.setCancelable(false);
                            appDialog.show();
                            break;
                        } else {
                            appConfigparams = new AppConfig();
                            appConfigparams.loadFromJson(jSONObjectConf.getJSONObject("Configuracion"));
                            appConfigparams.setInstallationId(AppState.installationId);
                            // A matching version means nothing new has to be downloaded, so the
                            // next screen is picked as in 200: the held login response first, then
                            // the routing of 199.
                            if (appConfigparams.getConfigVersion().equals(AppState.config.getConfigVersion())) {
                                Intent nextIntent;
                                if (UnificadaActivity.loginResponse != null) {
                                    nextIntent = new Intent(DescargaConfigFragment.this.getActivity(), MenuCenterActivity.class);
                                } else if (UnificadaActivity.rememberLogin &&
                                AppState.loginQuietly(DescargaConfigFragment.this.getContext(),DescargaConfigFragment.this.savedPassword)) {
                                    nextIntent = new Intent(DescargaConfigFragment.this.getActivity(), FullLoginActivity.class).putExtra("LogeoAutomatico", true);
                                } else if (AppState.passportMode || AppState.sidMode) {
                                    nextIntent = new Intent(DescargaConfigFragment.this.getActivity(), FullLoginActivity.class);
                                } else {
                                    nextIntent = new Intent(DescargaConfigFragment.this.getActivity(), ProvisportGenericaActivity.class);
                                }
                                startActivity(nextIntent);
                                return;
                            } else {
                                // Same steps as 201. The first time, only the API URL is adopted
                                // before the refetch; afterwards the installation name is set and
                                // the image task runs.
                                AppState.config.setApiUrl(appConfigparams.getApiUrl());
                                if (DescargaConfigFragment.this.firstLoad) {
                                    DescargaConfigFragment.this.firstLoad = false;
                                    DescargaConfigFragment.this.new FetchConfigTask().execute(new String[0]);
                                    return;
                                }
                                AppState.setInstallationName(appConfigparams.getCenterName());
                                // The custom image with index 9 is fetched in a task of its own,
                                // because network calls are not allowed on the main thread where
                                // onPostExecute runs; the asset download follows it.
                                new Image9Task(appConfigparams).execute();
                                break;
                            }
                        }
                    // Any other Code returns to center code entry under the tag
                    // "selectorcodigocentro", unlike the "codigo" and "codigocentro" tags used by
                    // other branches.
                    default:
                        // Error, reintentarlo
                        ((UnificadaActivity) DescargaConfigFragment.this.getActivity()).showFragment(new CentroCodeFragment(), "selectorcodigocentro");
                }
            } catch (JSONException e) {
                // Only JSONException is caught here. No navigation follows, so the user stays on
                // this screen with the spinner still showing.
                Toast.makeText(DescargaConfigFragment.this.getContext(), "No se ha podido cargar la aplicación, por favor, contacte con su centro", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

    }
}
