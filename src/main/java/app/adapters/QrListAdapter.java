/*
 * Lists QR passes, each row showing a name, a date line and a sessions line, and opens VerQR for
 * the row's code when its button is tapped. Binding first resets both lines to defaults, then lets
 * an expiry date and a positive session count fill them, and finally lets a dateTime overwrite
 * both with a day and a time. Dates arrive as strings in isoFormat's pattern and are reformatted
 * with the default locale.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;
import com.alralia.activity.QR.VerQR;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.booking.QrItem;

import app.config.AppState;
import app.config.ImageUtils;

public class QrListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<QrItem> qrItems;
    private final Context context;

    /**
     * All three use the device's default locale, so the month written by longDateFormat follows
     * the device language.
     */
    SimpleDateFormat longDateFormat = new SimpleDateFormat("dd MMMM yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public QrListAdapter(Context context, ArrayList<QrItem> qrItems) {
        this.context = context;
        this.qrItems = qrItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_qr_list, parent, false);
        return new QrViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final QrItem item = this.qrItems.get(position);
        final QrViewHolder qrViewHolder = (QrViewHolder)holder;

        qrViewHolder.nameView.setText(item.name);
        // Defaults are written before any check because holders are recycled and would otherwise
        // keep the previous row's text.
        qrViewHolder.dateView.setText(context.getString(R.string.sin_fecha_caducidad));
        qrViewHolder.sessionsView.setText("");

        // The literal string "null" is treated like an empty value. A string isoFormat cannot
        // parse is logged and leaves the no-expiry text in place.
        if(!TextUtils.isEmpty(item.endDate) && !item.endDate.equalsIgnoreCase("null")) {
            try {
                Date date = isoFormat.parse(item.endDate );
                qrViewHolder.dateView.setText(context.getString(R.string.valido_hasta) + " " + longDateFormat.format(date));
            } catch (Exception ex) {
                Log.e("QR", ex.toString());
            }
        }

        // When availableSessions is null or zero the sessions line stays empty; when it is
        // positive, totalSessions must be non-null, since its toString is called.
        if(item.availableSessions != null &&  item.availableSessions > 0) {
            String sesionesDisp = item.availableSessions.toString();
            String sesionesTot = item.totalSessions.toString();

            // Whole numbers drop the decimal part: 5.0 prints as "5" through %.0f, while 2.5 keeps
            // its toString form "2.5".
            if(item.availableSessions%1 == 0) {
                sesionesDisp = String.format("%.0f", item.availableSessions);
            }

            if(item.totalSessions%1 == 0) {
                sesionesTot = String.format("%.0f", item.totalSessions);
            }

            qrViewHolder.sessionsView.setText( context.getString(R.string.sesiones_disp) + " " + sesionesDisp + "/" + sesionesTot);
        }

        // A dated pass overrides both lines: the date line gets the day and the sessions line gets
        // the time, replacing any expiry or session text set above.
        if(!TextUtils.isEmpty(item.dateTime) && !item.dateTime.equalsIgnoreCase("null")) {
            try {
                Date date = isoFormat.parse(item.dateTime);
                qrViewHolder.dateView.setText(longDateFormat.format(date));
                qrViewHolder.sessionsView.setText(timeFormat.format(date));
            } catch (Exception ex) {
                Log.e("QR", ex.toString());
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.qrItems.size();
    }

    // Definición del ViewHolder
    public class QrViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView sessionsView;
        Button verButton;

        public QrViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.nombreQR);
            dateView = itemView.findViewById(R.id.fechaQR);
            sessionsView = itemView.findViewById(R.id.sesionesQR);
            verButton = itemView.findViewById(R.id.btnVerQR);

            itemView.findViewById(R.id.baseQRAdapter).setBackgroundColor(AppState.config.getPrimaryColor());

            nameView.setTextColor(AppState.config.getTextColor());
            dateView.setTextColor(AppState.config.getTextColor());
            sessionsView.setTextColor(AppState.config.getTextColor());

            verButton.setTextColor(AppState.config.getPrimaryColor());
            verButton.setBackgroundColor(AppState.config.getTextColor());

            // The drawable is tinted with the primary color and given explicit 60 by 60 bounds,
            // which setCompoundDrawables needs because it uses the drawable's current bounds.
            Drawable d = ImageUtils.loadDrawableById(122, context.getResources(), context);
            d.setColorFilter(AppState.config.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, 60,60);
            verButton.setCompoundDrawables(d, null,null, null);


            verButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    QrItem qrItem = qrItems.get(getAdapterPosition());
                    Intent i = new Intent(context, VerQR.class);
                    i.putExtra("QRItem", qrItem.qrCode);
                    i.putExtra("Nombre", qrItem.name);
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an
                    // Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });
        }
    }
}
