/*
 * Builds the context a view should inflate with. It reads a materialThemeOverlay style from the
 * view's attributes or default style and wraps the context with it. It then applies any
 * android:theme or app theme attribute on top. When no overlay is found, or the context is already
 * a wrapper for that style, it returns the input unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeWrapper {

    private static final int[] THEME_ATTRS = { android.R.attr.theme, R.attr.theme };
    private static final int[] WRAPPER_ATTRS = { R.attr.materialThemeOverlay };

    private static int readThemeAttr(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int androidTheme = typedArray.getResourceId(0, 0);
        int customTheme = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // A resource id of 0 means the attribute is absent; android:theme wins over the app theme
        // when both are set.
        return androidTheme != 0 ? androidTheme : customTheme;
    }

    private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, WRAPPER_ATTRS, defStyleAttr, defStyleRes);
        int style = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return style;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int wrapperStyle = readStyleAttr(context, attrs, defStyleAttr, defStyleRes);

        // Comparing theme resource ids stops the same overlay from being wrapped twice when nested
        // views pass an already wrapped context.
        boolean alreadyApplied = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == wrapperStyle;

        if (wrapperStyle == 0 || alreadyApplied) {
            return context;
        }

        Context themedContext = new ContextThemeWrapper(context, wrapperStyle);
        int additionalTheme = readThemeAttr(context, attrs);
        if (additionalTheme != 0) {
            // force=true lets the view's own theme override values the overlay set.
            themedContext.getTheme().applyStyle(additionalTheme, true);
        }
        return themedContext;
    }
}
