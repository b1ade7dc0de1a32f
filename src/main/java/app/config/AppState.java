/*
 * Holds process-wide static state: the chosen installation, the app configuration, the logged-in
 * profile, the list of installations and the family members a user can act for. init fills this
 * state from the "AppPrefs" preferences and string resources, copying a stored value only while
 * the field still holds its default. The persisting setters write to the same preferences through
 * appContext, so init must run before them. login runs its HTTP request on a background task but
 * waits for the result, and on success stores the profile and password here. The active-person
 * getters fall back to userProfile when no family member with a positive personId is selected.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.psapp_pbenicassim.R;

import com.alralia.activity.LoginActivity;
import com.alralia.gestores.SecretKeyManager;

import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.booking.MenuTile;
import app.booking.RecoveryUrls;
import app.booking2.Label;
import app.booking2.Slot;
import app.net2.HttpRequests;
import booking.model.BookingDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppState {
    public static final int MAX_IDCODE_FAILED_TIMES = 3;
    public static boolean passportMode = false;
    public static boolean sidMode = false;
    /**
     * -1 means no installation is chosen; init reads the stored id only while the field is still
     * -1.
     */
    public static int installationId = -1;
    public static int savedInstallationId;
    public static String installationName;
    /**
     * "0" means no version is known; init reads the stored version only while it is "0", and a
     * failed config parse resets it to "0".
     */
    public static String configVersion = "0";
    public static int cadenaCode = -1;
    public static String baseUrl;
    public static BookingDetail userProfile;
    public static List<MenuTile> partners;
    public static int pendingId;
    public static List<Label> installations;
    public static String rememberedPassword;
    /**
     * Set once by the first init call and kept after that; the setters, saveConfig and
     * parseRecoveryUrls depend on it.
     */
    private static Context appContext;
    public static RecoveryUrls recoveryUrls;
    public static AppConfig config;
    public static Slot currentFamilyMember;
    /**
     * Starts as an empty list, so getFamilyMembers returns non-null until setFamilyMembers
     * replaces it.
     */
    public static List<Slot> familyMembers = new ArrayList();

    /**
     * Returns true only for a successful response that carries a profile. A null result shows the
     * no-connection toast, "null" shows the technical-problems toast, and "no" or "ko" returns
     * false silently; quiet suppresses every toast, and any exception returns false.
     */
    public static boolean login(final Context context, final String password, final boolean quiet) {
        final SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                // With no config the request cannot be built, so the "no" sentinel makes the
                // caller return false without a network call.
                if (AppState.config == null) {
                    response = "no";
                } else {
                    // The email is the remembered user from "UsuarioRecordado", or empty if none
                    // is stored; email and password go through encodeQueryValue, and the secret
                    // key is the one for the current installation.
                    String url = new StringBuilder().append("https://").append(AppState.config.getApiUrl()).append(context.getString(R.string.ruta_generica)).append("login/GetPersonaXEmailPassword").append("?idInstalacion=").append(AppState.installationId).append("&email=").append(LoginActivity.encodeQueryValue(prefs.getString("UsuarioRecordado", ""))).append("&password=").append(LoginActivity.encodeQueryValue(password)).append("&secretKey=").append(new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, context).getSecretKey(AppState.installationId)).toString();
                    // The chain id is added only when all four conditions hold, e.g. passport mode
                    // on, passport enabled, chain config and chainId 7 give "&idCadena=7".
                    if (AppState.passportMode && AppState.config.isPassportEnabled() && AppState.config.isChain() && AppState.config.getChainId() > 0) {
                        url = url + "&idCadena=" + AppState.config.getChainId();
                    }
                    response = HttpRequests.get(url);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
            }
        };
        try {
            // get() blocks until doInBackground returns, which makes login synchronous; an
            // interrupted or failed task lands in the catch and returns false.
            String result = task.execute(new String[0]).get();
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    if (!quiet) {
                        Toast.makeText(context, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
                    }
                    return false;
                } else if (result.equalsIgnoreCase("no") || result.equalsIgnoreCase("ko")) {
                    return false;
                } else {
                    LoginResponse loginResponse = new LoginResponse(result);
                    if (loginResponse.success) {
                        // A success flag without a profile still counts as a failed login, so
                        // userProfile is never set to null here.
                        if (loginResponse.profile == null) {
                            return false;
                        }
                        // Writes the installation id used for this login back to "IDInstalacion",
                        // so the next init starts with it.
                        setInstallationId(AppState.installationId);
                        userProfile = loginResponse.profile;
                        rememberedPassword = password;
                        return true;
                    } else {
                        // A rejected login clears the stored password "PassRecordado", so it is
                        // not offered again; the server's message is shown unless quiet.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("PassRecordado", "");
                        editor.apply();
                        if (!quiet) {
                            Toast.makeText(context, loginResponse.message, Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                }
            } else {
                if (!quiet) {
                    Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null response only shows a toast and keeps the previous recoveryUrls; a JSON error,
     * including either key missing, replaces them with an empty RecoveryUrls. The keys must match
     * the server's spelling exactly.
     */
    public static void parseRecoveryUrls(String response) {
        if (response != null) {
            try {
                JSONObject jObj = new JSONObject(response);
                RecoveryUrls urls = new RecoveryUrls();
                urls.signUpUrl = jObj.getString("URL_DarDeAlta");
                urls.recoverPasswordUrl = jObj.getString("URL_RecordarCotnraseña");
                recoveryUrls = urls;
            } catch (JSONException e) {
                recoveryUrls = new RecoveryUrls();
            }
        } else {
            Toast.makeText(appContext, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs userProfile to be set whenever no family member with a positive personId is selected.
     */
    public static int getActivePersonId() {
        if (currentFamilyMember == null || currentFamilyMember.personId <= 0) {
            return userProfile.getPersonId();
        }
        return currentFamilyMember.personId;
    }

    public static int getActiveCustomerTypeId() {
        // The fallback is chosen by personId, not by customerTypeId, so a selected member's
        // customerTypeId is returned even if it is zero.
        if (currentFamilyMember == null || currentFamilyMember.personId <= 0) {
            return userProfile.getCustomerType().getId();
        }
        return currentFamilyMember.customerTypeId;
    }

    /**
     * Keeps each region up to its first comma, drops duplicates and sorts ignoring case and
     * accents, e.g. "Valencia, Spain" and "Valencia" yield a single "Valencia". Returns null for
     * an empty list, and installations must already be set.
     */
    public static List<String> getInstallationNames() {
        List<String> installationNames;
        if (installations.size() > 0) {
            installationNames = new ArrayList<>();
            for (Label l : installations) {
                String nombre = l.getRegion();
                // keep only the part before the first comma
                if (l.getRegion().contains(",")) {
                    nombre = l.getRegion().substring(0, l.getRegion().indexOf(','));
                }
                if (!installationNames.contains(nombre)) {
                    installationNames.add(nombre);
                }
            }
            Collections.sort(installationNames, new Comparator<String>() {

                @Override
                public int compare(String s1, String s2) {
                    return ImageUtils.removeAccents(s1).compareToIgnoreCase(ImageUtils.removeAccents(s2));
                }
            });
        } else {
            installationNames = null;
        }
        return installationNames;
    }

    /**
     * Safe to call repeatedly only in the sense that stored values never overwrite fields already
     * changed in memory; appContext keeps the first context passed.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (appContext == null) {
            appContext = context;
        }
        if (baseUrl == null) {
            baseUrl = appContext.getResources().getString(R.string.url_base);
        }
        if (prefs.contains("NombreInstalacion") && installationName == null) {
            installationName = prefs.getString("NombreInstalacion", "");
        }
        if (prefs.contains("IDInstalacion") && installationId == -1) {
            installationId = prefs.getInt("IDInstalacion", -1);
        }
        // Taken on every call, after the stored id may have been loaded.
        savedInstallationId = installationId;
        if (prefs.contains("VersionConfiguracion") && configVersion.equals("0")) {
            configVersion = prefs.getString("VersionConfiguracion", "0");
        }
        AppConfig appConfig = new AppConfig();
        // A stored config takes precedence over resources; if it fails to parse, config keeps its
        // previous value, which is null on a first start.
        if (prefs.contains("DatosConfiguracion")) {
            try {
                appConfig.loadFromJson(new JSONObject(prefs.getString("DatosConfiguracion", "")));
                config = appConfig;
            } catch (Exception e) {
                configVersion = "0";
                e.printStackTrace();
            }
        } else {
            // Without a stored config, defaults come from string resources; Integer.parseInt
            // throws if either flag resource is not an integer.
            appConfig.setApiUrl(appContext.getString(R.string.url_api));
            appConfig.setIndependentApp(Integer.parseInt(appContext.getString(R.string.EsAppIndependiente)));
            appConfig.setChainId(Integer.parseInt(appContext.getString(R.string.EsAppIndependienteCadena)));
            config = appConfig;
        }
        if (appContext.getResources().getBoolean(R.bool.EsPasaporte)) {
            // Loading is asynchronous, so installations can still be null right after init
            // returns.
            loadInstallations(true, appContext);
        }
        sidMode = appContext.getResources().getBoolean(R.bool.EsSID);
    }

    /**
     * Passport mode starts a background fetch for the chain in config, so config must be set;
     * otherwise installations becomes an empty list at once.
     */
    public static void loadInstallations(boolean passport, Context context) {
        passportMode = passport;
        if (passport) {
            try {
                new InstallationsLoader().execute(new String[]{"https://" + context.getString(R.string.url_apibase) + "/api/installations/bychain?chainid=" + config.getChainId()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            installations = new ArrayList();
        }
    }

    public static void setCadenaCode(int id) {
        cadenaCode = id;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("CodigoCadena", cadenaCode);
        editor.apply();
    }

    /**
     * Persists the config JSON and its version under the keys init reads, then updates the
     * in-memory copies.
     */
    public static void saveConfig(AppConfig newConfig) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("DatosConfiguracion", newConfig.toJson());
        editor.putString("VersionConfiguracion", newConfig.getConfigVersion());
        editor.apply();
        configVersion = newConfig.getConfigVersion();
        config = newConfig;
    }

    public static void setInstallationId(int id) {
        installationId = id;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("IDInstalacion", installationId);
        editor.apply();
    }

    public static void setInstallationName(String name) {
        installationName = name;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("NombreInstalacion", installationName);
        editor.apply();
    }

    /**
     * Same as login with every toast suppressed.
     */
    public static boolean loginQuietly(Context context, String password) {
        return login(context, password, true);
    }

    /**
     * Same as login with error toasts shown.
     */
    public static boolean loginWithMessages(Context context, String password) {
        return login(context, password, false);
    }

    /**
     * Returns the live list, so changes made by callers affect the shared state.
     */
    public static List<Slot> getFamilyMembers() {
        return familyMembers;
    }

    public static void setCurrentFamilyMember(Slot member) {
        currentFamilyMember = member;
    }

    public static void setFamilyMembers(List<Slot> members) {
        familyMembers = members;
    }
}
