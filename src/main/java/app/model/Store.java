/*
 * Models a shop parsed from server JSON, with its location, delivery and pickup options, products,
 * photos and weekly opening hours. fromJson also computes the distance from the last stored user
 * location. It records server-flagged favourites in a static id list shared by every Store.
 * listFromJson applies fromJson to each array element, while findProduct looks up a parsed product
 * by id and isOpenAt checks a moment against the stored opening hours.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.AppSettings;
import app.util.AppUtils;

public class Store {
    public boolean loadedAllProducts = false;
    public int id;
    public String name;
    public String desc;
    public String currency;
    public String address;
    public String website;
    public double lat;
    public double lng;
    public int categoryId;
    public String categoryName;
    public String categoryNameTranskey;
    /**
     * Double.MAX_VALUE when no distance could be computed, so it compares greater than any real
     * distance.
     */
    public double distanceKm;
    public double advertiseKm;
    public double serviceKm;
    public JSONObject owner;
    public CustomerAddress customerAddress;
    public JSONArray openingHours;
    public ArrayList<DeliveryZone> deliveryLocations = new ArrayList<>();
    public boolean allowOrderWhenClosed;
    public boolean acceptOnlinePayment;
    public int pointsValue;
    public ArrayList<StoreProduct> products = new ArrayList<>();
    public ArrayList<String> photos = new ArrayList<>();
    public ArrayList<TimeSlot> deliveryArrivalOptions;
    public String refundPolicy;
    public String shippingPolicy;
    public ArrayList<Company> communityPickupLocations;

    /**
     * Holds a reference to the same JSON object fromJson was given.
     */
    public JSONObject rawJson;

    /**
     * Keys read with get* are required, and a missing one is printed and yields null. The last
     * location is read once from AppSettings before parsing.
     */
    public static Store fromJson(JSONObject storeObj){
        String location = AppSettings.lastLocation;
        try{
            Store store = new Store();
            store.rawJson = storeObj;

            store.id = storeObj.getInt("id");
            store.name = storeObj.getString("name");
            store.desc = storeObj.getString("desc");
            store.currency = storeObj.getString("currency");
            store.address = storeObj.getString("address");
            store.website = storeObj.getString("website");

            store.categoryId = storeObj.getInt("catid");
            store.categoryName = storeObj.getString("catname");
            store.categoryNameTranskey = storeObj.getString("catname_transkey");
            store.advertiseKm = storeObj.getDouble("advertisekm");
            store.serviceKm = storeObj.getDouble("servicekm");
            boolean isFavorite = storeObj.optBoolean("favorite", false);
            // Only adds to the shared favourites; a false or missing flag leaves an existing entry
            // in place.
            if (isFavorite) {
                setFavorite(store.id, true);
            }

            store.lat = storeObj.getDouble("lat");
            store.lng = storeObj.getDouble("lng");
            store.pointsValue = storeObj.optInt("leafpointsvalue", 0);
            store.allowOrderWhenClosed = storeObj.optBoolean("alloworder_whenclosed", true);
            boolean allowOrderLocalOnly = storeObj.optBoolean("alloworder_localonly", false);
            store.acceptOnlinePayment = storeObj.optBoolean("acceptonlinepayment", false);

            double distance = Double.MAX_VALUE;
            // Distance is computed only when a last location is stored and both store coordinates
            // are above zero; otherwise distanceKm stays Double.MAX_VALUE.
            if (location != null && location.length() > 0 && store.lat > 0 && store.lng > 0) {
                LatLng latLngLast = AppUtils.parseLatLng(location);
                LatLng storeLatLng = new LatLng(store.lat, store.lng);
                distance = AppUtils.getDistanceKm(latLngLast.latitude, latLngLast.longitude, storeLatLng.latitude, storeLatLng.longitude);
            }
            store.distanceKm = distance;

            store.owner = AppUtils.getFirstJsonObject(storeObj, "owner");

            store.openingHours = storeObj.optJSONArray("openinghours");
            JSONArray deliveryLocationsArr = storeObj.optJSONArray("deliverylocations");
            // The array may be null here, since optJSONArray returns null for a missing key, and
            // it is passed on as it is to the list helpers.
            store.deliveryLocations = DeliveryZone.listFromJson(deliveryLocationsArr);

            JSONArray weightCosts = storeObj.optJSONArray("weightcosts");
            ArrayList<WeightCost> weightCostList = WeightCost.listFromJson(weightCosts);

            JSONArray deliveryOptions = storeObj.optJSONArray("deliveryarrivaloptions");
            store.deliveryArrivalOptions = TimeSlot.fromJsonArray(deliveryOptions);

            store.refundPolicy = storeObj.optString("refundpolicy");
            store.shippingPolicy = storeObj.optString("shippingpolicy");

            JSONArray pickupLocations = storeObj.optJSONArray("communitypickuplocations");
            store.communityPickupLocations = Company.listFromJson(pickupLocations);

            store.loadedAllProducts = storeObj.optBoolean("loaded_all_products", false);
            // product is required, unlike the other arrays, which are read with optJSONArray. The
            // store itself is passed along with the array.
            JSONArray productsArr = storeObj.getJSONArray("product");
            store.products = StoreProduct.fromJsonArray(store, productsArr);

            // customer address
            store.customerAddress = CustomerAddress.fromJson(AppUtils.getFirstJsonObject(storeObj, "customer_address"));
            int idCustomer = storeObj.optInt("id_customer", 0);

            // photos is a comma-separated string, and an empty one gives no photos. Pieces are
            // added without trimming, so "a, b" yields "a" and " b".
            String photosCsvString = storeObj.getString("photos");
            if (photosCsvString.length() > 0) {
                String[] photosStringArr = photosCsvString.split(",");
                for (String urlString : photosStringArr) {
                    store.photos.add(urlString);
                }
            }

            return store;
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty list, never null, for a null or empty array. Elements that aren't objects
     * or that fromJson rejects are logged and skipped.
     */
    public static ArrayList<Store> listFromJson(JSONArray items){
        ArrayList<Store> list = new ArrayList<>();
        if (items == null || items.length() <= 0) {
            return list;
        }
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject itemObj = items.getJSONObject(i);
                Store store = Store.fromJson(itemObj);
                if (store != null) {
                    list.add(store);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // favorites
    public static ArrayList<Integer> favoriteIds;

    /**
     * Creates the shared list on first use. Adding skips an id already present, and removal goes
     * through Integer.valueOf so it removes by value rather than by index.
     */
    public static void setFavorite(int storeId, boolean isFavorite) {
        if (favoriteIds == null) {
            favoriteIds = new ArrayList<>();
        }
        if (isFavorite) {
            if (!favoriteIds.contains(storeId)) {
                favoriteIds.add(storeId);
            }
        } else {
            favoriteIds.remove(Integer.valueOf(storeId));
        }
    }
    /**
     * False until setFavorite has run at least once.
     */
    public static boolean isFavorite(int storeId) {
        if (favoriteIds == null) {
            return false;
        }
        return favoriteIds.contains(storeId);
    }

    /**
     * Linear scan that returns the first product with this id. It returns null when none matches
     * or when products is null or empty.
     */
    public StoreProduct findProduct(int productId) {
        StoreProduct prod = null;
        if (products != null && products.size() > 0) {
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).id == productId) {
                    prod = products.get(i);
                    break;
                }
            }
        }
        return prod;
    }

    /**
     * Only slots at today's Monday-based index are compared. Each slot gets start and end times on
     * nowCal's date, and the method returns true when now lies strictly between them. Any failure,
     * including a null openingHours, is caught and gives false.
     */
    public boolean isOpenAt(Calendar nowCal){
        boolean isOpen = false;
        try{
            JSONArray openingHours = this.openingHours;

            int todayMondayBasedIndex = AppUtils.getMondayBasedDayIndex(nowCal);

            for (int dayOfWeek_mondayBased = 0; dayOfWeek_mondayBased < 7; dayOfWeek_mondayBased++) {
                JSONArray hoursArr = openingHours.optJSONArray(dayOfWeek_mondayBased); // Monday is first day

                if (hoursArr == null || hoursArr.length()<=0){ continue; }

                for (int a = 0; a < hoursArr.length(); a++) {
                    JSONObject obj = hoursArr.getJSONObject(a);

                    // This check sits inside the slot loop, so slots of other days are still read
                    // as objects but are never compared.
                    if (dayOfWeek_mondayBased != todayMondayBasedIndex) { continue; }

                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(nowCal.getTime());
                    // The start gets ":00" and the end ":59" appended for parsing, but only hour
                    // and minute are copied onto the calendars. Seconds and milliseconds of both
                    // bounds therefore come from nowCal.
                    Date dStart = AppUtils.parseDate(obj.getString("start") + ":00", "HH:mm:ss");
                    startCal.set(Calendar.HOUR_OF_DAY, dStart.getHours());
                    startCal.set(Calendar.MINUTE, dStart.getMinutes());
                    Date startDate = startCal.getTime();

                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(nowCal.getTime());
                    Date dEnd = AppUtils.parseDate(obj.getString("end") + ":59", "HH:mm:ss");
                    endCal.set(Calendar.HOUR_OF_DAY, dEnd.getHours());
                    endCal.set(Calendar.MINUTE, dEnd.getMinutes());
                    Date endDate = endCal.getTime();

                    // closing time at or before opening time means the slot runs past midnight
                    if (endDate.equals(startDate) || endDate.before(startDate)) {
                        // For example, a 22:00–02:00 slot gives an end before its start on the
                        // same date, so the end moves to 02:00 on the next day.
                        endCal.add(Calendar.HOUR, 24);
                        endDate = endCal.getTime();
                    }
                    Date date = nowCal.getTime();
                    // Both bounds are exclusive. At 17:00:20 with a slot ending 17:00, the end
                    // becomes 17:00:20, equal to now, so the store doesn't count as open.
                    if (date.after(startDate) && date.before(endDate)) {
                        isOpen = true;
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return isOpen;
    }
}
