package sidesheet;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SheetSettleRunnable implements Runnable {

  public final SideSheetBehavior behavior;
  public final int state;

  public SheetSettleRunnable(final SideSheetBehavior behavior, final int state) {
    this.behavior = behavior;
    this.state = state;
  }

  @Override
  public void run() {
    final SideSheetBehavior behavior = this.behavior;
    final int state = this.state;

    // The view is fetched at run time, not captured when posted; if it has gone by then, nothing
    // happens.
    final View sheet = (View) behavior.n.get();
    if (sheet != null) {
      behavior.t(sheet, state, false);
    }
  }
}
