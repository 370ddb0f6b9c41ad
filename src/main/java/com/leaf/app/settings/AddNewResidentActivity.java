/*
 * Shows a server-hosted page in a WebView for adding a resident, but only when the stored setting
 * "settings_show_add_new_resident" is "1"; otherwise the screen closes at once. onCreate sets up
 * the layout and schedules a reload. reloadData then configures the WebView and loads the built
 * URL.
 */
package com.leaf.app.settings;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AddNewResidentActivity extends BaseActivity {
  public WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The check needs the exact string "1", so any other stored value closes the screen. The
    // return stops the layout setup after finish.
    if (!AppDatabase.getSettingValue(activity, "settings_show_add_new_resident").equals("1")) {
      finish();
      return;
    }

    setContentView(ViewResIds.activity_web_view);
    setSideMenuEnabled(false, true);
    setTitleResource(StringRes.add_new_resident_title);

    webView = (WebView) findViewById(ViewIds.web_view);
    scheduleReload();
  }

  @Override
  public void reloadData() {
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadsImagesAutomatically(true);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // The progress indicator stays visible for every value below 100 and hides once loading
        // completes.
        AddNewResidentActivity.this.setProgressVisible(progress != 100);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps link navigation inside this WebView instead of passing it
        // elsewhere.
        return false;
      }
    });

    String url = AppUtils.getAuthenticationDataBaseURL(activity);
    url += "management.php?action=house&headerfooter=none&sidemenu=none&mode=existingmember";
    url = AppUtils.prepareUrl(activity, url);
    webView.loadUrl(url);
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    // When handleBackPressed returns false, the default back handling is skipped and the screen
    // stays open.
    if (!handleBackPressed())
      return;
    super.onBackPressed();
  }
}
