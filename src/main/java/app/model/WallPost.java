/*
 * Turns wall-post JSON from the server into objects with author, group, message, thumbnails, like
 * state and permission flags. While parsing, fromJson saves the users who liked a post to the
 * local database and keeps only their ids on the post. listFromJson applies fromJson to each array
 * element and keeps the ones that parse.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.address.AppDatabase;
import app.util.AppUtils;

public class WallPost {
    public int wallPostId, userId, groupId;
    public String userName, groupName, message;
    public String date;

    public ArrayList<String> thumbUrls = new ArrayList<>();
    public int likeCount;
    public boolean liked;
    public boolean deletable, replyable = true, approvable = false;
    public int isApproved = 1;
    public ArrayList<Integer> likedUserIds = new ArrayList<>();
    public ArrayList<WallReply> comments = new ArrayList<>();

    /**
     * Every key read here is required, and a missing one is printed and yields null. Liked users
     * are saved before the later required keys are read, so a post that fails afterwards still
     * leaves those users stored.
     */
    public static WallPost fromJson(Context context, JSONObject itemObj) {
        try {
            WallPost w = new WallPost();
            w.wallPostId = itemObj.getInt("wallpostid");
            w.message = itemObj.getString("message");
            JSONArray thumburls = itemObj.getJSONArray("thumburls");
            if (thumburls != null && thumburls.length() > 0) {
                for (int a = 0; a < thumburls.length(); a++) {
                    w.thumbUrls.add(thumburls.getString(a));
                }
            }
            JSONArray likedUsers = itemObj.getJSONArray("liked_users");
            // Each liked user is parsed with UserProfile.fromJson only to take its userId.
            if (likedUsers.length() > 0) {
                AppDatabase.saveUsers(context, likedUsers);
                for (int i = 0; i < likedUsers.length(); i++) {
                    JSONObject userObj = likedUsers.getJSONObject(i);
                    UserProfile owner = UserProfile.fromJson(userObj);
                    w.likedUserIds.add(owner.userId);
                }
            }

            w.userId = itemObj.getInt("userid");
            w.userName = itemObj.getString("name");
            w.groupId = itemObj.getInt("groupid");
            w.groupName = itemObj.getString("group_name");
            Date d = AppUtils.parseDateTime(itemObj.getString("date"));
            // date holds dateTimeShort text rather than the raw server value.
            w.date = AppUtils.dateTimeShort.format(d);
            w.likeCount = itemObj.getInt("likecount");
            w.liked = itemObj.getBoolean("liked");
            // Each flag is true only for the integer 1, and these reads overwrite the field
            // initialisers.
            w.deletable = itemObj.getInt("deletable")==1;
            w.replyable = itemObj.getInt("replyable")==1;
            w.approvable = itemObj.getInt("approvable")==1;
            w.isApproved = itemObj.getInt("is_approved");
            return w;
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty list, never null, for a null or empty array. Elements that aren't objects
     * or that fromJson rejects are logged and skipped.
     */
    public static ArrayList<WallPost> listFromJson(Context context, JSONArray arr){
        ArrayList<WallPost> items = new ArrayList<>();
        if (arr == null || arr.length() <= 0) {
            return items;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject itemObj = arr.getJSONObject(i);
                WallPost item = fromJson(context, itemObj);
                if (item != null){
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

}
