/*
 * Shows the active person's access history at the installation. onCreate builds the history URL
 * from AppState's installation and person ids and starts AccessLogTask, which fetches it off the
 * UI thread and fills the list from the result array in onPostExecute. A null or unreadable
 * response only raises a toast and leaves the list as it was.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_pbenicassim.R;

import app.adapters.AccessLogAdapter;
import app.booking.InfoBlock;
import app.config.AppState;
import app.family.FamilyActivity;
import app.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//Historial de accesos del socio al centro
public class AccesosActivity extends FamilyActivity {
    ListView accessList;
    ProgressBar progressBar;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesos);
        resetTitle();

        accessList = findViewById(R.id.listaAccesos);
        progressBar = findViewById(R.id.pb1);
        emptyText = findViewById(R.id.sinAccesos);
        // Kept hidden until an answer arrives, so it never shows during loading or after a failed
        // request.
        emptyText.setVisibility(View.GONE);

        new AccessLogTask().execute(
                "https://" + getString(R.string.url_apibase) + "/api/access/history?installationid=" + AppState.installationId + "&personid=" + AppState.getActivePersonId());
    }

    //Solicita los accesos: {result: [{fecha, hora, mensaje, instalacion, nivel}]}
    class AccessLogTask extends AsyncTask<String, String, String> {
        /**
         * Runs where the task is constructed, on the UI thread in onCreate, so the spinner is
         * visible before the request starts.
         */
        public AccessLogTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {return ApiClient.getRequest(params[0]);}

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.INVISIBLE);

            // A null from ApiClient.getRequest is read as no connection to the centre.
            if (response == null) {
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // A missing result key or a non-object element throws JSONException, which is
                // reported below as a bad server answer.
                JSONArray result = new JSONObject(response).getJSONArray("result");
                ArrayList<InfoBlock> entries = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject data = result.getJSONObject(i);
                    InfoBlock entry = new InfoBlock();
                    // optString gives an empty string for an absent field, so one incomplete entry
                    // still shows instead of failing the whole list.
                    entry.date = data.optString("fecha");
                    entry.time = data.optString("hora");
                    entry.value = data.optString("mensaje");
                    entry.installation = data.optString("instalacion");
                    entry.level = data.optString("nivel");
                    entries.add(entry);
                }
                // A new adapter per answer replaces whatever list was shown before.
                accessList.setAdapter(new AccessLogAdapter(AccesosActivity.this, entries));
                emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                Log.e("Accesos", e.toString());
                Toast.makeText(getApplicationContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
        }
    }
}
