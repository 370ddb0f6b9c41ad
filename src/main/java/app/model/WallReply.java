/*
 * Parses one reply to a wall post from JSON.
 */
package app.model;

import android.content.Context;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WallReply {
  public int replyId;
  public int wallPostId;
  public int userId;
  public String userName;
  public String message;
  public String date;
  public boolean deletable = false;


  /**
   * Every key read is required, imageurl and thumburl included, so any missing key returns null.
   * date holds display text made from the raw value with ctx at parse time. deletable is true only
   * for 1.
   */
  public static WallReply fromJson(Context ctx, JSONObject json) {
    WallReply x = null;
    try {
      x = new WallReply();
      x.replyId = json.getInt("replyid");
      x.wallPostId = json.getInt("wallpostid");
      x.message = json.getString("message");
      String imageurl = json.getString("imageurl");
      String thumburl = json.getString("thumburl");
      x.userId = json.getInt("userid");
      x.userName = json.getString("name");
      x.date = AppUtils.formatRelativeDateTimeWithOptions(ctx, json.getString("date"), true, false);
      x.deletable = (json.getInt("deletable") == 1);
    }
    catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return x;
  }
}
