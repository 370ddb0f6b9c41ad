// Stand-in for the CCTV player module (camera stream viewer); not rebuilt here: a plain replacement that lets the app code run.
package com.leaf.cctv.object;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A CCTV camera as the server lists it (user/get-cctv.php, the "cctv" array of an emergency
 * event): name, stream url, stream type, credentials ("user:password", may be empty) and the group
 * it belongs to.
 */
public class CameraSource {

    public String name, url, type, cred, groupname;
    public int groupid;
    public boolean is_private;
    /** The camera's JSON as received, passed to CctvViewActivity in the "json" extra. */
    public String oriJsonString;

    public static CameraSource fromJsonObject(Context context, JSONObject jo) {
        CameraSource camera = new CameraSource();
        camera.name = jo.optString("name");
        camera.url = jo.optString("url");
        camera.type = jo.optString("type");
        camera.cred = jo.optString("cred");
        camera.groupid = jo.optInt("groupid");
        camera.groupname = jo.optString("groupname");
        camera.is_private = jo.optInt("is_private") == 1;
        camera.oriJsonString = jo.toString();
        return camera;
    }

    public static ArrayList<CameraSource> fromJsonArray(Context context, JSONArray array) {
        ArrayList<CameraSource> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(fromJsonObject(context, array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
