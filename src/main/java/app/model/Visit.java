/*
 * Parses one visit record from server JSON into display-ready fields: formatted entry, exit and
 * arrival times, guardhouse and guard details, visitor identity and type, linked guest list,
 * photos and call ids. The visitor type is mapped to a string resource id for its label. A missing
 * or mistyped required key makes fromJson print the error and return null.
 */
package app.model;

import com.leaf.appsdk.StringRes;

import java.util.Date;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Visit {
    public int hasInOutTime = 1;
    public String entryDate, leftDate;
    public String inGuardhouseName;
    public int inGuardId;
    public String outGuardhouseName;
    public String verifiedByName;
    public int groupId;
    public String groupName;
    public String visitorName;
    public String visitorType;
    public String visitorSubtype, visitorSubtypeTitle, visitorIc, visitorCompany, visitorRemark, visitorVehicleNo;
    public int typeRes;
    public String manualButtonTypeName;
    public int canCallGuard;

    public int intercomIdUser, idCall, phoneCallId, phoneCallUserId;

    public int guestlistId, guestlistIsDelivery;
    public String facePhoto, numplatePhoto, icPhoto;
    public String visitHouse;
    /**
     * The full source object as JSON text, kept beside the parsed fields.
     */
    public String rawJson;
    public String reachDate;

    public String customButtonTitle, customButtonUrl;

    public static Visit fromJson(JSONObject itemObj){
        try{
            Visit v = new Visit();
            int visitId = itemObj.getInt("id_visit");
            v.rawJson = itemObj.toString();
            v.groupId = itemObj.getInt("id_group");
            v.groupName = itemObj.getString("group_name");
            Date d = AppUtils.parseDateTime(itemObj.getString("entry_date"));
            // entry_date is required and shown in dayDateTimeSeconds format.
            v.entryDate = AppUtils.dayDateTimeSeconds.format(d);

            String leftDate2 = itemObj.getString("left_date");
            // leftDate stays "-" when left_date is empty or the zero datetime "0000-00-00
            // 00:00:00"; any other value is parsed and formatted.
            v.leftDate = "-";
            if (leftDate2.length()>0 && !leftDate2.equals("0000-00-00 00:00:00")) {
                d = AppUtils.parseDateTime(leftDate2);
                v.leftDate = AppUtils.dayDateTimeSeconds.format(d);
            }
            v.hasInOutTime = itemObj.optInt("has_in_out_time", 1);

            // reachDate keeps the raw string, which is empty when absent, and is replaced by the
            // formatted form only for a real date. An all-zero date therefore stays as written.
            v.reachDate = itemObj.optString("reach_date");
            if (v.reachDate.length()>0 && !v.reachDate.equals("0000-00-00 00:00:00")) {
                d = AppUtils.parseDateTime(v.reachDate);
                v.reachDate = AppUtils.dayDateTimeSeconds.format(d);
            }
            v.verifiedByName = itemObj.optString("verified_by_name");

            v.inGuardhouseName = itemObj.getString("in_guardhouse_name");
            v.inGuardId = itemObj.getInt("in_id_guard");
            v.outGuardhouseName = itemObj.getString("out_guardhouse_name");
            int outGuardId = itemObj.getInt("out_id_guard");
            // Lowercased for matching, so "Resident" and "resident" both map to typeResident.
            v.visitorType = itemObj.getString("visitor_type").toLowerCase();
            v.visitorSubtype = itemObj.optString("visitor_subtype");
            v.visitorSubtypeTitle = itemObj.optString("visitor_subtype_title");
            v.manualButtonTypeName = "";
            // Manual visits also require manual_button_type_name, while for every other type it
            // stays empty.
            if (v.visitorType.equals("manual")) {
                v.typeRes = StringRes.typeManual;
                v.manualButtonTypeName = itemObj.getString("manual_button_type_name");
            }
            else if (v.visitorType.equals("resident")) {
                v.typeRes = StringRes.typeResident;
            }
            else if (v.visitorType.equals("contractor") || v.visitorType.equals("vendor") || v.visitorType.equals("transporter")) {
                v.typeRes = StringRes.typeContractor;
            }
            else if (v.visitorType.equals("seasonpass")) {
                v.typeRes = StringRes.typeSeasonPass;
            }
            else if (v.visitorType.equals("visitor")) {
                v.typeRes = StringRes.typeVisitor;
            }
            else {
                // An unrecognised type is restored to its original casing, and typeRes stays 0 for
                // it.
                v.visitorType = itemObj.getString("visitor_type");
            }

            v.visitorName = itemObj.getString("visitor_name");
            v.visitorIc = itemObj.getString("visitor_ic");
            v.visitorCompany = itemObj.getString("visitor_companyname");
            v.visitorRemark = itemObj.getString("visitor_remark");
            v.visitorVehicleNo = itemObj.getString("visitor_vehicleno");
            // visitor_pax and visitor_gender are still required, so a missing one fails the whole
            // parse.
            String visitorPax = itemObj.getString("visitor_pax");
            String visitorGender = itemObj.getString("visitor_gender");

            int guestlistId = itemObj.getInt("id_guestlist");
            v.guestlistId = guestlistId;
            v.guestlistIsDelivery = itemObj.optInt("guestlist_is_delivery");

            v.facePhoto = itemObj.getString("face_photo");
            v.numplatePhoto = itemObj.getString("numplate_photo");
            v.icPhoto = itemObj.optString("ic_photo");
            v.visitHouse = itemObj.getString("visit_house");
            v.intercomIdUser = itemObj.getInt("intercom_id_user");
            v.idCall = itemObj.getInt("id_call");
            // The phone-call and guard-call fields are optional and default to 0.
            v.phoneCallId = itemObj.optInt("id_phone_call");
            v.phoneCallUserId = itemObj.optInt("phone_call_id_user");
            v.canCallGuard = itemObj.optInt("can_call_guard");

            v.customButtonTitle = itemObj.optString("custom_button_title");
            v.customButtonUrl = itemObj.optString("custom_button_url");

            return v;
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
