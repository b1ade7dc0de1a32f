/*
 * Lists the active person's bookings and lets them open a booking's detail or start a new one.
 * cargarReservas builds a GET URL from AppState (installation, active person, customer type) and a
 * key scoped to the centre. LoadReservasTask fetches it off the UI thread, parses
 * "listaReservasActivas" into Reservation objects and puts a ReservasListFragment in fl1.
 * pushFragment stacks detail screens over that list. onCreate and onRestart both call
 * cargarReservas, so coming back from another screen reloads the list; btnNuevaReserva is static
 * and shared with the list fragment.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config.AppState;
import app.family.FamilyActivity;
import app.net2.HttpRequests;
import app.reservas.ReservasListFragment;
import booking.model.Reservation;

import com.alralia.gestores.SecretKeyManager;
import com.psapp_pbenicassim.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reservas en modo SID: lista las reservas activas del usuario (ReservasListFragment), abre su
 * detalle (ReservaDetailFragment) y lanza NuevaReserva con el botón de nueva reserva.
 */
public class ActividadesLibresV2 extends FamilyActivity {

    /**
     * Botón de nueva reserva: la lista lo muestra al reanudarse y pushFragment lo oculta.
     */
    public static View btnNuevaReserva;

    ProgressBar progressBar;
    TextView noReservasText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividades_libres_v2);

        resetTitle();

        progressBar = findViewById(R.id.progressBar1);
        noReservasText = findViewById(R.id.noReservas);
        btnNuevaReserva = findViewById(R.id.btnNuevaReserva);
        // The colours come from the centre's config; the cast assumes the layout's view for this
        // id is a TextView or a subclass such as Button.
        btnNuevaReserva.setBackgroundColor(AppState.config.getButtonColor());
        ((TextView) btnNuevaReserva).setTextColor(AppState.config.getButtonTextColor());
        btnNuevaReserva.setOnClickListener(v -> startActivity(new Intent(this, NuevaReserva.class)));

        cargarReservas();
    }

    /**
     * Al volver de NuevaReserva se recarga la lista, para que aparezca la reserva hecha.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        cargarReservas();
    }

    /**
     * Muestra un fragmento sobre la lista; atrás vuelve a la lista.
     */
    public void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_left, R.anim.left_to_center, R.anim.center_to_right);
        transaction.replace(R.id.fl1, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // In this class the "no bookings" text only becomes visible again when a later load
        // reaches onPostExecute.
        btnNuevaReserva.setVisibility(View.INVISIBLE);
        noReservasText.setVisibility(View.INVISIBLE);
    }

    public void cargarReservas() {
        // The key is asked for the current installation, so a centre change in AppState changes
        // both the id and the key in the URL.
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this);
        new LoadReservasTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) +
                "Reservas/GetDatosReservasXPersona?idInstalacion=" + AppState.installationId + "&idPersona=" + AppState.getActivePersonId() +
                "&tipoDeCliente=" + AppState.getActiveCustomerTypeId() + "&secretKey=" + secretKeyManager.getSecretKey(AppState.installationId));
    }

    class LoadReservasTask extends AsyncTask<String, String, String> {

        /**
         * The constructor runs where the task is created (the UI thread), so the bar shows before
         * execute starts the request.
         */
        public LoadReservasTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            return HttpRequests.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            // A null result from HttpRequests.get is read as no connection; the list already on
            // screen is left as it was.
            if (result == null) {
                Toast.makeText(ActividadesLibresV2.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // A missing "listaReservasActivas" or bad JSON throws JSONException, which shows
                // respuesta_ko_reservas. Each element is read as a string and handed to
                // Reservation.parseJson.
                JSONArray reservasJSON = new JSONObject(result).getJSONArray("listaReservasActivas");
                ArrayList<Reservation> reservas = new ArrayList<>();
                for (int i = 0; i < reservasJSON.length(); i++) {
                    Reservation reserva = new Reservation();
                    reserva.parseJson(reservasJSON.getString(i));
                    reservas.add(reserva);
                }

                // For example, an empty array gives size 0, so the "no bookings" text is shown
                // under an empty list.
                noReservasText.setVisibility(reservas.size() > 0 ? View.INVISIBLE : View.VISIBLE);

                // La lista sustituye a lo que hubiera, sin historial de atrás.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fl1, ReservasListFragment.newInstance(reservas))
                        .commit();
            } catch (JSONException e) {
                Toast.makeText(ActividadesLibresV2.this, R.string.respuesta_ko_reservas, Toast.LENGTH_LONG).show();
            }
        }
    }
}
