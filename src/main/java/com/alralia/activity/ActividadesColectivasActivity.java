/*
 * Runs the class screen through three AsyncTasks that share the activity's fields. TimetableTask
 * fills slots for day. A tap on a bookable class either confirms and books it through BookTask, or
 * first fetches its places with PlacesTask into a grid, where a tap on a free place books that
 * place. Every URL is built from baseUrl, the installation id and a key from SecretKeyManager,
 * plus personParams for the timetable and booking requests. A booking made reloads the timetable.
 * canBook and personParams are the protected hooks that decide whether anyone can book and for
 * whom.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CollectiveActivitiesAdapter;
import app.adapters.PlazasAdapter;
import app.booking.BookingSlot;
import app.config.AppState;
import app.config.ImageUtils;
import app.family.FamilyActivity;
import app.net2.HttpRequests;
import booking.model.Seat;

import com.psapp_pbenicassim.R;
import com.alralia.gestores.SecretKeyManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group classes of a day (menu tile clasesColectivas), today first, the arrows moving a day back or
 * on: the timetable, and for the member a tap on a class that can be booked books it, through its
 * numbered places when it has them.
 */
public class ActividadesColectivasActivity extends FamilyActivity implements CollectiveActivitiesAdapter.OnActivityClickListener, PlazasAdapter.OnPlazaClickListener {

    ListView listView;
    ProgressBar progressBar;
    TextView emptyView;
    TextView dateView;
    RelativeLayout placesLayout;
    TextView placesTitle;
    RecyclerView placesRecycler;

    /**
     * TimetableTask clears and refills this same list and then notifies the adapter built on it,
     * so the list must never be swapped for another one.
     */
    List<BookingSlot> slots = new ArrayList<>();
    CollectiveActivitiesAdapter adapter;
    // The class whose places are shown.
    BookingSlot selectedSlot;
    // The day shown.
    Calendar day = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividades_colectivas);
        resetTitle();

        listView = findViewById(R.id.listaActividades);
        progressBar = findViewById(R.id.pb1);
        emptyView = findViewById(R.id.sinActividades);
        placesLayout = findViewById(R.id.plazasContenedor);
        placesTitle = findViewById(R.id.plazasTitulo);
        placesRecycler = findViewById(R.id.plazasRV);

        dateView = findViewById(R.id.fechaTV);
        dateView.setTextColor(AppState.config.getTextColor());
        findViewById(R.id.barraFecha).setBackgroundColor(AppState.config.getToolbarColor());
        // The arrows are tinted like the toolbar's icons, in the text colour.
        for (int id : new int[]{R.id.diaAnterior, R.id.diaSiguiente}) {
            ImageView arrow = findViewById(id);
            arrow.setImageDrawable(ImageUtils.loadDrawableById(id == R.id.diaAnterior ? 113 : 114, getResources(), this));
            arrow.setColorFilter(AppState.config.getTextColor());
        }
        emptyView.setTextColor(AppState.config.getTextColor());
        placesTitle.setTextColor(AppState.config.getTextColor());
        placesLayout.setBackgroundColor(AppState.config.getBackgroundColor());

        adapter = new CollectiveActivitiesAdapter(this, slots);
        // Without this listener a tap on a class does nothing, so an override of canBook that
        // returns false makes the list read-only.
        if (canBook()) {
            adapter.setOnActivityClickListener(this);
        }
        listView.setAdapter(adapter);

        // The first load shows today, since day starts from Calendar.getInstance().
        loadTimetable();
    }

    /**
     * Only the member's screen books; the pre-login timetable is read-only.
     */
    protected boolean canBook() {
        return true;
    }

    /**
     * The person the timetable and the bookings are for.
     */
    protected String personParams() {
        // This is appended after other query parameters, so an override must also start with & to
        // keep the URL well formed.
        return "&idPersona=" + AppState.getActivePersonId() +
                "&idTipoCliente=" + AppState.getActiveCustomerTypeId();
    }

    private String baseUrl() {
        // The trailing slash lets each request append just its endpoint name and query string.
        return "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) + "ActividadesColectivas/";
    }

    private String secretKey() {
        // A new manager is made for each URL, so the key is looked up for the current installation
        // on every request.
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this);
        return secretKeyManager.getSecretKey(AppState.installationId);
    }

    public void diaAnterior(View view) {
        // Calendar.add carries into month and year: stepping back from the 1st of a month lands on
        // the last day of the month before.
        day.add(Calendar.DAY_OF_MONTH, -1);
        loadTimetable();
    }

    public void diaSiguiente(View view) {
        day.add(Calendar.DAY_OF_MONTH, 1);
        loadTimetable();
    }

    public void loadTimetable() {
        // The day is shown to the user as dd-MM-yyyy but sent to the server as yyyy-MM-dd.
        dateView.setText(new SimpleDateFormat("dd-MM-yyyy").format(day.getTime()));
        String fecha = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        String url = baseUrl() + "GetActividadesColectivas?" +
                "idInstalacion=" + AppState.installationId +
                "&fecha=" + fecha + personParams() +
                "&secretKey=" + secretKey();
        // Each task hides the spinner again in its onPostExecute, whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        new TimetableTask().execute(url);
    }

    @Override
    public void onActivityClick(BookingSlot slot) {
        // A class already booked, or one the centre gives no way to book, has nothing to do.
        if (slot.reservedByPerson || slot.reservationReason == null) {
            return;
        }
        // A class with numbered places (spots above 0) first loads its place grid; selectedSlot is
        // kept so onPlazaClick and the grid title know which class the grid belongs to.
        if (slot.spots > 0) {
            selectedSlot = slot;
            String url = baseUrl() + "GetPlazasActividadColectiva?" +
                    "idInstalacion=" + AppState.installationId +
                    "&idActividad=" + slot.id +
                    "&secretKey=" + secretKey();
            progressBar.setVisibility(View.VISIBLE);
            new PlacesTask().execute(url);
        } else {
            // Without places, a confirmation dialog shows the slot's reservation reason and books
            // with place 0.
            new AlertDialog.Builder(this)
                    .setTitle(slot.name)
                    .setMessage(slot.reservationReason)
                    .setPositiveButton(R.string.reservar, (dialog, which) -> book(slot, 0))
                    .setNegativeButton(R.string.cancelar, null)
                    .show();
        }
    }

    @Override
    public void onPlazaClick(Seat item) {
        // A taken place only warns; the grid stays open so another place can be chosen.
        if (item.isReserved()) {
            Toast.makeText(this, R.string.ReservaOcupada, Toast.LENGTH_LONG).show();
            return;
        }
        placesLayout.setVisibility(View.GONE);
        // selectedSlot was set in onActivityClick before PlacesTask ran, so it is the class this
        // grid belongs to.
        book(selectedSlot, item.getSeatId());
    }

    public void cerrarPlazas(View view) {
        placesLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open place grid first and leaves the screen only when the grid is hidden.
        if (placesLayout.getVisibility() == View.VISIBLE) {
            cerrarPlazas(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Books the class (on the place idPlaza, 0 for none) with the article or pass the slot names.
     */
    public void book(BookingSlot slot, int idPlaza) {
        // The article and pass ids come from the slot as the timetable gave them; personParams
        // puts the same person in the booking as in the timetable query.
        String url = baseUrl() + "PutReservarActividadColectiva?" +
                "idInstalacion=" + AppState.installationId +
                "&idActividad=" + slot.id + personParams() +
                "&idPlaza=" + idPlaza +
                "&idArticulo=" + slot.itemId +
                "&idBono=" + slot.voucherId +
                "&secretKey=" + secretKey();
        progressBar.setVisibility(View.VISIBLE);
        new BookTask().execute(url);
    }

    class TimetableTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Runs off the UI thread; a null result is taken as no connection in onPostExecute.
            return HttpRequests.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The answer is a bare JSON array with one object per class, and
                // BookingSlot.fromJson reads each object.
                JSONArray array = new JSONArray(response);
                // The list is cleared only once the answer parses as an array, so a reply that is
                // not an array keeps the classes already listed.
                slots.clear();
                for (int i = 0; i < array.length(); i++) {
                    BookingSlot slot = new BookingSlot();
                    slot.fromJson(array.getJSONObject(i));
                    slots.add(slot);
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(slots.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
        }
    }

    class PlacesTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            return HttpRequests.get(urls[0]);
        }

        /**
         * Lays the places out on their rows and columns (both from 1); a cell with no place keeps
         * an empty Seat, which the adapter leaves blank.
         */
        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONArray array = new JSONArray(response);
                List<Seat> seats = new ArrayList<>();
                // rows and columns end as the highest row and column numbers among the places,
                // which sizes the grid.
                int rows = 0, columns = 0;
                for (int i = 0; i < array.length(); i++) {
                    Seat seat = new Seat(array.getJSONObject(i));
                    seats.add(seat);
                    rows = Math.max(rows, seat.getRow());
                    columns = Math.max(columns, seat.getColumn());
                }
                // A class with no places to lay out is reported as a booking that could not be
                // made.
                if (seats.isEmpty()) {
                    Toast.makeText(ActividadesColectivasActivity.this, R.string.NoHaPodidoRealizarReserva, Toast.LENGTH_LONG).show();
                    return;
                }
                List<Seat> cells = new ArrayList<>();
                // One empty Seat per cell goes in first; for example, places reaching row 2 and
                // column 3 give 2 × 3 = 6 cells, so gaps in the layout stay blank.
                for (int i = 0; i < rows * columns; i++) {
                    cells.add(new Seat());
                }
                for (Seat seat : seats) {
                    // Rows and columns count from 1: in a 3-column grid the place at row 2, column
                    // 3 goes to index (2-1)*3+3-1 = 5.
                    cells.set((seat.getRow() - 1) * columns + seat.getColumn() - 1, seat);
                }
                PlazasAdapter plazasAdapter = new PlazasAdapter(ActividadesColectivasActivity.this, cells, columns, cells.size(), AppState.installationId);
                plazasAdapter.setOnPlazaClickListener(ActividadesColectivasActivity.this);
                // The span count equals columns, so each run of columns cells in the list fills
                // one grid row.
                placesRecycler.setLayoutManager(new GridLayoutManager(ActividadesColectivasActivity.this, columns));
                placesRecycler.setAdapter(plazasAdapter);
                placesTitle.setText(selectedSlot.name);
                placesLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
        }
    }

    class BookTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            // A null result is again read as no connection in onPostExecute.
            return HttpRequests.putWithRetry(urls[0]);
        }

        /**
         * The answer is {reservaRealizada, mensaje}; a booking made reloads the timetable, where the
         * class then shows as booked.
         */
        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject result = new JSONObject(response);
                // mensaje is optional; when it is absent or empty, the app's own success or
                // failure text is shown instead.
                String message = result.optString("mensaje", "");
                // getBoolean throws when reservaRealizada is missing or not a boolean, and the
                // catch then reports a failed booking.
                if (result.getBoolean("reservaRealizada")) {
                    Toast.makeText(ActividadesColectivasActivity.this, message.isEmpty() ? getString(R.string.ReservaRealizadaCorrectamente) : message, Toast.LENGTH_LONG).show();
                    // Reloads the same day, since day is unchanged.
                    loadTimetable();
                } else {
                    Toast.makeText(ActividadesColectivasActivity.this, message.isEmpty() ? getString(R.string.NoHaPodidoRealizarReserva) : message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(ActividadesColectivasActivity.this, R.string.NoHaPodidoRealizarReserva, Toast.LENGTH_LONG).show();
            }
        }
    }
}
