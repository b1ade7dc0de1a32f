/*
 * Shows the zones of one time slot picked on the schedule screen. newInstance packs the slot as a
 * Parcelable together with the activity and centre ids and names. onCreate unpacks them,
 * onCreateView fills the coloured header, and onStart binds a ZoneAdapter over the slot.
 */
package app.booking3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import reservations.adapters.ZoneAdapter;
import app.booking2.Menu2;
import app.config.AppState;
import com.psapp_pbenicassim.R;

public class ZoneListFragment extends Fragment {

    private RecyclerView zoneList;

    /**
     * Holds one time slot whose sections are the zones listed.
     */
    private Menu2 horaZona;
    private int activityId, installationId;
    private String activityName, centreName;
    /**
     * These keys are shared by newInstance and onCreate so the written and read names stay the
     * same.
     */
    private static String keyActivityName = "nombreActividad";
    private static String keyCentreName = "nombreInstalacion";
    private static String keyActivityId = "idactividad";
    private static String keyInstallationId = "idinstalacion";

    public static ZoneListFragment newInstance(Menu2 horaZonas, String nombreActividad, int idActividad, int idInstalacion, String nombreInstalacion) {
        ZoneListFragment fragment = new ZoneListFragment();
        Bundle args = new Bundle();
        // Menu2 has to implement Parcelable for this call to compile. The "ReservasZonas" literal
        // is repeated in onCreate and must match it.
        args.putParcelable("ReservasZonas", horaZonas);
        args.putString(keyActivityName, nombreActividad);
        args.putInt(keyActivityId, idActividad);
        args.putInt(keyInstallationId, idInstalacion);
        args.putString(keyCentreName, nombreInstalacion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layoutView = inflater.inflate(R.layout.fragment_lista_zonas, container, false);

        zoneList = layoutView.findViewById(R.id.RV_listaPosiblesZonas);
        TextView activityNameView = layoutView.findViewById(R.id.TV_NombreActividadZona);
        TextView centreNameView = layoutView.findViewById(R.id.TV_NombreCentroZona);

        activityNameView.setBackgroundColor(AppState.config.getPrimaryColor());
        centreNameView.setBackgroundColor(AppState.config.getPrimaryColor());
        activityNameView.setTextColor(AppState.config.getSecondaryColor());
        centreNameView.setTextColor(AppState.config.getSecondaryColor());


        activityNameView.setText(activityName);
        centreNameView.setText(centreName);
        // Unlike the schedule screen, the centre label is always shown, even when the name is null
        // or empty.
        centreNameView.setVisibility(View.VISIBLE);

        return layoutView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this fragment rebuilds the layout manager and
        // adapter from the same slot.
        zoneList.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        ZoneAdapter adapter = new ZoneAdapter(getContext(), horaZona, activityId, activityName, installationId, centreName);

        zoneList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all fields keep their defaults: null slot and names, zero ids.
        if (getArguments() != null) {
            horaZona = getArguments().getParcelable("ReservasZonas");
            activityId = getArguments().getInt(keyActivityId);
            activityName = getArguments().getString(keyActivityName);
            installationId = getArguments().getInt(keyInstallationId);
            centreName = getArguments().getString(keyCentreName);
        }
    }
}
