/*
 * Shows the login form and keeps four toggle choices in the "AppPrefs" shared preferences:
 * remember user, remember password, auto-login and show password. onCreate restores these choices.
 * entrar reads both fields and strips spaces. It saves the credentials as the toggles allow and,
 * when a network is available, builds a GET URL with the installation id, encoded email, encoded
 * password and a per-centre secret key. LoginTask fetches that URL off the main thread. When the
 * response succeeds and carries a profile, the profile and password go into AppState and the menu
 * screen replaces this one.
 */
package com.alralia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.booking.LoginResponse;
import app.config.AppState;
import app.config.ImageUtils;
import app.family.FamilyActivity;
import app.net2.HttpRequests;
import app.net2.NetworkUtils;

import com.psapp_pbenicassim.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.gestores.SecretKeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends FamilyActivity {

	EditText usuario, password;
	ToggleButton rUser, rPass, rAuto, rVerPass;
	ProgressBar progressBar;
	TextView infoText, cooperaLink;

	/**
	 * autoLogin is read from the "LogeoAutomatico" intent extra in onCreate and only changes what
	 * the back button does.
	 */
	boolean autoLogin = false, modoDefecto = true;

	/**
	 * Each toggle listener stores its state at once with apply(), so the choice is kept even if no
	 * login is attempted; buttonView is not used.
	 */
	private void saveRememberUser(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editorPreferencias = appPreferences.edit();
		editorPreferencias.putBoolean("recordarUser", isChecked);
		editorPreferencias.apply();
	}

	private void saveRememberPass(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editorPreferencias = appPreferences.edit();
		editorPreferencias.putBoolean("recordarPass", isChecked);
		editorPreferencias.apply();
	}

	private void saveRememberAuto(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editorPreferencias = appPreferences.edit();
		editorPreferencias.putBoolean("recordarAuto", isChecked);
		editorPreferencias.apply();
	}

	/**
	 * Besides storing the choice, this switches the password field between visible plain text and
	 * masked input; onCreate applies the same visible type when the stored flag is already set.
	 */
	private void saveShowPassword(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editorPreferencias = appPreferences.edit();
		editorPreferencias.putBoolean("recordarVerPass", isChecked);
		editorPreferencias.apply();
		if (isChecked) {
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	/**
	 * Builds several lines of text holding the version name, API path, version code and
	 * installation settings, then shows them in infoText.
	 */
	private void showVersionInfo() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		String rutaApi = getString(R.string.ruta_generica);
		String infoSobreVersion = "";
		infoSobreVersion += getString(R.string.version_app) + version + "\n";
		infoSobreVersion += getString(R.string.version_api) + rutaApi + "\n";
		infoSobreVersion += getString(R.string.version_code) + pInfo.versionCode + "\n";
		// The secret-key line is added only when the application is built debuggable.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			infoSobreVersion += getString(R.string.secret_key) + getString(R.string.SECRET_KEY) + "\n";
		}

		// Tipo_Instalacion picks the identifiers to append: 0 and 2 both append the chain code
		// under different labels, 1 appends the installation id, and any other value appends
		// nothing more.
		int tipoInstalacion = getResources().getInteger(R.integer.Tipo_Instalacion);
		switch (tipoInstalacion) {
			case 0 : // Provisport
				infoSobreVersion += getString(R.string.app_provisport) + getResources()
						                                                 .getInteger(R.integer.Codigo_Cadena) + "\n";
				break;
			case 1 : // Instalacion
				infoSobreVersion += getString(R.string.tipo_instalacion_1) + "\n";
				infoSobreVersion += getString(R.string.idInstalacion) + getResources()
						                                                .getInteger(R.integer.ID_Instalacion) + "\n";
				break;
			case 2 : // Cadena
				infoSobreVersion += getString(R.string.tipo_instalacion_2) + "\n";
				infoSobreVersion += getString(R.string.codigo_cadena) + getResources()
						                                                .getInteger(R.integer.Codigo_Cadena) + "\n";
				break;
		}
		infoText.setVisibility(View.VISIBLE);
		infoText.setText(infoSobreVersion);
	}

	public void entrar(View v) {

		String usuariostring = usuario.getText().toString();
		String passwordstring = password.getText().toString();

		// Cleaning turns "a+b c" into "a%2Bbc"; encodeQueryValue later turns it back into "a+bc"
		// and encodes it, so the URL again carries "a%2Bbc".
		usuariostring = cleanInput(usuariostring);
		passwordstring = cleanInput(passwordstring);

		// Both values are compared ignoring case; this pair only shows version info, and nothing
		// is saved or sent.
		if (usuariostring.equalsIgnoreCase("debugviewer") && passwordstring.equalsIgnoreCase("DEBUG_VIEW_PASSWORD")) {
			showVersionInfo();
		} else {
			// Preferences are written before the network check, so remembered values change even
			// when offline or when login fails. The cleaned strings are stored, and the password
			// is blanked unless remember-password is on. commit() writes synchronously.
			SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editorPreferencias = appPreferences.edit();
			editorPreferencias.putString("UsuarioRecordado", usuariostring);
			editorPreferencias.putString("PassRecordado", rPass.isChecked() ? passwordstring : "");
			editorPreferencias.putBoolean("recordarUser", rUser.isChecked());
			editorPreferencias.putBoolean("recordarPass", rPass.isChecked());
			editorPreferencias.putBoolean("recordarAuto", rAuto.isChecked());
			editorPreferencias.commit();

			if (NetworkUtils.isNetworkConnected(this)) {
				// The key is looked up for the current installation id, the same id that goes into
				// the URL.
				SecretKeyManager instance = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this);
				final String key = instance.getSecretKey(AppState.installationId);

				String url = "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword?idInstalacion=" + AppState.installationId + "&email=" + encodeQueryValue(usuariostring) + "&password=" + encodeQueryValue(passwordstring) + "&secretKey=" + key;
				// The task constructor makes the progress bar visible; LoginTask hides it again in
				// onPostExecute.
				LoginTask task = new LoginTask();
				task.execute(url);
			} else {
				Toast.makeText(LoginActivity.this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
			}
		}
	}

	public String cleanInput(String text) {
		text = text.replace(" ", "");
		text = text.replace("/n", "");
		text = text.replace("+", "%2B");
		return text;
	}

	/**
	 * Undoes cleanInput's "%2B" and then form-encodes the value as UTF-8. Every Java platform
	 * supports UTF-8, so the wrapping exception is not expected.
	 */
	public static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value.replace("%2B", "+"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs one GET of the URL passed to execute() on a background thread and reads the body on the
	 * UI thread.
	 */
	public class LoginTask extends AsyncTask<String, String, String> {

		public LoginTask() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.INVISIBLE);
			// A null body or "KO" counts as not reaching the centre. The literal text "null"
			// counts as a technical problem. Any other body is parsed as a LoginResponse.
			if (result == null || result.equalsIgnoreCase("KO")) {
				// WEBCDO ha devuelto null, puede ser que ahora mismo no se pueda contactar con el web cdo o no haya
				// conexion
				Toast.makeText(LoginActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
			} else {
				if (result.equalsIgnoreCase("null")) {
					// WEBCDO ha devuelto null, puede ser que ahora mismo no se pueda contactar con el web cdo o no
					// haya conexion
					Toast.makeText(LoginActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
				} else {
					// WEBCDO ha devuelto algo mas.
					LoginResponse response = new LoginResponse(result);
					if (response.success) {
						// A successful response with no profile leaves the screen as it is, with
						// no message.
						if (response.profile != null) {
							AppState.config.setInstallationId(AppState.installationId);
							AppState.userProfile = response.profile;
							// The raw field text is kept here, not the cleaned string that was
							// sent.
							AppState.rememberedPassword = password.getText().toString();
							Intent i = new Intent(LoginActivity.this, MenuCenterActivity.class);
							startActivity(i);
							// Finishing removes the login screen, so back from the menu does not
							// return here.
							finish();
						}
					} else {
						Toast.makeText(LoginActivity.this, response.message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpRequests.get(params[0]);
		}
	}

	/**
	 * When opened for automatic login, back opens ProvisportGenericaActivity and closes this
	 * screen; otherwise it behaves as normal.
	 */
	@Override
	public void onBackPressed() {
		if (autoLogin) {
			startActivity(new Intent(LoginActivity.this, ProvisportGenericaActivity.class));
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		resetTitle();

		// Inicializamos
		infoText = (TextView) this.findViewById(R.id.infotext);
		cooperaLink = (TextView) this.findViewById(R.id.linkRecordarPass);
		usuario = (EditText) this.findViewById(R.id.usuario);
		password = (EditText) this.findViewById(R.id.password);
		rUser = (ToggleButton) this.findViewById(R.id.user);
		rPass = (ToggleButton) this.findViewById(R.id.pass);
		rVerPass = (ToggleButton) this.findViewById(R.id.verpass);
		rAuto = (ToggleButton) this.findViewById(R.id.auto);
		progressBar = (ProgressBar) findViewById(R.id.pb1);

		final SharedPreferences preferencias = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		// Imagen 1
		View img1 = this.findViewById(R.id.imageView);
		// Background images for the two image views are loaded by numeric id through ImageUtils.
		img1.setBackground(ImageUtils.loadDrawableById(1, getResources(), getApplicationContext()));

		View img2 = this.findViewById(R.id.imageView2);
		img2.setBackground(ImageUtils.loadDrawableById(2, getResources(), getApplicationContext()));

		// Personalizacion
		((TextView) this.findViewById(R.id.centro)).setTextColor(AppState.config.getTextColor());
		((TextView) this.findViewById(R.id.centro1)).setTextColor(AppState.config.getTextColor());
		this.findViewById(R.id.centro).setBackgroundColor(AppState.config.getBackgroundColor());
		this.findViewById(R.id.centro1).setBackgroundColor(AppState.config.getBackgroundColor());

		usuario.setLinkTextColor(AppState.config.getLinkColor());
		password.setLinkTextColor(AppState.config.getLinkColor());
		rUser.setLinkTextColor(AppState.config.getLinkColor());
		rPass.setLinkTextColor(AppState.config.getLinkColor());
		rVerPass.setLinkTextColor(AppState.config.getLinkColor());
		rUser.setLinkTextColor(AppState.config.getLinkColor());
		((ToggleButton) this.findViewById(R.id.auto)).setLinkTextColor(AppState.config.getLinkColor());

		((Button) this.findViewById(R.id.button1)).setTextColor(AppState.config.getTextColor());
		// Personalizo el boton
		this.findViewById(R.id.button1).setBackgroundColor(AppState.config.getBackgroundColor());

		autoLogin = getIntent().getBooleanExtra("LogeoAutomatico", false);

		// Adds the underline flag to the link text view without clearing its existing paint flags.
		cooperaLink.setPaintFlags(cooperaLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Toggles are restored before the listeners are attached further down, so these setChecked
		// calls do not run the save methods.
		if (preferencias.getBoolean("recordarUser", false)) {
			rUser.setChecked(true);
			usuario.setText(preferencias.getString("UsuarioRecordado", ""));
		}

		if (preferencias.getBoolean("recordarPass", false)) {
			rPass.setChecked(true);
			password.setText(preferencias.getString("PassRecordado", ""));
		}

		if (preferencias.getBoolean("recordarAuto", false)) {
			rAuto.setChecked(true);
		}

		// Only the visible case is applied here; otherwise the password field keeps the input type
		// given by the layout.
		if (preferencias.getBoolean("recordarVerPass", false)) {
			rVerPass.setChecked(true);
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}

		rUser.setOnCheckedChangeListener((buttonView, isChecked) -> saveRememberUser(buttonView, isChecked));

		rPass.setOnCheckedChangeListener((buttonView, isChecked) -> saveRememberPass(buttonView, isChecked));

		rAuto.setOnCheckedChangeListener((buttonView, isChecked) -> saveRememberAuto(buttonView, isChecked));

		rVerPass.setOnCheckedChangeListener((buttonView, isChecked) -> saveShowPassword(buttonView, isChecked));
	}

	@Override
	public void onResume() {
		super.onResume();
		// AppState.init runs each time the screen becomes visible, which includes after returning
		// from another activity.
		AppState.init(this);
	}

	@SuppressWarnings("WeakerAccess")
	public void recordarContrasena(View view){

		// Opens the web view in redirect mode 2 with the recovery URL and finishes this screen, so
		// back does not return to the login form.
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("tipoRedireccion", 2);
		i.putExtra("ir", AppState.recoveryUrls.recoverPasswordUrl);
		startActivity(i);
		finish();
	}
}
