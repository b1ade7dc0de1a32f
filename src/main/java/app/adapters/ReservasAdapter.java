/*
 * Lists the user's reservations as RecyclerView rows and forwards a tapped reservation to an
 * OnReservaClickListener. Binding parses each reservation's start date-time and builds a
 * spelled-out day-and-month label joined with "de". It then shows the zone, the activity with its
 * start hour, and a pending-payment marker for unconfirmed reservations. Colours from
 * AppState.config are applied again on every bind. The arrow drawable is set once, when a row view
 * is inflated.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.config.AppState;
import app.config.ImageUtils;

import booking.model.Reservation;

public class ReservasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Reservations in display order; a row position is used directly as an index here.
     */
    private final List<Reservation> items;
    private final Context context;
    private OnReservaClickListener listener;
    /**
     * Parses start times; the formats below render the parsed Date as weekday, month, day and hour
     * text in the device's default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateLabel = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthLabel = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthLabel = new SimpleDateFormat("dd");
    SimpleDateFormat hourLabel = new SimpleDateFormat("HH:mm");
    public ReservasAdapter(Context context, List<Reservation> items) {
        this.items = items;
        this.context = context;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Reservation item = items.get(position);
        ReservaHolder reservaHolder = (ReservaHolder) holder;
        Date startDate = null;
        try {
            // The "T" separator becomes a space to match dateFormat. If parsing throws, startDate
            // stays null, and every later use of it below checks for that.
            startDate = dateFormat.parse(item.getStartDateTime().replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String fechaInicio;
        // Day and month names can come back lowercase from the locale, so the first letter of each
        // is uppercased separately. A start time that could not be parsed leaves the date empty
        // and the hour out.
        fechaInicio = startDate == null ? "" : dateLabel.format(startDate).substring(0, 1).toUpperCase()
                + dateLabel.format(startDate).substring(1)
                + " de "
                + monthLabel.format(startDate).substring(0, 1).toUpperCase()
                + monthLabel.format(startDate).substring(1);

        // Single-digit days lose their leading zero
        if (startDate != null && Integer.parseInt(dayOfMonthLabel.format(startDate)) < 10) {
            fechaInicio = fechaInicio.replace("0", "");
        }

        reservaHolder.startView.setText(fechaInicio);
        reservaHolder.infoReservas.setText(item.getZone());
        // With a parsed start the line reads the activity, " - ", the R.string.hora text and the
        // hour: activity "Padel" at 18:30 shows "Padel - " followed by that text and ": 18:30".
        // With no parsed start only the activity name appears.
        reservaHolder.descripcion.setText(item.getActivity() + (startDate == null ? "" : " - " + context.getString(R.string.hora) + ": " +hourLabel.format(startDate)));
        // Unconfirmed reservations show the pending-payment label and confirmed ones hide it with
        // GONE. Both branches are needed because a recycled row keeps the visibility of its
        // previous binding.
        if (!item.isConfirmed()) {
            reservaHolder.pendientePago.setVisibility(View.VISIBLE);
        } else {
            reservaHolder.pendientePago.setVisibility(View.GONE);
        }

        // Colours are set on each bind rather than once per view, so rows pick up the current
        // AppState.config values whenever they are bound again.
        reservaHolder.startView.setTextColor(AppState.config.getTextColor());
        reservaHolder.infoReservas.setTextColor(AppState.config.getTextColor());
        reservaHolder.descripcion.setTextColor(AppState.config.getTextColor());
        reservaHolder.startView.setBackgroundColor(AppState.config.getBackgroundColor());
        reservaHolder.infoReservas.setBackgroundColor(AppState.config.getBackgroundColor());
        reservaHolder.descripcion.setBackgroundColor(AppState.config.getBackgroundColor());
        // baseLayout is coloured as well so the row's container matches the background behind its
        // text views.
        reservaHolder.baseLayout.setBackgroundColor(AppState.config.getBackgroundColor());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_reservas, parent, false);

        // The arrow drawable is loaded once per inflated view and stays in place when the view is
        // recycled.
        Drawable flecha = ImageUtils.loadDrawableById(118, parent.getResources(), context);

        ((ImageView) view.findViewById(R.id.flecha)).setImageDrawable(flecha);
        return new ReservaHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnReservaClickListener listener) {
        this.listener = listener;
    }

    public interface OnReservaClickListener {
        void onReservaClick(Reservation reserva);
    }

    public class ReservaHolder extends RecyclerView.ViewHolder {
        protected TextView startView;
        protected TextView descripcion;
        protected TextView infoReservas;
        /**
         * Refers to the same flecha view whose drawable onCreateViewHolder sets.
         */
        protected ImageView ivImageItem;

        protected TextView pendientePago;
        protected RelativeLayout baseLayout;

        public ReservaHolder(View itemView) {
            super(itemView);
            startView = itemView.findViewById(R.id.fechaInicio);
            descripcion = itemView.findViewById(R.id.actividad);
            infoReservas = itemView.findViewById(R.id.zona);
            ivImageItem = itemView.findViewById(R.id.flecha);
            pendientePago = itemView.findViewById(R.id.TV_pendientePago);
            baseLayout=itemView.findViewById(R.id.RL_baseReservas);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reservation is looked up by the row's current position at click time, so
                    // the one passed is the reservation shown now.
                    listener.onReservaClick(items.get(getAdapterPosition()));
                }
            });
        }

    }


}
