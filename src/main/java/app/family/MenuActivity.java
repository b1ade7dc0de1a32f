package app.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.CentroAdapter;
import app.booking.Facility;
import app.config.AppState;
import app.config.ImageUtils;
import app.net2.HttpRequests;

import com.psapp_pbenicassim.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends FamilyActivity implements CentroAdapter.OnCentroSelectedListener {

	protected Context context ;

	protected RelativeLayout botonesLayout;

	int drawableIndex;
	boolean usesBotonesLayout;
	// UI element listing all the centers
	protected ListView listView;

	protected Button entrarButton;
	protected Button cambiarCentroButton;
	protected Button actividadesButton;
	protected ProgressBar progressBar;
	protected RelativeLayout layoutPaso1;
	protected RelativeLayout layoutPaso2;
	protected RelativeLayout layoutPreguntas;
	protected List<Facility> facilities;
	protected Spinner centroSpinner;
	protected TextView centroTextView;
	protected String[] centroNames;
	protected boolean animating = false;
	protected String selectedCentro = "";
	//translations
	HashMap<String, String> strings = null;

	protected boolean centrosLoaded = false;
	protected boolean hidingPaso2 = false;


	/********************************************************************************************
	 *  Slides the paso2 screen out and hides it.
	 ********************************************************************************************/
	private void hidePaso2() {
		// Set before the animation starts so taps during the delay before onAnimationStart are
		// already blocked; cleared once paso2 is gone.
		hidingPaso2 = true;
		Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.center_to_right);
		slideOut.setFillBefore(true);
		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding is posted to the UI thread so the view is gone after the slide finishes,
				// not before it plays.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						layoutPaso2.setVisibility(View.GONE);
					}
				});
				animating = false;
				hidingPaso2 = false;
			}
		});
		layoutPaso2.startAnimation(slideOut);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	public void clasesColectivas(View view){
		Intent i = new Intent(this,ActividadesColectivasActivityGeneral.class);

		startActivity(i);
	}

	/*
	 * Fills the spinner with the center names and filters the list on selection.
	 */
	public void setupSpinner() {
		// Create an ArrayAdapter using the string MenuActivity.centroNames and a default spinner layout
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, centroNames);

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		centroSpinner.setAdapter(adapter);

		centroSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the hint added by CentrosTask and filters by nothing, so every
				// center shows; centroNames must stay index-aligned with the adapter built from the
				// same array.
				selectedCentro = position > 0 ? centroNames[position] : "";
				filterCentros(selectedCentro);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	public void darDeAlta (View view){
		Intent myIntent = new Intent(this, WebViewActivity.class);
		myIntent.putExtra("tipoRedireccion", 2); // Optional parameters
		// Falls back to the recovered URLs when no config is loaded; AppState.recoveryUrls must
		// then be filled, for example by InstalacionTask.
		String ir = AppState.config!=null ? AppState.config.getSignUpUrl() : AppState.recoveryUrls.signUpUrl;
		myIntent.putExtra("ir",ir);

		startActivity(myIntent);
	}

	protected void refreshList() {
		if (centrosLoaded) {
			// Rebuilds the adapter from the unfiltered list, which drops any province filter
			// applied before.
			CentroAdapter adapter = new CentroAdapter(context, facilities);
			adapter.setOnCentroSelectedListener(this);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onCentroSelected(Facility f) {
		// Prevents the user from select a center while we are animating.
		if (animating || hidingPaso2)
			return;
		if (f.active) {
			AppState.setInstallationId(f.facilityId);
			AppState.setInstallationName(f.facilityName);
			Intent i = new Intent(this, UnificadaActivity.class);

			startActivity(i);
		} else {
			//Centro sin la app: se redirige a su web si la tiene, si no se muestra un aviso.
			if (f.externalUrl != null && !f.externalUrl.isEmpty()) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(f.externalUrl));
				context.startActivity(webIntent);
				// Finishes this screen after opening the external site, so returning does not land
				// back here.
				finish();
			} else {
				//No hay url de redirección: se avisa de que la app está en desarrollo.
				Toast.makeText(context, "Aplicación En desarrollo", Toast.LENGTH_LONG).show();
			}
		}
	}

	protected void filterCentros(String filter) {
		// We just fill the list.
		if (centrosLoaded) {
			List<Facility> filtrados = new ArrayList<Facility>();
			for (Facility f : facilities) {
				// Keeps a facility when its province contains the filter, equals it ignoring case,
				// or is contained in it. An empty filter matches every facility, since every
				// string contains "".
				if (f.province.contains(filter) || f.province.equalsIgnoreCase(filter) || filter.contains(f.province))
					filtrados.add(f);
			}
			CentroAdapter adapter = new CentroAdapter(context, filtrados);
			adapter.setOnCentroSelectedListener(this);
			listView.setAdapter(adapter);
		}
	}

	/********************************************************************************************
	 *  Saves the center name under the key CENTROELEGIDOB in the "AppPrefs" preferences.
	 *
	 *  @param centroNombre
	 *      Name of the center to save.
	 ********************************************************************************************/
	public void saveCentroName(String centroNombre) {

		SharedPreferences settings = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("CENTROELEGIDOB", centroNombre);
		// commit writes synchronously on the calling thread, here the UI thread during onCreate.
		editor.commit();

	}

	/********************************************************************************************
	 * Asks to our servers for the proper URL to SignIn, RecoverPassowrd and DarDeAlta.
	 *
	 ********************************************************************************************/
	public void loadInstalacion() {

		SecretKeyManager skm = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro,this);
		// Uses a per-center secret key for the current installation id. AppState.config and
		// installationId must already be set before this call.
		new InstalacionTask()
				.execute("https://"+AppState.config.getApiUrl() + getString(R.string.ruta_generica)
						+ "RecuperarDatosApp/GetDatosInstalacion?idInstalacion=" + AppState.installationId
						+ "&secretKey="+skm.getSecretKey(AppState.installationId));
	}


	public void irAlLogin(View view) {
		Intent i = new Intent(this, FullLoginActivity.class);

		startActivity(i);
	}
	@Override
	public void  onBackPressed(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.SeguroQuieresSalir);

				alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.Si,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						// Sends the user to the home screen instead of finishing, so this activity
						// stays in the back stack.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);


					}
				}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = alertDialogBuilder.create();

		alert.show();
	}

	/*
	 * Sets up the backgrounds, colors, texts and images of the menu screens.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		AppState.init(this);
		resetTitle();
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		context = this;

		strings = ImageUtils.loadTranslations(0,getApplicationContext()) ;
		// These reads assume AppState.config is non-null once AppState.init has run; onCreate has
		// no null check.
		usesBotonesLayout = AppState.config.getTransparentButtons();
		drawableIndex = AppState.config.getButtonImagePosition();
		listView = (ListView) findViewById(R.id.listView1);
		progressBar = (ProgressBar) findViewById(R.id.pb1);

		layoutPaso2 = (RelativeLayout) findViewById(R.id.paso2rl);
		layoutPreguntas = (RelativeLayout) findViewById(R.id.rlPreguntas);
		layoutPaso1 = (RelativeLayout) findViewById(R.id.paso1rl);
		botonesLayout = (RelativeLayout) findViewById(R.id.botonesll);

		layoutPaso1 = (RelativeLayout) findViewById(R.id.paso1rl);
		centroTextView = (TextView) findViewById(R.id.centrotv);
		centroSpinner = (Spinner) findViewById(R.id.centroSpinner);

//PONER IMAGENES DE FONDO.

//FONDO DE LA PAGINA PRINCIPAL
		findViewById(R.id.imagenPrueba).setBackground(ImageUtils.loadDrawableById(1, getResources(), getApplicationContext()));

		findViewById(R.id.imgprub2).setBackground(ImageUtils.loadDrawableById(2,getResources(),getApplicationContext()));

		Drawable background = getResources().getDrawable(R.drawable.marco_transparente);
		// DST_ATOP tints the frame with the navigation color while keeping the frame's own
		// transparency. The same drawable instance is shared by several buttons, so they all share
		// one tint.
		background.setColorFilter(AppState.config.getNavigationColor(), PorterDuff.Mode.DST_ATOP);


//FONDO PAGINA SECUNDARIA
		layoutPreguntas.setBackground(ImageUtils.loadDrawableById(9, getResources(), getApplicationContext()));

//BOTONES SECUNDARIA

		findViewById(R.id.usuarioConocidoBT).setBackground(background);
		findViewById(R.id.noRecuerdaUsuarioBT).setBackground(background);
		findViewById(R.id.darmeAltaBT).setBackground(background);

		((Button)findViewById(R.id.usuarioConocidoBT)).setTextColor(AppState.config.getNavigationTextColor());
		((Button)findViewById(R.id.noRecuerdaUsuarioBT)).setTextColor(AppState.config.getNavigationTextColor());
		((Button)findViewById(R.id.darmeAltaBT)).setTextColor(AppState.config.getNavigationTextColor());



		// A flag counts as set only when the string resource is non-empty and not "0". The notice
		// view is shown only when neither flag is set.
		boolean EsAppIndependiente = getString(R.string.EsAppIndependiente) != null && !getString(R.string.EsAppIndependiente).isEmpty() && !getString(R.string.EsAppIndependiente).equals("0");

		boolean EsAppIndependienteCadena = getString(R.string.EsAppIndependienteCadena) != null && !getString(R.string.EsAppIndependienteCadena).isEmpty() && !getString(R.string.EsAppIndependienteCadena).equals("0");


		if (!EsAppIndependiente && !EsAppIndependienteCadena) {

			TextView upsView = (TextView) findViewById(R.id.ups);

			upsView.setTextColor(AppState.config.getNavigationTextColor());

			Drawable marcoTransparente = getResources().getDrawable(R.drawable.marco_transparente);
			marcoTransparente.setColorFilter(AppState.config.getNavigationColor(), PorterDuff.Mode.DST_ATOP);
			upsView.setBackground(marcoTransparente);
			upsView.setVisibility(View.VISIBLE);
		}




//BOTONES PAGINA PRINCIPAL


		actividadesButton = (Button) findViewById(R.id.actividadesColectivas);
		actividadesButton.setText(ImageUtils.getLocalizedText(getApplicationContext(),"02000001",strings));

		cambiarCentroButton = (Button) findViewById(R.id.cambiarCentro);
		cambiarCentroButton.setText(ImageUtils.getLocalizedText(getApplicationContext(),"02000002",strings));

		entrarButton = (Button) findViewById(R.id.entrar);
		entrarButton.setText(ImageUtils.getLocalizedText(getApplicationContext(),"02000000",strings));
		if (!usesBotonesLayout) {
			entrarButton.setBackground(background);
			actividadesButton.setBackground(background);
			cambiarCentroButton.setBackground(background);
		}
		else{
			//changing layout gravity to center


			((RelativeLayout.LayoutParams) botonesLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
			//drawable buttons for transparent buttons

			entrarButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			cambiarCentroButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			actividadesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}


		Drawable imagenEntrar = ImageUtils.loadDrawableById(100,getResources(),getApplicationContext());
		Drawable imagenCalendario = ImageUtils.loadDrawableById(101,getResources(),getApplicationContext());
		Drawable imagenMedidores = ImageUtils.loadDrawableById(102,getResources(),getApplicationContext());

		// setCompoundDrawables needs explicit bounds, otherwise the drawables draw at zero size.
		imagenEntrar.setBounds(0, 0, 120, 120);
		imagenCalendario.setBounds(0, 0, 120, 120);
		imagenMedidores.setBounds(0, 0, 120, 120);

		//Si esta activada la opcion de mostrar solo la imagen, los botones se agrandan y se quita el texto.
		if(context.getResources().getBoolean(R.bool.OcultarTextoBotones)){


			entrarButton.setText("");
			entrarButton.setMinimumHeight(500);

			entrarButton.setMinimumWidth(500);

			// Converts 125 dp to pixels with rounding; at density 2.0 this gives (int)(250 + 0.5)
			// = 250 px.
			int dp = (int) (125.f * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);

			imagenEntrar.setBounds(0,0,dp,dp);
			cambiarCentroButton.setText("");
			cambiarCentroButton.setMinimumHeight(500);
			cambiarCentroButton.setMinimumWidth(500);
			imagenMedidores.setBounds(0,0,dp,dp);




		}

		Drawable[] images = entrarButton.getCompoundDrawables();

		// drawableIndex picks the compound drawable slot in getCompoundDrawables order: 0 left, 1
		// top, 2 right, 3 bottom. A config value outside 0..3 throws
		// ArrayIndexOutOfBoundsException here.
		images[drawableIndex] = imagenEntrar;
		entrarButton.setCompoundDrawables(images[0], images[1], images[2], images[3]);

		images = actividadesButton.getCompoundDrawables();

		images[drawableIndex] = imagenCalendario;
		actividadesButton.setCompoundDrawables(images[0], images[1], images[2], images[3]);



		images = cambiarCentroButton.getCompoundDrawables();

		images[drawableIndex] = imagenMedidores;
		cambiarCentroButton.setCompoundDrawables(images[0], images[1], images[2], images[3]);

		actividadesButton.setTextColor(AppState.config.getNavigationTextColor());
		entrarButton.setTextColor(AppState.config.getNavigationTextColor());
		cambiarCentroButton.setTextColor(AppState.config.getNavigationTextColor());
		saveCentroName(AppState.config.getCenterName() );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_inicial_activity, menu);
		return true;
	}

	/*
	 * Handles the login item and the Home/Up button, which hides paso2.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.logearse:
				entrar(null);
				break;
			case android.R.id.home:
				// hides paso2 with an animation
				hidePaso2();
				// hidePaso2 already calls getSupportActionBar().setDisplayHomeAsUpEnabled(false), so this repeats it.
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/*
	 * when the activity resumes, it shows the animations.
	 */
	@Override
	public void onPostResume() {

		super.onPostResume();


		// The 400 ms delay lets the layout settle before the buttons slide in. The offsets of 0,
		// 150 and 300 ms stagger the three buttons.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(
						context, R.anim.right_to_center);
				animation.setFillAfter(true);
				entrarButton.startAnimation(animation);

				Animation animation2 = AnimationUtils.loadAnimation(
						context, R.anim.right_to_center);
				animation2.setFillAfter(true);
				animation2.setStartOffset(150);

				// A chain id strictly between 0 and 9999 marks a center that belongs to a chain.
				// The change-center button is only kept when such an id exists and this app is not
				// itself the chain app.
				boolean tieneCentros = AppState.config.getChainId() > 0 && AppState.config.getChainId() < 9999 ;
				if(tieneCentros && !AppState.config.isChain() ) {
					if(!context.getResources().getBoolean(R.bool.OcultarTextoBotones)){
						cambiarCentroButton.setText("Centros\n" + AppState.config.getChainName());
					}
					cambiarCentroButton.startAnimation(animation2);
				}
				else{
					//app de centro unico, podemos ocultar el botón igual
					cambiarCentroButton.setVisibility(View.GONE);
				}
				Animation animation3 = AnimationUtils.loadAnimation(
						context, R.anim.right_to_center);
				animation3.setFillAfter(true);
				animation3.setStartOffset(300);
				animation3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				// Collective classes decide whether the activities button animates in or is
				// removed.
				if(AppState.config != null && AppState.config.getHasCollectiveClasses()) {
					//app de varios centros con clases

					actividadesButton.startAnimation(animation3);
				}else {actividadesButton.setVisibility(View.GONE);}
			}
		}, 400);
	}


	public void recordarContrasena (View view){
		Intent myIntent = new Intent(this, WebViewActivity.class);
		myIntent.putExtra("tipoRedireccion", 2); // Optional parameters
		// Same fallback as darDeAlta: config first, otherwise the URLs parsed by InstalacionTask.
		String ir = AppState.config!=null ? AppState.config.getRecoverPasswordUrl() : AppState.recoveryUrls.recoverPasswordUrl;
		myIntent.putExtra("ir",ir);

		startActivity(myIntent);
	}
	/********************************************************************************************
	 *  Does nothing here; called from the login menu item and after the installation data
	 *  has been loaded.
	 *
	 *  @param view
	 *  	The clicked view, or null.
	 ********************************************************************************************/
	public void entrar(View view) {

	}

	public class CentrosTask extends AsyncTask<String, String, String> {


		@Override
		protected String doInBackground(String... params) {

			return HttpRequests.get(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			progressBar.setVisibility(View.INVISIBLE);


			if (result != null) {
				// facilities is replaced before parsing, so a partial parse leaves only the
				// centers read before the error.
				facilities = new ArrayList<Facility>();
				List<String> centros = new ArrayList<String>();

				try {
					JSONArray centrosJsonArray = new JSONArray(result);
					for (int i = 0; i < centrosJsonArray.length(); i++) {
						JSONObject centroJsonObj = centrosJsonArray.getJSONObject(i);
						Facility f = new Facility();
						f.fromJson(centroJsonObj);
						// Collects each distinct province once, in first-seen order, before
						// sorting.
						if (!centros.contains(f.province))
							centros.add(f.province);
						facilities.add(f);
					}
				} catch (JSONException e) {
					// keeps the centers parsed so far
				}

				// sort the item on the centrosList
				Collections.sort(centros, new Comparator<String>() {
					public int compare(String str1, String str2) {

						// Uses the non-short-circuit &, but both operands are plain null checks,
						// so the result is the same as with &&.
						if ((str1 != null) & (str2 != null)) {
							return (str1.compareToIgnoreCase(str2));
						}
						// null values are left unordered
						return 0;
					}
				});

				// the hint goes first in the spinner
				centros.add(0, getString(R.string.AquiParaSeleccionar));
				// It adds all the information on the array.
				centroNames = centros.toArray(new String[0]);
				setupSpinner();
				// The flag is set before refreshList because refreshList and filterCentros do
				// nothing until it is true.
				centrosLoaded = true;
				refreshList();
			} else {
				Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
				// On a failed download the first step is hidden and the spinner is never set up,
				// so centroNames stays unset.
				layoutPaso1.setVisibility(View.INVISIBLE);
			}
		}
	}

	/********************************************************************************************
	 * Async task to get the correct URL for the signin, recover password and darDeAlta activities.
	 **
	 ********************************************************************************************/
	protected class InstalacionTask extends AsyncTask<String, String, String> {

		/**
		 * Runs on the calling thread when the task is created, so the task must be built on the UI
		 * thread for this view change.
		 */
		public InstalacionTask() {
			super();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			return HttpRequests.get(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.INVISIBLE);
			// Runs even when result is null on a failed request; parseRecoveryUrls receives that
			// null as is.
			AppState.parseRecoveryUrls(result);
			// The login step is always attempted after the request finishes, whether or not it
			// succeeded.
			entrar(null);
		}
	}
}
