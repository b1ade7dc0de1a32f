/*
 * Sends a purchase request with HttpRequests.putWithRetry in the background, then checks the
 * answer on the UI thread. A null, "KO" or "null" body shows a no-connection toast. A JSON body
 * whose status is KO shows the server's "mensaje". Any other body is wrapped in a payment
 * operation and passed to TPVActivity, which is started for result with PAGO_TPV.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.psapp_pbenicassim.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.booking.TpvRequest;
import app.config.AppState;
import app.net2.HttpRequests;
import tpv.OperacionTPVBasica;

/**
 * Asks the server for the card operation of a purchase (a pass, a credit top-up) and hands it to
 * TPVActivity, in the form the TPV mode gives (as ReservasActivity does for a booking).
 */
class CompraTask extends AsyncTask<String, String, String> {

    /**
     * This is the request code BonosActivity and CreditoActivity compare in onActivityResult
     * before they reload.
     */
    static final int PAGO_TPV = 1;

    private final Activity activity;
    private final ProgressBar progressBar;

    CompraTask(Activity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... params) {
        return HttpRequests.putWithRetry(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        if (result == null || result.equals("KO") || result.equalsIgnoreCase("null")) {
            Toast.makeText(activity, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject respuesta = new JSONObject(result);
            // optString returns an empty string when "status" is absent, so an answer with no
            // status goes on to payment.
            if ("KO".equalsIgnoreCase(respuesta.optString("status"))) {
                Toast.makeText(activity, respuesta.getString("mensaje"), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(activity, TPVActivity.class);
            intent.putExtra("tipoDePago", 0);
            // PagosActivity sends pagoViene 0 for pending payments; purchases made through this
            // task send 1.
            intent.putExtra("pagoViene", 1);
            // If tpvMode is above -1, or the demo string resource is not empty, the raw answer
            // becomes a TpvRequest; otherwise it becomes an OperacionTPVBasica.
            if (AppState.config.getTpvMode() > -1 || !activity.getString(R.string.demo).isEmpty()) {
                intent.putExtra("TPVOperacion", new TpvRequest(result));
            } else {
                intent.putExtra("TPVOperacion", new OperacionTPVBasica(result));
            }
            activity.startActivityForResult(intent, PAGO_TPV);
        } catch (JSONException e) {
            Toast.makeText(activity, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
        }
    }
}
