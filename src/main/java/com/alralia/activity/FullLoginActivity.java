package com.alralia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.login.CredentialsFragment;

import com.psapp_pbenicassim.R;

/**
 * The login screen: LoginActivity with its form replaced by CredentialsFragment. Started with
 * "LogeoAutomatico" (a remembered automatic login), it hands the remembered user and password to the
 * fragment, which logs in at once, and Back leads to the generic start screen (LoginActivity.onBackPressed).
 */
public class FullLoginActivity extends LoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_full_login);
		resetTitle();

		// Only on first creation. After recreation the fragment manager restores the fragment, so
		// no second fragment and no second automatic login are started.
		if (savedInstanceState == null) {
			CredentialsFragment fragment = new CredentialsFragment();
			if (autoLogin) {
				// A remembered value that is missing is passed as an empty string.
				SharedPreferences preferencias = getSharedPreferences("AppPrefs", MODE_PRIVATE);
				Bundle params = new Bundle();
				params.putString("user", preferencias.getString("UsuarioRecordado", ""));
				params.putString("password", preferencias.getString("PassRecordado", ""));
				fragment.setArguments(params);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}
}
