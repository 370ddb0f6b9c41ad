/*
 * Removes one user row from its list and, if the list is then empty, adds the screen's placeholder
 * text in its place.
 */
package com.leaf.app.settings;

public class RemoveViewRunnable implements Runnable {
    public final UserClickListener listener;

    public RemoveViewRunnable(UserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.layout.removeView(listener.itemView);
        if (listener.layout.getChildCount() == 0)
            listener.screen.__addNoneAtTheMomentTextView(listener.layout);
    }
}
