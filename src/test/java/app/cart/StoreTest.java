/*
 * Drives the store screens end to end under Robolectric. Results are checked on the screen, in the
 * local cart table, and in the server records read through serverItem and db(). The helpers follow
 * the path a user takes: log in with a saved location fix, open the store tile, wait for the list,
 * open the first store, open a product, add it through the quantity and fulfillment dialogs, then
 * check out from the cart dialog. Each step waits with until() for its asynchronous load before
 * the next one acts. Server records persist between tests, so freshStart resets the points balance
 * and view throttles, and tests that change a product restore it in finally.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.address.AppDatabase;
import app.net.AppSettings;

import com.leaf.app.iwantto.PaymentWebActivity;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import start.AppTest;
import start.Host;

/** The community store: browsing, the store and product pages, the cart and checkout, purchases, orders, coupons. */
public class StoreTest extends AppTest {

    @org.junit.Before
    public void freshStart() throws Exception {
        // Views are counted once in 5 minutes per process; each test is a new start of the app.
        StoreActivity2.storeViewTimes = null;
        ProductDetailActivity.lastViewedTimes = null;
        // Clearing the saved fix leaves any test that skips nearStore without a location, which
        // withoutLocationOrAddressTheStoreListAsksForOne relies on.
        AppSettings.lastLocation = "";
        AppSettings.lastLocationDate = 0;
        serverItem("users", "userid", 101).put("leafpoints", 120);   // orders of other tests spent some
    }

    /** Logs Alice in, with the phone's last fix beside the estate's store. */
    void aliceNearStore() {
        loginAsAlice();
        nearStore();
    }

    /** The phone's last fix, as the location service saves it, beside the estate's store. */
    void nearStore() {
        AppSettings.lastLocation = "3.1073,101.6067,10.0";
        AppSettings.lastLocationDate = System.currentTimeMillis();
        // The fix is written both to the static fields and to the settings table, so code reading
        // either one sees the same position and a current timestamp.
        AppDatabase.updateSetting(host.activity, "lastlocation", AppSettings.lastLocation);
        AppDatabase.updateSetting(host.activity, "last_location_date", "" + AppSettings.lastLocationDate);
    }

    /** Opens the home screen and taps the store tile. */
    StoreActivity storeFromHome() throws Exception {
        return (StoreActivity) openTile("onclick_store");
    }

    /** Alice near the store: home, store list, the store's page. */
    StoreActivity2 storePage() throws Exception {
        aliceNearStore();
        return storePageFromHome();
    }

    /** The store tile's list, once its stores are loaded. */
    StoreActivity loadedStoreList() throws Exception {
        StoreActivity list = storeFromHome();
        // The store list loads asynchronously, so this waits up to 5 s for at least one store
        // before any row is clicked.
        until(() -> list.storeList.size() > 0, 5000);
        return list;
    }

    StoreActivity2 storePageFromHome() throws Exception {
        StoreActivity list = loadedStoreList();
        // Position 0 is the first store in the list, the one whose id 2601 the store-page tests
        // check.
        list.storeListView.performItemClick(null, 0, 0);
        StoreActivity2 page = (StoreActivity2) openNext(list);
        // A non-null productAdapter marks the store page's product load as finished; product()
        // clicks rows only after that.
        until(() -> page.productAdapter != null, 3000);
        return page;
    }

    ProductDetailActivity product(StoreActivity2 page, int position) throws Exception {
        page.productList.performItemClick(null, position + 1, 0);   // row 0 is the header
        ProductDetailActivity detail = (ProductDetailActivity) openNext(page);
        // A non-null imageGallery is taken as the sign that the product has loaded.
        until(() -> detail.imageGallery != null, 3000);
        return detail;
    }

    static void addToCart(ProductDetailActivity detail, String method) {
        addToCart(detail, method, "1");
    }

    /** Add to cart: quantity dialog, the quantity, confirm, pick how to get it, confirm. */
    static void addToCart(ProductDetailActivity detail, String method, String quantity) {
        detail.findViewById(ViewIds.D7).performClick();
        ((EditText) detail.quantityDialog.findViewById(ViewIds.j9)).setText(quantity);
        detail.quantityDialog.findViewById(ViewIds.Fb).performClick();
        // Confirming the quantity opens the fulfillment dialog. The option is found by its tag,
        // the same method string the cart later stores as deliverymethod, such as "pickup" or
        // "cashondelivery".
        detail.fulfillmentDialog.getWindow().getDecorView().findViewWithTag(method).performClick();
        detail.fulfillmentDialog.findViewById(ViewIds.Fb).performClick();
        until(() -> true, 200);
    }

    /**
     * The cart icon, the store's cart in the list, Checkout (accepting the warning on a cart of several
     * methods), and a pickup time as soon as possible; returns once the delivery address step, the
     * review or a notice is shown.
     */
    static CartDialog checkout(ProductDetailActivity detail) {
        detail.findViewById(ViewIds.iconButton2).performClick();
        CartDialog cart = detail.pickerDialog;
        ((ViewGroup) cart.findViewById(ViewIds.LIST_CONTAINER)).getChildAt(0).performClick();
        // The cart list is built asynchronously, so the checkout button is looked up only once it
        // exists.
        until(() -> cart.findViewById(ViewIds.CHECKOUT_BUTTON) != null, 3000);
        cart.findViewById(ViewIds.CHECKOUT_BUTTON).performClick();
        // Checkout ends in one of two ways: the cart sets nextAction and shows its confirm dialog,
        // or an alert appears. The alert may be the mixed-methods warning or the store-updated
        // notice.
        until(() -> cart.nextAction != null || ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        // Only the mixed-methods warning is accepted here; any other alert is left showing for the
        // caller to check.
        if (cart.confirmDialog == null && text(dialog()).contains(detail.getString(R.string.MULTIPLE_METHODS_WARNING))) {
            ok();   // the user goes on with both methods
            until(() -> cart.nextAction != null, 3000);
        }
        View asap = cart.confirmDialog.findViewById(ViewIds.ASAP_BUTTON);
        // When the step shown has no ASAP button, as on the delivery address form, the cart is
        // returned at that step.
        if (asap != null) {
            asap.performClick();
            // After ASAP, the wait ends when the review with its order groups is shown or a
            // visible alert reports a problem.
            until(() -> cart.confirmDialog.findViewById(ViewIds.ORDER_GROUPS) != null
                    || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000);
        }
        return cart;
    }

    static String cartItems(Activity a, int storeId) {
        // The store's cart row keeps its items as JSON array text. Once an order is placed, the
        // column holds an empty string.
        return AppDatabase.getInstance(a).queryFirstString("SELECT items FROM cart WHERE storeid = " + storeId);
    }

    @Test
    public void storeTileListsTheStoresNearMeWithTheirProducts() throws Exception {
        aliceNearStore();
        StoreActivity list = storeFromHome();
        assertTrue(until(() -> list.storeList.size() > 0, 5000));
        assertEquals("Melati Mini Mart", list.storeList.get(0).name);
        // The list tab also carries the nearby store's two products.
        assertEquals(2, list.productList.size());
        // The balance shown is the 120 points that freshStart set on the server.
        assertEquals(120, AppSettings.leafPoints);
        assertTrue(text(list).contains("Melati Mini Mart"));
    }

    @Test
    public void withoutLocationOrAddressTheStoreListAsksForOne() throws Exception {
        // This account is logged in without nearStore, and freshStart cleared the saved fix, so
        // the store list has no location to search from.
        loginAs("chandra@example.com", "60123456703", "R-103");
        StoreActivity list = storeFromHome();
        until(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(list.getString(R.string.location_required)));
        assertEquals(0, list.storeList.size());
    }

    @Test
    public void storeAndProductPagesCountViewsAndBothCanBeFavourited() throws Exception {
        // The count is read before the page opens, so the single increment from this visit can be
        // asserted. freshStart cleared storeViewTimes, so the visit is counted.
        int storeViews = serverItem("stores", "id", 2601).optInt("views");
        StoreActivity2 page = storePage();
        assertTrue(until(() -> serverItem("stores", "id", 2601).optInt("views") == storeViews + 1, 3000));
        assertTrue(text(page).contains("Lot 5, Jalan Melati 2"));
        // Tapping this view must add the store id to the user's favorite_stores array on the
        // server. The product page's J8 does the same for favorite_products.
        page.findViewById(R.id.Tchat).performClick();
        assertTrue(until(() -> serverItem("users", "userid", 101).optJSONArray("favorite_stores") != null
                && serverItem("users", "userid", 101).getJSONArray("favorite_stores").toString().contains("2601"), 3000));
        page.productList.performItemClick(null, 0, 0);   // the header row opens nothing
        assertNull(shadowOf(page).getNextStartedActivity());
        // product(page, 0) clicks list position 1, the first product below the header.
        ProductDetailActivity detail = product(page, 0);
        assertEquals("Fresh milk 1L", detail.product.name);
        detail.findViewById(ViewIds.J8).performClick();
        assertTrue(until(() -> serverItem("users", "userid", 101).optJSONArray("favorite_products") != null
                && serverItem("users", "userid", 101).getJSONArray("favorite_products").toString().contains("2611"), 3000));
    }

    @Test
    public void productIsAddedToTheCartWithItsPointsDiscount() throws Exception {
        ProductDetailActivity detail = product(storePage(), 0);
        addToCart(detail, "pickup");
        assertFalse(detail.quantityDialog.getWindow().getDecorView().isAttachedToWindow());   // not put back after the choice
        // The cart row holds one entry for this store, with the product, quantity, method and the
        // points it will spend.
        JSONObject item = new JSONArray(cartItems(detail, 2601)).getJSONObject(0);
        assertEquals(2611, item.getInt("productid"));
        assertEquals(1, item.getInt("quantity"));
        assertEquals("pickup", item.getString("deliverymethod"));
        // 50 points are set against one unit of this product. Of the 120 the user holds, 120 - 50
        // = 70 stay available.
        assertEquals(50, item.getInt("leafpoints"));
        assertEquals(70, AppDatabase.getAvailableLeafPoints(detail));
    }

    @Test
    public void pointsAreSpentForEachUnitOfAProduct() throws Exception {
        ProductDetailActivity detail = product(storePage(), 0);
        addToCart(detail, "pickup", "2");
        // Two units take 2 x 50 = 100 points, which the checkout review shows as its points
        // discount.
        assertEquals(100, new JSONArray(cartItems(detail, 2601)).getJSONObject(0).getInt("leafpoints"));
        String review = text(checkout(detail).confirmDialog);
        assertTrue(review, review.contains(String.format(detail.getString(R.string.POINTS_DISCOUNT_FORMAT), "100")));
        assertTrue(review, review.contains("RM 12.80"));   // 2 x 6.90 less 1.00 for 100 points
    }

    @Test
    public void pricesOfTenThousandOrMoreAreGroupedInThousands() throws Exception {
        JSONObject milk = serverItem("stores", "id", 2601).getJSONArray("product").getJSONObject(0);
        // Prices are changed in the shared server record; finally puts back 7.5 and 6.9 so later
        // tests see the usual prices.
        milk.put("normalprice", 12345.0).put("discountedprice", 12345.0);
        try {
            StoreActivity2 page = storePage();
            // A price of 12345 is over ten thousand, so it is shown grouped as "RM 12,345".
            assertTrue(text(page), until(() -> text(page).contains("RM 12,345"), 3000));
        } finally {
            milk.put("normalprice", 7.5).put("discountedprice", 6.9);
        }
    }

    @Test
    public void categoryFilterShowsThatCategorysProducts() throws Exception {
        aliceNearStore();
        StoreActivity list = loadedStoreList();
        list.findViewById(ViewIds.product_tab).performClick();
        // The filter icon on the product tab opens the categories dialog. Picking Groceries must
        // list the milk's row with its normal and discounted prices.
        list.findViewById(ViewIds.iconButton1).performClick();
        click(dialogWith(list.getString(R.string.categories)), "Groceries");
        assertTrue(text(list), until(() -> text(list).contains("RM 7.50 RM 6.90"), 3000));   // the milk's row, not an empty one
    }

    @Test
    public void cashOnPickupOrderIsPlacedAndTheCartCleared() throws Exception {
        // Position 1 is the second product, the puffs, which the review then lists by name and
        // quantity.
        ProductDetailActivity detail = product(storePage(), 1);
        addToCart(detail, "cashonpickup");
        CartDialog cart = checkout(detail);
        assertTrue(text(cart.confirmDialog).contains("Kaya puffs (box of 6) x 1"));
        cart.confirmDialog.findViewById(ViewIds.NEXT_BUTTON).performClick();
        assertTrue(until(() -> cart.orderDocuments != null, 3000));
        // orderDocuments maps each placed order's id to the number shown for it. With one order,
        // the first key is that order's id.
        int orderId = cart.orderDocuments.keySet().iterator().next();
        JSONObject order = serverItem("orders", "orderid", orderId);
        assertEquals("cashonpickup", order.getString("deliverymethod"));
        assertEquals(101, order.getInt("userid"));
        assertTrue(text(cart.confirmDialog).contains("SO-" + orderId));
        // Placing the order empties the store's cart row.
        assertEquals("", cartItems(detail, 2601));
    }

    @Test
    public void paidPickupAndCashOnPickupOrdersBothReachTheDoneStep() throws Exception {
        StoreActivity2 page = storePage();
        // One product for pickup and one for cash on pickup make two orders in one checkout.
        addToCart(product(page, 0), "pickup");
        ProductDetailActivity detail = product(page, 1);
        addToCart(detail, "cashonpickup");
        CartDialog cart = checkout(detail);   // two orders, so the review ends with a summary
        cart.confirmDialog.findViewById(ViewIds.NEXT_BUTTON).performClick();   // Pay now
        // paymentId is set once the app has prepared a payment and opened the payment page.
        assertTrue(until(() -> cart.paymentId > 0, 3000));
        // The payment is marked paid in the server record before the page closes, so the app's
        // check finds it paid and places both orders.
        serverItem("payments", "id_payment", cart.paymentId).put("paid", true);
        closePaymentPage(detail);
        assertTrue(until(() -> cart.orderDocuments != null, 3000));
        // Both orders, pickup and cash on pickup, are placed after the one payment.
        assertEquals(2, cart.orderDocuments.size());
        for (String number : cart.orderDocuments.values()) assertTrue(text(cart.confirmDialog).contains(number));
        Button close = cart.confirmDialog.findViewById(ViewIds.NEXT_BUTTON);   // the done step, past the summary too
        assertEquals(detail.getString(R.string.CLOSE), close.getText().toString());
    }

    @Test
    public void checkoutAfterTheStoreChangedSaysSoAndPlacesNoOrder() throws Exception {
        ProductDetailActivity detail = product(storePage(), 1);
        addToCart(detail, "cashonpickup");
        JSONObject puffs = serverItem("stores", "id", 2601).getJSONArray("product").getJSONObject(1);
        // Stock and the order count are saved so the product can be restored and the count
        // compared after checkout.
        int stock = puffs.getInt("stockquantity"), orders = db().getJSONArray("orders").length();
        puffs.put("stockquantity", 0);   // another buyer took the rest meanwhile
        try {
            checkout(detail);
            // Checkout against the changed stock must stop with the store-updated notice.
            assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).contains(detail.getString(R.string.STORE_UPDATED)));
            assertEquals(orders, db().getJSONArray("orders").length());
        } finally {
            puffs.put("stockquantity", stock);
        }
    }

    @Test
    public void orderNeedingPaymentStaysUnpaidWhileTheGatewayTakesNoPayment() throws Exception {
        ProductDetailActivity detail = product(storePage(), 0);
        addToCart(detail, "pickup");
        // The order count before checkout must not change while the payment is unpaid.
        int orders = db().getJSONArray("orders").length();
        CartDialog cart = checkout(detail);
        cart.confirmDialog.findViewById(ViewIds.NEXT_BUTTON).performClick();   // Pay now
        assertTrue(until(() -> cart.paymentId > 0, 3000));
        closePaymentPage(detail);
        // With the payment still unpaid, the app says it was not received, places no order and
        // keeps the cart.
        assertTrue(until(() -> text(ShadowDialog.getLatestDialog()).contains(detail.getString(R.string.PAYMENT_NOT_RECEIVED)), 3000));
        assertFalse(serverItem("payments", "id_payment", cart.paymentId).getBoolean("paid"));
        assertEquals(orders, db().getJSONArray("orders").length());
        assertFalse(cartItems(detail, 2601).isEmpty());

        // Only here, in the test, does the gateway report the payment as made: the order is then placed as paid.
        serverItem("payments", "id_payment", cart.paymentId).put("paid", true);
        // Pay now is pressed again on the same review; this time the check finds the payment paid.
        cart.confirmDialog.findViewById(ViewIds.NEXT_BUTTON).performClick();
        closePaymentPage(detail);
        assertTrue(until(() -> cart.orderDocuments != null, 3000));
        assertTrue(serverItem("orders", "orderid", cart.orderDocuments.keySet().iterator().next()).getBoolean("paid"));
    }

    /** The payment page the app opened, closed by the user with two presses of Back. */
    static void closePaymentPage(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call takes the next page
        // the app started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PaymentWebActivity.class.getName(), intent.getComponent().getClassName());
        // The URL must name the online order type and this store.
        assertTrue(intent.getStringExtra("theurl").contains("payment-prepare.php?type=onlineorder&storeid=2601"));
        ActivityController<PaymentWebActivity> page = Robolectric.buildActivity(PaymentWebActivity.class, intent).setup();
        // After two Back presses the page must be finishing. Pause, stop and destroy then end its
        // lifecycle.
        page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
    }

    @Test
    public void purchasesTabListsMyCouponAndItsUseIsRated() throws Exception {
        aliceNearStore();
        StoreActivity list = loadedStoreList();
        list.findViewById(ViewIds.purchase_tab).performClick();
        ViewGroup purchases = list.findViewById(ViewIds.purchase_layout);
        // The purchases tab loads asynchronously, so the test waits for the coupon's title to
        // show.
        assertTrue(until(() -> text(list).contains("Pizza for two"), 3000));
        // Each purchase row shows its item count and total in this form.
        assertTrue(text(list).contains("1 items  ·  RM 18.00"));
        View coupon = null;
        // The row holding the coupon's title is found by its text; clicking it opens
        // PurchaseActivity.
        for (int i = 0; i < purchases.getChildCount(); i++) if (Host.texts(purchases.getChildAt(i)).contains("Pizza for two")) coupon = purchases.getChildAt(i);
        coupon.performClick();
        // The click starts the activity asynchronously, so the test waits for the intent before
        // opening it.
        until(() -> shadowOf(list).peekNextStartedActivity() != null, 1000);
        openNext(list);   // PurchaseActivity, which asks to rate the first unrated use
        // The rating dialog is recognised by its submit button.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.submitButton) != null, 3000);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((android.widget.RatingBar) rating.findViewById(ViewIds.ratingBar)).setRating(4);
        rating.findViewById(ViewIds.submitButton).performClick();
        // reviewSubmitted is a static flag the activity sets once the rating is sent.
        assertTrue(until(() -> PurchaseActivity.reviewSubmitted, 3000));
        JSONArray used = serverItem("coupons", "couponid", 2701).getJSONArray("usedhistory");
        // The 4-star rating is stored on the coupon's first use.
        assertEquals(4, used.getJSONObject(0).getInt("rating"));
    }

    @Test
    public void orderHistoryFromTheStoreMenuOpensAnOrder() throws Exception {
        StoreActivity2 page = storePage();
        // toggle() opens the store page's menu, where order history is a text item.
        page.pageHelper.toggle();
        click(page, page.getString(R.string.order_history));
        OrderHistoryActivity history = (OrderHistoryActivity) openNext(page);
        assertTrue(until(() -> text(history).contains("RM 18.00"), 3000));
        ViewGroup rows = history.findViewById(R.id.linearlayout);
        // The last row is the order checked below, SO-2711, with two boxes of puffs and its note.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        OrderDetailActivity detail = (OrderDetailActivity) openNext(history);
        // orderJson is set once the order detail has loaded.
        until(() -> detail.orderJson != null, 3000);
        String shown = text(detail);
        assertTrue(shown, shown.contains("SO-2711"));
        assertTrue(shown, shown.contains("Kaya puffs (box of 6) x 2"));
        assertTrue(shown, shown.contains("Ring the bell"));
    }

    @Test
    public void storeOwnerSeesTheOrdersReceived() throws Exception {
        // This is the store owner's account, whose store page menu offers a store orders item.
        loginAs("bob@example.com", "60123456702", "R-102");
        nearStore();
        StoreActivity2 page = storePageFromHome();
        page.pageHelper.toggle();
        click(page, page.getString(R.string.store_orders));
        OrderHistoryActivity history = (OrderHistoryActivity) openNext(page);
        // The received orders show the buyer's name under the Orders received heading.
        assertTrue(until(() -> text(history).contains("Alice Tan"), 3000));
        assertTrue(text(history).contains(page.getString(R.string.Orders_received)));
    }

    @Test
    public void storeOwnerUsesACustomersCoupon() throws Exception {
        loginAs("bob@example.com", "60123456702", "R-102");
        int uses = serverItem("coupons", "couponid", 2701).getJSONArray("usedhistory").length();
        // CouponActivity is opened directly, with the coupon id as an extra.
        CouponActivity coupon = open(CouponActivity.class, new Intent().putExtra("couponid", 2701));
        assertTrue(until(() -> text(coupon).contains("Pizza for two"), 3000));
        assertTrue(text(coupon).contains("Alice Tan"));
        coupon.findViewById(ViewIds.submitButton).performClick();
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the use must add exactly one entry to the coupon's used history on the
        // server.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> serverItem("coupons", "couponid", 2701).getJSONArray("usedhistory").length() == uses + 1, 3000));
    }

    @Test
    public void cashOnDeliveryOrderGoesToANewAddressAtItsZonesCostAndTime() throws Exception {
        ProductDetailActivity detail = product(storePage(), 0);
        addToCart(detail, "cashondelivery");
        CartDialog cart = checkout(detail);
        Dialog form = cart.confirmDialog;
        Spinner state = form.findViewById(ViewIds.STATE_SPINNER), city = form.findViewById(ViewIds.CITY_SPINNER);
        assertTrue(until(() -> "Petaling Jaya".equals(city.getSelectedItem()), 3000));   // the address on file
        assertEquals("Selangor", state.getSelectedItem());
        // Position 1 is the second state; choosing it reloads the city list, and the wait below
        // checks the new selection.
        state.setSelection(1);
        assertTrue(until(() -> "Kuala Lumpur".equals(city.getSelectedItem()), 3000));
        ((EditText) form.findViewById(ViewIds.STREET_INPUT)).setText("7 Jalan Telawi");
        ((EditText) form.findViewById(ViewIds.AREA_INPUT)).setText("Bangsar");   // the area spinner's only entry: type it
        ((Spinner) form.findViewById(ViewIds.TIME_SLOT_SPINNER)).setSelection(1);
        // Time slot 1 sets deliveryArrivalOptionId to 1, which the order then records.
        until(() -> cart.deliveryArrivalOptionId == 1, 3000);
        form.findViewById(ViewIds.NEXT_BUTTON).performClick();
        // The first Next shows the review with the zone's delivery fee, RM 10.00; the second Next
        // places the order.
        assertTrue(until(() -> text(form).contains(detail.getString(R.string.DELIVERY_FEE)), 3000));
        assertTrue(text(form).contains("RM 10.00"));
        form.findViewById(ViewIds.NEXT_BUTTON).performClick();
        assertTrue(until(() -> cart.orderDocuments != null, 3000));
        JSONObject order = serverItem("orders", "orderid", cart.orderDocuments.keySet().iterator().next());
        JSONObject address = new JSONObject(order.getString("deliveryaddress"));
        // The saved address carries the new state, city and area, and the city's id, 102.
        assertEquals("Kuala Lumpur|Kuala Lumpur|Bangsar|102", address.getString("state") + "|" + address.getString("city") + "|" + address.getString("area") + "|" + address.getInt("id_city"));
        assertEquals(10.0, order.getDouble("deliverylocationcost"), 0.001);
        assertEquals(1, order.getInt("deliveryarrivaloptionid"));

        ProductDetailActivity again = product(storePageFromHome(), 0);   // the store fetched anew, as after a restart
        addToCart(again, "cashondelivery");
        Dialog next = checkout(again).confirmDialog;
        assertTrue(until(() -> "Kuala Lumpur".equals(((Spinner) next.findViewById(ViewIds.CITY_SPINNER)).getSelectedItem()), 3000));
        // The next order's form starts from the last order's address, with its city and street
        // filled in.
        assertEquals("7 Jalan Telawi", ((EditText) next.findViewById(ViewIds.STREET_INPUT)).getText().toString());
    }
}
