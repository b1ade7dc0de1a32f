package pickers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * 24-hour time picker shown as a dialog fragment. The chosen time is handed on as "H:mm", the form
 * the callers show and send, e.g. "6:00" or "18:30".
 */
public class TimePickerDialog extends DialogFragment {

    public interface TimeSetListener {
        void onTimeSet(String time);
    }

    /**
     * Both default to 0, so without setTime the picker opens at 0:00.
     */
    private int hour;
    private int minute;
    private TimeSetListener listener;

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setTimeSetListener(TimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // true forces the 24-hour view, whatever the device's own setting.
        return new android.app.TimePickerDialog(requireContext(), (view, h, m) -> {
            if (listener != null)
                listener.onTimeSet(h + ":" + (m < 10 ? "0" + m : String.valueOf(m)));
        }, hour, minute, true);
    }
}
