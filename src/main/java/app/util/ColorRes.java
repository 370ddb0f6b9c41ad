/*
 * Declares one public static final int constant, colorId, in a final class.
 */
package app.util;

public final class ColorRes {
      public static final int colorId = 0x7f060020;
}
