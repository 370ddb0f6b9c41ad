/*
 * Shows the portal in a landscape, full-screen WebView, keeps navigation on the portal's domain,
 * and sends files the portal downloads straight to the system print dialog. reloadData builds the
 * toolbar buttons, the drawer menu and the main WebView. onCreateWindow opens popups in a second
 * WebView inside the holder layout, and onBackPressed closes that popup again. For print URLs,
 * navigationClient stores a cleaned-up file name that the next onDownloadStart uses when it queues
 * the download and records the name in downloadedFiles. When the system reports a finished
 * download, the receiver picks the first recorded file that exists on disk and passes it to
 * printFile.
 */
package com.leaf.app.iwantto;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.MenuRow;
import app.net.DrawerPanel;
import app.util.UiHelper;

import com.leaf.appsdk.R;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class PortalWebActivity extends BaseActivity implements DownloadListener
{
	/**
	 * mainWebView shows the portal. popupWebView is non-null only while a popup created by
	 * onCreateWindow is showing, and onBackPressed checks it to decide which view goes back.
	 */
	public WebView mainWebView;
	public WebView popupWebView;
	/**
	 * Names queued by onDownloadStart that downloadCompleteReceiver has not yet matched to a file
	 * on disk.
	 */
	public ArrayList<String> downloadedFiles;
	/**
	 * Set by navigationClient for print URLs and reset to null by the next onDownloadStart; while
	 * null, the name guessed from the download is used.
	 */
	public String downloadFileName;
	
	/**
	 * JavaScript is enabled on both web views, which is why the lint warning is suppressed.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void reloadData()
	{
		showIconButton(1, R.drawable.icon_arrow_left, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showExitConfirmation();
			}
		});
		
		showIconButton(2, R.drawable.ic_content_copy, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pageHelper.toggle();
			}
		});
		
		// Button 2's listener already refers to pageHelper, which works because the field is only
		// read when the button is clicked.
		pageHelper = new DrawerPanel(1, this);
		pageHelper.addItem(new MenuRow(getString(R.string.add_to_home_screen), R.drawable.ic_point_of_sale_black, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent shortcutIntent = new Intent(activity, PortalWebActivity.class);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				AppUtils.createShortcutWithResourceIcon(activity, shortcutIntent, getString(R.string.label_app_name), R.drawable.custom_app_icon);
				
				pageHelper.hide();
			}
		}));
		
		pageHelper.addItem(new MenuRow(getString(R.string.clear_cache), R.drawable.ic_history_black, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passing true to clearCache also removes files cached on disk before the start
				// page is reloaded.
				mainWebView.clearHistory();
				mainWebView.clearCache(true);
				mainWebView.loadUrl("http://acc.vendor.example/");
				
				pageHelper.hide();
			}
		}));
		
		pageHelper.addItem(new MenuRow(getString(R.string.clear_cookie), R.drawable.ic_history_black, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiHelper.showConfirmDialogRes(activity, R.string.app_name, R.string.need_relogin_message, R.string.clear_cookie, R.string.cancel, new DialogInterface.OnClickListener()
				{
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// From Lollipop on, cookie removal is asynchronous, so the start page
						// reloads in the callback once the cookies are gone. Older versions use
						// the synchronous deprecated call and reload right away.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>()
							{
								@Override
								public void onReceiveValue(Boolean value)
								{
									mainWebView.loadUrl("http://acc.vendor.example/");
								}
							});
						}
						else
						{
							CookieManager.getInstance().removeAllCookie();
							mainWebView.loadUrl("http://acc.vendor.example/");
						}
					}
				}, null);
				
				pageHelper.hide();
			}
		}));
		
		// Offered only in debug mode; it calls a JavaScript function defined by the loaded page.
		if (AppUtils.isDebugMode())
		{
			pageHelper.addItem(new MenuRow(getString(R.string.make_test_order), R.drawable.ic_make_test_order, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mainWebView.loadUrl("javascript:init_new_order_receive();");
					pageHelper.hide();
				}
			}));
		}
		
		pageHelper.refresh();
		
		CookieManager.getInstance().setAcceptCookie(true);
		
		mainWebView = (WebView) findViewById(R.id.main_webview);
		// With multiple windows supported, links that open a new window are routed to
		// onCreateWindow instead of replacing the current page.
		mainWebView.getSettings().setSupportMultipleWindows(true);
		mainWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// The holder is emptied first, so at most one popup exists at a time.
				LinearLayout webviewHolder = (LinearLayout) findViewById(R.id.webviewHolder);
				webviewHolder.removeAllViews();
				webviewHolder.setVisibility(View.VISIBLE);
				
				// create a new webview to serve as a window
				popupWebView = new WebView(activity);
				popupWebView.getSettings().setJavaScriptEnabled(true);
				popupWebView.getSettings().setLoadsImagesAutomatically(true);
				popupWebView.setWebChromeClient(new WebChromeClient());
				popupWebView.setWebViewClient(navigationClient);
				popupWebView.setDownloadListener(PortalWebActivity.this);
				popupWebView.setVisibility(View.VISIBLE);
				popupWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				webviewHolder.addView(popupWebView);
				
				// The new view has to be returned through the transport message and sent, so that
				// WebView attaches it as the new window. The URL is then read from the hit test of
				// the element touched in the parent view and loaded explicitly.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(popupWebView);
				resultMsg.sendToTarget();
				
				String loadUrl = view.getHitTestResult().getExtra();
				popupWebView.loadUrl(loadUrl);
				
				return true;
			}
		});
		mainWebView.setDownloadListener(this);
		
		mainWebView.setWebViewClient(navigationClient);
		mainWebView.getSettings().setJavaScriptEnabled(true);
		
		// Page script sees this object as LeafSound. Only methods marked @JavascriptInterface can
		// be called from the page, and each one vibrates for 100 ms and plays a sound.
		class SoundBridge
		{
			@JavascriptInterface
			public void playReceivedNewBeaconLogSound()
			{
				AppUtils.vibrate(activity, 100);
				AppUtils.playSound(activity, R.raw.new_message_notification);
			}
			
			@JavascriptInterface
			public void playReceivedNewOrderSound()
			{
				AppUtils.vibrate(activity, 100);
				AppUtils.playSound(activity, R.raw.new_received_order_sound);
			}
		}
		
		mainWebView.addJavascriptInterface(new SoundBridge(), "LeafSound");
		mainWebView.getSettings().setLoadsImagesAutomatically(true);
		mainWebView.loadUrl("http://acc.vendor.example/");
	}
	
	/**
	 * Both web views share this client.
	 */
	public WebViewClient navigationClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Any host outside the portal is blocked: the view shows a button that leads back to
			// the start page instead, and returning true cancels the original load.
			boolean loadingOtherDomain = !isPortalHost(url);
			if (loadingOtherDomain)
			{
				view.loadData("<br /><br /><center><input style='padding:20px;font-weight:bold;font-size:15px' type='button' value='" + getString(R.string.touch_here_to_continue) + "' onclick='window.location=\"http://acc.vendor.example/\";' /></center>", "text/html", "UTF8");
				return true;
			}
			else
			{
				boolean isPrintFile = url.contains("print") || url.contains("print-download");
				if (isPrintFile)
				{
					downloadFileName = url.replace("http://", "").replace("https://", "");
					downloadFileName = downloadFileName.substring(downloadFileName.indexOf("/") + 1);
					downloadFileName = downloadFileName.replaceAll("[^A-Za-z0-9.]", "-");
				}
			}
			
			// Returning false lets the WebView load the URL itself, and a downloadable response
			// then reaches onDownloadStart.
			return false;
		}
	};
	
	/**
	 * A null URL or one without a host returns false. Lowercasing with Locale.ROOT keeps the
	 * comparison independent of the device locale. The dot in the suffix check accepts subdomains
	 * but rejects a host such as "xvendor.example".
	 */
	private static boolean isPortalHost(String url)
	{
		String host = url == null ? null : Uri.parse(url).getHost();
		if (host == null)
		{
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		return host.equals("vendor.example") || host.endsWith(".vendor.example");
	}
	
	@Override
	public void onBackPressed()
	{
		// When handleBackPressed returns false, the back press is treated as consumed.
		if (!handleBackPressed())
		{
			return;
		}
		
		// An open popup takes priority: it goes back in its own history if it can. Otherwise it is
		// removed and the field is cleared, so the next back press reaches the main view.
		if (popupWebView != null)
		{
			if (popupWebView.canGoBack())
			{
				popupWebView.goBack();
			}
			else
			{
				LinearLayout webviewHolder = (LinearLayout) findViewById(R.id.webviewHolder);
				webviewHolder.removeAllViews();
				webviewHolder.setVisibility(View.GONE);
				popupWebView = null;
			}
			
			return;
		}
		
		if (mainWebView.canGoBack())
		{
			mainWebView.goBack();
		}
		else
		{
			showExitConfirmation();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This is set before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		landscapeLocked = true;
		
		super.onCreate(savedInstanceState);
		
		downloadedFiles = new ArrayList<>();
		setContentView(R.layout.activity_leaf_web);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		__setFullScreen(true);
		setSideMenuEnabledFull(false, false, true);
		setTitleResource(R.string.label_app_name);
		
		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// activity's lifetime.
		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		// Files left from an earlier run are deleted so the receiver's existence check cannot
		// match a stale file.
		AppUtils.deleteDirectory(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		scheduleReload();
	}
	
	public final void showExitConfirmation()
	{
		UiHelper.showConfirmDialogRes(activity, R.string.app_name, R.string.exit_confirmation_message, R.string.exit, R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}, null);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		unregisterReceiver(downloadCompleteReceiver);
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
	{
		AppUtils.showToastFromResource(activity, R.string.downloading_from_internet);
		
		String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
		// The extension is the text after the last dot, so "report.pdf" gives "pdf". A name
		// without a dot yields the whole name.
		String fileExtension = fileName.split("\\.")[fileName.split("\\.").length - 1];
		
		// Example: a stored "order-print-id-7" with extension "pdf" becomes
		// "order-print-id-7.pdf".
		if (downloadFileName == null)
		{
			downloadFileName = fileName;
		}
		else
		{
			downloadFileName = downloadFileName + "." + fileExtension;
		}
		
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		if (AppUtils.isHoneycombOrLater())
		{
			request.setVisibleInDownloadsUi(false);
		}
		fileName = downloadFileName;
		// Clearing the field means a later download that did not come through a print URL falls
		// back to the guessed name.
		downloadFileName = null;
		
		downloadedFiles.add(fileName);
		
		// DownloadManager makes its own request, so the WebView's cookies for the portal are
		// attached explicitly to keep the session.
		request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie("http://acc.vendor.example/"));
		// The file goes to the app-specific Downloads directory, the same directory the receiver
		// searches and onCreate clears.
		request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		
		DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadManager.enqueue(request);
		
		// This closes the popup or steps back once, using the same rules as the back key.
		onBackPressed();
	}
	
	/**
	 * The broadcast is not matched against a download ID. Instead the receiver scans the names in
	 * queue order, takes the first whose file exists, removes that name and prints the file.
	 */
	public BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (downloadedFiles == null)
			{
				return;
			}
			
			int foundIndex = -1;
			File foundFile = null;
			for (int i = 0; i < downloadedFiles.size(); i++)
			{
				File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), downloadedFiles.get(i));
				foundFile = file;
				if (file.exists())
				{
					foundIndex = i;
					break;
				}
			}
			
			if (foundIndex >= 0)
			{
				downloadedFiles.remove(foundIndex);
				AppUtils.logDebug(foundFile.getAbsolutePath() + " download complete");
				printFile(foundFile);
			}
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Full screen is applied again on every resume after the first.
		if (resumeCount > 1)
		{
			__setFullScreen(true);
		}
	}
	
	/**
	 * The adapter reports one document with no page count. onWrite copies the downloaded file byte
	 * for byte into the print destination, so the printing service receives the file's own
	 * content.
	 */
	public final void printFile(final File file)
	{
		PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
		printManager.print(getString(R.string.print_job_name) + " Document", new PrintDocumentAdapter()
		{
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
			{
				if (cancellationSignal.isCanceled())
				{
					callback.onLayoutCancelled();
					return;
				}
				
				final String fileName = "Name of file";
				PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(fileName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
				
				// Passing true marks the layout as changed, so the framework goes on to call
				// onWrite.
				callback.onLayoutFinished(pdi, true);
			}
			
			@Override
			public void onWrite(PageRange[] oldPages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
			{
				InputStream input = null;
				OutputStream output = null;
				
				try
				{
					input = new FileInputStream(file);
					output = new FileOutputStream(destination.getFileDescriptor());
					
					byte[] buf = new byte[1024];
					int bytesRead;
					
					// read returns -1 at end of file, which ends the loop.
					while ((bytesRead = input.read(buf)) > 0)
					{
						output.write(buf, 0, bytesRead);
					}
					
					// The whole file was written, so all pages are reported.
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
					
				}
				catch (FileNotFoundException e)
				{
				}
				catch (Exception e)
				{
				}
				finally
				{
					// Both streams are closed in the same try block after the copy, whether it
					// finished or failed.
					try
					{
						input.close();
						output.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}, null);
	}
}
