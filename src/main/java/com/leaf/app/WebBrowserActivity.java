/*
 * Shows a web page named in the launching intent inside an embedded web view, with a title, close
 * and menu buttons and a side drawer that offers a cache-clearing reload. onCreate reads the
 * intent extras, passes PDF links to the file opener and schedules reloadData, which builds the
 * buttons and drawer, configures the view and loads the page. The view's listener callbacks then
 * do the rest: a page start updates orientation, the current URL and a back-loop guard, an error
 * hides the page behind a retry button, and a finished page gets the injected script and puts its
 * title in the bar.
 */
package com.leaf.app;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.DrawerPanel;
import app.model.MenuRow;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.leaf.app.util.WebViewUtils;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import im.delight.android.webview.AdvancedWebView;

public class WebBrowserActivity extends BaseActivity 

implements AdvancedWebView.Listener {
  public AdvancedWebView webView;
  /**
   * The first URL loaded; onPageStarted compares against it to spot a back press that lands
   * straight back on the start page.
   */
  public String initialUrl;
  public String currentUrl;
  public boolean noActionBarButton = false;
  public boolean noActionBarQuitButton = false;
  public boolean noActionBarBackButton = false;
  public String injectJs;
  /**
   * While true, each started page is hidden and shown again only 1000 ms after it finishes; it is
   * set by an error or when a script is to be injected, and nothing here clears it.
   */
  public boolean hasPageError = false;
  public int pageStartCount = 0;
  /**
   * Time in milliseconds of the last back press that got past handleBackPressed; zero until then.
   */
  public long lastBackTime = 0;
  /**
   * Counts starts of initialUrl that come within 500 ms of a back press; a start on any other URL
   * resets it to zero.
   */
  public int refreshLoopCount = 0;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ViewResIds.activity_web_browser);
    
    currentUrl = this.getIntent().getStringExtra("theurl");
    // A missing or empty URL closes the activity at once, before any view lookup.
    if (currentUrl == null || currentUrl.length() == 0) { finish(); return; }
    // A link ending in .pdf, in any letter case, goes to the file opener, and this activity closes
    // without loading it.
    if (currentUrl.toLowerCase().endsWith(".pdf")) {
      AppUtils.logDebug("WebBrowserActivity init redirect to pdfviewer. url=" + currentUrl);
      AppUtils.openFile(this.activity, currentUrl, null, "", false);
      finish();
      return;
    }
    initialUrl = currentUrl;
    AppUtils.logDebug("WebBrowserActivity init url=" + currentUrl);

    injectJs = this.getIntent().getStringExtra("inject_js_onload");
    // A script to inject also turns on the hidden-until-finished display, so the page is revealed
    // only after the script has been sent.
    if (injectJs != null) { hasPageError = true; }
    noActionBarButton = this.getIntent().getBooleanExtra("no_action_bar_button", false);
    noActionBarQuitButton = this.getIntent().getBooleanExtra("no_action_bar_quit_button", false);
    noActionBarBackButton = this.getIntent().getBooleanExtra("no_action_bar_back_button", false);
    String navTitle = getString(StringRes.browser_title);
    String tmp_title = this.getIntent().getStringExtra("title");
    if (tmp_title != null && tmp_title.length() > 0) { navTitle = tmp_title; }

    setSideMenuEnabledFull(false, false, (!noActionBarBackButton));
    showTitle(navTitle);
    
    webView = (AdvancedWebView) this.findViewById(ViewIds.webview);
    // API 19 and up uses a hardware layer and 11 to 18 a software layer; below 11 the layer type
    // is left unchanged.
    if (Build.VERSION.SDK_INT >= 19) {
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 19) {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    this.scheduleReload();
  }

    
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    webView.onActivityResult(requestCode, resultCode, intent);
  }
  
  @Override
  public void onBackPressed() {
    // A back press stops here when handleBackPressed returns false. Otherwise its time is recorded
    // for the loop check, the web view gets the press first, and the activity closes only when the
    // web view returns true.
    if (!this.handleBackPressed()) { return; }
    lastBackTime = System.currentTimeMillis();
    if (!webView.onBackPressed()) { return; }
      
    super.onBackPressed();
  }
    
  @Override
  public void onDestroy() {
    if (webView != null) { webView.onDestroy(); }
    super.onDestroy();
  }
    
  @Override
  public void onPause() {
      webView.onPause();
      super.onPause();
  }
    
  @Override
  public void onResume() {
      super.onResume();
      webView.onResume();
  }

  @Override
  public void reloadData() {
    // Slot 1 holds the close button and slot 2 the drawer toggle; each is skipped when its intent
    // flag is set.
    if (!noActionBarQuitButton) {
      showIconButton(1, DrawableResIds.ic_close, new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          finish();
        }
      });
    }
    if (!noActionBarButton) {
      showIconButton(2, DrawableResIds.ic_menu, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pageHelper.toggle();
        }
      });
      pageHelper = new DrawerPanel(1, this);
      pageHelper.addItem(new MenuRow(
        this.getString(StringRes.reload_page), DrawableResIds.ic_refresh, 
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The cache is cleared first so that the reload fetches the page again instead of
            // reusing stored copies.
            webView.clearCache(true); // clear web cache
            webView.reload();
            pageHelper.hide();
          }
        }
      ));
      pageHelper.refresh();
    }
    
    // URL override checks go to shouldOverrideLoading, which a subclass can override.
    WebViewUtils.configureWebView(activity, webView, new WebViewUtils.UrlOverrideDelegate() {
			@Override
			public boolean handleUrl(WebView v, String url) {
        return shouldOverrideLoading(v, url);
			}
		}, null);
    
    webView.setListener(this, this);
    webView.loadUrl(currentUrl);
  }

  /**
   * Returns false for every URL here, so no link is treated as handled by this activity.
   */
  public boolean shouldOverrideLoading(WebView view, String url) {
    return false;
  }

  @Override
  public void onPageError(int errorCode, String description, String failingUrl) {
    AppUtils.logDebug("onPageError=" + failingUrl + " ; errorCode=" + errorCode + " ; description=" + description);
    // Marks the error so that later loads, the retry included, stay hidden until onPageFinished
    // reveals them.
    hasPageError = true;
    webView.setVisibility(View.INVISIBLE);
    this.setProgressVisible(false);
    this.__showCenterButton(new Runnable() {
      public void run() {
        webView.reload();
      }
    });
  }

  @Override
  public void onPageStarted(String url, Bitmap favicon) {
    AppUtils.logDebug("onPageStarted=" + url);
    
    // The flag counts in either its plain or its URL-encoded form: yes frees rotation, no forces
    // portrait, and a URL with neither keeps the current setting.
    if (url.contains("allowlandscape=yes") || url.contains(AppUtils.urlEncode("allowlandscape=yes"))) {
      landscapeLocked = true; this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    } else if (url.contains("allowlandscape=no") || url.contains(AppUtils.urlEncode("allowlandscape=no"))) {
      landscapeLocked = false; this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    if (url.equals(initialUrl)) {
      // Example: a back press at t and initialUrl starting at t+200 ms raise the count to 1; a
      // second such start makes it 2 and closes the activity instead of loading the start page
      // again.
      if (lastBackTime > 0 && (System.currentTimeMillis() - lastBackTime < 500)) { // refresh back loop
        refreshLoopCount++;
        if (refreshLoopCount > 1) {
          AppUtils.logDebug("WebBrowserActivity exit from refresh loop!");
          this.finish();
          return;
        }
      }
    } else {
      refreshLoopCount = 0; // reset refresh loop
    }
    
    currentUrl = url;
    this.setProgressVisible(true);
    pageStartCount++;
    if (this.hasPageError) {
      // keep the page hidden until onPageFinished shows it
      webView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onExternalPageRequest(String url) {
    AppUtils.logDebug("onExternalPageRequest=" + url);
  }

  @Override
  public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
  }

  @Override
  public void onPageFinished(String url) {
    AppUtils.logDebug("onPageFinished=" + url);
    this.setProgressVisible(false);
    // The script is sent through a javascript: URL after every finished page, not only the first.
    if (injectJs != null) {
      webView.loadUrl("javascript:" + injectJs);
    }
    
    Runnable finishAction = null;
    if (webView.getTitle() != null && webView.getTitle().length() > 0 
        && (!webView.getTitle().startsWith("http://")) && (!webView.getTitle().startsWith("https://"))) {
      finishAction = new Runnable() {
        public void run() {
          WebBrowserActivity.this.setAllTitleTexts(webView.getTitle());
        }
      };
    }
    
    // With the error flag set, the view is shown and the title is applied together 1000 ms later;
    // otherwise the title is set at once.
    if (this.hasPageError) {
      // show the hidden page after a short delay
      final Runnable finishAction2 = finishAction;
      this.handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          webView.setVisibility(View.VISIBLE);
          if (finishAction2 != null) { finishAction2.run(); }
        }
      }, 1000);
    } else {
      if (finishAction != null) { finishAction.run(); }
    }
  }
}
