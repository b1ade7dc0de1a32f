/*
 * Shows one row per time slot with the slot's start time and its number of free zones, styled from
 * the global colour config. A tap opens the zone list for that slot, along with the activity and
 * centre given to the constructor. The time text comes from parsing each slot's title as a
 * date-time. The formatters are instance fields shared by every bind, and SimpleDateFormat keeps
 * mutable state, so binding must stay on one thread.
 */
package reservations.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.booking2.Menu2;
import app.booking3.ZoneListFragment;
import app.config.AppState;
import app.config.ImageUtils;

import com.psapp_pbenicassim.R;
import com.alralia.activity.NuevaReserva;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Menu2> slots;
    private final Context context;


    private int    activityId;
    private int    installationId;
    private String activityName;
    private String centreName;

    /**
     * All five formatters use the default locale, so day and month names follow the device
     * language.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat        = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat      = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat       = new SimpleDateFormat("HH:mm");


    public ScheduleAdapter(Context context, List<Menu2> slots, int activityId, String activityName, int installationId, String centreName) {
        this.slots   = slots;
        this.context = context;

        this.activityId = activityId;
        this.activityName = activityName;
        this.installationId = installationId;
        this.centreName = centreName;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Menu2 item           = this.slots.get(position);
        TimeSlotViewHolder h = (TimeSlotViewHolder)holder;

        Date date = null;

        try{
            // Replacing T turns a yyyy-MM-ddTHH:mm:ss title into this pattern; a failed parse is
            // only printed and leaves date null.
            date = dateTimeFormat.parse(item.title.replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String finalDate = dayFormat.format(date).substring(0, 1).toUpperCase() + dayFormat.format(date).substring(1) + " " + context.getString(R.string.de)
                + " " + monthFormat.format(date).substring(0, 1).toUpperCase() + monthFormat.format(date).substring(1);
        if(Integer.parseInt(dayOfMonthFormat.format(date)) < 10)
            finalDate.replace("0", "");


        // Only hours and minutes are shown: a title ending in T18:30:00 displays 18:30.
        String time = timeFormat.format(date);

        h.timeView.setText(time);
        // The count is the size of the slot's sections list, the same list ZoneAdapter shows one
        // row per entry for.
        h.freeZonesView.setText(context.getString(R.string.ZonasLibres) + ": " + item.sections.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tiempo_reservas, parent, false);
        return new TimeSlotViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.slots.size();
    }


    public class TimeSlotViewHolder extends RecyclerView.ViewHolder {

        protected TextView timeView;
        protected TextView freeZonesView;

        public TimeSlotViewHolder(View view) {
            super(view);
            this.timeView     = view.findViewById(R.id.fechaInicio);
            this.freeZonesView = view.findViewById(R.id.zonasLibres);

            // Colours come from AppState.config when each holder is created and are not reapplied
            // on bind, so a config change reaches only holders created afterwards.
            view.setBackgroundColor(AppState.config.getBackgroundColor());
            this.timeView.setTextColor(AppState.config.getTextColor());
            this.freeZonesView.setTextColor(AppState.config.getTextColor());

            ImageView arrow = view.findViewById(R.id.flecha);
            // The arrow drawable is loaded once per holder, not on every bind.
            arrow.setImageDrawable(ImageUtils.loadDrawableById(118, view.getResources(), view.getContext()));
            view.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // Passes the whole slot plus the activity and centre given to the constructor.
            ZoneListFragment fragment = ZoneListFragment.newInstance(slots.get(this.getAdapterPosition()), activityName, activityId, installationId, centreName);
            ((NuevaReserva)context).pushFragment(fragment);
        }
    }
}
