/*
 * Shows the reservation list from the fragment arguments in a RecyclerView, and rebuilds its
 * adapter each time the fragment resumes. Tapping a row builds a ReservaDetailFragment for that
 * reservation and pushes it through the host ActividadesLibresV2. That host must therefore be the
 * activity this fragment runs in.
 */
package app.reservas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ReservasAdapter;
import booking.model.Reservation;

import com.psapp_pbenicassim.R;
import com.alralia.activity.ActividadesLibresV2;

import java.util.ArrayList;
import java.util.List;

public class ReservasListFragment extends Fragment {
    private RecyclerView reservasView;
    /**
     * Set once in onCreate from the arguments; the adapter receives this list on every onResume.
     */
    private List<Reservation> reservas;

    public static ReservasListFragment newInstance(ArrayList<Reservation> reservas) {
        ReservasListFragment fragment = new ReservasListFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate, including its mixed casing.
        args.putParcelableArrayList("listadoDeReServas", reservas);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listado_reservas_realizadas, container, false);

        this.reservasView = view.findViewById(R.id.RV_ReservasRealizadas);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The layout manager and adapter are rebuilt every time onResume runs. If no arguments were
        // given, reservas is still null when handed to the adapter.
        reservasView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        ReservasAdapter reservasAdapter = new ReservasAdapter(requireActivity(), reservas);
        reservasAdapter.setListener(new ReservasAdapter.OnReservaClickListener() {
            @Override
            public void onReservaClick(Reservation reserva) {
                ReservaDetailFragment reservaDetailFragment = ReservaDetailFragment.newInstance(reserva);

                // The cast throws ClassCastException if the fragment is hosted by any other
                // activity.
                ActividadesLibresV2 activity = (ActividadesLibresV2) requireActivity();
                activity.pushFragment(reservaDetailFragment);
            }
        });

        reservasView.setAdapter(reservasAdapter);
        // This static button on the host is made visible each time the list comes back into view,
        // for example on returning from a detail screen.
        ActividadesLibresV2.btnNuevaReserva.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Runs before onResume, so reservas is already read when the adapter is built.
            this.reservas = getArguments().getParcelableArrayList("listadoDeReServas");
        }
    }
}
