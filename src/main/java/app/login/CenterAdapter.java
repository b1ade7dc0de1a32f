/*
 * Renders the rows of center names shown after a region is picked for sign-up or password
 * recovery, centred and in the navigation text colour.
 */
package app.login;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.config.AppState;

class CenterAdapter extends ArrayAdapter {
    final CentersClickListener outer;

    CenterAdapter(CentersClickListener outer, Context context, int resource, Object[] items) {
        super(context, resource, items);
        this.outer = outer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Relies on ArrayAdapter's default row binding, so the row layout's root must be a
        // TextView for this cast to work.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setTextColor(AppState.config.getNavigationTextColor());
        tv.setGravity(Gravity.CENTER);
        return tv;
    }
}
