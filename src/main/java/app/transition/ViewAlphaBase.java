package app.transition;

import android.view.View;

/**
 * Stands for androidx.transition's ViewUtilsBase (package-private there): how a transition reads
 * and sets a view's alpha.
 */
abstract class ViewAlphaBase {
    /**
     * Alpha runs from 0, transparent, to 1, opaque, as with View.setAlpha.
     */
    public abstract void setTransitionAlpha(View view, float alpha);

    public abstract float getTransitionAlpha(View view);

    public abstract void prepareAlpha(View view);

    public abstract void resetAlpha(View view);
}
