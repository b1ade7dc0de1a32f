/*
 * Shows the free activities of one group passed in through newInstance. The view paints a header
 * from the configured colours and starts ActivitiesLoadTask with a URL naming the centre, the
 * group, the active person and customer type, and a key from SecretKeyManager. When the response
 * arrives, each array element becomes a FreeActivity, and the list is handed to ActivitiesAdapter,
 * which handles taps. A missing response shows a no-connection toast, and unreadable JSON shows a
 * generic error toast.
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

import app.booking2.ActivityGroup;
import app.booking2.FreeActivity;
import app.config.AppState;
import app.net2.HttpRequests;
import com.psapp_pbenicassim.R;
import com.alralia.gestores.SecretKeyManager;
import reservations.adapters.ActivitiesAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the free activities of one group; a tap goes on through ActivitiesAdapter.
 */
public class ActivitiesFragment extends Fragment {

    private ActivityGroup group;
    private RecyclerView activitiesList;
    private ProgressBar progressBar;

    /**
     * The group is stored under "agrupacion", the key onCreate reads back. Creating the fragment
     * any other way leaves group null, and onCreateView then fails on group.getName().
     */
    public static ActivitiesFragment newInstance(ActivityGroup group) {
        ActivitiesFragment fragment = new ActivitiesFragment();
        Bundle args = new Bundle();
        args.putParcelable("agrupacion", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            group = getArguments().getParcelable("agrupacion");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_actividades_libres, container, false);

        activitiesList = layoutView.findViewById(R.id.RV_actividades);
        progressBar = layoutView.findViewById(R.id.PB_actividades);
        TextView groupNameView = layoutView.findViewById(R.id.TV_NombreAgrupacion);

        // Primary colour is the header background and secondary colour the text, taken from the
        // shared AppState.config.
        groupNameView.setBackgroundColor(AppState.config.getPrimaryColor());
        groupNameView.setTextColor(AppState.config.getSecondaryColor());
        groupNameView.setText(group.getName());

        activitiesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        SecretKeyManager skm = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext());
        // A new load starts every time the view is created, for example after returning from the
        // back stack, and the list stays empty until it finishes.
        new ActivitiesLoadTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) +
                "Reservas/GetActividadesLibresXAgrupacion?idInstalacion=" + AppState.installationId + "&idAgrupacion=" + group.getGroupId() +
                "&idPersona=" + AppState.getActivePersonId() + "&idTipoCliente=" + AppState.getActiveCustomerTypeId() +
                "&secretKey=" + skm.getSecretKey(AppState.installationId));

        return layoutView;
    }

    class ActivitiesLoadTask extends AsyncTask<String, String, String> {

        /**
         * The progress bar is shown in the constructor, which runs on the UI thread before
         * execute, so it appears before the background request begins.
         */
        public ActivitiesLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            // Returns the response body, or null when no attempt reached the server.
            return HttpRequests.get(uri[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // The fragment may have been removed while the request ran. Without this check the
            // views and getContext() could be used after detachment.
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                Toast.makeText(getContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // Any element that fails to parse aborts the whole list, so no adapter is set and
                // the generic error toast is shown instead.
                JSONArray json = new JSONArray(response);
                ArrayList<FreeActivity> activities = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    activities.add(new FreeActivity(json.getJSONObject(i)));
                }
                activitiesList.setAdapter(new ActivitiesAdapter(getActivity(), activities));
            } catch (JSONException e) {
                Toast.makeText(getContext(), R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
            }
        }
    }
}
