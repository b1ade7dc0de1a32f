package app.transition;

import android.view.View;

/**
 * Stands for androidx.transition's ViewUtilsApi21 (package-private there): the alpha handling of
 * ViewAlphaImpl plus setting a view's bounds.
 */
abstract class ViewBoundsBase extends ViewAlphaImpl {
    /**
     * Sets all four edges in one call, in the parent's pixel coordinates.
     */
    public abstract void setLeftTopRightBottom(View view, int left, int top, int right, int bottom);
}
