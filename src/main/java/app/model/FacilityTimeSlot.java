/*
 * Describes one facility time slot parsed from JSON. Opening and closing times are kept as raw
 * strings and turned into Dates or display text on demand.
 */
package app.model;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilityTimeSlot {
  public String opening;
  public String closing;
  public Date openingDate;
  public Date closingDate;
  public boolean allowMultipleChoice = false;
  /**
   * Stays -1 when quantity_available is absent.
   */
  public int quantityAvailable = -1;


  /**
   * opening and closing are required, and a missing one returns null. The other keys are optional,
   * so allow_multiple_choice defaults to false.
   */
  public static FacilityTimeSlot fromJson(JSONObject json) {
    FacilityTimeSlot x = null;
    try {
      x = new FacilityTimeSlot();
      x.opening = json.getString("opening");
      x.closing = json.getString("closing");
      int sessionMins = json.optInt("session_mins");
      String name = json.optString("name");
      x.allowMultipleChoice = json.optBoolean("allow_multiple_choice");
      x.quantityAvailable = json.optInt("quantity_available", -1);
    }
    catch (JSONException e) {
      e.printStackTrace();
      return null;
    }

    return x;
  }


  public static ArrayList<FacilityTimeSlot> listFromJson(JSONArray jsonArr) {
    ArrayList<FacilityTimeSlot> list = new ArrayList<FacilityTimeSlot>();
    if (jsonArr == null || jsonArr.length() == 0) {
      return list;
    }
    for (int i=0; i < jsonArr.length(); i++) {
      try {
        JSONObject json = jsonArr.getJSONObject(i);
        FacilityTimeSlot x = FacilityTimeSlot.fromJson(json);
        // Elements that fail to parse are left out, so the list can be shorter than the array.
        if (x != null) list.add(x);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return list;
  }


  /**
   * Parses closing as HH:mm:ss on the first call and caches the Date. A null parse result is not
   * cached, so the parse is retried on each call.
   */
  public Date getClosingDate() {
    if (closingDate != null) return closingDate;
    closingDate = AppUtils.parseDate(closing, "HH:mm:ss");
    return closingDate;
  }


  public String getClosingTimeText() {
    return AppUtils.formatTimeString(closing);
  }


  /**
   * Same lazy parse and cache as getClosingDate, applied to opening.
   */
  public Date getOpeningDate() {
    if (openingDate != null) return openingDate;
    openingDate = AppUtils.parseDate(opening, "HH:mm:ss");
    return openingDate;
  }


  public String getOpeningTimeText() {
    return AppUtils.formatTimeString(opening);
  }
}
