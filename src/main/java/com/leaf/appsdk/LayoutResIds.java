package com.leaf.appsdk;

/**
 * A compile-time constant. Callers get the value inlined, so editing it means rebuilding them.
 */
public final class LayoutResIds {
    public static final int layoutId = 2130903040;
}
