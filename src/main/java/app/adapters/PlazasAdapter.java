/*
 * Lays out seats as a grid of cells, sizing each cell from the screen width and the column count,
 * and reports taps on a cell to an optional OnPlazaClickListener. Seats with a name show that
 * name, an image loaded through PhotoLoader with the highlight value, and a block overlay when
 * reserved. Seats without a name keep their cell but hide it. The listener and highlight may be
 * changed after construction.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import java.util.List;

import app.net.PhotoLoader;

import booking.model.Seat;

import app.config.AppState;

public class PlazasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Seat> items;
    private final Context context;
    private OnPlazaClickListener listener;
    private final int columns;

    public PhotoLoader helper;

    /**
     * Passed to PhotoLoader.loadImage on every bind; being public, it can be changed and takes
     * effect on the next bind.
     */
    public int highlight;

    public interface OnPlazaClickListener {
        void onPlazaClick(Seat item);
    }

    public PlazasAdapter(Context context, List<Seat> items, int columns, int celdas, int highlight) {
        this.items = items;
        this.context = context;
        this.helper = new PhotoLoader(context);
        this.columns = columns;
        this.highlight = highlight;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_plazas, parent, false);
        return new PlazaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Seat item = this.items.get(position);
        PlazaViewHolder plazaCentroViewHolder = (PlazaViewHolder)holder;


        // The action bar height is read from the theme on each bind and the TypedArray is recycled
        // straight away.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        RelativeLayout.LayoutParams params;

        // Below six columns the width leaves room for two action-bar heights and the height is
        // screen width over columns, so cells are taller than wide. From six columns on, each cell
        // is a square of one sixth of the screen width. For example, with a 1080 px screen, a 168
        // px action bar and 4 columns the cell is (1080-336)/4 = 186 by 270; with 8 columns it is
        // 180 by 180. columns must be positive, since 0 would divide by zero.
        if(this.columns<6){
            params = new RelativeLayout.LayoutParams( (Resources.getSystem().getDisplayMetrics().widthPixels-actionBarSize*2) / this.columns, Resources.getSystem().getDisplayMetrics().widthPixels / this.columns);
        }else{
           params = new RelativeLayout.LayoutParams( Resources.getSystem().getDisplayMetrics().widthPixels / 6, Resources.getSystem().getDisplayMetrics().widthPixels / 6);
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


        plazaCentroViewHolder.container.setLayoutParams(params);

        if(item.getName()!=null){
            plazaCentroViewHolder.container.setVisibility(View.VISIBLE);
            plazaCentroViewHolder.name.setText(item.getName());
            // The image is the place type's; the row number is the string key.
            this.helper.loadImage(item.getTypeId(), this.highlight, plazaCentroViewHolder.image, plazaCentroViewHolder.progress, Integer.toString(item.getRow()), 1);
            if(item.isReserved()) {
                plazaCentroViewHolder.blockOverlay.setVisibility(View.VISIBLE);
            } else {
                plazaCentroViewHolder.blockOverlay.setVisibility(View.GONE);
            }
        }else{
            // INVISIBLE rather than GONE keeps the empty cell's space so the grid stays aligned.
            plazaCentroViewHolder.container.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnPlazaClickListener(OnPlazaClickListener listener) {
        this.listener = listener;
    }

    // Definición del ViewHolder
    public class PlazaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ProgressBar progress;
        protected ImageView image;
        protected TextView name;
        protected View blockOverlay;
        protected RelativeLayout container;

        public PlazaViewHolder(View itemView) {
            super(itemView);

            this.progress = itemView.findViewById(R.id.pb1);
            this.image = itemView.findViewById(R.id.imagen);
            this.name = itemView.findViewById(R.id.nombre);
            this.blockOverlay = itemView.findViewById(R.id.block);
            this.container = itemView.findViewById(R.id.rl1);

            this.name.setTextColor(AppState.config.getTextColor());

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() gives the position of the seat that was clicked.
            final Seat item = items.get(getAdapterPosition());
            if (listener != null) {
                listener.onPlazaClick(item);
            }
        }
    }
}
