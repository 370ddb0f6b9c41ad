/*
 * Copies a house's property_info object into one PropertyUnit. Thirteen text fields are read
 * straight into strings, then persons_in_charge and photos are walked as arrays. Each array entry
 * is checked on its own, so one bad entry drops only itself, and a missing array leaves its list
 * empty.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale and unit details of a house (HouseInfo "property_info"): project, phase, block and unit,
 * sale data, areas, the persons in charge and photos.
 */
public class PropertyUnit {

    /** A photo of the unit: label, date and image URL. */
    public static class Photo {
        /**
         * Filled with optString in fromJson, so a photo without "name", "date" or "url" gets an
         * empty string rather than null.
         */
        public String name;
        public String date;
        public String url;
    }

    /**
     * All of these stay strings, including spaPrice and both areas, so they are shown exactly as
     * sent and never parsed as numbers. A missing key gives "".
     */
    public String projectName, phaseName, blockName, unitNumber, referenceNumber, propertyType,
            design, saleDate, spaPrice, spaDate, buildUpArea, landArea, salesPerson;
    public ArrayList<UserProfile> personsInCharge = new ArrayList<UserProfile>();
    public ArrayList<Photo> photos = new ArrayList<Photo>();

    public static PropertyUnit fromJson(Context context, JSONObject obj) {
        PropertyUnit p = new PropertyUnit();
        p.projectName = obj.optString("project_name");
        p.phaseName = obj.optString("phase_name");
        p.blockName = obj.optString("block_name");
        p.unitNumber = obj.optString("unit_number");
        p.referenceNumber = obj.optString("reference_number");
        p.propertyType = obj.optString("property_type");
        p.design = obj.optString("design");
        p.saleDate = obj.optString("sale_date");
        p.spaPrice = obj.optString("spa_price");
        p.spaDate = obj.optString("spa_date");
        p.buildUpArea = obj.optString("build_up_area");
        p.landArea = obj.optString("land_area");
        p.salesPerson = obj.optString("sales_person");
        JSONArray persons = obj.optJSONArray("persons_in_charge");
        if (persons != null) {
            for (int i = 0; i < persons.length(); i++) {
                // optJSONObject gives null for an entry that is not an object. Whatever
                // UserProfile.fromJson returns as null is not added, so personsInCharge holds only
                // parsed profiles.
                UserProfile u = UserProfile.fromJson(persons.optJSONObject(i));
                if (u != null) p.personsInCharge.add(u);
            }
        }
        JSONArray photoArray = obj.optJSONArray("photos");
        if (photoArray != null) {
            for (int i = 0; i < photoArray.length(); i++) {
                // A non-object photo entry makes getJSONObject throw; it is logged and skipped.
                // For example, [{...}, "x"] yields one photo.
                try {
                    JSONObject o = photoArray.getJSONObject(i);
                    Photo photo = new Photo();
                    photo.name = o.optString("name");
                    photo.date = o.optString("date");
                    photo.url = o.optString("url");
                    p.photos.add(photo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return p;
    }
}
