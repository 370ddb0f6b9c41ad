package app.net;

import app.model.BaseActivity;

/**
 * Listener of SyncApi.requestWithLoading: hides the loading indicator that call showed, then hands
 * the response to the caller's listener. action and param are the request, kept for logging.
 */
public class ResultCallback implements SyncApi.ResponseListener {

    public final BaseActivity activity;
    public final SyncApi.ResponseListener listener;
    public final String action;
    public final String param;

    public ResultCallback(BaseActivity activity, SyncApi.ResponseListener listener, String action, String param) {
        this.activity = activity;
        this.listener = listener;
        this.action = action;
        this.param = param;
    }

    @Override
    public void onResponse(SyncApi.ApiResponse response) {
        activity.__hideLoadingIndicator();
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
