/*
 * Re-exports layout resource ids from the com.leaf.appsdk R class. Each value goes to
 * LayoutInflater.inflate or setContentView, which builds the view tree from that layout.
 */
package app.util;

/** Names the code reads for R.layout resources. */
public final class LayoutIds {
    public static final int buttonRow = com.leaf.appsdk.R.layout.buttonRow;
    /**
     * The two check box row layouts are separate ids.
     */
    public static final int checkBoxRow = com.leaf.appsdk.R.layout.checkBoxRow;
    public static final int checkBoxRowAlt = com.leaf.appsdk.R.layout.checkBoxRowAlt;
    public static final int imageBanner = com.leaf.appsdk.R.layout.imageBanner;
    public static final int imagePage = com.leaf.appsdk.R.layout.imagePage;
    public static final int loadingRetry = com.leaf.appsdk.R.layout.loadingRetry;
    public static final int spinnerPanel = com.leaf.appsdk.R.layout.spinnerPanel;
    public static final int viewPhoto = com.leaf.appsdk.R.layout.viewPhoto;
}
