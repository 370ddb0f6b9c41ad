/*
 * Declares two public static final int constants, iconId and imageId, in a final class.
 */
package app.util;

public final class DrawableRes {
      public static final int iconId = 0x7f0800e0;
      public static final int imageId = 0x7f080169;
}
