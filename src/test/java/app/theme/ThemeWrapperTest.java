/*
 * Checks that a style with a theme overlay wraps the context in a ContextThemeWrapper using that
 * overlay. Passing the already wrapped context returns it as it is, and style 0 returns the
 * context unwrapped.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeWrapperTest {
    @Test
    public void wrapsInTheStylesThemeOverlayOnce() {
        Context app = RuntimeEnvironment.getApplication();

        Context themed = ThemeWrapper.createThemedContext(app, null, 0, R.style.Widget_Design_TextInputLayout);

        assertEquals(R.style.ThemeOverlay_Design_TextInputEditText, ((ContextThemeWrapper) themed).getThemeResId());
        assertSame(themed, ThemeWrapper.createThemedContext(themed, null, 0, R.style.Widget_Design_TextInputLayout));
        assertSame(app, ThemeWrapper.createThemedContext(app, null, 0, 0));
    }
}
