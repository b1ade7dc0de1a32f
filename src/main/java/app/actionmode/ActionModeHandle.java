package app.actionmode;

import androidx.appcompat.view.ActionMode;

/**
 * appcompat's ActionMode under the name RequestExecutor uses; ActionModeImpl is one.
 */
public abstract class ActionModeHandle extends ActionMode {
    public interface Callback extends ActionMode.Callback {
    }
}
