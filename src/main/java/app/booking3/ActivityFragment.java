/*
 * Shows one free activity together with the facilities where it can be booked on a chosen date. A
 * date picker and FacilitiesLoadTask both feed showDate, which builds a new FacilitiesAdapter from
 * the current facility list, the selected date, and the activity's id and name. The adapter
 * therefore always searches the date currently shown. The facilities load once per view creation,
 * from a URL naming the centre, the activity, the active person and customer type, and a key from
 * SecretKeyManager.
 */
package app.booking3;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.booking2.Facility;
import app.booking2.FreeActivity;
import app.config.AppState;
import app.net2.HttpRequests;
import com.psapp_pbenicassim.R;
import com.alralia.gestores.SecretKeyManager;
import pickers.DatePickerDialog;
import reservations.adapters.FacilitiesAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One free activity in sid mode: a date and the facilities where the activity can be booked; a
 * tap on a facility opens its possible reservations for that date.
 */
public class ActivityFragment extends Fragment {

    private FreeActivity activity;
    private RecyclerView facilitiesList;
    private TextView dateView;
    private ProgressBar progressBar;
    /**
     * Starts empty, so the first showDate call binds an empty list until the load replaces it.
     */
    private List<Facility> facilities = new ArrayList<>();
    /**
     * Starts at the current moment and is changed only through the picker.
     */
    private final Calendar selectedDate = Calendar.getInstance();
    /**
     * Used to format the date handed to the adapter, while displayDateFormat formats only the
     * on-screen text in the device locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());

    public static ActivityFragment newInstance(FreeActivity activity) {
        ActivityFragment fragment = new ActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable("actividad", activity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            activity = getArguments().getParcelable("actividad");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_actividad_libre, container, false);

        facilitiesList = layoutView.findViewById(R.id.RV_instalaciones);
        progressBar = layoutView.findViewById(R.id.PB_instalaciones);
        dateView = layoutView.findViewById(R.id.TV_SelectorFechaReserva);
        TextView activityNameView = layoutView.findViewById(R.id.TV_NombreActividad);

        activityNameView.setBackgroundColor(AppState.config.getPrimaryColor());
        activityNameView.setTextColor(AppState.config.getSecondaryColor());
        dateView.setBackgroundColor(AppState.config.getSecondaryColor());
        dateView.setTextColor(AppState.config.getPrimaryColor());
        activityNameView.setText(activity.getName());

        facilitiesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Binds today's date and the still-empty list right away, so the date label is filled
        // before any response arrives.
        showDate();

        dateView.setOnClickListener(v -> {
            DatePickerDialog picker = new DatePickerDialog();
            // Days before now cannot be picked. The picker opens on the date currently selected.
            picker.setMinDate(System.currentTimeMillis());
            picker.setDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
            picker.setDateSetListener((year, month, day) -> {
                // Only year, month and day change, and the time of day kept in the Calendar is
                // unaffected. showDate then rebinds the adapter so taps use the new date.
                selectedDate.set(year, month, day);
                showDate();
            });
            picker.show(getParentFragmentManager(), getString(R.string.SeleccionarFecha));
        });

        SecretKeyManager skm = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext());
        // The load does not depend on the date, so changing the date does not reload the
        // facilities.
        new FacilitiesLoadTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) +
                "Reservas/GetInstalacionesXActividadLibre?idInstalacion=" + AppState.installationId + "&idActividad=" + activity.getActivityId() +
                "&idPersona=" + AppState.getActivePersonId() + "&idTipoCliente=" + AppState.getActiveCustomerTypeId() +
                "&secretKey=" + skm.getSecretKey(AppState.installationId));

        return layoutView;
    }

    /**
     * Shows the picked date and binds the facilities to it, so a tap searches that date.
     */
    private void showDate() {
        // The adapter is rebuilt on every call instead of updated, which is how both a date change
        // and a newly loaded list reach the taps.
        dateView.setText(displayDateFormat.format(selectedDate.getTime()));
        facilitiesList.setAdapter(new FacilitiesAdapter(getActivity(), facilities, dateFormat.format(selectedDate.getTime()),
                activity.getActivityId(), activity.getName()));
    }

    class FacilitiesLoadTask extends AsyncTask<String, String, String> {

        /**
         * Runs on the UI thread at construction, before execute.
         */
        public FacilitiesLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            // Returns null when no attempt reached the server, which onPostExecute reports as no
            // connection.
            return HttpRequests.get(uri[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // Skips all view and toast work once the fragment is no longer added.
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                Toast.makeText(getContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONArray json = new JSONArray(response);
                // A new list is built rather than cleared in place, and showDate passes it to a
                // new adapter. A parse error leaves the previous list and adapter as they were.
                facilities = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    facilities.add(new Facility(json.getJSONObject(i)));
                }
                showDate();
            } catch (JSONException e) {
                Toast.makeText(getContext(), R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
            }
        }
    }
}
