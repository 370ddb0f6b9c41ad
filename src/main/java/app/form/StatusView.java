/*
 * Manages a loading, error and retry overlay inside a container. getView inflates the layout once
 * and tags it; the public methods switch it between a loading state, an error message and a retry
 * button, doing the view work on the main thread. Once destroy clears the context, every later
 * call returns at once.
 */
package app.form;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.LayoutIds;
import app.util.ResIds;

public class StatusView{
	/**
	 * Package-private so RetryRunnable can set up the retry state; null until getView runs and
	 * again after destroy.
	 */
	View view;
	private Context context;
	private ViewGroup container;
	public StatusView(Context context, ViewGroup container) {
		this.context = context;
		this.container = container;
	}
	/**
	 * With an Activity context the work goes through runOnUiThread. Otherwise the view is inflated
	 * first and the work is posted to the main thread.
	 */
	private void runOnUiThread(Runnable runnable) {
		if (context == null) {
			return;
		}
		if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		}
		if ((context instanceof Activity)) {
			((Activity) context).runOnUiThread(runnable);
		} else {
			getView();
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
	public void show() {
		showAt(-1);
	}
	public void showAt(final int index) {
		if (context == null) {
			return;
		}
		if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getView();
				// A direct child carrying the overlay tag, this view or another one, is removed
				// first, so calling show again does not add a view that still has a parent, which
				// addView rejects.
				View loadingView = container.findViewWithTag("LoadingRetryView");
				if (loadingView != null) {
					container.removeView(loadingView);
				}
				// -1 appends at the end; any other value is an insertion index.
				if (index == -1) {
					container.addView(view);
				} else {
				container.addView(view, index);
				}
			}
		});
	}
	/**
	 * Only hides the view; it stays in the container and showContent, showError or showRetry make
	 * it visible again.
	 */
	public void hide() {
		if (context == null) {
			return;
		}
		if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getView();
				view.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Shows the loading state: spinner visible, retry button and error text hidden.
	 */
	public void showContent() {
		if (context == null) {
			return;
		}
		if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getView();
				view.setVisibility(View.VISIBLE);
				view.findViewById(ResIds.retryButton).setVisibility(View.GONE);
				view.findViewById(ResIds.loadingView).setVisibility(View.VISIBLE);
				view.findViewById(ResIds.errorText).setVisibility(View.GONE);
			}
		});
	}
	public void destroy() {
		if (context == null) {
			return;
		}
		if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getView();
				if (container != null) {
					container.removeView(view);
				}
				// With context cleared, every public method returns at once from now on.
				view = null;
				context = null;
				container = null;
			}
		});
	}
	/**
	 * After a tap on retry the view is destroyed, not just hidden.
	 */
	public void showRetry(final Runnable retryRunnable) {
		showRetryWith(true, retryRunnable);
	}
	public void showRetryWith(final boolean destroyOnClick, final Runnable retryRunnable) {
		if (context == null) {
			return;
		}
		if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		} 
		runOnUiThread(new RetryRunnable(this, destroyOnClick, retryRunnable));
	}
	public void showError(final String errorString) {
		if (context == null) {
			return;
		}
		if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getView(); 
				view.setVisibility(View.VISIBLE);
				view.findViewById(ResIds.retryButton).setVisibility(View.GONE);
				view.findViewById(ResIds.loadingView).setVisibility(View.GONE);
				TextView errorText = (TextView) view.findViewById(ResIds.errorText);
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(errorString);
			}
		});
	}
	public View getView() {
		if (view != null) {
			return view;
		}
		// Inflated against the container for its layout params but not attached; showAt adds it.
		view = LayoutInflater.from(context).inflate(LayoutIds.loadingRetry, container, false);
		view.findViewById(ResIds.retryButton).setVisibility(View.GONE);
		view.findViewById(ResIds.loadingView).setVisibility(View.VISIBLE);
		view.findViewById(ResIds.errorText).setVisibility(View.GONE);
		// The tag is how showAt finds an overlay to remove.
		view.setTag("LoadingRetryView");
		return view;
	}
}
