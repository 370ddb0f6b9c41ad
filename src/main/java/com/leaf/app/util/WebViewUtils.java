/*
 * Configures an AdvancedWebView for in-app pages and routes the URLs it opens to native actions.
 * configureWebView applies the settings, then installs a client that offers each navigation first
 * to the caller's UrlOverrideDelegate and then to translateUrlToAction. It also adds a chrome
 * client for window closing, new windows and camera requests, a download listener, and the script
 * bridge. Both navigation and new-window handling share translateUrlToAction, which hands non-http
 * URLs to the system, runs deep-link rules, opens feedback and obeys browser and finish flags. The
 * host helpers compare a URL with a fixed domain and the two configured host strings.
 */
package com.leaf.app.util;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.DeepLinkRule;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.util.UiHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.leaf.appsdk.StringRes;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewUtils {
	/**
	 * Exposed to page scripts as AppJsInterface. The WebView calls its annotated methods on a
	 * background thread, not the UI thread, which is why the layout change is posted to the
	 * activity. The constructor sets the fields once, and the callback may be null.
	 */
	@Keep
	public static class LeafAppJsInterface {
		public Activity ctx;
		public WebView webView;
		public NativePageCallback jsCallNativePageAction;

		public LeafAppJsInterface(Activity ctx, WebView webView, NativePageCallback callback) {
			this.ctx = ctx;
			this.webView = webView;
			this.jsCallNativePageAction = callback;
		}

		@JavascriptInterface
		public void updateNewWebviewHeight(final int height) {
			AppUtils.logDebug("### LeafAppJsInterface : updateNewWebviewHeight() height="+height);
			this.ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (webView != null) {
						// The cast requires the WebView to sit in a LinearLayout. The script's
						// value, for example 480, is applied as a raw pixel height.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) webView.getLayoutParams();
						lp.height = height;
						webView.setLayoutParams(lp);
					}
				}
			});
		}

		@JavascriptInterface
		public void toast(String text) {
			AppUtils.logDebug("### LeafAppJsInterface : toast() text="+text);
			AppUtils.showToast(ctx, text);
		}

		@JavascriptInterface
		public void toastLong(String text) {
			AppUtils.logDebug("### LeafAppJsInterface : toastLong() text="+text);
			AppUtils.showLongToast(ctx, text);
		}

		@JavascriptInterface
		public void alert(String title, String text) {
			AppUtils.logDebug("### LeafAppJsInterface : alert() text="+text);
			UiHelper.showMessageBox(ctx, title, text, null);
		}

		@JavascriptInterface
		public void nativePageAction(String action) {
			AppUtils.logDebug("### LeafAppJsInterface : nativePageAction() action="+action);
			// Passes the action string on unchanged; with no callback the call does nothing.
			if (jsCallNativePageAction != null) {
				jsCallNativePageAction.onNativePageAction(action);
			}
		}
	}

	public static void configureWebView(final BaseActivity activity, AdvancedWebView webView, final UrlOverrideDelegate delegate, NativePageCallback nativePageCallback) {
		CookieManager.getInstance().setAcceptCookie(true);
		webView.setDesktopMode(false);
		webView.setThirdPartyCookiesEnabled(true);
		webView.setCookiesEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );
		}

		// Used only when the template is non-empty. With RELEASE "8.1.0", [OSVERSION] becomes
		// "8.1.0" and [OSVERSION_UNDERSCORE] becomes "8_1_0". The first replace leaves the
		// underscore placeholder alone, because "[OSVERSION]" with its closing bracket does not
		// occur inside it.
		if (AppSettings.userAgentTemplate.length() > 0) {
			webView.getSettings().setUserAgentString(AppSettings.userAgentTemplate
					.replace("[OSVERSION]", android.os.Build.VERSION.RELEASE)
					.replace("[OSVERSION_UNDERSCORE]", android.os.Build.VERSION.RELEASE.replace(".", "_"))
			);
		}

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setUseWideViewPort(false);
		// With multiple windows enabled, window.open and target=_blank reach onCreateWindow below
		// instead of loading in this view.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		if (AppUtils.isSdkAtLeast(21)) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		if (AppUtils.isSdkAtLeast(16)) {
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		if (AppUtils.isSdkAtLeast(16)) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		if (AppUtils.isSdkAtLeast(11)) {
			webView.getSettings().setAllowContentAccess(true);
		}
		webView.getSettings().setAllowFileAccess(true);

		webView.getSettings().setBuiltInZoomControls(false); // disable

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				AppUtils.logDebug("onReceivedError= "+error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppUtils.logDebug("WebViewClient: shouldOverrideUrlLoading= "+url);
				if (delegate != null && delegate.handleUrl(webView, url)) {
					AppUtils.logDebug("WebViewClient: handled by custom delegate");
					return true;
				}
				else if (translateUrlToAction((BaseActivity) view.getContext(), url)) {
					AppUtils.logDebug("WebViewClient: handled by translateUrlToAction()");
					return true;
				}
				else {
					AppUtils.logDebug("WebViewClient: not handled");
					return false;
				}
			}



			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				String message;
				// Only SSL_UNTRUSTED can change the outcome; the other listed errors are just
				// logged. When the failing URL's host matches a configured base, the handler is
				// cancelled and the superclass call is skipped. Every other case goes to the
				// superclass handling.
				switch (error.getPrimaryError())
				{
					case SslError.SSL_EXPIRED:
						message = "SslError : The certificate has expired.";
						AppUtils.logDebug(message);
						break;
					case SslError.SSL_NOTYETVALID:
						message = "The certificate is not yet valid.";
						AppUtils.logDebug(message);
						break;
					case SslError.SSL_IDMISMATCH:
						message = "The certificate Hostname mismatch.";
						AppUtils.logDebug(message);
						break;
					case SslError.SSL_UNTRUSTED:
						message = "SslError : The certificate authority is not trusted.";
						AppUtils.logDebug(message);
						if (error.getUrl() != null) {
							if (isTrustedDomainHost(activity, error.getUrl())) {
								handler.cancel();
								return;
							}
						}
						break;
				}

				super.onReceivedSslError(view, handler, error);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				AppUtils.logDebug("WebView clicked window.close()");
				activity.finish();
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage message) {
				// This console text is what the engine logs when a script closes a window it did
				// not open. It is treated like window.close() and finishes the activity. Returning
				// true marks every message as handled.
				if (message.message().contains("Scripts may close only the windows that were opened by it.")) {
					activity.finish();
				}
				else {
					AppUtils.logDebug("onConsoleMessage = "+message.message());
				}

	            return true;
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				AppUtils.logDebug("onCreateWindow()");

				String url = null;

				// For an image inside a link, the hit test's extra is the image source. The link
				// target is therefore requested with requestFocusNodeHref and read from the
				// message's "url" key.
				WebView.HitTestResult result = view.getHitTestResult();
				if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					Handler handler = view.getHandler();
					Message clickMessage = handler.obtainMessage();
					view.requestFocusNodeHref(clickMessage);
					Bundle extras = clickMessage.getData();
					url = extras.getString("url");
					AppUtils.logDebug("onCreateWindow() SRC_IMAGE_ANCHOR_TYPE. detect url="+url);
				}
				else {
					url = result.getExtra();
				}

				if (url == null) {
					AppUtils.logDebug("onCreateWindow() url null");
					Handler handler = view.getHandler();
					Message clickMessage = handler.obtainMessage();
					view.requestFocusNodeHref(clickMessage);
					Bundle extras = clickMessage.getData();
					url = extras.getString("url");
					AppUtils.logDebug("onCreateWindow() requestFocusNodeHref() url="+url);
				}

				// A URL found here never opens a real window. It goes to translateUrlToAction and,
				// if no native action takes it, to a new in-app web view. Returning true tells the
				// engine the request was handled.
				if (url != null) {
					AppUtils.logDebug("onCreateWindow() 1st try url="+url);
					BaseActivity context = (BaseActivity) view.getContext();

					if (!translateUrlToAction(context, url) ) {
						AppUtils.openWebView(context, url, true, null);
					}
					return true;
				}

				{
					AppUtils.logDebug("onCreateWindow() try other way...");

					// Fallback when no URL is known yet: a throwaway WebView is handed back as the
					// new window, so the page's first navigation in it can be caught.
					WebView newWebView = new WebView(activity);

					newWebView.setWebViewClient(new WebViewClient() {
						// Set after the first non-empty URL, so later loads in the same window are
						// ignored. about:blank is skipped without setting it.
						public boolean redirected = false;

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {

						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
							// Skip about:blank and only handle the first real URL of the new window
							String url = request.getUrl().toString();
							if (redirected) {
								// avoid other call
								return true;
							}
							if (url !=null && url.equals("about:blank")) {
								return true;
							}
							if (url!= null && url.length() > 0) {
								redirected = true;
							}

							AppUtils.logDebug("onCreateWindow() try other way. new webview url="+url);
							BaseActivity context = (BaseActivity) view.getContext();
							if (!translateUrlToAction(context, url) ) {
								AppUtils.openWebView(context, url, true, null);
							}
							return true;
						}
					});

					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					transport.setWebView(newWebView);
					resultMsg.sendToTarget();
					return true;
				}
			}


			// Grants camera access to the page once the runtime permission is granted
			@Override
			public void onPermissionRequest(final PermissionRequest request) {
				String[] resources = request.getResources();
				for (String resource : resources) {
					if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
						// Asks for the CAMERA runtime permission, then grants only video capture
						// or denies the whole request. The loop stops at the first video-capture
						// entry.
						activity.__requestPermission(android.Manifest.permission.CAMERA, new Runnable() {
							@Override
							public void run() {
								request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
							}
						}, new Runnable() {
							@Override
							public void run() {
								request.deny();
							}
						}, activity.getString(StringRes.cameraPermissionMessage), "");

						break;
					}
				}
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
											 WebChromeClient.FileChooserParams fileChooserParams) {

				return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
			}

		});



		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				AppUtils.logDebug("WebView onDownloadStart url="+url);
				// Downloads are not handled in the view: the URL goes to whichever app handles
				// ACTION_VIEW, and the activity is finished.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				activity.finish();
			}
		});

		// Annotated methods are exposed to scripts only from API 17; a page calls them as
		// AppJsInterface.toast("text").
		if (AppUtils.isSdkAtLeast(17)) {
			webView.addJavascriptInterface(new WebViewUtils.LeafAppJsInterface(activity, webView, nativePageCallback), "AppJsInterface");
		}
	}


	/**
	 * Returns true when a native action consumed the URL. Any exception, including a null url, is
	 * caught, and the call then returns whatever nativeLaunched holds at that point.
	 */
	public static boolean translateUrlToAction(final BaseActivity activity, String url) {
		AppUtils.logDebug("translateUrlToAction() url="+url);
		boolean nativeLaunched = false;
		try {
			// A URL such as "tel:123" goes to the system viewer and returns true. If no app
			// handles it, startActivity throws and the outer catch returns false.
			if (!url.startsWith("http:") && !url.startsWith("https:")) {
				AppUtils.logDebug("WebViewClient: handled by Android ACTION_VIEW");
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			Uri uri = Uri.parse(url);


			// The first webviewnativeaction value is parsed as a DeepLinkRule JSON object. Its
			// launch result is kept, but checking goes on, so a branch below may still return
			// true.
			if (url.contains("webviewnativeaction=")) {
				List<String> values = uri.getQueryParameters("webviewnativeaction");
				if (values.size() > 0) {
					String value = values.get(0);
					DeepLinkRule rule = DeepLinkRule.fromJson(new JSONObject(value));
					if (rule != null) {
						nativeLaunched = rule.launch(activity);
					}
				}
			}

			// A URL containing the appaction marker skips the browser and finish flags and the
			// configured rules. Only actionkey=feedback is handled; other keys fall through to
			// return nativeLaunched.
			if (url.contains("appaction=")) {
				String actionKey = AppUtils.getQueryParam(uri, "actionkey", null);
				if (actionKey != null && actionKey.equals("feedback")) {
					// A negative result, including the -1 fallback, returns false. A groupid of 12
					// opens feedback for group 12 directly, while 0 shows the group picker
					// filtered by the specialmode regex.
					int groupId = AppUtils.parseIntOrDefault(AppUtils.getQueryParam(uri, "groupid", "0"), -1);
					if (groupId < 0) {
						return false;
					}
					final String feebackExtra = AppUtils.getQueryParam(uri, "feedback_extra", null);
					if (groupId > 0) {
						AppUtils.openFeedback(activity, groupId, feebackExtra);
					}
					else {
						String groupNameCoditionRegex = AppUtils.getQueryParam(uri, "specialmode", null);
						ContactDialogs.showGroupPicker(activity, 0, null, false, false, groupNameCoditionRegex, true, true, new ContactDialogs.GroupSelectListener() {
							@Override
							public void onGroupPicked(int picked_groupid) {
								AppUtils.openFeedback(activity, picked_groupid, feebackExtra);
							}
						});
					}

					return true;
				}
			}
			else {
				// Flags are matched as substrings anywhere in the URL, and the first one found
				// wins.
				if (url.contains("usedevicebrowserandfinish=1")) {
					AppUtils.openUrl(activity, url);
					activity.finish();
					return true;
				}
				else if (url.contains("usedevicebrowser=1")) {
					AppUtils.openUrl(activity, url);
					return true;
				}
				else if (url.contains("devicefinish=1")) {
					activity.finish();
					return true;
				}

				// The configured rule array is parsed on every call. The first rule that matches
				// and launches returns true, and a matching rule whose launch fails lets later
				// rules try. Parse errors are caught here, leaving nativeLaunched as the result.
				if (AppSettings.webViewNativeActionRules.length() > 0) {
					try {
						ArrayList<DeepLinkRule> rules = DeepLinkRule.fromJsonArray(new JSONArray(AppSettings.webViewNativeActionRules));
						if (rules.size() > 0) {
							for (DeepLinkRule rule : rules) {
								if (rule.matches(url)) {
									AppUtils.logDebug("WebViewNativeAction match! url="+url);
									if (rule.launch(activity)) {
										return true;
									}
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
		return nativeLaunched;
	}


	public static boolean isTrustedDomainUrl(Context ctx, String url) {
		String u1 = ctx.getString(StringRes.hostUrl).replace("http://", "").replace("https://", "");
		String u2 = ctx.getString(StringRes.altHostUrl).replace("http://", "").replace("https://", "");
		return (url != null && (url.contains("app-domain.example") || url.contains(u1) || url.contains(u2)));
	}

	/**
	 * Only the URL's lowercased host is compared, against each base or its subdomains. With base
	 * "a.example", "api.a.example" matches but "evila.example" does not. A URL without a host
	 * gives false.
	 */
	private static boolean isTrustedDomainHost(Context ctx, String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		String[] bases = { "app-domain.example", hostOf(ctx.getString(StringRes.hostUrl)), hostOf(ctx.getString(StringRes.altHostUrl)) };
		for (String base : bases) {
			if (base != null && base.length() > 0 && (host.equals(base) || host.endsWith("." + base))) {
				return true;
			}
		}
		return false;
	}

	private static String hostOf(String configured) {
		String host = Uri.parse("http://" + configured.replace("http://", "").replace("https://", "")).getHost();
		return host == null ? null : host.toLowerCase(Locale.ROOT);
	}


	/**
	 * Returning true marks the URL as consumed, so the WebView does not load it.
	 */
	public interface UrlOverrideDelegate {
		public boolean handleUrl(WebView view, String url);
	}
	/**
	 * Receives the raw string that page scripts pass to nativePageAction.
	 */
	public interface NativePageCallback {
		public void onNativePageAction(String action);
	}
	
}
