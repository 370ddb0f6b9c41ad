package app.net;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

/**
 * Debug log, the app's preferences and two settings flags, for AppSettings and NotificationHelper.
 */
public class Logger {

    public static void log(String message) {
        AppUtils.logDebug(message);
    }

    public static SharedPreferences getPreferences(Context context) {
        return AppUtils.getPreferences(context);
    }

    /**
     * Whether the smart lock screen is offered (setting iwantto_show_smart_lock).
     */
    public static boolean isSmartLockAllowed(Context context) {
        return AppSettings.showSmartLock == 1;
    }

    /**
     * The user's consent to send logs, sent to the server as allow_log_report on each group sync.
     */
    public static void setLogReportAllowed(Context context, boolean allowed) {
        getPreferences(context).edit().putBoolean("allow_report_logs", allowed).apply();
    }
}
