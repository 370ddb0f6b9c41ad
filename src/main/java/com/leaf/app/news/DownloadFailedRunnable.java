/*
 * Runs when an attachment download fails. It hides the loading indicator shown by
 * DownloadClickListener and tells the user with an alert box.
 */
package com.leaf.app.news;

import com.leaf.appsdk.StringRes;

import app.util.UiHelper;

public class DownloadFailedRunnable implements Runnable
{
    public final DownloadClickListener downloadClick;

    public DownloadFailedRunnable(DownloadClickListener downloadClick)
    {
        this.downloadClick = downloadClick;
    }

    @Override
    public void run()
    {
        downloadClick.activity.__hideLoadingIndicator();

        // show error message
        UiHelper.showMessageBoxRes(NewsActivity.contextForPhotoLoad(downloadClick.activity), StringRes.alert_title, StringRes.download_failed, null);
    }
}
