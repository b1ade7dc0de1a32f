/*
 * Second step of the center login offered after a failed passport login. It keeps the
 * installations whose region contains the tapped name and shows their names under a center header.
 * It then hands the stored email and password on to RegionItemClickListener for the final tap.
 */
package app.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.psapp_pbenicassim.R;

import app.booking2.Label;
import app.config.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RegionClickListener implements AdapterView.OnItemClickListener {
    final CredentialsFragment fragment;
    final String[] names;
    final String email;
    final String password;

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        List installations = AppState.installations;
        List aux = new ArrayList();
        // Position 0 is the header row and is ignored.
        if (position == 0)
            return;
        Iterator iterator = installations.iterator();

        String[] labels;
        while (iterator.hasNext()) {
            Label l = (Label) iterator.next();
            // This is a substring match, so one tapped name can select installations from several
            // regions that contain it.
            if (l.getRegion().contains(RegionClickListener.this.names[position - 1]))
                aux.add(l);
        }

        // Names are copied in installations order; if nothing matches, only the header remains.
        labels = new String[aux.size()];
        iterator = aux.iterator();

        int index = 0;

        while (iterator.hasNext()) {
            Label l = (Label) iterator.next();
            labels[index] = l.getName();
            ++index;
        }

        RegionAdapter adapter = new RegionAdapter(this, RegionClickListener.this.fragment.getContext(), R.layout.simple_text_letra_navigation, labels);
        // Swapping headerView makes the next picker step remove this center header instead of the
        // region one.
        fragment.listView.removeHeaderView(fragment.headerView);
        View header = RegionClickListener.this.fragment.getLayoutInflater().inflate(R.layout.header_centros_pasaporte, (ViewGroup) null);
        TextView headerText = (TextView) header.findViewById(R.id.text_header);
        headerText.setText("SELECCIONA EL CENTRO");
        headerText.setTextColor(AppState.config.getBackgroundColor());
        headerText.setBackgroundColor(AppState.config.getNavigationTextColor());
        RegionClickListener.this.fragment.listView.addHeaderView(header);
        RegionClickListener.this.fragment.listView.setVisibility(View.VISIBLE);
        RegionClickListener.this.fragment.listView.setAdapter(adapter);
        fragment.headerView = header;

        // Wakes one thread waiting on the listView monitor, if there is one.
        synchronized (fragment.listView) {
            fragment.listView.notify();
        }

        // Passes the same labels array the adapter shows, so position p still maps to labels[p -
        // 1].
        RegionClickListener.this.fragment.listView.setOnItemClickListener(new RegionItemClickListener(this, labels));
    }

    RegionClickListener(CredentialsFragment fragment, String[] names, String email, String password) {
        this.fragment = fragment;
        this.names = names;
        this.email = email;
        this.password = password;
    }
}
