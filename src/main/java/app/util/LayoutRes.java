/*
 * Declares one public static final int constant, layoutId, in a final class.
 */
package app.util;

public final class LayoutRes {
      public static final int layoutId = 2130969002;
}
