/*
 * Parses bookable time slots; each slot is an option id with start and end times kept as the
 * server's strings.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlot {
    public int optionId;
    public String startTime;
    public String endTime;

    /**
     * All three keys are required; if one is missing or has the wrong type, the error is logged
     * and null is returned.
     */
    public static TimeSlot fromJson(JSONObject json) {
        try {
            TimeSlot obj = new TimeSlot();
            obj.optionId = json.getInt("optionid");
            obj.startTime = json.getString("starttime");
            obj.endTime = json.getString("endtime");
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null or empty input gives an empty list, and elements that fail to parse are dropped.
     */
    public static ArrayList<TimeSlot> fromJsonArray(JSONArray jsonArray) {
        ArrayList<TimeSlot> list = new ArrayList<>();
        if (null != jsonArray && jsonArray.length() > 0) {
            for (int i=0; i<jsonArray.length(); i++) {
                try {
                    TimeSlot obj = TimeSlot.fromJson(jsonArray.getJSONObject(i));
                    if (null != obj)
                        list.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
