/*
 * Shows one reservation passed in through the arguments: its start day, start and end hours, zone,
 * activity and description. onCreate reads the reservation, onCreateView binds the text views and
 * onResume calls fillData, which needs both. The start and end strings arrive with a "T" between
 * date and time and are reparsed with the format fields. The host must implement the empty
 * DetailListener interface or attaching throws.
 */
package reservations.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.psapp_pbenicassim.R;

import booking.model.Reservation;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReservationDetailFragment extends Fragment {

    private TextView hora;
    private TextView fecha;
    private TextView zona;
    private TextView actividad;
    private TextView descripcion;

    private Reservation reserva;

    /**
     * Formats are kept per instance: format parses the reservation times once the "T" is replaced,
     * and the others render parts of them with the default locale's names.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private DetailListener listener;

    public ReservationDetailFragment() {
    }


    /**
     * Stores the reservation under "reservaDetallada", the same key onCreate reads back, so both strings
     * must change together.
     */
    public static ReservationDetailFragment newInstance(Reservation reserva) {
        ReservationDetailFragment fragment = new ReservationDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada", reserva);
        fragment.setArguments(args);
        return fragment;
    }

    private void fillData() {
        Date fullHourIni = null;
        Date fullHourEnd = null;
        try {
            // A value such as "…T09:30:00" becomes "… 09:30:00" to match format, and timeFormat
            // later renders it as "09:30".
            fullHourIni = format.parse(reserva.getStartDateTime().replace("T", " "));
            fullHourEnd = format.parse(reserva.getEndDateTime().replace("T", " "));
        } catch (Exception e) {
            // A parse failure leaves the dates null and only logs; date and hour are then not
            // shown.
            e.printStackTrace();
        }
        if (fullHourIni != null && fullHourEnd != null) {
            // The weekday and month names each get an upper-case first letter, giving text shaped
            // like "Weekday, 05 de Month".
            String dateStr = weekdayFormat.format(fullHourIni).substring(0, 1).toUpperCase() + weekdayFormat.format(fullHourIni).substring(1) + " de " +
                    monthFormat.format(fullHourIni).substring(0, 1).toUpperCase() + monthFormat.format(fullHourIni).substring(1);
            // single-digit days drop their leading zero
            if (Integer.parseInt(dayFormat.format(fullHourIni)) < 10)
                dateStr = dateStr.replace("0", "");
            fecha.setText(dateStr);
            String hourStr = getString(R.string.hora) + ": " + timeFormat.format(fullHourIni) + " - " + timeFormat.format(fullHourEnd);
            hora.setText(hourStr);
        }
        // Zone and activity are set even when the dates did not parse.
        zona.setText(reserva.getZone());
        actividad.setText(reserva.getActivity());
        // A null description clears the view rather than leaving earlier text in place.
        String descr = reserva.getDescription();
        if (descr != null) {
            descripcion.setText(descr);
        } else {
            descripcion.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservas_detalle, container, false);
        fecha = (TextView) view.findViewById(R.id.fecha);
        hora = (TextView) view.findViewById(R.id.hora);
        zona = (TextView) view.findViewById(R.id.zona);
        actividad = (TextView) view.findViewById(R.id.actividad);
        descripcion = (TextView) view.findViewById(R.id.descripcion);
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
        // Filled on every resume, after onCreateView has bound the text views and onCreate has read the
        // reservation.
        fillData();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // DetailListener declares no methods, so this cast only checks that the host declares
            // the interface.
            listener = (DetailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reserva = getArguments().getParcelable("reservaDetallada");
        }
    }


    public interface DetailListener {

    }

}
