/*
 * Lists activity groups as rows with a name, an optional image and an optional border colour. A
 * tap pushes an ActivitiesFragment for that group onto the host, and the context must be a
 * NuevaReserva for the cast to succeed.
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

import androidx.recyclerview.widget.RecyclerView;

import app.booking2.ActivityGroup;
import app.booking3.ActivitiesFragment;

import com.psapp_pbenicassim.R;
import com.alralia.activity.NuevaReserva;

import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; RecyclerView positions index straight into it for count, binding and
     * clicks, so changes need a notify call.
     */
    private final List<ActivityGroup> groups;
    private final Context             context;

    public GroupsAdapter(Context context, List<ActivityGroup> groups) {
        this.groups  = groups;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ActivityGroup item = this.groups.get(position);
        GroupViewHolder h  = (GroupViewHolder)holder;

        h.titleView.setText(item.getName());

        // The image and colour are set only when present. An empty value clears what the recycled
        // view showed before.
        if(!TextUtils.isEmpty(item.getImage()))
            h.imageView.setImageDrawable(new BitmapDrawable(context.getResources(), item.getImageBitmap()));
        else
            h.imageView.setImageDrawable(null);

        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name; any other non-empty value
        // throws during binding instead of clearing the border.
        if(!TextUtils.isEmpty(item.getColor()))
            h.borderView.setBackgroundColor(Color.parseColor(item.getColor()));
        else
            h.borderView.setBackground(null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_agrupaciones, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }


    public class GroupViewHolder extends RecyclerView.ViewHolder {

        protected TextView    titleView;
        protected FrameLayout borderView;
        protected ImageView   imageView;

        public GroupViewHolder(View view) {
            super(view);
            this.titleView  = view.findViewById(R.id.TV_agrupacion);
            this.borderView = view.findViewById(R.id.FL_border);
            this.imageView  = view.findViewById(R.id.IMG_agrupacion);

            // The click reads the group at the holder's adapter position when tapped, so it
            // follows moves made after the row was bound.
            view.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // The whole group object is passed on, not just its id or name.
            ActivitiesFragment fragment = ActivitiesFragment.newInstance(groups.get(this.getAdapterPosition()));
            ((NuevaReserva)context).pushFragment(fragment);
        }
    }
}
