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
 * activity's addressLayout container. The field names are the ones the callers use: nameRow,
 * emailRow and phoneRow are the two address lines and the postcode; typeSpinner, levelSpinner and
 * genderSpinner are country, state and city.
 */
public class FormViews {

    public FormField nameRow, emailRow, phoneRow;
    public Spinner typeSpinner, levelSpinner, genderSpinner;

    public FormViews(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.addressLayout);
        nameRow = addRow(activity, container, activity.getString(R.string.address_line_1));
        emailRow = addRow(activity, container, activity.getString(R.string.address_line_2));
        phoneRow = addRow(activity, container, activity.getString(R.string.postcode));
        typeSpinner = addSpinner(activity, container);
        // EditPersonalInfoActivity checks the country selection through this id.
        typeSpinner.setId(R.id.ContactFormCountrySpinner);
        levelSpinner = addSpinner(activity, container);
        genderSpinner = addSpinner(activity, container);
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
