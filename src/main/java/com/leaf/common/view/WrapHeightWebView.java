package com.leaf.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that takes the height of its content, for HTML text inside a scrolling page.
 */
public class WrapHeightWebView extends WebView {

    public WrapHeightWebView(Context context) {
        super(context);
    }

    public WrapHeightWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapHeightWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows an HTML fragment. */
    public void setHtml(String html) {
        loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured without a height limit, the view is as tall as its content.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
