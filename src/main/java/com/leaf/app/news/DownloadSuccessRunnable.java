/*
 * Runs after an attachment download succeeds: it hides the loading indicator and opens the file
 * through OpenFileRunnable.
 */
package com.leaf.app.news;

public class DownloadSuccessRunnable implements Runnable
{
    public final DownloadClickListener downloadClick;

    public DownloadSuccessRunnable(DownloadClickListener downloadClick)
    {
        this.downloadClick = downloadClick;
    }

    @Override
    public void run()
    {
        downloadClick.activity.__hideLoadingIndicator();

        // runOnUiThread keeps the file opening on the main thread, whichever thread runs this.
        NewsActivity.contextForSummaryError(downloadClick.activity).runOnUiThread(new OpenFileRunnable(this));
    }
}
