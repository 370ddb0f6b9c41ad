/*
 * Shows the signed-in user's ID card as a barcode and/or QR code fetched from the server, and a
 * scanner tab that opens the ZXing capture screen and sends what it reads back to the server.
 * onCreate waits for the panel to be laid out, then reloadData wires the menu, tabs and camera
 * button and picks the first tab by simulating a click, which sets mode and calls applyMode. In
 * card mode applyMode calls requestQRCodeRefresh, which fetches a code and schedules
 * refreshRunnable to fetch again when validMillis runs out; scanner mode, onPause and the
 * runnable's inactive-window check stop that cycle. Scan results come back through
 * onActivityResult into checkBarcode, which acts on the "type" the server returns.
 */
package com.leaf.app.iwantto;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.MenuRow;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import app.util.UiHelper;
import app.util.UiHelper.OnTextEnteredListener;
import app.util.UiHelper.OnViewReadyListener;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.view.MyImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LeafIDCardActivity extends BaseActivity {
	
	/**
	 * Time in milliseconds of the last successful code fetch; 0 means none yet, and the refresh
	 * runnable resets it to 0 so the next request fetches instead of reusing a stale code.
	 */
	public long lastRefreshTime;
	/**
	 * How long a fetched code counts as current, in milliseconds; starts at 180000 (3 minutes) and
	 * is replaced by the server's valid_secs on each successful fetch.
	 */
	public int validMillis = 180000;
	/**
	 * -1 means no particular camera; otherwise the id passed to the scanner as SCAN_CAMERA_ID.
	 */
	public int cameraId = -1;
	/**
	 * Built once on the first real fetch and then reused, so removeCallbacks can always cancel the
	 * one pending refresh.
	 */
	public Runnable refreshRunnable;
	/**
	 * Height in pixels left for the code images, set by updateAvailableQRCodeHeight just before
	 * the images are sized.
	 */
	public int availableQRCodeAreaHeight;
	
	public enum ScanMode {
		Card, Scanner
	}
	/**
	 * Null until reloadData simulates the first tab click, so that first click is never skipped by
	 * the tab handlers' same-mode guard.
	 */
	public ScanMode mode;
	
	/**
	 * Closes the card screen and tells the server a screenshot was seen; the response listener
	 * returns early once the activity is gone or finished.
	 */
	@Override
	public void onScreenshotDialogDismissed() {
		finish();
		SyncApi.requestAsync(
				activity,
				"iwantto/barcode.php",
				"screenshot_detected=1",
				new ResponseListener() {
					@Override
					public void onResponse(ApiResponse result) {
						if (activity == null || finished) return;
						result.isSuccess();
					}
				});
	}

	/**
	 * Runs once the panel is laid out (see onCreate); the drawer menu and its shortcut item are
	 * built only outside SDK mode.
	 */
	@Override 
	public void reloadData() {
		
		if (!LeafAppSDKManager.getIsSdkMode()) {
			pageHelper = new DrawerPanel(1, activity);
			
			pageHelper.addItem(new MenuRow(getString(R.string.add_shortcut),
					R.drawable.ic_add_shortcut, new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The shortcut made depends on the tab open at click time: card mode
							// adds both a dynamic shortcut and a launcher shortcut, scanner mode a
							// pinned shortcut whose extras make the relaunch open the scanner tab
							// and start the camera.
							if (mode == ScanMode.Card) {
								Intent intent = new Intent(activity, LeafIDCardActivity.class);
								// REORDER_TO_FRONT brings a running instance forward, so a
								// relaunch from the shortcut is delivered to onNewIntent rather
								// than creating a second screen.
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								int resId = R.string.id_card;
								int resImageId = R.drawable.ic_shortcut_id_card;
								AppUtils.addDynamicShortcut(activity, intent, getString(resId), resImageId);
								
								intent = new Intent(activity, LeafIDCardActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								AppUtils.createShortcutWithResourceIcon(activity, intent, getString(resId), resImageId);
							} else {
								Intent intent = new Intent(activity, LeafIDCardActivity.class);
								intent.putExtra("defaulttab", "scanner");
								intent.putExtra("scannow", true);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								AppUtils.createPinnedShortcut(activity, intent, getString(R.string.scanner_shortcut), R.drawable.ic_shortcut_scanner, "scanner2");
							}
							
							pageHelper.hide();
						}
					}));

			pageHelper.refresh();
			
			showIconButton(1, R.drawable.ic_menu, new OnClickListener() {
				@Override
				public void onClick(View v) {
					pageHelper.toggle();
				}
			});
		}

		setTextButton(3,getString(R.string.info).toUpperCase(),new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.showMessageBoxRes(activity, R.string.id_card, R.string.id_card_info, null);
			}
		});
		
		MyImageView imgQrCodeBackground = (MyImageView)findViewById(R.id.img_qrcode_bg);
		// INVISIBLE rather than GONE keeps the background's space in the layout on older versions.
		imgQrCodeBackground.setVisibility(AppUtils.isHoneycombOrLater() ? View.VISIBLE : View.INVISIBLE);
		imgQrCodeBackground.setupResourcePhoto(R.drawable.qrcode_background);
		
		findViewById(R.id.tab_card).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores a tap on the tab that is already active, so it does not refetch the code
				// or reapply brightness.
				if (mode == ScanMode.Card) return;
				mode = ScanMode.Card;
				applyMode();
			}
		});

		findViewById(R.id.tab_scanner).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mode == ScanMode.Scanner) return;
				mode = ScanMode.Scanner;
				applyMode();
			}
		});
		

		findViewById(R.id.btn_open_camera).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				__requestPermission(Manifest.permission.CAMERA, new Runnable() {
					
					@Override
					public void run() {

				
				// Read fresh on every launch because a camera switch in onActivityResult saves its
				// choice here before clicking this button again.
				cameraId = AppUtils.getPreferences(activity).getInt("scanner_last_camera_id", -1);
				
				// No saved camera means there is nothing to check
				boolean isCameraIdValid = cameraId < 0;

				 AppUtils.logDebug("@@@ numCams=" + Camera.getNumberOfCameras());
				 Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				 int numCams = Camera.getNumberOfCameras();
				 
				 // The saved id counts only if it matches a camera index below numCams; e.g. a
				 // saved 2 on a device with cameras 0 and 1 never matches, so cameraId falls back
				 // to -1 and the scanner picks its own camera.
				 for (int i = 0; i < numCams; i++) {
					 Camera.getCameraInfo(i, cameraInfo);
					 AppUtils.logDebug("cameraInfo facing " + cameraInfo.facing + 
							 ". id = " + i);
					 
					 if (i == cameraId) {
						 isCameraIdValid = true;
					 }
				 }
				 
				 if (!isCameraIdValid) {
					 cameraId = -1;
				 }

					 
					 // The scanner shows no result screen (0 ms), accepts only the listed formats,
					 // receives a camera id only when one is valid, and may ask to switch cameras,
					 // which comes back as result code 99.
					 Intent intent = new Intent(activity, CaptureActivity.class);
					 intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
					 intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
					 
					 if (cameraId >= 0) {
						 intent.putExtra("SCAN_CAMERA_ID", cameraId);
					 }
					 
					 intent.putExtra("ALLOW_SWITCH_CAMERA", true);
					 
					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					         
			        intent.setAction("com.google.zxing.client.android.SCAN");
			        // 5888 is the request code onActivityResult checks for scan results.
			        startActivityForResult(intent, 5888);
					
					}}, 0, true);
				
			}
		});
		updateBackgroundPhoto();
		
		TextView textDisplayName = (TextView)findViewById(R.id.text_display_name);
		textDisplayName.setText(AppSettings.userName);
		
		TextView textEmail = (TextView)findViewById(R.id.text_email);
		textEmail.setText(AppSettings.email);
		
		// GradientDrawable radii are in pixels, so this is 30 px regardless of density.
		final int backgroundRadius = 30;
		
		View container = findViewById(R.id.panel_group);

		// Only the first view tagged "rounded" gets all four corners rounded, keeping its current
		// background color.
		ArrayList<View> views = UiHelper.findViewsByTag((ViewGroup)container, "rounded");
		
		if (views.size() > 0) {
			GradientDrawable gd = new GradientDrawable();
			gd.setCornerRadius(backgroundRadius);
			gd.setColor(UiHelper.getBackgroundColor(views.get(0)));
			
			// setBackground exists from API 16; older versions use setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				views.get(0).setBackground(gd);
			}
			else {
				views.get(0).setBackgroundDrawable(gd);
			}
		}
		
		views = UiHelper.findViewsByTag((ViewGroup)container, "roundedBottom");

		if (views.size() > 0) {
			GradientDrawable gd = new GradientDrawable();
			// The radii array holds four x/y pairs in the order top-left, top-right, bottom-right,
			// bottom-left, so the leading zeros keep the top square and only the bottom corners
			// are rounded.
			gd.setCornerRadii(new float[] { 0, 0, 0, 0, backgroundRadius, backgroundRadius, backgroundRadius,
					backgroundRadius});
			gd.setColor(UiHelper.getBackgroundColor(views.get(0)));
			
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				views.get(0).setBackground(gd);
			}
			else {
				views.get(0).setBackgroundDrawable(gd);
			}
		}

		// The first tab is picked by clicking it so the same handler sets mode and calls
		// applyMode; e.g. defaulttab "scanner" with scannow true selects the scanner tab and then
		// opens the camera, and any other or missing value selects the card.
		String defaultTab = getIntent().getStringExtra("defaulttab");
		
		if (defaultTab != null && defaultTab.length() > 0) {
			if (defaultTab.equals("scanner")) {
				findViewById(R.id.tab_scanner).performClick();
				if (getIntent().getBooleanExtra("scannow", false)) {
					findViewById(R.id.btn_open_camera).performClick();
				}
			} else {
				findViewById(R.id.tab_card).performClick();
			}
		} else {
			findViewById(R.id.tab_card).performClick();
		}
		
		// A showScanner value of 2 hides the tab bar; the mode chosen above still applies.
		if (AppSettings.showScanner == 2) {
			__hide(R.id.layout_tabs);
		}
	}
	
	/**
	 * Subtracts the action bar, the card header and a 100 dp margin from the screen height; e.g.
	 * 1920 − 150 − 400 − 300 (100 dp at 3x density) gives 1070. The views must already be laid out
	 * or their heights read as 0.
	 */
	public final void updateAvailableQRCodeHeight() {
		availableQRCodeAreaHeight =  UiHelper.getScreenHeight(activity) - findViewById(R.id.layout_action_bar).getHeight()
				- findViewById(R.id.layout_card_header).getHeight() - UiHelper.dpToPx(activity, 100);
		
		AppUtils.logDebug("availableQRCodeAreaHeight=" + availableQRCodeAreaHeight);
	}

	
	/**
	 * Sends scanned text with action=check and acts on the "type" field of the reply; the loading
	 * indicator stays up until the reply arrives.
	 */
	public final void checkBarcode(String code) {
		
		__showLoadingIndicator(false);
		
		String postData = "action=check&string=" + AppUtils.urlEncode(code);
		
		SyncApi.requestAsync(activity, "iwantto/barcode.php", postData, new ResponseListener() {

			@Override
			public void onResponse(ApiResponse result) {
				if (activity == null) return;
				__hideLoadingIndicator();
				if (result.isSuccess()) {
					try {
						JSONObject data = result.json;
						String type = data.getString("type");

						if (type.equals("user")) {
							
							// The user's JSON is cached before the actions dialog opens for that
							// userid.
							AppDatabase.saveUserJson(activity, data);
							
							int userid = data.getInt("userid");
							ContactDialogs.showUserActions(activity, userid, 0, null, false, true);

						} else if (type.equals("visitor_reached")) {
							// optString gives "" when datetime is absent, so the date line is left
							// out and only the message shows.
							String dateTime = data.optString("datetime");
							
							if (dateTime.length() > 0) {
								dateTime = AppUtils.formatRelativeDateTimeWithOptions(activity, dateTime, false, false) + "\n";
							}
							
							UiHelper.showMessageBox(activity, getString(R.string.visitor_reached_title), dateTime + getString(R.string.visitor_reached_message),
									null);

						} else if (type.equals("leaf_store")
								&& AppSettings.enableStores == 1) {
							
							int storeId = data.optInt("storeid");
							int productId = data.optInt("productid");
							
							// A store id of 0 or less (optInt gives 0 when missing) shows the
							// reply's error toast instead of opening a store.
							if (storeId > 0) {
								AppUtils.openStore(activity, storeId, productId, false);
							} else {
								result.showToastError(activity);
							}

						} else if (type.equals("gpcoupon")) {

							AppUtils.showGpCoupon(activity, data.toString());

						}

						else if (type.equals("mygpcoupon")) {

							// mygpcoupon is relabelled as gpcoupon before being passed on as a
							// purchase detail.
							data.put("type", "gpcoupon");
							AppUtils.openPurchaseDetail(activity, data.toString());

						}
						
						else if (type.equals("message")) {
							String title = data.optString("title", getString(R.string.message_title));
							final String messageText = data.optString("message");
							final String promptTitle = data.optString("prompt_text_title");
							final String returnUrl = data.optString("prompt_text_return_url");
							
							// A text prompt is shown only when both a prompt title and a return
							// URL are present; String.replace swaps every "%s" in the URL for the
							// encoded entry, and an empty entry sends nothing.
							if (promptTitle.length() > 0 && returnUrl.length() > 0) {
								String prompt = messageText.length() > 0 ? (messageText + "\n\n" + promptTitle) : promptTitle;
								UiHelper.showTextInputDialog(activity, title, prompt,
										"", getString(R.string.submit), getString(R.string.cancel), new OnTextEnteredListener() {
									
											@Override
											public void onTextEntered(String enteredText) {
												if (enteredText != null && enteredText.length() != 0) {
													String requestUrl = returnUrl
															.replace("%s", AppUtils.urlEncode(enteredText));

													SyncApi.requestAsync(
															activity,
															requestUrl,
															"",
															new ResponseListener() {
														
																@Override
																public void onResponse(
																		ApiResponse result) {
																	if (result != null) {
																		AppUtils.logDebug(returnUrl + " ; response=" + result.rawData);
																		
																		if (result.isSuccess()) {
																			
																			
																			AppUtils.showToastFromResource(activity, R.string.submitted);
																			
																		} else {
																			result.showToastError(activity);
																		}
																		
																	}																	
																}
																
															});
												}
											}

										}, null);
							} else {
								// Without a prompt, a blank message shows nothing at all.
								if (messageText.length() > 0) {
									UiHelper.showMessageBox(activity, title, messageText, null);
								}
							}
							
						}
						
						else {

								// Reached for any type not handled above, including leaf_store
								// when stores are disabled.
								ContactDialogs.confirmAppUpdate(activity, null);

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					result.showErrorDialog(activity);
				}
			}

		});
	}

	/**
	 * While the current code is still valid this only reschedules the timer for the time left;
	 * e.g. fetched 60 s ago with validMillis 180000, the refresh is posted 120000 ms ahead. With
	 * lastRefreshTime 0 the difference is always large enough to fetch.
	 */
	public final void requestQRCodeRefresh() {
		
		if (System.currentTimeMillis() - lastRefreshTime < validMillis) {
			if (refreshRunnable != null) {
				handler.removeCallbacks(refreshRunnable);
				handler.postDelayed(refreshRunnable, validMillis - (System.currentTimeMillis() - lastRefreshTime));
			}
			return;
		}
		
		// Hides both code images and the retry panel and shows the spinner while a new code is
		// fetched.
		findViewById(R.id.layout_refresh).setVisibility(View.GONE);
		findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.img_code_128).setVisibility(View.GONE);
		findViewById(R.id.img_qr).setVisibility(View.GONE);
		
		if (refreshRunnable != null) {
			handler.removeCallbacks(refreshRunnable);
		} else {
			refreshRunnable = new Runnable() {
				
				@Override
				public void run() {
					// When the timer fires with the window inactive nothing is fetched; zeroing
					// lastRefreshTime makes the next request, such as from onResume, fetch a new
					// code at once.
					if (!windowActive) {
						AppUtils.logDebug("need regen but window nt active");
						lastRefreshTime = 0;
						return;
					}
					requestQRCodeRefresh();
				}
			};
		}

		// The refreshing toast is skipped on the first load, when lastRefreshTime is still 0.
		if (lastRefreshTime > 0) {
			AppUtils.showToastFromResource(activity, R.string.refreshing_code);
		}
		
		String postData = "action=get" + "&current_id_group=" + AppSettings.lastGroupId
		+ "&screen_width=" + UiHelper.getScreenWidth(activity)
		+ "&screen_height=" + UiHelper.getScreenHeight(activity)
				;
		
		SyncApi.requestAsync(activity, "iwantto/barcode.php", postData, new ResponseListener() {

			@Override
			public void onResponse(ApiResponse result) {
				if (activity == null) return;

				findViewById(R.id.progress_loading).setVisibility(View.GONE);
				
				if (result.isSuccess()) {
					lastRefreshTime = System.currentTimeMillis();
					
					try {
						
						// e.g. valid_secs 60 gives 60000 ms; 0 falls back to 180000. The timer is
						// scheduled only after this succeeds, so a reply without valid_secs leaves
						// no refresh pending.
						validMillis = result.json.getInt("valid_secs") * 1000;
						if (validMillis == 0) validMillis = 180000;
						
						handler.postDelayed(refreshRunnable, validMillis);
						
						TextView textExtra = (TextView)findViewById(R.id.text_extra);
						
						String extraText = result.json.optString("extra_text").trim();
						
						if (extraText.length() > 0) {
							// Font size is in sp, 20 when the reply gives none.
							int fontSize = result.json.optInt("extra_text_font_size_android", 20);
							textExtra.setVisibility(View.VISIBLE);
							textExtra.setText(extraText);
							textExtra.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
						} else {
							textExtra.setVisibility(View.GONE);
						}
						
						updateAvailableQRCodeHeight();
						
						// The QR content defaults to this normalized barcode, and both height
						// multipliers default to 1.
						String code = AppUtils.normalizeBarcode(result.json.getString("barcode"));
						
						double code128HeightMultiplier = result.json.optDouble("barcode_height_multiplier", 1);
						
						String qrCodeContent = result.json.optString("qrcode", code);
						double qrCodeHeightMultiplier = result.json.optDouble("qrcode_height_multiplier", 1);
						
						ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.Q;
						String errorCorrectionLevelStr = result.json.optString("qrcode_error_correction", "Q");

						// Any value other than Q, M, H or L keeps the default level Q.
						if (errorCorrectionLevelStr.equals("Q")) {
							errorCorrectionLevel = ErrorCorrectionLevel.Q;
						} else if (errorCorrectionLevelStr.equals("M")) {
							errorCorrectionLevel = ErrorCorrectionLevel.M;
						} else if (errorCorrectionLevelStr.equals("H")) {
							errorCorrectionLevel = ErrorCorrectionLevel.H;
						} else if (errorCorrectionLevelStr.equals("L")) {
							errorCorrectionLevel = ErrorCorrectionLevel.L;
						} 
						
						// With both codes, the barcode is 70 dp times its multiplier and the QR
						// code gets 80% of what is left; e.g. 1070 available and a 210 px barcode
						// leave 860, so the QR code is 688 px with multiplier 1.
						if (result.json.optString("type")
								.equals("barcode_and_qrcode")) {
							ImageView imgCode128 = (ImageView) findViewById(R.id.img_code_128);
							
							ViewGroup.LayoutParams lp = imgCode128.getLayoutParams();
							
							int code128Height = (int)((float)UiHelper.dpToPx(activity, 70) * code128HeightMultiplier);
							
							lp.height = code128Height;
							imgCode128.setLayoutParams(lp);
							
							ContactDialogs.showCode128(activity, code, imgCode128);
							
							ImageView imgQRCode = (ImageView) findViewById(R.id.img_qr);
							
							lp = imgQRCode.getLayoutParams();
							int maxH = availableQRCodeAreaHeight - code128Height;
							lp.height = (int)((double)maxH * 0.8 * qrCodeHeightMultiplier);
							imgQRCode.setLayoutParams(lp);
							
							ContactDialogs.showQrCode(activity, qrCodeContent, imgQRCode, errorCorrectionLevel);
							
						} else if (result.json.optString("type")
								.equals("qrcode")) {
							__hide(R.id.img_code_128);
							ImageView imgQRCode = (ImageView) findViewById(R.id.img_qr);
							
							
							ViewGroup.LayoutParams lp = imgQRCode.getLayoutParams();
							
							// With the QR code alone it takes 70% of the available height times
							// its multiplier.
							lp.height = (int)((double) availableQRCodeAreaHeight * 0.7 * qrCodeHeightMultiplier);
							imgQRCode.setLayoutParams(lp);
							
							ContactDialogs.showQrCode(activity, qrCodeContent, imgQRCode, errorCorrectionLevel);
							
						} else {
							// Any other type shows only the barcode, 90 dp tall times its
							// multiplier.
							__hide(R.id.img_qr);
							ImageView imgCode128 = (ImageView) findViewById(R.id.img_code_128);
							
							ViewGroup.LayoutParams lp = imgCode128.getLayoutParams();
							lp.height = (int)((float)UiHelper.dpToPx(activity, 90) * code128HeightMultiplier);
							imgCode128.setLayoutParams(lp);
							ContactDialogs.showCode128(activity, code, imgCode128);
						}
						
						
						// Screenshot detection starts only once a code has been rendered.
						startScreenshotDetection();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// On failure the timer is not rescheduled; the retry panel calls
					// requestQRCodeRefresh, which refetches because lastRefreshTime was not
					// updated.
					result.showToastError(activity);
					
					findViewById(R.id.layout_refresh).setVisibility(View.VISIBLE);
					
					findViewById(R.id.layout_refresh).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									requestQRCodeRefresh();
								}
							});
				}
			}
		});
	}

	/**
	 * On a tablet whose layout has a view tagged pplphoto_landscape the photo goes there;
	 * otherwise the portrait view is used. The unused view is unloaded and hidden. The photo size
	 * is half the screen width, e.g. 540 px on a 1080 px screen.
	 */
	public final void updateBackgroundPhoto() {
		
		View container = findViewById(R.id.panel_group);
		
		ArrayList<View> views = UiHelper.findViewsByTag((ViewGroup)container, "pplphoto_landscape");
		
		com.leaf.app.view.MyImageView imgLandscape = null;
		
		if (views.size() > 0) {
			imgLandscape = (com.leaf.app.view.MyImageView)views.get(0);
		}

		int defaultPplPhotoSize = (int)((float)UiHelper.getScreenWidth(activity) * 0.5);
		
		com.leaf.app.view.MyImageView imgPpl = (com.leaf.app.view.MyImageView) findViewById(R.id.img_portrait);
		
		if (imgLandscape != null && UiHelper.isTablet(activity)) {
			imgPpl.unloadImage();
			imgPpl.setVisibility(View.GONE);
			imgLandscape.setProfilePhoto(AppSettings.userId, defaultPplPhotoSize);					
			imgLandscape.setVisibility(View.VISIBLE);
		} else {
			imgPpl.setProfilePhoto(AppSettings.userId, defaultPplPhotoSize);					
			imgPpl.setVisibility(View.VISIBLE);
			
			if (imgLandscape != null) {
				imgLandscape.unloadImage();
				imgLandscape.setVisibility(View.GONE);					
			}
		}
	}

	/**
	 * Card mode starts or resumes the refresh cycle and, unless the preference is turned off
	 * (default on), raises brightness; scanner mode cancels any pending refresh and restores
	 * brightness.
	 */
	public final void applyMode() {
		if (mode == ScanMode.Card) {
			findViewById(R.id.layout_card_mode).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_scanner_mode).setVisibility(View.GONE);
			
			ContactDialogs.setTabHighlight(activity, R.id.tab_card,
					true);
			ContactDialogs.setTabHighlight(activity, R.id.tab_scanner,
					false);
			
			requestQRCodeRefresh();
			
			if (AppUtils.getPreferences(activity).getBoolean("show_qrcode_auto_full_brightness", true)) {
				applyScreenBrightness();
			}
		} else {
			findViewById(R.id.layout_card_mode).setVisibility(View.GONE);
			findViewById(R.id.layout_scanner_mode).setVisibility(View.VISIBLE);

			ContactDialogs.setTabHighlight(activity, R.id.tab_card,
					false);
			ContactDialogs.setTabHighlight(activity, R.id.tab_scanner,
					true);
			
			handler.removeCallbacks(refreshRunnable);
			
			restoreScreenBrightness();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// A result with resultCode 99 is the scanner's camera-switch request.
		if (requestCode == 5888) {
			if (resultCode == Activity.RESULT_OK) {
				final String contents = intent.getStringExtra("SCAN_RESULT");
				if (contents != null && contents.length() > 0) {
					AppUtils.logDebug("barcode contents=" + contents);
					
					checkBarcode(contents);					
				}
			} else if (resultCode == 99) {
				// The scanner asked to switch to another camera
				final int newCameraId = intent.getIntExtra("camera_id", -1);
				if (newCameraId >= 0) {
					AppUtils.logDebug("back with SWITCH_CAMERA CODE , camera_id = " + newCameraId);
					AppUtils.showToastFromResource(activity, R.string.switching_camera);
					
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The new id must be saved first because the camera button's handler
							// reloads cameraId from this preference and would otherwise undo the
							// switch.
							AppUtils.getPreferences(activity).edit()
							.putInt("scanner_last_camera_id", newCameraId)
							.apply();
							
							cameraId = newCameraId;
							findViewById(R.id.btn_open_camera).performClick();							
							
						}
					}, 800);
				}
				
			}

		}
		
	}
	

	@Override
	public void onBackPressed() {
		// When handleBackPressed returns false the back press is consumed and the screen stays
		// open.
		if (!handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and showing the window on non-secure displays when
		// screenshots are not allowed.
		if (!AppUtils.isScreenshotAllowed()) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.id_card);

		setSideMenuEnabled(false, true);
		
		setTitleResource(R.string.id_card);

		// reloadData waits until panel_group is laid out, since later sizing reads measured view
		// heights.
		UiHelper.whenViewLaidOut(activity, findViewById(R.id.panel_group),
				new OnViewReadyListener() {
					
					@Override
					public void onViewReady(View v) {
						reloadData();
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		
		// Only scannow is acted on here; defaulttab in a new intent is ignored, so the camera
		// opens without the tab being switched.
		boolean scanNow = intent.getBooleanExtra("scannow", false);
		
		if (scanNow) {
			findViewById(R.id.btn_open_camera).performClick();
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Brightness and the pending refresh are dropped while paused; onResume requests the code
		// again.
		restoreScreenBrightness();
		if (refreshRunnable != null) {
			handler.removeCallbacks(refreshRunnable);
		}
	}

	@Override
public void onResume() {
	super.onResume();
	
	// Skips the first resume, when reloadData has not yet chosen a mode; on later resumes in card
	// mode the code is either rescheduled for its remaining validity or refetched if expired.
	if (resumeCount > 1) {
		if (mode == ScanMode.Card) {
			requestQRCodeRefresh();
		}
	}
	
}
}
