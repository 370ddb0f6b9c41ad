/*
 * Lets a logged-in user review a photo, optionally crop or draw on it, and hand the result back
 * through static callbacks. onCreate copies the photo named by the "photo_path" extra into a cache
 * working file. Each successful crop or draw rewrites both that file and photoBitmap, so the file
 * passed to saveListener on Confirm holds the latest saved edit. Cancel runs cancelAction instead.
 * Both callbacks are static and onDestroy clears them, so they must be assigned again before each
 * launch's buttons are pressed.
 */
package com.leaf.app.view;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.AppSettings;
import app.util.UiHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class ConfirmPhotoActivity extends BaseActivity {
	public MyImageView imageView;
	/**
	 * The name is appended straight to AppUtils.cacheDir, so that path needs a trailing separator
	 * for the file to land inside the directory.
	 */
	public File photoFile = new File(AppUtils.cacheDir + "tempconfirmphoto.jpg");
	/**
	 * Separate scratch copy of photoFile whose URI goes to the cropper; it is deleted and
	 * refreshed before each crop.
	 */
	public File passOnFile = new File(AppUtils.cacheDir + "tempconfirmphoto_passon.jpg");
	/**
	 * Bitmap on screen: decoded once after layout, then replaced by each successful crop or draw
	 * result and written back to photoFile by confirmClickListener.
	 */
	public Bitmap photoBitmap;
	public interface PhotoSaveListener {
		void onFileReady(File file);
	}
	public static PhotoSaveListener saveListener;

	public static Runnable cancelAction;
	/**
	 * Read from the "can_draw_crop_rotate" extra, default false; when false the crop, draw and
	 * save-without-crop buttons stay hidden and get no listeners.
	 */
	public boolean canDrawCropRotate;

	@Override
	public void reloadData() {
		findViewById(ViewIds.buttonConfirmPhotoConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (saveListener != null)
					saveListener.onFileReady(photoFile);
				imageView.recycleBitmap();
				finish();
			}
		});
		findViewById(ViewIds.buttonConfirmPhotoCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelAction != null)
					cancelAction.run();
				imageView.recycleBitmap();
				finish();
			}
		});
		if (!canDrawCropRotate) {
			findViewById(ViewIds.layoutConfirmPhotoDrawCropRotate).setVisibility(View.GONE);
		} else {
			findViewById(ViewIds.layoutConfirmPhotoDrawCropRotate).setVisibility(View.VISIBLE);
			findViewById(ViewIds.buttonConfirmPhotoCrop).setOnClickListener(cropClickListener);
			findViewById(ViewIds.buttonConfirmPhotoDraw).setOnClickListener(drawClickListener);
			findViewById(ViewIds.buttonConfirmPhotoConfirmNoCrop).setOnClickListener(confirmClickListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without login, a dialog whose button finishes the screen is shown, and onCreate returns
		// before the file copy, layout or scheduleReload.
		if (!AppSettings.isLoggedIn()) {
			UiHelper.showMessageBoxCancelable(activity, getString(StringRes.please_login), getString(StringRes.to_use_more_features_you_must_be_logged_in, getString(StringRes.points_short)),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, false);
			return;
		}
		String photoPath = getIntent().getStringExtra("photo_path");
		AppUtils.logDebug("ConfirmPhotoActivity onCreate() photoPath=" + photoPath);
		canDrawCropRotate = getIntent().getBooleanExtra("can_draw_crop_rotate", false);

		// Copy photo to cache, overwrite
		if (passOnFile.exists())
			passOnFile.delete();
		// Deleting first makes the copy a full overwrite; delete on a missing file just returns
		// false. A missing "photo_path" extra gives new File(null), which throws
		// NullPointerException.
		photoFile.delete();
		AppUtils.copyFile(new File(photoPath), photoFile);

		setContentView(ViewResIds.activity_edit_photo_confirm);
		setSideMenuEnabled(false, false);
		setTitleResource(StringRes.edit_photo);
		scheduleReload();

		imageView = (MyImageView) findViewById(ViewIds.imageViewConfirmPhoto);
		// Decoding waits for layout so the view's size can bound the sampled decode; the null
		// check keeps an existing photoBitmap, such as an edit result, from being decoded again.
		UiHelper.whenViewLaidOut(activity, imageView, new UiHelper.OnViewReadyListener() {
			@Override
			public void onViewReady(View view) {
				int reqWidth = imageView.getWidth();
				int reqHeight = imageView.getHeight();
				int offsetX = !AppUtils.isHoneycombOrLater() ? 4 : 0;
				if (photoBitmap == null) {
					photoBitmap = UiHelper.decodeSampledFileWithOffset(photoFile.getAbsolutePath(), reqWidth, reqHeight, offsetX);
					photoBitmap = UiHelper.rotateBitmapByExif(photoFile, photoBitmap);
				}
				imageView.setImageBitmap(photoBitmap);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		saveListener = null;
		cancelAction = null;
	}

	public View.OnClickListener cropClickListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Crop the image and get back the resulting file
			// Using a temporary file to send file location to CROP
			if (passOnFile.exists())
				passOnFile.delete();
			// Copies the working file, including any earlier crop or draw result, so each crop
			// starts from the current edit.
			AppUtils.copyFile(photoFile, passOnFile);

			com.theartofdev.edmodo.cropper.d_2.a(Uri.fromFile(passOnFile))
					.d(true)
					.c(true)
					.e(CropImageView.d_2.ON)
					.f(0.0f)
					.g(activity);
		}
	};
	public View.OnClickListener drawClickListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Full decode of the working file, unlike the size-bounded decode used for the
			// preview.
			Bitmap bitmap = UiHelper.decodeFile(photoFile);
			bitmap = UiHelper.rotateBitmapByExif(photoFile, bitmap);
			if (bitmap != null) {
				Intent intent = new Intent(activity, DrawPhotoActivity.class);
				// startActivity returns before the new activity is created, so setting the static
				// listener and pending bitmap afterwards on this thread still reaches its
				// onCreate.
				startActivity(intent);
				DrawPhotoActivity.resultListener =
						new DrawPhotoActivity.BitmapResultListener() {
					@Override
					public void onBitmapReady(Bitmap bitmap) {
						// The toast suffix tells the failures apart: " (1)" when no bitmap comes
						// back, " (2)" when the JPEG write fails.
						if (bitmap != null) {
							photoFile.delete();
							if (AppUtils.saveBitmapAsJpeg(bitmap, photoFile, 100)) {
								AppUtils.showToast(activity, getString(StringRes.image_saved));
								imageView.setImageBitmap(bitmap);
								photoBitmap = bitmap;
							} else {
								AppUtils.showToast(activity, getString(StringRes.error_saving_image) + " (2)");
							}
						} else {
							AppUtils.showToast(activity, getString(StringRes.error_saving_image) + " (1)");
						}
					}
				};

				DrawPhotoActivity.setPendingBitmap(bitmap);
			} else {
				AppUtils.showToastFromResource(activity, StringRes.error);
			}
		}
	};
	/**
	 * Writes the current bitmap (decoded at layout time, or the latest crop or draw result) over
	 * the working copy at quality 100. The screen stays open until Confirm.
	 */
	public View.OnClickListener confirmClickListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Save the modification first
			photoFile.delete();
			if (AppUtils.saveBitmapAsJpeg(photoBitmap, photoFile, 100)) {
				AppUtils.showToast(activity, getString(StringRes.photo_saved) + " " + getString(StringRes.continue_reverse));
				imageView.setImageBitmap(photoBitmap);
			} else {
				AppUtils.showToast(activity, getString(StringRes.error_saving_image) + " (2)");
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 203: result of the crop activity
		if (requestCode == 203) {
			CropImageView.b_2 result = com.theartofdev.edmodo.cropper.d_2.b(data);
			AppUtils.logDebug("back from crop resultCode=" + resultCode);
			if (resultCode == RESULT_OK) {
				Uri resultUri = result.s();
				// With no result URI nothing is saved and no message shows, leaving the working
				// file as it was.
				if (result.s() != null) {
					// The crop output is rewritten into photoFile at quality 100, so photoFile
					// stays the one file that every later step reads.
					Bitmap bitmap = UiHelper.decodeFile(new File(resultUri.getPath()));
					bitmap = UiHelper.rotateBitmapByExif(photoFile, bitmap);
					if (bitmap != null) {
						photoFile.delete();
						if (AppUtils.saveBitmapAsJpeg(bitmap, photoFile, 100)) {
							AppUtils.showToast(activity, getString(StringRes.image_saved));
							imageView.setImageBitmap(bitmap);
							photoBitmap = bitmap;
						} else {
							AppUtils.showToast(activity, getString(StringRes.error_saving_image) + " (2)");
						}
					} else {
						AppUtils.showToast(activity, getString(StringRes.error_saving_image) + " (1)");
					}
				}
			} else if (resultCode == 204) { // crop failed
				Exception error = result.m();
				error.printStackTrace();
				AppUtils.showToastFromResource(activity, StringRes.error);
			}
		}
	}

}
