/*
 * Toggles a post's like optimistically. The post's flag, count and liker list change and the list
 * redraws before the request goes out. If the server refuses, LikeResponseCallback runs a
 * LikeStateRunnable built from the old state.
 */
package app.chat.adapter;

import app.model.WallPost;
import app.net.AppSettings;
import app.net.SyncApi;

import android.view.View;

public class LikeClickListener implements View.OnClickListener {
    final WallAdapter adapter;
    final int position;
    final WallViewHolder holder;

    public LikeClickListener(WallAdapter adapter, int position, WallViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View buttonView) {
        final WallPost post = adapter.getItem(position);
        // isChecked is the new state: a post not yet liked becomes liked and its count goes up by
        // 1, while a liked post loses the like and its count goes down by 1.
        final boolean isChecked = !post.liked;
        int previousCount = post.likeCount;

        int count = isChecked ? 1 : -1;
        post.liked = isChecked;
        post.likeCount = previousCount + count;
        if (isChecked)
            post.likedUserIds.add(AppSettings.userId);
        else
            post.likedUserIds.remove((Integer) AppSettings.userId);

        adapter.notifyDataSetChanged();

        Runnable stateRunnable = new LikeStateRunnable(this, isChecked, previousCount);

        String url = "wall/like-wallpost.php";
        String postData = "like=" + (isChecked ? "1" : "0") + "&wallpostid=" + post.wallPostId;
        SyncApi.ResponseListener responseListener = new LikeResponseCallback(this, stateRunnable);
        SyncApi.requestAsync(WallAdapter.getActivity(adapter), url, postData, responseListener);
    }
}
