/*
 * Adds group and profile photo loading to the shared image view. A request records loadType, the
 * id as source, and the size on inherited fields, bumps loadCount, then either asks for a load or
 * waits. loadImage turns those fields into a fetch through ContactDialogs, run on localExecutor or
 * inline depending on async, and posts the bitmap to the UI thread, where a stale loadCount drops
 * it. The setup methods wait for layout so the view's width becomes the requested size.
 */
package com.leaf.app.view;

import app.net.ContactDialogs;
import app.util.AppUtils;
import app.util.UiHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class MyImageView extends com.leaf.common.view.MyImageView {

	/** false: setProfilePhoto only records the photo, a later load call shows it. */
	public boolean autoLoad = true;
	/** applyTint leaves the image's own colors. */
	public boolean keepOriginalColors;
	/**
	 * Display options callers turn off (fade-in, rounded corners); images here always appear at
	 * once and uncropped.
	 */
	public boolean fadeIn, rounded;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGroupPhoto(int groupId, int sizeInPixels) {
		loadGroupPhoto(groupId, sizeInPixels, sizeInPixels, true);
	}

	/**
	 * When requestNow is false the fields are set but no load starts; the caller must call
	 * requestLoad itself. The tag is "gp" plus the id, e.g. "gp42".
	 */
	public void loadGroupPhoto(final int groupId, int width, int height, boolean requestNow) {
		this.loadCount++;
		setTag("gp" + groupId);
		this.hasRequest = true;
		this.loadType = "groupphoto";
		this.source = "" + groupId;
		this.width = width;
		this.height = height;
		if (requestNow)
			requestLoad();
	}

	public void setProfilePhoto(final int profileId, int sizeInPixels) {
		this.loadCount++;
		setTag("pp" + profileId);
		this.hasRequest = true;
		this.loadType = "profilephoto";
		this.source = "" + profileId;
		this.width = sizeInPixels;
		this.height = sizeInPixels;
		if (autoLoad)
			requestLoad();
	}

	/**
	 * Tints the image shown now with colorFilterColor; 0 or keepOriginalColors removes the tint.
	 */
	public void applyTint() {
		if (getDrawable() == null)
			return;
		if (keepOriginalColors || colorFilterColor == 0)
			getDrawable().clearColorFilter();
		else
			getDrawable().setColorFilter(new PorterDuffColorFilter(colorFilterColor, tintMode));
	}

	/**
	 * A click on this view shows image's web photo full screen.
	 */
	public void enableFullscreenOnClick(final MyImageView image) {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only images loaded from a URL open full screen; the cache file is cachePrefix
				// plus the file name of the URL, or null when the prefix is empty or missing.
				if (!"url".equals(image.loadType))
					return;
				File cacheFile = null;
				if (image.cachePrefix != null && image.cachePrefix.length() > 0)
					cacheFile = new File(context.getCacheDir(), image.cachePrefix + AppUtils.getFileName(image.source));
				AppUtils.viewPhoto(context, image.source, cacheFile);
			}
		});
	}

	@Override
	public void loadImage() {
		if (loadType == null)
			return;
		Runnable runnable = null;
		final int requestLoadCount = loadCount;
		if (loadType.equals("profilephoto")) {
			runnable = new Runnable() {
				@Override
				public void run() {
					// source holds the id as decimal text, so it is parsed back here; only the
					// width is passed, matching the square size setProfilePhoto stores.
					int profileId = Integer.parseInt(source);
					final Bitmap bitmap = ContactDialogs.loadUserPhotoSized(getContext(), profileId, width, false, true);
					// A null bitmap posts nothing, leaving the view unchanged without calling the
					// error handler or retrying.
					if (bitmap != null) {
						post(new Runnable() { // run loading on UI thread
							@Override
							public void run() {
								// Example: a fetch started at loadCount 1 finishes after a newer
								// request raised it to 2, so this bitmap is dropped and only the
								// newer load is shown.
								if (requestLoadCount != loadCount) return;
								// A failure while showing the bitmap goes to the error handler,
								// which calls retryLoad.
								try {
									recycleBitmap();
									setVisibility(View.VISIBLE);
									setImageBitmap(bitmap);
									onProfileLoaded(MyImageView.this);
								} catch (Exception e) {
									handleProfileError(MyImageView.this);
								}
							}
						});
					}
				}
			};
			if (async)
				localExecutor.submit(runnable);
			else
				runnable.run();
		} else if (loadType.equals("groupphoto")) {
			runnable = new Runnable() {
				@Override
				public void run() {
					final int groupId = Integer.parseInt(source);
					// True only for square requests, e.g. 200x200 gives true and 200x120 false;
					// setGroupPhoto always passes equal sizes.
					boolean croppedBooleanTmp = (width == height);
					final Bitmap bitmap = ContactDialogs.loadGroupPhoto(getLoadContext(MyImageView.this), groupId, width, height, croppedBooleanTmp, true);
					if (bitmap != null) {
						post(new Runnable() { // run loading on UI thread
							@Override
							public void run() {
								if (requestLoadCount != loadCount) return;
								try {
									recycleBitmap();
									setVisibility(View.VISIBLE);
									setImageBitmap(bitmap);
									onGroupLoaded(MyImageView.this);
								} catch (Exception e) {
									handleGroupError(MyImageView.this);
								}
							}
						});
					}
				}
			};
			if (async)
				localExecutor.submit(runnable);
			else
				runnable.run();
		}
		// Reached for every non-null loadType, including the two handled above.
		super.loadImage();
	}

	public static Context getLoadContext(MyImageView imageView) { return imageView.context; }

	public static void handleProfileError(MyImageView imageView) { imageView.retryLoad(); }
	public static void handleGroupError(MyImageView imageView) { imageView.retryLoad(); }
	public static void onProfileLoaded(MyImageView imageView) { imageView.onLoadComplete(); }
	public static void onGroupLoaded(MyImageView imageView) { imageView.onLoadComplete(); }

	@Override
	public void requestLoad() {
		super.requestLoad();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
	}

	public void setupGroupPhoto(final int groupId) {
		final int width = getWidth();
		if (width == 0) {
			// Not laid out yet, retry once the size is known
			UiHelper.whenViewLaidOut(context, this, new UiHelper.OnViewReadyListener() {
				@Override
				public void onViewReady(View view) {
					setupGroupPhoto(groupId);
				}
			});
			return;
		}
		// The laid-out width is used for both sides, e.g. a view 120 pixels wide requests a
		// 120x120 photo.
		setGroupPhoto(groupId, width);
	}

	public void setupProfilePhoto(final int profileId) {
		// Ids of zero or below are ignored before any layout wait or request.
		if (profileId <= 0)
			return;
		final int width = getWidth();
		if (width == 0) {
			// Not laid out yet, retry once the size is known
			UiHelper.whenViewLaidOut(context, this, new UiHelper.OnViewReadyListener() {
				@Override
				public void onViewReady(View view) {
					setupProfilePhoto(profileId);
				}
			});
			return;
		}
		setProfilePhoto(profileId, width);
	}

}
