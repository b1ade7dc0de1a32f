package app.transition;

import android.view.View;

class ViewBoundsImpl extends ViewBoundsBase {

    /**
     * Static flag shared across instances. After a failure, later calls skip straight past the
     * try.
     */
    private static boolean boundsAvailable = true;

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        if (boundsAvailable) {
            // There is no fallback. Once the call fails, the view's bounds are left unchanged by
            // this and every later call.
            try {
                view.setLeftTopRightBottom(left, top, right, bottom);
            } catch (NoSuchMethodError e) {
                // Failed to set the bounds. Not available on this version.
                // Put an if and set the current value to false so we don't bother checking
                // again on subsequent calls.
                boundsAvailable = false;
            }
        }
    }

}
