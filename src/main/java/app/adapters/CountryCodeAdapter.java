/*
 * Feeds an array of Country values to a spinner-style view, drawing each entry as a themed
 * TextView. The closed view shows only the phone prefix, while the drop-down list adds the country
 * name. Both read the text color from AppState.config on every call, so that config must be set
 * before the list is drawn.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.booking.Country;

import app.config.AppState;

public class CountryCodeAdapter extends ArrayAdapter<Country> {

    /**
     * Same array the superclass receives; getItem and getCount read it directly, so positions here
     * match the superclass positions.
     */
    private Country[] countries;
    private Context context;

    public CountryCodeAdapter(Context context, int resource, Country[] objects) {

        super(context, resource, objects);
        this.context = context;
        countries = objects;
    }

    public View getDropDownView(int position,
	    View convertView,
	    ViewGroup parent) {

       TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
       textView.setTextColor(AppState.config.getTextColor());
       // For example, this shows "Spain (+34)" when getName is "Spain" and getPhonePrefix is 34.
       textView.setText(countries[position].getName() + " (+" + countries[position].getPhonePrefix() + ")");
        return textView;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTextColor(AppState.config.getTextColor());
        textView.setText("+" +countries[position].getPhonePrefix());
        return textView;

    }

    @Override

    public Country getItem(final int index) {
        return countries[index];
    }
    @Override

    public int getCount() {
        return countries.length;
    }

    @Override

    public long getItemId(final int position) {
        return position;
    }



}
