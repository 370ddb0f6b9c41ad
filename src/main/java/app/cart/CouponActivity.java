/*
 * Shows one coupon and lets the user redeem part of what is left of it. The coupon comes either
 * from JSON passed in the launching intent or from a "get" request to the coupon endpoint. The
 * static bindCoupon fills a view group with the name, prices, a QR code, owner details and usage
 * history, and returns the units left; PurchaseActivity reuses it. renderCoupon calls bindCoupon,
 * then sets up a quantity editor held within 1..remaining whose value updatePriceLabels mirrors
 * into the unit and total labels. Confirming sends useCoupon. couponData must be set before
 * renderCoupon or updatePriceLabels runs.
 */
package app.cart;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends BaseActivity {
	/**
	 * Id sent with the "use" request; taken from the intent, then replaced by the JSON's couponid
	 * when JSON is given.
	 */
	public int couponId;
	/**
	 * Units still unused, as returned by bindCoupon; the upper bound for quantity.
	 */
	public int remaining;
	/**
	 * Units the user intends to redeem; reset to 1 on each render that has units left.
	 */
	public int quantity;
	/**
	 * Coupon JSON last rendered; updatePriceLabels reads its currency and discounted price.
	 */
	public JSONObject couponData;
	
	/**
	 * group must contain every view id looked up here, and activity supplies resources and
	 * receives clicks. The result is quantity minus the sum of the history quantities; e.g.
	 * quantity 5 with uses of 2 and 1 returns 2, and the label shows "2/5". A missing key throws
	 * to the outer catch, which returns 0 and leaves the views bound so far as they are.
	 */
	public static int bindCoupon(final BaseActivity activity, ViewGroup group, final JSONObject couponObj) {
		final BaseActivity BaseActivityRef=activity;
		int remaining;

		try {
			String couponname = couponObj.getString("couponname");
			String uniqueid = couponObj.getString("uniqueid");	
			int quantity = couponObj.getInt("quantity");
			String currency= couponObj.getString("currency");
			// The history is read as text and parsed into a new array, so nothing done to it here
			// reaches couponObj.
			JSONArray usedhistory = new JSONArray(couponObj.getString("usedhistory"));
			double normalunitprice = couponObj.getDouble("normalunitprice");
			double discountedunitprice = couponObj.getDouble("discountedunitprice");
			TextView tv=(TextView)group.findViewById(ViewIds.uniqueIdText);
			tv.setText(uniqueid);
			tv=(TextView)group.findViewById(ViewIds.couponNameText);
			tv.setText(couponname);
			tv=(TextView)group.findViewById(ViewIds.normalPriceText);
			tv.setText(currency+AppUtils.formatPriceTrimmed(normalunitprice));
			// Adds strike-through to whatever flags the view already has, marking the normal price
			// as replaced by the discounted one.
			tv.setPaintFlags(tv.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			tv=(TextView)group.findViewById(ViewIds.discountedPriceText);
			String str=currency+AppUtils.formatPriceTrimmed(discountedunitprice);
			tv.setText(str);
			UiHelper.setBoldSpan(tv, str);
			final int color=BaseActivityRef.getResources().getColor(AppColors.discountedPrice);
			UiHelper.setForegroundColorSpan(tv, str, color);

			tv=(TextView)group.findViewById(ViewIds.discountPercentText);
			tv.setVisibility(View.VISIBLE);
			int discountpercent = normalunitprice == 0 ? 100 - (int)Math.ceil((discountedunitprice / normalunitprice) * 100.0)
					: AppUtils.discountPercent(discountedunitprice, normalunitprice);
			tv.setText(BaseActivityRef.getString(StringRes.discountLabel)+"\n" + discountpercent + "%");

			// The QR payload is the lowercased unique id, while the text view above shows it in
			// its original case.
			String qr = couponObj.getString("uniqueid").toLowerCase();

			// The requested QR size is 150 sp converted to pixels and is used for both width and
			// height.
			int dimen = UiHelper.spToPx(BaseActivityRef, 150);
			QRCodeWriter writer = new QRCodeWriter();
			try {
				Hashtable<EncodeHintType, String> hintType = new Hashtable<EncodeHintType, String>();
				hintType.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
				BitMatrix bitMatrix = writer.encode(qr, BarcodeFormat.QR_CODE, dimen, dimen, hintType);
				int width = bitMatrix.getWidth();
				int height = bitMatrix.getHeight();
				// Pixels are row-major with stride width, matching the setPixels call below; a set
				// module becomes opaque black and every other pixel opaque white.
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					int offset = y * width;
					for (int x = 0; x < width; x++) {
						pixels[offset + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
					}
				}
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				ImageView imgview = (ImageView) group.findViewById(ViewIds.qrCodeImage);
				imgview.setImageBitmap(bitmap);
				imgview.setVisibility(View.VISIBLE);
			} catch (WriterException e) {
				e.printStackTrace();
			}

			JSONObject ownerObj=null;
			boolean isCouponOwner;
			// The presence of "couponowner" picks the layout: with it, the store button and terms
			// are hidden; without it, the store owner, store button and terms are shown. If
			// neither key exists, the lookup in the catch throws to the outer catch.
			try {
				ownerObj = couponObj.getJSONObject("couponowner");
				((TextView)group.findViewById(ViewIds.ownerLabelText)).setText(StringRes.couponOwnerLabel);
				group.findViewById(ViewIds.storeButton).setVisibility(View.GONE);
				group.findViewById(ViewIds.termsLayout).setVisibility(View.GONE);
				isCouponOwner=true;
			} catch (JSONException e1) {
				ownerObj = couponObj.getJSONObject("storeowner");
				((TextView)group.findViewById(ViewIds.ownerLabelText)).setText(StringRes.storeOwnerLabel);

				final int storeId = couponObj.getInt("storeid");
				group.findViewById(ViewIds.storeButton).setVisibility(View.VISIBLE);
				group.findViewById(ViewIds.storeButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AppUtils.openStore(BaseActivityRef, storeId, 0, false);
					}
				});

				group.findViewById(ViewIds.termsLayout).setVisibility(View.VISIBLE);
				((TextView)group.findViewById(ViewIds.termsText)).setText(couponObj.getString("tos"));
				((TextView)group.findViewById(ViewIds.redemptionText)).setText(couponObj.getString("redemption"));
				isCouponOwner=false;
			}

			// A missing or non-positive userid falls back to 0 and hides the whole owner row.
			int ownerId = ownerObj.optInt("userid", 0);
			if (ownerId > 0) {
				String ownerName = ownerObj.getString("name");
				String ownerPhoto = ownerObj.getString("md5");
				String ownerMobile = ownerObj.getString("email");
				// Saves the owner's basic details to the local database before showing the name
				// and photo.
				AppDatabase.saveUserBasic(BaseActivityRef, ownerId, ownerName, ownerPhoto, ownerMobile, null);
				TextView textView = (TextView)group.findViewById(ViewIds.ownerNameText);
				textView.setText(ownerName);
				MyImageView imageView = (MyImageView)group.findViewById(ViewIds.ownerPhotoImage);
				imageView.setProfilePhoto(ownerId, UiHelper.dpToPx(BaseActivityRef, 35));
				final int userId=ownerId;
				group.findViewById(ViewIds.ownerLayout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping the owner row offers profile and chat actions for that user.
						ContactDialogs.showUserActions(activity, userId, 0, new ContactAction[]{ContactAction.Profile, ContactAction.Chat}, true, false);
					}
				});
			} else {
				group.findViewById(ViewIds.ownerLayout).setVisibility(View.GONE);
			}

			LinearLayout bodyLL=(LinearLayout)group.findViewById(ViewIds.historyList);
			// Existing rows are cleared so that rebinding the same group, as PurchaseActivity does
			// after a rating, does not duplicate history.
			bodyLL.removeAllViews();
			if (usedhistory.length() > 0) {
				group.findViewById(ViewIds.historySection).setVisibility(View.VISIBLE);
			} else {
				group.findViewById(ViewIds.historySection).setVisibility(View.GONE);
			}
			// Holds the first unrated row, which is clicked automatically after the loop.
			View firstUnpurchasedView=null;
			remaining=quantity;
			for (int i = 0; i < usedhistory.length(); i++) {
				final JSONObject usedObj = usedhistory.getJSONObject(i);
				int qty=usedObj.getInt("quantity");
				String dateTime = usedObj.getString("date");
				dateTime= AppUtils.formatRelativeDateTimeWithOptions(BaseActivityRef, dateTime, false, false);
				LayoutInflater layoutInflater = LayoutInflater.from(BaseActivityRef.getBaseContext());
				// remaining is not clamped, so history totals above quantity give a negative
				// value.
				remaining-=qty;
				View view = layoutInflater.inflate(ViewResIds.couponHistoryItem, bodyLL, false);
				((TextView)view.findViewById(ViewIds.historyItemText)).setText(String.format(BaseActivityRef.getString(StringRes.usedQuantityFormat), qty, dateTime));
				tv=(TextView)view.findViewById(ViewIds.historyItemAmountText);
				tv.setVisibility(View.VISIBLE);
				// Row amount is qty times the discounted unit price; e.g. 3 × 2.5 shows 7.5 after
				// the currency.
				tv.setText(currency+AppUtils.formatPriceTrimmed(qty*discountedunitprice));
				final TextView tvRate=(TextView)view.findViewById(ViewIds.historyItemRateText);
				// unrated uses of a store coupon can be rated by tapping the row
				if (!isCouponOwner && usedObj.getInt("rating")==0) {
					if (firstUnpurchasedView==null) {
						firstUnpurchasedView=view;
					}
					tvRate.setVisibility(View.VISIBLE);
					tvRate.setText(StringRes.ratePrompt);
					UiHelper.setForegroundColorSpan(tvRate, BaseActivityRef.getString(StringRes.ratePrompt), Color.RED);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The rating dialog only opens when the host is a PurchaseActivity; in
							// CouponActivity tapping such a row does nothing.
							if (BaseActivityRef instanceof PurchaseActivity) {
								PurchaseActivity pActivity=(PurchaseActivity)BaseActivityRef;
								pActivity.showRatingDialog(couponObj, usedObj);
							}
						}
					});
				} else {
					tvRate.setVisibility(View.GONE);
				}
				bodyLL.addView(view);
			}
			if (firstUnpurchasedView!=null) {
				// Simulates a tap on the first unrated row, so in PurchaseActivity the rating
				// dialog opens as soon as the coupon is bound.
				firstUnpurchasedView.performClick();
			}
			((TextView)group.findViewById(ViewIds.remainingText)).setText((remaining) + "/" + quantity);

		} catch (JSONException e) {
			remaining= 0;
			e.printStackTrace();
		}

		return remaining;
	}

	@Override
	public void onBackPressed() {
		// When handleBackPressed returns false, the base class has dealt with the event and the
		// default back action is skipped.
		if (!super.handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewResIds.activityCoupon);
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.couponTitle);
		// The coupon layout stays hidden until renderCoupon makes it visible.
		findViewById(ViewIds.couponLayout).setVisibility(View.GONE);
		scheduleReload();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Non-empty intent JSON takes priority and is rendered directly; otherwise the coupon is
	 * fetched by id. With neither an id above 0 nor any JSON, the activity closes.
	 */
	@Override
	public void reloadData()
	{
		couponId=getIntent().getIntExtra("couponid", 0);
		String couponJson=getIntent().getStringExtra("couponjson");

		if (couponId>0 || couponJson!=null) {
			if (couponJson!=null && couponJson.length()>0) {
				try {
					couponData=new JSONObject(couponJson);
					// The JSON's id replaces the intent's, so useCoupon targets the coupon
					// actually shown.
					couponId=couponData.getInt("couponid");
					renderCoupon();
				} catch (JSONException e) {
					// Unparseable JSON, or JSON without couponid, shows an error toast and closes
					// the screen.
					AppUtils.showToastFromResource(activity, StringRes.loadError);
					finish();
					return;
				}
			} else {
				findViewById(ViewIds.couponLayout).setVisibility(View.GONE);
				String params = "action=get&couponid=" + couponId;
				SyncApi.requestWithLoading(activity, "store/gp-coupon.php", params, new SyncApi.ResponseListener() {
					@Override
					public void onResponse(SyncApi.ApiResponse response) {
						// The response can arrive after the activity has gone; on a failed
						// response nothing is rendered and the layout stays hidden.
						if (activity == null) {
							return;
						}
						if (response.isSuccess()) {
							couponData = response.json;
							renderCoupon();
						}
					}
				});
			}
		} else {
			finish();
		}
	}

	/**
	 * Binds the coupon, then shows the redemption controls only while units remain and hides them
	 * otherwise. Finally the coupon layout is shown. A JSONException leaves the layout in whatever
	 * state it was.
	 */
	public final void renderCoupon() {
		try {
			// a coupon without an owner throws here and is not shown
			couponData.getJSONObject("couponowner").getInt("userid");

			remaining = bindCoupon(activity, (ViewGroup) findViewById(ViewIds.couponLayout), couponData);

			if (remaining > 0) {
				// Redemption always starts at one unit, with the labels updated to match.
				quantity = 1;
				updatePriceLabels();
				findViewById(ViewIds.useCouponLayout).setVisibility(View.VISIBLE);
				((EditText) findViewById(ViewIds.quantityInput)).setText(quantity + "");
				((EditText) findViewById(ViewIds.quantityInput)).addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						String intVal = editable.toString();
						// An empty field is ignored so the user can clear it while typing.
						if (intVal.length() == 0) {
							return;
						}
						int num = AppUtils.parseIntOrZero(editable.toString());
						// Out-of-range input is clamped; with remaining 4, typing 9 gives 4 and
						// typing 0 or non-numeric text gives 1. The setText call re-enters this
						// watcher with an in-range value, which ends the cycle.
						if (num <= 0 || num > remaining) {
							if (num <= 0) {
								quantity = 1;
								((TextView) findViewById(ViewIds.quantityInput)).setText(quantity + "");
							} else {
								quantity = remaining;
								((TextView) findViewById(ViewIds.quantityInput)).setText(quantity + "");
							}
						} else {
							quantity = num;
						}
						updatePriceLabels();
					}
				});

				findViewById(ViewIds.increaseButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The increase button never lets quantity go above remaining.
						if ((quantity + 1) <= remaining) {
							quantity++;
							((TextView) findViewById(ViewIds.quantityInput)).setText(quantity + "");
							updatePriceLabels();
						}
					}
				});

				findViewById(ViewIds.decreaseButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The decrease button never lets quantity go below 1.
						if ((quantity - 1) >= 1) {
							quantity--;
							((TextView) findViewById(ViewIds.quantityInput)).setText(quantity + "");
							updatePriceLabels();
						}
					}
				});

				findViewById(ViewIds.submitButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The field is checked again on submit; an out-of-range value resets it to
						// 1 without asking, and a valid one opens a confirmation, with useCoupon
						// running only on confirm.
						String intVal = ((TextView) findViewById(ViewIds.quantityInput)).getText().toString();
						if (intVal.length() == 0) {
							return;
						}
						int num = AppUtils.parseIntOrZero(intVal);
						if (num <= 0 || num > remaining) {
							quantity = 1;
							((TextView) findViewById(ViewIds.quantityInput)).setText(quantity + "");
							updatePriceLabels();
						} else {
							quantity = num;
							UiHelper.showConfirmDialog(activity, getString(StringRes.useCouponTitle),
									String.format(getString(StringRes.useCouponConfirmFormat), quantity),
									getString(StringRes.confirmButton), getString(StringRes.cancelButton),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									useCoupon();
								}
							}, null);
						}
					}
				});
			} else {
				findViewById(ViewIds.useCouponLayout).setVisibility(View.GONE);
			}

			findViewById(ViewIds.couponLayout).setVisibility(View.VISIBLE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the "use" request with quantity and couponId. On success, a message box closes the
	 * activity when dismissed; on failure, the server error is shown and the screen stays open.
	 */
	public final void useCoupon() {
		__showLoadingIndicator(false);
		String params = "action=use&qty=" + quantity + "&couponid=" + couponId;
		SyncApi.requestAsync(activity, "store/gp-coupon.php", params,
				new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				if (activity == null) {
					return;
				}
				__hideLoadingIndicator();
				if (response.isSuccess()) {
					UiHelper.showMessageBoxRes(activity, StringRes.couponUsedTitle, StringRes.couponUsedMessage,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					});
					
				} else {
					response.showErrorDialog(activity);
				}
			}
		});
	}

	/**
	 * Total is the unit price times quantity; e.g. 4.5 with quantity 2 shows 9 after the currency.
	 */
	public final void updatePriceLabels() {
		try {
			String currency = couponData.getString("currency");
			double discountedunitprice = couponData.getDouble("discountedunitprice");
			((TextView) findViewById(ViewIds.unitPriceText)).setText(currency + AppUtils.formatPriceTrimmed(discountedunitprice));
			((TextView) findViewById(ViewIds.totalPriceText)).setText(currency + AppUtils.formatPriceTrimmed(discountedunitprice * quantity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
