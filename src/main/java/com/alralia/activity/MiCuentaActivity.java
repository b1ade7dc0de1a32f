/*
 * Shows and edits the profile of the active person on an Android screen, and sends changed fields
 * to the installation's server. onCreate starts a chain of background loads. When the stored
 * profile is not the active person's, PersonaLoadTask first fetches that person's record.
 * ConfigLoadTask then reads the per-field edit permissions into webConfig, and CountriesLoadTask
 * loads the phone-prefix countries and then calls fillFormFromData, which writes the record into
 * the form and locks the fields the permissions forbid. guardar compares the form with personData,
 * queues each accepted change in postParams, updates personData to match, and SaveTask posts the
 * list, while an overlay panel edits address parts that updateAddressField joins into the one-line
 * address field.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.adapters.CountryCodeAdapter;
import app.booking.Country;
import app.booking.LoginResponse;
import app.config.AppState;
import app.config.ImageUtils;
import app.family.FamilyActivity;
import app.net2.HttpRequests;
import booking.model.BookingDetail;
import booking.model.Installation;
import booking.model.ProfileEditPermissions;
import app.net.ApiClient;
import pickers.DatePickerDialog;

import com.google.android.material.snackbar.Snackbar;
import com.psapp_pbenicassim.R;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared between the UI thread code and the AsyncTask callbacks. Public
 * methods that take a View, such as cerrar, fecha and guardar, have the shape of View click
 * handlers.
 */
public class MiCuentaActivity extends FamilyActivity {

    /**
     * Edit permissions and visibility switches from the server, null until ConfigLoadTask parses
     * them. guardar refuses to save and fecha refuses to open the picker while it is null.
     * fillFormFromData reads it without a null check, so it must run only after that load.
     */
    public ProfileEditPermissions webConfig;
    /**
     * Holds the birth date as dd-MM-yyyy; fecha writes it and guardar parses it back by fixed
     * character positions.
     */
    public TextView dateView;

    RadioGroup sexGroup;
    RadioGroup lopdGroup;
    RadioGroup imageGroup;
    RadioGroup thirdPartyGroup;

    /**
     * Rebuilt on each guardar call; SaveTask reads this field itself on its background thread
     * rather than receiving the list as an argument.
     */
    public List<NameValuePair> postParams;

    public Spinner countrySpinner;
    public Spinner provinciaSpinner;
    public Spinner tipoViaSpinner;
    public ProgressBar progressBar;

    /**
     * Spinner entries for the province. When the record has no province name, fillFormFromData
     * treats position i as province id i + 1, so the order and the count of 50 matter. Matching by
     * name goes through sameTextIgnoringAccents, so a stored name without accents still finds its
     * entry.
     */
    String[] provinceNames = new String[]{
            "Álava",
            "Albacete",
            "Alicante",
            "Almería",
            "Asturias",
            "Ávila",
            "Badajoz",
            "Barcelona",
            "Burgos",
            "Cáceres",
            "Cádiz",
            "Cantabria",
            "Castellón",
            "Ciudad Real",
            "Córdoba",
            "La Coruña",
            "Cuenca",
            "Gerona",
            "Granada",
            "Guadalajara",
            "Guipúzcoa",
            "Huelva",
            "Huesca",
            "Islas Baleares",
            "Jaén",
            "León",
            "Lérida",
            "Lugo",
            "Madrid",
            "Málaga",
            "Murcia",
            "Navarra",
            "Orense",
            "Palencia",
            "Las Palmas",
            "Pontevedra",
            "La Rioja",
            "Salamanca",
            "Segovia",
            "Sevilla",
            "Soria",
            "Tarragona",
            "Santa Cruz de Tenerife",
            "Teruel",
            "Toledo",
            "Valencia",
            "Valladolid",
            "Vizcaya",
            "Zamora",
            "Zaragoza"
    };

    /**
     * Overlay holding the structured address parts; openAddressPanel shows it and cerrar hides it.
     */
    public RelativeLayout extendedAddressLayout;

    /**
     * Parallel to streetTypeNames: the spinner shows the names, and its selected position indexes
     * this array to get the code that is stored and sent. Both hold 11 entries and must stay
     * aligned.
     */
    String[] streetTypeCodes = new String[]{
            "AV",
            "C",
            "CA",
            "CO",
            "CR",
            "GL",
            "PA",
            "PL",
            "PS",
            "R",
            "UR"
    };

    /**
     * Display names for tipoViaSpinner; updateAddressField puts the displayed name, not the code,
     * into the one-line address.
     */
    String[] streetTypeNames = new String[]{
            "Avenida",
            "Calle",
            "Camino",
            "Callejón",
            "Carretera",
            "Glorieta",
            "Paseo",
            "Plaza",
            "Pasaje",
            "Ronda",
            "Urbanizacion"
    };
    /**
     * The record being edited. It starts as AppState.userProfile, so the setters called by guardar
     * change that shared object unless PersonaLoadTask has replaced it with another person's
     * record.
     */
    private BookingDetail personData;

    /**
     * Starts empty rather than null, so the length checks in guardar and fillFormFromData work
     * before or without a country load; positions match countrySpinner's adapter.
     */
    Country[] countries = new Country[0];

    /**
     * The bank account is split over entidadEdit (4 characters), oficinaEdit (4), dcEdit (2) and
     * cuentaEdit (the rest); guardar joins them in that order.
     */
    public EditText dniEdit, nombreEdit,
            apellidosEdit, nickEdit,
            direccionEdit, localidadEdit,
            codigoPostalEdit, movilEdit,
            telefonoEdit, emailEdit,
            verificarEmailEdit, contrasenaEdit,
            confirmarContrasenaEdit, entidadEdit,
            oficinaEdit, dcEdit,
            cuentaEdit,nombreViaEdit,
            numeroEdit , pisoEdit,
            puertaEdit, bloqueEdit,
            escaleraEdit;

    /**
     * The radio buttons of the sex group and the three consent groups; fillFormFromData checks
     * them from the record's text values.
     */
    public RadioButton hombreRadio, mujerRadio,
            otrosRadio, lopdSiRadio,
            lopdNoRadio, imageSiRadio,
            imageNoRadio, thirdPartySiRadio,
            thirdPartyNoRadio;

    String pendingLog = "";
    String pendingSummary = "";
    // The password sent by the last guardar, or null when it sent none.
    String newPassword;

    public boolean hasChanges = false;
    /**
     * Cleared when ConfigLoadTask starts and set by CountriesLoadTask when the country request
     * returned a non-empty body. It gates openAddressPanel and the date preset in fecha.
     */
    public boolean countriesLoaded = false;
    /**
     * Lets each full bank-code field move focus to the next one. fillFormFromData turns it off
     * while it writes the stored account and back on afterwards. cuentaEdit reaching 10 characters
     * turns it off, and nothing else in this class turns it back on.
     */
    public boolean autoAdvance = true;
    /**
     * True while the address overlay is visible; onBackPressed uses it to close the overlay
     * instead of leaving the screen.
     */
    public boolean addressExpanded = false;

    /**
     * Runs only when the field loses focus. An empty or malformed address gets an error marker on
     * the field. The marker does not stop guardar, which sends the email only when both email
     * fields hold the same text.
     */
    private static void validateEmail(View v, boolean hasFocus) {
        EditText emailField = ((EditText) v);
        String email = emailField.getText().toString();
        if (!hasFocus) {
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailField.setError("Email no válido");
            }
        }
    }

    /**
     * Upper-cases both texts and replaces the accented capitals Á, É, Í, Ó and Ú with plain ones
     * before comparing, so "Almeria" matches "Almería" and "ALAVA" matches "Álava". Other marks
     * such as Ñ or Ü are left as they are and must match exactly.
     */
    private boolean sameTextIgnoringAccents(String typed, String option) {
        return option.toUpperCase()
                .replace("Á", "A")
                .replace("É", "E")
                .replace("Ú", "U")
                .replace("Í", "I")
                .replace("Ó", "O")
                .equalsIgnoreCase(typed.toUpperCase()
                        .replace("Á", "A")
                        .replace("É", "E")
                        .replace("Ú", "U")
                        .replace("Í", "I")
                        .replace("Ó", "O"));
    }
    /*
     * Creación del menú superior
     * */
    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action activity_bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // Adds this screen's menu; onOptionsItemSelected handles its back item.
        menuInflater.inflate(R.menu.menu_mi_cuenta, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // With the address panel open, Back only collapses it, which also rebuilds the address
        // text; otherwise it is the normal back handling.
        if (addressExpanded) {
            cerrar(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The view argument is not read, which is why onBackPressed can pass null. Closing the overlay
     * rebuilds direccionEdit from the parts, so the one-line address shows what was typed in the
     * panel.
     */
    public void cerrar(View view) {
        if (addressExpanded) {
            extendedAddressLayout.setVisibility(View.INVISIBLE);
            addressExpanded = false;
            updateAddressField();
        }
    }

    /**
     * Opens only when countriesLoaded is true. After an empty or null country response that flag
     * stays false, so the panel cannot be opened in that case.
     */
    public void openAddressPanel() {
        if (countriesLoaded) {
            extendedAddressLayout.setVisibility(View.VISIBLE);
            addressExpanded = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mi_cuenta);

        resetTitle();
        setTitle(AppState.config.getAppTitle());

        // Starts from the stored profile; PersonaLoadTask may replace it before the form is
        // filled.
        personData = AppState.userProfile;
        nombreEdit = this.findViewById(R.id.nombreEt);
        dniEdit = this.findViewById(R.id.dniEt);
        apellidosEdit = this.findViewById(R.id.apellidosEt);
        nickEdit = this.findViewById(R.id.nickEt);
        direccionEdit = this.findViewById(R.id.direccionEt);
        localidadEdit = this.findViewById(R.id.localidadEt);
        codigoPostalEdit = this.findViewById(R.id.codigoPostalEt);
        movilEdit = this.findViewById(R.id.movilEt);
        telefonoEdit = this.findViewById(R.id.telefonoEt);
        emailEdit = this.findViewById(R.id.emailEt);
        verificarEmailEdit = this.findViewById(R.id.verificarEmailEt);
        cuentaEdit = this.findViewById(R.id.cuentaEt);
        dcEdit = this.findViewById(R.id.dc);
        oficinaEdit = this.findViewById(R.id.oficina);
        entidadEdit = this.findViewById(R.id.entidad);
        nombreViaEdit = this.findViewById(R.id.nombreViaEt);
        numeroEdit = this.findViewById(R.id.numeroET);
        pisoEdit = this.findViewById(R.id.pisoEt);
        puertaEdit = this.findViewById(R.id.puertaEt);
        bloqueEdit = this.findViewById(R.id.bloqueEt);
        escaleraEdit = this.findViewById(R.id.escaleraET);
        contrasenaEdit = this.findViewById(R.id.contrasenaEt);
        confirmarContrasenaEdit = this.findViewById(R.id.confirmarContrasenaEt);
        sexGroup = this.findViewById(R.id.sexorg);
        hombreRadio = this.findViewById(R.id.hombre);
        mujerRadio = this.findViewById(R.id.mujer);
        otrosRadio = this.findViewById(R.id.otros);
        lopdGroup = this.findViewById(R.id.lopd);
        lopdSiRadio = this.findViewById(R.id.lopdsi);
        lopdNoRadio = this.findViewById(R.id.lopdno);
        imageGroup = this.findViewById(R.id.permitirimg);
        imageSiRadio = this.findViewById(R.id.permitirimgsi);
        imageNoRadio = this.findViewById(R.id.permitirimgno);
        thirdPartyGroup = this.findViewById(R.id.permitirdatosterceros);
        thirdPartySiRadio = this.findViewById(R.id.permitirdatostercerossi);
        thirdPartyNoRadio = this.findViewById(R.id.permitirdatostercerosno);
        dateView = this.findViewById(R.id.fechaTV);
        provinciaSpinner = this.findViewById(R.id.provinciaSp);
        tipoViaSpinner = this.findViewById(R.id.tipoDeVia);
        countrySpinner = this.findViewById(R.id.paisesSp);
        progressBar = this.findViewById(R.id.pb1);
        extendedAddressLayout = this.findViewById(R.id.direccionExtendida);
        /*
         Atributos de imágenes y colores.
        */
        this.findViewById(R.id.imageViewmc).setBackground(ImageUtils.loadDrawableById(5, getResources(), getApplicationContext()));
        this.findViewById(R.id.imageView2).setBackground(ImageUtils.loadDrawableById(6, getResources(), getApplicationContext()));
        ((RadioButton) findViewById(R.id.hombre)).setTextColor(AppState.config.getTextColor());
        ((RadioButton) findViewById(R.id.mujer)).setTextColor(AppState.config.getTextColor());
        ((RadioButton) findViewById(R.id.otros)).setTextColor(AppState.config.getTextColor());
        ((RadioButton) findViewById(R.id.lopdno)).setTextColor(AppState.config.getTextColor());
        ((RadioButton) findViewById(R.id.lopdsi)).setTextColor(AppState.config.getTextColor());
        imageSiRadio.setTextColor(AppState.config.getTextColor());
        imageNoRadio.setTextColor(AppState.config.getTextColor());
        thirdPartySiRadio.setTextColor(AppState.config.getTextColor());
        thirdPartyNoRadio.setTextColor(AppState.config.getTextColor());
        ((TextView) findViewById(R.id.fechaTV)).setTextColor(AppState.config.getTextColor());
        ((Button) findViewById(R.id.fechaBT)).setTextColor(AppState.config.getTextColor());
        findViewById(R.id.fechaBT).setBackgroundColor(AppState.config.getBackgroundColor());
        ((Button) findViewById(R.id.button)).setTextColor(AppState.config.getTextColor());
        findViewById(R.id.button).setBackgroundColor(AppState.config.getBackgroundColor());

        cuentaEdit.setTextColor(AppState.config.getTextColor());
        dcEdit.setTextColor(AppState.config.getTextColor());
        oficinaEdit.setTextColor(AppState.config.getTextColor());
        entidadEdit.setTextColor(AppState.config.getTextColor());

        nombreViaEdit.setTextColor(AppState.config.getTextColor());
        numeroEdit.setTextColor(AppState.config.getTextColor());
        pisoEdit.setTextColor(AppState.config.getTextColor());
        puertaEdit.setTextColor(AppState.config.getTextColor());
        bloqueEdit.setTextColor(AppState.config.getTextColor());
        escaleraEdit.setTextColor(AppState.config.getTextColor());

        extendedAddressLayout.setBackgroundColor(AppState.config.getBackgroundColor());
        ((Button) findViewById(R.id.button2)).setTextColor(AppState.config.getTextColor());

        // ADJUST_PAN shifts the window so the focused field stays visible above the keyboard,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        //Focus Listeners
        View.OnFocusChangeListener passwordFocusListener = (v, hasFocus) -> {
            // Shared by entidadEdit, oficinaEdit and dcEdit: the text is fully masked while the
            // field lacks focus and shown while it has focus. The selection is read before each
            // switch and restored after it, so the cursor stays where it was.
            int selStart, selEnd;
            EditText current;
            current = ((EditText) v);
            if (!hasFocus) {
                selStart = current.getSelectionStart();
                selEnd = current.getSelectionEnd();

                current.setTransformationMethod(new PasswordTransformationMethod());
                current.setSelection(selStart, selEnd);
            } else {
                selStart = current.getSelectionStart();
                selEnd = current.getSelectionEnd();
                current.setTransformationMethod(null);
                current.setSelection(selStart, selEnd);
            }
        };
        // Both email fields use the same check.
        View.OnFocusChangeListener focusEmail = (v, hasFocus) -> validateEmail(v, hasFocus);
        emailEdit.setOnFocusChangeListener(focusEmail);
        verificarEmailEdit.setOnFocusChangeListener(focusEmail);

        entidadEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With four characters in entidad, focus jumps to oficina. The chain goes on from
                // oficina (4 characters) to dc (2) to cuenta.
                if (s.toString().length() >= 4 && autoAdvance) {
                    oficinaEdit.requestFocus();
                }
            }
        });
        entidadEdit.setOnFocusChangeListener(passwordFocusListener);

        oficinaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 4 && autoAdvance) {
                    dcEdit.requestFocus();
                }
            }
        });
        oficinaEdit.setOnFocusChangeListener(passwordFocusListener);

        dcEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 2 && autoAdvance) {
                    cuentaEdit.requestFocus();
                }
            }
        });

        dcEdit.setOnFocusChangeListener(passwordFocusListener);

        cuentaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ten characters in cuenta end the chain by turning autoAdvance off, so later
                // edits in the first three fields no longer move focus.
                if (s.toString().length() >= 10 && autoAdvance) {
                    autoAdvance = false;
                }
            }
        });

        // Unlike the other three bank fields, cuenta uses PasswordMaskMethod when it loses focus,
        // which hides only its first six characters. The selection is kept across the switch in
        // the same way.
        cuentaEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            int selStart, selEnd;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    selStart = cuentaEdit.getSelectionStart();
                    selEnd = cuentaEdit.getSelectionEnd();
                    cuentaEdit.setTransformationMethod(new PasswordMaskMethod());
                    cuentaEdit.setSelection(selStart, selEnd);
                } else {
                    selStart = cuentaEdit.getSelectionStart();
                    selEnd = cuentaEdit.getSelectionEnd();
                    cuentaEdit.setTransformationMethod(null);
                    cuentaEdit.setSelection(selStart, selEnd);
                }
            }
        });

        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, provinceNames);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinciaSpinner.setAdapter(provinceAdapter);

        // Each time a province is selected, the spinner's shown item (child 0) is recoloured with
        // the configured text colour.
        provinciaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(AppState.config.getTextColor());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> streetTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, streetTypeNames);
        streetTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tipoViaSpinner.setAdapter(streetTypeAdapter);

        // When the stored profile belongs to someone other than the active person, that person's
        // record is fetched first and PersonaLoadTask then starts the config load. Otherwise the
        // config load starts at once. Both paths end in CountriesLoadTask and fillFormFromData.
        if (AppState.userProfile.getPersonId() != AppState.getActivePersonId()) {
            SecretKeyManager SM = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this);
            String url = "https://" + AppState.config.getApiUrl() +
                    getString(R.string.ruta_generica) + "login/GetPersonaXID?" +
                    "idInstalacion=" + AppState.installationId +
                    "&idPersona=" + AppState.getActivePersonId() +
                    "&secretKey=" + SM.getSecretKey(AppState.installationId);
            new PersonaLoadTask().execute(url);
        } else {
            // The same config request that PersonaLoadTask builds, sent straight away because the
            // stored profile is already the active person's.
            SecretKeyManager SM = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getApplicationContext());
            String url = "https://" + AppState.config.getApiUrl() +
                    getString(R.string.ruta_generica) + "MiCuenta/GetConfiguracionWeb?" +
                    "idInstalacion=" + AppState.installationId +
                    "&sha=" + SM.getSecretKey(AppState.installationId);
            new ConfigLoadTask().execute(url);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The atras menu item closes the screen; every other item goes to the parent's handling.
        if ((item.getItemId() == R.id.atras)) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Masks the first six characters with '•' and shows the rest, so a 10-character account number
     * "1234567890" is displayed as "••••••7890". A value of six characters or fewer is fully
     * masked.
     */
    public class PasswordMaskMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source,
                                              View view) {
            return new PasswordMaskMethod.PasswordCharSequence(source);
        }

        /**
         * Keeps a reference to the source instead of a copy, so the mask follows later edits to
         * the text.
         */
        private class PasswordCharSequence implements CharSequence {

            private final CharSequence mSource;

            public PasswordCharSequence(CharSequence src) {
                mSource = src; // Store char sequence
            }

            public char charAt(int index) {
                // Mask only the first six characters
                if (index < 6)
                    return '•';

                return mSource.charAt(index);
            }

            public int length() {
                return mSource.length(); // Return default
            }

            /**
             * subSequence returns the unmasked source text; only charAt applies the mask.
             */
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

    /**
     * Step shared by both load paths: it fetches the edit permissions and, when they parse, starts
     * CountriesLoadTask.
     */
    class ConfigLoadTask extends AsyncTask<String, String, String> {

        /**
         * The constructor runs on the calling thread before execute, so the progress bar shows and
         * countriesLoaded is cleared as soon as the task is created.
         */
        public ConfigLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
            countriesLoaded = false;
        }

        @Override
        protected String doInBackground(String... urls) {
            // The GET runs on the background thread; its result reaches onPostExecute on the UI
            // thread.
            return HttpRequests.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // The bar is hidden here, so the country load that follows runs without it.
            progressBar.setVisibility(View.INVISIBLE);
            if (response != null) {
                // A literal "null" body, a null result and a parse error each show a message and
                // start no country load, so in those cases the form is never filled and webConfig
                // stays null or partly parsed.
                if (response.equalsIgnoreCase("null")) {
                    Toast.makeText(MiCuentaActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        webConfig = new ProfileEditPermissions();
                        webConfig.parseJson(response);
                        new CountriesLoadTask().execute( "https://" + getString(R.string.url_apibase) + "/api/installations/countries");
                    } catch (Exception e) {
                        Toast.makeText(MiCuentaActivity.this, R.string.ProblemaCargaDatosPersonales, Toast.LENGTH_LONG).show();
                    }
                }
            } else
                Toast.makeText(MiCuentaActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the country list from a separate API base and builds countrySpinner. It then calls
     * fillFormFromData whether or not the list loaded.
     */
    class CountriesLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            return ApiClient.getRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.isEmpty()) {
                ArrayList<Country> countries = new ArrayList<Country>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Expects an object with a "result" array. Each element is parsed by Country
                    // and kept only if its id, written as text, is digits only. A JSON error ends
                    // the loop but keeps the countries already added.
                    JSONArray countriesArray = jsonObject.getJSONArray("result");
                    if (countriesArray.length() > 0) {
                        for (int i = 0; i < countriesArray.length(); i++) {

                            JSONObject countryJson = countriesArray.getJSONObject(i);
                            Country country = new Country();

                            country.parseJson(countryJson.toString());
                            if (TextUtils.isDigitsOnly(String.valueOf(country.countryId))) {
                                countries.add(country);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Preguntar que hacer en este punto
                    e.printStackTrace();
                }

                // When no country is usable the spinner is hidden, and guardar then sends no
                // country id because it checks the spinner's visibility.
                if (countries.size() > 0) {
                    MiCuentaActivity.this.countries = countries.toArray(new Country[countries.size()]);
                    ArrayAdapter<Country> countryAdapter = new CountryCodeAdapter(getApplicationContext(),
                            android.R.layout.simple_spinner_item, MiCuentaActivity.this.countries);
                    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countrySpinner.setAdapter(countryAdapter);
                } else {
                    countrySpinner.setVisibility(View.GONE);
                }

                // Set even when no country was kept, as long as the response body was not empty;
                // an empty or null response leaves it false.
                countriesLoaded = true;
            } else {
                countrySpinner.setVisibility(View.GONE);
            }
            fillFormFromData();
        }
    }

    /**
     * Opens the date picker preset to the stored birth date and writes the chosen date into
     * dateView. The record itself is updated only by guardar.
     */
    public void fecha(View view) {
        // Without the birth date permission (or before it has loaded), a snackbar is shown instead
        // of the picker.
        if (webConfig != null && webConfig.editBirthDate) {
            DatePickerDialog datePickerDialog = new DatePickerDialog();
            if (countriesLoaded && personData.getDate() != null && personData.getDate().length() >= 10 && personData.getDate() != null) {
                // Reads yyyy, MM and dd from fixed offsets of an ISO-like string. The picker takes
                // the month zero-based (0 to 11). countriesLoaded gates this because
                // personData may still be the placeholder before loading finishes.
                String date = personData.getDate().substring(0, 10);
                datePickerDialog.setDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)));
            }
            String pickerTag = getString(R.string.SeleccionarFecha);

            datePickerDialog.setDateSetListener(new DatePickerDialog.DateSetListener() {

                @Override
                public void onDateSet(int year, int month, int dayOfMonth) {
                    // The picker gives the month zero-based; the text shows it as 1 to 12.
                    month = month + 1;
                    String day = Integer.toString(dayOfMonth);
                    String monthText = Integer.toString(month);
                    // Pads day and month to two digits: day 7 of zero-based month 4 in 1991
                    // becomes "07-05-1991", the form guardar reads back by position.
                    String fecha = dayOfMonth <= 9 ? "0" + day : day;
                    fecha += "-" + (month <= 9 ? "0" + monthText : monthText) + "-" + year;
                    dateView.setText(fecha);
                }
            });
            datePickerDialog.show(getSupportFragmentManager(), pickerTag);
            // Si no tiene permiso.
        } else {
            // Unlike showSnackbar, this message uses the configured text colour.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(AppState.config.getTextColor());
            SpannableStringBuilder snackbarText = new SpannableStringBuilder(getString(R.string.NoPermitirCambiarDato));
            snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();
        }

    }



    /**
     * Compares each form value with personData and queues the differences. For most text fields an
     * empty value is skipped, so this form cannot clear them. Each queued field is also written
     * into personData at once, so personData holds the new values even if SaveTask later reports
     * an error.
     */
    public void guardar(View view) {
        // Without the form settings the form was never filled from the record, so nothing is sent.
        if (webConfig == null) {
            showSnackbar(getString(R.string.ProblemaCargaDatosPersonales));
            return;
        }
        // Resets the state of each save; newPassword stays null unless a new password is queued
        // below.
        pendingLog = "";
        pendingSummary = "";
        newPassword = null;
        postParams = new ArrayList<NameValuePair>();
        hasChanges = false;
        String sexo = "H";
        String dni = dniEdit.getText().toString();
        String nombre = nombreEdit.getText().toString();
        String apellidos = apellidosEdit.getText().toString();
        String nick = nickEdit.getText().toString();
        String direccion = direccionEdit.getText().toString();
        String localidad = localidadEdit.getText().toString();
        String codigoPostal = codigoPostalEdit.getText().toString();
        // The selected item is the province's display name; further down it is compared with the
        // stored name after accents are removed.
        String provincia = provinciaSpinner.getSelectedItem().toString();
        String paisId = "";
        // A country id is read only when countries loaded and the spinner is shown; otherwise
        // paisId stays empty and no country is sent.
        if (countries.length > 0 && countrySpinner.getVisibility() == View.VISIBLE) {
            paisId = String.valueOf(((Country) countrySpinner.getSelectedItem()).getCountryId());
        }
        String movil = movilEdit.getText().toString();
        String telefono = telefonoEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String verificarEmail = verificarEmailEdit.getText().toString();
        // Joins the four bank fields in the order entity, office, check digits, account; for
        // example "1234" + "5678" + "90" + "1234567890".
        String cuenta = entidadEdit.getText().toString() + oficinaEdit.getText().toString() + dcEdit.getText().toString() + cuentaEdit.getText().toString();
        String contrasena = contrasenaEdit.getText().toString();
        String confirmarContrasena = confirmarContrasenaEdit.getText().toString();
        String fechaLog = dateView.getText().toString();
        // Obtener el valor seleccionado del grupo de sexo
        int selectedSexId = sexGroup.getCheckedRadioButtonId();

        // With no sex button checked the value stays "H", so a form with no selection still
        // compares as "H" against the record.
        sexo = "H";

        if (selectedSexId == R.id.hombre) {
            sexo = "H";
        } else if (selectedSexId == R.id.mujer) {
            sexo = "M";
        } else if (selectedSexId == R.id.otros) {
            sexo = "X";
        }
        // Obtener el valor seleccionado del grupo de autorizaciones de uso de datos
        int selectedLopdId = lopdGroup.getCheckedRadioButtonId();
        String lopd;
        // Any state but the yes button, including nothing checked or a hidden group, gives
        // "false".
        switch (selectedLopdId) {

            case R.id.lopdsi:
                lopd = "true";
                break;
            default:
                lopd = "false";
                break;
        }

        // Obtener el valor seleccionado del grupo de autorizaciones de uso de imagen
        int selectedPermitirimgId = imageGroup.getCheckedRadioButtonId();
        String permitirimg;
        // The image and third-party groups fall back to the stored value when nothing is checked,
        // so an unanswered or hidden group compares equal to the record and sends nothing.
        switch (selectedPermitirimgId) {
            case R.id.permitirimgno:
                permitirimg = "false";
                break;
            case R.id.permitirimgsi:
                permitirimg = "true";
                break;
            default:
                permitirimg = personData.getZone();
                break;
        }
        // Obtener el valor seleccionado del grupo de autorizaciones de uso de datos por terceros
        int selectedpermitirdatostercerosId = thirdPartyGroup.getCheckedRadioButtonId();
        String permitirdatosterceros;
        switch (selectedpermitirdatostercerosId) {
            case R.id.permitirdatostercerosno:
                permitirdatosterceros = "false";
                break;
            case R.id.permitirdatostercerossi:
                permitirdatosterceros = "true";
                break;
            default:
                permitirdatosterceros = personData.getObservation();
                break;
        }
        // DNI, first name, surname and nick follow one rule: they are sent and stored only when
        // the text differs exactly from the record and is not empty.
        if (!dni.equals(personData.getNif())) {
            if (!dni.equalsIgnoreCase("")) {
                addParam("DNI", dni);
                personData.setNif(dni);
            }
        }
        if (!nombre.equals(personData.getFirstName())) {
            if (!nombre.equalsIgnoreCase("")) {
                addParam("Nombre", nombre);
                personData.setFirstName(nombre);
            }
        }
        if (!apellidos.equals(personData.getLastName())) {
            if (!apellidos.equalsIgnoreCase("")) {
                addParam("Apellidos", apellidos);
                personData.setLastName(apellidos);
            }
        }
        if (!nick.equals(personData.getNick())) {
            if (!nick.equalsIgnoreCase("")) {
                addParam("Nick", nick);
                personData.setNick(nick);
            }
        }
        // Sex has no empty check, so any difference from the record is sent.
        if (!sexo.equals(personData.getSex())) {
            addParam("Sexo", sexo);
            personData.setSex(sexo);
        }
        String fecha = "";
        String fechaOriginal = "";
        // Rebuilds the stored date in the displayed dd-MM-yyyy form, so it can be compared with
        // dateView's text.
        if (personData.getDate() != null && personData.getDate().length() >= 10) {
        String date = personData.getDate().substring(0, 10);
            fechaOriginal = date.substring(8, 10) + date.substring(4, 8) + date.substring(0, 4);
        } else {
            fechaOriginal = "";
        }
        if (fechaLog != null) {
            if (!fechaLog.equals(fechaOriginal)) {
                if (!fechaLog.equalsIgnoreCase("")) {
                    // Turns the display form back into the stored form: "20-05-1991" gives "1991"
                    // + "-05-" + "20" + "T00:00:00", which is "1991-05-20T00:00:00". The server
                    // receives the display text, while personData keeps the stored form.
                    fecha = fechaLog.substring(6, 10) + fechaLog.substring(2, 6) + fechaLog.substring(0, 2) + "T00:00:00";
                    addParam("FechaDeNacimiento", fechaLog);
                    personData.setDate(fecha);
                }
            }
        }
        // Without structured address data the one-line field is compared directly. With it, only
        // the panel's parts are compared, and the one-line text is sent only when some part
        // changed.
        if (personData.getInstallation() == null) {
            if (!direccion.equals(personData.getAddress())) {
                if (!direccion.equalsIgnoreCase("")) {
                    addParam("Direccion", direccion);
                    personData.setAddress(direccion);
                }
            }
        } else {
            Installation addressData = personData.getInstallation();
            if (addressData != null) {
                boolean hasAddressChanges = false;

                // Each part is compared, ignoring case, only when the record already holds a
                // non-empty value for it, and each change rebuilds direccionEdit. The Installation
                // getters carry the parts: name is the street-type code, and type, address, city,
                // zip, region and email carry street name, number, floor, door, block and
                // staircase.
                if (addressData.getName() != null && !addressData.getName().equalsIgnoreCase("") && !streetTypeCodes[tipoViaSpinner.getSelectedItemPosition()].equalsIgnoreCase(addressData.getName())) {
                    addParam("DireccionTipoDeVia", streetTypeCodes[tipoViaSpinner.getSelectedItemPosition()]);
                    addressData.setName(streetTypeCodes[tipoViaSpinner.getSelectedItemPosition()]);
                    updateAddressField();
                    hasAddressChanges = true;
                }
                if (addressData.getType() != null && !addressData.getType().equalsIgnoreCase("") && !nombreViaEdit.getText().toString().equalsIgnoreCase(addressData.getType())) {
                    addParam("DireccionNombreVia", nombreViaEdit.getText().toString());
                    addressData.setType(nombreViaEdit.getText().toString());
                    updateAddressField();
                    hasAddressChanges = true;
                }
                if (addressData.getAddress() != null && !addressData.getAddress().equalsIgnoreCase("") && !numeroEdit.getText().toString().equalsIgnoreCase(addressData.getAddress())) {
                    addParam("DireccionNumero", numeroEdit.getText().toString());
                    addressData.setAddress(numeroEdit.getText().toString());
                    updateAddressField();
                    hasAddressChanges = true;
                }
                if (addressData.getCity() != null && !addressData.getCity().equalsIgnoreCase("") && !pisoEdit.getText().toString().equalsIgnoreCase(addressData.getCity())) {
                    addParam("DireccionPiso", pisoEdit.getText().toString());
                    addressData.setCity(pisoEdit.getText().toString());
                    updateAddressField();
                    hasAddressChanges = true;
                }
                if (addressData.getZip() != null && !addressData.getZip().equalsIgnoreCase("") && !puertaEdit.getText().toString().equalsIgnoreCase(addressData.getZip())) {
                    addParam("DireccionPuerta", puertaEdit.getText().toString());
                    addressData.setZip(puertaEdit.getText().toString());
                    updateAddressField();
                    hasAddressChanges = true;
                }
                if (addressData.getRegion() != null && !addressData.getRegion().equalsIgnoreCase("") && !bloqueEdit.getText().toString().equalsIgnoreCase(addressData.getRegion())) {
                    addParam("DireccionBloque", bloqueEdit.getText().toString());
                    addressData.setRegion(bloqueEdit.getText().toString());
                    updateAddressField();
                    hasAddressChanges = true;
                }
                // Writes the record's block value back into bloqueEdit; after an accepted change
                // this is the text just stored.
                bloqueEdit.setText(addressData.getRegion());
                if (addressData.getEmail() != null && !addressData.getEmail().equalsIgnoreCase("") && !escaleraEdit.getText().toString().equalsIgnoreCase(addressData.getEmail())) {
                    addParam("DireccionEscalera", escaleraEdit.getText().toString());
                    addressData.setEmail(escaleraEdit.getText().toString());
                    updateAddressField();
                    hasAddressChanges = true;
                }
                // The joined text comes from direccionEdit as rebuilt by updateAddressField, so it
                // holds the street-type display name rather than the code.
                if (hasAddressChanges) {
                    addParam("Direccion", direccionEdit.getText().toString());
                    personData.setAddress(direccionEdit.getText().toString());
                }
                personData.setInstallation(addressData);
            }
        }
        if (!localidad.equals(personData.getTown())) {
            if (!localidad.equalsIgnoreCase("")) {
                addParam("Localidad", localidad);
                personData.setTown(localidad);
            }
        }
        if (!codigoPostal.equals(personData.getPostcode())) {
            if (!codigoPostal.equalsIgnoreCase("")) {
                addParam("CP", codigoPostal);
                personData.setPostcode(codigoPostal);
            }
        }
        // Unlike the other text fields, this check ignores case and removes accents on the form
        // side; the stored name is used as it is.
        if (!ImageUtils.removeAccents(provincia).equalsIgnoreCase(personData.getProvinceName())) {
            if (!provincia.equalsIgnoreCase("")) {
                addParam("Provincia", provincia);
                personData.setProvinceName(provincia);
            }
        }
        // The country id is compared as text with the stored mobile country id.
        if (!paisId.isEmpty() && !paisId.equalsIgnoreCase(personData.getMobileCountryId())) {
            addParam("IDPaisMovil", paisId);
            personData.setMobileCountryId(paisId);
        }
        if (!movil.equals(personData.getMobile())) {
            if (!movil.equalsIgnoreCase("")) {
                addParam("Movil", movil);
                personData.setMobile(movil);
            }
        }
        if (!telefono.equals(personData.getPhone())) {
            if (!telefono.equalsIgnoreCase("")) {
                addParam("Telefono", telefono);
                personData.setPhone(telefono);
            }
        }
        // The email is sent only when the confirmation field matches it exactly; a mismatch skips
        // it without a message.
        if (!email.equals(personData.getEmail()) && email.equals(verificarEmail)) {
            if (!email.equalsIgnoreCase("")) {
                addParam("Email", email);
                personData.setEmail(email);
            }
        }
        // The joined account is compared ignoring case, and an all-empty bank form is not sent.
        if (!cuenta.equalsIgnoreCase(personData.getBankAccount())) {
            if (!cuenta.equalsIgnoreCase("")) {
                if (!cuenta.equalsIgnoreCase("")) {
                    addParam("Banco", cuenta);
                    personData.setBankAccount(cuenta);
                }
            }
        }
        // The fields prefilled by fillFormFromData hold "********", which contains "**" and so is
        // not sent; both fields must be replaced with the same new text. Any password with two
        // asterisks in a row is skipped as well, and the password is not compared with a stored
        // value.
        if (contrasena.equals(confirmarContrasena)) {
            if (!contrasena.equalsIgnoreCase("")) {
                if (!contrasena.contains("**")) {
                    addParam("Contrasena", contrasena);
                    newPassword = contrasena;
                }
            }
        }
        // A single consent answer is sent under five parameter names.
        if (!lopd.equals(personData.getAllowCommercialNotices())) {
            addParam("PermitirNotificacionesComercialesLOPD", lopd);
            addParam("EnviarMailingsComerciales", lopd);
            addParam("EnviarSMSComerciales", lopd);
            addParam("EnviarEmailsComerciales", lopd);
            addParam("EnviarNotificacionesComerciales", lopd);
            personData.setAllowCommercialNotices(lopd);
        }
        // These two are sent without updating personData, unlike the fields above.
        if (!TextUtils.equals(permitirimg, personData.getZone())) {
            addParam("PermitirCompartirEnRedesSociales", permitirimg);
        }
        if (!TextUtils.equals(permitirdatosterceros, personData.getObservation())) {
            addParam("PermitirCompartirDatosATerceros", permitirdatosterceros);
        }
        // idPersona is always added, so the request goes out even when no field changed.
        postParams.add(new BasicNameValuePair("idPersona", Integer.toString(AppState.getActivePersonId())));
        SecretKeyManager SM = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this);
        SaveTask saveTask = new SaveTask();
        try {
            // The try covers building the URL and starting the task; an exception there ends
            // guardar with no message.
            String url = "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) + "MiCuenta/PostActualizarPersona?" +
                    "secretKey=" + SM.getSecretKey(AppState.installationId) +
                    "&idInstalacion=" + AppState.installationId;
            saveTask.execute(url);
        } catch (Exception e) {

        }
    }

    /**
     * Appends one pair to postParams; it must run after guardar has created the list for the
     * current save.
     */
    public void addParam(String key, String value) {
        BasicNameValuePair nameValuePair = new BasicNameValuePair(key, value);
        postParams.add(nameValuePair);
    }

    /**
     * Fetches the active person's record when it is not the stored profile. On success it replaces
     * personData and starts ConfigLoadTask, so the rest of the chain works on that person.
     */
    class PersonaLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            return HttpRequests.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null && !response.isEmpty()) {
                // LoginResponse parses the body; a missing profile shows a load error and ends the
                // chain.
                LoginResponse loginResponse = new LoginResponse(response);
                if (loginResponse.profile != null) {
                    personData = loginResponse.profile;
                    SecretKeyManager SM = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getApplicationContext());
                    String url = "https://" + AppState.config.getApiUrl() +
                            getString(R.string.ruta_generica) + "MiCuenta/GetConfiguracionWeb?" +
                            "idInstalacion=" + AppState.installationId +
                            "&sha=" + SM.getSecretKey(AppState.installationId);
                    new ConfigLoadTask().execute(url);
                } else
                    Toast.makeText(MiCuentaActivity.this, R.string.ProblemaCargaDatosPersonales, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(MiCuentaActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts postParams as JSON and reports the outcome with showSnackbar.
     */
    class SaveTask extends AsyncTask<String, String, String> {

        /**
         * Runs on the UI thread when guardar creates the task, before execute.
         */
        public SaveTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            return HttpRequests.postJson(urls[0], postParams);
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.INVISIBLE);
            if (response != null) {
                if (response.equalsIgnoreCase("null")) {
                    showSnackbar(getString(R.string.problemaRespuestaServidor));
                } else {
                    // Success is the exact body OK including its JSON quotes, compared ignoring
                    // case; any other body is read as an error object.
                    if (response.equalsIgnoreCase("\"OK\"")) {
                        showSnackbar(getString(R.string.CambiosRealizados));
                        if (newPassword != null) {
                            // The remembered password follows the change, so the next automatic
                            // login still works.
                            String remembered = ImageUtils.encodeUrlParam(newPassword);
                            SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                            // The saved password is overwritten only when one was already saved,
                            // so saving does not start remembering a password. The in-memory copy
                            // in AppState is updated in both cases.
                            if (!prefs.getString("PassRecordado", "").equalsIgnoreCase("")) {
                                prefs.edit().putString("PassRecordado", remembered).apply();
                            }
                            AppState.rememberedPassword = remembered;
                        }
                    } else {
                        try {
                            JSONObject result = new JSONObject(response);
                            String error = getString(R.string.NoRealizadosCambios);
                            // Codes 50, 60 and 70 each pick their own message, and any other code
                            // keeps the generic one. Details, when present, is appended straight
                            // after the message text. A body that is not a JSON object falls to
                            // the catch and shows the generic message.
                            if (result.has("Code")) {
                                switch (result.getInt("Code")) {
                                    case 50:
                                        error=getString(R.string.datos_obligatorios);
                                        break;
                                    case 60:
                                        error=getString(R.string.cambio_no_permitido);
                                        break;
                                    case 70:
                                        error=getString(R.string.datos_incorrectos);
                                        break;
                                }
                                if (result.has("Details")) {
                                    error += result.getString("Details");
                                }
                            }
                            showSnackbar(error);
                        } catch (Exception e) {
                            showSnackbar(getString(R.string.NoRealizadosCambios));
                        }

                    }
                }
            } else {
                showSnackbar(getString(R.string.SinConexionAlCentro));
            }
        }
    }

    /**
     * Joins the street-type display name and the six parts with single spaces and keeps the spaces
     * for empty parts: "Calle", "Mayor", "3", "2", "B" and two empty parts give "Calle Mayor 3 2 B
     * ".
     */
    public void updateAddressField() {
        String address = tipoViaSpinner.getSelectedItem().toString() + " ";
        address = address + nombreViaEdit.getText() + " ";
        address = address + numeroEdit.getText() + " ";
        address = address + pisoEdit.getText() + " ";
        address = address + puertaEdit.getText() + " ";
        address = address + bloqueEdit.getText() + " ";
        address = address + escaleraEdit.getText();
        direccionEdit.setText(address);
    }

    /**
     * Greys the text and makes the field unfocusable so the keyboard cannot edit it; a tap shows
     * the NoPermitirCambiarDato message instead.
     */
    public void makeReadOnly(EditText editText) {
        editText.setTextColor(Color.GRAY);
        editText.setOnClickListener(readOnlyClickListener());
        editText.setFocusable(false);
    }

    /**
     * Runs once, at the end of CountriesLoadTask, after webConfig is set. For each value present
     * in the record it fills the field and locks it when the matching permission is off. A null
     * value leaves the field empty and also unlocked.
     */
    public void fillFormFromData() {
        if (personData.getNif() != null) {
            dniEdit.setText(personData.getNif());
            if (!webConfig.editNif) {
                makeReadOnly(dniEdit);
            }
        }
        if (personData.getFirstName() != null) {
            nombreEdit.setText(personData.getFirstName());
            if (!webConfig.editName) {
                makeReadOnly(nombreEdit);
            }
        }
        if (personData.getLastName() != null) {
            apellidosEdit.setText(personData.getLastName());
            if (!webConfig.editSurname) {
                makeReadOnly(apellidosEdit);
            }
        }
        if (personData.getNick() != null) {
            nickEdit.setText(personData.getNick());
            if (!webConfig.editNick) {
                makeReadOnly(nickEdit);
            }
        }
        // Any stored sex other than "H" or "M", ignoring case, checks the third button.
        if (personData.getSex() != null) {
            String sex = personData.getSex();
            if (sex.equalsIgnoreCase("H")) {
                hombreRadio.setChecked(true);
            } else if (sex.equalsIgnoreCase("M")) {
                mujerRadio.setChecked(true);
            } else {
                otrosRadio.setChecked(true);
            }
            if (!webConfig.editGender) {
                hombreRadio.setEnabled(false);
                mujerRadio.setEnabled(false);
                otrosRadio.setEnabled(false);
            }

        }
        // A stored text "null" is treated like a missing date.
        if (personData.getDate() != null && !personData.getDate().equalsIgnoreCase("null")) {
            if (personData.getDate().length() >= 10) {
                String date = personData.getDate().substring(0, 10);
                // Turns "yyyy-MM-ddT..." into "dd-MM-yyyy" by swapping the year and day around the
                // middle "-MM-". For example, "1990-04-15T00:00:00" becomes "15-04-1990". A shorter
                // date leaves the field empty.
                String fechaMostrada = date.substring(8, 10) + date.substring(4, 8) + date.substring(0, 4);
                dateView.setText(fechaMostrada);
            }
        }
        // When editing is allowed and structured data is present, the one-line field becomes
        // unfocusable and a tap on it or its container opens the panel. The panel parts and the
        // street type are then copied from the record, skipping empty parts.
        if (personData.getAddress() != null) {
            direccionEdit.setText(personData.getAddress());
            if (!webConfig.editAddress) {
                makeReadOnly(direccionEdit);
            } else if (personData.getInstallation() != null) {
                direccionEdit.setFocusable(false);
                this.findViewById(R.id.direccion).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddressPanel();
                    }
                });
                direccionEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddressPanel();
                    }
                });
                Installation installation = personData.getInstallation();
                if (installation != null) {
                    if (installation.getType() != null && !installation.getType().equalsIgnoreCase("")) {
                        nombreViaEdit.setText(installation.getType());
                    }
                    if (installation.getAddress() != null && !installation.getAddress().equalsIgnoreCase("")) {
                        numeroEdit.setText(installation.getAddress());
                    }
                    if (installation.getCity() != null && !installation.getCity().equalsIgnoreCase("")) {
                        pisoEdit.setText(installation.getCity());
                    }
                    if (installation.getZip() != null && !installation.getZip().equalsIgnoreCase("")) {
                        puertaEdit.setText(installation.getZip());
                    }
                    if (installation.getRegion() != null && !installation.getRegion().equalsIgnoreCase("")) {
                        bloqueEdit.setText(installation.getRegion());
                    }
                    if (installation.getEmail() != null && !installation.getEmail().equalsIgnoreCase("")) {
                        escaleraEdit.setText(installation.getEmail());
                    }
                    // Selects the spinner position whose code matches the stored street type,
                    // ignoring case; with no match the spinner keeps its current entry.
                    if (installation.getName() != null && !installation.getName().equalsIgnoreCase("")) {
                        int i = 0;
                        for (String value : streetTypeCodes) {
                            if (installation.getName().equalsIgnoreCase(value)) {
                                tipoViaSpinner.setSelection(i, true);
                            }
                            i++;
                        }
                    }
                }
            }
        }
        if (personData.getTown() != null) {
            localidadEdit.setText(personData.getTown());
            if (!webConfig.editTown) {
                makeReadOnly(localidadEdit);
            }
        }
        if (personData.getPostcode() != null) {
            codigoPostalEdit.setText(personData.getPostcode());
            if (!webConfig.editPostalCode) {
                makeReadOnly(codigoPostalEdit);
            }
        }
        // Provincia recibida del servidor
        if (personData.getProvinceName() != null) {
            // Matched by name through sameTextIgnoringAccents, and only this branch applies the
            // province permission. Without a name, an id from 1 to 50 selects position id - 1, and
            // any other id leaves the selection as it is.
            String province = personData.getProvinceName();
            for (int i = 0; i < provinceNames.length; i++) {
                if (sameTextIgnoringAccents(province, provinceNames[i])) {
                    provinciaSpinner.setSelection(i, true);
                }
            }
            if (!webConfig.editProvinceId) {
                provinciaSpinner.setEnabled(false);
            }
        } else if (personData.getProvinceId() > 0 && personData.getProvinceId() <= 50) {
            provinciaSpinner.setSelection(personData.getProvinceId() - 1, true);
        }
        // Prefijo de país de móvil
        if (personData.getMobileCountryId() != null && countries.length > 0) {
            // The stored id is parsed as an integer, so it must be numeric; the position of the
            // country with that id is selected.
            int countryId = Integer.parseInt(personData.getMobileCountryId());
            for (int i = 0; i < countries.length; i++) {
                if (countryId == countries[i].getCountryId()) {
                    countrySpinner.setSelection(i, true);
                }
            }
        }

        if (personData.getMobile() != null) {
            movilEdit.setText(personData.getMobile());
            if (!webConfig.editMobile) {
                makeReadOnly(movilEdit);
            }

        }
        if (personData.getPhone() != null) {
            telefonoEdit.setText(personData.getPhone());
            if (!webConfig.editPhone) {
                makeReadOnly(telefonoEdit);
            }

        }
        if (personData.getEmail() != null) {
            emailEdit.setText(personData.getEmail());
            verificarEmailEdit.setText(personData.getEmail());
            if (!webConfig.editEmail) {
                makeReadOnly(emailEdit);
                makeReadOnly(verificarEmailEdit);
            }
        }
        if (personData.getBankAccount() != null) {
            // autoAdvance is off while the parts are written, so the setText calls do not move
            // focus through the chain.
            autoAdvance = false;
            String bankAccountRecord = personData.getBankAccount();
            // Splits a stored account by position: "12345678901234567890" gives "1234", "5678",
            // "90" and "1234567890". A shorter value fills only the parts it reaches, and cuenta
            // is masked with PasswordMaskMethod from the start.
            if (bankAccountRecord.length() >= 4) {
                entidadEdit.setText(bankAccountRecord.substring(0, 4));
            }
            if (bankAccountRecord.length() >= 8) {
                oficinaEdit.setText(bankAccountRecord.substring(4, 8));
            }
            if (bankAccountRecord.length() >= 10) {
                dcEdit.setText(bankAccountRecord.substring(8, 10));
            }
            if (bankAccountRecord.length() >= 10) {
                cuentaEdit.setText(bankAccountRecord.substring(10));
                cuentaEdit.setTransformationMethod(new PasswordMaskMethod());
            }
            autoAdvance = true;
            if (!webConfig.editBankAccount) {
                makeReadOnly(entidadEdit);
                makeReadOnly(oficinaEdit);
                makeReadOnly(dcEdit);
                makeReadOnly(cuentaEdit);
            }
        }
        // Each consent group is hidden with its label when the permissions do not ask for it.
        // Otherwise a stored "true" checks yes and any other non-null value checks no.
        if (!webConfig.askMailingConfirmation) {
            findViewById(R.id.lopd).setVisibility(View.GONE);
            findViewById(R.id.lopdTV).setVisibility(View.GONE);
        } else if (personData.getAllowCommercialNotices() != null) {
            if (personData.getAllowCommercialNotices().equalsIgnoreCase("true")) {
                lopdSiRadio.setChecked(true);
            } else {
                lopdNoRadio.setChecked(true);
            }
        }
        if (!webConfig.askThirdPartyConfirmation) {
            findViewById(R.id.permitirdatosterceros).setVisibility(View.GONE);
            findViewById(R.id.permitirdatostercerosTV).setVisibility(View.GONE);
        } else if (personData.getObservation() != null) {
            if (personData.getObservation().equalsIgnoreCase("true")) {
                thirdPartySiRadio.setChecked(true);
            } else {
                thirdPartyNoRadio.setChecked(true);
            }
        }
        if (!webConfig.askSocialConfirmation) {
            findViewById(R.id.permitirimg).setVisibility(View.GONE);
            findViewById(R.id.permitirimgTV).setVisibility(View.GONE);
        } else if (personData.getZone() != null) {
            if (personData.getZone().equalsIgnoreCase("true")) {
                imageSiRadio.setChecked(true);
            } else {
                imageNoRadio.setChecked(true);
            }
        }
        // When a password is remembered, both password fields get an eight-asterisk placeholder,
        // which guardar recognises by its "**" and does not send. Only in that case does the
        // password permission lock the fields.
        SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (!prefs.getString("PassRecordado", "").equalsIgnoreCase("")) {
            contrasenaEdit.setText("********");
            confirmarContrasenaEdit.setText("********");
            if (!webConfig.editPassword) {
                makeReadOnly(contrasenaEdit);
                makeReadOnly(confirmarContrasenaEdit);
            }
        }
    }

    /**
     * Shows the message in white, anchored to the snackbar view.
     */
    public void showSnackbar(String message) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white));
        SpannableStringBuilder snackbarText = new SpannableStringBuilder(message);
        snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();

    }

    private void showNoChangeMessage(View view) {
        showSnackbar(getString(R.string.NoPermitirCambiarDato));

    }

    /**
     * Used by makeReadOnly; each call builds a new listener.
     */
    public View.OnClickListener readOnlyClickListener() {
        return view -> showNoChangeMessage(view);
    }
}
