package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Shared singletons: callers reuse these fields instead of allocating their own interpolators.
 */
public final class Interpolators {

    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

    public static final v0.b_2 motionEvaluator = new v0.b_2();

    public static final v0.a_2 fastOutSlowInInterpolator = new v0.a_2();

    public static final v0.c_2 fastOutLinearInInterpolator = new v0.c_2();

    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
