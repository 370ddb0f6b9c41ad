/*
 * Opens a PDF viewer screen from intent extras, showing a local copy at once when it already
 * exists and otherwise downloading it first. The file location depends on an explicit path or the
 * share setting. After a download, PdfLoadedTask and then ShowPdfTask finish the job through the
 * public fields here. A share button appears only when sharing is allowed and the file is on disk.
 */
package com.leaf.app.view;

import app.model.BaseActivity;
import app.util.AppUtils;

import android.os.Bundle;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import app.util.NetworkHelper;

import java.io.File;

public class ViewPDFActivity extends BaseActivity {

    public String pdfName, pdfUrl;
    public String pdfFilePath;
    public File pdfFile;

    public boolean allowShare = true;

    // gives the helper tasks access to the base activity reference
    public static BaseActivity getHostActivity(ViewPDFActivity pdfActivity) {
        return pdfActivity.activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pdfName = getIntent().getStringExtra("pdf_name");
        pdfUrl = getIntent().getStringExtra("pdf_url");
        // A missing extra yields false, so the field's initial true is always replaced here.
        allowShare = getIntent().getBooleanExtra("allow_share", false);
        pdfFilePath = getIntent().getStringExtra("pdf_filepath");

        // fall back to opening the url when the viewer layout cannot be created
        try {
            // On failure the activity closes and the URL is opened instead, so no viewer state
            // below is set up.
            setContentView(ViewResIds.view_pdf_activity);
        }catch(Exception e){
            finish();
            AppUtils.openUrl(activity, pdfUrl);
            return;
        }

        setSideMenuEnabled(false, false);
        showTitle(pdfName);
        findViewById(ViewIds.pdf_view).setVisibility(View.VISIBLE);

        final PDFView pdfView = (PDFView) findViewById(ViewIds.pdf_view);
        // An explicit path wins. Otherwise shareable PDFs go under AppUtils.pdfDir, and the rest
        // go in the cache dir with an "sf-" prefix, so the same URL can map to two different
        // files.
        if(pdfFilePath!=null){
            pdfFile = new File(pdfFilePath);
        }else {
            if(allowShare)
                pdfFile = new File(AppUtils.pdfDir, AppUtils.getFileName(pdfUrl));
            else
                pdfFile = new File(activity.getCacheDir(), "sf-"+AppUtils.getFileName(pdfUrl));
        }
        // A file already present, from an earlier download or a given path, is shown without any
        // network call.
        if(pdfFile.exists()){
			// show pdf
            pdfView.fromFile(pdfFile)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .scrollHandle(new DefaultScrollHandle(activity))
                    .load();

            showShareButton();
        } else {
            // loading pdf
            AppUtils.showToastFromResource(activity, StringRes.please_wait);
            __showLoadingIndicator(false);

            // The PdfLoadedTask carries this activity and the view so the display can finish
            // later. The second runnable hides the indicator, shows an error toast and closes the
            // screen.
            NetworkHelper.downloadInBackground(activity, pdfUrl, pdfFile, null, new PdfLoadedTask(this, pdfView), new Runnable() {
                @Override
                public void run() {
                    if(activity==null)
                        return;
                    __hideLoadingIndicator();
                    AppUtils.showToastFromResource(activity, StringRes.error_loading_resource);
                    finish();
                }
            });
        }
	}

    /**
     * Called both on the direct path and from ShowPdfTask after a download.
     */
    public void showShareButton() {
        if(allowShare==false)
            return;
        // The share intent needs a real file path, so the button is withheld until the PDF exists.
        if(pdfFile==null || !pdfFile.exists())
            return;
        setTextButton(1, getString(StringRes.share), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.shareFile(activity, pdfFile.getAbsolutePath(), "application/pdf");
            }
        });
    }

    @Override
    public void reloadData() {

    }

}
