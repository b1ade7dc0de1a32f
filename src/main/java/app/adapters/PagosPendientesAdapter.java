/*
 * Shows pending charge notes as checkable rows and tracks which notes are selected in a list owned
 * by the adapter. Binding sets each checkbox from that list with suppressCallbacks raised, so the
 * checkbox listener ignores the change. User toggles, from the box or from a tap anywhere on the
 * row, go through the listener, which updates the list and notifies an optional SelectionListener.
 * getSelectedItems and setSelectAll expose and reset the same list, so callers see selections made
 * on rows that have scrolled away.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppState;
import app.config.ImageUtils;

import booking.model.ChargeNote;

public class PagosPendientesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<ChargeNote> items;
    private final Context context;
    /**
     * Selection state lives here rather than in the views, since holders are recycled; membership
     * uses ChargeNote.equals through contains and remove.
     */
    private final List<ChargeNote> selectedItems;
    private SelectionListener selectionListener;

    /**
     * Raised only for the duration of onBindViewHolder so programmatic setChecked calls are not
     * treated as user toggles.
     */
    public boolean suppressCallbacks;

    public interface SelectionListener {
        void onSelectionChanged(boolean isChecked, ChargeNote item);
    }

    public PagosPendientesAdapter(Context context, List<ChargeNote> items) {
        this.items = items;
        this.context = context;
        this.selectedItems = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_pagos_pendientes, parent, false);
        return new PagoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChargeNote item = this.items.get(position);
        final PagoViewHolder pagoViewHolder = (PagoViewHolder) holder;

        pagoViewHolder.dateView.setText(item.getDate().replace("/", "-"));
        pagoViewHolder.amountView.setText(item.getAmount());
        pagoViewHolder.descriptionView.setText(item.getDescription());

        this.suppressCallbacks = true;

        // The box is set from the selection list, not from a value kept in the holder, so a
        // recycled row shows the state of its new note.
        pagoViewHolder.checkBox.setChecked(selectedItems.contains(item));

        // Keeps the list in step with the box just set: a checked box keeps the note present once,
        // and an unchecked one removes it.
        if(pagoViewHolder.checkBox.isChecked() && !this.selectedItems.contains(item)) {
            selectedItems.add(item);
        } else if(!pagoViewHolder.checkBox.isChecked()) {
            selectedItems.remove(item);
        }

        this.suppressCallbacks = false;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Definición del ViewHolder
    public class PagoViewHolder extends RecyclerView.ViewHolder {
        protected CheckBox checkBox;
        protected TextView dateView;
        protected TextView amountView;
        protected TextView descriptionView;
        protected LinearLayout container;


        public PagoViewHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.pagadapter).setBackgroundColor(AppState.config.getPrimaryColor());

            this.checkBox = itemView.findViewById(R.id.cb);
            this.dateView = itemView.findViewById(R.id.fecha);
            this.amountView = itemView.findViewById(R.id.importe);
            this.descriptionView = itemView.findViewById(R.id.descripcion);

            this.container = (LinearLayout)itemView.findViewById(R.id.pagadapter);

            // Converts 15 dp to pixels for the checkbox images; at 480 dpi this is 480/160*15 = 45
            // px.
            float densityDpi = itemView.getResources().getDisplayMetrics().densityDpi;
            int sizePx = Math.round( densityDpi/160*15);

            BitmapDrawable checkedDrawable = new BitmapDrawable(itemView.getResources(), Bitmap.createScaledBitmap(((BitmapDrawable) ImageUtils.loadDrawableById(116, itemView.getResources(), context)).getBitmap() , sizePx, sizePx, true));
            BitmapDrawable uncheckedDrawable = new BitmapDrawable(itemView.getResources(), Bitmap.createScaledBitmap(((BitmapDrawable) ImageUtils.loadDrawableById(115, itemView.getResources(), context)).getBitmap() , sizePx, sizePx, true));

            // The checked image is used in state_checked and the wild card entry covers every
            // other state; the wild card must come last because the first matching state wins.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {android.R.attr.state_checked}, checkedDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, uncheckedDrawable);

            this.checkBox.setButtonDrawable(stateListDrawable);

            this.checkBox.setTextColor(AppState.config.getTextColor());

            this.dateView.setTextColor(AppState.config.getTextColor());

            this.amountView.setTextColor(AppState.config.getTextColor());

            this.descriptionView.setTextColor(AppState.config.getTextColor());

            //onCheckedChanged
            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Skipped while binding so only user-driven changes alter the selection and
                    // reach the listener.
                    if(!suppressCallbacks) {
                        // getAdapterPosition() gives the row's position. The listener reports true
                        // while any note is selected and passes the note that changed.
                        ChargeNote item = items.get(getAdapterPosition());
                        if(isChecked && !selectedItems.contains(item)) {
                            selectedItems.add(item);
                        } else if(!isChecked) {
                            selectedItems.remove(item);
                        }
                        if(selectionListener != null) {
                            boolean estado = false;
                            if(selectedItems.size() > 0) {
                                estado = true;
                            }
                            selectionListener.onSelectionChanged(estado, items.get(getAdapterPosition()));
                        }
                    }
                }
            });

            // A tap anywhere on the row flips the box, which fires the change listener above.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
                    cb.setChecked(!cb.isChecked());
                }
            });

        }
    }

    /**
     * Returns the adapter's own list, not a copy, so later selection changes show through it and
     * changes the caller makes affect the adapter.
     */
    public List<ChargeNote> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Selects every note, or none, including notes whose rows are not bound; rows show it when
     * they are bound again.
     */
    public void setSelectAll(boolean selectAll) {
        selectedItems.clear();
        if (selectAll) selectedItems.addAll(items);
    }
}
