package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files a group shares (an entry of resident/file.php "files"): the group and its file tree.
 */
public class FileGroup {
    public int groupId;
    public String name = "";
    public ArrayList<FileEntry> files = new ArrayList<FileEntry>();

    /** A null array gives an empty list; entries that are not objects are skipped. */
    public static ArrayList<FileGroup> fromJsonArray(JSONArray array) {
        ArrayList<FileGroup> list = new ArrayList<FileGroup>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                FileGroup g = new FileGroup();
                g.groupId = obj.optInt("id_group");
                g.name = obj.optString("group_name");
                g.files = FileEntry.listFromJson(obj.optJSONArray("files"));
                list.add(g);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
