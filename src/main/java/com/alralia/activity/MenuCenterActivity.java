/*
 * Main menu shown after login. onCreate first checks AppState.userProfile for a session. Without
 * one, it turns off the stored auto-login choice and restarts the task at FullLoginActivity. With
 * one, it registers the Firebase token whenever the token has changed and Play Services is
 * available. MenuTask fetches the menu JSON, builds MenuTile entries in AppState.partners (adding
 * fixed tiles for some installations) and shows them in the grid. When the config has a chain id,
 * InstallationsTask loads that chain's installations into AppState.installations, sorted by name.
 * Back asks for confirmation before closing the whole task.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.adapters.MenuAdapter;
import app.booking.MenuTile;
import app.booking2.Label;
import app.booking2.Slot;
import app.config.AppState;
import app.config.CodeChecker;
import app.config.ImageUtils;
import app.family.FamilyActivity;
import app.net.ApiClient;
import app.net2.HttpRequests;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.psapp_pbenicassim.R;
import com.alralia.gestores.NotificacionesFireBase;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuCenterActivity extends FamilyActivity {

	GridView gridView;
	MenuAdapter gridAdapter;
	/**
	 * Assigned in onResume, not in onCreate; populateGrid and checkPlayServices both read it.
	 */
	Context context;
	ProgressBar progressBar;
	boolean autoLogin = false;
	HashMap<String, String> menuLabels = null;

	// COMPROBAR QUE LA APP GOOGLE PLAY SERVICIES ESTE DISPONIBLE EN EL DISPOSITIVO PARA MANEJAR LAS NOTIFICACIONES
	private boolean checkPlayServices() {
		// Status 0 means Play Services is usable and gives true. A user-resolvable error shows the
		// toast once: the flag defaults to true and is set to false after the first warning, so
		// later calls stay silent. Any other error returns false with no message.
		GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
		int playServicesStatus = instance.isGooglePlayServicesAvailable(context);
		if (playServicesStatus != 0) {
			if (instance.isUserResolvableError(playServicesStatus)) {
				SharedPreferences appPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
				boolean yaSeLeHaAvisado = appPreferences.getBoolean("NoTienesGPLAyYnoTeHeAvisado", true);
				if (yaSeLeHaAvisado) {
					Toast.makeText(context, "Necesitas la aplicación Google Play Services para recibir notificaciones", Toast.LENGTH_LONG).show();
					SharedPreferences.Editor editorPreferencias = appPreferences.edit();
					editorPreferencias.putBoolean("NoTienesGPLAyYnoTeHeAvisado", false);
					editorPreferencias.commit();
				}
			}
			return false;
		}
		return true;
	}

	private void onExitConfirmed(DialogInterface dialog, int id) {
		// Below Lollipop finishAffinity closes this task's activities; from Lollipop on,
		// finishAndRemoveTask also removes the task from the recent-tasks list.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			MenuCenterActivity.this.finishAffinity();
		} else {
			finishAndRemoveTask();
		}
	}

	@Override
	public void onFamiliarSelected(Slot selected) {
		// The progress bar is made visible before switchFamily runs.
		progressBar.setVisibility(View.VISIBLE);
		switchFamily(selected);
	}

	class MenuTask extends AsyncTask<String, String, String> {
		public MenuTask() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.INVISIBLE);
			// A null body means no connection and the text "null" means a server problem. Other
			// bodies are parsed as a JSON array, so a body such as "KO" fails parsing and shows
			// the menu-problem toast instead.
			if (result == null) {
				// WEBCDO ha devuelto null, puede ser que ahora mismo no se pueda contactar con el web cdo o no haya
				// conexion
				Toast.makeText(MenuCenterActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
			} else {
				if (result.equalsIgnoreCase("null")) {
					// WEBCDO ha devuelto null, puede ser que ahora mismo no se pueda contactar con el web cdo o no
					// haya conexion
					Toast.makeText(MenuCenterActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
				} else {
					try {
						String menu;
						JSONArray jsonArray = new JSONArray(result);
						JSONObject jsonObject;
						// A fresh list replaces the previous one on each response, so repeated
						// loads do not pile up tiles.
						AppState.partners = new ArrayList <MenuTile>();
						// Recorremos todos los elementos del menu
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);

							MenuTile menuItem = new MenuTile();
							menuItem.label = jsonObject.getString("nombre");
							menu = jsonObject.getString("imagen");
							menuItem.iconName = menu;
							Log.println(Log.INFO, "MENU", menu);

							// getIdentifier returns 0 when no drawable has that name, and that 0
							// is stored as the tile's image id.
							int resID = getResources().getIdentifier(menu, "drawable", getPackageName());
							menuItem.imageResId = resID;
							menuItem.directLink = jsonObject.getString("irDirecto");
							menuItem.type = jsonObject.getInt("tipo");

							// The active flag defaults to true when "activo" is absent.
							menuItem.active = jsonObject.optBoolean("activo", true);

							if (jsonObject.has("idEtiqueta")) {
								menuItem.translationKey = jsonObject.getString("idEtiqueta");
							} else {
								menuItem.translationKey = null;
							}

							// A tile is kept when "activo" is absent or its string form equals
							// "true" ignoring case, so a boolean true and the string "TRUE" are
							// both kept and false is dropped.
							if (jsonObject.has("activo")) {
								String activo = jsonObject.getString("activo");
								if (activo.equalsIgnoreCase("true")) {
									AppState.partners.add(menuItem);
								}
							} else {
								AppState.partners.add(menuItem);
							}
						}

						// Para esta instalacion metemos mas elementos de menu personalizados
						if (AppState.installationId == 5272) {
							MenuTile i = new MenuTile();
							i.label = "Sala Fitness";
							i.imageResId = R.drawable.neofit;
							i.directLink = "neofit";
							i.type = 3;
							i.active = true;
							AppState.partners.add(i);

							i = new MenuTile();
							i.label = "Sala Cycling";
							i.imageResId = R.drawable.aplifit;
							i.directLink = "aplifit";
							i.type = 3;
							i.active = true;
							AppState.partners.add(i);
						}

						// Si la instalacion lo tiene contratado metemos mywellness
						if (CodeChecker.isSpecialCode (AppState.installationId)) {
							MenuTile i = new MenuTile();
							i.label = "MyWellness";
							i.imageResId = R.drawable.mywellness;
							i.directLink = "mywellness";
							i.type = 3;
							i.active = true;
							AppState.partners.add(i);
						}

						populateGrid();
					} catch (Exception e) {
						// JSON Error
						Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion, Toast.LENGTH_LONG).show();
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
	 * Each call builds a new adapter over the current AppState.partners list.
	 */
	public void populateGrid() {
		gridAdapter = new MenuAdapter(context, AppState.partners);
		gridView.setAdapter(gridAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_center);
		resetTitle();
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		if (!AppState.passportMode) {
			setTitle(AppState.config.getCenterName());
		}
		SharedPreferences aplicacionPreferencias = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		// The per-installation flag is written only the first time this screen opens for that
		// installation.
		if (!aplicacionPreferencias.getBoolean("PRIMERAVEZPREGUNTAS" + AppState.installationId, false)) {
			SharedPreferences.Editor editorPreferencias = aplicacionPreferencias.edit();
			editorPreferencias.putBoolean("PRIMERAVEZPREGUNTAS" + AppState.installationId, true);
			editorPreferencias.apply();
		}
		gridView = (GridView) findViewById(R.id.gridView1);
		progressBar = (ProgressBar) findViewById(R.id.pb1);

		this.menuLabels = ImageUtils.loadTranslations(0, getApplicationContext());

		View img1 = findViewById(R.id.gridView1);
		img1.setBackground(ImageUtils.loadDrawableById(3, getResources(), getApplicationContext()));

		View img2 = findViewById(R.id.relat1);
		img2.setBackground(ImageUtils.loadDrawableById(4, getResources(), getApplicationContext()));

		autoLogin = getIntent().getBooleanExtra("LogeoAutomatico", false);

		// A missing profile or a person id of zero or less counts as no session. NEW_TASK with
		// CLEAR_TASK drops every activity in the current task before the login screen opens.
		if (AppState.userProfile == null || AppState.userProfile.getPersonId() <= 0) {
			SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
			// Si no hay sesion redirigimos de inmediato al login.
			SharedPreferences.Editor editor1 = appPreferences.edit();
			editor1.putBoolean("recordarAuto", false);
			editor1.apply();
			Intent i = new Intent(this, FullLoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		} else {
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
					// A failed token request is ignored without retry.
					if (!task.isSuccessful()) {
						return;
					}
					String tokenFireBase = task.getResult().getToken();
					SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
					String prefFireBase = appPreferences.getString("tokenFireBase" + AppState.userProfile.getPersonId(), "");
					// Registration happens only when the token differs from the one stored under
					// "tokenFireBase" plus the person id, and Play Services is available.
					if (!prefFireBase.equals(tokenFireBase)) {
						boolean notifications = MenuCenterActivity.this.checkPlayServices();
						if (notifications) {
							NotificacionesFireBase notif = new NotificacionesFireBase(getApplicationContext());
							notif.registerToken(tokenFireBase);
						}
					}
				}
			});
		}
		try {
			String rutaInicial = "RecuperarDatosApp/GetRecuperarMenu?idInstalacion=" + AppState.installationId;
			SecretKeyManager skm = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this);
			String secret = skm.getSecretKey(AppState.installationId);
			String clave = "&secretKey=" + secret;
			// The URL carries the installation id, secret key, a fixed menu=menu and the current
			// versionName. If the own-package lookup throws, the exception is caught and no menu
			// request starts.
			String url = "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) + rutaInicial + clave + "&" + "menu=menu" +"&version=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			new MenuTask().execute(url);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// Percedemos a cargar las otras instalaciones de nuestra chain
		if (AppState.config.getChainId() > 0) {
			try {
				String url = "https://" + getString(R.string.url_apibase) + "/api/installations/bychain?chainid=" + AppState.config.getChainId();
				new MenuCenterActivity.InstallationsTask().execute(url);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog cannot be dismissed by tapping outside; yes closes the app task and no only
		// cancels the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.SeguroQuieresSalir);
		alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.Si, (dialog, id) -> onExitConfirmed(dialog, id)).setNegativeButton(R.string.No, (dialog, id) -> cancelDialog(dialog, id));
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options item opens settings; home turns off the up arrow on the platform action bar.
		switch (item.getItemId()) {
			case R.id.opciones :
				startActivity(new Intent(MenuCenterActivity.this, SettingsActivity.class));
				return true;
			case android.R.id.home :
				getActionBar().setDisplayHomeAsUpEnabled(false);
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// populateGrid runs before context is updated here. That works because gridAdapter is
		// non-null only after an earlier populateGrid, when context was already set.
		if (gridAdapter != null) {
			populateGrid();
		}
		context = this;
	}

	private static void cancelDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	/**
	 * Fetches the chain's installations in the background and rebuilds AppState.installations from
	 * the JSON reply.
	 */
	class InstallationsTask extends AsyncTask<String, String, String> {

		public InstallationsTask() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			// Null, "null" and "KO" are ignored without a message, and AppState.installations
			// stays as it was.
			if (result == null || result.equalsIgnoreCase("null")|| result.equalsIgnoreCase("KO")) {} else {
				try {
					JSONArray jsonArray = new JSONArray(result);
					JSONObject jsonObject;
					AppState.installations = new ArrayList<Label>();
					// Recorremos todas las instalaciones de la cadena
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						Label installation = new Label();
						installation.name = jsonObject.getString("nomInstalacion");
						installation.id = jsonObject.getInt("idInstalacion");
						installation.region = jsonObject.getString("region");
						AppState.installations.add(installation);
					}
					// Sorting ignores case, so "alfa", "Beta" and "gamma" come out in that order.
					Collections.sort(AppState.installations, new Comparator<Label>() {
						@Override
						public int compare(Label o1, Label o2) {
							return o1.name
									.compareToIgnoreCase(o2.name);
						}
					});

				} catch (Exception e) {
					// JSON Error
					Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			return ApiClient.getRequest(params[0]);
		}
	}

}
