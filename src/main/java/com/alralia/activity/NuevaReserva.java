/*
 * Hosts the steps of making a new booking. onCreate loads the activity groups for the active
 * person and customer type in LoadAgrupacionesTask and shows them in a list. Each later step is
 * put in fl1 by pushFragment and added to the back stack. A back-stack listener shows the group
 * list only while that stack is empty, so going back past the first step brings it back.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.booking2.ActivityGroup;
import app.config.AppState;
import app.family.FamilyActivity;
import app.net2.HttpRequests;
import reservations.adapters.GroupsAdapter;

import com.alralia.gestores.SecretKeyManager;
import com.psapp_pbenicassim.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Nueva reserva en modo SID: muestra las agrupaciones de actividades y aloja, con pushFragment,
 * cada paso de la elección (actividades, instalaciones, horas, zonas y confirmación).
 */
public class NuevaReserva extends FamilyActivity {

    RecyclerView agrupacionesRV;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_reserva);

        resetTitle();

        agrupacionesRV = findViewById(R.id.RV_agrupaciones);
        progressBar = findViewById(R.id.progressBar1);
        agrupacionesRV.setLayoutManager(new LinearLayoutManager(this));

        // Las agrupaciones se ven de nuevo cuando atrás vacía la pila de pasos.
        getSupportFragmentManager().addOnBackStackChangedListener(() ->
                agrupacionesRV.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));

        // The key is scoped to the centre and asked for the current installation id.
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this);
        // This endpoint takes the customer type as "idTipoCliente".
        new LoadAgrupacionesTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) +
                "Reservas/GetAgrupacionesActividadesLibres?idInstalacion=" + AppState.installationId + "&idPersona=" + AppState.getActivePersonId() +
                "&idTipoCliente=" + AppState.getActiveCustomerTypeId() + "&secretKey=" + secretKeyManager.getSecretKey(AppState.installationId));
    }

    /**
     * Muestra el siguiente paso encima del actual; atrás vuelve al anterior.
     */
    public void pushFragment(Fragment fragment) {
        // Each step goes on the back stack, so the count rises above zero and the listener above
        // hides the group list.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_left, R.anim.left_to_center, R.anim.center_to_right);
        transaction.replace(R.id.fl1, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    class LoadAgrupacionesTask extends AsyncTask<String, String, String> {

        /**
         * The constructor runs on the UI thread when the task is created, so the bar shows before
         * the request starts.
         */
        public LoadAgrupacionesTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            return HttpRequests.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            // On a null result the toast is shown and the list stays empty.
            if (result == null) {
                Toast.makeText(NuevaReserva.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The answer must be a top-level JSON array; an object or malformed text throws
                // and shows ErrorGenerico.
                JSONArray json = new JSONArray(result);
                ArrayList<ActivityGroup> agrupaciones = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    // Each group is built by the ActivityGroup constructor from its JSON object;
                    // one bad entry fails the whole list.
                    agrupaciones.add(new ActivityGroup(json.getJSONObject(i)));
                }
                agrupacionesRV.setAdapter(new GroupsAdapter(NuevaReserva.this, agrupaciones));
            } catch (JSONException e) {
                Toast.makeText(NuevaReserva.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
            }
        }
    }
}
