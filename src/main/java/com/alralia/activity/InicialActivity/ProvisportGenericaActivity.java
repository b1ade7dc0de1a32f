package com.alralia.activity.InicialActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.family.MenuActivity;

import com.psapp_pbenicassim.R;
import com.alralia.activity.LoginActivity;
import com.alralia.gestores.SecretKeyManager;

/**
 * The generic start screen before login; its screen and logic are MenuActivity's. Started with
 * action "cargarCentros" it opens on the list of centres by province.
 */
public class ProvisportGenericaActivity extends MenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the "cargarCentros" action opens straight on the centre list. The start screen
		// sends it after repeated wrong centre codes; any other start shows the normal screen.
		if ("cargarCentros".equals(getIntent().getStringExtra("action"))) {
			cambiarCentro(null);
		}
	}

	/**
	 * The Entrar button first asks for the centre's sign-up and recovery URLs; InstalacionTask then
	 * calls entrar(null), which opens the login.
	 */
	@Override
	public void entrar(View view) {
		// A button click always passes its view, so only a null call skips the URL load and opens
		// the login.
		if (view != null) {
			loadInstalacion();
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	/**
	 * Shows the centre list (paso2) and loads the centres the first time.
	 */
	public void cambiarCentro(View view) {
		layoutPaso2.setVisibility(View.VISIBLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Once the centres are loaded, the list is only shown again, not fetched again.
		if (!centrosLoaded) {
			progressBar.setVisibility(View.VISIBLE);
			// No centre is chosen yet, so this key has no centre id appended.
			new CentrosTask().execute("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
					+ "InstalacionesApp/GetInstalacionesApp?secretKey="
					+ new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey());
		}
	}
}
