/*
 * Holds a bookable equipment item parsed from server JSON, covering its name, group, booking
 * window in hours, fee and deposit terms, capacity and booking options. fromJson fills one item,
 * and listFromJson applies it to each array element, skipping those that fail. Fields with
 * initialisers keep those values only when an item is built without fromJson, since fromJson sets
 * each of them from the JSON.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentItem {
    public String imageUrl;
    public String eqpName;
    public String eqpDesc;
    public int itemId;
    public int minHoursAhead, maxHoursAhead;
    public String groupName;
    public int idGroup;
    public double fee;
    public String feePer;
    public int feeIsBaseRate;
    public double deposit;
    public String depositPer;
    public int depositIsBaseRate;
    public String taxName;
    public String currency;
    public int maxGuest;
    public int type;
    public int maxBookQuantity;
    public int quantity;
    public int sessionMins;

    public String customBookingUrl;

    public int isBookingEnabled = 1;
    public boolean isPayImmediately = false;
    public String paymentInfoText = "";
    /**
     * Starts as false here, but fromJson uses true when can_view_confirmed_booking is absent.
     */
    public boolean canViewConfirmedBooking = false;
    public String promptNameIcMessage = "";
    public boolean requestTitleEnabled = true;
    public int isStartTimePassedAllowBooking = 1;

    /**
     * Keys read with get* are required: a missing or mistyped one throws JSONException, which is
     * printed and makes the method return null. Keys read with opt* fall back to defaults instead.
     */
    public static EquipmentItem fromJson(JSONObject itemObj){
        try{
            EquipmentItem item = new EquipmentItem();
            item.imageUrl = itemObj.getString("imageurl");

            item.eqpName = itemObj.getString("eqpname");
            item.eqpDesc = itemObj.getString("eqpdesc");
            item.itemId = itemObj.getInt("itemid");

            item.minHoursAhead = itemObj.getInt("min_hours_ahead");
            item.maxHoursAhead = itemObj.getInt("max_hours_ahead");

            item.groupName = itemObj.getString("groupname");
            item.idGroup = itemObj.getInt("id_group");

            item.fee = itemObj.getDouble("fee");
            item.feePer = itemObj.getString("fee_per");
            // optInt gives 0 when the key is absent; the same holds for deposit_is_base_rate.
            item.feeIsBaseRate = itemObj.optInt("fee_is_base_rate");

            item.deposit = itemObj.getDouble("deposit");
            item.depositPer = itemObj.getString("deposit_per");
            item.depositIsBaseRate = itemObj.optInt("deposit_is_base_rate");

            itemObj.optDouble("tax_percentage");
            item.taxName = itemObj.getString("tax_name");
            item.currency = itemObj.getString("currency");

            item.maxGuest = itemObj.getInt("maxguest");
            item.type = itemObj.getInt("type");

            item.maxBookQuantity = itemObj.getInt("max_book_quantity");
            item.quantity = itemObj.getInt("quantity");
            item.sessionMins = itemObj.getInt("session_mins");

            item.customBookingUrl = itemObj.optString("custom_booking_url");

            // Both flags default to 1 when absent, matching the field initialisers.
            item.isBookingEnabled = itemObj.optInt("is_booking_enabled", 1);
            item.isStartTimePassedAllowBooking = itemObj.optInt("is_start_time_passed_allow_booking", 1);
            item.isPayImmediately = itemObj.optBoolean("is_pay_immediately");
            item.paymentInfoText = itemObj.optString("payment_info_text");
            item.canViewConfirmedBooking = itemObj.optBoolean("can_view_confirmed_booking", true);
            // When quantity is positive, maxBookQuantity is capped by it, and a non-positive max
            // is replaced by quantity. For example, max 5 with quantity 3 gives 3, and max 0 with
            // quantity 4 gives 4. When quantity is 0 or less, the server's max stays unchanged.
            if (item.quantity > 0){
                item.maxBookQuantity = item.maxBookQuantity>0 ? Math.min(item.maxBookQuantity, item.quantity) : item.quantity;
            }
            item.promptNameIcMessage = itemObj.optString("prompt_name_ic_message");
            // Enabled only when request_title equals 1; an absent key counts as 1.
            item.requestTitleEnabled = itemObj.optInt("request_title", 1)==1;

            return item;
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty list, never null, for a null or empty array. An element that isn't an
     * object is logged and skipped, as is one fromJson rejects, so the result can be shorter than
     * arr.
     */
    public static ArrayList<EquipmentItem> listFromJson(JSONArray arr){
        ArrayList<EquipmentItem> items = new ArrayList<>();
        if (arr == null || arr.length() <= 0) {
            return items;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject itemObj = arr.getJSONObject(i);
                EquipmentItem item = fromJson(itemObj);
                if (item != null) {
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }
}
