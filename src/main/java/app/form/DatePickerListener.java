/*
 * Receives the day chosen in the date picker, then stores it in the field, marks the field changed
 * and shows it. For date-time fields it chains to the time picker; otherwise it notifies the
 * field's DateListener.
 */
package app.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import app.util.AppUtils;
import app.util.UiHelper;

import java.util.Calendar;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    final DateClickListener dateClickListener;
    final Calendar calendar;

    DatePickerListener(DateClickListener dateClickListener, Calendar calendar) {
        this.dateClickListener = dateClickListener;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Ignore the callback unless the picker is showing.
        if(!view.isShown()) return;

        dateClickListener.form.changed = true;

        Calendar c = Calendar.getInstance();
        // Setting only year, month and day keeps the time of day from getInstance. The time part
        // is therefore the moment of picking until the time picker overrides the hour and minute.
        c.set(year, monthOfYear, dayOfMonth);
        dateClickListener.form.date = c.getTime();
        // Only the date is shown here; TimePickerListener replaces it with the date-time text.
        dateClickListener.dateView.setText(AppUtils.dayDate.format(dateClickListener.form.date));
        if(dateClickListener.form.showTime)
            UiHelper.showTimePickerForCalendar(dateClickListener.form.activity, calendar, new TimePickerListener(this));
        else if(dateClickListener.form.listener != null)
            dateClickListener.form.listener.onDateChanged(dateClickListener.form.getDate());
    }
}
