/*
 * Reacts to the like request's reply. Only a failure does anything: it shows the error toast and
 * runs the rollback runnable, while a success keeps the optimistic state already on screen.
 */
package app.chat.adapter;

import app.net.SyncApi;

class LikeResponseCallback implements SyncApi.ResponseListener {
    private final LikeClickListener owner;
    private final Runnable stateRunnable;

    LikeResponseCallback(LikeClickListener owner, Runnable stateRunnable) {
        this.owner = owner;
        this.stateRunnable = stateRunnable;
    }

    @Override
    public void onResponse(SyncApi.ApiResponse response) {
        if (WallAdapter.getActivity(owner.adapter) == null)
            return;

        if (!response.isSuccess()) {
            response.showToastError(WallAdapter.getActivity(owner.adapter));

            stateRunnable.run();
        }
    }
}
