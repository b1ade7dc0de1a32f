/*
 * Binds free activities to recycled rows showing a name, an optional image and an optional border
 * colour. A tap on a row becomes a fragment pushed onto the host screen. The context is cast to
 * NuevaReserva on each tap, so it must be that activity. Which fragment is pushed depends on the
 * global sidMode flag as read at tap time.
 */
package reservations.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.booking2.FreeActivity;
import app.booking3.ActivityFragment;
import app.booking3.PossibleReservationsFragment;
import app.config.AppState;

import com.psapp_pbenicassim.R;
import com.alralia.activity.NuevaReserva;

import java.util.List;

public class ActivitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, and indexed directly by RecyclerView positions, so edits to
     * it need a matching notify call.
     */
    private final List<FreeActivity> activities;
    private final Context             context;

    public ActivitiesAdapter(Context context, List<FreeActivity> activities) {
        this.activities = activities;
        this.context    = context;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        FreeActivity item       = this.activities.get(position);
        ActivityViewHolder h = (ActivityViewHolder)holder;

        h.titleView.setText(item.getName());

        // The image and colour are set only when present. An empty value clears whatever the
        // recycled view showed before.
        if(!TextUtils.isEmpty(item.getImage()))
            h.imageView.setImageDrawable(new BitmapDrawable(context.getResources(), item.getImageBitmap()));
        else
            h.imageView.setImageDrawable(null);

        // Color.parseColor takes forms such as #RRGGBB, #AARRGGBB or a colour name and throws
        // IllegalArgumentException for anything else, so such a value fails the bind.
        if(!TextUtils.isEmpty(item.getColorHex()))
            h.borderView.setBackgroundColor(Color.parseColor(item.getColorHex()));
        else
            h.borderView.setBackground(null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_actividades_libres, parent, false);
        return new ActivityViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }


    public class ActivityViewHolder extends RecyclerView.ViewHolder {

        protected ConstraintLayout container;
        protected TextView         titleView;
        protected FrameLayout      borderView;
        protected ImageView        imageView;

        public ActivityViewHolder(View view) {
            super(view);
            this.titleView  = view.findViewById(R.id.TV_actividad);
            this.container  = view.findViewById(R.id.LL_baseActividades);
            this.borderView = view.findViewById(R.id.FL_borderActiv);
            this.imageView  = view.findViewById(R.id.IMG_actividad);

            // The holder handles its own clicks, and the item is resolved when the tap happens
            // rather than when the row was bound.
            view.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // Read at tap time so the item matches the row's current place; RecyclerView reports
            // NO_POSITION (-1) while a data change is waiting for layout.
            FreeActivity selectedItem = ActivitiesAdapter.this.activities.get(this.getAdapterPosition());
            // With sidMode set the whole activity is handed over; otherwise only its name and id,
            // the global installation id and empty strings for the other two arguments.
            Fragment fragment = AppState.sidMode ? ActivityFragment.newInstance(selectedItem) : PossibleReservationsFragment.newInstance(selectedItem.getName(), selectedItem.getActivityId(), "", AppState.installationId, "");
            ((NuevaReserva)context).pushFragment(fragment);
        }
    }
}
