/*
 * Handles a fired reminder alarm: removes the stored reminder, drops alarms delivered far from
 * their scheduled time, and shows a facility booking notification.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import app.net.NotificationHelper;
import app.util.AppUtils;

import java.util.Calendar;

public class ReminderReceiver extends support.content.receiver.BaseReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    app.util.AppUtils.logDebug("Acme LocalNotificationReminder AlarmReceiver Broadcast received.");

    String type = intent.getStringExtra("reminder_type");
    String message = intent.getStringExtra("notf_content");
    String id = intent.getStringExtra("primary_id");
    int reminderId = intent.getIntExtra("reminder_id", 0);
    // Removal happens before the timing check, so a reminder skipped below is still removed.
    if (reminderId > 0) {
      app.util.AppUtils.removeReminder(context, reminderId);
    }

    long fireMilliseconds = intent.getLongExtra("fire_milliseconds", 0);
    if (fireMilliseconds > 0) {
      long currentMillis = Calendar.getInstance().getTime().getTime();
      long diffMs = fireMilliseconds - currentMillis;
      // 2 * 60 * 1000 = 120000 ms on either side. Example: scheduled at 1000000 and delivered at
      // 1180000 gives diffMs -180000, whose absolute value is over 120000, so the reminder is
      // skipped. A missing fire_milliseconds (0) skips the check.
      if ( Math.abs(diffMs) > 2 * 60 * 1000 ) {
        app.util.AppUtils.logDebug("LocalNotificationReminderAlarmReceiver skip this reminder! fire_milliseconds="+ fireMilliseconds +" ; currentMillis="+ currentMillis +" ; diffMs="+ diffMs);
        return;
      }
    }


    // Other types show nothing, and an id that parses to 0 or less is ignored.
    if (type != null && type.equals("facility_booking")) {
      int bookingId = AppUtils.parseIntOrZero(id);
      if (bookingId > 0) {
        NotificationHelper.showFacilityBookingNotification(context, bookingId, message);
      }
    }
  }
}
