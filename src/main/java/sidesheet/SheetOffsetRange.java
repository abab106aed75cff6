package sidesheet;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Calculates the offset range of the side sheet.
 */
public final class SheetOffsetRange extends SheetOffsetCalculator {

  public final SideSheetBehavior<? extends View> sheet;

  public SheetOffsetRange(SideSheetBehavior<? extends View> sheet) {
    this.sheet = sheet;
  }

  /**
   * Clamped at zero, so the range is never negative even when the subtraction is.
   */
  public final int getRange() {
    return Math.max(0, this.sheet.m - this.sheet.l);
  }
}
