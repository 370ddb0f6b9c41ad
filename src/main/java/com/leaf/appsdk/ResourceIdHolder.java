/*
 * Holds one fixed integer as a public static final field.
 */
package com.leaf.appsdk;

public final class ResourceIdHolder {
    public static final int resourceId = 2131165575;
}
