/*
 * Shows a list of InfoBlock entries as list rows, each with date, time, message, installation and
 * level text. getView reuses a recycled row through the holder kept in its tag, then sets every
 * field on each call so nothing from the entry bound earlier stays. Row background and text
 * colours are read from AppState.config at bind time. The list passed in is kept by reference, not
 * copied.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.psapp_pbenicassim.R;

import app.booking.InfoBlock;
import app.config.AppState;

import java.util.List;

public class AccessLogAdapter extends BaseAdapter {

    public LayoutInflater inflater;

    private final List<InfoBlock> entries;

    /**
     * The context is cast to Activity to get its layout inflater, so any other kind of Context
     * throws ClassCastException here.
     */
    public AccessLogAdapter(Context context, List<InfoBlock> items) {
        this.entries = items;
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        AccessViewHolder holder;

        // A null view means there is no row to recycle: a new row is inflated, its child views are
        // looked up and the holder is stored as the view's tag for later calls.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_accesos, parent, false);
            holder = new AccessViewHolder();
            holder.dateView = view.findViewById(R.id.fecha);
            holder.timeView = view.findViewById(R.id.hora);
            holder.messageView = view.findViewById(R.id.mensaje);
            holder.rowLayout = view.findViewById(R.id.layvh);
            holder.installationView = view.findViewById(R.id.instalacion);
            holder.levelView = view.findViewById(R.id.nivel);
            view.setTag(holder);
        } else {
            holder = (AccessViewHolder) view.getTag();
        }

        holder.dateView = view.findViewById(R.id.fecha);
        holder.timeView = view.findViewById(R.id.hora);
        holder.messageView = view.findViewById(R.id.mensaje);
        holder.installationView = view.findViewById(R.id.instalacion);
        holder.levelView = view.findViewById(R.id.nivel);

        InfoBlock entry = entries.get(position);

        // Colours are applied on every bind rather than only at inflation, so a recycled row picks
        // up the current config values.
        holder.rowLayout.setBackgroundColor(AppState.config.getBackgroundColor());
        holder.dateView.setTextColor(AppState.config.getTextColor());
        holder.timeView.setTextColor(AppState.config.getTextColor());
        holder.messageView.setTextColor(AppState.config.getTextColor());
        holder.installationView.setTextColor(AppState.config.getTextColor());
        holder.levelView.setTextColor(AppState.config.getTextColor());

        holder.messageView.setText(entry.value);
        holder.dateView.setText(entry.date);
        holder.timeView.setText(entry.time);

        // An empty level clears the text, so a recycled row does not keep the level from an
        // earlier entry.
        if (!TextUtils.isEmpty(entry.level)) {
            holder.levelView.setText(entry.level);
        } else {
            holder.levelView.setText("");
        }

        // An empty installation clears its text in the same way.
        if (!TextUtils.isEmpty(entry.installation)) {
            holder.installationView.setText(entry.installation);
        } else {
            holder.installationView.setText("");
        }

        return view;
    }

    @Override
    public int getCount() {

        return entries.size();
    }

    @Override
    public Object getItem(int position) {

        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so an entry's id changes when entries before it are
        // inserted or removed.
        return position;
    }

    /**
     * Holds a row's child views and is stored as that row's tag.
     */
    static class AccessViewHolder {

        TextView dateView;
        TextView timeView;
        TextView messageView;
        TextView installationView;
        TextView levelView;

        LinearLayout rowLayout;
    }
}
