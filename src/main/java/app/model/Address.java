/*
 * Builds an address from a JSON object. When the type's translation key names an existing string
 * resource, the server's type label is replaced with that localized string.
 */
package app.model;

import android.content.Context;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Address {
    public String line1;
    public String line2;
    public String type;
    public String typeTranslationKey;
    public String photoUrl;

    /**
     * All five keys are required; if one is missing, the error is logged and null is returned.
     */
    public static Address fromJson(Context context, JSONObject item) {
        try {
            Address obj = new Address();
            obj.line1 = item.getString("line1");
            obj.line2 = item.getString("line2");
            obj.type = item.getString("type");
            obj.typeTranslationKey = item.getString("type_translation_key");
            if (obj.typeTranslationKey != null && obj.typeTranslationKey.length() > 0) {
                int localizedResId = AppUtils.getStringResourceId(context, obj.typeTranslationKey);
                // A non-positive id means no string resource matched the key, so the server's own
                // type text is kept.
                if (localizedResId > 0) {
                    obj.type = context.getString(localizedResId);
                }
            }
            obj.photoUrl = item.getString("photo_url");
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
