/*
 * Static Android UI helpers covering screen and dialog sizing, view-tree searches by class or tag,
 * bitmap decoding, rotation, framing and cropping, dialogs, keyboard control and text spans. The
 * decoders share calculateInSampleSize and a two-pass pattern: they read the bounds first, then
 * decode the pixels at the chosen sample size. loadBitmapWithCache chains these decoders over a
 * cache file, a stored file, a download and a placeholder. Every message-box overload funnels into
 * showMessageBoxAsync, which posts to the main thread. whenViewLaidOut starts the
 * GlobalLayoutWaiter and LayoutChangeWaiter chain.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class UiHelper {
	
	public interface OnTextEnteredListener {
		public void onTextEntered(String text);
	}
	
	public interface OnViewReadyListener {
		public void onViewReady(View view);
	}
	
	/**
	 * Compares the default display's current width and height, so the result follows the device's
	 * present rotation rather than its configuration. Equal sides give ORIENTATION_SQUARE; for
	 * example, 1080x1920 gives portrait and 1920x1080 gives landscape.
	 */
	public static int getScreenOrientation(Activity a) {
		int orientation = 0;
		
		Display display = a.getWindowManager().getDefaultDisplay();
		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		
		return orientation;
	}
	
	
	public static boolean isTablet(Activity a) {
		// Decided only by the current orientation, so the same device gives true in landscape and
		// false in portrait.
		return getScreenOrientation(a) == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	
	/** @return true if the screen size is at least "large" */
	public static boolean isLargeScreen(Context c) {
		// The masked size bits are compared numerically, so any size class whose constant is at or
		// above LARGE also counts.
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	
	//##################################### SIZE / RESOLUTION ########


	private static int[] getScreenSize(Activity activity) {
		// Index 0 holds the width and index 1 holds the height in pixels; getScreenWidth and
		// getScreenHeight each read one slot.
		int[] size = new int[2];
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		// API 13 added Display.getSize; older releases only offer getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= 13) {
			Point point = new Point();
			display.getSize(point);
			size[0] = point.x;
			size[1] = point.y;
			return size;
		}
		
		size[0] = display.getWidth();
		size[1] = display.getHeight();
		return size;
	}
	
	
	public static int getScreenWidth(Activity activity) {
		return getScreenSize(activity)[0];
	}
	
	
	public static int getScreenHeight(Activity activity) {
		return getScreenSize(activity)[1];
	}


	public static void setDialogMargins(Activity activity, Dialog dialog, int horizontalMargin, int verticalMargin) {
		// The window's current attributes are copied first, so only the width and height change
		// when they are written back.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		
		int w;
		int h;
		
		// Subtracts the margin from both sides, for example a 1080 px wide screen with a 40 px
		// margin gives 1000 px. A margin of zero or less fills the parent on that axis instead.
		if (horizontalMargin > 0) {
			w = getScreenWidth(activity)-horizontalMargin-horizontalMargin;
		} else {
			w = WindowManager.LayoutParams.MATCH_PARENT;
		}
		
		if (verticalMargin > 0) {
			h = getScreenHeight(activity)-verticalMargin-verticalMargin;
		} else {
			h = WindowManager.LayoutParams.MATCH_PARENT;
		}
		
		lp.width = w;
        lp.height = h;
        window.setAttributes(lp);
	}
	
	
	public static void setDialogFullWidth(Dialog dialog) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}
	
	
	public static void setDialogFullScreen(Activity activity, Dialog dialog) {
		// Margins of zero make both axes MATCH_PARENT.
		setDialogMargins(activity, dialog, 0, 0);
	}
	
	
	public static void setTransparentBackground(Dialog dialog) {
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
	}


	public static void whenViewLaidOut(Context c, View theView, OnViewReadyListener listener) {
		// Registration alone starts the wait; the listener fires on a later layout pass, not
		// during this call. The context argument is not used.
		theView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutWaiter(theView, listener));
	}


	public static void setDialogWidthFill(Dialog dialog) {
		setDialogFullWidth(dialog);
	}

	public static ArrayList<View> findViewsByClass(ViewGroup parent, Class viewClass) {
		return getViewsByClass(parent, viewClass);
	}

	public static ArrayList<View> findViewsByTag(ViewGroup parent, String tag) {
		return getViewsByTag(parent, tag);
	}


	/**
	 * Removes every descendant whose tag's string form equals tag exactly, unlike getViewsByTag's
	 * '|' matching. For example, a tag of "a|b" is found by getViewsByTag with "b" but is not
	 * removed here.
	 */
	public static void removeViewsByTag(ViewGroup layoutToClear, String tag) {
		int childCount = layoutToClear.getChildCount();
		
		// Walks backwards so removing a child does not shift the indices of children still to be
		// visited. A group is purged of matching descendants before its own tag is tested, so a
		// matching group is removed along with whatever is left inside it.
		for (int i = childCount - 1; i >= 0; i--) {
			View child = layoutToClear.getChildAt(i);
			
			if (child != null) {
				if (child instanceof ViewGroup) {
					removeViewsByTag((ViewGroup)child, tag);
				}
				
				Object tagObj = child.getTag();
				if ((tagObj != null) &&
						(tagObj.toString().equals(tag))) {
					layoutToClear.removeView(child);
				}
			}
		}
	}


	/**
	 * Depth-first search that returns views of viewClass or any subclass of it. A child's
	 * descendants are added before the child itself, so containers come after their contents in
	 * the list.
	 */
	public static ArrayList<View> getViewsByClass(ViewGroup parent, Class viewClass) {
		ArrayList<View> views = new ArrayList<>();
		int childCount = parent.getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			
			if (child != null) {
				if (child instanceof ViewGroup) {
					views.addAll(getViewsByClass((ViewGroup)child, viewClass));
				}
				
				if ((viewClass == child.getClass()) || viewClass.isAssignableFrom(child.getClass())) {
					views.add(child);
				}
			}
		}
		
		return views;
	}


	/**
	 * Depth-first collection of views whose tag, split on '|', contains tag as a whole element.
	 * For example, a tag of "header|bold" matches "bold" but not "bol".
	 */
	public static ArrayList<View> getViewsByTag(ViewGroup parent, String tag) {
		ArrayList<View> views = new ArrayList<>();
		
		try {
			int childCount = parent.getChildCount();
			
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				
				if (child instanceof ViewGroup) {
					views.addAll(getViewsByTag((ViewGroup)child, tag));
				}
				
				// a tag may hold several values separated by '|'
				Object tagObj = child.getTag();
				if ((tagObj != null) &&
						Arrays.asList(tagObj.toString().split("\\|")).contains(tag)) {
					views.add(child);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return views;
	}


	/**
	 * Decodes fromFile sampled toward minSize on both axes, turns it upright from its EXIF
	 * orientation, and writes it to toFile as JPEG at quality 60. Returns the result of
	 * Bitmap.compress, or false when an exception is caught. Both the decoded bitmap and any
	 * rotated copy are recycled before returning.
	 */
	public static boolean compressImageToFile(File fromFile, File toFile, int minSize) {
		boolean saved = false;

		// read the exif data BEFORE compressing (the compressed file carries no exif data)
		int orientation = -1;
		try {
			ExifInterface exif = new ExifInterface(fromFile.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Bitmap original = decodeSampledFile(fromFile.getAbsolutePath(), minSize, minSize);
		Bitmap unrotated = original;
		
		// fix the bitmap rotation
		if (orientation != -1) {
			// Only the three rotate tags change the image; normal, flip and transpose orientations
			// leave it as decoded.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					original = rotateBitmap(original, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					original = rotateBitmap(original, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					original = rotateBitmap(original, 270);
					break;
			}
			// rotateBitmap builds a new bitmap for these angles, so the unrotated one can be freed
			// here while the rotated one is kept for compressing.
			if (original != unrotated) {
				unrotated.recycle();
			}
		}

        FileOutputStream os = null;
        
        try {
        	int quality = 60;
        	os = new FileOutputStream(toFile);
        	saved = original.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			if (original != null) {
				try {
					original.recycle();
				} catch (Exception e4) {
					e4.printStackTrace();
				}
			}
		}
        
        return saved;
	}


	/**
	 * An angle of 0 returns the source itself, so a caller must not recycle the source when it got
	 * the same instance back. Any other angle creates a new filtered bitmap that the caller owns,
	 * and the source is left untouched.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int angle) {
		if (angle == 0) {
			return source;
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			Bitmap newBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			return newBitmap;
		}
	}

	
	/**
	 * Same EXIF handling as compressImageToFile, but originalBitmap is never recycled. The result
	 * is either originalBitmap itself or a new rotated copy, and the caller must free whichever
	 * one it no longer needs.
	 */
	public static Bitmap rotateBitmapByExif(File file, Bitmap originalBitmap) {
		int orientation = -1;
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Bitmap original = originalBitmap;
		
		// fix the bitmap rotation
		if (orientation != -1) {
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					original = rotateBitmap(original, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					original = rotateBitmap(original, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					original = rotateBitmap(original, 270);
					break;
			}
		}
		
		return original;
	}
	
	
	/**
	 * month is zero-based, matching Calendar.MONTH, which showDatePickerForCalendar passes
	 * straight through.
	 */
	public static void showDatePicker(Activity activity, int year, int month, int day, DatePickerDialog.OnDateSetListener dateSetListener) {
        DatePickerDialog dpd = new DatePickerDialog(activity, dateSetListener, year, month, day);
        dpd.show();
	}
	
	
	public static void showDatePickerForCalendar(Activity activity, Calendar cal, DatePickerDialog.OnDateSetListener dateSetListener) {
		// A null calendar means the dialog opens at the current date.
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		showDatePicker(activity, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), dateSetListener);
	}
	
	
	public static void showTimePicker(Activity activity, int hour, int minute, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
		// The false argument requests the 12-hour picker layout.
		TimePickerDialog tpd = new TimePickerDialog(activity, onTimeSetListener, hour, minute, false);
		tpd.show();
	}
	
	
	public static void showTimePickerForCalendar(Activity activity, Calendar cal, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		showTimePicker(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), onTimeSetListener);
	}


	/**
	 * The matrix sets each of R, G and B to the average of the three plus an offset of 50, and
	 * leaves alpha unchanged. For example, pure red 255,0,0 becomes about 134 on all three
	 * channels, a lighter grey. When grayscale is false the filter is simply removed.
	 */
	public static void setImageButtonGrayscale(ImageButton imageButton, boolean grayscale) {

		int mul = grayscale ? 50 : 0;

		if (!grayscale) {
			imageButton.setColorFilter(null);
		} else {
			float mT = 0.33f;

			ColorMatrix cm = new ColorMatrix(new float[] {
					mT, mT, mT, 0, mul,
					mT, mT, mT, 0, mul,
					mT, mT, mT, 0, mul,
					0, 0, 0, 1, 0
			});

			ColorFilter cf = new ColorMatrixColorFilter(cm);
			imageButton.setColorFilter(cf);
		}
	}

	
	/**
	 * Color 0 clears the tint instead of applying a fully transparent one. SRC_ATOP keeps the
	 * image's own alpha and replaces its colour, so shapes keep their outline.
	 */
	public static void setImageViewTint(ImageView imageView, int color) {

		if (color != 0) {
			imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		} else {
			imageView.setColorFilter(null);
		}
	}


	/**
	 * Dims the view to 70 % while pressed and restores it on up, outside or cancel. This replaces
	 * any OnTouchListener already set on the view.
	 */
	public static void setPressAlphaFeedback(final View v) {
		if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			return; // setAlpha() is only available from 3.0 on
		}
		
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				float new_alpha;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						new_alpha = 0.7f;
						break;
						
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL:
						new_alpha = 1f;
						break;
						
					default:
						// Moves and other actions leave the alpha as it is.
						return false;
				}
				
				v.setAlpha(new_alpha);
				
				// Returning false lets the view's normal touch and click handling run as well.
				return false;
			}
		});
	}


	public static void showMessageBoxRes(Context c, int titleResId, int messageResId, OnClickListener onOkClickListener) {
		showMessageBoxWithButton(c, c.getString(titleResId), c.getString(messageResId), c.getString(android.R.string.ok), onOkClickListener);
	}


	public static void showMessageBoxResCancelable(Context c, int titleResId, int messageResId, OnClickListener onOkClickListener, boolean cancelable) {
		showMessageBoxWithButtonCancelable(c, c.getString(titleResId), c.getString(messageResId), c.getString(android.R.string.ok), onOkClickListener, cancelable);
	}
	
	
	public static void showMessageBox(Context c, String title, String message, OnClickListener onOkClickListener) {
		showMessageBoxWithButton(c, title, message, c.getString(android.R.string.ok), onOkClickListener);
	}
	
	
	public static void showMessageBoxCancelable(Context c, String title, String message, OnClickListener onOkClickListener, boolean cancelable) {
		showMessageBoxWithButtonCancelable(c, title, message, c.getString(android.R.string.ok), onOkClickListener, cancelable);
	}
	
	
	public static void showMessageBoxWithButton(Context c, String title, String message, String buttonText, OnClickListener onOkClickListener) {
		// The message is not linkified, and the box can be cancelled with back or an outside tap.
		showMessageBoxAsync(c, title, message, buttonText, onOkClickListener, true, false);
	}
	
	
	public static void showMessageBoxWithButtonCancelable(Context c, String title, String message, String buttonText, OnClickListener onOkClickListener, boolean cancelable) {
		showMessageBoxAsync(c, title, message, buttonText, onOkClickListener, cancelable, false);
	}


	/**
	 * Posts the dialog to the main looper, so this method may be called from any thread; the
	 * dialog appears after it returns. Exceptions while building or showing the dialog are printed
	 * and dropped.
	 */
	public static void showMessageBoxAsync(final Context c, final String title, final String message, final String buttonText, final OnClickListener onOkClickListener,
										   final boolean cancelable, final boolean useLinkify) {

		final Handler h = new Handler(Looper.getMainLooper());

		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					// don't open the dialog if the activity is already finishing
					if (c instanceof Activity) {
						Activity a = (Activity) c;
						if (a.isFinishing()) {
							AppUtils.logDebug("Activity finishing, skip showMessageBox()");
							return;
						}
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(c);

					if (useLinkify) {
						// Example: 20 dp at density 2 gives 40 px side padding and 13 px top and
						// bottom padding, since 40 / 3 is truncated to 13.
						int padding = UiHelper.dpToPx(c, 20);

						TextView linkifyTextView = new TextView(c);

						linkifyTextView.setPadding(padding, padding / 3, padding, padding / 3);
						linkifyTextView.setTextColor(Color.BLACK);
						linkifyTextView.setTextSize(15);
						linkifyTextView.setAutoLinkMask(-1);

						if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
							linkifyTextView.setTextIsSelectable(true);
						}

						// Links are added to a spannable copy, and LinkMovementMethod makes them
						// tappable inside the custom view.
						SpannableString s = new SpannableString(message);
						Linkify.addLinks(s, Linkify.ALL);

						linkifyTextView.setText(s);
						linkifyTextView.setMovementMethod(LinkMovementMethod.getInstance());

						builder.setView(linkifyTextView);
					} else {
						builder.setMessage(message);
					}

					builder.setTitle(title)
							.setPositiveButton(buttonText, onOkClickListener)
							.setCancelable(cancelable)
							.show();
				} catch (Exception f) {
					f.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * This variant is never cancelable, so the user has to press one of the two buttons.
	 */
	public static AlertDialog showConfirmDialog(Context c, String title, String message, String positiveButton, String negativeButton, OnClickListener onOkClickListener, OnClickListener onCancelClickListener) {
		return showConfirmDialogCancelable(c, title, message, positiveButton, negativeButton, onOkClickListener, onCancelClickListener, false);
	}
	
	
	public static AlertDialog showConfirmDialogCancelable(Context c, String title, String message, String positiveButton, String negativeButton, OnClickListener onOkClickListener, OnClickListener onCancelClickListener, boolean cancelable) {
		AlertDialog alert;
		// An empty message is passed as null so the dialog has no message area. message must not
		// be null, because its length is read.
		alert = new AlertDialog.Builder(c)
		   .setTitle(title)
		   .setMessage(message.length() > 0 ? message : null)
		   .setCancelable(cancelable)
		   .setPositiveButton(positiveButton, onOkClickListener)
		   .setNegativeButton(negativeButton, onCancelClickListener).show();
		
		return alert;
	}
	
	
	/**
	 * Always non-cancelable; the same empty-message rule as showConfirmDialogCancelable applies.
	 */
	public static AlertDialog showThreeButtonDialog(Context c, String title, String message, String positiveButton, String neutralButton, String negativeButton, OnClickListener onOkClickListener, OnClickListener onNeutralClickListener, OnClickListener onCancelClickListener) {
		AlertDialog alert;
		alert = new AlertDialog.Builder(c)
				.setTitle(title)
				.setMessage(message.length() > 0 ? message : null)
				.setCancelable(false)
				.setPositiveButton(positiveButton, onOkClickListener)
				.setNeutralButton(neutralButton, onNeutralClickListener)
				.setNegativeButton(negativeButton, onCancelClickListener).show();

		return alert;
	}


	public static void showConfirmDialogRes(Context c, int titleResId, int messageResId, int positiveButtonResId, int negativeButtonResId, OnClickListener onOkClickListener, OnClickListener onCancelClickListener) {
		showConfirmDialog(c, c.getString(titleResId), c.getString(messageResId), c.getString(positiveButtonResId), c.getString(negativeButtonResId), onOkClickListener, onCancelClickListener);
	}
	
	
	/**
	 * Text input dialog whose OK button closes it only when the field is non-empty. An empty field
	 * shows the empty_input toast and keeps the dialog open; otherwise the keyboard is hidden,
	 * callback receives the text and the dialog is dismissed.
	 */
	public static AlertDialog showValidatedTextInputDialog(final Context c, String title, String message, final String oldText, String okButtonLabel, final OnTextEnteredListener callback, boolean cancelable) {
		final EditText input = new EditText(c);
		input.setText(oldText);
		
		final Handler h = new Handler(Looper.getMainLooper());
		// The keyboard is requested 500 ms later, after the dialog is likely on screen, and then
		// the field takes focus.
		h.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            showSoftKeyboard(c);
	            input.requestFocus();
	        }
	    }, 500);
		
		final AlertDialog dialog = new AlertDialog.Builder(c)
		    .setTitle(title)
		    .setMessage(message)
		    .setView(input)
		    .setCancelable(cancelable)
		    .setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener() {
		        // Left empty on purpose: the real handler is attached to the button below.
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    }).show();
		
		// override to prevent automatic dialog close
		final Button positiveButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		// getButton only returns a button after show(), so this must follow it. Setting the view's
		// own click listener bypasses the dialog's automatic dismiss.
		positiveButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            boolean valid = false;
	            
	            if (input.length() <= 0) {
	                AppUtils.showToastFromResource(c, R.string.empty_input);
	            } else {
	            	valid = true;
	            }
	            
	            if (valid) {
	            	hideKeyboard(c, input);
	            	
	            	String newText = input.getText().toString();
					if (callback != null)
						callback.onTextEntered(newText);
					dialog.dismiss();
	            }
	        }
	    });
		
		return dialog;
	}
	
	
	/**
	 * Builds three layers: the picture on a white frame of border px per side, that framed picture
	 * on a 2 px grey shadow, and a branding image centred below it that overlaps the shadow by 2
	 * px. Example: 300x200 with border 10 gives 320x220, then 324x224 with shadow. The branding is
	 * 324 / 3.5 = 92 px wide and 92 / 70 * 51 = 67 px high, so the result is 324x289.
	 */
	public static Bitmap decorateBitmapFrame(Context c, Bitmap original, int border) {
		int w = original.getWidth();
		int h = original.getHeight();

		Bitmap newBitmap = Bitmap.createBitmap(w + (border * 2), h + (border * 2), original.getConfig());
		Canvas frameCanvas = new Canvas(newBitmap);

		frameCanvas.drawColor(Color.WHITE);
		frameCanvas.drawBitmap(original, border, border, null);

		// shadow add
		final int shadowWidth = 2;

		Bitmap pictureBitmap = Bitmap.createBitmap(newBitmap.getWidth() + (shadowWidth * 2), newBitmap.getHeight() + (shadowWidth * 2), newBitmap.getConfig());
		Canvas picCanvas = new Canvas(pictureBitmap);
		picCanvas.drawColor(Color.parseColor("#888888"));
		picCanvas.drawBitmap(newBitmap, shadowWidth, shadowWidth, null);

		int brand_img_width = (int)((double)pictureBitmap.getWidth() / 3.5d);
		// Keeps the branding at an aspect ratio of 70 wide to 51 high.
		int brand_img_height = (int)((double)brand_img_width / 70d * 51d);

		// resize with filter = true:
		Bitmap watermarkBitmap = decodeResource(c.getResources(), DrawableRes.imageId, brand_img_width, brand_img_height);
		Bitmap brandingBitmap = Bitmap.createScaledBitmap(watermarkBitmap, brand_img_width, brand_img_height, true);

		// the branding hangs below the picture
		int visibleOverflow = brandingBitmap.getHeight() - shadowWidth;

		Bitmap resultBitmap = Bitmap.createBitmap(pictureBitmap.getWidth(), pictureBitmap.getHeight() + visibleOverflow, pictureBitmap.getConfig());
		Canvas c2 = new Canvas(resultBitmap);
		c2.drawColor(Color.TRANSPARENT);

		// clear the canvas so the area beside the branding stays transparent
		Paint paint = new Paint();
		// CLEAR zeroes every pixel, including alpha. SRC then copies the layers with their alpha
		// as-is, so the strips on either side of the branding stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		c2.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		c2.drawBitmap(pictureBitmap, 0, 0, paint);
		// Centred horizontally and starting 2 px above the bottom edge of the shadowed picture.
		c2.drawBitmap(brandingBitmap, (pictureBitmap.getWidth() - brandingBitmap.getWidth()) / 2, pictureBitmap.getHeight() - shadowWidth, paint);

		return resultBitmap;
	}
	
	
	public static AlertDialog showTextInputDialog(Context c, String title, String message, String oldText, String positiveButtonText, String negativeButtonText, OnTextEnteredListener callbackPositive, OnTextEnteredListener callbackNegative) {
		// Cancelable variant of showTextInputDialogTwoButtons.
		return showTextInputDialogTwoButtons(c, title, message, oldText, positiveButtonText, negativeButtonText, callbackPositive, callbackNegative, true);
	}


	/**
	 * Takes a centred square crop with a side equal to the shorter edge. Example: 400x300 starts
	 * at x = 200 - 150 = 50 and yields 300x300. If cropping throws, the uncropped original is
	 * returned.
	 */
	public static Bitmap cropBitmapToSquare(Bitmap originalBitmap) {
		try {
			Bitmap squarify;

			if (originalBitmap.getWidth() >= originalBitmap.getHeight()) {
				squarify = Bitmap.createBitmap(
						originalBitmap,
						(originalBitmap.getWidth() / 2) - (originalBitmap.getHeight() / 2),
						0,
						originalBitmap.getHeight(),
						originalBitmap.getHeight()
				);
			} else {
				squarify = Bitmap.createBitmap(
						originalBitmap,
						0,
						(originalBitmap.getHeight() / 2) - (originalBitmap.getWidth() / 2),
						originalBitmap.getWidth(),
						originalBitmap.getWidth()
				);
			}

			return squarify;
		} catch (Exception e) {

		}

		return originalBitmap;
	}


	/**
	 * Both buttons hide the keyboard and hand the current text to their callback, and either
	 * callback may be null. Unlike showValidatedTextInputDialog, the dialog closes on either
	 * button, and empty text is passed on as well.
	 */
	public static AlertDialog showTextInputDialogTwoButtons(Context c, String title, String message, String oldText, String positiveButtonText, String negativeButtonText, OnTextEnteredListener callbackPositive, OnTextEnteredListener callbackNegative, boolean cancelable) {
		final EditText input = new EditText(c);
		input.setText(oldText);
		
		final Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            showSoftKeyboard(c);
	            input.requestFocus();
	        }
	    }, 500);

		return new AlertDialog.Builder(c)
			    .setTitle(title)
			    .setMessage(message)
			    .setView(input)
			    .setCancelable(cancelable)
			    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            hideKeyboard(c, input);
			            
			            String newText = input.getText().toString();
			            if (callbackPositive != null)
			            	callbackPositive.onTextEntered(newText);
			        }
			    }).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            hideKeyboard(c, input);
			            
			            String newText = input.getText().toString();
			            if (callbackNegative != null)
			            	callbackNegative.onTextEntered(newText);
			        }
			    }).show();
	}
	
	
	public static void showSoftKeyboard(Context c) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED with a toggle keeps the keyboard up until it is explicitly hidden. Because
		// this is a toggle, calling it while the keyboard is already shown may hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	
	/**
	 * Each given field's window is asked to drop the keyboard. An exception on one field stops the
	 * loop for the fields after it.
	 */
	public static void hideKeyboard(Context c, EditText... tf) {
		try {
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			for (EditText input : tf) {
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * The fractional result is truncated, for example 15 dp at density 1.33 gives 19.95, which
	 * becomes 19 px.
	 */
	public static int dpToPx(Context c, int dp) {
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
	    return (int)px;
	}
	

	public static int spToPx(Context c, int sp) {
	    // Same as dpToPx, but the SP unit also applies the user's font scale.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
	    return (int)px;
	}
	
	
	/**
	 * Only the first occurrence of clickableStr is made clickable, and tapping it calls listener
	 * with tv rather than with the span's widget. Taps reach the span only when tv has a movement
	 * method such as LinkMovementMethod.
	 */
	public static void setClickableSpan(final TextView tv, String clickableStr, final View.OnClickListener listener) {
		String text = tv.getText().toString();
		int clickableStart = text.indexOf(clickableStr);

		if (clickableStart < 0) { // string to click on not found
			return;
		}

		int clickableEnd = clickableStart + clickableStr.length();
		
		// Built from the original CharSequence rather than the plain string, so spans already on
		// the text survive. That lets this and the other span helpers be called one after another
		// on the same view.
		final SpannableString ss = new SpannableString(tv.getText());	
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
		    public void onClick(View widget) {
				listener.onClick(tv);
		    }
			
		    @Override
		    public void updateDrawState(TextPaint ds) {
		    	super.updateDrawState(ds);
		    	// Draws the clickable text with the normal link colour but without an underline.
		    	ds.setUnderlineText(false);
		    }
		};
		
		ss.setSpan(clickableSpan, clickableStart, clickableEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	}
	
	
	/**
	 * Like the other span helpers below, this styles only the first occurrence and does nothing if
	 * the substring is absent.
	 */
	public static void setBoldSpan(TextView tv, String concat) {
		String text = tv.getText().toString();
		int concatStart = text.indexOf(concat);
		
		if (concatStart < 0) { // string to mark as bold not found
			return;
		}
			
		int concatEnd = concatStart+concat.length();
		SpannableString ss = new SpannableString(tv.getText());
		ss.setSpan(new StyleSpan(Typeface.BOLD), concatStart, concatEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	}
	
	
	public static void setSuperscriptSpan(TextView tv, String concat) {
		String text = tv.getText().toString();
		int concatStart = text.indexOf(concat);
		
		if (concatStart < 0) { // string to mark not found
			return;
		}
		
		int concatEnd = concatStart+concat.length();
		SpannableString ss = new SpannableString(tv.getText());
		ss.setSpan(new SuperscriptSpan(), concatStart, concatEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);		
	}
	
	
	public static void setRelativeSizeSpan(TextView tv, String concat, float relativeSize) {
		String text = tv.getText().toString();
		int concatStart = text.indexOf(concat);
		
		if (concatStart < 0) { // string to mark not found
			return;
		}
		
		int concatEnd = concatStart + concat.length();
		SpannableString ss = new SpannableString(tv.getText());
		ss.setSpan(new RelativeSizeSpan(relativeSize), concatStart, concatEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);		
	}
	
	
	public static void setStrikethroughSpan(TextView tv, String concat) {
		String text = tv.getText().toString();
		int concatStart = text.indexOf(concat);
		
		if (concatStart < 0) { // string to mark not found
			return;
		}
		
		int concatEnd = concatStart + concat.length();
		SpannableString ss = new SpannableString(tv.getText());
		ss.setSpan(new StrikethroughSpan(), concatStart, concatEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);		
	}
	
	
	public static void setForegroundColorSpan(TextView tv, String concat, int color) {
		String text = tv.getText().toString();
		int concatStart = text.indexOf(concat);
		
		if (concatStart < 0) { // string to mark not found
			return;
		}
		
		int concatEnd = concatStart + concat.length();
		SpannableString ss = new SpannableString(tv.getText());
		ss.setSpan(new ForegroundColorSpan(color), concatStart, concatEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);		
	}
	
	
	/**
	 * Sampled decode with no extra downsampling; see decodeSampledFileWithOffset.
	 */
	public static Bitmap decodeSampledFile(String filePath, int reqWidth, int reqHeight) {
		return decodeSampledFileWithOffset(filePath, reqWidth, reqHeight, 0);
	}

	
	/**
	 * The first pass reads only the image bounds, and the second decodes the pixels at the
	 * computed sample size. The file is opened twice because the first stream has already been
	 * consumed. Returns null on any exception.
	 */
	public static Bitmap decodeSampledFileWithOffset(String filePath, int reqWidth, int reqHeight, int extraInSampleSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(filePath);
			BufferedInputStream buf = new BufferedInputStream(in);
			BitmapFactory.decodeStream(buf, null, options);
			in.close();
			buf.close();
			// extraInSampleSize is added to the power of two, for example 4 + 1 = 5, to shrink the
			// image further than the request needs.
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight) + extraInSampleSize;
			options.inJustDecodeBounds = false;

			FileInputStream in2 = new FileInputStream(filePath);
			BufferedInputStream buf2 = new BufferedInputStream(in2);
			Bitmap b = BitmapFactory.decodeStream(buf2, null, options);

			// A file that exists but does not decode is deleted. Through loadBitmapWithCache, this
			// means an undecodable cache entry is fetched again on the next call.
			if (b == null) {
				File invalidFile = new File(filePath);
				invalidFile.delete();
			}

			in2.close();
			buf2.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Starts at 1 and doubles while both halved dimensions, divided by the factor, still exceed
	 * the request. Example: 4000x3000 with a 500x500 request gives halves 2000 and 1500. Factor 2
	 * passes (1000 and 750 are both above 500), factor 4 stops because 2000 / 4 = 500 is not above
	 * 500, so the result is 4 and the image is decoded at 1000x750. An image already within the
	 * request gets 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
	
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
	
		return inSampleSize;
	}
	
	
	public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) {
		return decodeResourceSampled(res, resId, reqWidth, reqHeight, 0);
	}


	/**
	 * Same two-pass sampling as decodeSampledFileWithOffset, applied to a drawable resource, and
	 * it returns null on any exception.
	 */
	public static Bitmap decodeResourceSampled(Resources res, int resId, int reqWidth, int reqHeight, int extraInSampleSize) {

		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeResource(res, resId, options);
		    
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight) + extraInSampleSize;
		    options.inJustDecodeBounds = false;
		    
		    return BitmapFactory.decodeResource(res, resId, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * The URL is opened twice, once for the bounds and once for the pixels, because the first
	 * stream is consumed. Each call therefore fetches the resource two times. Returns null on any
	 * exception.
	 */
	public static Bitmap decodeUrl(String urlStr, int reqWidth, int reqHeight, int extraInSampleSize) {
		InputStream is = null;		
		try {
			URL url = new URL(urlStr);
			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
		    options.inJustDecodeBounds = true;
		    is = url.openConnection().getInputStream();
		    BitmapFactory.decodeStream(is, null, options);
		    
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight) + extraInSampleSize;
		    options.inJustDecodeBounds = false;
		    
			is.close();
			is = url.openConnection().getInputStream();
			return BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * Looks in order for a cache file under getCacheDir() plus cacheDirNameWithSlash plus the
	 * URL's file name, then for storedFile, then downloads the URL. A non-empty cache directory
	 * name enables the cache, and the directory name must end with a slash.
	 */
	public static Bitmap loadBitmapWithCache(Context c, String urlStr, String cacheDirNameWithSlash, File storedFile, int reqWidth, int reqHeight, int placeholderId, int extraSampleSize) {
		String fileName = AppUtils.getFileName(urlStr);
		File cachedFile = null;
		Bitmap b = null;
		
		// is caching allowed?
		if ((cacheDirNameWithSlash != null) && (cacheDirNameWithSlash.length() > 0)) {
			cachedFile = new File(c.getCacheDir(), cacheDirNameWithSlash + fileName);
		}
		
		// An existing cache file wins over storedFile.
		if ((cachedFile != null) && (cachedFile.exists())) {
			b = decodeSampledFileWithOffset(cachedFile.getAbsolutePath(), reqWidth, reqHeight, extraSampleSize);
		} else {
			if ((storedFile != null) && (storedFile.exists())) {
				b = decodeSampledFileWithOffset(storedFile.getAbsolutePath(), reqWidth, reqHeight, extraSampleSize);
			} else {
				// download into the cache if caching is allowed
				if (cachedFile != null) {
					// With caching on, the download goes into the cache file instead of
					// storedFile.
					storedFile = cachedFile;
				}
				
				boolean downloaded = false;
				// An empty URL skips the download, so the result can only come from the
				// placeholder.
				if (urlStr.length() > 0) {
					downloaded = NetworkHelper.downloadFile(urlStr, storedFile);
				}
				if (downloaded) {
					b = decodeSampledFileWithOffset(storedFile.getAbsolutePath(), reqWidth, reqHeight, extraSampleSize);
				}
			}
		}
		
		// try to display placeholder if we don't have a picture
		if ((b == null) && (placeholderId > 0)) {
			b = decodeResourceSampled(c.getResources(), placeholderId, reqWidth, reqHeight, extraSampleSize);
		}
		
		return b;
	}
	
	
	/**
	 * Returns the colour only for a ColorDrawable background; any other background, or none, gives
	 * Color.TRANSPARENT.
	 */
	public static int getBackgroundColor(View v) {
		int backgroundColor = Color.TRANSPARENT;
		
		Drawable background = v.getBackground();
		if (background instanceof ColorDrawable) {
			// Before Honeycomb, ColorDrawable has no getColor, so the colour is read through
			// reflection from its private state fields. A missing or inaccessible field falls back
			// to transparent.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ColorDrawable d = (ColorDrawable) background;
				
				try {
					Field field = d.getClass().getDeclaredField("mState");
					field.setAccessible(true);
					Object state = field.get(d);
					Field field2 = state.getClass().getDeclaredField("mUseColor");
					field2.setAccessible(true);
					backgroundColor = field2.getInt(state);
		        } catch (NoSuchFieldException e) {
		        	e.printStackTrace();
		        	backgroundColor = Color.TRANSPARENT;
		        } catch (IllegalAccessException e) {
		        	e.printStackTrace();
		        	backgroundColor = Color.TRANSPARENT;
		        }
			} else {
				backgroundColor = ((ColorDrawable) background).getColor();
			}
		}		
		
		return backgroundColor;
	}
	
	
	public static Bitmap decodeFile(File f) {
		return decodeFileFull(f.getAbsolutePath());
	}


	/**
	 * Decodes at full resolution with no sampling, so large images can need a lot of memory.
	 * Returns null when opening or decoding fails.
	 */
	public static Bitmap decodeFileFull(String path) {
		FileInputStream in = null;
        BufferedInputStream buf = null;
        Bitmap b = null;
        
        try {
            in = new FileInputStream(new File(path));
            buf = new BufferedInputStream(in);
            final BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
            b = BitmapFactory.decodeStream(buf, null, options);

            // no recycling here, because we return the Bitmap
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
            	if (in != null)
            		in.close();
            	if (buf != null)
            		buf.close();
            } catch (Exception t) {
            }
        }
        
        return b;
	}
	
	
	/**
	 * Html.fromHtml turns each "&bull; " into a bullet and a space, so bullet i sits at index 2*i.
	 * Only the bullet at indentLevel is coloured black. Example: indentLevel 1 colours index 2.
	 * indentLevel must be below numBullets.
	 */
	public static SpannableString createBulletList(int numBullets, int indentLevel) {
		String s = "";
		
		// Each entity becomes a bullet plus a space after Html.fromHtml. For example, 3 bullets
		// give 6 characters with bullets at indices 0, 2 and 4.
		for (int i=0;i<numBullets;i++) {
			s += "&bull; ";
		}
		
		SpannableString ss = new SpannableString(Html.fromHtml(s));
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), indentLevel*2, (indentLevel*2)+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
}
