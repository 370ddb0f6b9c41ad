/*
 * Handles a tap on a blocked-user row by asking SyncApi to unblock that user id. It passes a
 * RemoveViewRunnable, which reads this listener's layout, row view and screen to take the row off
 * the list.
 */
package com.leaf.app.settings;

import app.net.SyncApi;

import android.view.View;
import android.widget.LinearLayout;

public class UserClickListener implements View.OnClickListener {
    public final LinearLayout layout;
    public final View itemView;
    public final SelectedUsersActivity screen;
    public final int userId;

    public UserClickListener(SelectedUsersActivity screen, int userId, LinearLayout layout, final View itemView) {
        this.screen = screen;
        this.userId = userId;
        this.layout = layout;
        this.itemView = itemView;
    }

    @Override
    public void onClick(View item) {
        Runnable successRunnable = new RemoveViewRunnable(this);
        SyncApi.unblockUser(SelectedUsersActivity.activityOf(this.screen), this.userId, successRunnable, true);
    }
}
