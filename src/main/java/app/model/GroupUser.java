package app.model;

import org.json.JSONObject;

/**
 * A member of a group as the group sync sends it ("groupusers": {"<groupid>": [GroupUser]}),
 * stored in the groupusers table.
 */
public class GroupUser {

    /** Inserts or replaces one row; the values come from {@link #insertArgs(int)}. */
    public static final String INSERT_SQL = "INSERT OR REPLACE INTO groupusers"
            + " (groupid, userid, roletype, extra_info, chat_without_friend) VALUES (?, ?, ?, ?, ?)";

    public int userId;
    public String roleType = "";
    public String extraInfo = "";
    public int chatWithoutFriend;

    public static GroupUser fromJson(JSONObject obj) {
        GroupUser u = new GroupUser();
        u.userId = obj.optInt("userid");
        u.roleType = obj.optString("roletype");
        u.extraInfo = obj.optString("extra_info");
        u.chatWithoutFriend = obj.optInt("chat_without_friend");
        return u;
    }

    public Object[] insertArgs(int groupId) {
        return new Object[]{groupId, userId, roleType, extraInfo, chatWithoutFriend};
    }
}
