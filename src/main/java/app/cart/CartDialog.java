/*
 * Shows the user's shopping carts and runs checkout for one store's cart inside a full-screen
 * dialog. showCartList lists every stored cart; showStore draws one store's cart from the cached
 * Store, or first fetches that store from the server and calls itself again. The checkout button
 * opens a second dialog built by startCheckout, whose steps depend on which delivery methods the
 * cart items use. nextStep draws each step and sets nextAction for the Next button; the review or
 * payment step calls submitOrder, which renders showReview and finally places the order, possibly
 * after startPayment. showStore must run before checkout, because it fills the per-method
 * counters, cartItems, total and store that the later steps read.
 */
package app.cart;

import app.address.AddressDatabase;
import app.address.AppDatabase;
import app.model.CustomerAddress;
import app.model.BaseActivity;
import app.model.Company;
import app.model.ContextPanel;
import app.model.DeliveryZone;
import app.model.DeliveryOrder;
import app.model.OrderSummary;
import app.model.PriceEntry;
import app.model.Product;
import app.model.StoreProduct;
import app.model.Store;
import app.model.TimeSlot;
import app.net.ContactDialogs;
import app.util.AppUtils;
import app.net.AppSettings;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.app.settings.EditPersonalInfoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;
import app.form.StatusView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches one dialog between the cart list and a single store's cart, and owns the checkout
 * dialog. context, handler and getString are not declared here and come from ContextPanel.
 */
public class CartDialog
        extends ContextPanel {

	/**
	 * Static, so it is shared by every instance; it becomes true after any successful order, and
	 * nothing in this class sets it back to false.
	 */
	public static boolean orderPlaced = false;
    /**
     * Earliest moment a pickup may be booked: now plus the longest preparation time, moved to the
     * next midnight when the store is closed then. Time slots before it are left out of the
     * spinner.
     */
    public Calendar calendarNow;
    /**
     * Date picked in the pickup date spinner. The time spinner builds its slots on this date, and
     * pickupTime copies its day from it.
     */
    public Calendar selectedDate;
    /**
     * Null means no time was chosen, for example after the ASAP button. submitOrder then sends an
     * empty pickuptime and the review shows "not specified".
     */
    public Calendar pickupTime;
    /**
     * Maps keys like "9:15:00" to display labels, in the same order as the time spinner's entries,
     * so a spinner index finds its key by position.
     */
    public LinkedHashMap<String, String> timeSlots;
    public String deliveryOptionLabel;
    /**
     * Zone chosen in the delivery area picker. The address step refuses to continue while this is
     * null and copies its state and city ids into the address.
     */
    public DeliveryZone selectedArea;
    public String communityPickupCompanyName;
    public String communityPickupOptionLabel;
    public Store store;
    public String remark;
    public boolean orderSent;
    /**
     * Cart total for the displayed store: item lines plus attribute prices, minus points
     * discounts. showStore resets it to zero and rebuilds it.
     */
    public double total;
    /**
     * This counter and the four below count cart items per delivery method string. showStore
     * recounts them, and they pick the checkout steps, the request parameters and the review note.
     */
    public int deliveryCount;
    public int pickupCount;
    public int cashOnDeliveryCount;
    public int cashOnPickupCount;
    public int communityPickupCount;
    /**
     * Raw item objects that were drawn without an exception, in cart order. submitOrder sends this
     * array as the cart parameter.
     */
    public JSONArray cartItems;
    /**
     * String resource ids of the checkout step labels in display order. startCheckout always
     * appends STEP_DONE last, and the step bar holds one child per entry.
     */
    public ArrayList<Integer> steps;
    public Dialog confirmDialog;
    /**
     * When set, the Next button runs this instead of calling nextStep directly, so each step can
     * validate its form or submit before it moves on.
     */
    public Runnable nextAction;
    /**
     * Order id to document number for the orders the server created. Once it holds entries, goBack
     * no longer steps backwards, and the done step reads the numbers in insertion order.
     */
    public LinkedHashMap<Integer, String> orderDocuments;
    /**
     * When false, the next showStore call does not cache the store from the open store page. It
     * stays false for one call only, which lets a changed store be fetched again from the server.
     */
    public boolean keepCurrentStore = true;
    /**
     * Largest non-negative preparation time among the cart's products, in minutes; -1 means no
     * product declared one. The pickup step adds it to the current time.
     */
    public int minimumLeadMinutes = -1;
    /**
     * True when any item's quantity is above its product's positive maxOrder. The checkout button
     * then shows a notice instead of starting checkout.
     */
    public boolean quantityLimited = false;
    /**
     * Set once the payment page or the payment check reports success. submitOrder then adds paid=1
     * and the payment id to the final order request.
     */
    public boolean paid = false;
    /**
     * Payment id returned by the "getpaymentid" request. A positive value lets a later
     * "getpaymentid" call go straight to the payment page without asking the server again.
     */
    public int paymentId = 0;
    /**
     * Set when the user accepts the mixed delivery methods warning. Nothing in this class resets
     * it, so the warning is not shown again for this dialog instance.
     */
    public boolean warningAccepted = false;
    /**
     * Index into steps for the step on screen. startCheckout sets it to -1 so the first nextStep
     * lands on 0.
     */
    public int stepIndex = 0;
    /**
     * -1 means nothing chosen, 0 means "not specified" or the store has no slots, and any other
     * value is the store's time slot option id.
     */
    public int deliveryArrivalOptionId = -1;
    public int communityPickupCompanyId = 0;
    public int communityPickupArrivalOptionId = -1;
    /**
     * Cache of fetched stores by id. showStore only uses an entry that has loadedAllProducts set,
     * and findProduct looks products up here.
     */
    public LinkedHashMap<Integer, Store> stores;

    /**
     * Builds the dialog and opens it straight away on the cart list.
     */
    public CartDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        stores = new LinkedHashMap<>();
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press of back acts once rather than on
                // both down and up.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // With a store cart open, back returns to the cart list. From the list itself,
                    // back closes the dialog.
                    if (store != null) {
                        showCartList();
                    } else {
                        CartDialog.this.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        showCartList();
    }

    /**
     * Looks up a product in the cached copy of the current store. It returns null when no store is
     * open or that store is not in the cache.
     */
    public final StoreProduct findProduct(int productId) {
        Store current = this.store;
        if (current != null) {
            LinkedHashMap<Integer, Store> loaded = stores;
            if (loaded != null && loaded.containsKey(current.id)) {
                return stores.get(this.store.id).findProduct(productId);
            }
        }
        return null;
    }

    /**
     * Back handling for the checkout dialog. On the first step it asks before closing checkout,
     * whose confirm button dismisses confirmDialog and leaves the cart showing. On the last step
     * nothing happens.
     */
    public final void goBack() {
        int step = stepIndex;
        if (step == 0) {
            UiHelper.showConfirmDialogRes(context, StringRes.EXIT_CHECKOUT_TITLE, StringRes.EXIT_CHECKOUT_MESSAGE,
                    StringRes.EXIT_CHECKOUT_CONFIRM, StringRes.EXIT_CHECKOUT_CANCEL,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDialog.dismiss();
                }
            }, null);
        } else if (step != steps.size() - 1) {
            LinkedHashMap<Integer, String> documents = orderDocuments;
            // once orders were created there is no way back
            if (documents == null || documents.size() <= 0) {
                // nextStep increments stepIndex before drawing, so going back one step subtracts
                // two. For example, at index 2 this gives 0, and nextStep then draws step 1.
                stepIndex -= 2;
                nextStep();
            }
        }
    }

    /**
     * mode "review" asks the server for an order summary, "getpaymentid" asks for a payment id and
     * then opens payment, and null places the order. The response listener sends each case to
     * showReview, startPayment or the done step.
     */
    public final void submitOrder(String mode) {
        if (mode != null && mode.equals("getpaymentid") && paymentId > 0) {
            startPayment();
            return;
        }
        ((BaseActivity) getOwnerActivity()).__showLoadingIndicator(false);
        // The cart JSON and the remark are URL-encoded. The same cartItems array is sent for the
        // review, the payment id request and the final order.
        String params = "storeid=" + store.id + "&cart=" + AppUtils.urlEncode(cartItems.toString()) + "&remark="
                + AppUtils.urlEncode(remark);
        if (cashOnPickupCount > 0 || pickupCount > 0) {
            Calendar time = pickupTime;
            // pickuptime is sent whenever pickup-type items exist. It is left empty unless a time
            // was chosen and at least one item uses plain pickup, so a cart whose pickup items are
            // all cash on pickup always sends an empty value.
            params = params + "&pickuptime=" + AppUtils.urlEncode(
                    time != null && pickupCount > 0 ? AppUtils.isoDateTime.format(time.getTime()) : "");
        }
        if (cashOnDeliveryCount > 0 || deliveryCount > 0) {
            // The address comes from store.customerAddress, which the delivery address step fills
            // in before the review.
            params = params + "&deliveryarrivaloptionid=" + deliveryArrivalOptionId + "&deliveryaddress="
                    + AppUtils.urlEncode(store.customerAddress.toJson().toString());
        }
        if (communityPickupCount > 0) {
            params = params + "&communitypickuparrivaloptionid=" + communityPickupArrivalOptionId
                    + "&communitypickupcompanyid=" + communityPickupCompanyId;
        }
        if (mode != null) {
            params = params + "&mode=" + mode;
        }
        // Only set after the payment succeeded, so the server gets the payment id alongside the
        // final order.
        if (paid) {
            params = params + "&paid=1&paymentid=" + paymentId;
        }
        AppUtils.logDebug("params=" + params);
        SyncApi.requestAsync(context, "store/order-product.php", params, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                BaseActivity ownerActivity = (BaseActivity) CartDialog.this.getOwnerActivity();
                // The response may arrive after the owning activity has finished. In that case the
                // whole response is ignored.
                if (ownerActivity != null && !ownerActivity.finished) {
                    ownerActivity.__hideLoadingIndicator();
                    if (response.isSuccess()) {
                        if (mode != null && mode.equals("getpaymentid")) {
                            paymentId = response.json.optInt("id_payment");
                            startPayment();
                        } else if (mode != null && mode.equals("review")) {
                            showReview(response.json);
                        } else {
                            // The order is placed, so the local cart for this store is removed.
                            // orderSent makes closing the checkout dialog return to the cart list.
                            AppDatabase.clearCart(context, store.id);
                            orderSent = true;
                            orderPlaced = true;
                            JSONArray newOrders = response.json.optJSONArray("neworders");
                            // The confirm step moves on only when the server reports at least one
                            // new order. Otherwise the dialog stays on the review.
                            if (newOrders.length() > 0) {
                                orderDocuments = new LinkedHashMap<>();
                                for (int i = 0; i < newOrders.length(); i++) {
                                    try {
                                        JSONObject order = newOrders.optJSONObject(i);
                                        // An entry that lacks orderid or documentnumber is logged
                                        // and left out, so later entries still get their numbers.
                                        orderDocuments.put(order.getInt("orderid"), order.getString("documentnumber"));
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // Moves to the done step, which relabels the review's order groups
                                // with these document numbers.
                                nextStep();
                            }
                        }
                    } else {
                        Context dialogContext;
                        int title;
                        int message;
                        DialogInterface.OnClickListener listener;
                        // Status -2 means the store is closed: after the message the user goes
                        // back one step. Status -3 is handled below, and any other failure shows
                        // the server error and goes back at once.
                        if (response.hasStatus(-2)) {
                            dialogContext = context;
                            title = StringRes.NOTICE;
                            message = StringRes.STORE_CLOSED;
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goBack();
                                }
                            };
                        } else {
                            if (!response.hasStatus(-3)) {
                                response.showErrorDialog(context);
                                goBack();
                                return;
                            }
                            dialogContext = context;
                            title = StringRes.NOTICE;
                            message = StringRes.STORE_UPDATED;
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (confirmDialog != null) {
                                        confirmDialog.dismiss();
                                    }
                                    if (stores != null) {
                                        // Status -3: the cached copy of the store is dropped so
                                        // the next showStore cannot draw the cart from stale
                                        // product data.
                                        stores.remove(Integer.valueOf(store.id));
                                    }
                                    // Without this, showStore would put the open store page's copy
                                    // back into the cache and draw the cart from it instead of
                                    // fetching the store again.
                                    keepCurrentStore = false;
                                    showStore(store.id);
                                }
                            };
                        }
                        UiHelper.showMessageBoxRes(dialogContext, title, message, listener);
                    }
                }
            }
        });
    }

    /**
     * Draws the server's order summary into the checkout dialog's content and sets what the Next
     * button does. It adds one block per non-empty order with its items, points discounts,
     * attributes, delivery fee, subtotal and delivery or pickup details, then a summary block when
     * there are several orders, and finally the remark.
     */
    public final void showReview(JSONObject data) {
        OrderSummary summary = OrderSummary.fromJson(data);
        LinearLayout content = (LinearLayout) confirmDialog.findViewById(ViewIds.STEP_CONTENT);
        content.removeAllViews();
        View view = LayoutInflater.from(context).inflate(ViewResIds.LAYOUT_ORDER_REVIEW, content, false);
        view.findViewById(ViewIds.DONE_HEADER).setVisibility(View.GONE);
        // Whether this is a payment step is read from the current step, not from the summary. The
        // button then requests a payment id instead of placing the order.
        boolean onlinePayment = steps.get(stepIndex).intValue() == StringRes.STEP_PAYMENT;
        // True when the amount payable online differs from the full price. Only then does the
        // summary block show a separate amount to pay.
        boolean partlyPayable = summary.totalOnlinePayment != summary.totalPrice;
        boolean hasDelivery = !(deliveryCount <= 0 && cashOnDeliveryCount <= 0);
        ((TextView) view.findViewById(ViewIds.REVIEW_NOTE)).setVisibility(View.VISIBLE);
        TextView noteView = (TextView) view.findViewById(ViewIds.REVIEW_NOTE);
        Runnable action;
        if (onlinePayment) {
            noteView.setText(hasDelivery ? StringRes.REVIEW_NOTE_PAY_DELIVERY : StringRes.REVIEW_NOTE_PAY_PICKUP);
            ((Button) confirmDialog.findViewById(ViewIds.NEXT_BUTTON)).setText(StringRes.PAY_NOW);
            action = new Runnable() {
                @Override
                public void run() {
                    submitOrder("getpaymentid");
                }
            };
        } else {
            noteView.setText(hasDelivery ? StringRes.REVIEW_NOTE_DELIVERY : StringRes.REVIEW_NOTE_PICKUP);
            ((Button) confirmDialog.findViewById(ViewIds.NEXT_BUTTON)).setText(StringRes.CONFIRM_ORDER);
            action = new Runnable() {
                @Override
                public void run() {
                    submitOrder(null);
                }
            };
        }
        nextAction = action;
        // A rebate of -1 hides the rebate line, 0 shows the "no rebate" text, and any other value
        // is shown as an amount in the store currency.
        if (summary.rebate != -1.0) {
            ((TextView) view.findViewById(ViewIds.REBATE_TEXT)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(ViewIds.REBATE_TEXT))
                    .setText(summary.rebate == 0.0 ? getString(StringRes.NO_REBATE)
                    : String.format(getString(StringRes.REBATE_FORMAT),
                    store.currency + " " + AppUtils.formatPrice(summary.rebate)));
        } else {
            ((TextView) view.findViewById(ViewIds.REBATE_TEXT)).setVisibility(View.GONE);
        }
        LinearLayout groups = (LinearLayout) view.findViewById(ViewIds.ORDER_GROUPS);
        groups.removeAllViews();
        if (summary.orders.size() > 0) {
            for (int i = 0; i < summary.orders.size(); i++) {
                DeliveryOrder group = summary.orders.get(i);
                // Orders without items are skipped, but numbering still uses the summary index.
                // For example, if order 1 is empty, the next block is titled "#2".
                if (group.items.size() > 0) {
                    // The title is built as "Order #n: method". The done step later splits it on
                    // ":" to keep the method part, so this format has to stay.
                    View groupView = LayoutInflater.from(context).inflate(ViewResIds.LAYOUT_ORDER_GROUP, groups, false);
                    // Any delivery method string not matched below is shown as plain pickup.
                    int methodLabel = StringRes.PICKUP;
                    if (group.deliveryMethod.equals("cashonpickup")) {
                        methodLabel = StringRes.CASH_ON_PICKUP;
                    } else if (group.deliveryMethod.equals("cashondelivery")) {
                        methodLabel = StringRes.CASH_ON_DELIVERY;
                    } else if (group.deliveryMethod.equals("delivery")) {
                        methodLabel = StringRes.DELIVERY;
                    } else if (group.deliveryMethod.equals("cashoncommunitypickup")) {
                        methodLabel = StringRes.CASH_ON_COMMUNITY_PICKUP;
                    }
                    ((TextView) groupView.findViewById(ViewIds.GROUP_TITLE))
                            .setText(getString(StringRes.ORDER) + " #" + (i + 1) + ": " + getString(methodLabel));
                    LinearLayout rows = (LinearLayout) groupView.findViewById(ViewIds.ITEM_LIST);
                    for (Product item : group.items) {
                        View row = LayoutInflater.from(context).inflate(ViewResIds.LAYOUT_ORDER_ROW, rows, false);
                        // Products are looked up in the cached store by id, so that store must
                        // already be cached when the review arrives.
                        StoreProduct product = findProduct(item.productId);
                        int quantity = item.quantity;
                        ((TextView) row.findViewById(ViewIds.ROW_TITLE)).setText(product.name + " x " + quantity);
                        double price = product.normalPrice;
                        double salePrice = product.discountedPrice;
                        // Uses the same price rule as the cart: the discounted price is used only
                        // when it is positive and lower. For example, normal 10 and discounted 8
                        // gives 8, while discounted 0 keeps 10.
                        if (salePrice > 0.0 && salePrice < price) {
                            price = salePrice;
                        }
                        TextView amountView = (TextView) row.findViewById(ViewIds.ROW_AMOUNT);
                        double quantityValue = quantity;
                        amountView.setText(store.currency + " " + AppUtils.formatPrice(quantityValue * price));
                        amountView.setVisibility(View.VISIBLE);
                        TextView unitPriceView = (TextView) row.findViewById(ViewIds.ROW_SUBTITLE);
                        unitPriceView.setTextColor(Color.GRAY);
                        unitPriceView.setText(String.format(getString(StringRes.UNIT_PRICE_FORMAT),
                                store.currency + " " + AppUtils.formatPrice(price)));
                        rows.addView(row);
                        // The points discount is points divided by the store's pointsValue. For
                        // example, 250 points at 100 per unit gives a line of "- 2.50".
                        int points = item.leafPoints;
                        double discount;
                        if (points > 0 && store.pointsValue > 0) {
                            discount = (double) points / store.pointsValue;
                        } else {
                            discount = 0.0;
                        }
                        if (discount > 0.0) {
                            View discountRow = LayoutInflater.from(context)
                                    .inflate(ViewResIds.LAYOUT_ORDER_ROW, rows, false);
                            String discountLabel = getString(StringRes.POINTS_DISCOUNT);
                            if (points > 0) {
                                discountLabel = String.format(getString(StringRes.POINTS_DISCOUNT_FORMAT), "" + points);
                            }
                            ((TextView) discountRow.findViewById(ViewIds.ROW_TITLE)).setText("  +  " + discountLabel);
                            ((TextView) discountRow.findViewById(ViewIds.ROW_AMOUNT)).setVisibility(View.VISIBLE);
                            ((TextView) discountRow.findViewById(ViewIds.ROW_AMOUNT))
                                    .setText("- " + store.currency + " " + AppUtils.formatPrice(discount));
                            discountRow.findViewById(ViewIds.ROW_SUBTITLE).setVisibility(View.GONE);
                            rows.addView(discountRow);
                        }
                        if (item.attributes.size() > 0) {
                            for (PriceEntry chosen : item.attributes) {
                                // Each chosen attribute is matched by its count field against the
                                // product's attributes. Its price is multiplied by the item
                                // quantity: 1.50 for 3 items shows 4.50.
                                PriceEntry attribute = product.getAttribute(chosen.count);
                                View attributeRow = LayoutInflater.from(context)
                                        .inflate(ViewResIds.LAYOUT_ORDER_ROW, rows, false);
                                ((TextView) attributeRow.findViewById(ViewIds.ROW_TITLE))
                                        .setText(" + " + attribute.label + " (" + store.currency + " "
                                        + AppUtils.formatPrice(attribute.amount) + ") x " + quantity);
                                ((TextView) attributeRow.findViewById(ViewIds.ROW_AMOUNT)).setVisibility(View.VISIBLE);
                                ((TextView) attributeRow.findViewById(ViewIds.ROW_AMOUNT))
                                        .setText(store.currency + " " + AppUtils.formatPrice(attribute.amount * quantityValue));
                                attributeRow.findViewById(ViewIds.ROW_SUBTITLE).setVisibility(View.GONE);
                                rows.addView(attributeRow);
                            }
                        }
                    }
                    // The decision is made from the label chosen above, so unknown methods, which
                    // were labelled pickup, get no fee row.
                    boolean isDelivery = methodLabel == StringRes.CASH_ON_DELIVERY || methodLabel == StringRes.DELIVERY;
                    boolean isCommunityPickup = methodLabel == StringRes.CASH_ON_COMMUNITY_PICKUP;
                    if (isDelivery || isCommunityPickup) {
                        View feeRow = LayoutInflater.from(context).inflate(ViewResIds.LAYOUT_ORDER_ROW, rows, false);
                        // The fee is the location cost plus the weight cost, shown as zero when
                        // the whole summary has free delivery. The row reads "free delivery"
                        // whenever the shown fee is zero.
                        double fee = group.deliveryLocationCost + group.deliveryWeightCost;
                        if (summary.freeDelivery) {
                            fee = 0.0;
                        }
                        ((TextView) feeRow.findViewById(ViewIds.ROW_TITLE)).setText("  +  "
                                + getString(!summary.freeDelivery && fee != 0.0 ? StringRes.DELIVERY_FEE
                                : StringRes.FREE_DELIVERY));
                        ((TextView) feeRow.findViewById(ViewIds.ROW_AMOUNT)).setVisibility(View.VISIBLE);
                        ((TextView) feeRow.findViewById(ViewIds.ROW_AMOUNT))
                                .setText(store.currency + " " + AppUtils.formatPrice(fee));
                        feeRow.findViewById(ViewIds.ROW_SUBTITLE).setVisibility(View.GONE);
                        rows.addView(feeRow);
                    }
                    // A single order shows "Total", several orders show "Subtotal". Group totals
                    // come from the server, not from the rows drawn above.
                    String groupTotal = getString(summary.orders.size() > 1 ? StringRes.SUBTOTAL : StringRes.TOTAL)
                            + ": " + store.currency + " " + AppUtils.formatPrice(group.totalPrice);
                    ((TextView) groupView.findViewById(ViewIds.TOTAL_TEXT)).setText(groupTotal);
                    groupView.findViewById(ViewIds.PAYABLE_TEXT).setVisibility(View.GONE);
                    if (isDelivery) {
                        // Delivery details use the address from the address step and the chosen
                        // arrival label, or "not specified" when the option id is 0 or less.
                        groupView.findViewById(ViewIds.DELIVERY_INFO).setVisibility(View.VISIBLE);
                        ((TextView) groupView.findViewById(ViewIds.DELIVERY_ADDRESS)).setText(store.customerAddress.toString());
                        ((TextView) groupView.findViewById(ViewIds.DELIVERY_TIME))
                                .setText(deliveryArrivalOptionId <= 0 ? getString(StringRes.NOT_SPECIFIED)
                                : deliveryOptionLabel);
                    } else {
                        groupView.findViewById(ViewIds.DELIVERY_INFO).setVisibility(View.GONE);
                    }
                    // Pickup details appear only for plain pickup and cash on pickup groups. A
                    // null pickupTime shows "not specified".
                    if (methodLabel != StringRes.PICKUP && methodLabel != StringRes.CASH_ON_PICKUP) {
                        groupView.findViewById(ViewIds.PICKUP_INFO).setVisibility(View.GONE);
                    } else {
                        groupView.findViewById(ViewIds.PICKUP_INFO).setVisibility(View.VISIBLE);
                        TextView pickupView = (TextView) groupView.findViewById(ViewIds.PICKUP_TIME);
                        Calendar time = pickupTime;
                        pickupView.setText(time != null ? AppUtils.dateTimeShort.format(time.getTime())
                                : getString(StringRes.NOT_SPECIFIED));
                    }
                    // Community pickup details show the company picked in the community step and
                    // its arrival label, or "not specified" when no option id is set.
                    View communityView = groupView.findViewById(ViewIds.COMMUNITY_PICKUP_INFO);
                    if (isCommunityPickup) {
                        communityView.setVisibility(View.VISIBLE);
                        ((TextView) groupView.findViewById(ViewIds.COMMUNITY_PICKUP_COMPANY))
                                .setText(communityPickupCompanyName);
                        ((TextView) groupView.findViewById(ViewIds.COMMUNITY_PICKUP_TIME))
                                .setText(communityPickupArrivalOptionId <= 0 ? getString(StringRes.NOT_SPECIFIED)
                                : communityPickupOptionLabel);
                    } else {
                        communityView.setVisibility(View.GONE);
                    }
                    groups.addView(groupView);
                }
            }
        }
        // A separate summary block with the grand total is added only for several orders. It shows
        // the online amount only on a payment step when that amount differs from the total.
        if (summary.orders.size() > 1) {
            View summaryView = LayoutInflater.from(context).inflate(ViewResIds.LAYOUT_ORDER_GROUP, groups, false);
            ((TextView) summaryView.findViewById(ViewIds.GROUP_TITLE)).setText(StringRes.SUMMARY);
            TextView totalView = (TextView) summaryView.findViewById(ViewIds.TOTAL_TEXT);
            totalView.setText(getString(StringRes.TOTAL) + ": " + store.currency + " "
                    + AppUtils.formatPrice(summary.totalPrice));
            totalView.setTextSize(18.0F);
            if (onlinePayment && partlyPayable) {
                TextView payableView = (TextView) summaryView.findViewById(ViewIds.PAYABLE_TEXT);
                payableView.setVisibility(View.VISIBLE);
                String amount = getString(StringRes.AMOUNT_TO_PAY) + ": " + store.currency + " "
                        + AppUtils.formatPrice(summary.totalOnlinePayment);
                // The amount line is highlighted through spans found by its text, so it has to
                // appear in the view's text exactly as built.
                payableView.setText(getString(StringRes.PAYMENT_NOTE) + "\n\n" + amount);
                UiHelper.setBoldSpan(payableView, amount);
                UiHelper.setRelativeSizeSpan(payableView, amount, 1.15F);
                UiHelper.setForegroundColorSpan(payableView, amount, context.getResources().getColor(AppColors.PRIMARY));
            } else {
                summaryView.findViewById(ViewIds.PAYABLE_TEXT).setVisibility(View.GONE);
            }
            summaryView.findViewById(ViewIds.PICKUP_INFO).setVisibility(View.GONE);
            summaryView.findViewById(ViewIds.COMMUNITY_PICKUP_INFO).setVisibility(View.GONE);
            summaryView.findViewById(ViewIds.DELIVERY_INFO).setVisibility(View.GONE);
            groups.addView(summaryView);
        }
        String currentRemark = remark;
        // The remark section is hidden for a null or empty remark.
        if (currentRemark != null && currentRemark.length() > 0) {
            view.findViewById(ViewIds.REMARK_SECTION).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(ViewIds.REMARK_TEXT)).setText(remark);
        } else {
            view.findViewById(ViewIds.REMARK_SECTION).setVisibility(View.GONE);
        }
        content.addView(view);
    }

    /**
     * Opens the authenticated payment page for the current payment id. The first callback marks
     * the order paid and places it. When the second callback runs while nothing is marked paid
     * yet, it asks the server whether the payment arrived.
     */
    public final void startPayment() {
        String path = "payment-prepare.php?type=onlineorder&storeid=" + store.id + "&paymentid="
                + AppUtils.urlEncode("" + paymentId) + "&inapp=1";
        String url = AppUtils.buildAuthUrl(context, path);
        Runnable onPaid = new Runnable() {
            @Override
            public void run() {
                paid = true;
                submitOrder(null);
            }
        };
        AppUtils.openPaymentPage(getOwnerActivity(), url, onPaid, new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    ((BaseActivity) CartDialog.this.getOwnerActivity()).__showLoadingIndicator(false);
                    String params = "storeid=" + store.id + "&paymentid=" + paymentId;
                    SyncApi.requestAsync(context, "store/check-payment.php", params, new SyncApi.ResponseListener() {
                        @Override
                        public void onResponse(SyncApi.ApiResponse response) {
                            ((BaseActivity) CartDialog.this.getOwnerActivity()).__hideLoadingIndicator();
                            // The order is placed only when the server confirms the payment;
                            // otherwise a notice says no payment was received and the review stays
                            // open.
                            if (response.isSuccess() && response.json.optBoolean("paid", false)) {
                                paid = true;
                                submitOrder(null);
                            } else {
                                UiHelper.showMessageBoxRes(context, StringRes.NOTICE, StringRes.PAYMENT_NOT_RECEIVED, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows one store's cart. When the store is cached with all its products, the cart is drawn
     * from the local cart row and the counters, total and cartItems are rebuilt. Otherwise the
     * store is fetched from the server and this method runs again once it is cached.
     */
    public final void showStore(int storeId) {
        if (stores == null) {
            stores = new LinkedHashMap<>();
        }
        StoreActivity2 storeDialog = StoreActivity2.current;
        boolean viewingThisStore;
        if (storeDialog != null) {
            Store shown = storeDialog.store;
            if (shown != null && shown.loadedAllProducts) {
                // Caches the store open on the store page under that store's own id, which may
                // differ from storeId. This only happens when storeId is not cached yet and
                // keepCurrentStore was not cleared.
                if (keepCurrentStore && !stores.containsKey(storeId)) {
                    stores.put(StoreActivity2.current.store.id, StoreActivity2.current.store);
                }
                // When the cart belongs to the store already on screen, the menu offers no "view
                // store" entry.
                viewingThisStore = StoreActivity2.current.store.id == storeId;
            } else {
                viewingThisStore = false;
            }
        } else {
            viewingThisStore = false;
        }
        keepCurrentStore = true;
        // A cached store without all products is not enough to price the cart, so that case falls
        // through to the server fetch below.
        if (stores.containsKey(storeId) && stores.get(storeId).loadedAllProducts) {
            store = stores.get(storeId);
            String items = AppDatabase.getInstance(this.context).queryFirstString("SELECT items FROM cart WHERE storeid = " + store.id);
            // A store with no cart items shows a toast and goes back to the cart list.
            if (items.length() == 0) {
                AppUtils.showToastFromResource(this.context, StringRes.CART_EMPTY);
                showCartList();
                return;
            }
            setContentView(ViewResIds.LAYOUT_CART);
            show();
            // Every value derived from the items is reset here, because the loop below rebuilds
            // all of them from scratch on each redraw.
            total = 0.0;
            quantityLimited = false;
            cashOnDeliveryCount = 0;
            cashOnPickupCount = 0;
            communityPickupCount = 0;
            pickupCount = 0;
            deliveryCount = 0;
            minimumLeadMinutes = -1;
            orderSent = false;
            LinearLayout itemList = (LinearLayout) findViewById(ViewIds.ITEM_LIST);
            itemList.removeAllViews();
            LinearLayout header = (LinearLayout) findViewById(ViewIds.CART_HEADER);
            header.removeAllViews();
            cartItems = new JSONArray();
            remark = AppDatabase.getInstance(this.context).queryFirstString("SELECT remark FROM cart WHERE storeid = " + store.id);
            try {
                JSONArray array = new JSONArray(items);
                if (array.length() > 0) {
                    // Header with the user's name, id and email, a menu button, and then the
                    // column titles row.
                    if (header.getChildCount() == 0) {
                        ImageViewHolder userRow = new ImageViewHolder(this.context, header);
                        userRow.setTexts(AppSettings.userName + " (" + AppSettings.userId + ")", AppSettings.email, null);
                        TextView titleView = userRow.holder.title;
                        Resources resources = this.context.getResources();
                        int headerTextColor = AppColors.HEADER_TEXT;
                        titleView.setTextColor(resources.getColor(headerTextColor));
                        userRow.holder.subtitle.setTextColor(this.context.getResources().getColor(headerTextColor));
                        userRow.getThumbView().setupProfilePhoto(AppSettings.userId);
                        userRow.getFullView().setupResourcePhoto(DrawableResIds.MENU);
                        int padding = UiHelper.dpToPx(this.context, 9);
                        userRow.getFullView().setPadding(padding, padding, padding, padding);
                        ImageView menuButton = userRow.getFullView();
                        final boolean onStorePage = viewingThisStore;
                        menuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                // The second label is null when this store is already on screen.
                                // The two actions open profile editing, or close this dialog and
                                // open the store page.
                                String[] labels = {getString(StringRes.EDIT_PROFILE),
                                        !onStorePage ? getString(StringRes.VIEW_STORE) : null};
                                Runnable[] actions = {new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(context, EditPersonalInfoActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        context.startActivity(intent);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        CartDialog.this.dismiss();
                                        AppUtils.openStore(context, store.id, 0, false);
                                    }
                                }};
                                int[] icons = {DrawableResIds.ICON_PROFILE, DrawableResIds.ICON_STORE};
                                ContactDialogs.showOptionsDialogWithIcons(CartDialog.this.getOwnerActivity(),
                                        getString(StringRes.OPTIONS), labels, actions, icons);
                            }
                        });
                        userRow.setHeader(true);
                        View userView = userRow.getView();
                        userView.setBackgroundColor(this.context.getResources().getColor(AppColors.PRIMARY));
                        header.addView(userView);
                        View columns = LayoutInflater.from(this.context).inflate(ViewResIds.LAYOUT_CART_ITEM, itemList, false);
                        ((TextView) columns.findViewById(ViewIds.ITEM_NAME)).setText(getString(StringRes.ITEM));
                        ((TextView) columns.findViewById(ViewIds.ITEM_QUANTITY)).setText(getString(StringRes.QUANTITY));
                        ((TextView) columns.findViewById(ViewIds.TOTAL_TEXT))
                                .setText(getString(StringRes.SUBTOTAL) + " (" + store.currency + ")");
                        columns.findViewById(ViewIds.ITEM_PRICE_NOTE).setVisibility(View.GONE);
                        columns.findViewById(ViewIds.PHOTO).setVisibility(View.GONE);
                        columns.findViewById(ViewIds.REMOVE_BUTTON).setVisibility(View.INVISIBLE);
                        columns.findViewById(ViewIds.ITEM_EXTRAS).setVisibility(View.GONE);
                        columns.findViewById(ViewIds.DIVIDER).getLayoutParams().height = UiHelper.dpToPx(this.context, 3);
                        header.addView(columns);
                    }
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject item = array.getJSONObject(i);
                            int productId = item.getInt("productid");
                            // When the product is not in the cached store, the lines below throw.
                            // The catch at the end of the loop skips that item, so it is neither
                            // shown, counted nor sent.
                            StoreProduct product = findProduct(productId);
                            int leadMinutes = product.preparationMinutes;
                            // minimumLeadMinutes keeps the largest preparation time. Items skipped
                            // later for allowOrder still count here.
                            if (leadMinutes >= 0) {
                                minimumLeadMinutes = Math.max(minimumLeadMinutes, leadMinutes);
                            }
                            double price = product.normalPrice;
                            double salePrice = product.discountedPrice;
                            // A normal price of zero or less makes the item free. Otherwise the
                            // discounted price replaces it only when positive and lower, so 12
                            // with 9 gives 9 and 12 with 15 gives 12.
                            if (price > 0.0) {
                                if (salePrice > 0.0 && salePrice < price) {
                                    price = salePrice;
                                }
                            } else {
                                price = 0.0;
                            }
                            // Items that can't be ordered are dropped before they reach the total,
                            // the view, the counters or cartItems.
                            if (!product.allowOrder) {
                                continue;
                            }
                            int quantity = item.getInt("quantity");
                            double quantityValue = quantity;
                            // lineTotal is only quantity times unit price, and is what the row
                            // shows. total also gets attributes and points. For example, 2 × 8 =
                            // 16, plus a 1.50 attribute × 2 = 3, minus 200 points at 100 = 2,
                            // gives 17.
                            double lineTotal = quantityValue * price;
                            total += lineTotal;
                            ArrayList<PriceEntry> selected = new ArrayList<>();
                            ArrayList<PriceEntry> attributes = product.attributes;
                            JSONArray attributeIds = item.optJSONArray("attributes");
                            if (attributeIds.length() > 0) {
                                for (int a = 0; a < attributeIds.length(); a++) {
                                    int attributeId = attributeIds.getInt(a);
                                    // Every product attribute whose count equals a chosen id is
                                    // added. If the chosen list repeats an id, that attribute is
                                    // charged and listed again.
                                    for (int b = 0; b < attributes.size(); b++) {
                                        PriceEntry attribute = attributes.get(b);
                                        if (attribute.count == attributeId) {
                                            double attributePrice = attribute.amount;
                                            total += attributePrice * quantityValue;
                                            selected.add(attribute);
                                        }
                                    }
                                }
                            }
                            String photoUrl;
                            if (product.photos.size() > 0) {
                                photoUrl = product.photos.get(0);
                            } else {
                                photoUrl = "";
                            }
                            int points = item.optInt("leafpoints", 0);
                            View view = LayoutInflater.from(this.context).inflate(ViewResIds.LAYOUT_CART_ITEM, itemList, false);
                            String name = product.name;
                            // Names longer than 70 characters are cut to 70 and followed by "..".
                            if (name.length() > 70) {
                                name = name.substring(0, 70) + "..";
                            }
                            ((TextView) view.findViewById(ViewIds.ITEM_NAME)).setText(name);
                            ((TextView) view.findViewById(ViewIds.ITEM_QUANTITY)).setText("" + quantity);
                            ((TextView) view.findViewById(ViewIds.TOTAL_TEXT)).setText(AppUtils.formatPrice(lineTotal));
                            String priceNote = String.format(getString(StringRes.UNIT_PRICE_FORMAT),
                                    store.currency + " " + AppUtils.formatPrice(price));
                            StoreProduct limitProduct = findProduct(productId);
                            String limitNote;
                            if (limitProduct != null) {
                                // Only a positive maxOrder limits quantity. When it is exceeded,
                                // the unit price note is replaced by a red limit note and checkout
                                // is blocked through quantityLimited.
                                int maxQuantity = limitProduct.maxOrder > 0 ? limitProduct.maxOrder : -1;
                                if (maxQuantity >= 0 && quantity > maxQuantity) {
                                    limitNote = String.format(getString(StringRes.MAX_QUANTITY_FORMAT),
                                            "" + maxQuantity);
                                    quantityLimited = true;
                                    priceNote = limitNote;
                                } else {
                                    limitNote = null;
                                }
                            } else {
                                limitNote = null;
                            }
                            TextView priceView = (TextView) view.findViewById(ViewIds.ITEM_PRICE_NOTE);
                            priceView.setText(priceNote);
                            if (limitNote != null) {
                                UiHelper.setForegroundColorSpan(priceView, limitNote, Color.RED);
                            }
                            if (photoUrl != null && photoUrl.length() != 0) {
                                MyImageView photoView = (MyImageView) view.findViewById(ViewIds.PHOTO);
                                int size = UiHelper.dpToPx(this.context, 45);
                                // The photo is loaded with the "sprod-" prefix. A tap opens the
                                // full photo only if the cache directory has a file named with
                                // that prefix plus the URL's MD5 hash; otherwise the tap does
                                // nothing.
                                photoView.setUrlWithSize(photoUrl, 0, "sprod-", size, size);
                                final String imageUrl = photoUrl;
                                photoView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View clicked) {
                                        String hash = AppUtils.md5(imageUrl);
                                        File file = new File(context.getCacheDir(), "sprod-" + hash);
                                        if (file.exists()) {
                                            AppUtils.viewPhoto(context, imageUrl, file);
                                        }
                                    }
                                });
                            } else {
                                view.findViewById(ViewIds.PHOTO).setVisibility(View.GONE);
                            }
                            View removeButton = view.findViewById(ViewIds.REMOVE_BUTTON);
                            final int index = i;
                            removeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View clicked) {
                                    // Passes the item's position in the stored array and its
                                    // current quantity, then redraws the whole cart from the
                                    // database.
                                    AppDatabase.reduceCartItemQuantity(context, store.id, productId, index, quantity);
                                    showStore(store.id);
                                }
                            });
                            LinearLayout extras = (LinearLayout) view.findViewById(ViewIds.ITEM_EXTRAS);
                            extras.setVisibility(View.VISIBLE);
                            extras.removeAllViews();
                            if (selected.size() > 0) {
                                for (int a = 0; a < selected.size(); a++) {
                                    PriceEntry attribute = selected.get(a);
                                    View extraRow = LayoutInflater.from(this.context)
                                            .inflate(ViewResIds.LAYOUT_CART_EXTRA, extras, false);
                                    ((TextView) extraRow.findViewById(ViewIds.EXTRA_AMOUNT))
                                            .setText("  " + AppUtils.formatPrice(attribute.amount * quantityValue));
                                    ((TextView) extraRow.findViewById(ViewIds.EXTRA_LABEL))
                                            .setText("+  " + attribute.label + " (" + store.currency + " "
                                            + AppUtils.formatPrice(attribute.amount) + ")");
                                    extras.addView(extraRow);
                                }
                            }
                            // Points reduce the total only when the store gives points a positive
                            // value. With pointsValue 0 the points are ignored here.
                            if (points > 0) {
                                int pointsPerUnit = store.pointsValue;
                                if (pointsPerUnit > 0) {
                                    View extraRow = LayoutInflater.from(this.context)
                                            .inflate(ViewResIds.LAYOUT_CART_EXTRA, extras, false);
                                    TextView amountView = (TextView) extraRow.findViewById(ViewIds.EXTRA_AMOUNT);
                                    double discount = (double) points / pointsPerUnit;
                                    amountView.setText("- " + AppUtils.formatPrice(discount));
                                    ((TextView) extraRow.findViewById(ViewIds.EXTRA_LABEL))
                                            .setText("-  " + points + " Acorn Points");
                                    extras.addView(extraRow);
                                    total -= discount;
                                }
                            }
                            String deliveryMethod = item.optString("deliverymethod");
                            // The label defaults to plain pickup. An unknown method string is
                            // shown as pickup but is not counted in any counter.
                            int methodLabel = StringRes.PICKUP;
                            if (deliveryMethod.equals("pickup")) {
                                pickupCount++;
                            } else if (deliveryMethod.equals("cashondelivery")) {
                                cashOnDeliveryCount++;
                                methodLabel = StringRes.CASH_ON_DELIVERY;
                            } else if (deliveryMethod.equals("cashonpickup")) {
                                cashOnPickupCount++;
                                methodLabel = StringRes.CASH_ON_PICKUP;
                            } else if (deliveryMethod.equals("cashoncommunitypickup")) {
                                communityPickupCount++;
                                methodLabel = StringRes.CASH_ON_COMMUNITY_PICKUP;
                            } else if (deliveryMethod.equals("delivery")) {
                                deliveryCount++;
                                methodLabel = StringRes.DELIVERY;
                            }
                            View methodRow = LayoutInflater.from(this.context)
                                    .inflate(ViewResIds.LAYOUT_CART_EXTRA, extras, false);
                            ((TextView) methodRow.findViewById(ViewIds.EXTRA_AMOUNT)).setText("");
                            ((TextView) methodRow.findViewById(ViewIds.EXTRA_LABEL)).setText(methodLabel);
                            extras.addView(methodRow);
                            itemList.addView(view);
                            // The item goes into cartItems only after it was fully drawn. Any
                            // exception above leaves it out of the request as well.
                            cartItems.put(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    findViewById(ViewIds.REMARK_BUTTON).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            UiHelper.showTextInputDialog(context, getString(StringRes.REMARK), null, remark,
                                    context.getString(android.R.string.ok), context.getString(android.R.string.cancel),
                                    new UiHelper.OnTextEnteredListener() {
                                @Override
                                public void onTextEntered(String text) {
                                    // The remark is stored both here and in the database, so the
                                    // next redraw and submitOrder see the same text.
                                    remark = text;
                                    AppDatabase.updateCartRemark(context, store.id, text);
                                }
                            }, null);
                        }
                    });
                    ((TextView) findViewById(ViewIds.CART_TOTAL))
                            .setText(getString(StringRes.TOTAL_AMOUNT) + ": " + store.currency + " "
                            + AppUtils.formatPrice(total));
                    findViewById(ViewIds.CHECKOUT_BUTTON).setEnabled(true);
                    findViewById(ViewIds.CHECKOUT_BUTTON).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // Checks run in order: quantity limits, then opening hours unless the
                            // store accepts orders while closed, then the mixed methods warning.
                            if (quantityLimited) {
                                UiHelper.showMessageBoxRes(context, StringRes.NOTICE, StringRes.QUANTITY_EXCEEDED, null);
                                return;
                            }
                            if (!store.allowOrderWhenClosed && !store.isOpenAt(Calendar.getInstance())) {
                                UiHelper.showMessageBoxRes(context, StringRes.NOTICE, StringRes.STORE_CLOSED, null);
                                return;
                            }
                            // the cart mixes more than one delivery method
                            if (!warningAccepted && (pickupCount > 0 && (deliveryCount > 0
                                    || cashOnDeliveryCount > 0 || cashOnPickupCount > 0 || communityPickupCount > 0)
                                    || cashOnDeliveryCount > 0 && (deliveryCount > 0 || pickupCount > 0
                                    || cashOnPickupCount > 0 || communityPickupCount > 0) || deliveryCount > 0
                                    && (cashOnDeliveryCount > 0 || pickupCount > 0 || cashOnPickupCount > 0
                                    || communityPickupCount > 0) || cashOnPickupCount > 0 && (cashOnDeliveryCount
                                    > 0 || pickupCount > 0 || deliveryCount > 0
                                    || communityPickupCount > 0) || communityPickupCount > 0 && (cashOnDeliveryCount
                                    > 0 || pickupCount > 0 || deliveryCount > 0
                                    || cashOnPickupCount > 0))) {
                                // The warning appears when at least two counters are non-zero, for
                                // example one pickup item and two delivery items. Accepting it
                                // starts checkout and keeps it from showing again.
                                UiHelper.showMessageBoxRes(context, StringRes.ORDER, StringRes.MULTIPLE_METHODS_WARNING,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        warningAccepted = true;
                                        startCheckout();
                                    }
                                });
                                return;
                            }
                            startCheckout();
                        }
                    });
                    // The cart was drawn, so the return skips the empty cart handling below.
                    return;
                }
                AppUtils.showToastFromResource(this.context, StringRes.CART_EMPTY);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // An empty array or a parse failure goes back to the cart list, but only if the dialog
            // is still showing.
            if (isShowing()) {
                showCartList();
            }
            return;
        }
        // Fetch path: shows the list layout with a loading status until the store arrives.
        setContentView(ViewResIds.LAYOUT_CART_LIST);
        ((TextView) findViewById(ViewIds.TITLE)).setText(StringRes.MY_CARTS);
        show();
        LinearLayout container = (LinearLayout) findViewById(ViewIds.LIST_CONTAINER);
        container.removeAllViews();
        StatusView loading = new StatusView(this.context, container);
        loading.show();
        String params = "storeid=" + storeId;
        SyncApi.requestAsync(this.context, "store/get-stores.php", params, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // Responses are ignored once the context is gone, or when another store's cart was
                // opened in the meantime. With no store open, the response is used.
                if (context == null) {
                    return;
                }
                if (store != null && storeId != store.id) {
                    return;
                }
                if (response.isSuccess()) {
                    try {
                        JSONArray storeArray = response.json.getJSONArray("store");
                        // -9999 marks a response without a points balance; any other value updates
                        // the saved balance.
                        int points = response.json.optInt("myleafpoints", -9999);
                        if (points != -9999) {
                            AppSettings.leafPoints = points;
                            AppDatabase.updateSetting(context, "leafpoints", "" + AppSettings.leafPoints);
                        }
                        for (int i = 0; i < storeArray.length(); i++) {
                            JSONObject storeJson = storeArray.getJSONObject(i);
                            if (storeId == storeJson.getInt("id")) {
                                // Only the store matching storeId is cached. The call again draws
                                // the cart when the parsed store reports all products loaded, and
                                // fetches again otherwise.
                                stores.put(storeId, Store.fromJson(storeJson));
                                showStore(storeId);
                                return;
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // When the response has no matching store or can't be parsed, the cart list is
                    // shown.
                    showCartList();
                } else {
                    response.showToastError(context);
                    // On a failed request the status view offers a retry that repeats the whole
                    // showStore call for the same id.
                    loading.showRetry(new Runnable() {
                        @Override
                        public void run() {
                            showStore(storeId);
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the open store and lists every cart row that has items and a store name, with the
     * summed quantity. Tapping a row opens that store's cart. With no usable cart, or when the
     * query fails, it shows a toast and closes the dialog.
     */
    public final void showCartList() {
        store = null;
        setContentView(ViewResIds.LAYOUT_CART_LIST);
        show();
        LinearLayout container = (LinearLayout) findViewById(ViewIds.LIST_CONTAINER);
        container.removeAllViews();
        ((TextView) findViewById(ViewIds.TITLE)).setText(StringRes.MY_CARTS);
        boolean empty = true;
        try {
            BaseDatabase database = AppDatabase.getInstance(context);
            boolean noCarts;
            try {
                database.beginTransaction(false);
                Cursor cursor = database.query("SELECT * FROM cart WHERE items <> '' AND items <> '[]' AND storename <> ''");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // noCarts turns false only when a row is actually added. A row whose items
                    // can't be parsed or are empty doesn't count.
                    noCarts = true;
                    while (!cursor.isAfterLast()) {
                        try {
                            String storeName = cursor.getString(cursor.getColumnIndex("storename"));
                            String storePhotoUrl = cursor.getString(cursor.getColumnIndex("storephotourl"));
                            int storeId = cursor.getInt(cursor.getColumnIndex("storeid"));
                            String items = cursor.getString(cursor.getColumnIndex("items"));
                            JSONArray array = new JSONArray(items);
                            if (array.length() != 0) {
                                int count = 0;
                                for (int i = 0; i < array.length(); i++) {
                                    // The count is the sum of quantities, not of lines: items with
                                    // quantities 2 and 3 show 5.
                                    count += array.getJSONObject(i).getInt("quantity");
                                }
                                ImageViewHolder row = new ImageViewHolder(context, container);
                                row.setTexts(storeName, String.format(getString(StringRes.ITEM_COUNT_FORMAT), "" + count), null);
                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View clicked) {
                                        showStore(storeId);
                                    }
                                });
                                if (storePhotoUrl != null && storePhotoUrl.length() > 0) {
                                    row.getThumbView().setUrlWhenMeasured(storePhotoUrl, DrawableResIds.STORE_PLACEHOLDER, "store-");
                                } else {
                                    row.getThumbView().setupResourcePhoto(DrawableResIds.STORE_PLACEHOLDER);
                                }
                                container.addView(row.getView());
                                noCarts = false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        cursor.moveToNext();
                    }
                } else {
                    noCarts = true;
                }
                cursor.close();
                // The transaction is always ended in the finally block. It is marked successful
                // only when the query and the cursor loop finished without an exception.
                database.markTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            empty = noCarts;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (empty) {
            AppUtils.showToastFromResource(context, StringRes.CART_EMPTY);
            if (isShowing()) {
                dismiss();
            }
        }
    }

    /**
     * Closing the cart also closes any open checkout dialog, so no checkout stays on screen alone.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Dialog dialog = confirmDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds a new checkout dialog from the counters of the last showStore. Address, community
     * pickup and pickup time steps are added only when items need them and the store has zones,
     * companies or opening hours. For example, delivery plus cash on pickup items, with zones,
     * hours and online payment, give address, pickup time, payment and done.
     */
    public final void startCheckout() {
        if (store == null) {
            return;
        }
        Dialog dialog = confirmDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        confirmDialog = new Dialog(context);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(true);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(ViewResIds.LAYOUT_CHECKOUT);
        steps = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        if (cashOnDeliveryCount > 0 || deliveryCount > 0) {
            ArrayList<DeliveryZone> zones = store.deliveryLocations;
            if (zones != null && zones.size() > 0) {
                steps.add(Integer.valueOf(StringRes.STEP_DELIVERY_ADDRESS));
                icons.add(Integer.valueOf(DrawableResIds.ICON_DELIVERY));
            }
        }
        if (communityPickupCount > 0) {
            ArrayList<Company> companies = store.communityPickupLocations;
            if (companies != null && companies.size() > 0) {
                steps.add(Integer.valueOf(StringRes.STEP_COMMUNITY_PICKUP));
                icons.add(Integer.valueOf(DrawableResIds.ICON_COMMUNITY));
            }
        }
        if (cashOnPickupCount > 0 || pickupCount > 0) {
            JSONArray hours = store.openingHours;
            if (hours != null && hours.length() > 0) {
                steps.add(Integer.valueOf(StringRes.STEP_PICKUP_TIME));
                icons.add(Integer.valueOf(DrawableResIds.ICON_CLOCK));
            }
        }
        int reviewIcon;
        // The payment step needs online payment and at least one item with plain delivery or plain
        // pickup; cash-only carts get the review step.
        if (store.acceptOnlinePayment && (deliveryCount > 0 || pickupCount > 0)) {
            steps.add(Integer.valueOf(StringRes.STEP_PAYMENT));
            reviewIcon = DrawableResIds.ICON_PAYMENT;
        } else {
            steps.add(Integer.valueOf(StringRes.STEP_REVIEW));
            reviewIcon = DrawableResIds.ICON_REVIEW;
        }
        icons.add(Integer.valueOf(reviewIcon));
        steps.add(Integer.valueOf(StringRes.STEP_DONE));
        icons.add(Integer.valueOf(DrawableResIds.ICON_DONE));
        LinearLayout stepBar = (LinearLayout) confirmDialog.findViewById(ViewIds.STEP_BAR);
        stepBar.setWeightSum(steps.size() - 1);
        stepBar.removeAllViews();
        for (int i = 0; i < steps.size(); i++) {
            int label = steps.get(i).intValue();
            int iconSize = UiHelper.dpToPx(context, 25);
            View view = LayoutInflater.from(context).inflate(ViewResIds.LAYOUT_CHECKOUT_STEP, stepBar, false);
            ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 1.0F;
            MyImageView icon = (MyImageView) view.findViewById(ViewIds.PHOTO);
            icon.setResourceSource(icons.get(i), iconSize, iconSize);
            TextView labelView = (TextView) view.findViewById(ViewIds.ROW_TITLE);
            labelView.setText(label);
            UiHelper.whenViewLaidOut(context, labelView, new UiHelper.OnViewReadyListener() {
                @Override
                public void onViewReady(View laidOut) {
                    // keep the icon centred above a label wider than its minimum width
                    int extra = laidOut.getWidth() - ((TextView) laidOut).getMinWidth();
                    if (extra > 0) {
                        ((RelativeLayout.LayoutParams) icon.getLayoutParams()).leftMargin += extra / 2;
                    }
                }
            });
            stepBar.addView(view);
        }
        confirmDialog.findViewById(ViewIds.NEXT_BUTTON).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The button is disabled for half a second so a quick second tap cannot run the
                // step action twice.
                button.setEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            button.setEnabled(true);
                        } catch (Exception ex) {}
                    }
                }, 500L);
                if (nextAction == null) {
                    nextStep();
                } else {
                    nextAction.run();
                }
            }
        });
        // After the order was sent, closing checkout redraws the cart list, since this store's
        // cart is gone.
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissed) {
                if (orderSent) {
                    showCartList();
                }
            }
        });
        confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                    return true;
                }
                return false;
            }
        });
        // Every choice from an earlier checkout is reset. Clearing orderDocuments also lets goBack
        // step backwards again.
        pickupTime = null;
        selectedArea = null;
        deliveryArrivalOptionId = -1;
        deliveryOptionLabel = null;
        communityPickupArrivalOptionId = -1;
        communityPickupOptionLabel = null;
        communityPickupCompanyId = 0;
        communityPickupCompanyName = null;
        orderDocuments = null;
        paid = false;
        paymentId = 0;
        confirmDialog.show();
        UiHelper.setDialogFullWidth(confirmDialog);
        UiHelper.setTransparentBackground(confirmDialog);
        stepIndex = -1;
        nextStep();
    }

    /**
     * Advances to the next step and draws it. It dismisses checkout when it passes the last step,
     * colours the step bar up to the current index, and replaces the content with that step's
     * form. Each form branch sets nextAction, which decides when the Next button moves on.
     */
    public final void nextStep() {
        if (store == null) {
            return;
        }
        // With steps [review, done], a call at index 1 makes it 2, which is past the end, so
        // checkout closes.
        if (++stepIndex >= steps.size()) {
            confirmDialog.dismiss();
            return;
        }
        ((Button) confirmDialog.findViewById(ViewIds.NEXT_BUTTON)).setText(StringRes.NEXT);
        LinearLayout stepBar = (LinearLayout) confirmDialog.findViewById(ViewIds.STEP_BAR);
        for (int i = 0; i < steps.size(); i++) {
            MyImageView icon = (MyImageView) stepBar.getChildAt(i).findViewById(ViewIds.PHOTO);
            icon.colorFilterColor = stepIndex >= i ? this.context.getResources().getColor(AppColors.PRIMARY) : Color.LTGRAY;
            icon.keepOriginalColors = false;
            icon.applyTint();
            ((TextView) stepBar.getChildAt(i).findViewById(ViewIds.ROW_TITLE))
                    .setTextColor(stepIndex >= i ? Color.BLACK : Color.GRAY);
        }
        LinearLayout content = (LinearLayout) confirmDialog.findViewById(ViewIds.STEP_CONTENT);
        int step = steps.get(stepIndex).intValue();
        // the last step reuses the review shown before it
        if (step != StringRes.STEP_DONE) {
            content.removeAllViews();
        }
        if (step == StringRes.STEP_DELIVERY_ADDRESS) {
            View form = LayoutInflater.from(this.context).inflate(ViewResIds.LAYOUT_DELIVERY_ADDRESS, content, false);
            Spinner stateSpinner = (Spinner) form.findViewById(ViewIds.STATE_SPINNER);
            Spinner citySpinner = (Spinner) form.findViewById(ViewIds.CITY_SPINNER);
            Spinner areaSpinner = (Spinner) form.findViewById(ViewIds.AREA_SPINNER);
            CustomerAddress address = store.customerAddress;
            String street;
            String city;
            String state;
            String area;
            String phone;
            String name;
            // A saved address for this store is filled in first; otherwise the form starts from
            // the user's profile.
            if (address != null) {
                state = address.state;
                city = address.city;
                area = address.area;
                name = address.name;
                phone = address.phone;
                street = address.street;
            } else {
                state = AddressDatabase.getStateName(this.context, AppSettings.stateId);
                city = AddressDatabase.getCityName(this.context, AppSettings.cityId);
                // The profile and the address database hold no area below the city.
                area = "";
                name = AppSettings.userName;
                phone = AppSettings.phoneNumber;
                street = AppSettings.address1;
            }
            // The picker fills the state, city and area spinners from the store's delivery zones.
            // The callback stores the zone and shows the text field for a typed area only when the
            // area spinner has a tag and its last entry is selected.
            DeliveryAreaPicker.setup(this.context, store.deliveryLocations, state, city, area, stateSpinner, citySpinner,
                    areaSpinner, new DeliveryAreaPicker.OnZoneSelectedListener() {
                @Override
                public void onZoneSelected(DeliveryZone zone) {
                    selectedArea = zone;
                    Spinner spinner = (Spinner) form.findViewById(ViewIds.AREA_SPINNER);
                    // the last tagged entry lets the user type the area
                    boolean customArea = !(spinner.getTag() == null
                            || spinner.getSelectedItemPosition() != spinner.getAdapter().getCount() - 1);
                    form.findViewById(ViewIds.AREA_INPUT).setVisibility(customArea ? View.VISIBLE : View.GONE);
                }
            }, true);
            if (street != null) {
                ((EditText) form.findViewById(ViewIds.STREET_INPUT)).setText(street);
            }
            if (name != null) {
                ((EditText) form.findViewById(ViewIds.NAME_INPUT)).setText(name);
            }
            if (phone != null) {
                ((EditText) form.findViewById(ViewIds.PHONE_INPUT)).setText(phone);
            }
            if (area != null) {
                ((EditText) form.findViewById(ViewIds.AREA_INPUT)).setText(area);
            }
            ArrayList<TimeSlot> slots = store.deliveryArrivalOptions;
            if (slots != null && slots.size() != 0) {
                // Entry 0 is "not specified", followed by each slot in store order, so spinner
                // positions start at 1 for slots. For example, slots 5 and 7 with a previous
                // choice of 7 restore position 2. A slot whose id is 0 would replace the first
                // entry.
                LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
                options.put(0, getString(StringRes.NOT_SPECIFIED));
                int selection = -1;
                int position = 1;
                for (TimeSlot slot : store.deliveryArrivalOptions) {
                    Date start = AppUtils.parseDate(slot.startTime, "HH:mm");
                    Date end = AppUtils.parseDate(slot.endTime, "HH:mm");
                    options.put(slot.optionId, AppUtils.timeFormat.format(start) + " - " + AppUtils.timeFormat.format(end));
                    if (slot.optionId == deliveryArrivalOptionId) {
                        selection = position;
                    }
                    position++;
                }
                if (deliveryArrivalOptionId == 0) {
                    selection = 0;
                }
                Spinner slotSpinner = (Spinner) form.findViewById(ViewIds.TIME_SLOT_SPINNER);
                slotSpinner.setAdapter(new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_dropdown_item,
                        options.values().toArray(new String[0])));
                slotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedView, int index, long id) {
                        // Keys and values are read by spinner position. This works because a
                        // LinkedHashMap returns both in insertion order, the same order the
                        // adapter got.
                        deliveryArrivalOptionId = Integer.valueOf(options.keySet().toArray()[index].toString());
                        deliveryOptionLabel = options.values().toArray()[index].toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                if (selection >= 0) {
                    slotSpinner.setSelection(selection);
                }
            } else {
                // Without slots the time is recorded as "not specified" and its controls are
                // hidden.
                deliveryArrivalOptionId = 0;
                form.findViewById(ViewIds.TIME_SLOT_LABEL).setVisibility(View.GONE);
                form.findViewById(ViewIds.TIME_SLOT_SPINNER).setVisibility(View.GONE);
            }
            nextAction = new Runnable() {
                @Override
                public void run() {
                    EditText nameInput = (EditText) form.findViewById(ViewIds.NAME_INPUT);
                    EditText phoneInput = (EditText) form.findViewById(ViewIds.PHONE_INPUT);
                    EditText streetInput = (EditText) form.findViewById(ViewIds.STREET_INPUT);
                    EditText areaInput = (EditText) form.findViewById(ViewIds.AREA_INPUT);
                    Spinner areaChoice = (Spinner) form.findViewById(ViewIds.AREA_SPINNER);
                    Spinner cityChoice = (Spinner) form.findViewById(ViewIds.CITY_SPINNER);
                    Spinner stateChoice = (Spinner) form.findViewById(ViewIds.STATE_SPINNER);
                    // Requires a zone, a name, a state and a city. The area must be typed text
                    // when the custom entry is selected, and a selected spinner item otherwise.
                    // Phone and street may be empty.
                    if (selectedArea != null && nameInput.getText().length() > 0
                            && stateChoice.getSelectedItemPosition() >= 0 && cityChoice.getSelectedItemPosition() >= 0
                            && (areaChoice.getTag() != null
                            && areaChoice.getSelectedItemPosition() == areaChoice.getAdapter().getCount() - 1
                            ? areaInput.getText().length() > 0 : areaChoice.getSelectedItemPosition() >= 0)) {
                        // The address is written onto the cached Store object, so it is kept for
                        // later checkouts of this store in the same dialog.
                        if (store.customerAddress == null) {
                            store.customerAddress = new CustomerAddress();
                        }
                        store.customerAddress.name = nameInput.getText().toString();
                        store.customerAddress.phone = phoneInput.getText().toString();
                        store.customerAddress.street = streetInput.getText().toString();
                        store.customerAddress.state = stateChoice.getSelectedItem().toString();
                        store.customerAddress.stateId = selectedArea.stateId;
                        store.customerAddress.city = cityChoice.getSelectedItem().toString();
                        store.customerAddress.cityId = selectedArea.cityId;
                        Object areaValue;
                        if (areaChoice.getTag() != null
                                && areaChoice.getSelectedItemPosition() == areaChoice.getAdapter().getCount() - 1) {
                            areaValue = areaInput.getText();
                        } else {
                            areaValue = areaChoice.getSelectedItem();
                        }
                        store.customerAddress.area = areaValue.toString();
                        nextStep();
                    } else {
                        UiHelper.showMessageBoxRes(context, StringRes.NOTICE, StringRes.FILL_REQUIRED, null);
                    }
                }
            };
            content.addView(form);
        } else if (step == StringRes.STEP_COMMUNITY_PICKUP) {
            View view = LayoutInflater.from(this.context).inflate(ViewResIds.LAYOUT_COMMUNITY_PICKUP, content, false);
            Spinner companySpinner = (Spinner) view.findViewById(ViewIds.COMPANY_SPINNER);
            LinkedHashMap<Integer, String> companies = new LinkedHashMap<>();
            // Companies are keyed by id, so two locations with the same id collapse into one
            // spinner entry.
            for (Company company : store.communityPickupLocations) {
                companies.put(company.companyId, company.companyName);
            }
            companySpinner.setAdapter(new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_dropdown_item,
                    companies.values().toArray(new String[0])));
            companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int index, long id) {
                    communityPickupCompanyId = Integer.valueOf(companies.keySet().toArray()[index].toString());
                    communityPickupCompanyName = companies.values().toArray()[index].toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // Community pickup offers the same arrival slots as delivery and keeps its choice in
            // its own fields.
            ArrayList<TimeSlot> slots = store.deliveryArrivalOptions;
            if (slots != null && slots.size() != 0) {
                LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
                options.put(0, getString(StringRes.NOT_SPECIFIED));
                int position = 1;
                int selection = -1;
                for (TimeSlot slot : store.deliveryArrivalOptions) {
                    Date start = AppUtils.parseDate(slot.startTime, "HH:mm");
                    Date end = AppUtils.parseDate(slot.endTime, "HH:mm");
                    options.put(slot.optionId, AppUtils.timeFormat.format(start) + " - " + AppUtils.timeFormat.format(end));
                    if (slot.optionId == communityPickupArrivalOptionId) {
                        selection = position;
                    }
                    position++;
                }
                if (communityPickupArrivalOptionId == 0) {
                    selection = 0;
                }
                Spinner slotSpinner = (Spinner) view.findViewById(ViewIds.TIME_SLOT_SPINNER);
                slotSpinner.setAdapter(new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_dropdown_item,
                        options.values().toArray(new String[0])));
                slotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedView, int index, long id) {
                        communityPickupArrivalOptionId = Integer.valueOf(options.keySet().toArray()[index].toString());
                        communityPickupOptionLabel = options.values().toArray()[index].toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                if (selection >= 0) {
                    slotSpinner.setSelection(selection);
                }
            } else {
                communityPickupArrivalOptionId = 0;
                view.findViewById(ViewIds.TIME_SLOT_LABEL).setVisibility(View.GONE);
                view.findViewById(ViewIds.TIME_SLOT_SPINNER).setVisibility(View.GONE);
            }
            final View companyView = view;
            nextAction = new Runnable() {
                @Override
                public void run() {
                    // An empty company list leaves the selection at -1, which blocks this step.
                    if (((Spinner) companyView.findViewById(ViewIds.COMPANY_SPINNER)).getSelectedItemPosition() >= 0) {
                        nextStep();
                    } else {
                        UiHelper.showMessageBoxRes(context, StringRes.NOTICE, StringRes.FILL_REQUIRED, null);
                    }
                }
            };
            content.addView(view);
        } else if (step == StringRes.STEP_PICKUP_TIME) {
            View view = LayoutInflater.from(this.context).inflate(ViewResIds.LAYOUT_PICKUP_TIME, content, false);
            // today is taken before the lead time is added, so "(today)" keeps marking the current
            // calendar date. For example, at 18:50 with a 30-minute lead, calendarNow is 19:20; if
            // the store is closed then, it moves to 00:00 the next day.
            Calendar now = calendarNow = Calendar.getInstance();
            String today = AppUtils.dateFormat.format(now.getTime());
            int leadMinutes = minimumLeadMinutes;
            if (leadMinutes >= 0) {
                calendarNow.add(Calendar.MINUTE, leadMinutes);
            }
            view.findViewById(ViewIds.PICKUP_HINT).setVisibility(View.GONE);
            int weekday = AppUtils.getMondayBasedDayIndex(calendarNow);
            if (!store.isOpenAt(calendarNow)) {
                if (++weekday >= 7) {
                    weekday -= 7;
                }
                calendarNow.add(Calendar.DAY_OF_YEAR, 1);
                calendarNow.set(Calendar.HOUR_OF_DAY, 0);
                calendarNow.set(Calendar.MINUTE, 0);
                calendarNow.set(Calendar.SECOND, 0);
            }
            Calendar day = Calendar.getInstance();
            day.setTime(calendarNow.getTime());
            LinkedHashMap<String, String> dates = new LinkedHashMap<>();
            // Lists up to seven days from calendarNow's day, keeping only days with opening hours.
            // openingHours is indexed by a Monday-based day index. Keys look like "2024-3-5", with
            // no zero padding.
            for (int i = 0; i < 7; i++) {
                int dayIndex = weekday + i;
                if (dayIndex >= 7) {
                    dayIndex -= 7;
                }
                JSONArray hours = store.openingHours.optJSONArray(dayIndex);
                if (hours != null && hours.length() > 0) {
                    String label = AppUtils.dateFormat.format(day.getTime());
                    if (label.equals(today)) {
                        label = label + " (" + getString(StringRes.TODAY) + ")";
                    }
                    dates.put(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-"
                            + day.get(Calendar.DAY_OF_MONTH), label);
                }
                day.add(Calendar.DAY_OF_YEAR, 1);
            }
            Spinner dateSpinner = (Spinner) view.findViewById(ViewIds.DATE_SPINNER);
            dateSpinner.setAdapter(new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_dropdown_item,
                    dates.values().toArray(new String[0])));
            final View pickupView = view;
            dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int index, long id) {
                    // Builds 15-minute slots for each opening range of the chosen day. Each start
                    // is rounded up to a quarter hour, and slots before calendarNow are dropped.
                    // For example, 09:05 to 10:00 gives 09:15, 09:30, 09:45 and 10:00.
                    String key = (String) dates.keySet().toArray()[index];
                    selectedDate = Calendar.getInstance();
                    selectedDate.setTime(AppUtils.parseDate(key, "yyyy-MM-dd"));
                    int dayIndex = AppUtils.getMondayBasedDayIndex(selectedDate);
                    JSONArray hours = store.openingHours.optJSONArray(dayIndex);
                    if (hours != null && hours.length() > 0) {
                        Spinner timeSpinner = (Spinner) pickupView.findViewById(ViewIds.TIME_SLOT_SPINNER);
                        timeSpinner.setEnabled(true);
                        timeSlots = new LinkedHashMap<>();
                        for (int i = 0; i < hours.length(); i++) {
                            try {
                                JSONObject range = hours.getJSONObject(i);
                                Calendar slot = Calendar.getInstance();
                                slot.setTime(selectedDate.getTime());
                                Date start = AppUtils.parseDate(range.getString("start") + ":00", "HH:mm:ss");
                                slot.set(Calendar.HOUR_OF_DAY, start.getHours());
                                slot.set(Calendar.MINUTE, start.getMinutes());
                                slot.set(Calendar.SECOND, 0);
                                // round up to the next quarter hour
                                int remainder = slot.get(Calendar.MINUTE) % 15;
                                if (remainder > 0) {
                                    slot.add(Calendar.MINUTE, 15 - remainder);
                                }
                                Calendar end = Calendar.getInstance();
                                end.setTime(selectedDate.getTime());
                                Date endTime = AppUtils.parseDate(range.getString("end") + ":00", "HH:mm:ss");
                                end.set(Calendar.HOUR_OF_DAY, endTime.getHours());
                                end.set(Calendar.MINUTE, endTime.getMinutes());
                                end.set(Calendar.SECOND, 0);
                                // A range that ends before its start runs past midnight. For 22:00
                                // to 01:00, the end moves to the next day and slots after midnight
                                // get the "next day" label.
                                if (slot.after(end)) {
                                    end.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                int startDay = slot.get(Calendar.DAY_OF_YEAR);
                                while (!slot.after(end)) {
                                    if (!slot.before(calendarNow)) {
                                        String label = AppUtils.timeFormat.format(slot.getTime());
                                        if (startDay != slot.get(Calendar.DAY_OF_YEAR)) {
                                            label = label + " (" + getString(StringRes.NEXT_DAY) + ")";
                                        }
                                        timeSlots.put(slot.get(Calendar.HOUR_OF_DAY) + ":" + slot.get(Calendar.MINUTE)
                                                + ":00", label);
                                    }
                                    slot.add(Calendar.MINUTE, 15);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        timeSpinner.setAdapter(new ArrayAdapter<>(context,
                                android.R.layout.simple_spinner_dropdown_item,
                                timeSlots.values().toArray(new String[0])));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            Spinner timeSpinner = (Spinner) view.findViewById(ViewIds.TIME_SLOT_SPINNER);
            // The time spinner stays disabled until a date with opening hours is selected, and the
            // Next action does nothing while it is disabled.
            timeSpinner.setEnabled(false);
            timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int index, long id) {
                    Date time = AppUtils.parseDate((String) timeSlots.keySet().toArray()[index], "HH:mm:ss");
                    pickupTime = Calendar.getInstance();
                    pickupTime.setTime(selectedDate.getTime());
                    pickupTime.set(Calendar.HOUR_OF_DAY, time.getHours());
                    pickupTime.set(Calendar.MINUTE, time.getMinutes());
                    pickupTime.set(Calendar.SECOND, 0);
                    // The "next day" label is the only place the next-day flag is kept, so the
                    // chosen time moves one day on when its label contains that text.
                    if (((String) timeSlots.values().toArray()[index]).contains(getString(StringRes.NEXT_DAY))) {
                        pickupTime.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    AppUtils.logDebug("final pickupTimeCalendar=" + AppUtils.dayDateTimeSeconds.format(pickupTime.getTime()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            view.findViewById(ViewIds.ASAP_BUTTON).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // ASAP skips the time choice altogether. The order then carries an empty
                    // pickup time and the review shows "not specified".
                    pickupTime = null;
                    nextStep();
                }
            });
            nextAction = new Runnable() {
                @Override
                public void run() {
                    if (!pickupView.findViewById(ViewIds.TIME_SLOT_SPINNER).isEnabled()) {
                        return;
                    }
                    nextStep();
                }
            };
            // After half a second, the hint shows the time then selected in the spinner as the
            // earliest pickup. If no time is selected by then, pickupTime is null, the exception
            // is caught and the hint stays hidden.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (minimumLeadMinutes >= 0) {
                        try {
                            ((TextView) pickupView.findViewById(ViewIds.PICKUP_HINT))
                                    .setText(String.format(getString(StringRes.EARLIEST_PICKUP_FORMAT),
                                    AppUtils.formatRelativeDateTime(context, AppUtils.isoDateTime.format(pickupTime.getTime()))));
                            pickupView.findViewById(ViewIds.PICKUP_HINT).setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 500L);
            content.addView(view);
        } else if (step == StringRes.STEP_PAYMENT || step == StringRes.STEP_REVIEW) {
            // Both steps only request the summary; showReview then fills the content and sets the
            // Next action.
            submitOrder("review");
        } else if (step == StringRes.STEP_DONE) {
            // The done step keeps the review views from the previous step, since content was not
            // cleared, and swaps each group's "Order #n" prefix for a document number taken by
            // position. For example, "Order #1: Delivery" becomes the order number line followed
            // by "Delivery".
            View doneHeader = content.findViewById(ViewIds.DONE_HEADER);
            doneHeader.setVisibility(View.VISIBLE);
            content.findViewById(ViewIds.REVIEW_NOTE).setVisibility(View.GONE);
            ArrayList<String> documents = new ArrayList<>(orderDocuments.values());
            LinearLayout groups = (LinearLayout) content.findViewById(ViewIds.ORDER_GROUPS);
            for (int i = 0; i < groups.getChildCount(); i++) {
                TextView titleView = (TextView) groups.getChildAt(i).findViewById(ViewIds.GROUP_TITLE);
                String[] titleParts = titleView.getText().toString().split(":");
                // Titles without a colon are skipped, and the summary block's title is expected to
                // be one of them. Groups past the known documents get an empty number.
                if (titleParts.length < 2) {
                    continue;
                }
                String method = titleParts[1].trim();
                String document = documents.size() > i ? documents.get(i) : "";
                titleView.setText(getString(StringRes.ORDER_NUMBER) + ": " + document + "\n" + method);
            }
            ((Button) confirmDialog.findViewById(ViewIds.NEXT_BUTTON)).setText(StringRes.CLOSE);
            nextAction = new Runnable() {
                @Override
                public void run() {
                    confirmDialog.dismiss();
                }
            };
        }
    }

    /**
     * Shows the dialog only once but reapplies full-screen size and the transparent background on
     * every call, since setContentView is called before each show.
     */
    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
        }
        UiHelper.setDialogFullScreen(getOwnerActivity(), this);
        UiHelper.setTransparentBackground(this);
    }

    /**
     * Redraws the open store's cart from the database, unless a checkout dialog is showing, so the
     * cart doesn't change under an order in progress.
     */
    public void refresh() {
        if (store != null) {
            Dialog dialog = confirmDialog;
            if (dialog == null || !dialog.isShowing()) {
                showStore(store.id);
            }
        }
    }
}
