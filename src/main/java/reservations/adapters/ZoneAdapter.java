/*
 * Lists the zones of a single time slot by title. A tap builds a Booking from the chosen zone, the
 * slot and the activity and centre details, then pushes a booking-detail fragment with it and the
 * installation id. The context must be a NuevaReserva for that push.
 */
package reservations.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.booking2.Booking;
import app.booking2.Menu2;
import app.booking3.BookingDetailFragment;
import app.config.AppState;

import com.psapp_pbenicassim.R;
import com.alralia.activity.NuevaReserva;

public class ZoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Menu2  slot;
    private       String activityName;
    private       int    activityId;
    private       Context context;
    private       int    installationId;
    private       String centreName;

    public ZoneAdapter(Context context, Menu2 slot, int activityId, String activityName, int installationId, String centreName) {
        this.slot      = slot;
        this.context   = context;
        this.activityName = activityName;
        this.activityId = activityId;
        this.installationId = installationId;
        this.centreName = centreName;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Menu2.Section item         = this.slot.sections.get(position);
        ZoneViewHolder h       = (ZoneViewHolder)holder;
        h.nameView.setText(item.title);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_zonas, parent, false);
        // Row background and text colour are set here from AppState.config, and the holder
        // constructor sets the same text colour again from the same source, so they agree.
        view.setBackgroundColor(AppState.config.getBackgroundColor());
        TextView zonaTV = view.findViewById(R.id.zona);
        zonaTV.setTextColor(AppState.config.getTextColor());
        return new ZoneViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count follows the slot's sections list directly, so binding and clicks share its
        // indices.
        return this.slot.sections.size();
    }


    public class ZoneViewHolder extends RecyclerView.ViewHolder {

        protected TextView nameView;

        public ZoneViewHolder(View view) {
            super(view);
            this.nameView      = view.findViewById(R.id.zona);

            nameView.setTextColor(AppState.config.getTextColor());
            view.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // Looked up at the holder's adapter position at tap time, so it matches the row's
            // current place in the list.
            Menu2.Section zone = slot.sections.get(this.getAdapterPosition());

            Booking reservation = new Booking();
            // Fields are filled by this mapping, not by name: the zone id goes into zoneId, the
            // activity name into subtitle, activityId into id, the slot title into time and the
            // centre name into date. Readers of this Booking have to use the same mapping.
            reservation.zoneId = zone.id;
            // The zone's title becomes the booking title.
            reservation.title = zone.title;
            reservation.subtitle = activityName;
            reservation.id = activityId;
            reservation.time = slot.title;
            reservation.date = centreName;

            // The installation id travels beside the booking as a separate argument rather than
            // inside it.
            BookingDetailFragment fragment = BookingDetailFragment.newInstance(reservation, installationId);

            ((NuevaReserva)context).pushFragment(fragment);
        }
    }
}
