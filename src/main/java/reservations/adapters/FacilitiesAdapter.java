/*
 * Shows facilities as rows with a name and an image. A tap opens the possible-reservations
 * fragment for that facility, using the sport id, sport name and date fixed at construction. Rows
 * come from filteredFacilities, which starts as the same list object as facilities, and nothing
 * here reassigns it, so both fields name one list.
 */
package reservations.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.booking2.Facility;
import app.booking3.PossibleReservationsFragment;
import app.config.ImageUtils;

import com.psapp_pbenicassim.R;
import com.alralia.activity.NuevaReserva;

import java.util.List;

public class FacilitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Facility> facilities;
    /**
     * Count, binding and clicks all read this field, so whatever it holds must stay consistent
     * across all three.
     */
    private List<Facility> filteredFacilities;
    private final Context       context;

    private String selectedDate;
    private int    selectedSportId;
    private String selectedSportName;

    public FacilitiesAdapter(Context context, List<Facility> facilities, String selectedDate, int selectedSportId, String selectedSportName) {
        this.facilities   = facilities;
        this.filteredFacilities = facilities;
        this.context      = context;
        this.selectedDate = selectedDate;
        this.selectedSportId = selectedSportId;
        this.selectedSportName = selectedSportName;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Facility item          = this.filteredFacilities.get(position);
        FacilityViewHolder h = (FacilityViewHolder)holder;

        h.titleView.setText(item.getName());

        // With no image name the row gets the drawable ImageUtils returns for id 0, so a recycled
        // row never keeps an earlier facility's picture.
        if(!TextUtils.isEmpty(item.getImage())){
            h.imageView.setImageBitmap(item.getImageBitmap());
        } else {
            h.imageView.setImageDrawable(ImageUtils.loadDrawableById(0, context.getResources(),context));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_instalaciones, parent, false);
        return new FacilityViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.filteredFacilities.size();
    }


    public class FacilityViewHolder extends RecyclerView.ViewHolder {

        protected TextView    titleView;
        protected ImageView   imageView;
        protected FrameLayout borderView;

        public FacilityViewHolder(View view) {
            super(view);
            this.titleView  = view.findViewById(R.id.TV_instalacion);
            this.imageView  = view.findViewById(R.id.IV_imagenCentro);
            this.borderView = view.findViewById(R.id.FL_borderInstal);

            view.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // Both the facility id and name are read at the holder's current adapter position at
            // tap time; arguments go as sport name, sport id, date, facility id, facility name.
            PossibleReservationsFragment fragment = PossibleReservationsFragment.newInstance(selectedSportName, selectedSportId, selectedDate, filteredFacilities.get(this.getAdapterPosition()).id, filteredFacilities.get(this.getAdapterPosition()).name);
            ((NuevaReserva)context).pushFragment(fragment);
        }
    }
}
