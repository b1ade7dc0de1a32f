/*
 * A single Robolectric test of DialogTouchListener on a shown, cancel-on-touch-outside dialog. A
 * touch inside the content view's inset area passes through unconsumed, while a touch in the inset
 * band is consumed and dismisses the dialog.
 */
package dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTouchListenerTest {
    @Test
    public void touchOutsideTheInsetContentReachesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        FrameLayout root = new FrameLayout(activity);
        View content = new View(activity);
        // The content view takes the android.R.id.content id and sits inside root, the view passed
        // to onTouch.
        content.setId(android.R.id.content);
        root.addView(content);
        content.layout(0, 0, 100, 100);
        // Read as insets on the 0 to 100 content, the four 20s leave 20 to 80 on each axis as the
        // inner area.
        DialogTouchListener listener = new DialogTouchListener(dialog, new Rect(20, 20, 20, 20));

        // The point (60, 60) lies inside 20 to 80, so the touch is not consumed and the dialog
        // stays.
        assertFalse(listener.onTouch(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 60, 0)));
        assertTrue(dialog.isShowing());

        // The point (10, 10) falls in the 20-pixel band, so the listener consumes it and the
        // dialog closes.
        assertTrue(listener.onTouch(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
        assertFalse(dialog.isShowing());
    }
}
