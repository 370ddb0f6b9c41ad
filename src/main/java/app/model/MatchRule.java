package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One query parameter condition of a DeepLinkRule ("match_query" entry): the parameter key, the
 * value it must have (null: any value) and whether it must be present. matches() stores the
 * value found in the URL in valueInUrl.
 */
public class MatchRule {
    public String key;
    public String matchValue;
    public boolean required;
    public String valueInUrl;

    /** Returns null when "key" is missing. */
    public static MatchRule fromJson(JSONObject obj) {
        try {
            MatchRule r = new MatchRule();
            r.key = obj.getString("key");
            r.matchValue = obj.has("value") && !obj.isNull("value") ? obj.getString("value") : null;
            r.required = obj.optBoolean("required", false);
            return r;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
