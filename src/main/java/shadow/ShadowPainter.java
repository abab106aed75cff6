package shadow;

import androidx.core.graphics.ColorUtils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/** Holds the colors, path and paints used to draw a shadow. */
public final class ShadowPainter {

    /** Three-stop gradient colors and their positions. */
    public static final int[] ambientColors3 = new int[3];
    /**
     * Stops at 0, 0.5 and 1 give an even two-segment gradient; each position pairs with the color
     * at the same index in ambientColors3.
     */
    public static final float[] ambientPositions3 = new float[] {0, 0.5f, 1};

    /** Four-stop gradient colors and their positions, the first two stops both at 0. */
    public static final int[] ambientColors4 = new int[4];
    /**
     * The doubled 0 stop makes a hard edge at the start, so the first color only marks the
     * boundary and the ramp runs from the second color.
     */
    public static final float[] ambientPositions4 = new float[] {0, 0, 0.5f, 1};

    public int ambientColor;
    public int spotColor;
    public int penumbraColor; // transparent color

    public final Path path = new Path();
    public final Paint transparentPaint = new Paint();
    public final Paint colorPaint = new Paint();
    public final Paint fillPaint;
    public final Paint fillPaintCopy;

    public ShadowPainter() {
        // Runs before the paints below are built, which works only because colorPaint is
        // initialized at its declaration.
        updateColors(Color.BLACK);

        transparentPaint.setColor(Color.TRANSPARENT);

        fillPaint = new Paint(Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // Copied after the style is set, so the copy also fills and dithers but can be changed
        // without touching fillPaint.
        fillPaintCopy = new Paint(fillPaint);
    }

    /** Derives the shadow colors from the given color with fixed alpha values. */
    public final void updateColors(int shadowColor) {
        // The second argument is the alpha applied to shadowColor. The ambient tone is the most
        // opaque of the three.
        ambientColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        spotColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        // Alpha 0 keeps the hue but makes it fully transparent, so a gradient fading into it does
        // not pass through grey.
        penumbraColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        colorPaint.setColor(ambientColor);
    }
}
