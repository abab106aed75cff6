package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.calmenia.mbc_collection.R;

import ui.ThemeContextWrapper;

public final class ThemeOverlayWrapper {

    // Attributes that identify default theme
    public static final int[] themeAttrs = {
            android.R.attr.theme, R.attr.theme};

    // Theme overlay requested through the "materialThemeOverlay" attribute
    public static final int[] materialOverlayAttrs = {
            R.attr.materialThemeOverlay
    };

    /**
     * Returns the context unchanged when no overlay is requested, or when it is already a
     * ThemeContextWrapper carrying the same overlay id, so repeated wrapping does not stack
     * overlays.
     */
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, materialOverlayAttrs, defStyleAttr, defStyleRes);
        final int themeId = a.getResourceId(0, 0);
        final boolean isMaterialThemeOverlay = context instanceof ThemeContextWrapper && themeId == ((ThemeContextWrapper) context).themeResId;
        a.recycle();
        if (themeId != 0 && !isMaterialThemeOverlay) {
            final ThemeContextWrapper contextThemeWrapper = new ThemeContextWrapper(context, themeId);
            // first check if we have theme in attributes
            final TypedArray a2 = context.obtainStyledAttributes(attrs, themeAttrs);
            // The platform android:theme at index 0 wins. The app theme attribute at index 1 is
            // read only when the first one is 0.
            int theme = a2.getResourceId(0, 0);
            if (theme == 0)
                theme = a2.getResourceId(1, 0);
            a2.recycle();

            // apply the theme found in the attributes
            if (theme != 0) {
                // Forcing the style lets the view's own theme override values the overlay set,
                // because it is applied after the overlay.
                contextThemeWrapper.getTheme().applyStyle(theme, true);
            }
            context = contextThemeWrapper;
        }
        return context;
    }
}
