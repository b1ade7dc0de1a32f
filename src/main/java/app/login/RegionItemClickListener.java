/*
 * Handles a tap on a center row in the login picker: it finds the installation with that name,
 * logs in to it through loginToCenter with the credentials carried from the failed login, and then
 * hides the list.
 */
package app.login;

import android.view.View;
import android.widget.AdapterView;

import app.booking2.Label;
import app.config.AppState;

import java.util.Iterator;
import java.util.List;

class RegionItemClickListener implements AdapterView.OnItemClickListener {
    final RegionClickListener outer;
    final String[] names;

    RegionItemClickListener(RegionClickListener outer, String[] names) {
        this.outer = outer;
        this.names = names;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        List installations = AppState.installations;
        // Row 0 is the header, so position 1 reads names[0].
        if (position == 0)
            return;
        outer.fragment.progressBar.setVisibility(View.VISIBLE);
        outer.fragment.logFrame.bringToFront();
        Label target = null;
        Iterator iterator = installations.iterator();

        while (iterator.hasNext()) {
            Label l = (Label) iterator.next();
            // Without a break, the last installation with an equal name is used.
            if (l.getName().equals(RegionItemClickListener.this.names[position - 1]))
                target = l;
        }

        outer.fragment.loginToCenter(target, outer.email, outer.password);
        outer.fragment.listView.setVisibility(View.GONE);
    }
}
