/*
 * Decodes bitmaps on background threads and hands each result to onBitmapLoaded, which a subclass
 * must override. Resource decodes go to one static single-thread executor and file or URI decodes
 * to another, so each kind runs one at a time, in submission order, across all adapter instances.
 * A pendingIds list, guarded by the adapter's monitor, drops any request whose id is already being
 * loaded.
 */
package com.leaf.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;

import app.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程中加载位图，加载完成后交给 onBitmapLoaded() 处理的适配器
 */
public class AsyncBitmapAdapter<T> extends ArrayAdapter<T> {

    protected static final ExecutorService resourceExecutor = Executors.newSingleThreadExecutor();
    protected static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    protected ArrayList<Integer> pendingIds;

    public AsyncBitmapAdapter(Context context, int resource, List<T> list) {
        super(context, resource, list);
    }

    /**
     * loadUri and loadFile both end up here. isUri decides whether source reaches the loader as a
     * URI string or is rebuilt into a File from the absolute path.
     */
    private void decodeAndDeliver(final boolean isUri, final String key, final int id, final String cachePrefix, final String source, final int maxWidth, final int maxHeight, final int sampleSize, final int bitsPerPixel) {

        synchronized (this) {
            if (pendingIds == null) pendingIds = new ArrayList<Integer>();
            // A duplicate id returns early with no callback, so the first request's result is the
            // only one delivered.
            if (pendingIds.contains(id)) return;
            pendingIds.add(id);
        }

        fileExecutor.submit(new Runnable(){ @Override public void run() {
            Context context = getContext();
            Bitmap bitmap = UiHelper.loadBitmapWithCache(context, cachePrefix, (isUri ? source : null), (isUri ? null : new File(source)), maxWidth, maxHeight, sampleSize, bitsPerPixel);
            // Runs on the executor thread, not the UI thread. The id stays pending until this
            // returns normally, so a load or callback that throws leaves the id blocked for later
            // requests.
            onBitmapLoaded(key, id, bitmap);
            synchronized (AsyncBitmapAdapter.this) {
                if (pendingIds != null && pendingIds.contains(id)) {
                    // The Integer cast selects remove(Object); with a plain int, remove(int) would
                    // treat id as a list index.
                    pendingIds.remove((Integer)id);
                }
            }
        }});
    }

    public void loadResource(final String key, final int id, final int resourceId, final int maxWidth, final int maxHeight, final int sampleSize) {

        synchronized (this) {
            if (pendingIds == null) pendingIds = new ArrayList<Integer>();
            if (pendingIds.contains(id)) return;
            pendingIds.add(id);
        }

        resourceExecutor.submit(new Runnable(){ @Override public void run() {
            Bitmap bitmap = UiHelper.decodeResourceSampled(getContext().getResources(), resourceId, maxWidth, maxHeight, sampleSize);
            onBitmapLoaded(key, id, bitmap);
            synchronized (AsyncBitmapAdapter.this) {
                if (pendingIds != null && pendingIds.contains(id)) {
                    pendingIds.remove((Integer)id);
                }
            }
        }});
    }

    public void loadUri(final String key, final int id, final String cachePrefix, final String uri, final int maxWidth, final int maxHeight, final int sampleSize, final int bitsPerPixel) {
        decodeAndDeliver(true, key, id, cachePrefix, uri, maxWidth, maxHeight, sampleSize, bitsPerPixel);
    }

    public void loadFile(final String key, final int id, final String cachePrefix, final File file, final int maxWidth, final int maxHeight, final int sampleSize, final int bitsPerPixel) {
        decodeAndDeliver(false, key, id, cachePrefix, file.getAbsolutePath(), maxWidth, maxHeight, sampleSize, bitsPerPixel);
    }

    // 子类必须覆盖此方法来接收加载好的位图
    protected void onBitmapLoaded(final String key, final int id, final Bitmap bitmap) {
        throw null;
    }

}
