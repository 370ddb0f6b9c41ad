/*
 * Failure callback for BaseActivity.runWithRetry: shows a connection-error toast, hides the
 * loading indicator and shows a center button whose RetryRunnable reruns the same action.
 */
package app.model;

import app.util.AppUtils;

import com.leaf.appsdk.StringRes;

public class ErrorRetryTask implements Runnable { 
	public final Runnable action; 
	public final BaseActivity baseActivity; 

	public ErrorRetryTask(BaseActivity baseActivity, Runnable action) {
		this.baseActivity = baseActivity; 
		this.action = action; 
	}
	
	@Override
	public void run() {
		try {
        	AppUtils.showToastFromResource(baseActivity.activity, StringRes.connectionError); 
        	baseActivity.__hideLoadingIndicator();
			baseActivity.__showCenterButton(new RetryRunnable(this));
		} catch (Exception e) { e.printStackTrace(); }
	} 
}
