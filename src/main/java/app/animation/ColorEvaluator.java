package app.animation;

import android.animation.TypeEvaluator;

/**
 * This evaluator can be used to perform type interpolation between integer values that represent
 * ARGB colors.
 */
public final class ColorEvaluator implements TypeEvaluator {
  /**
   * Shared instance for callers that want this evaluator without allocating one.
   */
  public static final ColorEvaluator instance = new ColorEvaluator();
  @Override
  public final Object evaluate(float fraction, Object startValue, Object endValue) {
    // The casts throw ClassCastException for non-Integer values and NullPointerException for null.
    int startInt = (Integer) startValue;
    // The & 0xff drops the sign bits from >>, so an opaque color (a negative int) still gives
    // alpha 255.
    float startA = ((startInt >> 24) & 0xff) / 255f;
    float startR = ((startInt >> 16) & 0xff) / 255f;
    float startG = ((startInt >> 8) & 0xff) / 255f;
    float startB = (startInt & 0xff) / 255f;

    int endInt = (Integer) endValue;
    float endA = ((endInt >> 24) & 0xff) / 255f;
    float endR = ((endInt >> 16) & 0xff) / 255f;
    float endG = ((endInt >> 8) & 0xff) / 255f;
    float endB = (endInt & 0xff) / 255f;

    // convert from sRGB to linear
    startR = (float) Math.pow(startR, 2.2);
    startG = (float) Math.pow(startG, 2.2);
    startB = (float) Math.pow(startB, 2.2);

    endR = (float) Math.pow(endR, 2.2);
    endG = (float) Math.pow(endG, 2.2);
    endB = (float) Math.pow(endB, 2.2);

    // compute the interpolated color in linear space
    float a = startA + fraction * (endA - startA);
    float r = startR + fraction * (endR - startR);
    float g = startG + fraction * (endG - startG);
    float b = startB + fraction * (endB - startB);

    // convert back to sRGB in the [0..255] range
    a = a * 255.0f;
    // This undoes the 2.2 power above. For example, a linear value of 0.5 comes back as about
    // 0.73, which scales to 186.
    r = (float) Math.pow(r, 1.0 / 2.2) * 255.0f;
    g = (float) Math.pow(g, 1.0 / 2.2) * 255.0f;
    b = (float) Math.pow(b, 1.0 / 2.2) * 255.0f;

    return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
  }
}
