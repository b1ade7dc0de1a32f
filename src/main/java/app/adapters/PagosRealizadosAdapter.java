/*
 * Lists completed payments, one themed row per Venue item, showing its date, amount and
 * description. Each row's view control opens DetallesPagoActivity with the item's number passed as
 * idFactura. Colors come from AppState.config when a holder is created, so rebinding a recycled
 * row only changes its text and click target.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;
import com.alralia.activity.DetallesPagoActivity;

import java.util.List;

import app.config.AppState;

import booking.model.Venue;

public class PagosRealizadosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Venue> items;
    private final Context context;

    /**
     * The list is held as given, not copied, so changes to it show once the adapter is notified.
     */
    public PagosRealizadosAdapter(Context context, List<Venue> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_pagos_realizados, parent, false);
        return new PagoRealizadoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Venue item = this.items.get(position);
        final PagoRealizadoViewHolder pagoRealizadoViewHolder = (PagoRealizadoViewHolder)holder;

        // Slashes in the date are shown as dashes.
        pagoRealizadoViewHolder.dateView.setText(item.getDate().replace("/", "-"));
        pagoRealizadoViewHolder.amountView.setText(item.getAmount());
        pagoRealizadoViewHolder.descriptionView.setText(item.getDescription());
        // A new listener is attached on every bind so a recycled row opens the detail of the item
        // now at this position.
        pagoRealizadoViewHolder.verView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, DetallesPagoActivity.class);
                i.putExtra("idFactura", item.getNumber());
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Definición del ViewHolder
    public class PagoRealizadoViewHolder extends RecyclerView.ViewHolder {
        protected TextView dateView;
        protected TextView amountView;
        protected TextView descriptionView;
        protected LinearLayout container;
        protected TextView verView;


        public PagoRealizadoViewHolder(View itemView) {
            super(itemView);

            // The same layout node is found again below as container and gets the same background,
            // so both calls set one color on one view.
            itemView.findViewById(R.id.pagadapter).setBackgroundColor(AppState.config.getPrimaryColor());

            this.verView = itemView.findViewById(R.id.ver);
            this.dateView = itemView.findViewById(R.id.fecha);
            this.amountView = itemView.findViewById(R.id.importe);
            this.descriptionView = itemView.findViewById(R.id.descripcion);
            this.container = itemView.findViewById(R.id.pagadapter);
            this.container.setBackgroundColor(AppState.config.getPrimaryColor());

            // Every child gets the primary color as its background and the text color in front,
            // matching the row background.
            verView.setTextColor(AppState.config.getTextColor());
            verView.setBackgroundColor(AppState.config.getPrimaryColor());

            this.dateView.setTextColor(AppState.config.getTextColor());
            this.dateView.setBackgroundColor(AppState.config.getPrimaryColor());

            this.amountView.setTextColor(AppState.config.getTextColor());
            this.amountView.setBackgroundColor(AppState.config.getPrimaryColor());

            this.descriptionView.setTextColor(AppState.config.getTextColor());
            this.descriptionView.setBackgroundColor(AppState.config.getPrimaryColor());
        }
    }
}
