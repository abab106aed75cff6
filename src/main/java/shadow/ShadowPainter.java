package shadow;

import androidx.core.graphics.ColorUtils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/** Holds the colors, path and paints used to draw a shadow. */
public final class ShadowPainter {

    /** Three-stop gradient colors and their positions. */
    public static final int[] edgeColors = new int[3];
    /**
     * Stops at 0, 0.5 and 1 give an even two-segment gradient; each position pairs with the color
     * at the same index in edgeColors.
     */
    public static final float[] edgePositions = new float[] {0, 0.5f, 1};

    /** Four-stop gradient colors and their positions, the first two stops both at 0. */
    public static final int[] cornerColors = new int[4];
    /**
     * The doubled 0 stop makes a hard edge at the start, so the first color only marks the
     * boundary and the ramp runs from the second color.
     */
    public static final float[] cornerPositions = new float[] {0, 0, 0.5f, 1};

    public int shadowStartColor;
    public int shadowMiddleColor;
    public int shadowEndColor; // transparent color

    public final Path path = new Path();
    public final Paint transparentPaint = new Paint();
    public final Paint shadowPaint = new Paint();
    public final Paint cornerShadowPaint;
    public final Paint edgeShadowPaint;

    public ShadowPainter() {
        // Runs before the paints below are built, which works only because shadowPaint is
        // initialized at its declaration.
        setShadowColor(Color.BLACK);

        transparentPaint.setColor(Color.TRANSPARENT);

        cornerShadowPaint = new Paint(Paint.DITHER_FLAG);
        cornerShadowPaint.setStyle(Paint.Style.FILL);
        // Copied after the style is set, so the copy also fills and dithers but can be changed
        // without touching cornerShadowPaint.
        edgeShadowPaint = new Paint(cornerShadowPaint);
    }

    /** Derives the shadow colors from the given color with fixed alpha values. */
    public final void setShadowColor(int shadowColor) {
        // The second argument is the alpha applied to shadowColor. The start color is the most
        // opaque of the three.
        shadowStartColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        shadowMiddleColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        // Alpha 0 keeps the hue but makes it fully transparent, so a gradient fading into it does
        // not pass through grey.
        shadowEndColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        shadowPaint.setColor(shadowStartColor);
    }
}
