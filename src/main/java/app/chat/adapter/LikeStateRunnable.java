/*
 * Undoes an optimistic like toggle. It restores the liked flag to !isChecked and the count to
 * previousCount, reverses the liker-list change, regreys the button to match and redraws the list.
 */
package app.chat.adapter;

import app.model.WallPost;
import app.net.AppSettings;

import app.util.UiHelper;

class LikeStateRunnable implements Runnable {
    private final LikeClickListener owner;
    private final boolean isChecked;
    private final int previousCount;

    LikeStateRunnable(LikeClickListener owner, boolean isChecked, int previousCount) {
        this.owner = owner;
        this.isChecked = isChecked;
        this.previousCount = previousCount;
    }

    @Override
    public void run() {
        // The button is greyed when isChecked is true, which matches getView, where a post that is
        // not liked gets a grey button.
        UiHelper.setImageButtonGrayscale(owner.holder.likeButton, isChecked);

        WallPost post = owner.adapter.getItem(owner.position);

        post.liked = !isChecked;
        post.likeCount = previousCount;
        if (!isChecked)
            post.likedUserIds.add(AppSettings.userId);
        else
            post.likedUserIds.remove((Integer) AppSettings.userId);

        owner.adapter.notifyDataSetChanged();
    }
}
