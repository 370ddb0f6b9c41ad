package com.leaf.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView that loads the images of its MyImageView children only once they are scrolled into
 * view, runs a callback when the content is scrolled close to its end (to load the next page),
 * and reports scroll positions.
 */
public class MyScrollView extends ScrollView {

    public interface ScrollChangeListener {
        void onScrollChanged(int x, int y);
    }

    private boolean hideNonVisibleImages;
    /** Gates the near-end callback; callers switch it off while a page is loading. */
    private boolean scrolledBottomRunnableEnabled = true;
    private boolean scrollingEnabled = true;
    private Runnable almostScrolledBottomRunnable;
    private ScrollChangeListener scrollChangeListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(l, t);
        }
        if (hideNonVisibleImages) {
            refreshVisibleImages();
        }
        if (almostScrolledBottomRunnable != null && scrolledBottomRunnableEnabled && getChildCount() > 0) {
            // "Almost" means less than one screen height of content is left below the viewport.
            int contentHeight = getChildAt(0).getHeight();
            if (t + getHeight() >= contentHeight - getHeight()) {
                almostScrolledBottomRunnable.run();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    /** With true, images are loaded only while they are in view (see MyImageView.attachToScroll). */
    public void setHideNonVisibleImages(boolean hide) {
        hideNonVisibleImages = hide;
    }

    /** True if any part of child is inside the visible area of this scroll view. */
    public boolean isChildVisible(View child) {
        if (child.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect scrollBounds = new Rect();
        getHitRect(scrollBounds);
        return child.getLocalVisibleRect(scrollBounds);
    }

    /** Starts the pending loads of the images now in view and releases those out of view. */
    public void refreshVisibleImages() {
        for (MyImageView image : findImages(this, new java.util.ArrayList<MyImageView>())) {
            if (isChildVisible(image)) {
                if (image.hasRequest && !image.loading) {
                    image.requestLoad();
                }
                image.reloadIfNeeded();
            } else {
                image.unload(true);
            }
        }
    }

    /** Releases the bitmaps of all images, e.g. before the content is replaced. */
    public void resetImages() {
        for (MyImageView image : findImages(this, new java.util.ArrayList<MyImageView>())) {
            image.unloadImage();
        }
    }

    private static java.util.ArrayList<MyImageView> findImages(ViewGroup group, java.util.ArrayList<MyImageView> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof MyImageView) {
                out.add((MyImageView) child);
            } else if (child instanceof ViewGroup) {
                findImages((ViewGroup) child, out);
            }
        }
        return out;
    }

    public void setAlmostScrolledBottomRunnable(Runnable runnable) {
        almostScrolledBottomRunnable = runnable;
    }

    public void setScrolledBottomRunnableEnabled(boolean enabled) {
        scrolledBottomRunnableEnabled = enabled;
    }

    public void setScrolledTopRunnableEnabled(boolean enabled) {
        scrolledBottomRunnableEnabled = enabled;
    }

    public void setScrollChangeListener(ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    public void setEnableScrolling(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public void scrollToTop() {
        scrollToTop(false);
    }

    public void scrollToTop(final boolean smooth) {
        post(new Runnable() {
            @Override
            public void run() {
                if (smooth) {
                    smoothScrollTo(0, 0);
                } else {
                    scrollTo(0, 0);
                }
            }
        });
    }

    public void resetScroll() {
        scrollTo(0, 0);
    }

    public void scrollToBottom() {
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /** Scrolls all the way down, once the content has been laid out. */
    public void fullScroll() {
        scrollToBottom();
    }

    /** Scrolls down to the content that was just shown below. */
    public void scrollToContent() {
        scrollToBottom();
    }

    /** Scrolls so that child, a descendant of this view, is at the top. */
    public void scrollToChild(View child) {
        int top = 0;
        View v = child;
        while (v != null && v != this) {
            top += v.getTop();
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        smoothScrollTo(0, top);
    }
}
