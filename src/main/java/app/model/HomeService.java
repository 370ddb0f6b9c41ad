package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service a community offers to its houses (resident/home-service.php "services"). action
 * "request" asks for the service for one of houses; otherwise it leads to a store or a URL.
 */
public class HomeService {

    /** A house the service can be requested for. */
    public static class Unit {
        public int houseId;
        public String unitId;
    }

    public int idHomeService;
    public int idGroup;
    public String name = "";
    public String description = "";
    public String groupName = "";
    public String action = "";
    public int goToStoreId;
    public String goToUrl = "";
    public ArrayList<Unit> houses = new ArrayList<Unit>();

    public static HomeService fromJson(JSONObject obj) throws JSONException {
        HomeService s = new HomeService();
        s.idHomeService = obj.getInt("id_home_service");
        s.idGroup = obj.optInt("id_group");
        s.name = obj.optString("name");
        s.description = obj.optString("description");
        s.groupName = obj.optString("group_name");
        s.action = obj.optString("action");
        s.goToStoreId = obj.optInt("go_to_store_id");
        s.goToUrl = obj.optString("go_to_url");
        JSONArray houseArray = obj.optJSONArray("houses");
        if (houseArray != null) {
            for (int i = 0; i < houseArray.length(); i++) {
                JSONObject h = houseArray.getJSONObject(i);
                Unit u = new Unit();
                u.houseId = h.optInt("id_house");
                u.unitId = h.optString("unitid");
                s.houses.add(u);
            }
        }
        return s;
    }

    /** A null array gives an empty list; entries that fail to parse are skipped. */
    public static ArrayList<HomeService> fromJsonArray(JSONArray array) {
        ArrayList<HomeService> list = new ArrayList<HomeService>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(fromJson(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
