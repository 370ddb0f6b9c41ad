/*
 * Parses company id and name pairs from JSON, one at a time or as an array.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Company {

  public String companyName;
  public int companyId;


  /**
   * json must not be null. A missing companyid or companyname returns null.
   */
  public static Company fromJson(JSONObject json) {
    Company x = null;
    try {
      x = new Company();
      x.companyId = json.getInt("companyid");
      x.companyName = json.getString("companyname");
    }
    catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return x;
  }


  /**
   * Null or empty input gives an empty list. Null results from fromJson are added as they are, so
   * the list can hold null entries.
   */
  public static ArrayList<Company> listFromJson(JSONArray jsonArr) {
    ArrayList<Company> list = new ArrayList<Company>();
    if (jsonArr == null || jsonArr.length() == 0) {
      return list;
    }

    for (int i=0; i < jsonArr.length(); i++) {
      try {
        JSONObject json = jsonArr.getJSONObject(i);
        list.add(Company.fromJson(json));
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return list;
  }
}
