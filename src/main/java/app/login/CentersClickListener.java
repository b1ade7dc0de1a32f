/*
 * Handles a tap on a region row in the sign-up or password-recovery flow. It collects the
 * installations whose region contains the tapped name and swaps the list to those center names
 * under a new header. It then sets CenterItemClickListener to handle the next tap. The intent and
 * alta flag pass through unchanged for CenterLaunchTask.
 */
package app.login;

import android.content.Intent;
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

class CentersClickListener implements AdapterView.OnItemClickListener {
    final CredentialsFragment fragment;
    final String[] names;
    final Intent intent;
    final boolean alta;

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        List installations = AppState.installations;
        List aux = new ArrayList();
        // Ignores the header row, which always sits at position 0.
        if (position == 0)
            return;
        Iterator iterator = installations.iterator();

        String[] labels;
        while (iterator.hasNext()) {
            Label l = (Label) iterator.next();
            // This is a substring match: a region such as Costa Norte matches the tapped name
            // Costa.
            if (l.getRegion().contains(CentersClickListener.this.names[position - 1]))
                aux.add(l);
        }

        // Names are copied in installations order. If nothing matches, the list is left with only
        // the header.
        labels = new String[aux.size()];
        iterator = aux.iterator();

        int index = 0;

        while (iterator.hasNext()) {
            Label l = (Label) iterator.next();
            labels[index] = l.getName();
            ++index;
        }

        CenterAdapter adapter = new CenterAdapter(this, CentersClickListener.this.fragment.getContext(), R.layout.simple_text_letra_navigation, labels);
        // headerView is replaced so that the next step removes this header instead of the region
        // one.
        fragment.listView.removeHeaderView(fragment.headerView);
        View header = CentersClickListener.this.fragment.getLayoutInflater().inflate(R.layout.header_centros_pasaporte, (ViewGroup) null);
        TextView headerText = (TextView) header.findViewById(R.id.text_header);
        headerText.setText("SELECCIONA EL CENTRO");
        headerText.setTextColor(AppState.config.getBackgroundColor());
        headerText.setBackgroundColor(AppState.config.getNavigationTextColor());
        CentersClickListener.this.fragment.listView.addHeaderView(header);
        CentersClickListener.this.fragment.listView.setVisibility(View.VISIBLE);
        CentersClickListener.this.fragment.listView.setAdapter(adapter);
        fragment.headerView = header;

        // Wakes one thread waiting on the listView monitor, if there is one.
        synchronized (fragment.listView) {
            fragment.listView.notify();
        }

        // The listener gets the same labels array the adapter displays, which keeps each position
        // mapped to the right name.
        CentersClickListener.this.fragment.listView.setOnItemClickListener(new CenterItemClickListener(this, labels));
    }

    CentersClickListener(CredentialsFragment fragment, String[] names, Intent intent, boolean alta) {
        this.fragment = fragment;
        this.names = names;
        this.intent = intent;
        this.alta = alta;
    }
}
