/*
 * Describes a rule that maps an incoming URL to a native screen and launches that screen with
 * extras. fromJson and fromJsonArray build rules from server JSON, matches tests a URL against the
 * rule's domains, path and query rules, and launch starts the configured activity through
 * startNativeAction. matches writes each query value it finds into the rule's MatchRule objects,
 * and startNativeAction reads those values back for "query:" substitutions. So matches must be
 * called on the same rule just before launch.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkRule {

    /**
     * Hosts are compared with the URL's host by exact equality, so a subdomain matches only if it
     * is listed itself.
     */
    public ArrayList<String> matchDomains;
    public String matchPath;   // if this is specified, then use .contains() to match url
    public ArrayList<MatchRule> matchQueries;
    public String androidActivity;
    public ArrayList<KeyValue> androidIntents;

    /**
     * The result is null when match_domain or android_activity is empty. It is also null, after
     * logging, when the match_domain, match_query or android_intent array is missing or any other
     * exception occurs. matchPath and matchQueries stay null when their JSON values are empty, and
     * matches() treats null as no constraint.
     */
    public static DeepLinkRule fromJson(JSONObject item) {
        try {
            DeepLinkRule obj = new DeepLinkRule();
            obj.matchDomains = new ArrayList<>();

            JSONArray matchDomainJson = item.getJSONArray("match_domain");
            if (matchDomainJson.length() == 0)
                return null;

            for (int i=0; i<matchDomainJson.length(); i++) {
                obj.matchDomains.add(matchDomainJson.getString(i));
            }

            String matchPath = item.optString("match_path");
            if (matchPath.length() > 0)
                obj.matchPath = matchPath;

            JSONArray matchQuery = item.getJSONArray("match_query");
            if (matchQuery.length() > 0) {
                obj.matchQueries = new ArrayList<>();
                for (int i=0; i<matchQuery.length(); i++) {
                    MatchRule r = MatchRule.fromJson(matchQuery.getJSONObject(i));
                    if (null != r) {
                        obj.matchQueries.add(r);
                    }
                }
            }

            String androidActivity = item.optString("android_activity");
            if (androidActivity.length() > 0) {
                obj.androidActivity = androidActivity;
                obj.androidIntents = KeyValue.listFromJson(item.getJSONArray("android_intent"));
            } else {
                return null;
            }
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Non-object elements are logged and skipped, and rejected rules are left out, so a null or
     * empty array gives an empty list.
     */
    public static ArrayList<DeepLinkRule> fromJsonArray(JSONArray jsonArray) {
        ArrayList<DeepLinkRule> list = new ArrayList<>();
        if (null != jsonArray && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    DeepLinkRule obj = DeepLinkRule.fromJson(jsonArray.getJSONObject(i));
                    if (null != obj)
                        list.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Loads the activity class by its fully qualified name and adds one extra per KeyValue, typed
     * by its type field. "int" goes through AppUtils.parseIntOrZero, "string" is put as is,
     * "boolean" is true only for "true" in any letter case, and any other type adds nothing. Any
     * exception, such as an unknown class name, is logged and the method returns false.
     */
    public static boolean startNativeAction(Context context, String activity, ArrayList<KeyValue> intentValues, ArrayList<MatchRule> matchQueryValues) {
        try {
            Class<?> activityClz = Class.forName(activity);
            Intent intent = new Intent(context, activityClz);

            if (null != intentValues && intentValues.size() > 0) {
                for (KeyValue _v : intentValues) {
                    String value = _v.value;
                    // a "query:<key>" value is replaced with the value of the matching query parameter
                    if (value.startsWith("query:") && null != matchQueryValues && matchQueryValues.size() > 0) {
                        // When no rule has the referenced key, the loop ends without a change and
                        // the literal "query:" text is passed on as the value.
                        for (MatchRule r : matchQueryValues) {
                            // valueInUrl comes from the last matches() call. For example, key
                            // "id" with URL "...?id=42" turns "query:id" into "42".
                            if (("query:" + r.key).equals(value)) {
                                value = r.valueInUrl;
                                break;
                            }
                        }
                    }

                    if (_v.type.equals("int")) {
                        intent.putExtra(_v.key, AppUtils.parseIntOrZero(value));
                    } else if (_v.type.equals("string")) {
                        intent.putExtra(_v.key, value);
                    } else if (_v.type.equals("boolean")) {
                        intent.putExtra(_v.key, value.toLowerCase().equals("true"));
                    }
                }
            }

            AppUtils.logDebug("runNativeAction() startActivity "+activityClz.toString());
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Query substitutions use whatever valueInUrl values the last matches() call left.
     */
    public boolean launch(Context context) {
        return DeepLinkRule.startNativeAction(context, this.androidActivity, this.androidIntents, this.matchQueries);
    }

    /**
     * Checks run in the order domain, path, query, and the first failure returns false. Query
     * values already found stay stored in their MatchRule objects even when a later rule fails,
     * and an absent optional parameter stores null.
     */
    public boolean matches(String url) {
        Uri uri = Uri.parse(url);
        if (null != this.matchDomains && this.matchDomains.size() > 0) {
            if (!this.matchDomains.contains(uri.getHost())) {
                return false;
            }
        }
        if (null != this.matchPath) {
            // This is a substring test on the whole URL string, so the text can also match inside
            // the host or the query.
            if (!url.contains(this.matchPath))
                return false;
        }
        if (null != this.matchQueries && this.matchQueries.size() > 0) {
            for (MatchRule mr : this.matchQueries)   {
                String valueInUrl = uri.getQueryParameter(mr.key);
                if (null == valueInUrl && mr.required) {
                    // not matched
                    return false;
                }

                if (null != valueInUrl) {
                    // An optional parameter that is absent is never compared against matchValue.
                    if (null != mr.matchValue && !mr.matchValue.equals(valueInUrl)) {
                        // matchValue not matched
                        return false;
                    }
                }

                mr.valueInUrl = valueInUrl;    // even if this valueInUrl is null, we still assign it's value back to valueInUrl, a null value.
            }
        }
        return true;
    }
}
