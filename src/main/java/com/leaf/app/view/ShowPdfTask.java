package com.leaf.app.view;

import com.github.barteksc.pdfviewer.m.a_2;
import com.leaf.appsdk.StringRes;

import lib.common.helper.AppUtils;

/**
 * Runs on the UI thread after a download. It rechecks the file and shows an error toast and closes
 * the screen if the file is absent.
 */
public class ShowPdfTask implements Runnable {
    public final PdfLoadedTask parent;

    public ShowPdfTask(PdfLoadedTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if(parent.activity.pdfFile.exists())
        {
            // show pdf
            parent.pdfView.B(parent.activity.pdfFile)
                    .f(true)
                    .v(false)
                    .t(new a_2(ViewPDFActivity.getHostActivity(parent.activity)))
                    .h();

            parent.activity.showShareButton();
        } else {
            AppUtils.showToastFromResource(ViewPDFActivity.getHostActivity(parent.activity), StringRes.error_loading_resource);
            parent.activity.finish();
        }
    }
}
