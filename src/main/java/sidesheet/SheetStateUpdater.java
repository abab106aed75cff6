package sidesheet;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import i0.a0_2;

import j0.k_2;

/**
 * Moves the side sheet to a fixed state.
 */
public final class SheetStateUpdater implements k_2 {

  public final SideSheetBehavior behavior;
  public final int state;

  /**
   * Holds a target state and applies it to the behavior when invoked with a view.
   */
  public SheetStateUpdater(final SideSheetBehavior behavior, final int state) {
    this.behavior = behavior;
    this.state = state;
  }

  @Override
  public boolean a(final View view) {
    final SideSheetBehavior behavior = this.behavior;
    final int state = this.state;

    // DRAGGING and SETTLING may not be set from outside.
    if (state == 1 || state == 2) {
      throw new IllegalArgumentException(
          androidx.activity.e_2.d(android.support.v4.media.a_2.e("STATE_"),
              (state == 1 ? "DRAGGING" : "SETTLING"),
              " should not be set externally."));
    }

    final View sheet;
    if (behavior.n != null && behavior.n.get() != null) {
      sheet = (View) behavior.n.get();
    } else {
      // No sheet view yet; hand the state to the behavior directly.
      behavior.s(state);
      return true;
    }

    // The runnable reads the view again when it runs, so a deferred settle skips a view that has
    // gone by then.
    final SheetSettleRunnable settleRunnable = new SheetSettleRunnable(behavior, state);
    // While a layout is pending, defer the settle to the sheet's message queue.
    final ViewParent parent = sheet.getParent();
    if (parent != null && parent.isLayoutRequested() && a0_2.g_2.b(sheet)) {
      sheet.post(settleRunnable);
    } else {
      // Settle immediately.
      settleRunnable.run();
    }

    return true;
  }
}
