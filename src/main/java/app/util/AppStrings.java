/*
 * Re-exports string resource ids from the com.leaf.appsdk R class as static final ints. Each value
 * is an id, not the text: pass it to Context.getString or a Toast call, which returns the text for
 * the device's current locale.
 */
package app.util;

/** Names the code reads for R.string resources. */
public final class AppStrings {
    public static final int appSettingsHint = com.leaf.appsdk.R.string.appSettingsHint;
    public static final int downloadFailed = com.leaf.appsdk.R.string.downloadFailed;
    /**
     * All seven weekday names are here, mixed in with the other constants rather than kept in week
     * order.
     */
    public static final int friday = com.leaf.appsdk.R.string.friday;
    public static final int monday = com.leaf.appsdk.R.string.monday;
    public static final int noDate = com.leaf.appsdk.R.string.noDate;
    public static final int saturday = com.leaf.appsdk.R.string.saturday;
    public static final int saveFailed = com.leaf.appsdk.R.string.saveFailed;
    public static final int savedTo = com.leaf.appsdk.R.string.savedTo;
    public static final int shareUnavailableMessage = com.leaf.appsdk.R.string.shareUnavailableMessage;
    public static final int shareUnavailableTitle = com.leaf.appsdk.R.string.shareUnavailableTitle;
    public static final int shareVia = com.leaf.appsdk.R.string.shareVia;
    public static final int sunday = com.leaf.appsdk.R.string.sunday;
    public static final int thursday = com.leaf.appsdk.R.string.thursday;
    /**
     * today, tomorrow and yesterday are the relative day names, next to the plain weekdays.
     */
    public static final int today = com.leaf.appsdk.R.string.today;
    public static final int tomorrow = com.leaf.appsdk.R.string.tomorrow;
    public static final int tuesday = com.leaf.appsdk.R.string.tuesday;
    public static final int wednesday = com.leaf.appsdk.R.string.wednesday;
    public static final int yesterday = com.leaf.appsdk.R.string.yesterday;
}
