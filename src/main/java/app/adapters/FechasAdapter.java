/*
 * Lists Menu2 time slots as RecyclerView rows, each showing the slot's start hour and how many
 * sections it holds, and hands a tapped slot to a FechasListener. Each slot's title carries its
 * start as a date-time string with a "T" separator, which is changed to a space so dateFormat can
 * parse it. Holders colour themselves from AppState.config and set the arrow image when they are
 * created. Binding only sets the two texts.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking2.Menu2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.config.AppState;
import app.config.ImageUtils;

public class FechasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Slots in display order; a row position is used directly as an index here.
     */
    private final List<Menu2> items;
    private final Context context;
    private FechasListener listener;
    /**
     * Parses slot titles; the formats below turn the parsed Date into weekday, month, day and hour
     * text using the device's default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateLabel = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthLabel = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthLabel = new SimpleDateFormat("dd");
    SimpleDateFormat hourLabel = new SimpleDateFormat("HH:mm");

    public FechasAdapter(Context context, List<Menu2> items) {
        this.items = items;
        this.context = context;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Menu2 item = items.get(position);
        TiempoHolder tiempoHolder = (TiempoHolder) holder;
        String fechaInicio;

        Date startDate = null;
        try {
            // The "T" between date and time is swapped for a space so the title matches
            // dateFormat's space-separated pattern.
            startDate = dateFormat.parse(item.title.replace("T"," "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds a long label of the form weekday, day, the R.string.de word and the month, with
        // the first letter of the weekday and the month uppercased separately.
        fechaInicio = dateLabel.format(startDate).substring(0, 1).toUpperCase()
                + dateLabel.format(startDate).substring(1)
                + " "
                + context.getString(R.string.de) + " "
                + monthLabel.format(startDate).substring(0, 1).toUpperCase()
                + monthLabel.format(startDate).substring(1);

        if (Integer.parseInt(dayOfMonthLabel.format(startDate)) < 10) {
            fechaInicio = fechaInicio.replace("0", "");
        }
        // The text finally shown is the start hour alone: a start of 18:30:00 shows "18:30".
        fechaInicio=hourLabel.format(startDate);
        tiempoHolder.startView.setText(fechaInicio);
        // The free-zone count is the number of sections in the slot, so a slot with three sections
        // shows the ZonasLibres string followed by ": 3".
        tiempoHolder.zonasLibre.setText(context.getString(R.string.ZonasLibres) +": "+ item.sections.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_tiempo_reservas, parent, false);

        return new TiempoHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(FechasListener listener) {
        this.listener = listener;
    }

    public interface FechasListener {
        void onTiempoClick(Menu2 fecha);
    }

    public class TiempoHolder extends RecyclerView.ViewHolder {
        protected TextView startView;
        protected TextView zonasLibre;

        /**
         * Colours and the arrow drawable are set here, once per holder, so binding does not repeat
         * them for recycled rows.
         */
        public TiempoHolder(View itemView) {
            super(itemView);
            startView = itemView.findViewById(R.id.fechaInicio);
            zonasLibre = itemView.findViewById(R.id.zonasLibres);

            itemView.setBackgroundColor(AppState.config.getBackgroundColor());
            startView.setTextColor(AppState.config.getTextColor());
            zonasLibre.setTextColor(AppState.config.getTextColor());
            ((ImageView) itemView.findViewById(R.id.flecha)).setImageDrawable(ImageUtils.loadDrawableById(118, itemView.getResources(), itemView.getContext()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The slot is looked up by the row's current position at click time, so the
                    // slot passed is the one shown now.
                    listener.onTiempoClick(items.get(getAdapterPosition()));
                }
            });
        }

    }


}
