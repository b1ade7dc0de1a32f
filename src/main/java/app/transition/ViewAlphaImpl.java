package app.transition;

import android.view.View;

class ViewAlphaImpl extends ViewAlphaBase {

    /**
     * Static, so the flag is shared by every instance. After one NoSuchMethodError, all later
     * calls use plain alpha.
     */
    private static boolean transitionAlphaAvailable = true;

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        if (transitionAlphaAvailable) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError e) {
                // Failed to set the transition alpha. Not available on this implementation.
                // Put an if and set the current value to false so we don't bother checking
                // again on subsequent calls.
                transitionAlphaAvailable = false;
            }
        }
        // Reached when transition alpha is unavailable. Plain view alpha is used instead.
        view.setAlpha(alpha);
    }

    @Override
    public float getTransitionAlpha(View view) {
        if (transitionAlphaAvailable) {
            try {
                return view.getTransitionAlpha();
            } catch (NoSuchMethodError e) {
                // Failed to get the transition alpha. Not available on this implementation.
                // Put an if and set the current value to false so we don't bother checking
                // again on subsequent calls.
                transitionAlphaAvailable = false;
            }
        }
        return view.getAlpha();
    }

    /**
     * Nothing to save before or restore after a transition in this implementation.
     */
    @Override
    public void prepareAlpha(View view) {
        // do nothing
    }

    @Override
    public void resetAlpha(View view) {
        // do nothing
    }

}
