/*
 * Handles a tap on a downloadable attachment. An existing local copy is opened at once; otherwise
 * the file is downloaded to that same path while a loading indicator shows. On success,
 * DownloadSuccessRunnable passes control to OpenFileRunnable, which opens the file as in the
 * cached case; on failure, DownloadFailedRunnable takes over.
 */
package com.leaf.app.news;

import app.util.AppUtils;

import android.view.View;

import app.util.NetworkHelper;

import java.io.File;

public class DownloadClickListener implements View.OnClickListener
{
    public final NewsActivity activity;
    public final File file;
    public final String url;

    public DownloadClickListener(NewsActivity activity, File file, String url)
    {
        this.activity = activity;
        this.file = file;
        this.url = url;

    }

    @Override
    public void onClick(View v)
    {
        // if file exists, just open it
        if (file.exists())
        {
            AppUtils.openFile(NewsActivity.contextForAnnouncementLoad(activity), url, file.getAbsolutePath(), "", true);
        }
        else
        {
            // download and open actual file
            activity.__showLoadingIndicator(false);
            NetworkHelper.downloadInBackground(NewsActivity.contextForLikeFeedback(activity), url, file, null, new DownloadSuccessRunnable(this), new DownloadFailedRunnable(this));
        }
    }
}
