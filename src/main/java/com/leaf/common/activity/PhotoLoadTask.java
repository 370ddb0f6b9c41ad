/*
 * Loads one photo's bitmap off the UI thread, then hands the item back to its pager adapter on the
 * UI thread. It decodes a local file if one exists, decodes straight from the URL when there is no
 * file path, or downloads the URL into the file path first and decodes that. A failed download
 * leaves the bitmap null and shows a toast.
 */
package com.leaf.common.activity;

import android.os.Build;

import app.util.AppStrings;
import app.util.AppUtils;
import app.util.NetworkHelper;
import app.util.UiHelper;

import java.io.File;

class PhotoLoadTask implements Runnable {
	final ViewPhotoActivity.PhotoPagerAdapter adapter;
	final ViewPhotoActivity.PhotoItem item;
	final int index;

	PhotoLoadTask(ViewPhotoActivity.PhotoPagerAdapter adapter, ViewPhotoActivity.PhotoItem item, int index) {
		this.adapter = adapter;
		this.item = item;
		this.index = index;
	}

	@Override
	public void run() {
		// older platforms decode at a reduced size
		int scaleFactor = Build.VERSION.SDK_INT < 11 ? 2 : 0;
		if (item.filePath != null && new File(item.filePath).exists())
			item.bitmap = UiHelper.decodeSampledFileWithOffset(item.filePath, adapter.activity.width, adapter.activity.height, scaleFactor);
		else if (item.url != null && item.url.length() > 0) {
			if (item.filePath == null)
				item.bitmap = UiHelper.decodeUrl(item.url, adapter.activity.width, adapter.activity.height, scaleFactor);
			else if (!NetworkHelper.downloadFile(item.url, new File(item.filePath))) {
				item.bitmap = null;
				AppUtils.showToastFromResource(adapter.activity, AppStrings.downloadFailed);
			} else
				item.bitmap = UiHelper.decodeSampledFileWithOffset(item.filePath, adapter.activity.width, adapter.activity.height, scaleFactor);
		}
		// Set even when no bitmap was produced; bindPhoto treats a null bitmap as a failed load.
		item.loading = true;
		// bindPhoto touches views, so it is posted to the UI thread rather than called from this
		// worker thread.
		adapter.activity.ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.bindPhoto(index, item);
			}
		});
	}
}
