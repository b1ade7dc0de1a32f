/*
 * Shows a credit history in which each Credito becomes one row with its display date, amount in
 * euros, optional expiry text and movement type. Rows are inflated with colours from
 * AppState.config and filled by position from the list passed to the constructor.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking.Credito;
import app.config.AppState;

import java.util.List;

public class HistorialCreditosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Caches a row's four text views; it attaches no click handling.
	 */
	public class HistorialViewHolder extends RecyclerView.ViewHolder {

		protected  TextView fecha;
		protected TextView importe;
		protected TextView fechaCaducidad;
		protected TextView descripcion;
		
		public HistorialViewHolder(View itemView) {
			
			super(itemView);
			
			fecha = (TextView)itemView.findViewById(R.id.fecha);
			importe = (TextView)itemView.findViewById(R.id.importe);
			fechaCaducidad = (TextView)itemView.findViewById(R.id.fechaCaducidad);
			descripcion = (TextView)itemView.findViewById(R.id.descripcion);
			
			
		}
		
	}
	
	/**
	 * Stored as passed; its size sets the row count.
	 */
	private final List<Credito> creditos;
	
	public HistorialCreditosAdapter(Context context, List<Credito> creditos) {
		
		this.creditos = creditos;
			
	}	

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		Credito credito = this.creditos.get(position);
		
		HistorialViewHolder historialHolder = (HistorialViewHolder) holder; 
		
		historialHolder.fecha.setText(credito.displayDate);
		// The amount's string form is followed directly by "€" with no space, so 12.5 would show
		// as "12.5€".
		historialHolder.importe.setText(credito.amount + "€");
		// An empty displayExpiry blanks the expiry line, so a reused row does not keep an earlier
		// date. Any other value gets the prefix "Caduca en". displayExpiry must not be null here.
		if (credito.displayExpiry.equalsIgnoreCase(""))
			historialHolder.fechaCaducidad.setText("");
		else
			historialHolder.fechaCaducidad.setText("Caduca en " + credito.displayExpiry);
		historialHolder.descripcion.setText(credito.movementType);
		
	}


	

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		View historialCreditoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_historial_creditos, parent, false);
		// Theme colours are applied once when the row is created, not on each bind.
		historialCreditoView.findViewById(R.id.creditoBase).setBackgroundColor(AppState.config.getNavigationColor());
		((TextView)  historialCreditoView.findViewById(R.id.fecha)).setTextColor(AppState.config.getNavigationTextColor());
		((TextView)  historialCreditoView.findViewById(R.id.importe)).setTextColor(AppState.config.getNavigationTextColor());
		((TextView)  historialCreditoView.findViewById(R.id.fechaCaducidad)).setTextColor(AppState.config.getNavigationTextColor());
		((TextView)  historialCreditoView.findViewById(R.id.descripcion)).setTextColor(AppState.config.getNavigationTextColor());
		
		return new HistorialViewHolder(historialCreditoView);
		
	}
	

	@Override
	public int getItemCount() {
		
		return creditos.size();
	}

	
}
