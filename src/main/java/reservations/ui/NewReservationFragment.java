/*
 * Lets the user pick one of the activities given at creation, a day and a first hour, then builds
 * an availability query URL and hands it to the host through SearchListener. onCreate reads the
 * activity list from the arguments, onCreateView binds the views and applies colours from
 * AppState.config, and each onResume fills the spinner, wires the click handlers and resets the
 * day to today and the hour to 6:00. The date and time pickers write back only through bindDate
 * and setFirstHour, which keep selectedDate and the hour text that searchReservations later reads.
 * The host activity must implement SearchListener or attaching throws.
 */
package reservations.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.config.AppState;

import booking.model.FreeActivity;

import com.psapp_pbenicassim.R;
import com.alralia.gestores.SecretKeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pickers.DatePickerDialog;
import pickers.TimePickerDialog;

public class NewReservationFragment extends Fragment {

    /**
     * Host activity, set by the cast in onAttach and cleared in onDetach; searchReservations calls
     * it directly.
     */
    private SearchListener listener;

    private List<FreeActivity> activities;
    private Spinner activitySpinner;
    private TextView dateView;
    private TextView firstHourView;
    private TextView dayOfWeekView;
    private Button searchButton;

    /**
     * Last date passed to bindDate, in unpadded day-month-year form such as "7-3-" followed by the
     * year; searchReservations appends the hour text to it.
     */
    private String selectedDate;
    /**
     * Starting values for the pickers: onResume sets them to today and 6:00 with a one-based
     * month, and the picker listeners do not change them, so each picker opens at those values.
     */
    private int hour;
    private int minute;
    private int day;
    private int month;
    private int year;


    public NewReservationFragment() {

    }

    /**
     * Stores the list under "param1", the key onCreate reads back, so both strings must change
     * together.
     */
    public static NewReservationFragment newInstance(ArrayList<FreeActivity> activities) {
        NewReservationFragment fragment = new NewReservationFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("param1", activities);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Parses a day-month-year string, shows its weekday and a "day, R.string.de text, month" form,
     * each name with its first letter upper-cased and in the default locale, then records the
     * string as selectedDate. The day is the first two characters with any dash removed: "7-3-…"
     * gives "7" and "17-3-…" gives "17".
     */
    private void bindDate(final String date) {
        // The numeric fields also accept single digits, which is what onResume and the date picker
        // produce.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date parsedDate = null;
        try {
            parsedDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dayOfTheWeekFormat = new SimpleDateFormat("EEEE");
        String dayOfTheWeek = dayOfTheWeekFormat.format(parsedDate);

        SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM");
        String monthName = monthNameFormat.format(parsedDate);

        dayOfWeekView.setText(dayOfTheWeek.substring(0, 1).toUpperCase() + dayOfTheWeek.substring(1));
        dateView.setText(date.substring(0, 2).replace("-", "") + " " + getString(R.string.de) + " " +
                (monthName.substring(0, 1).toUpperCase() + monthName.substring(1)));
        selectedDate = date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservas_nueva, container, false);
        activitySpinner = (Spinner) view.findViewById(R.id.actividadesSp);
        dateView = (TextView) view.findViewById(R.id.fechaTv);
        firstHourView = (TextView) view.findViewById(R.id.primeraHora);
        dayOfWeekView = (TextView) view.findViewById(R.id.diaSemana);
        searchButton = (Button) view.findViewById(R.id.botonBuscarReservas);

        //aplicamos los colores
        TextView titulo = (TextView) view.findViewById(R.id.titulo);
        // Colours come from the shared AppState.config, so it must be loaded before this view is
        // created.
        titulo.setTextColor(AppState.config.getTitleColor());
        searchButton.setTextColor(AppState.config.getButtonTextColor());
        searchButton.setBackgroundColor(AppState.config.getButtonColor());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String[] spinnerData;
        // With one activity the spinner holds only its name, so it is preselected and
        // searchReservations treats it as a real choice. Otherwise the prompt string sits at index
        // 0 and the names follow, so three activities give four entries.
        if (activities.size() == 1) {
            spinnerData = new String[activities.size()];
            spinnerData[0] = activities.get(0).getName();
        } else {
            spinnerData = new String[activities.size() + 1];
            spinnerData[0] = getString(R.string.EligeActividad);
            int i = 1;
            for (FreeActivity act : activities) {
                spinnerData[i] = act.getName();
                i++;
            }
        }
        //aplicar el adapter al combo
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(),
                R.layout.spinner,
                spinnerData
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(adapter);
        activitySpinner.setBackgroundColor(AppState.config.getButtonColor());

        // setOnClickListener replaces any earlier handler, so repeating this on every resume does
        // not stack handlers.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchReservations();
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        dayOfWeekView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        firstHourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFirstHour();
            }
        });

        // Runs on each resume, so the shown day returns to today and the first hour to 6:00,
        // overwriting any earlier pick.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);
        hour = 6;
        minute = 0;

        bindDate(day + "-" + month + "-" + year);
        // With minute 0 this builds "6:00".
        setFirstHour(hour + ":" + minute + "0");

    }

    /**
     * Turns the spinner text back into an activity id, builds the query for the active person and
     * customer type at selectedDate plus the shown hour, and passes it to the host. While the
     * prompt entry is still selected, it only shows a toast.
     */
    public void searchReservations() {
        String actividadElegida = activitySpinner.getSelectedItem().toString();
        if (!actividadElegida.equalsIgnoreCase(getString(R.string.EligeActividad))) {
            int idActividad = 0;
            // Names are compared case-insensitively and the loop never stops early, so with
            // duplicate names the last match wins; when no name matches, the id stays 0.
            for (FreeActivity act : activities) {
                if (act.getName().equalsIgnoreCase(actividadElegida)) {
                    idActividad = act.getActivityId();
                }
            }
            // Gives text such as "7-3-… 6:00"; URLEncoder then turns the space into "+" and the
            // colon into "%3A".
            String fullDate = selectedDate + " " + firstHourView.getText();
            // The key is fetched for the same installation id that is sent as idInstalacion.
            SecretKeyManager km = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, requireContext());
            String url = null;
            try {
                url = "https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) +
                        "Reservas/GetReservasPosiblesXIDActividadYIDPersona" +
                        "?idInstalacion=" + AppState.installationId +
                        "&idActividad=" + idActividad +
                        "&idPersona=" + AppState.getActivePersonId() +
                        "&fechaHoraDeseada=" + URLEncoder.encode(fullDate, "UTF-8") +
                        "&idTipoCliente=" + AppState.getActiveCustomerTypeId() +
                        "&secretKey=" + km.getSecretKey(AppState.installationId);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // If encoding failed, url is still null and is passed on as is; type 2 marks this
            // search for the host.
            listener.onSearch(url, actividadElegida, idActividad, 2);

        } else {
            Toast.makeText(requireContext(), R.string.ElegirActiviadAntesBuscar, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the date picker at the stored day, with the month turned back to zero-based and the
     * current time passed as the minimum. The picked value reaches only bindDate.
     */
    public void pickDate() {
        DatePickerDialog picker = new DatePickerDialog();
        picker.setDate(year, month - 1, day);
        picker.setMinDate(System.currentTimeMillis());
        picker.setDateSetListener(new DatePickerDialog.DateSetListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // The picker returns a zero-based month; bindDate takes it one-based.
                String date = day + "-" + (month + 1) + "-" + year;
                bindDate(date);
            }
        });
        picker.show(getParentFragmentManager(), "datePicker");
    }

    /**
     * Opens the time picker at the stored hour and minute; the returned string is shown as is, and
     * searchReservations sends that text.
     */
    public void pickFirstHour() {
        TimePickerDialog picker = new TimePickerDialog();
        picker.setTime(hour, minute);
        picker.setTimeSetListener(new TimePickerDialog.TimeSetListener() {
            @Override
            public void onTimeSet(String time) {
                setFirstHour(time);
            }
        });
        picker.show(getParentFragmentManager(), "primeraHoraPicker");
    }

    /**
     * Requires the host activity to implement SearchListener; any other host fails with a
     * ClassCastException whose message includes the host's toString.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (SearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The activities list comes only from the arguments; onResume reads its size, so a fragment
            // built without newInstance fails there.
            activities = getArguments().getParcelableArrayList("param1");
        }
    }

    private void setFirstHour(String time) {
        firstHourView.setText(time);
    }

    /**
     * Callback the host implements; it receives the query URL, the spinner text, the resolved id
     * (0 when no name matched) and the action code.
     */
    public interface SearchListener {
        void onSearch(String url, String activity, int activityId, int action);
    }

}
