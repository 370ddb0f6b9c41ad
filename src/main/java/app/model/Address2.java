/*
 * Maps an address between a JSON object and public fields, and joins it into one display line.
 * fromJson needs all eight keys; toJson writes countryid and stateid, not the id_country and
 * id_state keys fromJson reads, so its output differs in shape from the input.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Address2 {

  public String postcode;
  public String city;
  public String address1;
  public String address2;

  public int countryId;
  public String country;
  public int stateId;
  public String state;

  /**
   * A null argument returns null before any parsing. getInt and getString throw on a missing or
   * mistyped key, and the catch turns that into a null result.
   */
  public static Address2 fromJson(JSONObject json) {
    if (json == null) return null;

    Address2 x = null;
    try {
      x = new Address2();
      x.countryId =  json.getInt("id_country");
      x.country = json.getString("country");

      x.stateId = json.getInt("id_state");
      x.state = json.getString("state");

      x.postcode =  json.getString("postcode");
      x.city = json.getString("city");

      x.address1 = json.getString("address1");
      x.address2 = json.getString("address2");
    }
    catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return x;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    try {
      json.put("address1", address1);
      json.put("address2", address2);
      json.put("country", country);
      json.put("countryid", countryId);
      json.put("state", state);
      json.put("stateid", stateId);
      json.put("city", city);
      json.put("postcode", postcode);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  @Override
  public String toString() {
    // address1 is always added first; each later part is added only when non-empty, after ", ".
    // Example: address1 "1 Main St", city "Springfield", postcode "12345", the rest empty gives "1
    // Main St, Springfield, 12345".
    String txt = "";
    txt += address1;
    if (address2 != null && address2.length() > 0) {
      txt += ", "+ address2;
    }
    if (city != null && city.length() > 0) {
      txt += ", "+ city;
    }
    if (postcode != null && postcode.length() > 0) {
      txt += ", "+ postcode;
    }
    if (state != null && state.length() > 0) {
      txt += ", "+ state;
    }
    if (country != null && country.length() > 0) {
      txt += ", "+ country;
    }
    return txt;
  }
}
