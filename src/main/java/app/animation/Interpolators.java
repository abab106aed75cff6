/*
 * Exposes one shared instance of each of five Android and AndroidX interpolators as static
 * constants, so animation code can reuse these objects instead of building a new interpolator
 * every time it runs an animation.
 */
package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public final class Interpolators {

    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

    public static final LinearOutSlowInInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();

    public static final FastOutSlowInInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();

    public static final FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();

    /**
     * The no-argument constructor uses the default deceleration factor of 1.0.
     */
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
