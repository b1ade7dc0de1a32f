package com.alralia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.psapp_pbenicassim.R;

import app.config.ImageUtils;
import app.family.FamilyActivity;

//Opciones del usuario: las preferencias que la app ya guarda (entrada automática y consentimiento de la huella)
public class SettingsActivity extends FamilyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        applyEmptyTitle(true);

        // This is the same "AppPrefs" file where the rest of the app keeps its preferences.
        SharedPreferences appPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        bindSwitch(findViewById(R.id.switchRecordarAuto), appPreferences, "recordarAuto");
        Switch fingerprint = findViewById(R.id.switchHuella);
        bindSwitch(fingerprint, appPreferences, "consentimientoUsarHuella");
        // La huella solo se ofrece si el teléfono puede usarla
        fingerprint.setVisibility(ImageUtils.isFingerprintReady(this) ? View.VISIBLE : View.GONE);
    }

    private void bindSwitch(Switch option, SharedPreferences appPreferences, String key) {
        // A key that was never saved shows as off.
        option.setChecked(appPreferences.getBoolean(key, false));
        // Each change is stored at once; apply() writes it in the background.
        option.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) ->
                appPreferences.edit().putBoolean(key, isChecked).apply());
    }
}
