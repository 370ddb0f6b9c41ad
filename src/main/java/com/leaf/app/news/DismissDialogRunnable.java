/*
 * Closes the feedback dialog held by a FeedbackSubmitClickListener. It is handed to
 * sendFeedbackWithDialog and does nothing when that listener has no dialog.
 */
package com.leaf.app.news;

public class DismissDialogRunnable implements Runnable
{
    public final FeedbackSubmitClickListener submitListener;

    public DismissDialogRunnable(FeedbackSubmitClickListener submitListener)
    {
        this.submitListener = submitListener;
    }

    @Override
    public void run()
    {
        if (submitListener.dialog != null)
        {
            submitListener.dialog.dismiss();
        }
    }
}
