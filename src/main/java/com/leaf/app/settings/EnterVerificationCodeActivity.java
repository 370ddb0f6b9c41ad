/*
 * Shows one input for a verification code and, on submit, posts it to the server and reports the
 * outcome in a message box. onCreate closes the screen at once when
 * AppSettings.enableVerificationCode is 0. Otherwise it sets the layout and schedules a reload,
 * and reloadData builds the form and the submit button. The click handler and the response
 * callback share only the codeInput field.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;
import app.net.AppSettings;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import app.util.AppUtils;
import app.util.UiHelper;
import app.form.FormField;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterVerificationCodeActivity extends BaseActivity {
  public FormField codeInput;

  @Override public void reloadData() {
      LinearLayout layout = (LinearLayout)findViewById(ViewIds.content_layout);

      // The field is kept in codeInput so the submit handler can read its text at click time.
      layout.addView((codeInput = new FormField(activity, layout, getString(StringRes.enter_verification_code),
          getString(StringRes.verification_code_hint), "")).createView());
    
      codeInput.focusInput();
    
      setTextButton(1, getString(StringRes.submit), new View.OnClickListener() {
        @Override public void onClick(View v) {
          // An empty code sends nothing and shows no message.
          if (codeInput.getValue().length() == 0)
            return;

          __showLoadingIndicator(false);

          // Encoding stops characters such as & or = in the code from splitting the form body.
          String postData = "code=" + AppUtils.urlEncode(codeInput.getValue());

          SyncApi.requestAsync(activity, "user/verify-code.php", postData, new ResponseListener() {
            @Override public void onResponse(ApiResponse response) {
              // The reply can arrive later; with no activity reference the callback stops before
              // touching any view.
              if (activity == null)
                return;
                
              // The spinner is hidden before parsing, so it goes away even if the JSON lacks a
              // field and the catch runs.
              __hideLoadingIndicator();
              
              if (response.isSuccess()) {
                try {
                  JSONObject object = response.json;
  
                  int code = object.getInt("code");
                  String message = object.getString("msg");
  
                  // Code 1 shows msg inside the success format string; any other value shows the
                  // failure text as it came.
                  if (code == 1)
                    UiHelper.showMessageBox(activity, getString(StringRes.verification_result_title),
                        getString(StringRes.verification_success_format, message),
                        null);
                  else {
                    // Falls back to msg when the reply has no englishmsg key.
                    String englishMessage = object.optString("englishmsg", message);
                    UiHelper.showMessageBox(activity, getString(StringRes.verification_result_title), englishMessage, null);
                  }
                }
                catch (JSONException ex) {
                  ex.printStackTrace();
                }
              }
              else
                response.showErrorDialog(activity);
            }
          });
        }
      });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  //--BACK KEY

  @Override
  public void onBackPressed() {
    if (!handleBackPressed())
      return;

    super.onBackPressed();
  }

  //--APP CALLBACKS

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Returning here, before setContentView and scheduleReload, means reloadData never runs when
    // the feature is off.
    if (AppSettings.enableVerificationCode == 0) {
      finish();
      return;
    }

    setContentView(ViewResIds.settings_page);

    setSideMenuEnabled(false, true);

    showTitle(getString(StringRes.enter_verification_code));

    scheduleReload();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
