/*
 * Switches a status view to its retry state: view visible, loading and error hidden, retry button
 * shown and wired to a RetryClickListener built from this runnable.
 */
package app.form;

import android.view.View;

import app.util.ResIds;

class RetryRunnable implements Runnable {
	final StatusView statusView;
	final boolean destroyOnClick;
	final Runnable onRetry;
RetryRunnable(final StatusView statusView, final boolean destroyOnClick, final Runnable onRetry) {
	this.statusView = statusView;
	this.destroyOnClick = destroyOnClick;
	this.onRetry = onRetry;
}
@Override
public void run() {
	// Inflates the view if needed, since the lines below use the view field directly.
	statusView.getView();
	statusView.view.setVisibility(View.VISIBLE);
	statusView.view.findViewById(ResIds.loadingView).setVisibility(View.GONE);
	statusView.view.findViewById(ResIds.errorText).setVisibility(View.GONE);
	statusView.view.findViewById(ResIds.retryButton).setVisibility(View.VISIBLE);
	statusView.view.findViewById(ResIds.retryButton).setOnClickListener(new RetryClickListener(this));
}
}
