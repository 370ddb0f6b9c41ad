/*
 * Completes a date-time pick. It takes the date DatePickerListener stored in the field, sets its
 * hour and minute, shows the result in date-time format and notifies the field's DateListener.
 */
package app.form;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.util.AppUtils;

import java.util.Calendar;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
    final DatePickerListener pickerListener;

    TimePickerListener(DatePickerListener pickerListener) {
        this.pickerListener = pickerListener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Starts from the stored date, so its seconds and milliseconds, the moment the date was
        // picked, are kept.
        Calendar c = Calendar.getInstance();
        c.setTime(pickerListener.dateClickListener.form.date);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        pickerListener.dateClickListener.form.date = c.getTime();
        pickerListener.dateClickListener.dateView.setText(AppUtils.dayDateTime.format(pickerListener.dateClickListener.form.date));
        if(pickerListener.dateClickListener.form.listener != null)
            pickerListener.dateClickListener.form.listener.onDateChanged(pickerListener.dateClickListener.form.getDate());
    }
}
