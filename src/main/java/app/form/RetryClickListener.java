/*
 * Handles a tap on the retry button: it destroys or only hides the status view, as the runnable's
 * flag says, then runs the retry callback if one was given.
 */
package app.form;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
	final RetryRunnable retryRunnable;
RetryClickListener(final RetryRunnable retryRunnable) {
	this.retryRunnable = retryRunnable;
}
@Override
public void onClick(View v) {
	if (retryRunnable.destroyOnClick) {
		retryRunnable.statusView.destroy();
	} else {
		retryRunnable.statusView.hide();
	}
	if (retryRunnable.onRetry != null) {
		retryRunnable.onRetry.run();
	}
}
}
