package app.ui.form;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.form.FormField;
import com.leaf.appsdk.R;

/**
 * The address block of a form: two address lines, the postcode and the country, state and city
 * spinners (ContactDialogs.setupLocationSpinners fills them). Its views are added to the
 * activity's addressLayout container.
 */
public class FormViews {

    public FormField address1Row, address2Row, postcodeRow;
    public Spinner countrySpinner, stateSpinner, citySpinner;

    public FormViews(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.addressLayout);
        address1Row = addRow(activity, container, activity.getString(R.string.address_line_1));
        address2Row = addRow(activity, container, activity.getString(R.string.address_line_2));
        postcodeRow = addRow(activity, container, activity.getString(R.string.postcode));
        countrySpinner = addSpinner(activity, container);
        // EditPersonalInfoActivity checks the country selection through this id.
        countrySpinner.setId(R.id.ContactFormCountrySpinner);
        stateSpinner = addSpinner(activity, container);
        citySpinner = addSpinner(activity, container);
    }

    private static FormField addRow(Activity activity, ViewGroup container, String hint) {
        FormField row = new FormField(activity, container, hint, "", "");
        container.addView(row.createView());
        return row;
    }

    private static Spinner addSpinner(Activity activity, ViewGroup container) {
        Spinner spinner = new Spinner(activity);
        container.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return spinner;
    }
}
