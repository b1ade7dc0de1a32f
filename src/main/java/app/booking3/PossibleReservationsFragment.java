/*
 * Loads and shows the reservation time slots that one person can book for an activity at an
 * installation on a chosen day. The day comes from the arguments or defaults to today, and tapping
 * the date bar opens a picker. Both paths end in refreshForDate, which updates the date label,
 * empties the current list and starts a ReservationsLoadTask. That task fetches JSON off the UI
 * thread, turns each entry into a Menu2 slot with its zone sections, stores them in the static
 * scheduleSlots and attaches a new ScheduleAdapter.
 */
package app.booking3;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import reservations.adapters.ScheduleAdapter;
import app.booking2.Menu2;
import app.config.AppState;
import pickers.DatePickerDialog;
import app.net2.HttpRequests;
import com.psapp_pbenicassim.R;
import com.alralia.gestores.SecretKeyManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PossibleReservationsFragment extends Fragment{

    /**
     * Static, so every instance of this fragment shares it. onPostExecute replaces it with a new
     * list on each response, and refreshForDate empties it before each load.
     */
    public static ArrayList<Menu2> scheduleSlots;
    /**
     * dateToSearch always holds the yyyy-MM-dd form that is sent to the server.
     */
    private String dateToSearch, activityName, centreName;
    private int activityId, installationId;
    private RecyclerView reservationsList;
    private TextView dateView, activityNameView, centreNameView;
    private Date selectedDate;
    private LinearLayout dateLayout;
    private Typeface iconTypeface;
    public ProgressBar progressBar;
    /**
     * One pattern serves for the incoming argument, for the picker's result and for the query
     * string, so all three must stay in this layout.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());

    public PossibleReservationsFragment() {
    }

    /**
     * The bundle keys written here must match the ones onCreate reads back.
     */
    public static PossibleReservationsFragment newInstance(String activityName, int activityId, String dateToSearch, int installationId, String centreName) {
        PossibleReservationsFragment fragment = new PossibleReservationsFragment();
        Bundle args = new Bundle();
        args.putString("nombreActividad", activityName);
        args.putInt("idActividad", activityId);
        args.putString("fechaABuscar", dateToSearch);
        args.putInt("idInstalacion", installationId);
        args.putString("nomInstalacion", centreName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            activityName = getArguments().getString("nombreActividad");
            activityId = getArguments().getInt("idActividad");
            dateToSearch = getArguments().getString("fechaABuscar");
            installationId = getArguments().getInt("idInstalacion");
            centreName = getArguments().getString("nomInstalacion");

            try {
                // An absent or empty date falls back to today in the same yyyy-MM-dd pattern, so
                // the parse below gets a valid string.
                if (TextUtils.isEmpty(dateToSearch)) {
                    //si no viene una fecha, usar la de hoy
                    dateToSearch = new SimpleDateFormat(
                            "yyyy-MM-dd", Locale.getDefault()
                    ).format(new Date());
                }

                // If parsing fails, selectedDate stays null and the label shows the raw string
                // instead.
                selectedDate = dateFormat.parse(dateToSearch);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Loads the icon font used for the two glyph views in onCreateView, so the fragment must
        // already be attached to a context here.
        iconTypeface = Typeface.createFromAsset(
                getContext().getApplicationContext().getAssets(),
                "fa-solid-900.ttf"
        );
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layoutView = inflater.inflate(R.layout.fragment_lista_reservar, container, false);

        reservationsList = layoutView.findViewById(R.id.RV_ListaPosiblesReservas);
        dateLayout = layoutView.findViewById(R.id.LL_fechalayout);
        activityNameView = layoutView.findViewById(R.id.TV_NombreActividad);
        dateView = layoutView.findViewById(R.id.TV_SelectorFechaReserva);
        centreNameView = layoutView.findViewById(R.id.TV_NombreCentro);
        progressBar = layoutView.findViewById(R.id.PB_listaReservasDisponibles);

        activityNameView.setTextColor(AppState.config.getSecondaryColor());

        activityNameView.setBackgroundColor(AppState.config.getPrimaryColor());
        dateView.setBackgroundColor(AppState.config.getSecondaryColor());
        dateView.setTextColor(AppState.config.getPrimaryColor());
        centreNameView.setBackgroundColor(AppState.config.getPrimaryColor());
        centreNameView.setTextColor(AppState.config.getSecondaryColor());

        // fontA and fontB show icon glyphs from the font loaded in onCreate, coloured with the
        // inverse scheme of the bar.
        layoutView.findViewById(R.id.LL_fechalayout).setBackgroundColor(AppState.config.getPrimaryColor());
        ((TextView)layoutView.findViewById(R.id.fontA)).setTypeface(iconTypeface);
        ((TextView)layoutView.findViewById(R.id.fontA)).setBackgroundColor(AppState.config.getSecondaryColor());
        ((TextView)layoutView.findViewById(R.id.fontA)).setTextColor(AppState.config.getPrimaryColor());
        ((TextView)layoutView.findViewById(R.id.fontB)).setTypeface(iconTypeface);
        ((TextView)layoutView.findViewById(R.id.fontB)).setBackgroundColor(AppState.config.getSecondaryColor());
        ((TextView)layoutView.findViewById(R.id.fontB)).setTextColor(AppState.config.getPrimaryColor());



        // The centre label is only made visible when a name was passed. Otherwise it keeps the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(centreName)) {
            centreNameView.setText(centreName);
            centreNameView.setVisibility(View.VISIBLE);
        }
        activityNameView.setText(activityName);
        if (selectedDate!=null) {
            dateView.setText(displayDateFormat.format(selectedDate));
        } else {
            dateView.setText(dateToSearch);
        }
        dateLayout.setOnClickListener(new View.OnClickListener() {
            // Expects a one-based month. With month 3 and day 5 it parses "year-3-5", because
            // SimpleDateFormat's numeric fields accept values without zero padding.
            private void onDateSelected(int year, int month, int dayOfMonth) throws ParseException {
                Date date = dateFormat.parse(year + "-" + month + "-" + dayOfMonth);

                refreshForDate(date);
            }

            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog();
                // Days before now cannot be picked.
                datePickerDialog.setMinDate(System.currentTimeMillis());

                Calendar c = Calendar.getInstance();
                // The picker opens on the currently selected day, which requires selectedDate to
                // be set.
                c.setTime(selectedDate);

                // Arguments go in year, month, day order. Calendar.MONTH is zero-based, e.g. March
                // is 2.
                datePickerDialog.setDate(
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                );

                String minDateTitle = getString(R.string.SeleccionarFecha);

                // The picked month comes zero-based and is made one-based for onDateSelected, which
                // joins them as year-month-day for dateFormat.
                datePickerDialog.setDateSetListener((year, month, dayOfMonth)->{
                    try {
                        onDateSelected(year, month + 1, dayOfMonth);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                });

                datePickerDialog.show(getActivity().getSupportFragmentManager(), minDateTitle);
            }
        });

        // Starts the first load for the initial date as soon as the views exist, because
        // refreshForDate writes to dateView and reservationsList.
        refreshForDate(selectedDate);

        return layoutView;
    }

    /**
     * Order matters here: state and label first, then the old rows are emptied and the adapter is
     * notified so stale slots vanish while loading, then the request starts. date must be non-null
     * for the format calls.
     */
    public void refreshForDate(Date date) {
        selectedDate = date;
        dateToSearch = dateFormat.format(date);

        dateView.setText(displayDateFormat.format(selectedDate));

        if (scheduleSlots != null && scheduleSlots.size() > 0) {
            scheduleSlots.clear();
        }
        // The adapter is null until the first response arrives, so there is nothing to notify on
        // the first load.
        if (reservationsList.getAdapter() != null) {
            reservationsList.getAdapter().notifyDataSetChanged();
        }

        // The key is scoped to one centre and fetched for installationId, the same id sent in the
        // query.
        SecretKeyManager skm = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext());

        // The host comes from the app config and the path from a string resource. fechaHoraDeseada
        // carries only the yyyy-MM-dd day, with no time part.
        String ruta = "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) +
                "Reservas/GetReservasPosiblesXIDActividadYIDPersona?idInstalacion=" + installationId + "&idActividad=" + activityId +
                "&idPersona=" + AppState.getActivePersonId() + "&fechaHoraDeseada=" +
                dateFormat.format(date) + "&idTipoCliente=" + AppState.getActiveCustomerTypeId() +
                "&secretKey=" + skm.getSecretKey(installationId);

        new ReservationsLoadTask().execute(ruta);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs one GET in the background and rebuilds the slot list on the UI thread. Each call to
     * refreshForDate creates a new instance, because an AsyncTask runs only once.
     */
    class ReservationsLoadTask extends AsyncTask<String, String, String>{
        /**
         * Runs on the constructing thread, which is the UI thread in refreshForDate, so the
         * spinner shows before the request starts.
         */
        public ReservationsLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(final String response) {
            if (!isAdded()) return;
            // A fragment already left ignores the response. Otherwise every response gets a fresh
            // list in the static field, and a new adapter is built on it. The list cleared in
            // refreshForDate is the one the previous adapter holds.
            scheduleSlots = new ArrayList<>();
            if (response != null) {

                try{

                    // Expects a top-level array of objects, each with a "hora" string and a
                    // "listaZonas" array of objects holding IDZona and NombreZona.
                    JSONArray reservationsArray = new JSONArray(response);
                    // An empty array yields an empty list, which is still attached below, so the
                    // screen shows no rows.
                    for(int i = 0; i <= reservationsArray.length() - 1; i++) {

                        //creas un objeto de tipo JSONObject y lo llenas con cada uno de los
                        // datos obtenidos del JSONArray recogido
                        JSONObject reservation = reservationsArray.getJSONObject(i);

                        Menu2 slot = new Menu2();

                        // The hour string becomes the slot title as sent, without reformatting.
                        slot.title = reservation.getString("hora");
                        slot.sections = new ArrayList<>();

                        JSONArray zones = reservation.getJSONArray("listaZonas");

                        for (int j = 0; j < zones.length(); j++) {
                            JSONObject jsonZone = zones.getJSONObject(j);
                            // Section is an inner class of Menu2, so each zone is created through
                            // its slot instance.
                            Menu2.Section zone = slot.new Section();
                            zone.id = jsonZone.getInt("IDZona");
                            zone.title = jsonZone.getString("NombreZona");
                            slot.sections.add(zone);
                        }

                        scheduleSlots.add(slot);

                    }

                    // A fresh layout manager and adapter are set for each successful response,
                    // bound to the list just built.
                    progressBar.setVisibility(View.GONE);
                    reservationsList.setLayoutManager(new LinearLayoutManager(PossibleReservationsFragment.this.getActivity()));
                    ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), scheduleSlots, activityId, activityName, installationId, centreName);

                    reservationsList.setAdapter(adapter);
                }
                catch (JSONException e){
                    // Any missing key or wrong type in the JSON drops the whole response and shows
                    // a generic error.
                    Toast.makeText(getContext(), R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }
            } else {
                // A null response is reported as no connection to the centre.
                Toast.makeText(getContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected String doInBackground(String... uri) {
            // Runs on the worker thread. Its return value reaches onPostExecute, where a null is
            // handled as no connection.
            String response = HttpRequests.getWithRetry(uri[0], false, false);

            return response;
        }
    }

}
