/*
 * Binds BookingSlot items to list rows for collective activities: name, time range, zone, trainer,
 * occupancy, reservation marker, spot and a row of intensity icons. For each slot getView reuses a
 * recycled row through its tag holder, picks colours from a fixed resource colour or from
 * AppState.config, and starts image loads through PhotoLoader and ThumbnailLoader. It then
 * rebuilds the intensity icons. Rows react to taps only while AppState.userProfile is set; a tap
 * hands the row's slot to the listener given to setOnActivityClickListener. The app version,
 * parsed once in the constructor, gates one branch of the intensity display.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.psapp_pbenicassim.R;

import app.booking.BookingSlot;
import app.config.AppState;
import app.config.ImageUtils;
import app.net.PhotoLoader;
import app.net.ThumbnailLoader;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CollectiveActivitiesAdapter extends BaseAdapter {

    public LayoutInflater inflater;

    public PhotoLoader photoLoader;
    public ThumbnailLoader thumbnailLoader;
    public Typeface iconTypeface;
    /**
     * Parsed from the package versionName in the constructor; 0 when parsing fails.
     */
    public float appVersion;

    private final List<BookingSlot> items;
    private final Context context;

    /**
     * Read when a row is tapped, not when it is bound, so a listener set after the rows are drawn
     * still gets the taps.
     */
    private OnActivityClickListener listener;

    public CollectiveActivitiesAdapter(Context context, List<BookingSlot> items) {
        this.context = context;
        this.items = items;
        // The context must be an Activity, as it is cast to get the layout inflater.
        inflater = ((Activity) context).getLayoutInflater();
        photoLoader = new PhotoLoader(context);
        thumbnailLoader = new ThumbnailLoader(context);
        // Icon font from assets; its glyphs are used for the waitlist mark in the occupancy text
        // and for the intensity icons.
        iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fa-solid-900.ttf");

        try {
            // versionName is parsed as a float: a name such as 7.3 gives 7.3f, while one with two
            // dots, such as 1.2.3, throws and leaves appVersion at 0.
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            appVersion = Float.parseFloat(pInfo.versionName);
        } catch (Exception e) {
            appVersion = 0;
        }
    }

    /**
     * Returns the five characters starting at index 11, which for text laid out as yyyy-MM-dd
     * HH:mm:ss is the HH:mm part; a string shorter than 16 characters throws
     * StringIndexOutOfBoundsException.
     */
    private String formatTime(String dateTime) {
        return dateTime.substring(11).substring(0, 5);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ActivityViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.adapter_actividades_colectivas, parent, false);
            holder = new ActivityViewHolder();
            holder.rootLayout = view.findViewById(R.id.mainVH);
            holder.progressBar = view.findViewById(R.id.pb1);
            holder.nameView = view.findViewById(R.id.nombre);
            holder.imageView = view.findViewById(R.id.imagen);
            holder.markerView = view.findViewById(R.id.marcador);
            holder.timeView = view.findViewById(R.id.hora);
            holder.roomView = view.findViewById(R.id.sala);
            holder.placeView = view.findViewById(R.id.plaza);
            holder.bookableView = view.findViewById(R.id.puedeReservar);
            holder.occupancyView = view.findViewById(R.id.ocupacionTV);
            holder.monitorView = view.findViewById(R.id.monitor);
            holder.monitorImageView = view.findViewById(R.id.monitorImagen);
            holder.intensityLayout = view.findViewById(R.id.intensidadContenedor);
            view.setTag(holder);
        } else {
            holder = (ActivityViewHolder) view.getTag();
        }

        BookingSlot slot = items.get(position);

        int installationId = AppState.installationId;

        // For these four installation ids the text colours, except the spot view's, come from the
        // letraNavigation colour resource and the row background is left as it is. Every other
        // installation takes colours from AppState.config and gets a frame drawable tinted by the
        // slot colour.
        if (installationId == 5212 || installationId == 9242 || installationId == 9212 || installationId == 5242) {
            holder.timeView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.roomView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.nameView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.occupancyView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.monitorView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
        } else {
            holder.nameView.setTextColor(AppState.config.getTitleColor());
            holder.timeView.setTextColor(AppState.config.getTextColor());
            holder.roomView.setTextColor(AppState.config.getTextColor());
            holder.placeView.setTextColor(AppState.config.getTextColor());
            holder.occupancyView.setTextColor(AppState.config.getTextColor());
            holder.monitorView.setTextColor(AppState.config.getTextColor());

            Drawable drawable = context.getResources().getDrawable(R.drawable.marco_transparente_aacc);
            // MULTIPLY scales the frame's colours by slot.color and keeps its transparent parts
            // transparent.
            drawable.setColorFilter(slot.color, PorterDuff.Mode.MULTIPLY);
            holder.rootLayout.setBackground(drawable);
        }

        holder.nameView.setText(slot.name);

        String startTime = formatTime(slot.startTime);

        // The end time is appended only when present, giving for example 09:30-10:15; otherwise
        // only the start time shows.
        if (slot.endTime != null && !slot.endTime.equals("")) {
            startTime += "-" + formatTime(slot.endTime);
        }

        holder.timeView.setText(startTime);
        holder.roomView.setText(slot.zoneName);

        holder.occupancyView.setTypeface(iconTypeface);
        // Without a waitlist the text is reservations/capacity. With one, reservations beyond
        // capacity are counted after the icon-font glyph: capacity 10 and 13 reservations give
        // 10/10 with 3 waiting, while 8 reservations give 8/10 with 0 waiting.
        if (!slot.allowsWaitlist) {
            holder.occupancyView.setText(slot.reservationsMade + "/" + slot.capacity);
        } else {
            if (slot.reservationsMade <= slot.capacity) {
                holder.occupancyView.setText(slot.reservationsMade + "/" + slot.capacity + " (0 \uf017)");
            } else {
                holder.occupancyView.setText(slot.capacity + "/" + slot.capacity + " (" + (slot.reservationsMade - slot.capacity) + " \uf017)");
            }
        }

        holder.monitorView.setText(slot.trainerName);

        // Hidden for a slot without capacity and shown again for one with it, so a recycled row
        // does not stay hidden.
        if (slot.capacity <= 0) {
            holder.occupancyView.setVisibility(View.INVISIBLE);
        } else {
            holder.occupancyView.setVisibility(View.VISIBLE);
        }

        // Passes the trainer id, installation id, target view and the current time formatted as
        // yyyy/MM/dd HH:mm:ss to the thumbnail loader; without a trainer image the view is hidden.
        if (slot.trainerHasImage) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String currentDateTimeString = sdf.format(new Date());
            thumbnailLoader.loadStaffImage(slot.trainerId, slot.installationId, holder.monitorImageView, currentDateTimeString );
        } else {
            holder.monitorImageView.setVisibility(View.INVISIBLE);
        }

        if (slot.hasImage) {
            // The progress bar goes to the loader along with the image view, and the slot's
            // imageModifiedDate is passed through to it.
            photoLoader.loadImage(slot.imageId, slot.installationId, holder.imageView, holder.progressBar, slot.imageModifiedDate, 0);
        } else {
            holder.imageView.setVisibility(View.INVISIBLE);
        }

        // Applies only to slots the person has reserved. One drawable is shown when
        // waitlistPosition is above 0 and another otherwise, and the spot name is shown in the
        // slot colour when one is set.
        if (slot.reservedByPerson) {
            if (slot.waitlistPosition > 0) {
                holder.markerView.setImageDrawable(ImageUtils.loadDrawableById(129, parent.getResources(), context));
            } else {
                holder.markerView.setImageDrawable(ImageUtils.loadDrawableById(119, parent.getResources(), context));
            }

            holder.markerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.markerView.setVisibility(View.VISIBLE);

            if (slot.spotName != null && !slot.spotName.equals("") && slot.spotName.length() > 0) {
                holder.placeView.setVisibility(View.VISIBLE);
                holder.placeView.setText("Plaza: " + slot.spotName);
                holder.placeView.setTextColor(slot.color);
            } else {
                holder.placeView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.markerView.setVisibility(View.INVISIBLE);
            holder.placeView.setVisibility(View.INVISIBLE);
        }

        // The bookable indicator is visible only when a user profile exists, the slot has a
        // reservationReason and the person has not reserved it; every other combination hides it.
        if ((AppState.userProfile != null && slot.reservationReason == null) || AppState.userProfile == null || slot.reservedByPerson) {
            holder.bookableView.setVisibility(View.INVISIBLE);
        } else {
            holder.bookableView.setVisibility(View.VISIBLE);
        }

        // Cleared first because the layout belongs to a recycled row and would otherwise keep the
        // icons of the slot bound earlier.
        holder.intensityLayout.removeAllViews();

        // Adds one icon for each level from totalIntensity down to 1. Levels up to intensity use
        // iconColor and the rest use iconColor at alpha 125. With totalIntensity 5 and intensity 3
        // the row gets two faded icons, then three full ones. If only intensity is above 0 and
        // totalIntensity is 0, the loop adds nothing.
        if ((appVersion >= 7.3 && slot.intensity > 0) || slot.totalIntensity > 0) {
            for (int i = slot.totalIntensity; i > 0; i--) {
                TextView iconTextView = new TextView(context);
                iconTextView.setTypeface(iconTypeface);

                String intensityIcon = "";

                // An icon name not listed here leaves the text as a single space.
                switch (slot.icon) {
                    case "fas fa-bicycle":
                        intensityIcon = "\uf206";
                        break;
                    case "fas fa-weight":
                        intensityIcon = "\uf496";
                        break;
                    case "fas fa-dumbbell":
                        intensityIcon = "\uf44b";
                        break;
                    case "fas fa-skull-crossbones":
                        intensityIcon = "\uf714";
                        break;
                    case "fas fa-skull":
                        intensityIcon = "\uf54c";
                        break;
                    case "fas fa-fire":
                        intensityIcon = "\uf06d";
                        break;
                }
                iconTextView.setText(intensityIcon + " ");
                if (slot.intensity >= i) {
                    iconTextView.setTextColor(slot.iconColor);
                } else {
                    iconTextView.setTextColor(ColorUtils.setAlphaComponent(slot.iconColor, 125));
                }

                holder.intensityLayout.addView(iconTextView);
            }
        }

        if (AppState.userProfile != null) {
            // The listener captures the slot bound here and passes it on only if a listener is set
            // at tap time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onActivityClick(slot);
                    }
                }
            });
        }

        // These config flags are checked last, so they override any visibility set earlier in this
        // method.
        if (AppState.config.isMonitorHidden()) {
            holder.monitorView.setVisibility(View.INVISIBLE);
        }

        if (AppState.config.isOccupancyHidden()) {
            holder.occupancyView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public void setOnActivityClickListener(OnActivityClickListener l) {
        this.listener = l;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    static class ActivityViewHolder {

        TextView nameView;
        TextView timeView;
        TextView roomView;
        TextView occupancyView;
        TextView placeView;
        TextView monitorView;

        LinearLayout intensityLayout;

        RelativeLayout rootLayout;

        ImageView imageView;
        ImageView markerView;
        ImageView monitorImageView;

        ProgressBar progressBar;

        View bookableView;
    }

    /**
     * Receives the BookingSlot of a tapped row.
     */
    public interface OnActivityClickListener {
        void onActivityClick(BookingSlot slot);
    }
}
