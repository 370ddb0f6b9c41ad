// Stand-in for the AdvancedWebView library (JitPack only): a WebView that reports page start,
// finish, errors and downloads to a Listener, while still passing page events to a WebViewClient
// the app sets. onBackPressed()/onDestroy() named as in the library (minified call sites renamed).
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    private Listener listener;
    private WebViewClient customClient;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) listener.onPageStarted(url, favicon);
                if (customClient != null) customClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) listener.onPageFinished(url);
                if (customClient != null) customClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) listener.onPageError(errorCode, description, failingUrl);
                if (customClient != null) customClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (customClient != null) customClient.onReceivedError(view, request, error);
                else super.onReceivedError(view, request, error);
            }

            // This stub only defers to the app's client and never calls onExternalPageRequest,
            // whereas the library reports URLs outside its permitted hostnames to that callback
            // and blocks them.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return customClient != null && customClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (customClient != null) customClient.onReceivedSslError(view, handler, error);
                else super.onReceivedSslError(view, handler, error);
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (listener != null) {
                    String name = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType);
                    listener.onDownloadRequested(url, name, mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }

    /**
     * The activity argument is ignored in this stub; the library keeps a reference to it so that
     * file chooser results can be delivered.
     */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        customClient = client;
    }

    /** Loads url; with preventCaching a unique query parameter is added. */
    public void loadUrl(String url, boolean preventCaching) {
        if (preventCaching) {
            url = url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
        }
        loadUrl(url);
    }

    /** File chooser results; this stand-in opens no file chooser. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** Goes back in history if possible; returns true when there is nothing to go back to. */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /**
     * The library's desktop mode also rewrites the user agent string and switches zoom support;
     * this stub only sets the wide viewport and overview mode.
     */
    public void setDesktopMode(boolean enabled) {
        WebSettings settings = getSettings();
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }
}
