/*
 * Holds an initial date, an optional lower bound and a listener. Each time the fragment creates
 * its dialog, it builds a platform DatePickerDialog from them, and the chosen year, month and day
 * go straight to the listener.
 */
package pickers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker shown as a dialog fragment. Months are zero-based both ways, as in
 * android.widget.DatePicker.
 */
public class DatePickerDialog extends DialogFragment {

    public interface DateSetListener {
        void onDateSet(int year, int month, int day);
    }

    /**
     * year -1 marks that no date is set, and minDate -1 marks that there is no lower bound, so any
     * minDate from 0 up, epoch start included, is applied.
     */
    private int year = -1;
    private int month;
    private int day;
    private long minDate = -1;
    private DateSetListener listener;

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setMinDate(long millis) {
        this.minDate = millis;
    }

    public void setDateSetListener(DateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a date set, the picker opens on today.
        if (year < 0) {
            Calendar c = Calendar.getInstance();
            setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(requireContext(), (view, y, m, d) -> {
            // Without a listener the chosen date is dropped.
            if (listener != null)
                listener.onDateSet(y, m, d);
        }, year, month, day);
        if (minDate >= 0)
            dialog.getDatePicker().setMinDate(minDate);
        return dialog;
    }
}
