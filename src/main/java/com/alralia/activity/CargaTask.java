package com.alralia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.psapp_pbenicassim.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpRequests;

/**
 * Loads the JSON answer a screen of passes, credit or payments shows: the progress bar while it runs,
 * a toast when the centre can't be reached or its answer can't be read.
 */
abstract class CargaTask extends AsyncTask<String, String, String> {

    private final Activity activity;
    private final ProgressBar progressBar;

    CargaTask(Activity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
        // Created on the UI thread before execute, so the bar is already showing when the request
        // starts.
        progressBar.setVisibility(View.VISIBLE);
    }

    /** Shows the server's answer on the screen. */
    abstract void mostrar(JSONObject respuesta) throws JSONException;

    @Override
    protected String doInBackground(String... params) {
        return HttpRequests.get(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        // "KO", and the text "null" in any case, count as no answer and get the same toast.
        if (result == null || result.equals("KO") || result.equalsIgnoreCase("null")) {
            Toast.makeText(activity, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // JSONExceptions thrown inside mostrar land here too. Views it set before throwing
            // keep their new content.
            mostrar(new JSONObject(result));
        } catch (JSONException e) {
            Toast.makeText(activity, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
        }
    }
}
