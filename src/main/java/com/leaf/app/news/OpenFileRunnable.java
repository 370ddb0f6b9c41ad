package com.leaf.app.news;

import app.util.AppUtils;

/**
 * Opens the file using the same url and path the originating DownloadClickListener was built with.
 */
public class OpenFileRunnable implements Runnable
{
    public final DownloadSuccessRunnable downloadSuccess;

    public OpenFileRunnable(DownloadSuccessRunnable downloadSuccess)
    {
        this.downloadSuccess = downloadSuccess;
    }

    @Override
    public void run()
    {
        AppUtils.openFile(NewsActivity.contextForLikeError(downloadSuccess.downloadClick.activity), downloadSuccess.downloadClick.url, downloadSuccess.downloadClick.file.getAbsolutePath(), "", true);
    }
}
