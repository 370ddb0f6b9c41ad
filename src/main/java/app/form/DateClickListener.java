/*
 * Opens the date picker when the field's date view is tapped. The picker starts from the field's
 * current date, or from now if none is set. The result comes back through DatePickerListener,
 * which holds this listener and the same calendar.
 */
package app.form;

import android.view.View;
import android.widget.TextView;

import app.util.UiHelper;

import java.util.Calendar;
import java.util.Date;

class DateClickListener implements View.OnClickListener {
    final DateFormField form;
    final TextView dateView;

    DateClickListener(DateFormField form, TextView dateView) {
        this.form = form;
        this.dateView = dateView;
    }

    @Override
    public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        Date date = form.getDate();
        if(date != null) calendar.setTime(date);
        UiHelper.showDatePickerForCalendar(form.activity, calendar, new DatePickerListener(this, calendar));
    }
}
