/*
 * Shows one customer order, plus any split orders, on a detail screen. The order comes either from
 * the intent's "orderjson" extra as a JSON string or, when only store and order ids are given,
 * from a store/customer-orders.php request whose response is searched for the matching order id.
 * showOrder fills the header, contact row, remark, paid line and combined total. It calls
 * addOrderBlock once for the main order and once for each entry of "splittedorders", and each
 * block lists items, discounts, attributes, delivery cost and arrival details. orderJson, orderId
 * and storeId are shared state: reloadData and fetchOrder set them, and showOrder reads orderJson
 * and overwrites both ids from it.
 */
package app.cart;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.DeliveryOption;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.R;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity
{
    /**
     * Taken from the "orderid" and "storeid" intent extras, which default to 0, then overwritten
     * by showOrder. fetchOrder sends both as request parameters and uses orderId to pick the order
     * out of the response.
     */
    public int orderId;
    public int storeId;

    /**
     * The order being rendered. showOrder reads it directly, so it must be assigned before that
     * call.
     */
    public JSONObject orderJson;

	/**
	 * Set from the "paid" key only when the order has a "storeowner" object. Otherwise it keeps
	 * its previous value.
	 */
	public boolean paid;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setSideMenuEnabled(false, true);
        setTitleResource(R.string.order_details);

        scheduleReload();
        findViewById(R.id.loading).setVisibility(View.GONE);
	}

	/**
	 * Picks the data source in priority order. A JSON string always wins. Without one, both ids
	 * must be positive to fetch from the server. Otherwise the screen closes, and a malformed JSON
	 * string also closes it. Example: extras orderid=12 and storeid=3 with no "orderjson" lead to
	 * fetchOrder(false).
	 */
	@Override
	public void reloadData() {

        String orderJsonStr = getIntent().getStringExtra("orderjson");
        orderId = getIntent().getIntExtra("orderid", 0);
        storeId = getIntent().getIntExtra("storeid", 0);


        if (orderJsonStr != null) {
            try {
                orderJson = new JSONObject(orderJsonStr);
                showOrder();
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                finish();
            }
        }
        else if (storeId > 0 && orderId > 0) {
            fetchOrder(false);
        }
        else {
            finish();
        }

	}

	/**
	 * Any exception while rendering is caught and printed here. A missing required key therefore
	 * leaves the screen partly filled instead of closing it, and skips every step after the
	 * failing line.
	 */
	public final void showOrder() {

		try {
			// The ids are replaced by the ones inside the JSON, so a later fetchOrder asks for the
			// order actually shown.
			storeId = orderJson.getInt("storeid");
			orderId = orderJson.getInt("orderid");

			__setText(R.id.ittXOrderNumber, orderJson.getString("storename"));
			__setText(R.id.ittStatusOrderDate, AppUtils.dayDateTime.format(AppUtils.parseDateTime(orderJson.getString("date"))));

			final LinearLayout listOrders = findViewById(R.id.listOrders);
			// Clearing first keeps a repeated showOrder call from stacking duplicate order blocks.
			listOrders.removeAllViews();

			// The combined total starts with the main order's price, and the price of each split
			// order is added in the loop. Example: a main order of 10.00 with splits of 5.50 and
			// 4.50 gives 20.00. The combined total is shown only when there is at least one split
			// order.
			double totalOrdersAmount = orderJson.getDouble("totalprice");

			addOrderBlock(orderJson);

			JSONArray splitOrders = orderJson.optJSONArray("splittedorders");
			if (splitOrders != null && splitOrders.length() > 0) {

				for (int a = 0; a < splitOrders.length(); a++) {
					JSONObject splitdOder = splitOrders.getJSONObject(a);
					addOrderBlock(splitdOder);

					double totalprice = splitdOder.getDouble("totalprice");
					totalOrdersAmount += totalprice;

				}

				__show(R.id.orderTotalLayout);
				__setText(R.id.orderTotalLayout, R.string.order_total_title);
				// The combined amount is labelled with the main order's currency, while each block
				// uses the currency of its own order.
				String currency = orderJson.getString("currency");
				__show(R.id.totalOrdersAmountLayout);

				// --- Or categories amounts
				TextView descView = (TextView) findViewById(R.id.totalOrdersAmountHeader).findViewById(R.id.ibrTitle);
				descView.setText(R.string.orders_combined_amount);
				__setText(R.id.totalOrdersAmountText,
						getString(R.string.total_amount) + ": " + currency + " " + AppUtils.formatPrice(totalOrdersAmount));

			} else {
				__hide(R.id.totalOrdersAmountLayout);
				__hide(R.id.orderTotalLayout);
			}


			// "remark" is read with getString, so a missing key throws. The catch below then stops
			// all remaining steps, including the contact row and the paid line.
			String remark = orderJson.getString("remark");

			if (remark.length() > 0) {
                __show(R.id.remarkLayout);
                __setText(R.id.remarkText, remark);
			}
			else {
                __hide(R.id.remarkLayout);
			}

			JSONObject StoreOwner = orderJson.optJSONObject("storeowner");
			JSONObject orderUser = orderJson.optJSONObject("orderuser");
			// Only "storeowner" counts here. An order with just an "orderuser" never reaches the
			// paid-line logic and always gets that line hidden.
			boolean hasUser = StoreOwner != null ;
			if (StoreOwner == null && orderUser==null) {
				findViewById(R.id.orderUserLayout).setVisibility(View.GONE);
			} else {
				// When both objects exist, "storeowner" takes precedence over "orderuser". The
				// title resource set next tells the user which of the two is shown.
				if (StoreOwner != null) {
					orderUser = StoreOwner;
				}
				((TextView)findViewById(R.id.orderUserTitle)).setText( StoreOwner!=null?R.string.company_contact: R.string.orderuser_label );

					// A missing or non-positive "userid" hides the whole contact row. For a
					// positive id, "name", "md5" and "email" are required, and they are saved to
					// the local database before the row is filled.
					final int userId = orderUser.optInt("userid", 0);
					if (userId > 0) {
						String userName = orderUser.getString("name");
						AppDatabase.saveUserBasic(activity,
								userId,
								userName,
								orderUser.getString("md5"),
								orderUser.getString("email"),
								null);

						((TextView) findViewById(R.id.orderUserName)).setText(userName);

						MyImageView logo = (MyImageView)findViewById(R.id.orderUserLogo);
						logo.setProfilePhoto(userId, UiHelper.dpToPx(activity, 35));

						// Tapping the row offers profile and chat actions for the captured userId.
						findViewById(R.id.orderUserLayout).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ContactDialogs.showUserActions(activity, userId, 0,
										new ContactAction[]{ContactAction.Profile, ContactAction.Chat},
										true, false);
							}
						});


					} else {
						findViewById(R.id.orderUserLayout).setVisibility(View.GONE);
					}

			}


			findViewById(R.id.loading).setVisibility(View.GONE);


			// --- Datum potkadzésu setup
			if (hasUser) {
                // "paid" defaults to false. When it is true, "paiddate" is required. If it parses
                // to null, the label is shown without a date.
                paid =orderJson.optBoolean("paid", false);
				if (paid) {
					__show(R.id.paid);

					Date paidDate = AppUtils.parseDateTime( orderJson.getString("paiddate") );
					if (paidDate != null) {
						__setText(R.id.paid, String.format(getString(R.string.paid_date) , AppUtils.dayDateTime.format(paidDate)));
					}
					else {
						__setText(R.id.paid, R.string.paid_without_date );
					}
				}
				else {
					__hide(R.id.paid);
				}
			}
			else {
				__hide(R.id.paid);
			}

        }

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one item_order view, fills it and appends it to listOrders. A JSONException from
	 * any required key drops the whole block, because the append comes last. Other exceptions go
	 * on to the catch in showOrder.
	 */
	public final void addOrderBlock(JSONObject order) {
		try {

			final LinearLayout listOrders = findViewById(R.id.listOrders);

			final View orderView = LayoutInflater.from(this.activity.getBaseContext()).inflate(R.layout.item_order, listOrders, false);
			String currency = order.getString("currency");

			String deliveryMethod = order.getString("deliverymethod");

			DeliveryOption.DeliveryType deliveryType = null;
			int deliveryName = 0;
			int iconId = 0;
			// Maps "deliverymethod" to a delivery type, a label and an icon. An unrecognised value
			// leaves the type null and both resource ids 0, so no delivery line is prepended, no
			// delivery cost row is added and the arrival section is hidden.
			if (deliveryMethod.equals("pickup")) {
				deliveryType = DeliveryOption.DeliveryType.Pickup;
				deliveryName = R.string.order_pickup;
				iconId = R.drawable.frmd_compress;
			}
			else if (deliveryMethod.equals("cashonpickup")) {
				deliveryType = DeliveryOption.DeliveryType.CashOnPickup;
				deliveryName = R.string.order_pickup_cod;
				iconId = R.drawable.frmd_compress;
			}
			else if (deliveryMethod.equals("delivery")) {
				deliveryType = DeliveryOption.DeliveryType.Delivery;
				deliveryName = R.string.order_delivery;
				iconId = R.drawable.frmd_local_shipping;
			}
			else if (deliveryMethod.equals("cashondelivery")) {
				deliveryType = DeliveryOption.DeliveryType.CashOnDelivery;
				deliveryName = R.string.order_delivery_cod;
				iconId = R.drawable.frmd_local_shipping;
			}
			else if (deliveryMethod.equals("cashoncommunitypickup")) {
				deliveryType = DeliveryOption.DeliveryType.CashOnCommunityPickup;
				deliveryName = R.string.order_communitypickup_cod;
				iconId = R.drawable.fab_store;
			}

			TextView textView = (TextView) orderView.findViewById(R.id.ittTitle).findViewById(R.id.ibrTitle);

			String deliveryLabel = "";
			// A resource id of 0 means no mapping matched, so the title shows only the order
			// reference.
			if (deliveryName > 0) {
				deliveryLabel = getString(deliveryName) + "\n";
			}

			textView.setText(deliveryLabel + getString(R.string.orderreference_label) + ": " + order.getString("documentnumber"));
			if (deliveryLabel.length() > 0) {
				UiHelper.setRelativeSizeSpan(textView, deliveryLabel, 1.1f);
			}

			int pixelSize = UiHelper.dpToPx(activity, 30);
			com.leaf.common.view.MyImageView imgDelivery = (MyImageView) orderView.findViewById(R.id.ittImage);
			// The delivery icon is tinted with the app's icon colour before its drawable is set.
			imgDelivery.colorFilterColor = getResources().getColor(AppColors.iconColor);
			imgDelivery.setResourceSource(iconId, pixelSize, pixelSize);

			// --- order status
			String status = order.optString("orderstatus", "");
			if (status.toLowerCase().equals("in process")) {
				status = getString(R.string.order_in_process);
			}
			else if (status.toLowerCase().equals("approved")) {
				status = getString(R.string.order_approved);
			}
			else if (status.toLowerCase().equals("rejected")) {
				status = getString(R.string.order_rejected);
			}
			else if (status.toLowerCase().equals("canceled")) {
				status = getString(R.string.canceled);
			}
			__setText(orderView, R.id.ittStatus, getString(R.string.status_label) + ": " + status);

			// --- Total
			double subTotal = order.optDouble("subtotal", 0);
			double totalTax = order.optDouble("totaltax", 0);
			// The subtotal and VAT rows appear only when "totaltax" is positive. Otherwise the
			// subtotal value and all VAT rows are hidden, while the total below is always shown.
			if (totalTax > 0) {
				__setText(orderView, R.id.subTotalValue, currency + " " + AppUtils.formatPrice(subTotal));
				__setText(orderView, R.id.vatLabel, getString(R.string.vat_amount) + ":");
				__show(orderView, R.id.vatLabel);
				__setText(orderView, R.id.vatValue, currency + " " + AppUtils.formatPrice(totalTax));
				__setText(orderView, R.id.vatService, getString(R.string.vatservice_label) + ":");
				__show(orderView, R.id.vatService);
			}
			else {
				__hide(orderView, R.id.subTotalValue);
				__hide(orderView, R.id.vatLabel);
				__hide(orderView, R.id.vatValue);
				__hide(orderView, R.id.vatService);
			}

			__setText(orderView, R.id.totalPriceLabel, getString(R.string.status_total) + ":");
			__setText( orderView, R.id.totalPriceValue, currency + " " + AppUtils.formatPrice(order.getDouble("totalprice")) );

			// --- Items
			final LinearLayout listItems = orderView.findViewById(R.id.listItems);
			listItems.removeAllViews();

			// "items" is required. A missing array drops the whole block through the JSONException
			// catch.
			JSONArray items = order.getJSONArray( "items");
			if (items.length() > 0) {

				for (int a = 0; a < items.length(); a++) {
					JSONObject item = items.getJSONObject(a);

					final View itemView = LayoutInflater.from(this.activity.getBaseContext()).inflate(R.layout.item_row, listItems, false);

					// --- photo
					String photoUrl = item.getString("photo");
					// With an empty "photo" no URL is loaded and no click handler is attached. A
					// tap opens the photo only if the cached file, named with the same "sprod-"
					// prefix passed to setUrlWithSize, exists in the cache directory.
					if (photoUrl.length() > 0) {
						int photoSize = UiHelper.dpToPx(activity, 33);
						MyImageView imgPhoto = (MyImageView) itemView.findViewById(R.id.ibrImage);
						imgPhoto.setVisibility(View.VISIBLE);
						imgPhoto.setUrlWithSize(photoUrl, 0, "sprod-", photoSize, photoSize);

						imgPhoto.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String fileName = AppUtils.getFileName(photoUrl);
								File photoFile = new File( activity.getCacheDir(), "sprod-" + fileName );
								if (photoFile.exists()) {
									AppUtils.viewPhoto(activity, photoUrl, photoFile);
								}
							}
						});
					}

					int itemQuantity = item.getInt("quantity");

					TextView textTitle = (TextView) itemView.findViewById(R.id.ibrTitle);
					textTitle.setText(item.getString("name") + " x " + itemQuantity);

					double productPrice = item.getDouble("unitprice_beforediscount");

					TextView textPrice = (TextView) itemView.findViewById(R.id.ibrPrice);
					// The line price is quantity times the undiscounted unit price. Example: 3 ×
					// 2.50 is shown as currency followed by formatPrice(7.5), with no space after
					// the currency in this row. Any discount follows as a separate negative row.
					textPrice.setText(currency + AppUtils.formatPrice(itemQuantity * productPrice));
					textPrice.setVisibility(View.VISIBLE);

					TextView textAmount = (TextView) itemView.findViewById(R.id.ibrAmount);
					textAmount.setTextColor(Color.GRAY);
					textAmount.setText(String.format(getString(R.string.cart_price_by_item),
							(currency + " " + AppUtils.formatPrice(productPrice))));

					listItems.addView(itemView);

					int itemPoints = item.optInt("leafpoints");
					double totalDiscount = item.optDouble("totaldiscount",0);
					// A discount row is added only when "totaldiscount" is positive. The points
					// count goes into the text only when "leafpoints" is positive, and optInt
					// gives 0 when that key is missing.
					if (totalDiscount>0) {
						View itemPointsView = LayoutInflater.from(this.activity.getBaseContext()).inflate(R.layout.item_row, listItems,false);
						String pointsText = getString(R.string.points_discount);
						if (itemPoints>0)
							pointsText = String.format(getString(R.string.points_discount_with_count) , itemPoints+"");

						((TextView)itemPointsView.findViewById(R.id.ibrTitle)).setText("  +  " + pointsText );
						((TextView)itemPointsView.findViewById(R.id.ibrPrice)).setVisibility(View.VISIBLE);
						((TextView)itemPointsView.findViewById(R.id.ibrPrice)).setText("- " + currency + " " + AppUtils.formatPrice(totalDiscount));
						itemPointsView.findViewById(R.id.ibrAmount).setVisibility(View.GONE);
						listItems.addView(itemPointsView);
					}

					// --- Attributes

					JSONArray attributes = item.optJSONArray("attributes");
					if (attributes != null && attributes.length() > 0) {
						for (int att = 0; att < attributes.length(); att++) {
							JSONObject attribute = attributes.getJSONObject(att);
							// The attribute price is shown exactly as sent and is not multiplied
							// by the quantity, even though the title shows "x quantity".
							double attPrice = attribute.getDouble("price");

						    final View attributeView = LayoutInflater.from(this.activity.getBaseContext()).inflate(R.layout.item_row, listItems, false);
							((TextView)attributeView.findViewById(R.id.ibrTitle)).setText("  +  " + attribute.getString("name") + " x " + itemQuantity);
							((TextView)attributeView.findViewById(R.id.ibrPrice)).setVisibility(View.VISIBLE);
							((TextView)attributeView.findViewById(R.id.ibrPrice)).setText(currency + " " + AppUtils.formatPrice(attPrice) );
							attributeView.findViewById(R.id.ibrAmount).setVisibility(View.GONE);
							listItems.addView(attributeView);
						}
					}

				}
			}

			// --- Szállítási költségek
			boolean includeEachDelivery = deliveryType == DeliveryOption.DeliveryType.CashOnDelivery || deliveryType == DeliveryOption.DeliveryType.Delivery;
			includeEachDelivery |= deliveryType == DeliveryOption.DeliveryType.CashOnCommunityPickup;

			// The delivery cost row is only listed when the order has items
			if (items.length() > 0 && includeEachDelivery) {

				// The cost is the location cost plus the weight cost, and a negative sum is
				// clamped to 0. Example: 5 + (-7) = -2, which becomes 0 and shows the
				// free-delivery label with a price of 0.
				double deliveryPrice = order.getDouble("deliverylocationcost") + order.getDouble( "deliveryweightcost");
				if (deliveryPrice < 0)
					deliveryPrice = 0;

				final View attributeView = LayoutInflater.from(this.activity.getBaseContext()).inflate(R.layout.item_row, listItems, false);

				((TextView) attributeView.findViewById(R.id.ibrTitle)).setText( "  +  " + getString(deliveryPrice>0? R.string.delivery_amount: R.string.free_delivery));

				((TextView)attributeView.findViewById(R.id.ibrPrice)).setVisibility(View.VISIBLE);
				((TextView)attributeView.findViewById(R.id.ibrPrice)).setText(currency + " " + AppUtils.formatPrice(deliveryPrice) );
				attributeView.findViewById(R.id.ibrAmount).setVisibility(View.GONE);
				listItems.addView(attributeView);

			}

			// --- Ki és mikor veszi át.
			if (deliveryType == DeliveryOption.DeliveryType.CashOnDelivery || deliveryType == DeliveryOption.DeliveryType.Delivery) {
				__setText(orderView, R.id.arrivalLabel, getString(R.string.delivery));

				String locationDesc = order.optString("deliveryaddress");

				JSONObject arrivalTime = AppUtils.getFirstJsonObject(order, "deliveryarrivaltime");

				if (arrivalTime != null) {
					// Both ends of the window must parse with the HH:mm pattern, and they are then
					// re-formatted with timeFormat.
					Date fromTime = AppUtils.parseDate(arrivalTime.getString("starttime"), "HH:mm");
					Date toTime = AppUtils.parseDate(arrivalTime.getString("endtime"), "HH:mm");

					locationDesc += "\n\n" + getString(R.string.delivery_time) + "\n"
							+ AppUtils.timeFormat.format(fromTime) + " - " + AppUtils.timeFormat.format(toTime);
				}

				String trackingUrl = order.getString("deliverytrackingurl");


				if (trackingUrl.length()>0)
					locationDesc += "\n\n" + getString(R.string.tracking_url) + "\n" + trackingUrl;

				__setText(orderView, R.id.arrivalText, locationDesc);

				TextView locationTextView = (TextView)orderView.findViewById(R.id.arrivalText);
				UiHelper.setBoldSpan(locationTextView, "" + getString(R.string.delivery_time));
				UiHelper.setBoldSpan(locationTextView, "" + getString(R.string.tracking_url));

			}

			// Pickup.
			else if (deliveryType == DeliveryOption.DeliveryType.CashOnPickup || deliveryType == DeliveryOption.DeliveryType.Pickup) {
				__setText(orderView, R.id.arrivalLabel, getString(R.string.arrival));

				// "pickuptime" is required. When it parses to null, the arrival_none text is
				// shown. Otherwise the date is re-formatted as an ISO string and passed to
				// formatRelativeDateTime.
				Date arrivalTime = AppUtils.parseDateTime( order.getString("pickuptime") );
				if (arrivalTime != null) {
					__setText(orderView, R.id.arrivalText, String.format(getString(R.string.arrival_time), (AppUtils.formatRelativeDateTime(activity, AppUtils.isoDateTime.format(arrivalTime)))));
				}
				else {
					__setText(orderView, R.id.arrivalText, getString(R.string.arrival_none));
				}
			}

			// Community pickup.
			else if (deliveryType == DeliveryOption.DeliveryType.CashOnCommunityPickup) {
				// Community pickup uses the company name plus an optional time window taken from
				// the first "communitypickuparrivaltime" object, in the same way as delivery.
				__setText(orderView, R.id.arrivalLabel, getString(R.string.communitypickup));

				String locationDesc = order.optString("communitypickupcompany");

				JSONObject arrivalTime = AppUtils.getFirstJsonObject(order, "communitypickuparrivaltime");

				if (arrivalTime != null) {
					Date fromTime = AppUtils.parseDate(arrivalTime.getString("starttime"), "HH:mm");
					Date toTime = AppUtils.parseDate(arrivalTime.getString("endtime"), "HH:mm");

					locationDesc += "\n\n" + getString(R.string.communitypickup_time) + "\n"
							+ AppUtils.timeFormat.format(fromTime) + " - " + AppUtils.timeFormat.format(toTime);
				}

				__setText(orderView, R.id.arrivalText, locationDesc);

				TextView locationTextView = (TextView)orderView.findViewById(R.id.arrivalText);
				UiHelper.setBoldSpan(locationTextView, "" + getString(R.string.communitypickup_time));


			}

			else {
				__hide(orderView, R.id.arrivalLabel);
				__hide(orderView, R.id.arrivalText);
			}

			// The block is appended only after every earlier step has succeeded, so a failed order
			// adds nothing to the list.
			listOrders.addView(orderView);
			return;

		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Builds the query from the current ids with mode=customer. The first order in the response
     * whose "orderid" matches is stored and shown. If nothing matches, or the response is not a
     * success, the screen stays unchanged.
     */
    public final void fetchOrder(boolean forcePulDown) {
        findViewById(R.id.loading).setVisibility(View.GONE);

        String params = "storeid=" + storeId + "&orderid=" + orderId + "&mode=customer";

        SyncApi.requestWithLoading(activity, "store/customer-orders.php", params, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // Returns early when activity is null, before any view or field is touched.
                if (activity == null)
                    return;

                if (response.isSuccess()) {
                    try {
                        JSONArray orders = response.json.getJSONArray("orders");
                        if (orders.length() > 0) {
                            for (int a = 0; a < orders.length(); a++) {
                                if (orders.getJSONObject(a).getInt("orderid") == orderId) {
                                    orderJson = orders.getJSONObject(a);
                                    showOrder();
                                    break;
                                }
                            }
                        }
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
	public void onResume() 	{
		super.onResume();


	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When handleBackPressed returns false, the back press is consumed here. When it returns true,
     * the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!handleBackPressed())
            return;
        super.onBackPressed();
    }


}
