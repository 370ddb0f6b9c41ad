/*
 * Lets the user change the account email or phone number, chosen by the "field" intent extra, and
 * sends the new value to the server. onCreate sets the mode, the field label and the header, then
 * calls scheduleReload. For a phone change under phone login, it also reads the minimum phone
 * length from the local country table. reloadData builds the form in the container: a locked field
 * showing the current value, a country spinner in phone mode, the new-value field and a Continue
 * button. The button validates the input and posts it asynchronously; the response handler reports
 * errors in dialogs and closes the screen after a confirmed success.
 */
package com.leaf.app.settings;

import app.address.AddressDatabase;
import app.form.FormField;
import app.form.SpinnerPanel;
import app.model.BaseActivity;
import app.model.Country;
import app.net.AppSettings;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.appsdk.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChangeContactActivity extends BaseActivity {
    public FormField currentValueField;
    public FormField newValueField;
    /**
     * Either "email" or "phone"; every branch below tests for these exact strings.
     */
    public String fieldType = "email";
    /**
     * Label inserted into the current and new value captions and into the equal-value message;
     * onCreate sets it before reloadData reads it.
     */
    public String fieldLabel = "";
    /**
     * Minimum text length accepted for a new phone number; it stays 10 unless the country lookup
     * in onCreate yields a positive value.
     */
    public int minPhoneLength = 10;
    /**
     * Keyed by dialing code in insertion order. A repeated dialing code keeps a single entry.
     */
    public LinkedHashMap<String, Country> accountsByNumber = new LinkedHashMap<String, Country>();
    /**
     * Dialing code of each spinner item, in the same order as the spinner items.
     */
    private ArrayList<String> spinnerDialingCodes = new ArrayList<String>();
    /**
     * Created only in phone mode, so it stays null in email mode; only the phone submit path reads
     * its selected position.
     */
    public SpinnerPanel countrySpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_base1);

        String str_field = getIntent().getStringExtra("field");
        // Only the exact, case-sensitive extra "phone" selects phone mode; a missing extra,
        // "Phone" or any other value falls back to email.
        fieldType = (str_field != null && str_field.equals("phone") ? "phone" : "email");

        // These are the defaults when login is not by phone; the phone-login branch below
        // overrides them.
        String screen_title = getString(R.string.common_menu_changeemailaddress);
        String screen_subtitle = getString(R.string.common_menu_changeemailaddress_desc);
        if (AppSettings.loginVia.equals("phone")) {
            if (fieldType.equals("email")) {
                screen_title = getString(R.string.common_menu_changeemailaddress);
                fieldLabel = getString(R.string.common_fields_emailaddress);
                // A null subtitle is passed to setHeader for an email change under phone login.
                screen_subtitle = null;
            } else {
                screen_title = getString(R.string.common_menu_changephonenumber);
                screen_subtitle = getString(R.string.common_menu_changeemailaddress_desc);
                fieldLabel = getString(R.string.common_generic_phonenumber);

                // Минимальная длина номера для страны из настроек
                String sql;
                int countryId;
                countryId = AppSettings.countryId;
                // The country id comes from the app settings, and the first value of the first row
                // is parsed as an int.
                sql = "SELECT minimum_phonenumber_length FROM country WHERE id_country = '" + countryId + "'";
                minPhoneLength = AppUtils.parseIntOrZero(
                        AddressDatabase.getInstance(activity).queryFirstString(sql)
                );
                // Guards against a missing or unusable length: a lookup yielding 0 or a negative
                // number falls back to 10, while a stored 8 would give 8.
                if (minPhoneLength <= 0) {
                    minPhoneLength = 10;
                }
            }
        } else {
            // When login is not by phone, the label is the email label whatever fieldType is.
            fieldLabel = getString(R.string.common_fields_emailaddress);
        }

        setSideMenuEnabled(false, true);
        setHeader(screen_title, screen_subtitle);

        scheduleReload();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) return;
        super.onBackPressed();
    }
    @Override
    public void reloadData() {
        __setText(R.id.activity_title, fieldType.equals("email") ? R.string.settings_changeemail_title : R.string.settings_changephone_title);

        LinearLayout container = (LinearLayout) findViewById(R.id.container);

        // The current value comes from the stored account settings, not from a server request.
        String currValue = (fieldType.equals("email") ? AppSettings.email : AppSettings.phoneNumber);
        currentValueField = new FormField(activity, container, getString(R.string.common_fields_currentvalue, fieldLabel), "", currValue);
        container.addView(currentValueField.createView());
        // The current-value field is display-only; the Continue handler still reads its text to
        // reject an unchanged value.
        currentValueField.getInput().setEnabled(false);
        currentValueField.lockInput();

        if (fieldType.equals("phone")) {
            ArrayList<Country> countries;
            String[] items;
            ArrayList<String> name_list = new ArrayList<>();
            // Both collections are cleared so that running reloadData again starts from empty
            // collections rather than appending a second copy of the countries.
            accountsByNumber.clear();
            spinnerDialingCodes.clear();
            // Only countries matching the filter otp_ready = 1 are offered.
            countries = AddressDatabase.getCountries(activity, "otp_ready = 1");
            if (countries.size() > 0) {
                for (Country data : countries) {
                    // A repeated code keeps one map entry but adds two list items, so the
                    // spinner's codes are kept in their own list.
                    accountsByNumber.put(data.dialingCode, data);
                    spinnerDialingCodes.add(data.dialingCode);
                    // Each item reads as the country name followed by its dialing code in
                    // parentheses, e.g. "Name (44)".
                    String full_name = (data.name + " (" + data.dialingCode + ")");
                    name_list.add(full_name);
                }
            }

            // With no eligible country the screen cannot take a phone number. A dialog is shown
            // whose button finishes the activity. Returning here skips creating the new-value
            // field and the Continue button.
            if (name_list.size() == 0) {
                UiHelper.showMessageBoxResCancelable(activity, R.string.common_labels_alert, R.string.contact_empty_plugin_otp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, false);
                return;
            }
            items = name_list.toArray(new String[0]);

            countrySpinner = new SpinnerPanel(activity, container, "", "", items, "");
            container.addView(countrySpinner.buildView());
        }

        // Created after the spinner so it sits below it in the container; asEmail or asPhone
        // configures the field before createView builds its view.
        newValueField = new FormField(activity, container, getString(R.string.common_fields_newvalue, fieldLabel), "", "");

        if (fieldType.equals("email")) {
            FormField emailField = newValueField;
            emailField.asEmail();
        } else {
            newValueField.asPhone();
        }

        container.addView(newValueField.createView());

        setTextButton(1, getString(R.string.common_actions_continue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: empty input, a value equal to
                // the current one, email format in email mode, then length in phone mode.
                if (newValueField.getInput().getText().toString().length() == 0) {
                    UiHelper.showMessageBoxRes(activity, R.string.common_labels_alert, R.string.common_validation_empty, null);
                    return;
                }
                // This is an exact string comparison, so a value differing only in case or spacing
                // passes this check.
                if (currentValueField.getInput().getText().toString().equals(newValueField.getInput().getText().toString())) {
                    UiHelper.showMessageBox(activity, getString(R.string.common_labels_alert), getString(R.string.common_validation_firstvalueisequalsecondvalue, fieldLabel), null);
                    return;
                }
                if (fieldType.equals("email") && !AppUtils.isValidEmail(newValueField.getInput().getText().toString())) {
                    UiHelper.showMessageBox(activity, getString(R.string.common_labels_alert), getString(R.string.common_validation_emailformat), null);
                    return;
                }
                // Counts every character of the text, so with the default minimum of 10 a
                // 9-character entry is rejected.
                if (fieldType.equals("phone") && newValueField.getInput().getText().toString().length() < minPhoneLength) {
                    UiHelper.showMessageBox(activity, getString(R.string.common_labels_alert), getString(R.string.common_validation_min_digit, getString(R.string.common_generic_phonenumber)), null);
                    return;
                }

                String postData = "";
                String apiPath = "";

                if (fieldType.equals("email")) {
                    apiPath = "user/change-email.php";
                    // The indicator is hidden again only inside the response handler.
                    __showLoadingIndicator(false);
                    postData += "newemail=" + AppUtils.urlEncode(newValueField.getInput().getText().toString());

                    SyncApi.requestAsync(activity, apiPath, postData, new SyncApi.ResponseListener() {
                        @Override
                        public void onResponse(SyncApi.ApiResponse response) {
                            // The response can arrive after the screen is closed; the guard then
                            // skips all UI work, including hiding the indicator.
                            if (activity != null && !finished) {
                                __hideLoadingIndicator();
                                if (response.isSuccess()) {
                                    UiHelper.showMessageBoxRes(activity, R.string.common_labels_successful, R.string.settings_changeemail_form_emailsend, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The activity finishes only when the user dismisses
                                            // the success dialog.
                                            finish();
                                        }
                                    });
                                } else {
                                    // Status -2 is shown as a bad email format and -3 as a
                                    // server-side failure; any other failure uses the response's
                                    // own error dialog.
                                    if (response.hasStatus(-2)) {
                                        UiHelper.showMessageBoxRes(activity, R.string.common_labels_alert, R.string.common_validation_emailformat, null);
                                    } else if (response.hasStatus(-3)) {
                                        UiHelper.showMessageBoxRes(activity, R.string.common_labels_alert, R.string.settings_changeemail_form_failserver, null);
                                    } else {
                                        response.showErrorDialog(activity);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    apiPath = "user/change-phone.php";
                    __showLoadingIndicator(false);

                    Object[] keyArrays = accountsByNumber.keySet().toArray(new String[0]);
                    String[] listAccountsByNumber = (String[]) keyArrays;
                    // Index i of the spinner corresponds to index i of spinnerDialingCodes, so this
                    // position picks the matching dialing code.
                    int selected_dialing_code = countrySpinner.getSpinner().getSelectedItemPosition();

                    postData += "newphone=" + AppUtils.urlEncode(newValueField.getInput().getText().toString());
                    // Both values are URL-encoded and joined with &. For example, codes [1, 1, 44]
                    // with position 2 selected give newphone=...&dialing_code=44.
                    postData += "&dialing_code=" + AppUtils.urlEncode(spinnerDialingCodes.get(selected_dialing_code));

                    SyncApi.requestAsync(activity, apiPath, postData, new SyncApi.ResponseListener() {
                        @Override
                        public void onResponse(SyncApi.ApiResponse response) {
                            if (activity != null && !finished) {
                                __hideLoadingIndicator();
                                if (response.isSuccess()) {
                                    UiHelper.showMessageBoxRes(activity, R.string.common_labels_successful, R.string.settings_changephone_form_phonesend, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                } else {
                                    // Here -2 is shown as the same minimum-digit message as the
                                    // local length check, and -3 as a server-side failure.
                                    if (response.hasStatus(-2)) {
                                        UiHelper.showMessageBox(activity, getString(R.string.common_labels_alert), getString(R.string.common_validation_min_digit, getString(R.string.common_generic_phonenumber)), null);
                                    } else if (response.hasStatus(-3)) {
                                        UiHelper.showMessageBoxRes(activity, R.string.common_labels_alert, R.string.settings_changephone_form_failserver, null);
                                    } else {
                                        response.showErrorDialog(activity);
                                    }
                                }

                            }
                        }
                    });
                }
            }
        });
    }
}
