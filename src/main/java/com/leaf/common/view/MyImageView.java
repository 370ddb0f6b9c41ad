/*
 * An ImageView that loads its bitmap from a resource id, a file path or a URL at a requested size
 * and sample size. Each source setter records the request, increments loadCount and may call
 * requestLoad, which checks the loading flag, scroll visibility and gate view before loadImage
 * dispatches on loadType. Decodes run on two static single-thread executors shared by all
 * instances: local for resources, files and cached URLs, and network otherwise. Results are posted
 * back and dropped when loadCount has moved on. post queues work until the view is attached.
 */
package com.leaf.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.util.AppUtils;
import app.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyImageView
        extends ImageView {
    /**
     * Being static and single-threaded, each executor runs the decodes of every instance one at a
     * time, in submit order.
     */
    protected static final ExecutorService localExecutor = Executors.newSingleThreadExecutor();
    protected static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Decoder sample size. The default is 0, and retryLoad raises it to 2 and then 4.
     */
    public int sampleSize;
    @SuppressWarnings("FieldCanBeLocal")
    public MyScrollView scrollParent;
    protected Context context;
    /**
     * source holds the path, URL or resource id as text, and resourceId holds the fallback
     * resource id as text; loadImage parses them back with Integer.parseInt. loadType is resource,
     * file or url.
     */
    public String source, resourceId, cachePrefix, loadType, cachePath;
    /**
     * Target decode size set by the source setters, often the view's laid-out size.
     */
    public int width, height;
    public View viewToHide;
    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_ATOP;
    public int loadCount = 0, colorFilterColor, backgroundColor = 0; // unique id to check if some setFileSource was called
    /**
     * loading is set by requestLoad and cleared only by unload, so while it is true further
     * requestLoad calls return at once. syncNext makes the next load async and every later load
     * synchronous.
     */
    public boolean syncNext, hasRequest, loading, async, retryEnabled, measureFromBitmap, wasShown, reuseCache, clickableOnLoad;
    /**
     * While set and not VISIBLE, requestLoad loads nothing.
     */
    public View gateView;
    private boolean attached;
    /**
     * Runnables posted while detached, run in order on the next attach. Guarded by its own monitor
     * because executor threads call post.
     */
    private List<Runnable> pendingRunnables = new ArrayList<>();

    public MyImageView(Context context) {
        super(context);
        this.sampleSize = 0;
        this.retryEnabled = false;
        this.async = true;
        this.context = context;
    }

    public MyImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.sampleSize = 0;
        this.retryEnabled = false;
        this.async = true;
        this.context = context;
        this.readAttributes(attributeSet);
    }

    private void loadFileAsync(Context context, String file, MyImageView imageView, int bitmapWidth, int bitmapHeight, int defaultResourceId, int sampleSize) {
        // The view is both owner and target, so ApplyBitmapTask recycles and retries on this same
        // view.
        localExecutor.submit(new FileLoadTask(this, imageView, file, bitmapWidth, bitmapHeight, sampleSize, defaultResourceId, context));
    }

    private void loadNetworkAsync(final Context context, final String url, final String cachePrefix, final File cacheFile, final MyImageView imageView, final int width, final int height, final int defaultResId, final int sampleSize) {
        Runnable runnable = () -> {
            // As in FileLoadTask, loadCount is captured before the possibly slow fetch and
            // compared after it, so a result for a replaced source is dropped.
            int loadCountLocal = -1;
            if (imageView instanceof MyImageView) {
                loadCountLocal = imageView.loadCount;
            }
            final Bitmap bitmap = UiHelper.loadBitmapWithCache(context, url, cachePrefix, cacheFile, width, height, defaultResId, sampleSize);
            // A null bitmap posts nothing and leaves the view unchanged.
            if (context != null && bitmap != null) {
                if (loadCountLocal > -1 && (imageView instanceof MyImageView) && loadCountLocal != imageView.loadCount) {
                    AppUtils.logDebug("request outdated. setupCount " + loadCountLocal);
                    return;
                }
                imageView.post(() -> {
                    try {
                        // The old bitmap is recycled before the new one is set. A failure triggers
                        // retryLoad, and onLoadComplete still runs afterwards.
                        imageView.recycleBitmap();
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        retryLoad();
                    }
                    imageView.onLoadComplete();
                });
            }
        };
        // A cache file already on disk needs no network, so it goes to the local queue and does
        // not wait behind downloads.
        ExecutorService executor = (cacheFile != null && cacheFile.exists()) ? localExecutor : networkExecutor;
        executor.submit(runnable);
    }

    private void readAttributes(AttributeSet attrs) {
        // colorfilter may be a colour resource or a colour string; Color.parseColor throws on a
        // malformed string.
        int resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                "colorfilter", 0);
        String stringColor = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto",
                "colorfilter");
        int defaultResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                "src", 0);
        boolean regenBefore = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                "regen", true);

        if (resourceId > 0) {
            this.colorFilterColor = this.getResources().getColor(resourceId);
        } else {
            if (stringColor != null) {
                this.colorFilterColor = Color.parseColor(stringColor);
            }
        }
        // A src resource is loaded once the view has a size. regen, which defaults to true,
        // decides whether the load starts right away or only records the source.
        if (defaultResourceId > 0) {
            this.setResourceWhenSized(defaultResourceId, regenBefore);
        }
    }

    private void setUrlSource(String url, int defaultResourceId, String cachePrefix, File cacheFile, int width, int height) {
        // Incrementing loadCount marks any in-flight result for the old source as outdated.
        this.loadCount += 1;
        this.hasRequest = true;
        this.loadType = "url";
        this.source = url;
        this.resourceId = "" + defaultResourceId;
        this.cachePrefix = cachePrefix;
        // An empty cachePath means no explicit file; loadImage treats empty and null alike.
        this.cachePath = cacheFile != null ? cacheFile.getAbsolutePath() : "";
        this.width = width;
        this.height = height;
        this.requestLoad();
    }

    protected void loadImage() {
        if (this.loadType == null) {
            return;
        }
        if (this.loadType.equals("resource")) {
            // Captured on the calling thread and checked on the UI thread just before applying, so
            // a resource set later wins even if the older decode finishes afterwards.
            final int resourceLoadCount = this.loadCount;
            Runnable resourceLoadRunnable = () -> {
                final Bitmap bitmap = UiHelper.decodeResourceSampled(this.getResources(), Integer.parseInt(this.source), this.width, this.height, this.sampleSize);
                this.post(() -> {
                    if (resourceLoadCount != this.loadCount) {
                        AppUtils.logDebug("request outdated. setupCount " + resourceLoadCount);
                        return;
                    }
                    try {
                        recycleBitmap();
                        setVisibility(View.VISIBLE);
                        MyImageView.this.setImageBitmap(bitmap);
                        onLoadComplete();
                    } catch (Exception e) {
                        retryLoad();
                    }
                });
            };
            // With async false the decode runs on the calling thread, but applying the result
            // still goes through post.
            if (this.async) {
                localExecutor.submit(resourceLoadRunnable);
            } else {
                resourceLoadRunnable.run();
            }
        } else if (this.loadType.equals("file")) {
            this.loadFileAsync(this.context, this.source, this, this.width, this.height, Integer.parseInt(this.resourceId), this.sampleSize);
        } else if (this.loadType.equals("url")) {
            String url = this.source;
            String cacheFileName = AppUtils.getFileName(url);
            String cachePrefix = this.cachePrefix;
            String cachePath = this.cachePath;
            File cacheFile;
            File file;
            // There are two possible local copies: a file in the app cache dir named by
            // cachePrefix plus the URL's file name, and the explicit cachePath file. The explicit
            // file is preferred when both exist.
            if (cachePrefix != null && cachePrefix.length() > 0) {
                cacheFile = new File(context.getCacheDir(), cachePrefix + cacheFileName);
            } else {
                cacheFile = null;
            }
            if (cachePath != null && cachePath.length() > 0) {
                file = new File(cachePath);
            } else {
                file = null;
            }
            boolean foundLocal = cacheFile != null && cacheFile.exists() || file != null && file.exists();
            // Only a synchronous load with a local copy decodes inline. Everything else goes
            // through loadNetworkAsync, which picks the queue by whether the chosen file exists.
            if (foundLocal && !this.async) {
                this.recycleBitmap();
                this.setImageBitmap(UiHelper.loadBitmapWithCache(this.context, url, cachePrefix, file != null ? file : cacheFile, this.width, this.height, Integer.parseInt(this.resourceId), this.sampleSize));
                this.onLoadComplete();
            } else {
                this.loadNetworkAsync(this.context, url, cachePrefix, file != null ? file : cacheFile, this, this.width, this.height, Integer.parseInt(this.resourceId), this.sampleSize);
            }
        }
        // syncNext switches to synchronous loading only after this load has been dispatched
        // asynchronously.
        if (this.syncNext) {
            this.async = false;
            this.syncNext = false;
        }
    }

    protected void retryLoad() {
        // Each failure retries with stronger downsampling. Starting from 0, the first retry uses
        // 2, and the second uses 4 and turns retry off, so at most two retries follow.
        if (this.retryEnabled) {
            if (this.sampleSize == 0) {
                this.sampleSize = 2;
            } else if (this.sampleSize <= 2) {
                this.sampleSize = 4;
                this.retryEnabled = false;
            }
            this.loadImage();
        }
    }

    public void setAnchorView(View gateView) {
        this.gateView = gateView;
    }

    public void attachToScroll(MyScrollView scrollview) {
        // The view is made visible so the scroll view can judge its position; requestLoad then
        // loads only once the view is inside the scroll view's visible area.
        this.setVisibility(View.VISIBLE);
        scrollview.setHideNonVisibleImages(true);
        this.scrollParent = scrollview;
    }

    protected void onLoadComplete() {
        // Enables clicks if asked, hides the placeholder view once, and tints the drawable with
        // colorFilterColor using tintMode, where 0 means no tint. Errors such as a missing
        // drawable are printed rather than thrown.
        try {
            if (this.clickableOnLoad) {
                this.setClickable(true);
            }
            if (this.viewToHide != null) {
                this.viewToHide.setVisibility(View.GONE);
                this.viewToHide = null;
            }
            if (this.colorFilterColor != 0) {
                PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(this.colorFilterColor, this.tintMode);
                this.getDrawable().setColorFilter(porterDuffColorFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unloadImage() {
        this.unload(false);
    }

    /*
     * With invisibleOldVersion set this only acts below Honeycomb; if reuseCache
     * is set it reloads a strongly downsampled copy instead of clearing the image.
     */
    public void unload(boolean invisibleOldVersion) {
        if (invisibleOldVersion && Build.VERSION.SDK_INT >= 11) {
            return;
        }
        // Only a view with a load issued is unloaded; clearing loading lets a later requestLoad
        // run again.
        if (!this.loading) {
            return;
        }
        this.loading = false;

        if (invisibleOldVersion) this.wasShown = true;

        // Temporarily switches to a synchronous load at sample size 40 to keep a small preview,
        // then restores both settings. loading is cleared again so a full-size load can follow.
        if (invisibleOldVersion && this.reuseCache) {
            boolean originalSync = async;
            int originalSize = sampleSize;
            this.async = false;
            this.sampleSize = 40;
            this.requestLoad();
            this.loading = false;
            this.async = originalSync;
            this.sampleSize = originalSize;
        } else {
            this.recycleBitmap();
            // A non-zero backgroundColor fills the space the recycled image leaves.
            if (this.backgroundColor != 0) {
                this.setBackgroundColor(backgroundColor);
            }
        }
    }

    public void recycleBitmap() {
        // Bitmaps from file and URL loads are recycled to free their memory at once; resource
        // loads and views with no load type are only cleared. A null or non-bitmap drawable makes
        // the cast or call throw, which is ignored.
        if (!(this.loadType == null || this.loadType.equals("resource"))) {
            try {
                Bitmap bitmap = ((BitmapDrawable) this.getDrawable()).getBitmap();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
        // Clearing the drawable keeps the view from drawing a recycled bitmap.
        this.setImageDrawable(null);
    }

    public void requestLoad() {
        if (this.loading) {
            return;
        }
        // Inside a scroll view, a screen y of 0 is taken as not laid out, so the request is
        // retried after layout. An off-screen view returns without setting loading, so a later
        // call can still load it.
        if (this.scrollParent != null) {
            int[] location = new int[]{0, 0};
            this.getLocationOnScreen(location);
            if (location[1] == 0) {
                UiHelper.whenViewLaidOut(this.context, this, view -> MyImageView.this.requestLoad());
                return;
            }
            if (!this.scrollParent.isChildVisible(this)) {
                return;
            }
        }
        if (this.gateView != null && this.gateView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Dropping the scroll parent means later requests skip the visibility test.
        this.scrollParent = null;
        this.loading = true;
        if (syncNext) {
            async = true;
        }
        this.loadImage();
    }

    public void loadIfMissing() {
        if (this.getDrawable() == null) {
            this.requestLoad();
        }
    }

    public void reloadIfNeeded() {
        // Only below API 11, and only for a view that was shown and then unloaded: it reloads when
        // reuseCache kept a preview or no drawable remains.
        if (Build.VERSION.SDK_INT < 11 && this.hasRequest && !this.loading && this.wasShown && (this.reuseCache || this.getDrawable() == null)) {
            this.requestLoad();
        }
    }

    public void loadFileWhenLaidOut(String file, int defaultResourceId) {
        int w = this.getWidth();
        int h = this.getHeight();
        // A width of 0 means the view is not laid out yet, so the call repeats itself after layout
        // with the then-known size. The other WhenSized and WhenMeasured setters follow the same
        // pattern.
        if (w == 0) {
            UiHelper.whenViewLaidOut(this.context, this, view -> MyImageView.this.loadFileWhenLaidOut(file, defaultResourceId));
        } else {
            this.setFileSizedSource(file, defaultResourceId, w, h);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Flushes queued runnables to the real handler in the order they were posted. The monitor
        // keeps a concurrent post from slipping in between the flag change and the flush.
        synchronized (this.pendingRunnables) {
            this.attached = true;
            for (Iterator<Runnable> it = this.pendingRunnables.iterator(); it.hasNext(); ) {
                super.post(it.next());
                it.remove();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // After this, post queues work instead of handing it to a detached view.
        synchronized (this.pendingRunnables) {
            this.attached = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One-shot sizing that keeps the offered width and derives the height from the bitmap's
        // aspect ratio: width 300 on a 600x400 bitmap gives 200. The layout params are updated so
        // later passes keep that size, and the flag is cleared.
        if (this.measureFromBitmap) {
            Bitmap bitmap = null;
            try {
                bitmap = ((BitmapDrawable) this.getDrawable()).getBitmap();
            } catch (Exception e) {
                // no bitmap drawable set
            }
            if (bitmap != null) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                float ratio = bitmap.getWidth();
                int height = (int) Math.ceil((float) width / ratio * (float) bitmap.getHeight());
                this.setMeasuredDimension(width, height);
                this.getLayoutParams().height = height;
                this.getLayoutParams().width = width;
                this.measureFromBitmap = false;
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setFileSizedSource(String file, int defaultResourceId, int bitmapWidth, int bitmapHeight) {
        this.setFileSource(file, defaultResourceId, bitmapWidth, bitmapHeight, true);
    }

    @Override
    public boolean post(Runnable action) {
        // While detached, the action is queued and true is returned; it runs after the next
        // attach.
        synchronized (this.pendingRunnables) {
            if (this.attached) {
                return super.post(action);
            }
            this.pendingRunnables.add(action);
            return true;
        }
    }

    public void setFileSource(String file, int defaultResourceId, int bitmapWidth, int bitmapHeight, boolean load) {
        // With load false the source is only recorded; a later requestLoad, loadIfMissing or
        // reloadIfNeeded starts it.
        this.loadCount += 1;
        this.hasRequest = true;
        this.loadType = "file";
        this.source = file;
        this.resourceId = defaultResourceId + "";
        this.width = bitmapWidth;
        this.height = bitmapHeight;
        if (load) {
            this.requestLoad();
        }
    }

    public void setResourceSource(int defaultResourceId, int bitmapWidth, int bitmapHeight) {
        this.setResourceSourceAndLoad(defaultResourceId, bitmapWidth, bitmapHeight, true);
    }

    public void setResourceSourceAndLoad(int defaultResourceId, int bitmapWidth, int bitmapHeight, boolean load) {
        this.loadCount += 1;
        this.hasRequest = true;
        this.loadType = "resource";
        this.source = defaultResourceId + "";
        this.width = bitmapWidth;
        this.height = bitmapHeight;
        if (load) {
            this.requestLoad();
        }
    }

    public void setClickableOnLoad(boolean clickable) {
        this.clickableOnLoad = clickable;
    }

    @Override
    public void setImageAlpha(int value) {
        // Below API 16, the view's alpha stands in for image alpha.
        if (Build.VERSION.SDK_INT >= 16) {
            super.setImageAlpha(value);
        } else {
            setAlpha(value);
        }
    }

    public void setViewToHideAfterDone(View view) {
        this.viewToHide = view;
    }

    public void setupResourcePhoto(int imageId) {
        this.setResourceWhenSized(imageId, true);
    }

    public void setResourceWhenSized(final int imageId, final boolean load) {
        int w = this.getWidth();
        int h = this.getHeight();
        if (w == 0) {
            UiHelper.whenViewLaidOut(this.context, this, view -> MyImageView.this.setResourceWhenSized(imageId, load));
        } else {
            this.setResourceSourceAndLoad(imageId, w, h, load);
        }
    }

    public void setUrlWhenMeasured(final String url, final int defaultResId, final String cachePrefix) {
        int w = this.getWidth();
        int h = this.getHeight();
        if (w == 0) {
            AppUtils.logDebug("not ready");
            UiHelper.whenViewLaidOut(this.context, this, view -> MyImageView.this.setUrlWhenMeasured(url, defaultResId, cachePrefix));
        } else {
            // Passes null as cacheFile, so only cachePrefix can supply a cached copy.
            this.setUrlSource(url, defaultResId, cachePrefix, null, w, h);
        }
    }

    public void setUrlWithSize(String url, int defaultResId, String cachePrefix, int imageWidth, int imageHeight) {
        this.setUrlSource(url, defaultResId, cachePrefix, null, imageWidth, imageHeight);
    }

    public void setUrlFileWhenMeasured(final String url, final int defaultResId, final File cacheFile) {
        int w = this.getWidth();
        int h = this.getHeight();
        if (w == 0) {
            UiHelper.whenViewLaidOut(this.context, this, view -> MyImageView.this.setUrlFileWhenMeasured(url, defaultResId, cacheFile));
        } else {
            // Uses the explicit cache file and no prefix, so loadImage builds no app-cache file.
            this.setUrlSource(url, defaultResId, null, cacheFile, w, h);
        }
    }

    public void setUrlFileWithSize(String url, int defaultResId, File cacheFile, int width, int height) {
        this.setUrlSource(url, defaultResId, null, cacheFile, width, height);
    }
}
