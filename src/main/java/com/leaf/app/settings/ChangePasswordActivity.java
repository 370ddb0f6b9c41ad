/*
 * Lets the user change the account password through a three-field form and an asynchronous server
 * request. onCreate sets the layout and title and calls scheduleReload; reloadData fills the
 * container with the current, new and confirmation password fields and wires the Continue button.
 * The subtitle line doubles as a link to the server's forgot-password page. On Continue the input
 * is validated locally, and each password is encoded with ServerUtils.encodePassword and then
 * URL-encoded. The response either confirms the change and closes the screen or shows an error
 * dialog.
 */
package com.leaf.app.settings;

import app.form.FormField;
import app.model.BaseActivity;
import app.net.ServerUtils;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.appsdk.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ChangePasswordActivity extends BaseActivity {
    public FormField currentPasswordField;
    public FormField newPasswordField;
    public FormField confirmPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_base1);
        setSideMenuEnabled(false, true);
        showTitle(getString(R.string.settings_changepassword_title));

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
        // The same view id receives the description text and the click listener, so tapping the
        // subtitle opens the forgot-password page.
        int textViewId = R.id.activity_title;
        __setText(textViewId, R.string.settings_changepassword_title_desc);
        final View subtitleText = findViewById(textViewId);
        subtitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is the server base URL plus forgot-password.php, with a URL-encoded
                // reqfrom value taken from a string resource.
                AppUtils.openUrl(
                        activity,
                        ServerUtils.getBaseUrl(activity) + "forgot-password.php" + "?reqfrom=" + AppUtils.urlEncode(activity.getString(R.string.plugin_combodroid))
                );
            }
        });

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // All three fields are password inputs without an icon, added in display order: current,
        // new, confirm.
        currentPasswordField = new FormField(activity, container, getString(R.string.common_fields_currentvalue, getString(R.string.common_generic_password)), "", "");
        currentPasswordField.hideIcon();
        currentPasswordField.asPassword();
        container.addView(currentPasswordField.createView());

        newPasswordField = new FormField(activity, container, getString(R.string.common_fields_newvalue, getString(R.string.common_generic_password)), "", "");
        newPasswordField.hideIcon();
        newPasswordField.asPassword();
        container.addView(newPasswordField.createView());

        // The confirmation caption is the new-value caption followed by the confirm label in
        // parentheses.
        confirmPasswordField = new FormField(activity, container, getString(R.string.common_fields_newvalue, getString(R.string.common_generic_password)) + " (" + getString(R.string.common_fields_confirm) + ")", "", "");
        confirmPasswordField.hideIcon();
        confirmPasswordField.asPassword();
        container.addView(confirmPasswordField.createView());

        setTextButton(
                1,
                getString(R.string.common_actions_continue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validation stops at the first failure: any empty field, new and
                        // confirmation differing, new equal to current, then a length under 6.
                        if (
                                currentPasswordField.getInput().getText().toString().length() == 0
                                        || newPasswordField.getInput().getText().toString().length() == 0
                                        || confirmPasswordField.getInput().getText().toString().length() == 0
                        ) {
                            UiHelper.showMessageBoxRes(activity, R.string.common_labels_alert, R.string.common_validation_empty, null);
                            return;
                        }
                        if (!newPasswordField.getInput().getText().toString().equals(confirmPasswordField.getInput().getText().toString())) {
                            UiHelper.showMessageBoxRes(activity, R.string.common_labels_alert, R.string.common_validation_passwordnotmatched, null);
                            return;
                        }
                        // This check runs only after new and confirmation match, so comparing
                        // current with new is enough.
                        if (currentPasswordField.getInput().getText().toString().equals(newPasswordField.getInput().getText().toString())) {
                            String errorText = getString(R.string.common_validation_firstvalueisequalsecondvalue, getString(R.string.common_generic_password));
                            UiHelper.showMessageBox(activity, getString(R.string.common_labels_alert), errorText, null);
                            return;
                        }
                        // Example: a 5-character new password such as abcde fails here with the
                        // minimum-character message for 6.
                        if (
                                newPasswordField.getInput().getText().toString().length() < 6
                                        || confirmPasswordField.getInput().getText().toString().length() < 6
                        ) {
                            String errorText = getString(R.string.common_validation_min_char, "6");
                            UiHelper.showMessageBox(activity, getString(R.string.common_labels_alert), errorText, null);
                            return;
                        }

                        __showLoadingIndicator(false);
                        // Each password is encoded before URL-encoding; the confirmation is sent
                        // as newpwd2 alongside newpwd.
                        String postData = "oldpwd=" + AppUtils.urlEncode(ServerUtils.encodePassword(currentPasswordField.getInput().getText().toString()))
                                + "&newpwd=" + AppUtils.urlEncode(ServerUtils.encodePassword(newPasswordField.getInput().getText().toString()))
                                + "&newpwd2=" + AppUtils.urlEncode(ServerUtils.encodePassword(confirmPasswordField.getInput().getText().toString()));

                        SyncApi.requestAsync(
                                activity,
                                "user/change-password.php",
                                postData,
                                new SyncApi.ResponseListener() {
                                    @Override
                                    public void onResponse(SyncApi.ApiResponse response) {
                                        // Skips all UI work, including hiding the loading
                                        // indicator, when the response arrives after the activity
                                        // reference is null or the finished flag is set.
                                        if (activity == null || finished) return;
                                        __hideLoadingIndicator();
                                        if (response.isSuccess()) {
                                            UiHelper.showMessageBox(activity, getString(R.string.common_labels_successful), getString(R.string.common_validation_passwordchanged, getString(R.string.common_generic_password)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The screen closes only once the success dialog is
                                                    // dismissed.
                                                    finish();
                                                }
                                            });
                                        } else {
                                            // Status -2 is reported as an error about the earlier
                                            // password; every other failure uses the response's
                                            // own error dialog.
                                            if (response.hasStatus(-2)) {
                                                UiHelper.showMessageBoxRes(activity, R.string.common_labels_alert, R.string.settings_changepassword_form_earlierpassworderror, null);
                                            } else {
                                                response.showErrorDialog(activity);
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }
}
