package com.leaf.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leaf.appsdk.R;

/**
 * A ListView with a footer row that shows the list state (loading, a text such as "load more",
 * "no results", or a retry prompt) and a callback that runs when the list is scrolled close to
 * its last item, to load the next page. Tapping the footer runs the retry, or else the load-more
 * callback.
 */
public class MyListView extends ListView {

    private LinearLayout footer, footerContent;
    private ProgressBar footerProgress;
    private TextView footerText;
    private boolean footerAdded;
    private int loadMoreThreshold;
    private Runnable loadMoreRunnable, retryRunnable;

    public MyListView(Context context) {
        super(context);
        init();
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (loadMoreRunnable != null && totalItemCount > 0 && visibleItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount - loadMoreThreshold) {
                    loadMoreRunnable.run();
                }
            }
        });
    }

    private void ensureFooter() {
        if (footer != null) {
            return;
        }
        Context context = getContext();
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        footer = new LinearLayout(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        footerContent = new LinearLayout(context);
        footerContent.setGravity(Gravity.CENTER);
        footerContent.setPadding(padding, padding, padding, padding);
        footerProgress = new ProgressBar(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerContent.addView(footerProgress, new LinearLayout.LayoutParams(padding * 2, padding * 2));
        footerContent.addView(footerText);
        footer.addView(footerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable retry = retryRunnable;
                if (retry != null) {
                    retryRunnable = null;
                    showFooterLoading(true);
                    retry.run();
                } else if (loadMoreRunnable != null) {
                    loadMoreRunnable.run();
                }
            }
        });
    }

    /** Adds the footer, showing the loading state. */
    public void initFooter() {
        ensureFooter();
        if (!footerAdded) {
            addFooterView(footer, null, false);
            footerAdded = true;
        }
        showFooterLoading(true);
    }

    public void addLoadingFooter() {
        initFooter();
    }

    public void setup() {
        initFooter();
    }

    public void removeLoadingFooter() {
        if (footerAdded) {
            removeFooterView(footer);
            footerAdded = false;
        }
    }

    public void hideFooter() {
        ensureFooter();
        footerContent.setVisibility(View.GONE);
    }

    /** Shows text in the footer (visible true) or hides the footer. */
    public void setFooterText(boolean visible, String text) {
        ensureFooter();
        if (!visible) {
            hideFooter();
            return;
        }
        footerContent.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.GONE);
        footerText.setText(text);
        footerText.setVisibility(View.VISIBLE);
    }

    public void showFooterLoading(boolean loading) {
        ensureFooter();
        if (loading) {
            retryRunnable = null;
            footerContent.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.GONE);
        } else {
            footerProgress.setVisibility(View.GONE);
            if (footerText.getVisibility() != View.VISIBLE) {
                footerContent.setVisibility(View.GONE);
            }
        }
    }

    public void setLoading(boolean loading) {
        showFooterLoading(loading);
    }

    public void showLoading(boolean loading) {
        showFooterLoading(loading);
    }

    /** With true, the footer says there is nothing to show. */
    public void showEmpty(boolean empty) {
        if (empty) {
            retryRunnable = null;
            setFooterText(true, getContext().getString(R.string.noResults));
        } else {
            hideFooter();
        }
    }

    public void showEmptyView(boolean empty) {
        showEmpty(empty);
    }

    /** All items are shown: nothing more to load. */
    public void showEnd() {
        hideFooter();
    }

    public void showContent() {
        hideFooter();
    }

    /** Shows a retry prompt; tapping the footer runs retry. */
    public void showRetry(Runnable retry) {
        setFooterText(true, getContext().getString(R.string.tap_to_retry));
        retryRunnable = retry;
    }

    public void resetState() {
        retryRunnable = null;
        hideFooter();
    }

    /**
     * runnable runs when the last visible item is within threshold items of the end of the list;
     * null stops it.
     */
    public void setLoadMoreRunnable(int threshold, Runnable runnable) {
        loadMoreThreshold = threshold;
        loadMoreRunnable = runnable;
    }

    public void setOnLoadMore(int threshold, Runnable runnable) {
        setLoadMoreRunnable(threshold, runnable);
    }

    public void setOnNearEndListener(int threshold, Runnable runnable) {
        setLoadMoreRunnable(threshold, runnable);
    }
}
