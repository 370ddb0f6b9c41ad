/*
 * Shows the downloaded PDF on the UI thread, or reports an error and closes the viewer when the
 * file did not arrive.
 */
package com.leaf.app.view;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.leaf.appsdk.StringRes;

import app.util.AppUtils;

public class ShowPdfTask implements Runnable {
    public final PdfLoadedTask parent;

    public ShowPdfTask(PdfLoadedTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Existence is checked again rather than assumed, so a finished download that left no file
        // ends in an error toast and finish() instead of an empty viewer.
        if(parent.activity.pdfFile.exists())
        {
            // show pdf
            parent.pdfView.fromFile(parent.activity.pdfFile)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .scrollHandle(new DefaultScrollHandle(ViewPDFActivity.getHostActivity(parent.activity)))
                    .load();

            parent.activity.showShareButton();
        } else {
            AppUtils.showToastFromResource(ViewPDFActivity.getHostActivity(parent.activity), StringRes.error_loading_resource);
            parent.activity.finish();
        }
    }
}
