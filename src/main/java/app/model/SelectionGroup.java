/*
 * Parses filter groups from JSON. Each group holds numbered selections, each with an SQL where
 * clause, and each group and selection carries per-language titles. Titles are stored in maps
 * keyed by the language id as a string. A title lookup picks the entry matching the context's
 * lang_id string and falls back to the first title parsed. listByType keeps only groups whose
 * newstype equals the given type. Both list methods number the kept items 0, 1, 2 in array order.
 */
package app.model;

import android.content.Context;

import com.leaf.appsdk.StringRes;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionGroup {

  /**
   * Keys are dense positions assigned by Selection.listFromJson, not ids taken from the JSON.
   */
  public LinkedHashMap<Integer, Selection> selections = new LinkedHashMap<Integer, Selection>();
  public LinkedHashMap<String, String> titles;
  public LinkedHashMap<String, String> defaultTitles;

  /**
   * Raw arrays as parsed, kept next to the maps built from them.
   */
  public JSONArray titlesJson;
  public JSONArray defaultSelectionJson;


  public static class Selection {
    public LinkedHashMap<String, String> titles;
    public String sqlWhere;
    public JSONArray titlesJson;
    public int initDefault = 0;


    /**
     * sql_where and titles are required; is_init_default defaults to 0. Catching Exception means
     * any failure, including a null json, returns null instead of throwing.
     */
    public static Selection fromJson(Context ctx, JSONObject json) {
      Selection x = null;

      try {
        x = new Selection();
        x.sqlWhere = json.getString("sql_where");
        x.initDefault = json.optInt("is_init_default");

        x.titles = new LinkedHashMap<String, String>();
        x.titlesJson = json.getJSONArray("titles");
        if (x.titlesJson != null && x.titlesJson.length() > 0) {
          for (int j=0; j < x.titlesJson.length(); j++) {
            JSONObject langJson = x.titlesJson.getJSONObject(j);
            int langId = langJson.getInt("langid");
            String title = langJson.getString("title");
            // Example: langid 2 becomes key "2", so it can match the string from ctx.getString. A
            // repeated langid replaces the title but keeps the first key's place in the
            // LinkedHashMap, and that order decides the fallback title.
            x.titles.put(""+ langId, title);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      return x;
    }


    /**
     * Positions count only parsed items. If the second of three elements fails, the other two get
     * keys 0 and 1. Null or empty input gives an empty map.
     */
    public static LinkedHashMap<Integer, SelectionGroup.Selection> listFromJson(Context ctx, JSONArray jsonArr) {
      LinkedHashMap<Integer, Selection> list = new LinkedHashMap<Integer, SelectionGroup.Selection>();

      int i = 0;
      if (jsonArr != null && jsonArr.length() > 0) {
        for (int j=0; j < jsonArr.length(); j++) {
          try {
            JSONObject json = jsonArr.getJSONObject(j);
            Selection x = fromJson(ctx, json);
            if (x != null) list.put(i++, x);
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      return list;
    }


    /**
     * Example: titles {"1": "A", "2": "B"} with lang_id "2" gives "B"; with lang_id "3" it gives
     * "A", the first inserted. titles must be non-null, which fromJson ensures.
     */
    public String getTitle(Context ctx) {
      if (titles.size() == 0) return "";

      String title = titles.values().iterator().next();
      if ( titles.containsKey(ctx.getString(StringRes.lang_id)) ) title = titles.get(ctx.getString(StringRes.lang_id));
      return title;
    }
  }


  /**
   * selections, titles and default_selection_titles must all be present, or the whole group is
   * null. A selection that fails on its own is only dropped from the map.
   */
  public static SelectionGroup fromJson(Context ctx, JSONObject json) {
    SelectionGroup x = null;
    try {
      x = new SelectionGroup();
      x.selections = Selection.listFromJson(ctx, json.getJSONArray("selections"));

      x.titles = new LinkedHashMap<String, String>();
      x.titlesJson = json.getJSONArray("titles");
      if (x.titlesJson != null && x.titlesJson.length() > 0) {
        for (int j=0; j < x.titlesJson.length(); j++) {
          JSONObject langJson = x.titlesJson.getJSONObject(j);
          int langId = langJson.getInt("langid");
          String title = langJson.getString("title");
          x.titles.put("" + langId, title);
        }
      }

      x.defaultTitles = new LinkedHashMap<String, String>();
      // Filled the same way as titles, from default_selection_titles, and read by getDefaultTitle.
      x.defaultSelectionJson = json.getJSONArray("default_selection_titles");
      if (x.defaultSelectionJson != null && x.defaultSelectionJson.length() > 0) {
        for (int j=0; j < x.defaultSelectionJson.length(); j++) {
          JSONObject langJson = x.defaultSelectionJson.getJSONObject(j);
          int langId = langJson.getInt("langid");
          String title = langJson.getString("title");
          x.defaultTitles.put("" + langId, title);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return x;
  }


  /**
   * navigationType must be non-null. An element lacking newstype compares as "" from optString, so
   * it is skipped unless navigationType is empty.
   */
  public static LinkedHashMap<Integer, SelectionGroup> listByType(Context ctx, String navigationType, JSONArray jsonArr) {
    LinkedHashMap<Integer, SelectionGroup> list = new LinkedHashMap<Integer, SelectionGroup>();

    int i = 0;
    if (jsonArr != null && jsonArr.length() > 0) {
      for (int j=0; j < jsonArr.length(); j++) {
        try {
          JSONObject json = jsonArr.getJSONObject(j);
          if (!navigationType.equals(json.optString("newstype"))) continue;
          SelectionGroup x = fromJson(ctx, json);
          if (x != null) list.put(i++, x);
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return list;
  }


  /**
   * Same lookup and fallback as getTitle, over the default selection titles.
   */
  public String getDefaultTitle(Context ctx) {
    String title = "";
    if (defaultTitles.size() == 0) return title;

    title = defaultTitles.values().iterator().next();
    if ( defaultTitles.containsKey(ctx.getString(StringRes.lang_id)) ) title = defaultTitles.get(ctx.getString(StringRes.lang_id));
    return title;
  }


  public String getTitle(Context ctx) {
    String title = "";
    if (titles.size() == 0) return title;

    title = titles.values().iterator().next();
    if ( titles.containsKey(ctx.getString(StringRes.lang_id)) ) title = titles.get(ctx.getString(StringRes.lang_id));
    return title;
  }
}
