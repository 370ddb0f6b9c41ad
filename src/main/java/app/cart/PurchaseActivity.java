/*
 * Shows a purchased coupon passed as JSON in the intent by reusing CouponActivity.bindCoupon, and
 * lets the user rate each unrated use. Taps on unrated history rows call back into
 * showRatingDialog here. sendRating posts the chosen stars and, on success, records the rating in
 * the matching history entry. It then lowers the pending-review count in AppSettings and the local
 * database and rebinds the coupon.
 */
package app.cart;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.net.AppSettings;
import app.net.SyncApi;
import app.util.AppUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {
	/**
	 * Static, so shared by all instances; cleared in each onCreate and set after any successful
	 * rating.
	 */
	public static boolean reviewSubmitted;
	/**
	 * Parsed coupon kept so sendRating can update its history and rebind it.
	 */
	public JSONObject couponJson;
	
	@Override
	public void onBackPressed() {
		if (!super.handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewResIds.activityPurchase);
		reviewSubmitted=false;
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.purchaseTitle);
		scheduleReload();
		findViewById(ViewIds.couponContainer).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void reloadData()
	{
		String couponJsonStr=getIntent().getStringExtra("couponjson");

		// A missing extra or unparseable JSON closes the activity.
		if (couponJsonStr!=null) {
			try {
				couponJson=new JSONObject(couponJsonStr);
				showCoupon(couponJson);
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
			}
		} else {
			finish();
		}
	}
	
	public final void sendRating(final Dialog dialog, final int transactionid) {
		// The star value is truncated to an int, so a half star such as 3.5 is sent as 3.
		final int rating=(int)((RatingBar)dialog.findViewById(ViewIds.ratingBar)).getRating();

		__showLoadingIndicator(false);
		StringBuilder sb = new StringBuilder();
		sb.append("rate=").append(rating).append("&transactionid=").append(transactionid);

		SyncApi.requestAsync(activity, "store/my-purchase.php", sb.toString(), new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				if (activity == null) {
					return;
				}
				__hideLoadingIndicator();
				if (response.isSuccess()) {
					reviewSubmitted=true;
					AppUtils.showToastFromResource(activity, StringRes.ratingSubmitted);
					dialog.dismiss();

					// The pending count is lowered by one but never below 0; e.g. 0 stays 0.
					int pendingReview=AppSettings.pendingReview-1;
					if (pendingReview<0) {
						pendingReview=0;
					}
					AppDatabase.updateSetting(activity, "pending_review", pendingReview+"");
					AppSettings.pendingReview=pendingReview;

					try {
						// The history entry whose transactionid matches gets the new rating, so on
						// rebind its row loses the prompt and is no longer auto-clicked.
						JSONArray usedhistory = couponJson.getJSONArray("usedhistory");
						if (usedhistory.length() > 0) {
							for (int h = 0; h < usedhistory.length(); h++) {
								JSONObject e = usedhistory.getJSONObject(h);
								if (e.getInt("transactionid") == transactionid) {
									e.put("rating", rating);
								}
							}
						}
						// Rebinding rebuilds the history rows, so the next unrated use, if any,
						// opens its own dialog straight away.
						showCoupon(couponJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					response.showErrorDialog(activity);
				}
			}
		});
	}

	public final void showCoupon(JSONObject couponJson) {
		try {
			String type = couponJson.getString("type");
			// Only "gpcoupon" coupons are bound; other types leave the container hidden.
			if (type.equals("gpcoupon")) {
				CouponActivity.bindCoupon(activity, (ViewGroup) findViewById(ViewIds.couponContainer), couponJson);
				findViewById(ViewIds.couponContainer).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The dialog cannot be cancelled by tapping outside or by back; in this code it is dismissed
	 * only in sendRating after success. An already rated use, or a missing field, returns without
	 * showing it. The summary shows e.g. quantity 2 at 3 as "2 x 3 = 6", with the currency before
	 * each price.
	 */
	public void showRatingDialog(JSONObject couponJson, JSONObject usedObj) {
		final Dialog dialog=new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setContentView(ViewResIds.dialogRating);
		try {
			int rating=usedObj.getInt("rating");
			if (rating>0) {
				return;
			}
			final int quantity=usedObj.getInt("quantity");
			String dateTime = usedObj.getString("date");
			dateTime = AppUtils.formatRelativeDateTimeWithOptions(activity, dateTime, false, false);
			final int transactionId=usedObj.getInt("transactionid");
			((TextView)dialog.findViewById(ViewIds.dateText)).setText(dateTime);
			String couponname = couponJson.getString("couponname");
			((TextView)dialog.findViewById(ViewIds.couponNameText)).setText(couponname);
			String currency = couponJson.getString("currency");
			double discountedunitprice = couponJson.getDouble("discountedunitprice");
			((TextView)dialog.findViewById(ViewIds.summaryText)).setText(
					quantity+" x "+currency+AppUtils.formatPriceTrimmed(discountedunitprice)+
							" = "+currency+ AppUtils.formatPriceTrimmed(quantity*discountedunitprice));
			if (rating==0) {
				dialog.findViewById(ViewIds.ratingLayout).setVisibility(View.VISIBLE);
				((RatingBar)dialog.findViewById(ViewIds.ratingBar)).setRating(3);
				((RatingBar)dialog.findViewById(ViewIds.ratingBar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float r, boolean b) {
						if (r == 0) {
							ratingBar.setRating(1);
						} else {
							AppUtils.vibrate(PurchaseActivity.this.activity, 30);
						}
					}
				});
				dialog.findViewById(ViewIds.submitButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendRating(dialog, transactionId);
					}
				});
			} else {
				dialog.findViewById(ViewIds.ratingLayout).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		dialog.show();
	}

}
