/*
 * Shows one or more photos in a swipeable, zoomable pager, built from comma-separated URL and
 * cache-file extras matched by position. Each page's image view is tagged with its index.
 * bindPhoto either shows a placeholder and starts a background PhotoLoadTask, or, once that task
 * calls back on the UI thread, shows the result and sets the share and save buttons. The adapter
 * is attached only after the pager is laid out, so decoding uses real sizes. Single taps toggle
 * the overlay controls, and save copies the current page's cached file into shared storage.
 */
package com.leaf.common.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppStrings;
import app.util.AppUtils;
import app.util.DrawableRes;
import app.util.LayoutIds;
import app.util.ResIds;
import app.util.UiHelper;

import com.leaf.common.view.BaseActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

@Keep
public class ViewPhotoActivity extends BaseActivity {
	private ViewPager viewPager;
	private ArrayList<PhotoItem> items;
	/**
	 * Set in onViewReady and zero before layout; PhotoLoadTask and bindPhoto pass them as decode
	 * bounds.
	 */
	int width, height;
	/**
	 * From the "save_and_share" extra; when false, share and save stay hidden and single taps do
	 * nothing.
	 */
	private boolean canSaveAndShare = true;
	/**
	 * Counts binds that had both a bitmap and a file path; only the first one (count 0) makes
	 * share and save visible.
	 */
	private int photoLoadedCnt = 0;

	/**
	 * Data for one page; url and filePath may each be null, and fileName is the name used when
	 * saving.
	 */
	class PhotoItem {
		public String url;
		public String fileName;
		public String filePath;
		public String caption;
		public Bitmap bitmap;
		// true once the load attempt for this item has finished
		public boolean loading;

		private PhotoItem() {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.viewPhoto);
		canSaveAndShare = getIntent().getBooleanExtra("save_and_share", true);
		viewPager = findViewById(ResIds.photoPager);
		items = new ArrayList<>();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		ArrayList<String> urls = AppUtils.splitByComma(getIntent().getStringExtra("theurl"));
		ArrayList<String> cacheFile = AppUtils.splitByComma(getIntent().getStringExtra("cacheFile"));
		if (urls.size() == 0 && cacheFile.size() == 0) {
			AppUtils.logDebug("ViewPhotoActivity no file/url to display. finishing.");
			finish();
			return;
		}
		// Example: two URLs and one cache file give two items; the second has a null filePath, so
		// PhotoLoadTask decodes it directly from its URL.
		for (int i = 0; i < Math.max(urls.size(), cacheFile.size()); i++) {
			PhotoItem item = new PhotoItem();
			item.url = urls.size() > i ? urls.get(i) : null;
			item.filePath = cacheFile.size() > i ? cacheFile.get(i) : null;
			// The index plus a seconds timestamp keeps names distinct within one launch, e.g.
			// download_1_<seconds>.jpg.
			item.fileName = "download_" + i + "_" + System.currentTimeMillis() / 1000 + ".jpg";
			// Only the first item gets a caption; updateCurrentNumber always shows
			// items.get(0).caption whatever page is current.
			if (i == 0)
				item.caption = getIntent().getStringExtra("caption");
			items.add(item);
		}

		// The adapter is created only once the pager has a height, because bindPhoto and
		// PhotoLoadTask decode to width and height.
		UiHelper.whenViewLaidOut(this, viewPager, new UiHelper.OnViewReadyListener() {
			@Override
			public void onViewReady(View view) {
				width = UiHelper.getScreenWidth(ViewPhotoActivity.this);
				height = view.getHeight();

				viewPager.setAdapter(new ViewPhotoActivity.PhotoPagerAdapter(ViewPhotoActivity.this));
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						// Refreshing on every scroll callback keeps the counter in step with
						// getCurrentItem during drags and settling.
						updateCurrentNumber();
					}

					@Override
					public void onPageSelected(int position) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				int initialIndex = getIntent().getIntExtra("initial_photo_index", 0);
				if (initialIndex != 0)
					viewPager.setCurrentItem(initialIndex);
				updateCurrentNumber();
			}
		});


		// All three stay hidden until bindPhoto or updateCurrentNumber decides otherwise.
		findViewById(ResIds.shareButton).setVisibility(View.GONE);
		findViewById(ResIds.saveButton).setVisibility(View.GONE);
		findViewById(ResIds.photoCounter).setVisibility(View.GONE);
		findViewById(ResIds.shareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing needs the cached file on disk; otherwise the click does nothing.
				PhotoItem item = items.get(viewPager.getCurrentItem());
				if (item.filePath != null && new File(item.filePath).exists())
					AppUtils.shareImage(ViewPhotoActivity.this, item.filePath);
			}
		});
		findViewById(ResIds.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.logDebug("save button clicked");
				PhotoItem item = items.get(viewPager.getCurrentItem());
				if (item.filePath != null && new File(item.filePath).exists()) {
					// On API 29 and later, a MediaStore image entry is inserted, resolved to a
					// file path, and the cached file is copied there.
					if (AppUtils.isSdkAtLeast(29)) {
						AppUtils.logDebug("use new download method");

						ContentResolver resolver = ctx.getContentResolver();
						ContentValues contentValues = new ContentValues();
						contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, AppUtils.getFileName(item.fileName));
						contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
						int folderId = AppUtils.getStringResourceId(ctx, "appspecific_folder_name");
						// If the folder-name lookup returns a positive id, that name is placed
						// under Pictures/; otherwise the standard Pictures directory is used.
						contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, folderId > 0 ? "Pictures/" + ctx.getString(folderId) : Environment.DIRECTORY_PICTURES);
						Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
						if (uri != null) {
							String outPutFilePath = AppUtils.getFilePathFromUri(ctx, uri);
							if (outPutFilePath != null) {
								if (AppUtils.copyFile(new File(item.filePath), new File(outPutFilePath))) {
									AppUtils.showLongToast(ViewPhotoActivity.this, getString(AppStrings.savedTo) + outPutFilePath);
									try {
										MediaScannerConnection.scanFile(ViewPhotoActivity.this, new String[]{outPutFilePath}, null, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else
									AppUtils.showToast(ViewPhotoActivity.this, getString(AppStrings.saveFailed) + " 2");
							} else
								AppUtils.showToast(ViewPhotoActivity.this, getString(AppStrings.saveFailed) + " 3");
							// Every outcome with a non-null uri ends here; a null uri falls
							// through to the generic failure toast below.
							return;
						}
					} else {
						AppUtils.logDebug("use old download method");
						// Before API 29, the file is copied into the public Downloads folder,
						// which is created if absent.
						File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						if (!downloadFolder.exists())
							downloadFolder.mkdirs();
						File outputFile = new File(downloadFolder, item.fileName);
						if (AppUtils.copyFile(new File(item.filePath), outputFile)) {
							AppUtils.showLongToast(ViewPhotoActivity.this, getString(AppStrings.savedTo) + ": " + outputFile.getAbsolutePath());
							MediaScannerConnection.scanFile(ViewPhotoActivity.this, new String[]{outputFile.getAbsolutePath()}, null, null);
							return;
						}
					}
					// Reached when the MediaStore insert returned null or the legacy copy failed.
					AppUtils.showToastFromResource(ViewPhotoActivity.this, AppStrings.saveFailed);
				}
			}
		});
		__setFullScreen(false);
		findViewById(ResIds.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public class PhotoPagerAdapter extends PagerAdapter {
		private Context context;

		// outer activity, used by PhotoLoadTask
		ViewPhotoActivity activity = ViewPhotoActivity.this;

		public PhotoPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoItem item = items.get(position);
			ImageViewTouch imageView = new ImageViewTouch(context, null);
			// The string index tag lets bindPhoto find this view again with findViewWithTag.
			imageView.setTag("" + position);
			imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT
			));
			container.addView(imageView);
			// For an item not yet loaded this shows the placeholder and starts a PhotoLoadTask.
			bindPhoto(position, item);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Works in two phases keyed on item.loading: false shows a placeholder and starts a load,
		 * true shows the result. Called from instantiateItem and from PhotoLoadTask on the UI
		 * thread.
		 */
		final void bindPhoto(int index, PhotoItem item) {
			ImageViewTouch imageView = (ImageViewTouch) viewPager.findViewWithTag("" + index);
			// The page may have been destroyed while its load ran; the result stays in the item
			// and is shown directly when the page is instantiated again.
			if (imageView == null)
				return;
			if (item.loading) {
				imageView.setSingleTapListener(singleTap);
				if (item.bitmap != null)
					imageView.setImageBitmap(item.bitmap);
				else {
					imageView.setImageBitmap(UiHelper.decodeResource(getResources(),
							DrawableRes.iconId, width, height));
					// Resetting the flag means the next bind of this page starts a fresh load
					// instead of keeping the placeholder.
					item.loading = false;
				}
				// Share and save both read filePath, so they appear only when there is a decoded
				// bitmap and a local file.
				if (item.bitmap == null || item.filePath == null) {
					findViewById(ResIds.shareButton).setVisibility(View.GONE);
					findViewById(ResIds.saveButton).setVisibility(View.GONE);
				} else {
					if (photoLoadedCnt == 0 && canSaveAndShare) {
						findViewById(ResIds.shareButton).setVisibility(View.VISIBLE);
						findViewById(ResIds.saveButton).setVisibility(View.VISIBLE);
					}
					photoLoadedCnt++;
				}
			} else {
				imageView.setSingleTapListener(null);
				imageView.setImageBitmap(UiHelper.decodeResource(getResources(),
						DrawableRes.iconId, width, height));
				findViewById(ResIds.shareButton).setVisibility(View.GONE);
				findViewById(ResIds.saveButton).setVisibility(View.GONE);
				// Each bind of an unloaded item starts its own thread.
				new Thread(new PhotoLoadTask(this, item, index)).start();
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * The share button's visibility stands for the current overlay state; the enabled flags on the
	 * counter and caption record whether they have content to show again.
	 */
	private ImageViewTouch.OnImageViewTouchSingleTapListener singleTap = new ImageViewTouch.OnImageViewTouchSingleTapListener() {
		@Override
		public void onSingleTapConfirmed() {
			if (!canSaveAndShare)
				return;
			if (findViewById(ResIds.shareButton).getVisibility() == View.VISIBLE) {
				findViewById(ResIds.closeButton).setVisibility(View.GONE);
				findViewById(ResIds.shareButton).setVisibility(View.GONE);
				findViewById(ResIds.saveButton).setVisibility(View.GONE);
				findViewById(ResIds.photoCounter).setVisibility(View.GONE);
				findViewById(ResIds.captionText).setVisibility(View.GONE);
			} else {
				findViewById(ResIds.closeButton).setVisibility(View.VISIBLE);
				findViewById(ResIds.shareButton).setVisibility(View.VISIBLE);
				findViewById(ResIds.saveButton).setVisibility(View.VISIBLE);
				if (findViewById(ResIds.photoCounter).isEnabled())
					findViewById(ResIds.photoCounter).setVisibility(View.VISIBLE);
				if (findViewById(ResIds.captionText).isEnabled())
					findViewById(ResIds.captionText).setVisibility(View.VISIBLE);
			}
		}
	};

	private void updateCurrentNumber() {
		// With a single photo the counter is disabled, so the tap toggle never brings it back.
		if (items.size() == 1) {
			findViewById(ResIds.photoCounter).setVisibility(View.GONE);
			findViewById(ResIds.photoCounter).setEnabled(false);
		} else {
			findViewById(ResIds.photoCounter).setVisibility(View.VISIBLE);
			((TextView) findViewById(ResIds.photoCounter)).setText((viewPager.getCurrentItem() + 1) + "/" + (items.size()));
		}
		// The caption is shown and enabled only when non-empty; the disabled state keeps the tap
		// toggle from showing an empty caption.
		if (items.get(0).caption != null && items.get(0).caption.length() > 0) {
			__show(ResIds.captionText);
			__setText(ResIds.captionText, items.get(0).caption);
			findViewById(ResIds.captionText).setEnabled(true);
		} else {
			__hide(ResIds.captionText);
			findViewById(ResIds.captionText).setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
