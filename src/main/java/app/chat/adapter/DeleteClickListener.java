/*
 * Opens a one-entry options dialog for a wall post; the only action is a DeleteRunnable, which
 * sends the delete request using the adapter's activity.
 */
package app.chat.adapter;

import app.model.WallPost;
import app.net.ContactDialogs;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;

import android.view.View;

public class DeleteClickListener implements View.OnClickListener {
    final WallAdapter adapter;
    final WallPost post;

    public DeleteClickListener(WallAdapter adapter, WallPost post) {
        this.adapter = adapter;
        this.post = post;
    }

    @Override
    public void onClick(View v) {
        // show options dialog
        String[] items = {WallAdapter.getActivity(adapter).getString(StringRes.deletePost)};
        // The items, actions and icons arrays are parallel, so entry 0 of each describes the same
        // option.
        Runnable[] actions = new Runnable[]{new DeleteRunnable(this)};
        int[] icons = new int[]{DrawableResIds.deleteIcon};

        ContactDialogs.showOptionsDialogWithIcons(WallAdapter.getActivity(adapter), null, items, actions, icons);
    }
}
