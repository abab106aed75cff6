package base;

import f5.g_2;
import f5.q_2;

/**
 * Declares no members; all of its behavior comes from its supertypes.
 */
public abstract class BaseComponent extends q_2 implements g_2 {}
