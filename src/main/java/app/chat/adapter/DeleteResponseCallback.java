/*
 * Handles the server reply to a post deletion. A failure shows the response's error toast. A
 * success confirms with a toast, drops the post from the activity's list and refreshes that list's
 * adapter.
 */
package app.chat.adapter;

import app.net.SyncApi;
import app.util.AppUtils;

import com.leaf.appsdk.StringRes;

class DeleteResponseCallback implements SyncApi.ResponseListener {
    private final DeleteRunnable runnable;

    DeleteResponseCallback(DeleteRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResponse(SyncApi.ApiResponse response) {
        // Returns early when the adapter has no activity, because every later step needs it.
        if (WallAdapter.getActivity(runnable.owner.adapter) == null)
            return;

        if (!response.isSuccess()) {
            response.showToastError(WallAdapter.getActivity(runnable.owner.adapter));
        } else {
            AppUtils.showToastFromResource(WallAdapter.getActivity(runnable.owner.adapter), StringRes.postDeleted);

            for (int i = 0; i < WallAdapter.getActivity(runnable.owner.adapter).posts.size(); i++) {
                // Matches by wallPostId rather than position, so the right post is removed even if
                // the list shifted while the request ran; only the first match is removed.
                if (WallAdapter.getActivity(runnable.owner.adapter).posts.get(i).wallPostId == runnable.owner.post.wallPostId) {
                    WallAdapter.getActivity(runnable.owner.adapter).posts.remove(i);
                    break;
                }
            }
            WallAdapter.getActivity(runnable.owner.adapter).adapter.notifyDataSetChanged();
        }
    }
}
