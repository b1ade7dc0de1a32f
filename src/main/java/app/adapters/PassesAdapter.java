/*
 * Shows Voucher passes in a RecyclerView as foldable cards. Each card has a cover part and a
 * detail part that both show the name, expiry and session count; the detail part adds the
 * description. onBindViewHolder fills both parts, hides what the pass lacks, and builds a dialog
 * listing the pass's used sessions for the two view-uses buttons. Cards with a description fold
 * and unfold when tapped. expandedStates keeps the fold state per adapter position: the fold
 * callbacks write it and bind reads it back, so a re-bound card keeps its state.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking.SessionItem;
import app.booking.Voucher;
import app.config.AppState;

import worldline.com.foldablelayout.FoldableLayout;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Maps adapter position to fold state: true means folded, false unfolded.
     */
    private final Map<Integer, Boolean> expandedStates = new HashMap<>();
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private final List<Voucher> passes;
    private final Context context;

    public PassesAdapter(Context context, List<Voucher> items) {
        this.passes = items;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        final PassViewHolder pvh = (PassViewHolder) holder;
        // The pass is chosen by the holder's adapter position, not by the pos argument.
        final Voucher pass = passes.get(holder.getAdapterPosition());


        if (pass.name != null) {
            // This null check also covers detailNameView, which is set in the same step.
            if (pvh.nameView != null) {
                pvh.nameView.setText(pass.name);

                pvh.detailNameView.setText(pass.name);
            }
        }

        if (pass.description != null && pvh.descriptionView != null) {
            pvh.descriptionView.setText(pass.description);
            pvh.descriptionView.setVisibility(View.VISIBLE);
        } else {
            // If descriptionView is null this line throws; views hidden here with GONE are shown
            // again when a reused card binds a pass that has them.
            pvh.descriptionView.setVisibility(View.GONE);
        }

        if (pass.expiryDateFormatted != null && pvh.expiryView != null) {

            String caduca = context.getString(R.string.caduca_en_corto);
            caduca += " " + pass.expiryDateFormatted;

            pvh.expiryView.setText(caduca);
            pvh.detailExpiryView.setText(caduca);
            pvh.expiryView.setVisibility(View.VISIBLE);
            pvh.detailExpiryView.setVisibility(View.VISIBLE);

        } else {
            pvh.expiryView.setVisibility(View.GONE);
            pvh.detailExpiryView.setVisibility(View.GONE);
        }

        // Shown when sessionsAvailable is not 0. The text joins a label, the total, a word for one
        // or many, the available count and a second such word. Counts go through formatSessions,
        // so 10 total and 1 available appear as 10 and 1 with the singular strings.
        if (pass.sessionsAvailable != 0 && pvh.sessionsView != null) {

            String sesiones = context.getString(R.string.sesionesdisponibles_0);
            sesiones += " " + formatSessions(pass.sessionsTotal);
            sesiones += " " + (pass.sessionsAvailable == 1 ? context.getString(R.string.sesiondisponible_1) : context.getString(R.string.sesionesdisponibles_1));
            sesiones += " " + formatSessions(pass.sessionsAvailable);
            sesiones += " " + (pass.sessionsAvailable == 1 ? context.getString(R.string.sesiondisponible_2) : context.getString(R.string.sesionesdisponibles_2));

            pvh.sessionsView.setText(sesiones);
            pvh.detailSessionsView.setText(sesiones);
            pvh.sessionsView.setVisibility(View.VISIBLE);
            pvh.detailSessionsView.setVisibility(View.VISIBLE);
        } else {
            pvh.sessionsView.setVisibility(View.GONE);
            pvh.detailSessionsView.setVisibility(View.GONE);
        }

        if (pass.usedSessions != null && pass.usedSessions.length > 0) {
            pvh.viewUsesButton.setText(context.getString(R.string.ver_usos));
            pvh.detailViewUsesButton.setText(context.getString(R.string.ver_usos));
            pvh.viewUsesButton.setVisibility(View.VISIBLE);
            pvh.detailViewUsesButton.setVisibility(View.VISIBLE);

            // Builds one entry per use: day of month, full month name, HH:mm, then the session
            // name, each entry wrapped in newlines.
            String uses = "";

            for (SessionItem use : pass.usedSessions) {
                uses += "\n" + dayOfMonthFormat.format(use.dateTime) + " " + monthFormat.format(use.dateTime) + " " + timeFormat.format(use.dateTime) + " - " + use.name + "\n";
            }

            // A new builder is stored on the holder at each bind, so the view-uses buttons open
            // the list of the pass bound now, titled with the pass name.
            pvh.usesDialog = new AlertDialog.Builder(context);
            pvh.usesDialog.setMessage(uses).setTitle(pass.name)
                    .setNegativeButton(context.getString(R.string.cerrar), (di, id) -> this.dismissDialog(di, id));
            pvh.usesDialog.create();
        } else {
            pvh.viewUsesButton.setVisibility(View.GONE);
            pvh.detailViewUsesButton.setVisibility(View.GONE);
        }


        // Colours come from AppState.config on every bind; the buttons swap the pair, using the
        // background colour for text and the text colour for their fill.
        pvh.nameView.setTextColor(AppState.config.getTextColor());
        pvh.expiryView.setTextColor(AppState.config.getTextColor());
        pvh.sessionsView.setTextColor(AppState.config.getTextColor());
        pvh.viewUsesButton.setTextColor(AppState.config.getBackgroundColor());
        pvh.viewUsesButton.setBackgroundColor(AppState.config.getTextColor());

        // Both cover images are hidden for every pass.
        pvh.coverImage.setVisibility(View.GONE);
        pvh.coverImageBig.setVisibility(View.GONE);

        pvh.bonoPLayout.setBackgroundColor(AppState.config.getBackgroundColor());
        pvh.bonoLayout.setBackgroundColor(AppState.config.getBackgroundColor());
        pvh.detailNameView.setTextColor(AppState.config.getTextColor());
        pvh.detailExpiryView.setTextColor(AppState.config.getTextColor());
        pvh.detailSessionsView.setTextColor(AppState.config.getTextColor());
        pvh.descriptionView.setTextColor(AppState.config.getTextColor());

        pvh.detailViewUsesButton.setBackgroundColor(AppState.config.getTextColor());
        pvh.detailViewUsesButton.setTextColor(AppState.config.getBackgroundColor());


        // Fold handling applies only to passes with a description. A stored TRUE folds the card
        // and FALSE unfolds it, both without animation and only when the card is not already in
        // that state.
        if (!TextUtils.isEmpty(pass.description)) {
            if (expandedStates.containsKey(holder.getAdapterPosition())) {
                if (expandedStates.get(holder.getAdapterPosition()) == Boolean.TRUE) {
                    if (!pvh.card.isFolded()) {
                        pvh.card.foldWithoutAnimation();
                    }
                } else if (expandedStates.get(holder.getAdapterPosition()) == Boolean.FALSE) {
                    if (pvh.card.isFolded()) {
                        pvh.card.unfoldWithoutAnimation();
                    }
                }
            } else {
                // A position never seen before is folded without animation. The callbacks onUnFoldEnd()
                // and onFoldEnd() then save false or true for that position.
                pvh.card.foldWithoutAnimation();
            }

            // Taps toggle the card with animation, and the end callbacks below write the new state
            // into expandedStates.
            pvh.card.setOnClickListener((v) -> toggleFold(pvh, v));
            pvh.card.setFoldListener(new FoldableLayout.FoldListener() {
                @Override
                public void onUnFoldStart() {
                    // Elevation is raised to 5 while a fold or unfold runs and set back to 0 when
                    // it ends; setElevation exists only from API 21, hence the version checks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pvh.card.setElevation(5);
                    }
                }


                @Override
                public void onUnFoldEnd() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pvh.card.setElevation(0);
                    }

                    // Keyed by the holder's adapter position at the moment the animation ends.
                    expandedStates.put(pvh.getAdapterPosition(), false);
                }

                @Override
                public void onFoldEnd() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pvh.card.setElevation(0);
                    }
                    expandedStates.put(pvh.getAdapterPosition(), true);
                }

                @Override
                public void onFoldStart() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pvh.card.setElevation(5);
                    }
                }
            });


        }
    }

    /**
     * Prints whole values without a fraction and others in Java's default double text: 5.0 gives 5
     * and 2.5 gives 2.5.
     */
    public String formatSessions(double sesiones) {
        if (sesiones == (long) sesiones)
            return String.format("%d", (long) sesiones);
        else
            return String.format("%s", sesiones);
    }

    @Override
    public int getItemCount() {
        return passes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Each card is a FoldableLayout built in code; PassViewHolder sets up its cover and detail
        // layouts.
        return new PassViewHolder(new FoldableLayout(context));
    }

    /**
     * Starts an animated fold or unfold, opposite to the current state; the FoldListener set on
     * bind records the result.
     */
    private static void toggleFold(PassViewHolder pvh, View v) {
        if (pvh.card.isFolded()) {
            pvh.card.unfoldWithAnimation();
        } else {
            pvh.card.foldWithAnimation();
        }
    }

    /**
     * Closes the uses dialog from its negative button.
     */
    private static void dismissDialog(DialogInterface d, int id) {
        d.cancel();
    }

    /**
     * Holds the views of both card parts; the detail-prefixed views and descriptionView belong to
     * the detail layout.
     */
    private class PassViewHolder extends RecyclerView.ViewHolder {

        protected FoldableLayout card;
        protected RelativeLayout bonoLayout;
        protected RelativeLayout bonoPLayout;
        protected TextView nameView;
        protected TextView expiryView;
        protected TextView sessionsView;
        protected Button viewUsesButton;
        protected ImageView coverImage;
        protected ImageView coverImageBig;

        protected TextView detailNameView;
        protected TextView detailExpiryView;
        protected TextView detailSessionsView;
        protected TextView descriptionView;
        protected Button detailViewUsesButton;

        /**
         * Set in onBindViewHolder when the pass has used sessions; both view-uses buttons show a
         * dialog from it.
         */
        public AlertDialog.Builder usesDialog;


        public PassViewHolder(FoldableLayout card) {
            super(card);

            this.card = card;
            // setupViews puts the cover and detail layouts inside the card, so it runs before the
            // view lookups below.
            card.setupViews(R.layout.adapter_bonos_list_item_cover, R.layout.adapter_bonos_list_item_detail,
                    R.dimen.card_cover_height, itemView.getContext());

            bonoLayout = (RelativeLayout) card.findViewById(R.id.rlbono);
            bonoPLayout = (RelativeLayout) card.findViewById(R.id.rlbonop);

            nameView = (TextView) card.findViewById(R.id.nombreBonoTV);
            expiryView = (TextView) card.findViewById(R.id.caducaBonoTV);
            sessionsView = (TextView) card.findViewById(R.id.sesionesTV);

            viewUsesButton = (Button) card.findViewById(R.id.verSesionesTV);
            viewUsesButton.setOnClickListener((view) -> this.onViewSessionsClick(view));

            coverImage = (ImageView) card.findViewById(R.id.imageview_cover);
            coverImageBig = (ImageView) card.findViewById(R.id.imageview_cover_big);

            detailNameView = (TextView) card.findViewById(R.id.enombreBonoTV);
            detailExpiryView = (TextView) card.findViewById(R.id.ecaducaBonoTV);
            detailSessionsView = (TextView) card.findViewById(R.id.esesionesTV);
            descriptionView = (TextView) card.findViewById(R.id.edescripcionTV);

            detailViewUsesButton = (Button) card.findViewById(R.id.everSesionesTV);
            detailViewUsesButton.setOnClickListener((view) -> this.onDetailViewSessionsClick(view));
        }

        /**
         * The cover button opens the same dialog as the detail button.
         */
        private void onViewSessionsClick(View view) {
            // displays the dialog.
            usesDialog.show();
        }

        private void onDetailViewSessionsClick(View view) {
            // displays the dialog.
            usesDialog.show();
        }
    }
}
