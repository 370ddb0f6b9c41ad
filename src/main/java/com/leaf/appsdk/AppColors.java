/*
 * Gives each listed color resource a second, plain name: every constant copies the id of the
 * R.color entry with the same name, so callers read AppColors.x instead of R.color.x; the values
 * are resource ids, resolved to an actual color through the resources, not colors themselves.
 */
package com.leaf.appsdk;

/** Names the code reads for R.color resources. */
public final class AppColors {
    public static final int HEADER_TEXT = R.color.HEADER_TEXT;
    public static final int PRIMARY = R.color.PRIMARY;
    public static final int a = R.color.a;
    public static final int accent = R.color.accent;
    /**
     * accent and accentColor name two separate resources, so changing one color in the resources
     * leaves the other as it is.
     */
    public static final int accentColor = R.color.accentColor;
    public static final int agreed_text = R.color.agreed_text;
    public static final int approved_status = R.color.approved_status;
    public static final int bluetooth_off_background = R.color.bluetooth_off_background;
    public static final int buttonBackground = R.color.buttonBackground;
    public static final int buttonInactive = R.color.buttonInactive;
    public static final int chatIcon = R.color.chatIcon;
    public static final int color_approved = R.color.color_approved;
    public static final int completed = R.color.completed;
    /**
     * dialogBackground and dialog_background are likewise two distinct resources; pick the one the
     * screen in question already uses.
     */
    public static final int dialogBackground = R.color.dialogBackground;
    public static final int dialog_background = R.color.dialog_background;
    public static final int disabledText = R.color.disabledText;
    public static final int discountedPrice = R.color.discountedPrice;
    public static final int friendText = R.color.friendText;
    public static final int green = R.color.green;
    public static final int headerTint = R.color.headerTint;
    public static final int iconColor = R.color.iconColor;
    public static final int k = R.color.k;
    public static final int location_warning_background = R.color.location_warning_background;
    public static final int notificationAccent = R.color.notificationAccent;
    public static final int onlineText = R.color.onlineText;
    public static final int owner_background = R.color.owner_background;
    public static final int paid_background = R.color.paid_background;
    public static final int points_positive = R.color.points_positive;
    public static final int positive = R.color.positive;
    public static final int reward_unlocked = R.color.reward_unlocked;
    public static final int statusBarDefault = R.color.statusBarDefault;
    public static final int statusBarLoggedIn = R.color.statusBarLoggedIn;
    public static final int stickerSelected = R.color.stickerSelected;
    /**
     * The tab colors are separate resources for active and inactive, plain and selected states, so
     * each state can be changed alone.
     */
    public static final int tabActiveBackground = R.color.tabActiveBackground;
    public static final int tabActiveText = R.color.tabActiveText;
    public static final int tabBackground = R.color.tabBackground;
    public static final int tabBackgroundSelected = R.color.tabBackgroundSelected;
    public static final int tabIcon = R.color.tabIcon;
    public static final int tabIconSelected = R.color.tabIconSelected;
    public static final int tabInactiveBackground = R.color.tabInactiveBackground;
    public static final int tabInactiveText = R.color.tabInactiveText;
    public static final int unread_chat_text = R.color.unread_chat_text;
    public static final int v = R.color.v;
    public static final int wall_background = R.color.wall_background;
}
