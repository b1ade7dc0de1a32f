/*
 * Lists Slot entries as family members, one row each with an icon and a label, and passes a tapped
 * Slot to an OnFamiliarClickListener. The listener can be given in the constructor or replaced
 * later through the setter. Binding picks the icon by comparing the slot's personId with the
 * logged-in person in AppState.userProfile. It also colours the row from AppState.config on every
 * bind.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking2.Slot;
import app.config.AppState;

import java.util.List;

public class FamiliarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


	public interface OnFamiliarClickListener {
		void onFamiliarSelected(Slot familiar);
	}

	
	/**
	 * Read by position in binding, in clicks and in getItemCount. The list reference is stored as
	 * passed.
	 */
	private final List<Slot> familiares;
	/**
	 * Used to load the icon drawables each time a row is bound.
	 */
	private final Context context;
	/**
	 * May be null, in which case taps are ignored.
	 */
	private OnFamiliarClickListener listener;
	
	public class FamiliarViewHolder extends RecyclerView.ViewHolder {
		
		protected RelativeLayout layout;
		protected ImageView icono;
		protected  TextView nombre;
		
		
		public FamiliarViewHolder(View itemView) {
			
			super(itemView);
		
			this.layout = (RelativeLayout) itemView.findViewById(R.id.RL_baseFamiliares);
			this.icono = (ImageView)itemView.findViewById(R.id.iconoFamiliar);
			this.nombre = (TextView)itemView.findViewById(R.id.nombreFamiliar);
			
			itemView.setOnClickListener(v -> onItemClicked(v));
			
		}
		
		private void onItemClicked(View view) {
			if (FamiliarAdapter.this.listener != null) {
				// The position is resolved at tap time, so the reported Slot matches the row's
				// current place in the list.
				FamiliarAdapter.this.listener.onFamiliarSelected(familiares.get(getAdapterPosition()));
			}
		}
		
		
	}
	
	public void setOnFamiliarClickListener(OnFamiliarClickListener listener) {
		this.listener = listener;
	}
	
	public FamiliarAdapter(Context context, List<Slot> familiares,
			OnFamiliarClickListener listener) {
		
	
		this.familiares = familiares;
		this.context = context;
		this.listener = listener;
			
	}

	

	/**
	 * NewApi is suppressed because Context.getDrawable is only reached inside the Lollipop check.
	 * UseCompatLoadingForDrawables covers the older Resources.getDrawable call.
	 */
	@SuppressLint({ "NewApi", "UseCompatLoadingForDrawables" })
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int posicion) {
		
		
		Slot slot = this.familiares.get(posicion);
		
		Drawable drawable = null;
		
		// From Lollipop, a negative person id gets the add badge, the logged-in person's own ID gets
		// the plain icon, and any other member gets the exclamation badge. Older versions always
		// show the plain icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (slot.personId < 0)
					drawable = this.context.getDrawable(R.drawable.person_crop_circle_badge_plus );
				else
				{
					drawable = this.context.getDrawable(R.drawable.person_crop_circle_badge_exclam );
					// This replaces the exclamation badge loaded just above. For example, a
					// personId of 42 that is not the user's shows the badge, while the user's own
					// id shows the plain person icon.
					if (slot.personId == AppState.userProfile.getPersonId())  drawable = this.context.getDrawable(R.drawable.person_crop_circle);
				}
		}else {
				drawable = this.context.getResources().getDrawable(R.drawable.person_crop_circle);
		}
		
		
		FamiliarViewHolder familiarHolder = (FamiliarViewHolder) holder; 
		
		familiarHolder.icono.setImageDrawable(drawable);
		familiarHolder.nombre.setText(slot.label);
		// Colours are set on every bind rather than at inflation, so each rebind picks up the
		// current AppState.config.
		familiarHolder.layout.setBackgroundColor(AppState.config.getBackgroundColor());
		familiarHolder.nombre.setTextColor(AppState.config.getNavigationTextColor());
	
	}

	

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		View familiaresView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_familiares, parent, false);
		
		return new FamiliarViewHolder(familiaresView);
	}
	
	

	@Override
	public int getItemCount() {
		
		return familiares.size();
	}

	
}
