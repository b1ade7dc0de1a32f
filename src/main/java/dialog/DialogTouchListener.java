/*
 * Checks whether a touch falls inside a rectangle built from the content view's bounds shifted by
 * the given insets. If it does not, a copy of the event goes to the dialog's own touch handling.
 * Inside touches are left to normal dispatch, and outside ones are reshaped by action and platform
 * release first.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogTouchListener implements View.OnTouchListener {

    private final Dialog dialog;
    private final int insetLeft;
    private final int insetTop;
    private final int touchSlop;

    public DialogTouchListener(Dialog dialog, Rect contentInsets) {
        this.dialog = dialog;
        insetLeft = contentInsets.left;
        insetTop = contentInsets.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // check for a touch outside the dialog window
        View decor = v.findViewById(android.R.id.content);

        int decorLeftOnScreen = insetLeft + decor.getLeft();
        int decorRightOnScreen = decor.getWidth() + decorLeftOnScreen;
        int decorTopOnScreen = insetTop + decor.getTop();
        int decorBottomOnScreen = decor.getHeight() + decorTopOnScreen;
        // Example: insets (10, 20) and a 300×400 content view at (0, 0) give (10, 20)-(310, 420),
        // so a touch at (5, 50) counts as outside.
        RectF dialogBounds = new RectF(decorLeftOnScreen, decorTopOnScreen, decorRightOnScreen, decorBottomOnScreen);

        if (dialogBounds.contains(event.getX(), event.getY())) {
            return false;
        }

        // the touch was outside on the dialog window
        // forward it to the dialog
        MotionEvent dialogEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dialogEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Before P the copy always becomes a down event one pixel beyond the window touch slop
        // above and left of the origin, so it lies outside the window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            dialogEvent.setAction(MotionEvent.ACTION_DOWN);
            dialogEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }

        v.performClick();
        return dialog.onTouchEvent(dialogEvent);
    }
}
