/*
 * A form field that shows a date, or a date and time, as tappable text in place of the text box of
 * the shared field layout. The selected Date is kept in date. It is set by setText, which parses
 * ISO strings, by setDate, or directly by the picker listeners, and getValue turns it back into an
 * ISO string. A tap runs DateClickListener, then DatePickerListener and, when showTime is set,
 * TimePickerListener. The last picker in that chain notifies the DateListener.
 */
package app.form;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppStrings;
import app.util.AppUtils;
import app.R;

import java.util.Date;

public class DateFormField extends FormField {
    /**
     * Selects the date-time formats instead of the date-only ones for parsing, display and
     * getValue.
     */
    boolean showTime = false;
    public interface DateListener {
        void onDateChanged(Date date);
    }

    public DateFormField(Activity act, ViewGroup cont, String hint, String title, String text) {
        super(act, cont, hint, title, text);
        // The base constructor only stores the text. Parsing happens here, and because setDate
        // calls getDateView, the view is inflated during construction.
        setText(text);

    }

    public DateFormField(Activity act, ViewGroup cont, String hint, String title, String text, boolean showTime) {
        super(act, cont, hint, title, text);
        // Must be set before setText so the text is parsed with the date-time format, not the
        // date-only one.
        this.showTime = showTime;
        setText(text);

    }

    // Last set date.
    Date date;

    DateListener listener;

    public void openPicker() {
        if(view != null)
        view.findViewById(R.id.date_view).performClick();
    }

    /**
     * Stores the date and renders it: the no-date string for null, otherwise the day-date or
     * day-date-time format.
     */
    public void setDate(Date date) {
        this.date = date;
        TextView datePicker = getDateView();
        if(datePicker != null) {
            if(date == null) datePicker.setText(AppStrings.noDate);
            else datePicker.setText((showTime? AppUtils.dayDateTime : AppUtils.dayDate).format(date));
        }
    }

    @Override
    public DateFormField hideIcon() {
        iconHidden = true;
        if(view != null) view.findViewById(R.id.field_icon).setVisibility(View.GONE);
        return this;
    }

    public void setListener(DateFormField.DateListener listener) {
        this.listener = listener;
    }

    @Override
    public String getValue() {
        // Returns the empty string when no date is set.
        if(getDate() != null) return (showTime? AppUtils.isoDateTime: AppUtils.isoDate).format(date);
        return "";
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Only the date view's clickability changes; its appearance is left as is.
     */
    @Override
    public void setEnabled(boolean enabled) {
        getDateView().setClickable(enabled);
    }

    @Override
    public void setText(String val) {
        // Null, empty and the all-zero date string all count as no date. A string that fails to
        // parse also clears the date rather than throwing.
        if(val == null || val.length() == 0 || val.equals("0000-00-00"))
            setDate(null);
        else {
            try {
                setDate(showTime? AppUtils.isoDateTime.parse(val) : AppUtils.isoDate.parse(val));
            } catch(Exception ex) {
                ex.printStackTrace();
                setDate(null);
            }
        }
    }

    @Override
    public ViewGroup createView() {
        // Unlike the base class, this ignores presetView and always inflates the shared layout,
        // hiding the text box and showing the date view.
        if(view != null) return view;

        LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
        view = (ViewGroup) inflater.inflate(R.layout.field_input, container, false);

        if(title != null && title.length() > 0) {
            view.findViewById(R.id.field_title).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.field_title)).setText(title);
        } else view.findViewById(R.id.field_title).setVisibility(View.GONE);

        if(helperText != null && helperText.length() > 0) {
            view.findViewById(R.id.helper_text).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.helper_text)).setText(helperText);
        } else view.findViewById(R.id.helper_text).setVisibility(View.GONE);

        ((EditText)view.findViewById(R.id.input_text)).setVisibility(View.GONE);

        TextView datePicker = (TextView) view.findViewById(R.id.date_view);
        if(hint != null && hint.length() > 0) {
            ((TextView)view.findViewById(R.id.hint_label)).setText(hint);
        } else view.findViewById(R.id.hint_label).setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        datePicker.setOnClickListener(new DateClickListener(this, datePicker));

        // Renders any date that was set before the view existed.
        setDate(date);

        if(iconHidden) view.findViewById(R.id.field_icon).setVisibility(View.GONE);

        return view;
    }

    public Date getDate() { return date; }

    /**
     * Creates the view on first use, so callers may use the date view before calling createView.
     */
    public TextView getDateView() {
        if(view == null) createView();
        return(TextView) view.findViewById(R.id.date_view);
    }
}
