/*
 * Runs once the PDF download completes: it stops if the host activity reference is gone, hides the
 * loading indicator, then queues ShowPdfTask on the UI thread.
 */
package com.leaf.app.view;

import com.github.barteksc.pdfviewer.PDFView;

public class PdfLoadedTask implements Runnable {
    public final ViewPDFActivity activity;
    public final PDFView pdfView;

    public PdfLoadedTask(ViewPDFActivity activity, PDFView pdfView) {
        this.activity = activity;
        this.pdfView = pdfView;
    }

    @Override
    public void run() {
        if(ViewPDFActivity.getHostActivity(activity)==null)
            return;
        activity.__hideLoadingIndicator();
        activity.runOnUiThread(new ShowPdfTask(this));
    }
}
