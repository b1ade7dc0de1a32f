/*
 * Backs a list view of Facility entries, one row per facility, showing its name in white text.
 * Each row's click handler compares the chosen facility with the installation id in
 * AppState.config. If they differ, it saves a fresh AppConfig before handing the facility to the
 * listener, so the selection sees a reset configuration.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.psapp_pbenicassim.R;

import app.booking.AppConfig;
import app.booking.Facility;
import app.config.AppState;

import java.util.List;

public class CentroAdapter extends BaseAdapter {

	public interface OnCentroSelectedListener {
		void onCentroSelected(Facility centro);
	}
	
	private final List<Facility> centros;
	private OnCentroSelectedListener listener;

	/**
	 * Taken from the Activity in the constructor, so the context passed there must be an Activity
	 * or the cast fails.
	 */
	public LayoutInflater inflater;

	public CentroAdapter(Context context, List<Facility> centros) {
		
		this.centros = centros;
		inflater = ((Activity) context).getLayoutInflater();
	}

	static class CentroViewHolder {
		TextView label;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final Facility centro = centros.get(position);
		
		CentroViewHolder holder;

		// View-holder reuse: a new row is inflated and its label is cached in the view's tag,
		// while a recycled row reads the holder back from that tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_centros, parent, false);
			holder = new CentroViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.textoView);
			convertView.setTag(holder);
		} else {
			holder = (CentroViewHolder) convertView.getTag();
		}

		// The click listener is attached again on every getView, so a recycled row always reports
		// its current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Facility centro = centros.get(position);
				
				// Switching to another installation resets the stored configuration
				if (centro.facilityId != AppState.config.getInstallationId())
				{
					AppState.saveConfig(new AppConfig());
					
				}
				
				// setOnCentroSelectedListener must be called before any row is tapped, because
				// this call does not check for null.
				listener.onCentroSelected(centro);
			}
		});


		holder.label.setText(centro.facilityName);
		holder.label.setTextColor(Color.parseColor("#FFFFFF"));

		return convertView;
	}

	public void setOnCentroSelectedListener(OnCentroSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return centros.size();
	}

	@Override
	public Object getItem(int position) {
		return centros.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id changes whenever items are inserted or removed before
		// it.
		return position;
	}
}
