/*
 * Shows a list of reservations in a RecyclerView through ReservasAdapter and forwards taps to the
 * host. The list comes from the arguments in onCreate or from setReservations. Each onResume
 * builds a new adapter over whichever list is current, tells the host the list is ready and shows
 * a button row that lives outside this fragment's own layout. The host must implement both
 * ReservationClickListener and ListReadyListener.
 */
package reservations.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ReservasAdapter;

import com.psapp_pbenicassim.R;

import booking.model.Reservation;

import java.util.ArrayList;
import java.util.List;

public class ReservationListFragment extends Fragment implements ReservasAdapter.OnReservaClickListener {

    /**
     * Button row found in the container's parent rather than in this fragment's view; onResume
     * makes it visible.
     */
    LinearLayout buttonsContainer;
    private List<Reservation> reservations;
    private RecyclerView recyclerView;
    private ReservationClickListener listener;
    private ListReadyListener readyListener;

    public ReservationListFragment() {
    }

    public static ReservationListFragment newInstance(ArrayList<Reservation> reservations) {
        ReservationListFragment fragment = new ReservationListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("listadoDeReServas", reservations);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the container to sit directly inside a RelativeLayout that holds
        // R.id.contenedorBotones; any other parent type throws a ClassCastException.
        RelativeLayout appBarLayout = (RelativeLayout) container.getParent();
        buttonsContainer = (LinearLayout) appBarLayout.findViewById(R.id.contenedorBotones);
        View view = inflater.inflate(R.layout.fragment_reservas_listado, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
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
        // The layout manager and adapter are replaced on every resume, so a list given to
        // setReservations is shown at the next resume.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        ReservasAdapter adapter = new ReservasAdapter(requireActivity(), reservations);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // Type 0 is the only value this fragment reports.
        if (readyListener != null)
            readyListener.onListReady(0);
        buttonsContainer.setVisibility(View.VISIBLE);
    }


    /**
     * androidx Fragment's onAttach(Context) also calls this overload when the host is an activity,
     * so the same casts run twice with the same result; a host missing either interface throws.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (ReservationClickListener) context;
            readyListener = (ListReadyListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ReservationClickListener) context;
            readyListener = (ListReadyListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reservations = getArguments().getParcelableArrayList("listadoDeReServas");
        }
    }

    /**
     * Replaces the list that the next onResume hands to a new adapter; an adapter already showing
     * is not touched.
     */
    public void setReservations(List<Reservation> reservaciones) {
        this.reservations = reservaciones;
    }

    @Override
    public void onReservaClick(Reservation reservation) {
        // The listener is cleared in onDetach, so a selection arriving after that would hit null.
        listener.onReservationClick(reservation, 0);
    }

    /**
     * The host implements this to open a reservation; this fragment always sends type 0.
     */
    public interface ReservationClickListener {
        void onReservationClick(Reservation reservation, int type);
    }

    public interface ListReadyListener {
        void onListReady(int type);
    }

}
