/*
 * Shows ItemOption extras with name, price and a checkbox in a RecyclerView, and keeps the chosen
 * ones in selectedItems. A tap on a row toggles its checkbox. The checkbox's change listener is
 * the only code that adds to or removes from selectedItems, and it then reports the selection to
 * the SelectionListener. Mandatory items are checked on bind with their box disabled, and tapping
 * their row shows a toast instead. Colours and the checkbox state drawables are set once, when
 * each holder is created.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.booking2.ItemOption;
import app.config.AppState;
import app.config.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class FreeExtrasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SelectionListener {
        void onSelectionChanged(List<ItemOption> selected);
    }

    public boolean selectable = false;

    private final List<ItemOption> items;
    private final Context context;
    /**
     * Chosen items in the order they were checked, with no duplicates; changed only by the
     * checkbox change listener.
     */
    private final List<ItemOption> selectedItems;

    private SelectionListener selectionListener;

    public FreeExtrasAdapter(Context context, List<ItemOption> items) {

        this.items = items;
        this.context = context;
        this.selectedItems = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemOption item = items.get(position);
        ExtraViewHolder holder = (ExtraViewHolder) viewHolder;

        holder.nameView.setText(item.name);
        // Formatted with the default locale, so 3.5 shows as 3.50 €, or 3,50 € where the decimal
        // mark is a comma.
        holder.priceView.setText(String.format("%.2f €", item.price));

        // The box shows whether this item is selected, not what a recycled row showed before.
        holder.checkBox.setChecked(selectedItems.contains(item));

        // Checking a mandatory item that is not yet selected fires the change listener, which adds
        // it to selectedItems, so mandatory items join the selection once they are bound.
        if (item.mandatory) {
            checkItem(item, holder.checkBox);
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_articulos_actividades_libres, viewGroup, false);
        return new ExtraViewHolder(v);
    }

    /**
     * Only sets the box; the OnCheckedChangeListener then updates selectedItems and notifies the
     * listener, and uncheckItem works the same way.
     */
    private void checkItem(ItemOption item, CheckBox checkBox) {

        checkBox.setChecked(true);
    }

    private void uncheckItem(ItemOption item, CheckBox checkBox) {

        checkBox.setChecked(false);
    }

    /**
     * Returns the adapter's own list, so later selection changes show in it.
     */
    public List<ItemOption> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ExtraViewHolder extends RecyclerView.ViewHolder {

        protected CheckBox checkBox;
        protected TextView nameView;
        protected TextView priceView;

        public ExtraViewHolder(View itemView) {
            super(itemView);

            checkBox = (CheckBox) itemView.findViewById(R.id.cb);
            nameView = (TextView) itemView.findViewById(R.id.nombre);
            priceView = (TextView) itemView.findViewById(R.id.importe);

            itemView.findViewById(R.id.bg).setBackgroundColor(AppState.config.getBackgroundColor());
            nameView.setTextColor(AppState.config.getTextColor());
            priceView.setTextColor(AppState.config.getTextColor());
            checkBox.setTextColor(AppState.config.getTextColor());
            nameView.setBackgroundColor(AppState.config.getBackgroundColor());
            priceView.setBackgroundColor(AppState.config.getBackgroundColor());
            checkBox.setBackgroundColor(AppState.config.getBackgroundColor());

            StateListDrawable states = new StateListDrawable();
            // The checked state maps to one drawable and every other state, through the wildcard,
            // to another. The checked entry must come first because StateListDrawable uses the
            // first entry that matches.
            states.addState(new int[]{android.R.attr.state_checked}, ImageUtils.loadDrawableById(116, itemView.getResources(), context));
            states.addState(StateSet.WILD_CARD, ImageUtils.loadDrawableById(115, itemView.getResources(), context));
            checkBox.setButtonDrawable(states);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The item is looked up by the holder's current adapter position.
                    ItemOption item = items.get(getAdapterPosition());

                    // The contains check keeps an item from being added twice; contains and remove
                    // compare items with equals.
                    if (isChecked && !selectedItems.contains(item)) {
                        selectedItems.add(item);
                    } else if (!isChecked) {
                        selectedItems.remove(item);
                    }

                    if (selectionListener != null) {
                        // The listener gets the live selection list, or null once it is empty,
                        // never an empty list.
                        if (selectedItems.size() > 0) {
                            selectionListener.onSelectionChanged(selectedItems);
                        } else {
                            selectionListener.onSelectionChanged(null);
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemOption item = items.get(getAdapterPosition());
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb);

                    if (item.mandatory) {
                        Toast.makeText(context, R.string.SuplementoObligatorio, Toast.LENGTH_LONG).show();
                    } else if (checkBox.isChecked()) {
                        uncheckItem(item, checkBox);
                    } else {
                        checkItem(item, checkBox);
                    }
                }
            });
        }
    }
}
