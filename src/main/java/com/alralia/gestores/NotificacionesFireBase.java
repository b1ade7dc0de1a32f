/*
 * Sends the push token, the centre id, the member id and the platform "android" as JSON to the
 * notifications endpoint under url_apibase. The call runs on a background AsyncTask. Back on the
 * main thread, the token is stored under tokenFireBase plus the member id in AppPrefs, but only if
 * the reply is neither null nor "KO". The member id is read from AppState.userProfile when
 * registerToken is called, so a profile must be loaded by then.
 */
package com.alralia.gestores;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.psapp_pbenicassim.R;

import app.config.AppState;
import app.net.ApiClient;

import org.json.JSONObject;

/**
 * Registers this device's push token for the logged-in member with the centre. Once the server has
 * it, it is kept as tokenFireBase{IDPersona} in AppPrefs, so it is sent again only when it changes.
 */
public class NotificacionesFireBase {
    private final Context context;

    public NotificacionesFireBase(Context context) {
        this.context = context;
    }

    public void registerToken(String token) {
        // Capturing the person id here fixes the member before the task runs; the URL is the
        // task's only parameter, read as params[0].
        new RegisterTokenTask(token, AppState.userProfile.getPersonId()).execute(
                "https://" + context.getString(R.string.url_apibase) + "/api/notifications/token");
    }

    class RegisterTokenTask extends AsyncTask<String, String, String> {
        final String token;
        final int personId;

        RegisterTokenTask(String token, int personId) {
            this.token = token;
            this.personId = personId;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject body = new JSONObject();
                body.put("idInstalacion", AppState.installationId);
                body.put("idPersona", personId);
                body.put("token", token);
                body.put("plataforma", "android");
                return ApiClient.postJsonDefault(params[0], body);
            } catch (Exception e) {
                // Any failure while building or posting the body becomes null, which onPostExecute
                // treats like a KO reply, so nothing is stored.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.equalsIgnoreCase("KO")) {
                return;
            }
            SharedPreferences appPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            appPreferences.edit().putString("tokenFireBase" + personId, token).apply();
        }
    }
}
