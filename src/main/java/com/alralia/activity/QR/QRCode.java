package com.alralia.activity.QR;

import android.os.Bundle;
import android.util.Log;

import app.config.AppState;

import org.json.JSONException;
import org.json.JSONObject;

//Pantalla del QR personal: se muestra igual que el QR de una entrada (VerQR), con los datos del socio como código
public class QRCode extends VerQR {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras go on the intent before super.onCreate runs, so VerQR finds them during its
        // own creation.
        try {
            JSONObject personal = new JSONObject();
            personal.put("tipo", "personal");
            personal.put("idInstalacion", AppState.installationId);
            personal.put("idPersona", AppState.getActivePersonId());
            getIntent().putExtra("QRItem", personal.toString());
        } catch (JSONException e) {
            Log.d("QR", e.toString());
        }
        // AppState.userProfile must be set, or this throws NullPointerException.
        getIntent().putExtra("Nombre", AppState.userProfile.getFirstName() + " " + AppState.userProfile.getLastName());
        super.onCreate(savedInstanceState);
    }
}
