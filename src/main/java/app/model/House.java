/*
 * Holds one house's settings parsed from a server JSON object and offers its delivery-service
 * names as picker options. fromJson fills the fields, localizes guest messages that start with a
 * bracket through GroupInfo.localizedTitle, and supplies default guest required fields.
 * getDeliveryOptions appends a localized "others" entry after the parsed delivery services.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.leaf.appsdk.StringRes;

public class House {
    public int houseId;
    public String houseName = "";
    public String address = "";
    public String commonLocale = "";
    public ArrayList<DeliveryService> deliveryServices = new ArrayList<>();
    public String validityMode = "slider_tolerance";
    public boolean designatedCarParkEnabled = false;
    public int toleranceMax = 0;
    public int toleranceMin = 0;
    public int toleranceStep = 0;
    public String addGuestMessage = "";
    public String addGuestIcMessage = "";
    public boolean canSendSmsToAll;
    public boolean canSendEmailToAll;
    public boolean memberFaceEnabled = false;
    /**
     * Lists the guest fields this house requires; fromJson never leaves it empty and falls back to
     * name and phonenumber.
     */
    public ArrayList<String> requiredFields = new ArrayList<>();

    /**
     * houseid, housename, common_locale, house_address and the three appointment_tolerance keys
     * are required; if one is missing, the error is logged and the whole house is null. The other
     * keys are optional and fall back to empty strings, false or the defaults shown.
     */
    public static House fromJson(Context context, JSONObject json) {
        try {
            House obj = new House();

            obj.houseId = json.getInt("houseid");
            obj.houseName = json.getString("housename");
            obj.commonLocale = json.getString("common_locale");
            obj.address = json.getString("house_address");

            if (true) {
                JSONArray apiRequiredFields = json.optJSONArray("required_fields");
                if (apiRequiredFields != null && apiRequiredFields.length() > 0) {
                    for (int i = 0; i < apiRequiredFields.length(); i++) {
                        String s = apiRequiredFields.getString(i);
                        obj.requiredFields.add(s);
                    }
                }

                if (obj.requiredFields.size() == 0) {
                    obj.requiredFields.add("name");
                    obj.requiredFields.add("phonenumber");
                }
            }

            obj.addGuestMessage = json.optString("add_guest_message");
            // Only text starting with "[" is passed to localizedTitle, with the raw message as its
            // fallback; any other text is used as is.
            if (obj.addGuestMessage.startsWith("[")) {
                obj.addGuestMessage = GroupInfo.localizedTitle(context, obj.addGuestMessage, obj.addGuestMessage);
            }

            obj.addGuestIcMessage = json.optString("add_guest_ic_message");
            if (obj.addGuestIcMessage.startsWith("[")) {
                obj.addGuestIcMessage = GroupInfo.localizedTitle(context, obj.addGuestIcMessage, obj.addGuestIcMessage);
            }

            obj.canSendEmailToAll = json.optBoolean("can_send_email_to_all");
            obj.canSendSmsToAll = json.optBoolean("can_send_sms_to_all");
            obj.designatedCarParkEnabled = json.optBoolean("designated_car_park_enabled");

            final JSONArray developer_services = json.optJSONArray("delivery_services");
            if(developer_services != null && developer_services.length() > 0) {
                for (int i = 0; i < developer_services.length(); i++) {
                    // This read sits outside the inner try, so an element that is not an object
                    // aborts the whole parse and returns null. An entry missing name or logo is
                    // only skipped.
                    final JSONObject e = developer_services.getJSONObject(i);
                    try {
                        obj.deliveryServices.add(new DeliveryService(e.getString("name"), e.getString("logo")));
                    } catch (Exception e2) {
                    }
                }
            }

            obj.validityMode = json.optString("validity_mode", "slider_tolerance");
            obj.toleranceMax = json.getInt("appointment_tolerance_max");
            obj.toleranceMin = json.getInt("appointment_tolerance_min");
            obj.toleranceStep = json.getInt("appointment_tolerance_step");
            obj.memberFaceEnabled = json.optBoolean("member_face_enabled");

            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the service names in order, followed by the localized "others" label. For example,
     * two services give a three-item array with "others" at index 2, and with no services only
     * "others" is returned.
     */
    public String[] getDeliveryOptions(Context context)
    {
        if(deliveryServices == null || deliveryServices.size() == 0)
            return new String[]{ context.getString(StringRes.delivery_service_others)};

        String[] arr = new String[deliveryServices.size() + 1];
        int i;
        for(i = 0; i < deliveryServices.size(); i++){
            arr[i] = deliveryServices.get(i).name;
        }
        // After the loop, i equals deliveryServices.size(), which is the last slot of the array.
        arr[i] =  context.getString(StringRes.delivery_service_others);

        return arr;
    }

    public static class DeliveryService {
        public DeliveryService(String name, String logo) {
            this.name = name;
            this.logo = logo;
        }

        public String name, logo;
    }
}
