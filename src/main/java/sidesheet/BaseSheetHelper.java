package sidesheet;

/**
 * Declares no members of its own beyond the SheetHelper contract.
 */
public abstract class BaseSheetHelper implements SheetHelper {}
