/*
 * Sends the asynchronous delete request for the listener's post and hands the reply to
 * DeleteResponseCallback.
 */
package app.chat.adapter;

import app.net.SyncApi;

class DeleteRunnable implements Runnable {
    final DeleteClickListener owner;

    DeleteRunnable(DeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // delete post
        String url = "wall/delete-wallpost.php";
        // For wallPostId 42 this gives wallpostid=42&replyid=0.
        String postData = "wallpostid=" + owner.post.wallPostId + "&replyid=0";
        SyncApi.ResponseListener responseListener = new DeleteResponseCallback(this);
        SyncApi.requestAsync(WallAdapter.getActivity(owner.adapter), url, postData, responseListener);
    }
}
