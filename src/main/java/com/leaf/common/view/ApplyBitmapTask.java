/*
 * Runs on the view's UI thread after a background file decode and applies the result. The owner's
 * old bitmap is recycled first, and then the decoded bitmap is shown. When decoding gave null, the
 * default resource is decoded instead. Any failure asks the owner to retry.
 */
package com.leaf.common.view;

import android.graphics.Bitmap;
import android.view.View;

import app.util.UiHelper;

class ApplyBitmapTask implements Runnable {
    final FileLoadTask task;
    final Bitmap bitmap;

    ApplyBitmapTask(FileLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            task.owner.recycleBitmap();
            if (bitmap != null) {
                task.target.setVisibility(View.VISIBLE);
                task.target.setImageBitmap(bitmap);
                task.target.onLoadComplete();
            } else if (task.resourceId > 0) {
                task.target.setVisibility(View.VISIBLE);
                task.target.setImageBitmap(UiHelper.decodeResourceSampled(task.context.getResources(), task.resourceId, task.width, task.height, task.sampleSize));
            }
        } catch (Exception e) {
            e.printStackTrace();
            task.owner.retryLoad();
        }
    }
}
