package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product in a store's catalogue (the store's "product" array): prices, order limits, stock,
 * points, photos, add-on attributes and the ways it can be fulfilled.
 */
public class StoreProduct {
    public Store store;
    public int id;
    public String name = "";
    public String description = "";
    public int categoryId;
    public String categoryName = "";
    public double normalPrice;
    /** Applies only when positive and below normalPrice. */
    public double discountedPrice;
    public int minOrder;
    /** 0: no limit. */
    public int maxOrder;
    /** Negative: stock is not tracked. */
    public int stockQuantity = -1;
    public boolean lowStockWarning;
    public int maxLeafPoints;
    public int maxRewardPoints;
    /** In kg. */
    public double weight;
    /** Unit of measure, e.g. "kg"; empty for pieces. */
    public String uom = "";
    public String specifications = "";
    /** Minutes needed before pickup; negative: none. */
    public int preparationMinutes = -1;
    public boolean allowOrder = true;
    public boolean allowPickup;
    public boolean allowDelivery;
    public boolean allowCashOnPickup;
    public boolean allowCashOnDelivery;
    public boolean allowCashOnCommunityPickup;
    public ArrayList<String> photos = new ArrayList<String>();
    /**
     * Add-ons. As in Product, a PriceEntry holds the attribute id in count and its price in
     * amount; label is the name and currency the photo URL.
     */
    public ArrayList<PriceEntry> attributes = new ArrayList<PriceEntry>();

    public static StoreProduct fromJson(Store store, JSONObject obj) throws JSONException {
        StoreProduct p = new StoreProduct();
        p.store = store;
        p.id = obj.getInt("id");
        p.name = obj.optString("name");
        p.description = obj.optString("desc");
        p.categoryId = obj.optInt("catid");
        p.categoryName = obj.optString("catname");
        p.normalPrice = obj.optDouble("normalprice", 0);
        p.discountedPrice = obj.optDouble("discountedprice", 0);
        p.minOrder = obj.optInt("minorder");
        p.maxOrder = obj.optInt("maxorder");
        p.stockQuantity = obj.optInt("stockquantity", -1);
        p.lowStockWarning = obj.optBoolean("lowstockwarning", false);
        p.maxLeafPoints = obj.optInt("maxleafpoints");
        p.maxRewardPoints = obj.optInt("maxrewardpoints");
        p.weight = obj.optDouble("weight", 0);
        p.uom = obj.optString("uom");
        p.specifications = obj.optString("specifications");
        p.preparationMinutes = obj.optInt("preparationminutes", -1);
        p.allowOrder = obj.optBoolean("alloworder", true);
        p.allowPickup = obj.optBoolean("allowpickup", false);
        p.allowDelivery = obj.optBoolean("allowdelivery", false);
        p.allowCashOnPickup = obj.optBoolean("allowcashonpickup", false);
        p.allowCashOnDelivery = obj.optBoolean("allowcashondelivery", false);
        p.allowCashOnCommunityPickup = obj.optBoolean("allowcashoncommunitypickup", false);
        // A comma-separated list, as for stores: "a.jpg,b.jpg" gives two photos, "" none.
        String photosCsv = obj.optString("photos");
        if (photosCsv.length() > 0) {
            for (String url : photosCsv.split(",")) {
                p.photos.add(url);
            }
        }
        JSONArray attributeArray = obj.optJSONArray("attributes");
        if (attributeArray != null) {
            for (int i = 0; i < attributeArray.length(); i++) {
                JSONObject a = attributeArray.getJSONObject(i);
                PriceEntry entry = new PriceEntry();
                entry.count = a.getInt("id_attribute");
                entry.amount = a.optDouble("attribute_price", 0);
                entry.label = a.optString("name");
                entry.currency = a.optString("photo");
                p.attributes.add(entry);
            }
        }
        if (obj.optBoolean("favorite", false)) {
            setFavorite(p.id, true);
        }
        return p;
    }

    /** A null array gives an empty list; products that fail to parse are skipped. */
    public static ArrayList<StoreProduct> fromJsonArray(Store store, JSONArray array) {
        ArrayList<StoreProduct> list = new ArrayList<StoreProduct>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(fromJson(store, array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /** True if the product can be had in at least one way. */
    public boolean allowsAnyFulfilment() {
        return allowPickup || allowDelivery || allowCashOnPickup || allowCashOnDelivery || allowCashOnCommunityPickup;
    }

    /** The add-on with this id, or null. */
    public PriceEntry getAttribute(int attributeId) {
        for (PriceEntry entry : attributes) {
            if (entry.count == attributeId) return entry;
        }
        return null;
    }

    // favourites, kept for the session like Store's
    private static final ArrayList<Integer> favoriteIds = new ArrayList<Integer>();

    public static boolean isFavorite(int productId) {
        return favoriteIds.contains(productId);
    }

    public static void setFavorite(int productId, boolean favorite) {
        if (favorite) {
            if (!favoriteIds.contains(productId)) favoriteIds.add(productId);
        } else {
            favoriteIds.remove(Integer.valueOf(productId));
        }
    }
}
