/*
 * Center-button action that restarts BaseActivity.runWithRetry with its ErrorRetryTask's action.
 */
package app.model;

public class RetryRunnable implements Runnable {
	public final ErrorRetryTask task; 
	public RetryRunnable(ErrorRetryTask task) { this.task = task; } 
	@Override
	public void run() {
		task.baseActivity.runWithRetry(this.task.action);
	}
}
