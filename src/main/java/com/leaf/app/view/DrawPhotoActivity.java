/*
 * Shows a bitmap in a finger-paint view for drawing and returns the view's bitmap to the static
 * resultListener on Confirm. The bitmap arrives through setPendingBitmap, which either applies it
 * to the live instance or parks it in pendingBitmap until onCreate picks it up. onDestroy clears
 * all three statics.
 */
package com.leaf.app.view;

import app.model.BaseActivity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import tech.picnic.fingerpaintview.FingerPaintImageView;

public class DrawPhotoActivity extends BaseActivity {
	public Bitmap bitmap;
	public FingerPaintImageView paintView;

	public interface BitmapResultListener {
		void onBitmapReady(Bitmap bitmap);
	}
	public static BitmapResultListener resultListener;

	public static DrawPhotoActivity instance;
	public static Bitmap pendingBitmap; // in case setPendingBitmap called before instance created

	public static void setPendingBitmap(Bitmap bitmap) {
		if (instance == null)
			pendingBitmap = bitmap;
		else {
			instance.bitmap = bitmap;
			instance.paintView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void reloadData() {
		setTextButton(1, getString(StringRes.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (resultListener != null)
					resultListener.onBitmapReady(((BitmapDrawable)paintView.getDrawable()).getBitmap());
				finish();
			}
		});
		setTextButton(3, getString(StringRes.clear_drawing), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				paintView.b();
			}
		});
		LinearLayout layoutButtons = (LinearLayout) findViewById(ViewIds.layoutDrawingColorButtons);
		// Each child whose background is a ColorDrawable becomes a pen-color button using that
		// same color; other children get no listener.
		for (int i = 0; i < layoutButtons.getChildCount(); i++) {
			View view = layoutButtons.getChildAt(i);
			Drawable drawable = view.getBackground();
			if (drawable instanceof ColorDrawable) {
				final int color = ((ColorDrawable) drawable).getColor();
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						paintView.setStrokeColor(color);
					}
				});
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		setContentView(ViewResIds.activity_confirm_drawing);
		setSideMenuEnabled(false, false);
		setTitleResource(StringRes.edit_photo);
		scheduleReload();

		paintView = (FingerPaintImageView) findViewById(ViewIds.imageViewDrawing);
		paintView.setInEditMode(true);
		// Drained only after instance and paintView are set, so setPendingBitmap takes its
		// instance branch instead of parking the bitmap again.
		if (pendingBitmap != null) {
			setPendingBitmap(pendingBitmap);
			pendingBitmap = null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pendingBitmap = null;
		resultListener = null;
		instance = null;
	}
}
