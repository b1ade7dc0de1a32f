/*
 * Drives the login screen: it fills and styles the credential form, validates input, and runs
 * LoginTask, whose result opens the menu or reload activity or shows a failure dialog. In passport
 * mode, a failed chain-wide login is retried once as a local login. Sign-up, password recovery and
 * the failure dialog's center option all go through listView, which shows a region list and then a
 * center list built by the picker listeners. Those listeners read listView, headerView,
 * progressBar and logFrame directly. ConfigFetchTask and CenterLaunchTask download one center's
 * configuration, either before a center login or before opening its sign-up or recovery page.
 */
package app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.booking2.Label;
import app.centro.CentroCodeFragment;
import app.config.AppState;
import app.config.ImageUtils;
import app.net.ApiClient;
import app.net2.HttpRequests;
import app.net2.NetworkUtils;

import com.google.android.gms.tasks.Task;

import booking.model.BookingDetail;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.psapp_pbenicassim.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.SecretKeyManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.play.core.review.ReviewManager;

public class CredentialsFragment extends Fragment {

    /**
     * Filled asynchronously by storeReviewInfo once the review-flow request succeeds; the Review
     * button passes whatever it holds at that moment.
     */
    ReviewInfo reviewInfo;
    ListView listView;
    private EditText usernameField;
    private EditText passwordField;
    TextView infoText, linkRecoverPass, linkSignUp, loginTitle;
    CheckBox rememberCheck;
    Button loginButton;
    /**
     * The header last added to listView. Each picker step removes it before adding its own, so the
     * list has a single header and data rows start at position 1.
     */
    View headerView;
    ProgressBar progressBar;
    FrameLayout logFrame;

    /**
     * Non-null while a login request is in flight. attemptLogin refuses to start another, and
     * onPostExecute or onCancelled clears it; the automatic local retry is not stored here.
     */
    LoginTask loginTask;

    /**
     * Credentials passed in the fragment arguments; when both are non-empty, onCreateView logs in
     * with them straight away.
     */
    String savedUser = "";
    String savedPassword = "";
    /**
     * Translated texts keyed by code, loaded in onCreate and looked up through ImageUtils for
     * labels, dialog texts and the help and web-login URLs.
     */
    HashMap<String, String> strings = null;

    /**
     * Validates both fields, then starts a LoginTask with chain search allowed when the passport
     * flag is on. The passport flags are refreshed from the EsPasaporte resource before the
     * in-flight check, so they update even when the call returns early.
     */
    private void attemptLogin(String emailInput, String passwordInput, boolean remember) {
        AppState.config.setPassportEnabled(getContext().getResources().getBoolean(R.bool.EsPasaporte));
        AppState.passportMode = getContext().getResources().getBoolean(R.bool.EsPasaporte);
        if (loginTask != null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        usernameField.setError(null);
        passwordField.setError(null);



        View error = null;
        boolean invalid = false;
        // The password is checked before the email so that, when both are empty, the email check
        // runs last and leaves focus on the username field; both fields still show the required
        // error.
        if (passwordInput.isEmpty()) {
            passwordField.setError(getString(R.string.error_field_required));
            error = passwordField;
            invalid = true;
        }
        if (emailInput.isEmpty()) {
            usernameField.setError(getString(R.string.error_field_required));
            error = usernameField;
            invalid = true;
        }

        // error is non-null here, because invalid is only set together with it.
        if (invalid) {
            progressBar.setVisibility(View.INVISIBLE);
            error.requestFocus();
        } else {
            loginTask = new LoginTask(emailInput, passwordInput, AppState.config.isPassportEnabled(), remember, false);
            loginTask.execute((Void) null);
        }
    }

    /**
     * The view must be attached to a window, since its token tells the input method which window
     * to hide the keyboard for.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void storeReviewInfo(Task task) {
        if (task.isSuccessful()) {
            reviewInfo = (ReviewInfo) task.getResult();
        }
    }

    private void openHelp(View v) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir", ImageUtils.getFallbackText("03001000", strings));
        intent.putExtra("quitarMenu", true);
        startActivity(intent);
    }

    /**
     * Builds a diagnostic dialog showing the app version and code, API routes, package name and
     * installation id. It also requests a review flow in the background so the Review button has a
     * ReviewInfo to launch.
     */
    private void showAppInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ReviewManager reviewManager = ReviewManagerFactory.create(getContext());
        Task reviewRequest = reviewManager.requestReviewFlow();
        // The request completes asynchronously; until storeReviewInfo runs, reviewInfo keeps its
        // previous value.
        reviewRequest.addOnCompleteListener((task) -> storeReviewInfo(task));

        String info = getString(R.string.version_app) + pInfo.versionName
                + "\nRuta api: " + AppState.config.getApiUrl()
                + "\n" + getString(R.string.version_api) + getString(R.string.ruta_generica) + "\nRuta apibase: " + getString(R.string.url_apibase)
                + "\nPackage: " + getContext().getPackageName()
                + "\n" + getString(R.string.version_code) + pInfo.versionCode + "\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.idInstalacion) + AppState.config.getInstallationId())
                .setMessage(info)
                .setCancelable(false)
                .setPositiveButton(R.string.atras, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Review", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Launches the in-app review with the stored ReviewInfo and shows the same
                        // toast once the flow completes, whatever its outcome.
                        Task flow = reviewManager.launchReviewFlow(getActivity(), reviewInfo);
                        flow.addOnCompleteListener((task) -> {
                            showReviewSuccess(task);
                        });
                    }

                    private void showReviewSuccess(Task task) {
                        Toast.makeText(getContext(), "(Rating: launchReviewFlow() success)", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Crashlytics", new DialogInterface.OnClickListener() {
                    // Throws a RuntimeException from the click handler, which crashes the app; the
                    // message marks it as a test crash.
                    public void onClick(DialogInterface dialog, int id) {
                        throw new RuntimeException("Test Crash");
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The failed-login dialog, kept so that onDestroy can dismiss it if it is still showing.
     */
    android.app.AlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_credenciales, container, false);
        usernameField = v.findViewById(R.id.usuario);
        passwordField = v.findViewById(R.id.password);
        infoText = v.findViewById(R.id.infotext);
        linkRecoverPass = v.findViewById(R.id.linkRecordarPass);
        linkSignUp = v.findViewById(R.id.linkDarAlta);
        rememberCheck = v.findViewById(R.id.recordar);
        loginButton = v.findViewById(R.id.btn_entrar);
        progressBar = v.findViewById(R.id.pb_log);
        listView = v.findViewById(R.id.centrosLV);
        logFrame = v.findViewById(R.id.fl_log);
        loginTitle = v.findViewById(R.id.TV_iniciarSesion);
        Button signUpButton = v.findViewById(R.id.btn_alta);

//Cargar logo
        ImageView logo = v.findViewById(R.id.loginlogo);
        logo.setImageDrawable(ImageUtils.loadDrawableById(0, getResources(), getContext()));

        signUpButton.setVisibility(View.GONE);
        Button helpButton = v.findViewById(R.id.btn_ayuda);
        helpButton.setVisibility(View.GONE);


        // onCreate normally fills strings already; this reload covers the case where it is still
        // null.
        if (strings == null)
            strings = ImageUtils.loadTranslations(0, getContext());

        usernameField.setHint(ImageUtils.getLocalizedText(getContext(), "02001000", strings));
        passwordField.setHint(ImageUtils.getLocalizedText(getContext(), "02001001", strings));
        rememberCheck.setText(ImageUtils.getLocalizedText(getContext(), "02001002", strings));
        linkRecoverPass.setText(ImageUtils.getLocalizedText(getContext(), "02001003", strings));
        loginButton.setText(ImageUtils.getLocalizedText(getContext(), "02001004", strings));
        linkSignUp.setText(ImageUtils.getLocalizedText(getContext(), "02001005", strings));
        signUpButton.setText(ImageUtils.getLocalizedText(getContext(), "02001005", strings));
        String helpUrl = ImageUtils.getLocalizedText(getContext(), "03001000", strings);
        // The help button stays hidden unless help text exists for key 03001000; openHelp sends
        // that key's fallback text to the web view.
        if (helpUrl != null && !helpUrl.isEmpty()) {
            helpButton.setBackgroundColor(AppState.config.getNavigationColor());
            helpButton.setTextColor(AppState.config.getNavigationTextColor());
            helpButton.setText(ImageUtils.getLocalizedText(getContext(), "02001006", strings));
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener((view) -> openHelp(view));
        }

        usernameField.setLinkTextColor(AppState.config.getAccentColor());
        passwordField.setLinkTextColor(AppState.config.getAccentColor());
        loginButton.setTextColor(AppState.config.getNavigationColor());
        loginButton.setBackgroundColor(AppState.config.getNavigationTextColor());
        linkRecoverPass.setPaintFlags(linkRecoverPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        linkSignUp.setPaintFlags(linkRecoverPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rememberCheck.setTextColor(AppState.config.getNavigationTextColor());
        loginTitle.setTextColor(AppState.config.getAccentColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and newer, the checkbox label shrinks to fit, between 1 and 17 in steps of
            // 1; unit 1 is TypedValue.COMPLEX_UNIT_DIP.
            rememberCheck.setAutoSizeTextTypeUniformWithConfiguration(1, 17, 1, 1);
        }

        // The casts require both drawables to be BitmapDrawable. Each is scaled to a 20 dp square,
        // for example 60 px at a density of 3.0.
        Bitmap bmpChecked = ((BitmapDrawable) ImageUtils.loadDrawableById(116, getResources(), getContext())).getBitmap();
        Bitmap bmpUnchecked = ((BitmapDrawable) ImageUtils.loadDrawableById(115, getResources(), getContext())).getBitmap();

        int sizePx = Math.round(ImageUtils.dpToPx(getContext(), 20.0F));

        Drawable select = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmpChecked, sizePx, sizePx, true));
        Drawable unselect = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmpUnchecked, sizePx, sizePx, true));

        // Order matters: StateListDrawable uses the first matching entry, and WILD_CARD matches
        // every state, so the checked bitmap must be added first.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, select);
        states.addState(StateSet.WILD_CARD, unselect);
        rememberCheck.setButtonDrawable(states);

        loginButton.setOnClickListener((view) -> onLoginClick(view));
        linkSignUp.setOnClickListener((view) -> onSignUpClick(view));
        linkRecoverPass.setOnClickListener((view) -> onRegistrationLinkClick(view));

        // Restores credentials from the arguments; empty strings leave the fields blank.
        usernameField.setText(savedUser);
        passwordField.setText(savedPassword);

        // Sign-up is offered only when the config has a sign-up URL. By default it appears as the
        // underlined link; when mostrarBotonDarDeAlta is true, it appears as the styled button and
        // the link is hidden. Both routes call darDeAlta.
        if ((AppState.config.getSignUpUrl() != null && !AppState.config.getSignUpUrl().isEmpty())){
            linkSignUp.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.INVISIBLE);
            //si mostrarBotonDarDeAlta está a true se muestra este botón en lugar del link

            if (getContext().getResources().getBoolean(R.bool.mostrarBotonDarDeAlta)) {
                linkSignUp.setVisibility(View.INVISIBLE);
                signUpButton.setBackgroundColor(AppState.config.getNavigationColor());
                signUpButton.setTextColor(AppState.config.getNavigationTextColor());
                signUpButton.setText(getContext().getString(R.string.darme_de_alta_en_el_centro));
                signUpButton.setVisibility(View.VISIBLE);
                signUpButton.setOnClickListener((view) -> onCenterSignUpClick(view));
            }
        } else
            linkSignUp.setVisibility(View.INVISIBLE);
        // sidMode only relabels the link and button; their visibility and click handlers stay as
        // set above.
        if (AppState.sidMode){
            linkSignUp.setText("Inscríbete");
            Button boton = v.findViewById(R.id.btn_alta);
            boton.setText("Inscríbete");
        }

        // Auto-login from the arguments passes remember as true, so a failed login in passport
        // mode clears the recordarAuto preference.
        if (!savedUser.isEmpty() && !savedPassword.isEmpty())
            attemptLogin(savedUser, savedPassword, true);

        return v;
    }

    @Override
    public void onDestroy() {
        if (alertDialog != null)
            alertDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Every return to the fragment hides any region or center list left open.
        listView.setVisibility(View.GONE);
        super.onResume();
    }

    /**
     * Downloads one center's configuration by id and saves it into AppState. With openMenuAfter it
     * restarts into the menu; otherwise it only hides the progress bar. loginToCenter also waits
     * on its raw result.
     */
    class ConfigFetchTask extends AsyncTask<String, String, String> {

        int centerId;
        boolean openMenuAfter;

        public ConfigFetchTask(int centerId, boolean openMenuAfter) {
            this.centerId = centerId;
            this.openMenuAfter = openMenuAfter;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Host choice: a non-empty demo resource forces the test host; otherwise a configured
            // API URL takes precedence over the url_api resource.
            String baseUrl = "https://" + getString(R.string.url_api);
            if (!getString(R.string.demo).isEmpty())
                baseUrl = "https://pruebasapi.example";
            else if (AppState.config.getApiUrl() != null && !AppState.config.getApiUrl().isEmpty())
                baseUrl = "https://" + AppState.config.getApiUrl();

            // The secret key is taken for the center scope without an installation id, whereas
            // LoginTask passes AppState.installationId.
            String apiUrl = baseUrl + getString(R.string.ruta_generica) + "InstalacionesApp/GetConfiguracionInstalacionApp?secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext()).getSecretKey() + "&versionConfiguracion=0&idInstalacion=" + centerId;
            return HttpRequests.get(apiUrl);
        }

        @Override
        protected void onPostExecute(String json) {
            try {
                // An empty body or the literal KO counts as failure: it sends the user back to the
                // center-code screen and skips the progress-bar reset below.
                if (json.isEmpty() || json.equals("KO")) {
                    Toast.makeText(getContext(), "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                    ((UnificadaActivity) getActivity()).showFragment(new CentroCodeFragment(), "codigo");
                    return;
                }

                JSONObject response = new JSONObject(json);
                AppConfig config = new AppConfig();
                config.loadFromJson(response.getJSONObject("Configuracion"));
                AppState.saveConfig(config);
                // Finishing first and then starting MenuCenterActivity with NEW_TASK and
                // CLEAR_TASK leaves the menu as the only activity in the task.
                if (openMenuAfter) {
                    getActivity().finish();
                    Intent intent = new Intent(getContext(), MenuCenterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    return;
                }
            } catch (JSONException e) {
                Toast.makeText(getContext(), "No se ha podido cargar la aplicación, por favor, contacte con su centro", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            // Reached after a save without openMenuAfter, or after a JSON error.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the email, password and secret key to the login endpoint and routes on the result. A
     * non-local failure in passport mode starts a second LoginTask with localLogin set, which
     * drops the chain id. A local or non-passport failure shows the error dialog instead.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {

        private final String email;
        private final String password;
        private final String secretKey;
        private final boolean allowChainSearch;
        private final boolean autoRemember;
        private final boolean localLogin;

        /**
         * allowChainSearch permits the chain id, autoRemember marks a login started from stored
         * credentials, and localLogin forces a single-center request.
         */
        LoginTask(String email, String password, boolean allowChainSearch, boolean autoRemember, boolean localLogin) {
            this.email = email.trim();
            this.password = password.trim();
            // Computed when the task is created, for the installation that is current at that
            // moment.
            this.secretKey = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext()).getSecretKey(AppState.installationId);
            this.allowChainSearch = allowChainSearch;
            this.autoRemember = autoRemember;
            this.localLogin = localLogin;
        }

        @Override
        protected String doInBackground(Void... params) {

            String baseUrl = "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword?idInstalacion=" + AppState.installationId + "&email=" + LoginActivity.encodeQueryValue(this.email) + "&password=" + LoginActivity.encodeQueryValue(this.password) + "&secretKey=" + this.secretKey;
            // The chain id is added only if every condition holds. For example, with chainId 0 or
            // localLogin true, the request targets only AppState.installationId.
            if (!localLogin && allowChainSearch && AppState.config.isPassportEnabled() && AppState.passportMode && AppState.config.getChainId() > 0) {
                baseUrl += "&idCadena=" + AppState.config.getChainId();
            }
            return HttpRequests.get(baseUrl);
        }

        private void onRegistrationClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            openRegistrationWeb(null);
        }

        private void onWebLoginClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("tipoRedireccion", 2);
            intent.putExtra("ir", ImageUtils.getFallbackText("03001001", strings));
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }

        private void onCenterLoginClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            showRegionPickerForLogin(this.email, this.password);
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        protected void onPostExecute(String loginJson) {
            // Cleared first so that a new login can start whichever branch follows.
            loginTask = null;
            LoginResponse response = new LoginResponse(loginJson);


            progressBar.setVisibility(View.INVISIBLE);

            if (response.success) {
                SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // Records whether the successful login was the single-center kind.
                prefsEditor.putBoolean("LoginLocal", localLogin);
                prefsEditor.apply();

                BookingDetail profile = response.profile;
                if (profile != null) {
                    AppState.userProfile = profile;
                    AppState.rememberedPassword = this.password;

                    int originalInstallationId = AppState.config.getInstallationId();

                    // In passport mode, the profile's own installation replaces the current one
                    // and this chain's first-time flag is set to true. Because apply updates the
                    // in-memory preferences at once, the check below then always sends passport
                    // logins down the reload path.
                    if (AppState.passportMode) {
                        progressBar.setVisibility(View.VISIBLE);
                        AppState.setInstallationId(response.profile.installationId);
                        AppState.config.setInstallationId(AppState.installationId);
                        prefsEditor.putBoolean("PRIMERAVEZCADENA" + AppState.config.getChainId(), true);
                        prefsEditor.apply();
                    }

                    // On the reload path, UnificadaActivity receives the raw login JSON as
                    // personaRecarga. Otherwise the menu opens in a cleared task; for example, a
                    // non-passport user whose flag for this chain was never set goes straight to
                    // the menu.
                    if (AppState.config.getInstallationId() != originalInstallationId || prefs.getBoolean("PRIMERAVEZCADENA" + AppState.config.getChainId(), false)) {
                        Intent reloadIntent = new Intent(getContext(), UnificadaActivity.class);
                        reloadIntent.putExtra("personaRecarga", loginJson);
                        startActivity(reloadIntent);
                    } else {
                        Intent menuIntent = new Intent(getContext(), MenuCenterActivity.class);
                        menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(menuIntent);

                    }
                    // getActivity() can be null if the fragment was detached while the request
                    // ran.
                    if (getActivity() != null)
                        getActivity().finish();
                }
            } else {
                // The dialog is shown when no retry is due: outside passport mode, or after the
                // local retry itself failed.
                if (!AppState.passportMode || localLogin) {
                    // Clears the recordarAuto preference when the failed attempt in passport mode
                    // came from stored credentials.
                    if (AppState.passportMode && autoRemember) {
                        SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("recordarAuto", false);
                        editor.apply();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(ImageUtils.getLocalizedText(getContext(), "02001008", strings))
                            .setMessage(ImageUtils.getLocalizedText(getContext(), "02001009", strings))
                            .setCancelable(false)
                            .setNeutralButton(R.string.cerrar, (dialog, which) -> dismissDialog(dialog, which))
                            .setPositiveButton(ImageUtils.getLocalizedText(getContext(), "02001003", strings), (dialog, which) -> onRegistrationClick(dialog, which));

                    // The web-login button appears only when fallback text exists for that key.
                    String webLoginUrl = ImageUtils.getFallbackText("03001001", strings);
                    if (webLoginUrl != null && !webLoginUrl.isEmpty()) {
                        builder.setNegativeButton(ImageUtils.getFallbackText("02001007", strings), (dialog, which) -> onWebLoginClick(dialog, which));
                    }

                    // AlertDialog.Builder keeps only one negative button, so in passport mode this
                    // center-login option replaces the web-login one set just above.
                    if (AppState.passportMode){
                        builder.setNegativeButton("Intentar login en centro individual", (dialog, which) -> onCenterLoginClick(dialog, which));
                    }

                    alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // Not stored in loginTask, so attemptLogin does not see this retry as running.
                    LoginTask localRetry = new LoginTask(this.email, this.password, allowChainSearch, autoRemember, true);
                    localRetry.execute((Void) null);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Same reset as in onPostExecute, so a cancelled task does not block later logins.
            loginTask = null;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lanza la descarga de la configuración del centro, para sesión automática
     */
    public void loginToCenter(Label label, String email, String password) {
        // Brings the progress frame above the list while the center's configuration is fetched.
        progressBar.setVisibility(View.VISIBLE);
        logFrame.bringToFront();
        try {
            ConfigFetchTask task = new ConfigFetchTask(label.id, false);
            // get() waits on this thread for ConfigFetchTask's result; that task's onPostExecute
            // later also saves the configuration into AppState.
            String resultado = task.execute().get();

            AppConfig config = new AppConfig();
            JSONObject response = new JSONObject(resultado);
            // Only the passport flag of this parsed config is used, to set allowChainSearch for
            // the login below.
            config.loadFromJson(new JSONObject(response.get("Configuracion").toString()));

            AppState.setInstallationId(label.id);
            AppState.config.setInstallationId(label.id);
            AppState.setInstallationName(label.getName());
            AppState.config.setCenterName(label.getName());
            // Runs as a local login for the chosen center, with remember taken from the checkbox;
            // a failure therefore shows the error dialog instead of retrying.
            loginTask = new LoginTask(email, password, config.isPassportEnabled(), rememberCheck.isChecked(), true);
            loginTask.execute((Void) null);
        } catch (Exception exc) {
            Toast.makeText(getContext(), "Ha ocurrido un error. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
        }
        // Runs on both success and failure: it empties the list and wakes any thread waiting on
        // the listView monitor.
        listView.setAdapter(null);
        synchronized (listView) {
            listView.notifyAll();
        }

        progressBar.setVisibility(View.GONE);
    }

    class CenterLaunchTask extends AsyncTask<Intent, Intent, String> {

        /**
         * The intent passed to execute, kept so that onPostExecute can add the target URL and
         * start it.
         */
        public Intent launchIntent;

        @Override
        protected String doInBackground(Intent... intents) {
            // Expects the idinstalacion and alta extras that CenterItemClickListener puts on the
            // intent.
            int centerId = intents[0].getExtras().getInt("idinstalacion");
            launchIntent = intents[0];
            String url = "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica)
                    + "InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion="
                    + centerId + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext()).getSecretKey();

            return ApiClient.getRequest(url);
        }

        @Override
        protected void onPostExecute(String s) {

            if (s != null){
                try {
                    AppConfig config = new AppConfig();
                    JSONObject response = new JSONObject(s);
                    int responseCode = Integer.parseInt(response.get("Code").toString());
                    // For codes 202 and 403, a notice is shown instead, and accepting it opens
                    // FullLoginActivity in a cleared task.
                    if (responseCode == 202 || responseCode == 403) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.Aviso))
                                .setMessage("Este club todavía no tiene disponible la nueva App MyClubApp. \nEstamos trabajando en ello y en breve tendrás acceso. \nMientras tanto puedes seguir usando el acceso desde la Web")
                                .setCancelable(false)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent(getActivity(), FullLoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        config.loadFromJson(response.getJSONObject("Configuracion"));
                        // alta selects the chosen center's sign-up URL, otherwise its
                        // password-recovery URL; both come from this downloaded config, not from
                        // AppState.config.
                        if (launchIntent.getExtras().getBoolean("alta"))
                            launchIntent.putExtra("ir", config.getSignUpUrl());
                        else launchIntent.putExtra("ir", config.getRecoverPasswordUrl());
                        startActivity(launchIntent);
                    }
                }catch (Exception e){
                    Toast.makeText(getContext(), "Ha ocurrido un error. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
                }
            }
            // Runs in every case, including a null response, which shows nothing else.
            progressBar.setVisibility(View.GONE);
        }

        public CenterLaunchTask() {}
    }

    /**
     * Abre la web de alta, o el selector de centros en modo pasaporte
     */
    public void darDeAlta(View v) {
        // Outside passport mode, this opens the current config's sign-up page. In passport mode
        // the URL depends on the center, so the intent goes to the picker and CenterLaunchTask
        // completes it later.
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        if (AppState.passportMode)
            showCenterPicker(intent, true);
        else {
            intent.putExtra("ir", AppState.config.getSignUpUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }
    }

    public void entrar (View v){
        // Both fields are URL-encoded here, before they are saved and passed on to login.
        String user = ImageUtils.encodeUrlParam(usernameField.getText().toString());
        String pass = ImageUtils.encodeUrlParam(passwordField.getText().toString());
        // A fixed support credential pair opens the diagnostic dialog instead of logging in, and
        // skips saving credentials.
        if (user.equalsIgnoreCase("supportinfo") && pass.equalsIgnoreCase("supportinfo1")){
            showAppInfo();
        }
        else {

            SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("UsuarioRecordado", user);
            // The username is always stored; the password is stored only when the remember box is
            // checked, and an empty string is stored otherwise.
            prefsEditor.putString("PassRecordado", rememberCheck.isChecked() ? pass : "");
            prefsEditor.putBoolean("recordarUser", true);
            prefsEditor.putBoolean("recordarPass", rememberCheck.isChecked());
            prefsEditor.putBoolean("recordarAuto", rememberCheck.isChecked());
            prefsEditor.apply();

            // Without a connection only a toast is shown; the credentials have already been saved
            // at this point.
            if (NetworkUtils.isNetworkConnected(getContext()))
                startLogin(user, pass);
            else
                Toast.makeText(getContext(), R.string.NoHayInternet, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Muestra la lista de regiones para elegir centro
     */
    public void showCenterPicker(Intent intent, boolean alta) {
        // Both pickers share populateCenters and differ only in the listener that handles the
        // first tap.
        String[] regiones = populateCenters();
        listView.setOnItemClickListener(new CentersClickListener(this, regiones, intent, alta));
    }

    /**
     * Muestra la lista de regiones/centros para sesión automática
     */
    public void showRegionPickerForLogin(String email, String password) {
        String[] regiones = populateCenters();
        listView.setOnItemClickListener(new RegionClickListener(this, regiones, email, password));
    }

    /**
     * Clears the field errors, hides the keyboard, and fills listView with the names from
     * AppState.getInstallationNames under a region header. Returns the same names as an array in
     * adapter order, so a listener can map a tapped position p to names[p - 1].
     */
    public String[] populateCenters() {
        hideKeyboard(getContext(), getView());
        usernameField.setError(null);
        passwordField.setError(null);

        // Detaches the previous adapter first.
        listView.setAdapter(null);

        List<String> codigos = AppState.getInstallationNames();


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_text_letra_navigation, codigos) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(AppState.config.getNavigationTextColor());
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        };
        // Removes the header from an earlier step before adding a new one, so only the new header
        // sits at position 0.
        listView.removeHeaderView(headerView);

        listView.setAdapter(adapter);
        synchronized (listView) {
            listView.notifyAll();
        }
        View header = getLayoutInflater().inflate(R.layout.header_centros_pasaporte, null);
        TextView headerText = header.findViewById(R.id.text_header);
        headerText.setText("SELECCIONA LA REGIÓN");
        headerText.setTextColor(AppState.config.getBackgroundColor());
        headerText.setBackgroundColor(AppState.config.getNavigationTextColor());

        listView.addHeaderView(header);
        listView.setVisibility(View.VISIBLE);
        headerView = header;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // Example: names A and B give the rows header, A, B, and a tap on position 2 maps to B.
        return codigos.toArray(new String[0]);
    }

    public void hideCenterList() {
        // Only hides the list; its adapter and listener stay in place.
        if (listView.getVisibility() == View.VISIBLE)
            listView.setVisibility(View.GONE);
    }

    public void openRegistrationWeb(View v) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        // Same split as darDeAlta, but with alta false so that CenterLaunchTask picks the recovery
        // URL.
        if (AppState.passportMode)
            showCenterPicker(intent, false);
        else {
            intent.putExtra("ir", AppState.config.getRecoverPasswordUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Loaded before the view exists, so that onCreateView can label the form.
        strings = ImageUtils.loadTranslations(0, getContext());

        // Missing user or password keys default to empty strings, which turns off auto-login.
        Bundle params = getArguments();
        if (params != null) {
            savedUser = params.getString("user", "");
            savedPassword = params.getString("password", "");
        }
    }

    private void startLogin(String user, String pass) {
        // Manual logins pass remember as false, so their failure never clears recordarAuto.
        attemptLogin(user, pass, false);
    }

    private void onLoginClick(View view) {
        entrar(view);
    }

    private void onSignUpClick(View view) {
        darDeAlta(view);
    }

    private void onRegistrationLinkClick(View view) {
        openRegistrationWeb(view);
    }

    private void onCenterSignUpClick(View view) {
        darDeAlta(view);
    }
}
