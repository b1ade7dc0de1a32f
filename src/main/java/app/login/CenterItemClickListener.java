/*
 * Handles a tap on a center row: it finds the installation with that name, puts its id and the
 * alta flag into the shared intent, and starts CenterLaunchTask to fetch that center's
 * configuration.
 */
package app.login;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.booking2.Label;
import app.config.AppState;

import java.util.Iterator;
import java.util.List;

class CenterItemClickListener implements AdapterView.OnItemClickListener {
    final CentersClickListener outer;
    final String[] names;

    CenterItemClickListener(CentersClickListener outer, String[] names) {
        this.outer = outer;
        this.names = names;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        List installations = AppState.installations;
        // Position 0 is the header, so row p maps to names[p - 1]; for example, position 1 gives
        // names[0].
        if (position == 0)
            return;
        outer.fragment.progressBar.setVisibility(View.VISIBLE);
        outer.fragment.logFrame.bringToFront();
        Label target = null;
        Iterator iterator = installations.iterator();

        while (iterator.hasNext()) {
            Label l = (Label) iterator.next();
            // There is no break, so if several installations share a name, the last match wins.
            if (l.getName().equals(CenterItemClickListener.this.names[position - 1]))
                target = l;
        }

        outer.intent.putExtra("idinstalacion", target.getId());
        outer.intent.putExtra("alta", outer.alta);
        outer.intent.putExtra("quitarMenu", true);
        outer.fragment.new CenterLaunchTask().execute(new Intent[]{outer.intent});
    }
}
