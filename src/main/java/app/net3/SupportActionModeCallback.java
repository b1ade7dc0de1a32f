package app.net3;

import androidx.appcompat.view.ActionMode;

/**
 * Told when a support action mode starts and finishes; onWindowStartingSupportActionMode may supply the mode to start.
 */
public interface SupportActionModeCallback {
	void onSupportActionModeStarted(ActionMode mode);

	/**
	 * Receives the callback the new mode will report to, and returns the mode to start.
	 */
	ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback);

	void onSupportActionModeFinished(ActionMode mode);
}
