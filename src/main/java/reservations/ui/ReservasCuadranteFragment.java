/*
 * Lists the available dates for one activity, then the zones for a chosen date, and turns a zone
 * choice into a Booking sent to the host activity. onCreate reads the list, activity name and id
 * from the arguments. onResume either warns that there are no times or shows the dates through
 * FechasAdapter. onTiempoClick switches the same RecyclerView to ArticulosAdapter and remembers
 * the entry's title. onZonaClick uses that title as the booking time and calls solicitarReserva.
 * Both listeners come from the host in onAttach and are cleared in onDetach.
 */
package reservations.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ArticulosAdapter;
import app.adapters.FechasAdapter;
import app.booking2.Booking;
import app.booking2.Menu2;

import com.psapp_pbenicassim.R;
import com.alralia.activity.ReservasActivity;

import java.util.ArrayList;

public class ReservasCuadranteFragment extends Fragment implements FechasAdapter.FechasListener, ArticulosAdapter.ArticulosListener {
    /**
     * Read from the arguments in onCreate and used by onResume, which calls size on it.
     */
    private ArrayList<Menu2> fechas;
    private String nombreActividad, fechaHora;
    private TextView actividadTv;
    private int actividadId;

    private HostListener hostListener;

    private RecyclerView recyclerView;

    private ReservaSelectionListener selectionListener;

    /**
     * Has no methods, but onAttach still requires the host activity to implement it.
     */
    public interface HostListener {}

    public interface ReservaSelectionListener {
        void solicitarReserva(Booking reserva, int action);
    }

    public static ReservasCuadranteFragment newInstance(ArrayList<Menu2> listadoFechas, String nombreActividad, int actividadId) {
        ReservasCuadranteFragment fragment = new ReservasCuadranteFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("fechasListado", listadoFechas);
        args.putString("nombreActividad", nombreActividad);
        args.putInt("idActividad", actividadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservas_cuadrante, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        actividadTv = (TextView) rootView.findViewById(R.id.actividad);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostListener = null;
        selectionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list opens a dialog that cannot be cancelled. Otherwise the dates adapter is
        // set again on every resume, replacing any zone list on screen.
        if (fechas.size()==0) {
            mostrarSinHoras();
        } else {

            recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

            FechasAdapter adapter = new FechasAdapter(requireActivity(), fechas);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }

        actividadTv.setText(nombreActividad);
    }

    public void mostrarSinHoras() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Sin horas");
        builder.setMessage("\nNo hay reservas disponibles para ese dia\n");
        builder.setPositiveButton("Aceptar", (dialog, which) -> volverAReservas(dialog, which));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Clears the whole back stack, opens ReservasActivity, dismisses the dialog and finishes the
     * current activity.
     */
    private void volverAReservas(DialogInterface dialog, int which) {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Intent intent = new Intent(requireContext(), ReservasActivity.class);
            startActivity(intent);

        dialog.dismiss();
        requireActivity().finish();
    }

    @Override
    public void onTiempoClick(Menu2 fecha) {
        ArticulosAdapter adapter = new ArticulosAdapter(requireContext(), fecha);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // The title is stored as the booking time. The confirmation screen parses it as
        // "yyyy-MM-dd HH:mm:ss" once any "T" is replaced by a space.
        fechaHora = fecha.title;
    }

    @Override
    public void onZonaClick(Menu2.Section zona) {
        // zoneId carries the section id, which is later sent as the zone id. Action 3 marks a
        // booking request.
        Booking reserva = new Booking();
        reserva.zoneId = zona.id;
        reserva.subtitle = zona.title;
        reserva.title = nombreActividad;
        reserva.id = actividadId;
        reserva.time = fechaHora;

        selectionListener.solicitarReserva(reserva, 3);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts throw if the host activity does not implement the interfaces, and the
            // error is rethrown with a message.
            hostListener = (HostListener)activity;
            selectionListener = (ReservaSelectionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        if (getArguments()!=null) {

            fechas = getArguments().getParcelableArrayList("fechasListado");
            nombreActividad = getArguments().getString("nombreActividad");
            actividadId = getArguments().getInt("idActividad");
        }
    }
}
