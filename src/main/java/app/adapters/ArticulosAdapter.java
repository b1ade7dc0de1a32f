/*
 * Shows the sections of one Menu2 as RecyclerView rows and reports a tapped row's section to an
 * ArticulosListener. Rows are inflated from adapter_zonas and coloured from AppState.config when
 * they are created. Binding fills in the section title and, for some sections, an order/count
 * label. Every position is read straight from zona.sections, so the list's size and order at each
 * call decide which section a row shows.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking2.Menu2;

import app.config.AppState;

public class ArticulosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source of all rows; a row position is used directly as an index into its sections list.
     */
    private final Menu2 zona;
    private ArticulosListener listener;

    public ArticulosAdapter(Context context, Menu2 zona) {
        this.zona = zona;
    }

    @Override

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Menu2.Section item = zona.sections.get(position);
        ZonaHolder viewHolder = (ZonaHolder) holder;

        viewHolder.zona.setText(item.title);
        // The order/count label is shown only when count is above one: order 2 with count 3 shows
        // "2/3". A count of 0 or 1 hides it with GONE so its space collapses, and recycled rows
        // need this else branch to drop a label left from an earlier binding.
        if (item.count > 1) {
            viewHolder.ocupacion.setVisibility(View.VISIBLE);
            viewHolder.ocupacion.setText(item.order + "/" + item.count);
        } else {
            viewHolder.ocupacion.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_zonas, parent, false);

        // Colours are applied once per inflated view, and a recycled view keeps them, so
        // onBindViewHolder does not set them again.
        view.setBackgroundColor(AppState.config.getBackgroundColor());
        ((TextView) view.findViewById(R.id.zona)).setTextColor(AppState.config.getTextColor());
        ((TextView) view.findViewById(R.id.ocupacionSimultaneas)).setTextColor(AppState.config.getTextColor());

        return new ZonaHolder(view);

    }

    @Override
    public int getItemCount() {
        return zona.sections.size();
    }

    /**
     * Every row click is forwarded to this listener, so it needs to be set before rows can be
     * tapped.
     */
    public void setListener(ArticulosListener listener) {
        this.listener = listener;
    }

    public interface ArticulosListener {
        void onZonaClick(Menu2.Section zona);
    }

    public class ZonaHolder extends RecyclerView.ViewHolder {

        protected TextView zona;
        protected TextView ocupacion;

        public ZonaHolder(View itemView) {
            super(itemView);
            zona = itemView.findViewById(R.id.zona);
            ocupacion = itemView.findViewById(R.id.ocupacionSimultaneas);

            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // getAdapterPosition is read at click time, so the section passed is the one currently
            // shown in this row rather than the one present when the row was bound.
            listener.onZonaClick(ArticulosAdapter.this.zona.sections.get(getAdapterPosition()));
        }
    }


}
