/*
 * Holds one access card parsed from a server JSON object and turns its state into display text.
 * fromJson maps each key onto a public field. fromJsonArray applies fromJson to every element of
 * an array and keeps only the cards that parse. getStatusText builds a localized status from
 * active, lockUntil, guardName and lastUpdate, and getLockKey joins identifying fields into one
 * string key.
 */
package app.model;

import android.content.Context;

import app.util.AppUtils;

import com.leaf.appsdk.StringRes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessCard {
    public String type = "";
    public String guardName = "";
    public String lockUntil = "";
    public String lastUpdate = "";
    public String cardNumber = "";
    public String groupName = "";
    public boolean lockedByManagement = false;
    public String identifier = "";
    public String identifierName = "";
    public int groupId = 0;
    public int guardId = 0;
    public int smartLockId = 0;
    public boolean active = true;
    public boolean online = false;
    public int accessCardId = 0;
    public boolean canEditVehicle = false;
    public String vehicleNumber = "";
    public String vehicleModel = "";
    public boolean canViewInOutRecord = false;

    /**
     * Every key read with getString or getInt is required. If any is missing or has the wrong
     * type, the JSONException is swallowed and null is returned, so one bad key drops the whole
     * card. Only id_smart_lock (default 0) and can_view_in_out_record (default 1, so true) may be
     * absent.
     */
    public static AccessCard fromJson(JSONObject item) {
        try {
            AccessCard obj = new AccessCard();
            obj.type = item.getString("type");
            obj.cardNumber = item.getString("card_number");
            obj.groupName = item.getString("groupname");
            obj.groupId = item.getInt("groupid");
            obj.guardId = item.getInt("guardid");
            obj.smartLockId = item.optInt("id_smart_lock");
            obj.identifier = item.getString("identifier");
            obj.identifierName = item.getString("identifiername");
            // The comparison is exact and case-sensitive, so any other status text, such as
            // "Active", leaves the card inactive.
            obj.active = item.getString("status").equals("active");
            obj.online = item.getInt("online") == 1;
            obj.lockedByManagement = item.getInt("locked_by_management") == 1;
            obj.lastUpdate = item.getString("last_update");
            obj.guardName = item.getString("guardname");
            obj.lockUntil = item.getString("lockuntil");
            obj.accessCardId = item.getInt("id_access_card");
            obj.vehicleNumber = item.getString("vehicle_number");
            obj.vehicleModel = item.getString("vehicle_model");
            obj.canEditVehicle = item.getInt("can_edit_vehicle") == 1;
            obj.canViewInOutRecord = item.optInt("can_view_in_out_record", 1) == 1;
            return obj;
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * A null or empty array gives an empty list. Elements that are not objects are logged and
     * skipped, and cards that fail to parse are left out, so the list can be shorter than the
     * array.
     */
    public static ArrayList<AccessCard> fromJsonArray(JSONArray jsonArray) {
        ArrayList<AccessCard> list = new ArrayList<>();
        if (null != jsonArray && jsonArray.length() > 0) {
            for (int i=0; i<jsonArray.length(); i++) {
                try {
                    AccessCard obj = AccessCard.fromJson(jsonArray.getJSONObject(i));
                    if (null != obj)
                        list.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * The three values are joined with no separator; for example, identifier "A", guardId 12 and
     * smartLockId 3 give "A123".
     */
    public String getLockKey() {
        return identifier+guardId+smartLockId;
    }

    public String getStatusText(Context context) {
        String statusText = "";
        if (this.active) {
            statusText = String.format(context.getString(StringRes.access_card_status_active), this.guardName);
        } else {
            // A lock date is shown only when lockUntil is non-empty and is not the literal text
            // "null". That text is what a JSON null gives when read as a string; in every other
            // case the plain locked text is used.
            if (null != this.lockUntil && this.lockUntil.length() > 0 && !this.lockUntil.toLowerCase().equals("null")) {
                // format lockUntil date to a friendly version
                String dateText = AppUtils.formatRelativeDateTimeWithOptions(context, this.lockUntil, true, false);
                statusText = String.format(context.getString(StringRes.access_card_status_locked_until), this.guardName, dateText);
            } else {
                statusText = String.format(context.getString(StringRes.access_card_status_locked), this.guardName);
            }

            // Only inactive cards get the last-update line. It is appended after an HTML line
            // break and skipped when lastUpdate is empty or is the zero timestamp.
            if (lastUpdate.length()>0 && !lastUpdate.equals("0000-00-00 00:00:00")) {
                String str = AppUtils.formatRelativeDateTime(context, this.lastUpdate);
                statusText += "<br />" + context.getString(StringRes.access_card_last_update, str);
            }
        }

        return statusText;
    }
}
