/*
 * Refreshes the locally stored groups, users and group members from the server and then triggers
 * follow-up syncs. startSynchronous is the entry point: it counts pending join requests from the
 * groups table, calls syncGroups, then runs country-state and report syncs. syncGroups posts the
 * local database fingerprints and permission flags, then applies the response inside one write
 * transaction: it upserts or deletes groups, reconciles member rows and updates the settings row.
 * The two public static fields carry results between the two methods, and syncGroups must finish
 * before startSynchronous reads lastNewGroup.
 */
package app.receiver;

import app.address.AppDatabase;
import app.model.GroupInfo;
import app.model.GroupUser;
import app.home.SyncActivity;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.NotificationHelper;
import app.net.SyncApi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.leaf.app.service.GetPhotoIntentService;

import com.leaf.common.db.BaseDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller shares the same pendingJoinCount and lastNewGroup
 * values.
 */
public class GroupSyncApi {
    /**
     * Total number of comma-separated entries found in every groups.requestedtojoin value during
     * the last startSynchronous call.
     */
    public static int pendingJoinCount = 0;
    /**
     * The last group that syncGroups inserted as a new row in its most recent successful run, or
     * null when none was inserted or the response could not be applied.
     */
    public static GroupInfo lastNewGroup = null;

    /**
     * Does nothing unless the user is logged in. The later steps run in a fixed order: the
     * join-request count, the group sync, the country states, the pending report, the new-group
     * follow-up and finally the cache flag.
     */
    public static void startSynchronous(Context context) {
        if (!AppSettings.isLoggedIn()) {
            AppUtils.logDebug("SyncGroupAPI: startSynchronous() return not logged in");
            return;
        }
        AppUtils.logDebug("SyncGroupAPI: startSynchronous() started");
        // Both results are reset so that values from an earlier run never leak into this one.
        pendingJoinCount = 0;
        lastNewGroup = null;
        BaseDatabase db = AppDatabase.getInstance(context);

        try {
            db.beginTransaction(false);
            Cursor requestedtojoin = db.rawQuery("SELECT requestedtojoin FROM groups");
            try {
            if (requestedtojoin.getCount() > 0) {
                requestedtojoin.moveToFirst();
                while (!requestedtojoin.isAfterLast()) {
                    String string = requestedtojoin.getString(
                            requestedtojoin.getColumnIndex("requestedtojoin"));
                    // Empty values add nothing. Otherwise each comma-separated piece counts as one
                    // request, so "3,7,9" adds 3 to pendingJoinCount.
                    if (string.length() != 0) {
                        final String[] split = string.split(",");
                        pendingJoinCount += split.length;
                    }
                    requestedtojoin.moveToNext();
                }
            }
            } finally {
                requestedtojoin.close();
            }
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // syncGroups sets lastNewGroup, so it has to run before the check below.
        syncGroups(context);
        SyncApi.syncCountryStates(context,
                AppSettings.countryId,
                true,
                null,
                null);
        SyncApi.sendPendingReport(context);
        // Reached only when syncGroups inserted at least one group that was not stored before.
        if (lastNewGroup != null) {
            AppUtils.logDebug("SyncGroupAPI: Has new Group. Groupname=" + lastNewGroup.groupName);
            AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                @Override
                public Void doInBackground(Void... voids) {
                    AppUtils.logDebug("SyncGroupAPI: refreshCalendarEvent, refreshAnnouncement, syncSmartLocks");
                    SyncApi.refreshCalendarEvents(context, null);
                    SyncApi.refreshAnnouncementAsync(context, null);
                    SyncApi.refreshSmartCard(context, null);
                    return null;
                }
            };
            // On Honeycomb and later, execute() runs tasks one after another, so the thread-pool
            // executor lets these refreshes run alongside other queued tasks.
            if (AppUtils.isHoneycombOrLater())
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
            // The notification and the remembered last group id are written only when no
            // SyncActivity instance is recorded as current.
            if (SyncActivity.current == null) {
                NotificationHelper.showAllGroupNotification(context, lastNewGroup.groupName);
                AppSettings.lastGroupId = lastNewGroup.groupId;
                AppDatabase.updateSetting(context, "lastgroupid", "" + lastNewGroup.groupId);
            }
        }
        // Set after every logged-in run, including runs where the server request failed.
        AppDatabase.groupCacheStale = true;
    }

    /**
     * Rebuilds a comma-separated id string by trimming each piece and passing it through
     * AppUtils.parseIntOrZero, so " 5 , 8" becomes "5,8". The result is placed directly inside SQL
     * IN (...) clauses.
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(AppUtils.parseIntOrZero(id.trim()));
        }
        return sb.toString();
    }

    /**
     * Sends one request and, only when it succeeds, rewrites the groups, groupusers, users,
     * conversations, chats, mysettings and beacon data from the JSON reply. A JSONException
     * anywhere outside the two inner user blocks ends the transaction without marking it
     * successful and clears lastNewGroup.
     */
    public static void syncGroups(Context context) {
        lastNewGroup = null;
        SharedPreferences prefs = AppUtils.getPreferences(context);
        // Every fragment starts with '&', so the whole string can be appended after the md5
        // parameters without adding another separator.
        String postdata = "";
        postdata = postdata + "&allow_contact_access=" + (AppUtils.hasContactsPermission(context) ? 1 : 0);
        postdata = postdata + "&allow_location_access=" + (AppUtils.hasLocationPermission(context) ? 1 : 0);
        postdata = postdata + "&allow_log_report=" + (prefs.getBoolean("allow_report_logs", false) ? 1 : 0);
        postdata = postdata + "&last_app_sync=" + AppSettings.lastAppSync;

        // A full body looks like
        // "user_db_md5=...&group_user_db_md5=...&allow_contact_access=1&allow_location_access=0&allow_log_report=0&last_app_sync=...".
        // The md5 values let the server see which user and member data the device already holds.
        String postData =
                "user_db_md5=" + AppDatabase.getUserDbMd5(context)
                        + "&group_user_db_md5=" + AppDatabase.getGroupUserDbMd5(context)
                        + postdata;

        SyncApi.ApiResponse response = SyncApi.requestSync(context, "groups/get-my-groups-and-users-v6.php", postData);
        AppUtils.logDebug("SyncGroupAPI: sync response = " + response.rawData);
        // On a failed response nothing is written, and lastNewGroup stays null from the reset
        // above.
        if (response.isSuccess()) {
            BaseDatabase db = AppDatabase.getInstance(context);
            try {
                JSONObject json = response.json;
                ArrayList<String> settingsChanges = new ArrayList<String>();
                // Runs before beginWrite, so these settings are applied outside the transaction
                // that the rest of the reply uses.
                SyncApi.applySettingsResponse(context, json.getJSONObject("self"));
                // Everything from here until markTransactionSuccessful belongs to one transaction
                // that endTransaction closes in the finally block.
                db.beginWrite();
                int i = 0;
                LinkedHashMap<String, GroupInfo> linkedHashMap = new LinkedHashMap<String, GroupInfo>();
                JSONArray groupArray = json.getJSONArray("groups");
                AppUtils.logDebug("SyncGroupAPI: save groups count = " + groupArray.length());
                // Groups are keyed by their id as a string. Entries that are null or have ids of 0
                // or below are dropped, and for a repeated id only the first occurrence is kept.
                for(i=0; i < groupArray.length(); i++){
                    GroupInfo group = GroupInfo.fromJson(groupArray.getJSONObject(i));
                    if((group != null) && group.groupId > 0 && !linkedHashMap.containsKey("" + group.groupId)){
                        linkedHashMap.put("" + group.groupId, group);
                    }
                }
                // getString requires the key to be present. An empty value skips both deletes, and
                // any other value removes conversations and single chats with the listed user ids.
                if(json.getString("deleted_conversations").length() > 0){
                    String deletedConversationIds = toIdList(json.getString("deleted_conversations"));
                    db.execSql("DELETE FROM conversations WHERE withuserid IN ("+ deletedConversationIds + ")");
                    db.execSql("DELETE FROM chats WHERE single_withuserid IN ("+ deletedConversationIds + ")");
                }
                // Each server group is either updated in place or inserted, and
                // group_photo_pending is worked out along the way in the reused variable i.
                Iterator it = linkedHashMap.entrySet().iterator();
                while(it.hasNext()){
                    GroupInfo group = (GroupInfo)((Map.Entry)it.next()).getValue();
                    Cursor taman = db.rawQuery("SELECT groupid, group_photo_md5, group_photo_pending FROM groups WHERE groupid = " + group.groupId);
                    if(taman.getCount() > 0){
                        taman.moveToFirst();
                        String photo_md5 = taman.getString(taman.getColumnIndex("group_photo_md5"));
                        // An existing row keeps its stored pending flag unless one of the
                        // conditions below forces it to 1.
                        i = taman.getInt(taman.getColumnIndex("group_photo_pending"));
                        boolean photugra = photo_md5.equals(group.groupPhotoMd5);
                        // The photo is marked pending when the md5 changed, or when a real photo
                        // (md5 other than "0") has no local g<id>.jpg file.
                        if(!photugra || (!group.groupPhotoMd5.equals("0") && !new File(AppUtils.photoDir + "g" + group.groupId + ".jpg").exists())){
                            i = 1;
                        }
                        // An md5 of "0" means the group has no photo, so any cached file is
                        // removed.
                        if(group.groupPhotoMd5.equals("0"))
                            new File(AppUtils.photoDir + "g" + group.groupId + ".jpg").delete();
                        // A pending photo is taken out of GetPhotoIntentService's queues by its
                        // "g"+id key before the row is written.
                        if(i == 1){
                            GetPhotoIntentService.removeFromPhotoQueues("g" + group.groupId);
                        }
                        group.groupPhotoPending = i;
                        db.execSql(group.toUpdateSql());
                    } else {
                        // A new group needs a photo download unless its md5 is "0" or empty.
                        i = (group.groupPhotoMd5.equals("0") || group.groupPhotoMd5.length() <= 0) ? 0 : 1;
                        group.groupPhotoPending = i;
                        db.execSql(group.toInsertSql());
                        // When several new groups arrive in one reply, the last one inserted is
                        // the one that remains here.
                        lastNewGroup = group;
                    }
                    taman.close();
                }
                // drop local groups that the server no longer returns
                if(linkedHashMap.size() > 0){
                    // The guard above means an empty group list from the server deletes nothing
                    // locally. Otherwise every stored group whose id is not in the server's set
                    // loses its row and all of its member rows.
                    Cursor removedGroups = db.rawQuery("SELECT groupid FROM groups WHERE NOT groupid IN ("
                            + AppUtils.joinWithComma(Arrays.asList(linkedHashMap.keySet().toArray(new String[0]))) + ")");
                    if(removedGroups.getCount() > 0){
                        removedGroups.moveToFirst();
                        while(!removedGroups.isAfterLast()){
                            int groupid = removedGroups.getInt(removedGroups.getColumnIndex("groupid"));
                            AppUtils.logDebug("SyncGroupAPI: groupid " + groupid + " removed");
                            db.execSql("DELETE FROM groups WHERE groupid = " + groupid);
                            db.execSql("DELETE FROM groupusers WHERE groupid = " + groupid);
                            removedGroups.moveToNext();
                        }
                    }
                    removedGroups.close();
                }
                // managedgroups is always written to the settings row. role_permissions is written
                // only when that key is present in the reply.
                String managedgroups = json.getString("mymanagedgroups");
                AppSettings.managedGroups = managedgroups;
                settingsChanges.add("managedgroups = '" + BaseDatabase.escapeQuotes(AppSettings.managedGroups) + "'");
                if(json.opt("role_permissions") != null){
                    AppSettings.rolePermissions = json.getString("role_permissions");
                    settingsChanges.add("role_permissions = '" + BaseDatabase.escapeQuotes(AppSettings.rolePermissions) + "'");
                }
                boolean usersComplete = true;
                boolean groupUsersComplete = true;
                // A missing hasnewusers flag counts as true, so the users object is then required.
                if(json.optBoolean("hasnewusers", true)){
                    try {
                        JSONObject users = json.getJSONObject("users");
                        AppUtils.logDebug("SyncGroupAPI: has new users. save users count = " + users.length());
                        Iterator usersIterator = users.keys();
                        while(usersIterator.hasNext()){
                            String userId = usersIterator.next().toString();
                            // Only entries whose value is a JSON object are stored, and any other
                            // value type is skipped.
                            if(users.get(userId) instanceof JSONObject){
                                JSONObject fuck = users.getJSONObject(userId);
                                String emailAddress = fuck.getString("e");
                                String displayname = fuck.getString("n");
                                String photoMd5 = fuck.getString("p5");
                                String fbphotoMd5 = fuck.getString("f5");
                                String phonenumber = fuck.getString("ph");
                                String confirmedNumber = fuck.optString("cn");
                                String canCall = fuck.optString("cp");
                                String canChat = fuck.optString("ce");
                                String requestDate = fuck.optString("request_date");
                                // An empty e value is stored as null rather than as an empty
                                // string.
                                if(emailAddress.length() == 0)
                                    emailAddress = null;
                                AppDatabase.upsertUser(context,
                                        AppUtils.parseIntOrZero(userId),
                                        displayname,
                                        photoMd5,
                                        emailAddress,
                                        phonenumber,
                                        confirmedNumber,
                                        canCall,
                                        canChat,
                                        fbphotoMd5,
                                        requestDate,
                                        false);
                            }
                        }
                    } catch (JSONException e) {
                        // malformed user data stops the user import and the sync goes on
                        usersComplete = false;
                    }
                }
                // As with users, a missing flag counts as true. A groupusers value of "[]" means
                // there are no member lists, so the reconciliation is skipped completely.
                if(json.optBoolean("hasnewgroupusers", true)){
                    try {
                        if(!json.getString("groupusers").equals("[]")){
                            JSONObject groupUsersJSON = json.getJSONObject("groupusers");
                            AppUtils.logDebug("SyncGroupAPI: has new groupusers. save groupusers count = " + groupUsersJSON.length());
                            Iterator groupUsersIterator = groupUsersJSON.keys();
                            while(groupUsersIterator.hasNext()){
                                String groupUsersKey = groupUsersIterator.next().toString();
                                JSONArray groupUsersJSONArray = groupUsersJSON.getJSONArray(groupUsersKey);
                                for(int a=0; a<groupUsersJSONArray.length(); a++){
                                    // Each member list is attached to the GroupInfo under the same
                                    // id key in linkedHashMap, so a group's server members end up
                                    // in its itemsById.
                                    linkedHashMap.get(groupUsersKey).addEntry(GroupUser.fromJson(groupUsersJSONArray.getJSONObject(a)));
                                }
                            }
                            // bring the stored members of each group in line with the server's list
                            Cursor groupusersCursor = db.rawQuery(
                                    "SELECT g.groupid AS groupid, GROUP_CONCAT(gu.userid, ',') AS uids FROM groups AS g, groupusers AS gu WHERE gu.groupid = g.groupid GROUP BY g.groupid");
                            // The query returns only groups that have at least one stored member
                            // row, with their user ids joined by commas.
                            if(groupusersCursor.getCount() > 0){
                                groupusersCursor.moveToFirst();
                                while(!groupusersCursor.isAfterLast()){
                                    int groupid = groupusersCursor.getInt(
                                            groupusersCursor.getColumnIndex("groupid"));
                                    String useruids = groupusersCursor.getString(
                                            groupusersCursor.getColumnIndex("uids"));
                                    if(linkedHashMap.containsKey("" + groupid)){
                                        // The stored ids and a copy of the server's member map are
                                        // both reduced by the ids they share. Stored "1,2,3"
                                        // against server {2,3,4} leaves 1 to delete and 4 to
                                        // insert, while 2 and 3 stay untouched.
                                        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(useruids.split(",")));
                                        ArrayList<String> newList = (ArrayList<String>)(arrayList.clone());
                                        // Copying the map means the removals below never touch the
                                        // group's own itemsById.
                                        LinkedHashMap<String, GroupUser> groupUserLinkedHashMap = (LinkedHashMap<String, GroupUser>)linkedHashMap.get("" + groupid).itemsById.clone();
                                        // The loop walks newList, a copy, because arrayList is
                                        // being shrunk inside the loop.
                                        for(String groupuserid : newList){
                                            if(groupUserLinkedHashMap.containsKey(groupuserid)){
                                                arrayList.remove(groupuserid);
                                                groupUserLinkedHashMap.remove(groupuserid);
                                            }
                                        }
                                        // When both leftovers are empty, the stored members
                                        // already match and no SQL is run.
                                        if(arrayList.size() > 0 || groupUserLinkedHashMap.size() > 0){
                                            for(String staleUserId : arrayList){
                                                db.execSql("DELETE FROM groupusers WHERE groupid = " + groupid + " AND userid = '" + staleUserId + "'");
                                            }
                                            for(GroupUser groupUser : groupUserLinkedHashMap.values()){
                                                db.execSql(GroupUser.INSERT_SQL, groupUser.insertArgs(groupid));
                                            }
                                        }
                                    }
                                    // Each group handled from the cursor is removed from the map,
                                    // so afterwards the map holds only server groups that had no
                                    // stored members at all.
                                    linkedHashMap.remove("" + groupid);
                                    groupusersCursor.moveToNext();
                                }
                            }
                            groupusersCursor.close();
                            // Those groups have all of their server members inserted from scratch.
                            if(linkedHashMap.size() > 0){
                                for(Map.Entry<String, GroupInfo> linkedHashMapEntry : linkedHashMap.entrySet()){
                                    GroupInfo group = linkedHashMapEntry.getValue();
                                    for(GroupUser groupUser : group.itemsById.values()){
                                        db.execSql(GroupUser.INSERT_SQL, groupUser.insertArgs(group.groupId));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        groupUsersComplete = false;
                    }
                }
                String groupUserDbMd52 = json.optString("group_user_db_md5");
                // A fingerprint is saved only when its import finished without a JSONException.
                // After a failed import the device keeps sending the old md5 on the next sync.
                if(groupUsersComplete && groupUserDbMd52.length() > 0){
                    settingsChanges.add("group_user_db_md5 = '" + BaseDatabase.escapeQuotes(groupUserDbMd52) + "'");
                }
                String userDbMd52 = json.optString("user_db_md5");
                if(usersComplete && userDbMd52.length() > 0){
                    settingsChanges.add("user_db_md5 = '" + BaseDatabase.escapeQuotes(userDbMd52) + "'");
                }
                // optLong returns 0 when the key is absent, and in that case the stored
                // last_app_sync is left as it is.
                long lastAppSync2 = json.optLong("last_app_sync");
                if(lastAppSync2 > 0){
                    AppUtils.logDebug("SyncGroupAPI: set new last_app_sync=" + lastAppSync2);
                    AppSettings.lastAppSync = lastAppSync2;
                    settingsChanges.add("last_app_sync = '" + lastAppSync2 + "'");
                }
                // All collected changes go into a single UPDATE of settings row 1. The list is
                // never empty here, because managedgroups is always added.
                if(settingsChanges.size() > 0){
                    AppUtils.logDebug("SyncGroupAPI: ### UPDATE mysettings SET " + AppUtils.joinList(settingsChanges, ", ") + " WHERE rowid = 1");
                    db.execSql("UPDATE mysettings SET " + AppUtils.joinList(settingsChanges, ", ") + " WHERE rowid = 1");
                }
                // Beacons are replaced only when the reply includes the array.
                JSONArray beacons2 = json.optJSONArray("beacons");
                if(beacons2 != null){
                    AppDatabase.replaceBeacons(context, beacons2, false);
                }
                // The array is required, and a missing key aborts the whole transaction. Every
                // user is reset to 0 and then only the listed ids are set to 1.
                JSONArray tamanRawUserIds2 = json.getJSONArray("has_taman");
                db.execSql("UPDATE users SET has_taman = 0");
                if(tamanRawUserIds2.length() > 0){
                    db.execSql("UPDATE users SET has_taman = 1 WHERE userid IN (" + AppUtils.joinWithComma(AppUtils.jsonArrayToList(tamanRawUserIds2)) + ")");
                }
                AppUtils.logDebug("SyncGroupAPI: Done SyncService get_groups_and_users()");
                // Reached only when every required key parsed, so only then are all writes above
                // marked successful before endTransaction.
                db.markTransactionSuccessful();
            } catch(JSONException jSONException) {
                jSONException.printStackTrace();
                lastNewGroup = null;
            } finally {
                db.endTransaction();
            }
        }
    }
}
