package app.net3;

import app.actionmode.ActionModeHandle;

/**
 * build wraps a callback in a request that submit and abort take.
 */
public interface RequestExecutor {
	void submit(ActionModeHandle request);

	ActionModeHandle build(ActionModeHandle.Callback task);

	void abort(ActionModeHandle request);
}
