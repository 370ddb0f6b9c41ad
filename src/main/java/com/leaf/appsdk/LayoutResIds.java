/*
 * Exposes public static int ids: one fixed numeric value and several copied from the generated
 * R.layout class so other code can reference them by these names.
 */
package com.leaf.appsdk;

public final class LayoutResIds {
    public static final int layoutId = 2130903040;
    public static final int addFriend = com.leaf.appsdk.R.layout.addFriend;
    public static final int cctvList = com.leaf.appsdk.R.layout.cctvList;
    public static final int cctvView = com.leaf.appsdk.R.layout.cctvView;
    public static final int friendRow = com.leaf.appsdk.R.layout.friendRow;
    public static final int titleListView = com.leaf.appsdk.R.layout.titleListView;
}
