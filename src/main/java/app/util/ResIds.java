/*
 * Re-exports view ids from the com.leaf.appsdk R class for findViewById. An id finds a view only
 * in a tree whose layout declares that id; otherwise findViewById returns null.
 */
package app.util;

/** Names the code reads for R.id resources. */
public final class ResIds {
    public static final int button = com.leaf.appsdk.R.id.button;
    public static final int captionText = com.leaf.appsdk.R.id.captionText;
    public static final int checkbox = com.leaf.appsdk.R.id.checkbox;
    public static final int closeButton = com.leaf.appsdk.R.id.closeButton;
    public static final int divider = com.leaf.appsdk.R.id.divider;
    public static final int errorText = com.leaf.appsdk.R.id.errorText;
    public static final int extraView = com.leaf.appsdk.R.id.extraView;
    public static final int loadingView = com.leaf.appsdk.R.id.loadingView;
    public static final int pageImage = com.leaf.appsdk.R.id.pageImage;
    public static final int pageIndicator = com.leaf.appsdk.R.id.pageIndicator;
    public static final int photoCounter = com.leaf.appsdk.R.id.photoCounter;
    public static final int photoPager = com.leaf.appsdk.R.id.photoPager;
    public static final int retryButton = com.leaf.appsdk.R.id.retryButton;
    public static final int saveButton = com.leaf.appsdk.R.id.saveButton;
    public static final int shareButton = com.leaf.appsdk.R.id.shareButton;
    public static final int spinner = com.leaf.appsdk.R.id.spinner;
    public static final int spinnerImage = com.leaf.appsdk.R.id.spinnerImage;
    /**
     * subtitle and subtitleText are separate ids, as are title and titleText. Each finds only the
     * view declared with that exact id.
     */
    public static final int subtitle = com.leaf.appsdk.R.id.subtitle;
    public static final int subtitleText = com.leaf.appsdk.R.id.subtitleText;
    public static final int title = com.leaf.appsdk.R.id.title;
    public static final int titleText = com.leaf.appsdk.R.id.titleText;
    /**
     * viewPager and photoPager are two distinct ids, so a pager lookup must use the one its layout
     * declares.
     */
    public static final int viewPager = com.leaf.appsdk.R.id.viewPager;
}
