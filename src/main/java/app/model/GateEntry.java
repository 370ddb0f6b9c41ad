package app.model;

import java.util.Date;

import org.json.JSONObject;

import app.util.AppUtils;

/**
 * An access-card pass through a gate (a "card" row of resident/in-out-records.php): which card,
 * where, when, in or out, and who the card belongs to.
 */
public class GateEntry {
    public String cardNumber = "";
    public String cardName = "";
    public String number1 = "";
    public String number2 = "";
    public String groupName = "";
    public String guardhouseName = "";
    public String laneName = "";
    /** For display, e.g. "Mon, 01 Jan 2024 9:05:00 AM". */
    public String entryDate = "";
    /** "in" or "out". */
    public String direction = "";
    /** 1: entry granted. */
    public int status;
    /** 0: the card belongs to a user (ownerUserId). */
    public int ownerType;
    public int ownerUserId;

    public static GateEntry fromJson(JSONObject obj) {
        GateEntry e = new GateEntry();
        e.cardNumber = obj.optString("card_number");
        e.cardName = obj.optString("card_name");
        e.number1 = obj.optString("number1");
        e.number2 = obj.optString("number2");
        e.groupName = obj.optString("group_name");
        e.guardhouseName = obj.optString("guardhouse_name");
        e.laneName = obj.optString("lane_name");
        e.direction = obj.optString("direction");
        e.status = obj.optInt("status");
        e.ownerType = obj.optInt("owner_type");
        e.ownerUserId = obj.optInt("owner_id_user");
        e.entryDate = obj.optString("entry_date");
        Date d = AppUtils.parseDateTime(e.entryDate);
        if (d != null) {
            e.entryDate = AppUtils.dayDateTimeSeconds.format(d);
        }
        return e;
    }
}
