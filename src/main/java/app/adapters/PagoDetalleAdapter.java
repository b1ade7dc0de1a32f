/*
 * Renders the detail of one payment (GroupDetails) as a RecyclerView with several row types: a
 * header with receipt number, date and code; one row per concept; an intermediate row; one row per
 * breakdown line; and a footer with totals and a print button. The caller supplies tipos, which
 * maps each position to a view type (0 header, 1 concept, 2 intermediate, 3 breakdown, 4 footer).
 * getItemViewType and onBindViewHolder both read that array, so its length and order must agree
 * with getItemCount and with the concept and breakdown indexing. The print button starts a
 * PdfDownloadTask, which fetches the receipt in the background and then offers it to a PDF viewer,
 * while the shared progress bar shows the download.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking.GroupDetails;
import app.booking.InfoLink;
import app.booking.TextEntry;
import app.config.AppState;
import app.net.ApiClient;

import java.io.File;

public class PagoDetalleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Header row for view type 0, holding the receipt number, date and code.
	 */
	public class ReciboViewHolder extends RecyclerView.ViewHolder {

		protected  TextView recibo;
		protected TextView fecha;
		protected TextView codigo;
		
		public ReciboViewHolder(View itemView) {
			
			super(itemView);
			
			recibo = (TextView)itemView.findViewById(R.id.recibo);
			fecha = (TextView)itemView.findViewById(R.id.fecha);
			codigo = (TextView)itemView.findViewById(R.id.codigo);
			
		}
		
	}
	

	/**
	 * Concept row for view type 1, holding the title and amount of one InfoLink.
	 */
	public class ConceptoViewHolder extends RecyclerView.ViewHolder {

		protected  TextView concepto;
		protected TextView base;
		
		public ConceptoViewHolder(View itemView) {
			
			super(itemView);
			
			concepto = (TextView)itemView.findViewById(R.id.concepto);
			base = (TextView)itemView.findViewById(R.id.base);
			
		}
	
	}

	
	/**
	 * Footer row for view type 4, holding the taxable base, VAT, total and the print button.
	 */
	public class FooterViewHolder extends RecyclerView.ViewHolder {

		protected  TextView baseImponible;
		protected TextView iva;
		protected TextView total;
		protected Button imprimir;
		
		public FooterViewHolder(View itemView) {
			
			super(itemView);
			
			baseImponible = (TextView)itemView.findViewById(R.id.baseimponible);
			iva = (TextView)itemView.findViewById(R.id.iva);
			total = (TextView)itemView.findViewById(R.id.total);
			imprimir = (Button)itemView.findViewById(R.id.imprimir);
			
		}
	
	}
	
	/**
	 * Holder for view type 2, the row placed between the concept rows and the breakdown rows.
	 */
	public class EntremedioViewHolder extends RecyclerView.ViewHolder {

		protected  TextView iva;
		protected TextView base;
		protected TextView importe;
		protected TextView subtotal;
		
		public EntremedioViewHolder(View itemView) {
			
			super(itemView);
			
			iva = (TextView)itemView.findViewById(R.id.iva);
			base = (TextView)itemView.findViewById(R.id.base);
			importe = (TextView)itemView.findViewById(R.id.importe);
			subtotal = (TextView)itemView.findViewById(R.id.subtotal);
			
		}
	
	}
	
	/**
	 * Breakdown row for view type 3, holding one TextEntry's title, base, VAT amount and subtotal.
	 */
	public class DesgloseViewHolder extends RecyclerView.ViewHolder {

		protected  TextView iva;
		protected TextView base;
		protected TextView importe;
		protected TextView subtotal;
		
		public DesgloseViewHolder(View itemView) {
			
			super(itemView);
			
			iva = (TextView)itemView.findViewById(R.id.iva);
			base = (TextView)itemView.findViewById(R.id.base);
			importe = (TextView)itemView.findViewById(R.id.importe);
			subtotal = (TextView)itemView.findViewById(R.id.subtotal);
			
		}
	
	}
	
	/**
	 * Source of all row content, fixed at construction.
	 */
	private final GroupDetails pagoDetalle;
	/**
	 * Per-position view types, where entry i is the type of row i. Its length must be at least
	 * getItemCount().
	 */
	int [] tipos;
	/**
	 * Computed once in the constructor. Breakdown rows subtract it from their position to find
	 * their entry.
	 */
	int offset;
	/**
	 * Shared spinner, shown when a download starts and hidden by PdfDownloadTask on every outcome.
	 */
	ProgressBar progressBar;
	
	/**
	 * Runs ApiClient.downloadPdf off the UI thread, expecting a local file path back.
	 * onPostExecute then runs on the UI thread and either opens the file or reports the failure.
	 */
	private class PdfDownloadTask extends AsyncTask<String, String, String> {

		private final Context context;
		/**
		 * Receipt number, passed to ApiClient.downloadPdf with every "/" removed, so "A/2/7"
		 * becomes "A27".
		 */
		private final String nombreRecibo;
		
		 PdfDownloadTask(Context context, String nombreRecibo) {
			 
			 this.context = context;
			 this.nombreRecibo = nombreRecibo;
			 
		 }
		

		@Override
		protected void onPostExecute(String result) {
			
			try
			{
				// A null or empty result counts as a failed download. Any other value is treated
				// as the path of the downloaded PDF.
				if (result!= null && !result.isEmpty())
				{
					 // The file is shared with other apps through a content URI from the
					 // FileProvider whose authority is the package name plus ".provider". The app
					 // must declare a provider with that authority, or getUriForFile throws and
					 // the catch below shows the error toast.
					 File file = new File(result);
		

					//Preparamos el objeto Intent
					Uri pdfFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
					String mimeType = "application/pdf";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(pdfFile, mimeType);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					// FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the content URI.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					progressBar.setVisibility(View.GONE);
					//Ejecutamos la actividad
					Intent chooser = Intent.createChooser(intent, "Abrir con");
					// The chooser always shows the app picker. If no app can open a PDF, the
					// ActivityNotFoundException is turned into a toast instead of a crash.
					try {
						context.startActivity(chooser);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(context,
								"No se encuentra en tu dispositivo ninguna aplicación que pueda leer PDF",
								Toast.LENGTH_SHORT).show();
					}
				}
				else
					{
					progressBar.setVisibility(View.GONE);
					Toast.makeText(context,
							"Ha ocurrido un error con la descarga",
							Toast.LENGTH_SHORT).show();
					}
			}
			catch (Exception ex)
			{
				// Any other exception while building or launching the intent also hides the
				// spinner and shows the generic download error.
				progressBar.setVisibility(View.GONE);
				Toast.makeText(context,
						"Ha ocurrido un error con la descarga",
						Toast.LENGTH_SHORT).show();
			}

			
		}
		
		@Override
		protected String doInBackground(String... urls) {
			
			// Only the first URL is used. The returned path goes unchanged to onPostExecute, which
			// checks it.
			return ApiClient.downloadPdf(urls[0], nombreRecibo.replace("/", "") , context);

			
		}
	}
	
	/**
	 * pagoDetalle must be non-null here, because its concepts list is read at once to compute
	 * offset.
	 */
	public PagoDetalleAdapter(GroupDetails pagoDetalle, int tipos[], ProgressBar progressBar)
	{
		
		this.pagoDetalle = pagoDetalle;
		this.tipos = tipos;
		// Index of the first breakdown row: concepts plus header plus intermediate footer. With 2
		// concepts, the header is at 0, concepts at 1–2, the intermediate footer at 3, and
		// breakdown rows start at 4.
		this.offset = this.pagoDetalle.concepts.size() + 1 /*cabecera*/ + 1 /*footerentremedio*/ + 0 /*conceptos*/;
		this.progressBar = progressBar;
		
	}





	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		ReciboViewHolder reciboHolder = null;
		ConceptoViewHolder conceptoHolder = null;
		FooterViewHolder  footerHolder = null;
		DesgloseViewHolder desgloseHolder = null;
		
		TextEntry concepto = null;
		InfoLink conceptoPago = null;
		
		// The row type comes from tipos, the same array getItemViewType reads, so the holder cast
		// in each case matches the holder onCreateViewHolder built for that type.
		int tipoFila = tipos[position];
		
		switch (tipoFila) {
		
		// Cabecera
		case 0: 
			
				reciboHolder = (ReciboViewHolder) holder; 
				
				reciboHolder.recibo.setText(pagoDetalle.number);
				reciboHolder.fecha.setText(pagoDetalle.date);
				reciboHolder.codigo.setText(pagoDetalle.code);
			
			break;
		
			// Concepto	
			
			case 1: 
				
				conceptoHolder = (ConceptoViewHolder) holder; 
				
				
				// Minus one skips the header, so concept rows map to concepts from index 0.
				conceptoPago = pagoDetalle.concepts.get(position - 1);
				
				conceptoHolder.concepto.setText(conceptoPago.title);
				// The amount is shown as given, without the euro sign the breakdown and footer
				// rows add.
				conceptoHolder.base.setText(conceptoPago.amount);

				break;
				
			// Desglose
			case 3: 
				
				desgloseHolder = (DesgloseViewHolder) holder; 
				
				
				// Breakdown rows are indexed from offset into breakdown.
				concepto = pagoDetalle.breakdown.get(position - offset);
				
				
				desgloseHolder.iva.setText(concepto.title);
				// Each money field gets a trailing "€", and the base column takes the entry's
				// subtitle.
				desgloseHolder.importe.setText(concepto.vatAmount + "€");
				desgloseHolder.base.setText(concepto.subtitle + "€");
				desgloseHolder.subtotal.setText(concepto.subtotal + "€");		
				
				break;
				
			//	Footer 
			case 4: 
				
				footerHolder = (FooterViewHolder) holder; 
				
				// Footer figures come from the payment itself, not from summing the breakdown
				// rows.
				footerHolder.iva.setText(pagoDetalle.vat + "€");
				footerHolder.baseImponible.setText(pagoDetalle.taxableBase + "€");
				footerHolder.total.setText(pagoDetalle.total + "€");
	
				//Clickable
				
				footerHolder.imprimir.setOnClickListener(new View.OnClickListener()
				{
				   @Override
				   public void onClick(View v)
				   {
					   // Shown before the task starts. PdfDownloadTask.onPostExecute hides it on
					   // success and on every failure path.
					   progressBar.setVisibility(View.VISIBLE);
					  // Receipt URL uses https, the url_apibase resource host, the receiptId and the
					  // current installation and person IDs.
					  String urlDescarga = "https://" + v.getContext().getString(R.string.url_apibase) + "/api/payment/receipt?receipt=" + pagoDetalle.receiptId + "&installationid=" + AppState.userProfile.installationId + "&personid=" + AppState.getActivePersonId();
					  
					  // Uses the holder's view context, so the task can start the viewer and show
					  // toasts from it. The receipt number becomes the name argument of the
					  // download.
					  PdfDownloadTask pdfTask = new PdfDownloadTask(holder.itemView.getContext(),pagoDetalle.number );
					  
					  // execute runs doInBackground with urlDescarga as urls[0].
					  pdfTask.execute(urlDescarga);
				   }
				});
	
				
				break;
		
		}
		
	}
	

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// Inflates one layout per view type and applies AppState.config colours once at inflation.
		// Title cells use the navigation colour as background with navigation text colour, while
		// value cells swap the two.
		switch (viewType) {
			case 0:
				View reciboView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cabecera_detalles_pago, parent, false);
				
				reciboView.findViewById(R.id.imageView1).setBackgroundColor(AppState.config.getNavigationColor());
				reciboView.findViewById(R.id.dia).setBackgroundColor(AppState.config.getNavigationColor());
				reciboView.findViewById(R.id.imageView2).setBackgroundColor(AppState.config.getNavigationColor());
				
				((TextView)  reciboView.findViewById(R.id.imageView1)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView) reciboView.findViewById(R.id.dia)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView) reciboView.findViewById(R.id.imageView2)).setTextColor(AppState.config.getNavigationTextColor());
				
				// Value cells invert the scheme, with navigation text colour as background and
				// navigation colour as text. For example, a dark navigation bar with white text
				// gives white cells with dark text.
				reciboView.findViewById(R.id.recibo).setBackgroundColor(AppState.config.getNavigationTextColor());
				reciboView.findViewById(R.id.fecha).setBackgroundColor(AppState.config.getNavigationTextColor());
				reciboView.findViewById(R.id.codigo).setBackgroundColor(AppState.config.getNavigationTextColor());
				
				((TextView)  reciboView.findViewById(R.id.recibo)).setTextColor(AppState.config.getNavigationColor());
				((TextView) reciboView.findViewById(R.id.fecha)).setTextColor(AppState.config.getNavigationColor());
				((TextView) reciboView.findViewById(R.id.codigo)).setTextColor(AppState.config.getNavigationColor());
				

				
				// The header layout also holds the concepto and base column titles, coloured like
				// the other header titles.
				reciboView.findViewById(R.id.concepto).setBackgroundColor(AppState.config.getNavigationColor());
				reciboView.findViewById(R.id.base).setBackgroundColor(AppState.config.getNavigationColor());

				((TextView)  reciboView.findViewById(R.id.concepto)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView)  reciboView.findViewById(R.id.base)).setTextColor(AppState.config.getNavigationTextColor());
				

				
				return new ReciboViewHolder(reciboView);
				
			case 1:
				View conceptoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_detalles_pagos_concepto, parent, false);
				conceptoView.findViewById(R.id.concepto).setBackgroundColor(AppState.config.getNavigationTextColor());
				conceptoView.findViewById(R.id.base).setBackgroundColor(AppState.config.getNavigationTextColor());
				((TextView)  conceptoView.findViewById(R.id.concepto)).setTextColor(AppState.config.getNavigationColor());
				((TextView)  conceptoView.findViewById(R.id.base)).setTextColor(AppState.config.getNavigationColor());

				return new ConceptoViewHolder(conceptoView);
				
			case 2:	
				View footerEntreView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_detallepago_entremedio, parent, false);
		
				footerEntreView.findViewById(R.id.imageView1).setBackgroundColor(AppState.config.getNavigationColor());
				footerEntreView.findViewById(R.id.baseimponible).setBackgroundColor(AppState.config.getNavigationColor());
				footerEntreView.findViewById(R.id.iva).setBackgroundColor(AppState.config.getNavigationColor());
				footerEntreView.findViewById(R.id.subtotal).setBackgroundColor(AppState.config.getNavigationColor());

				((TextView)  footerEntreView.findViewById(R.id.imageView1)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView) footerEntreView.findViewById(R.id.baseimponible)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView) footerEntreView.findViewById(R.id.iva)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView)  footerEntreView.findViewById(R.id.subtotal)).setTextColor(AppState.config.getNavigationTextColor());

				return new EntremedioViewHolder(footerEntreView);
				
			case 3:
				View desgloseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_detalles_pagos_desglose, parent, false);
	
				desgloseView.findViewById(R.id.iva).setBackgroundColor(AppState.config.getNavigationTextColor());
				desgloseView.findViewById(R.id.subtotal).setBackgroundColor(AppState.config.getNavigationTextColor());
				desgloseView.findViewById(R.id.base).setBackgroundColor(AppState.config.getNavigationTextColor());
				desgloseView.findViewById(R.id.importe).setBackgroundColor(AppState.config.getNavigationTextColor());
				
				((TextView)  desgloseView.findViewById(R.id.iva)).setTextColor(AppState.config.getNavigationColor());
				((TextView) desgloseView.findViewById(R.id.subtotal)).setTextColor(AppState.config.getNavigationColor());
				((TextView) desgloseView.findViewById(R.id.importe)).setTextColor(AppState.config.getNavigationColor());
				((TextView)  desgloseView.findViewById(R.id.base)).setTextColor(AppState.config.getNavigationColor());

				
				
				return new DesgloseViewHolder(desgloseView);						
				
				
		case 4:
				View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_detallepago, parent, false);
				
				footerView.findViewById(R.id.imageView1).setBackgroundColor(AppState.config.getNavigationColor());
				footerView.findViewById(R.id.baseimponible).setBackgroundColor(AppState.config.getNavigationColor());
				footerView.findViewById(R.id.iva).setBackgroundColor(AppState.config.getNavigationColor());
				footerView.findViewById(R.id.total).setBackgroundColor(AppState.config.getNavigationColor());
				
				((TextView)  footerView.findViewById(R.id.imageView1)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView) footerView.findViewById(R.id.baseimponible)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView) footerView.findViewById(R.id.iva)).setTextColor(AppState.config.getNavigationTextColor());
				((TextView)  footerView.findViewById(R.id.total)).setTextColor(AppState.config.getNavigationTextColor());
				
				// The print button takes the general background colour and is made visible
				// explicitly in this layout.
				footerView.findViewById(R.id.imprimir).setBackgroundColor(AppState.config.getBackgroundColor());
				((Button) footerView.findViewById(R.id.imprimir)).setTextColor(AppState.config.getNavigationTextColor());
				
				footerView.findViewById(R.id.imprimir).setVisibility(View.VISIBLE);
				
				return new PagoDetalleAdapter.FooterViewHolder(footerView);
	
				
		}
		
		// Reached only for a view type outside 0 to 4.
		return null;
	}

	
	@Override
	public int getItemCount() {
		
		// Total is breakdown + concepts + header + intermediate footer + footer. For example, 2
		// concepts and 3 breakdown lines give 8 rows.
		return (pagoDetalle != null? pagoDetalle.breakdown.size() + pagoDetalle.concepts.size() + 1 /*cabecera*/ 
									+ 1/*footerentremedio*/
									+ 1/*footer*/
				: 0);
	}

	@Override
	public int getItemViewType(int position) {
	    // Returns the caller-supplied type for each position, so tipos alone decides both which
	    // holder is created and how it is bound.
	    return tipos[position];
	}

}
