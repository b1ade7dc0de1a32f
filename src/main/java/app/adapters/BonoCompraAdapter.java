/*
 * Binds a list of VoucherAmount purchase options to RecyclerView rows that show name, description,
 * expiry, session count and price, and passes a tapped row to the registered OnBonoClickListener.
 * onCreateViewHolder inflates each row and colours its background and texts from AppState.config.
 * The holder caches the text views and wires the click. onBindViewHolder then fills the views by
 * position and hides optional lines whose value is null or zero. Prices and session counts go
 * through formatNumber, so whole numbers print without decimals.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking.VoucherAmount;
import app.config.AppState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BonoCompraAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Callback that receives the VoucherAmount of the row the user tapped.
	 */
	public interface OnBonoClickListener {
		void onBonoSelected(VoucherAmount bono);
	}


	/**
	 * Optional; while it is null, taps on rows do nothing.
	 */
	private BonoCompraAdapter.OnBonoClickListener listener;
 	/**
 	 * Read by position in binding, in clicks and in getItemCount. The constructor keeps the list
 	 * reference it was given, so changes to that list must be followed by a notify call on the
 	 * adapter.
 	 */
 	private final List<VoucherAmount> bonos;
	/**
	 * Formats the computed expiry date as day, full month name and year, using the device's
	 * default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
	
	private class BonoCompraViewHolder extends RecyclerView.ViewHolder {

		
		protected TextView nombreBono;
		protected TextView caducaBono;
		protected TextView sesiones;
		protected TextView descripcion;
		protected TextView precio;
		protected RelativeLayout layout;
		
		public BonoCompraViewHolder(View itemView) {
			
			super(itemView);
			
			this.nombreBono = (TextView)itemView.findViewById(R.id.nombreBonoTV);
			this.caducaBono = (TextView)itemView.findViewById(R.id.caducaBonoTV);
			this.sesiones = (TextView)itemView.findViewById(R.id.sesionesTV);
			this.descripcion = (TextView)itemView.findViewById(R.id.descripcionTV);
			this.precio = (TextView)itemView.findViewById(R.id.precioTV);
			this.layout = (RelativeLayout) itemView.findViewById(R.id.rl_compra_bono);
			
			itemView.setOnClickListener(v -> onItemClicked(v));
			
		}
		
		private void onItemClicked(View view) {
				if (BonoCompraAdapter.this.listener != null) {
					// The voucher is looked up by the holder's adapter position at the moment of
					// the tap, so the callback gets the item the row shows now.
					BonoCompraAdapter.this.listener.onBonoSelected(bonos.get(getAdapterPosition()));
				}
		}
		
	}

	public void setOnBonoClickListener(BonoCompraAdapter.OnBonoClickListener listener) {
		this.listener = listener;
	}
	
	

	public BonoCompraAdapter(Context context, List<VoucherAmount> bonos) {
		
		this.bonos = bonos;
		
	}

	

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int posicion) {
		
		BonoCompraViewHolder bonoCompra = (BonoCompraViewHolder) holder;
		VoucherAmount bono = this.bonos.get(posicion);
		
	// The name view is written only for a non-null name, and only if the layout provides that
	// view.
	if ( bono.name != null){
			
			if (bonoCompra.nombreBono != null) bonoCompra.nombreBono.setText(bono.name);
			
		}
		
		// Description, expiry and session lines are hidden with GONE rather than emptied, so the
		// row collapses when a value is absent. Each branch sets visibility both ways because
		// holders are reused for other vouchers.
		if ( bono.description != null){
					
					bonoCompra.descripcion.setText(bono.description);
					bonoCompra.descripcion.setVisibility(View.VISIBLE);
					
		}
		 else bonoCompra.descripcion.setVisibility(View.GONE);	
		
		// Up to 90 days the text gives the day count. Beyond that it gives the calendar date
		// reached by adding expiryDays to today. For example, 30 gives "caduca tras 30 dias",
		// while 120 shows the date 120 days from now.
		if ( bono.expiryDays != 0){
			
			String frase = "Este bono caduca tras " + bono.expiryDays + " dias";
			
			if (bono.expiryDays>90)
			{
				Calendar calNew = Calendar.getInstance();
				calNew.setTime(new Date());
				calNew.add(Calendar.DATE, bono.expiryDays);
				
				frase =  "Este bono caducará el " + dateFormat.format(calNew.getTime());
				
			}
			
			bonoCompra.caducaBono.setText(frase);
			bonoCompra.caducaBono.setVisibility(View.VISIBLE);
					
		}
		 else bonoCompra.caducaBono.setVisibility(View.GONE);		
		
		if ( bono.sessionsTotal != 0){
			
			// A total of 1 uses the singular "sesión". For example, 10 renders as "Este bono es de
			// 10 sesiones".
			if (bonoCompra.sesiones != null) bonoCompra.sesiones.setText("Este bono es de " + formatNumber(bono.sessionsTotal) + (bono.sessionsTotal > 1? " sesiones" : " sesión"));	
			bonoCompra.sesiones.setVisibility(View.VISIBLE);
		
		}
		 else bonoCompra.sesiones.setVisibility(View.GONE);
		
		// The price line is always written, for example 25.0 gives "25 €" and 12.5 gives "12.5 €".
		if (bonoCompra.precio != null) bonoCompra.precio.setText(formatNumber(bono.amount) + " €");
		
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		View bonoCompraView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_bonos_compra, parent, false);
		
		// Colours are applied once, when the row is inflated, so a config change only reaches rows
		// created after it.
		bonoCompraView.findViewById(R.id.rl_compra_bono).setBackgroundColor(AppState.config.getNavigationColor());
		((TextView) bonoCompraView.findViewById(R.id.nombreBonoTV)).setTextColor(AppState.config.getNavigationTextColor());
		((TextView) bonoCompraView.findViewById(R.id.descripcionTV)).setTextColor(AppState.config.getNavigationTextColor());
		((TextView) bonoCompraView.findViewById(R.id.caducaBonoTV)).setTextColor(AppState.config.getNavigationTextColor());
		((TextView) bonoCompraView.findViewById(R.id.precioTV)).setTextColor(AppState.config.getNavigationTextColor());
		((TextView) bonoCompraView.findViewById(R.id.sesionesTV)).setTextColor(AppState.config.getNavigationTextColor());
		
		return new BonoCompraViewHolder(bonoCompraView);
	}
	
	/**
	 * A value equal to its long cast prints as an integer. Any other value prints in the double's
	 * default string form, so 3.0 gives "3" and 3.25 gives "3.25".
	 */
	public String formatNumber (double number)
	{
		if (number == (long) number)
		    return String.format("%d",(long)number);
		else
		    return String.format("%s",number);
			
	}

	
	
	@Override
	public int getItemCount() {
		
		// The row count is exactly the list size, with no header or footer rows.
		return this.bonos.size();
	}

}
