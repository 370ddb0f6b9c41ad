/*
 * Decodes an image file on a background executor at the requested width, height and sample size,
 * then posts an ApplyBitmapTask to the target view so the bitmap is applied on the UI thread.
 */
package com.leaf.common.view;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.UiHelper;

class FileLoadTask implements Runnable {
    final MyImageView owner;
    final MyImageView target;
    final String path;
    final int width;
    final int height;
    final int sampleSize;
    final int resourceId;
    final Context context;

    FileLoadTask(MyImageView owner, MyImageView target, String path, int width, int height, int sampleSize, int resourceId, Context context) {
        this.owner = owner;
        this.target = target;
        this.path = path;
        this.width = width;
        this.height = height;
        this.sampleSize = sampleSize;
        this.resourceId = resourceId;
        this.context = context;
    }

    @Override
    public void run() {
        // The target's loadCount is read before decoding. If it has changed by the time the decode
        // ends, a newer source was set, so this result is dropped without posting.
        int loadCountLocal = -1;
        if (target instanceof MyImageView) {
            loadCountLocal = target.loadCount;
        }
        Bitmap bitmap = UiHelper.decodeSampledFileWithOffset(path, width, height, sampleSize);
        if (target == null) return;
        if (loadCountLocal > -1 && (target instanceof MyImageView) && loadCountLocal != target.loadCount)
            return;

        target.post(new ApplyBitmapTask(this, bitmap));
    }
}
