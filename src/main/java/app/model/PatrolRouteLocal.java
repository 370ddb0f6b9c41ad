/*
 * Holds one scheduled occurrence of a patrol route, loaded from a database row or from JSON, and
 * writes it back as an INSERT statement. buildStatus can first overlay local offline start and end
 * records onto the route status, then maps the status text to a display text, color and icon. The
 * patrol window comes from hour-minute strings anchored to today's date, an end before the start
 * meaning the next day. PatrolCheckpoint calls isWithinPatrolWindow and reads nfcPatrolStatus and
 * nfcPatrolStartedByIdUser when deciding checkpoint states.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import java.util.Calendar;

import org.json.JSONObject;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.util.AppUtils;
import com.leaf.common.db.BaseDatabase;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;

public class PatrolRouteLocal {
    /**
     * Kept as text in both loaders and in the INSERT.
     */
    public String localId;
    public String forDate;
    public int routeIndex;
    public int groupId;
    public int routeId;
    public String routeName;
    /**
     * Epoch fields are only copied in and out; the time checks in this class use the hour-minute
     * strings.
     */
    public long startEpoch;
    public String startTimeHi;
    public String startTimeFormatted;
    public long startEpochWithTolerance;
    /**
     * Hour-minute text; the window checks prepend today's date and append ":00" before parsing.
     */
    public String startTimeHiWithTolerance;
    public String startTimeFormattedWithTolerance;
    public long endEpoch;
    public String endTimeHi;
    public String endTimeFormatted;
    public long endEpochWithTolerance;
    public String endTimeHiWithTolerance;
    public String endTimeFormattedWithTolerance;
    public int toleranceMinute;
    public int lengthMinute;
    public int maxLateStartMinute;
    /**
     * Kept as one raw string; nothing in this class parses it.
     */
    public String checkpoints;
    /**
     * Empty means not started; buildStatus compares it with fixed values, and PatrolCheckpoint
     * matches prefixes such as Ended or Completed.
     */
    public String nfcPatrolStatus = "";
    /**
     * 1 allows starting; canStartPatrol also needs no starting user and an open window.
     */
    public int nfcPatrolCanStartPatrol = 0;
    public int nfcPatrolStarted = 0;
    /**
     * 0 means nobody has started the patrol; canStartPatrol needs 0, while PatrolCheckpoint needs
     * a value above 0 to show a waiting status.
     */
    public int nfcPatrolStartedByIdUser = 0;
    public String nfcPatrolStartedByName = "";
    public String nfcPatrolSkippedByName = "";

    /**
     * Inner and non-static, so it is created through a route instance; iconRes is 0 where no
     * drawable is chosen.
     */
    public class StatusDisplay {
        public String text;
        public int color;
        public int iconRes;

        public StatusDisplay(String text, int color, int iconRes) {
            this.text = text;
            this.color = color;
            this.iconRes = iconRes;
        }
    }

    // Static factory from DB Row
    public static PatrolRouteLocal fromCursor(Cursor row) {
        // Any exception while reading a column is caught, giving null rather than a partly filled
        // route.
        try {
            PatrolRouteLocal p = new PatrolRouteLocal();
            p.localId = row.getString(row.getColumnIndex("id_nfc_patrol_route_local"));
            p.forDate = row.getString(row.getColumnIndex("for_date"));
            p.routeIndex = row.getInt(row.getColumnIndex("route_index"));
            p.groupId = row.getInt(row.getColumnIndex("id_group"));
            p.routeId = row.getInt(row.getColumnIndex("id_route"));
            p.routeName = row.getString(row.getColumnIndex("route_name"));
            p.startEpoch = row.getLong(row.getColumnIndex("start_epoch"));
            p.startTimeHi = row.getString(row.getColumnIndex("start_time_hi"));
            p.startTimeFormatted = row.getString(row.getColumnIndex("start_time_formatted"));
            p.startEpochWithTolerance = row.getLong(row.getColumnIndex("start_epoch_with_tolerance"));
            p.startTimeHiWithTolerance = row.getString(row.getColumnIndex("start_time_hi_with_tolerance"));
            p.startTimeFormattedWithTolerance = row.getString(row.getColumnIndex("start_time_formatted_with_tolerance"));
            p.endEpoch = row.getLong(row.getColumnIndex("end_epoch"));
            p.endTimeHi = row.getString(row.getColumnIndex("end_time_hi"));
            p.endTimeFormatted = row.getString(row.getColumnIndex("end_time_formatted"));
            p.endEpochWithTolerance = row.getLong(row.getColumnIndex("end_epoch_with_tolerance"));
            p.endTimeHiWithTolerance = row.getString(row.getColumnIndex("end_time_hi_with_tolerance"));
            p.endTimeFormattedWithTolerance = row.getString(row.getColumnIndex("end_time_formatted_with_tolerance"));
            p.toleranceMinute = row.getInt(row.getColumnIndex("tolerance_minute"));
            p.lengthMinute = row.getInt(row.getColumnIndex("length_minute"));
            p.maxLateStartMinute = row.getInt(row.getColumnIndex("max_late_start_minute"));
            p.checkpoints = row.getString(row.getColumnIndex("checkpoints"));
            p.nfcPatrolStatus = row.getString(row.getColumnIndex("nfc_patrol_status"));
            p.nfcPatrolCanStartPatrol = row.getInt(row.getColumnIndex("nfc_patrol_can_start_patrol"));
            p.nfcPatrolStarted = row.getInt(row.getColumnIndex("nfc_patrol_started"));
            p.nfcPatrolStartedByIdUser = row.getInt(row.getColumnIndex("nfc_patrol_started_by_id_user"));
            p.nfcPatrolStartedByName = row.getString(row.getColumnIndex("nfc_patrol_started_by_name"));
            p.nfcPatrolSkippedByName = row.getString(row.getColumnIndex("nfc_patrol_skipped_by_name"));
            return p;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Static factory from JSON
    public static PatrolRouteLocal fromJson(JSONObject json) {
        // Every key is required; one missing or mistyped value makes the whole route null.
        try {
            PatrolRouteLocal p = new PatrolRouteLocal();
            p.localId = json.getString("id_nfc_patrol_route_local");
            p.forDate = json.getString("for_date");
            p.routeIndex = json.getInt("route_index");
            p.groupId = json.getInt("id_group");
            p.routeId = json.getInt("id_route");
            p.routeName = json.getString("route_name");
            p.startEpoch = json.getLong("start_epoch");
            p.startTimeHi = json.getString("start_time_hi");
            p.startTimeFormatted = json.getString("start_time_formatted");
            p.startEpochWithTolerance = json.getLong("start_epoch_with_tolerance");
            p.startTimeHiWithTolerance = json.getString("start_time_hi_with_tolerance");
            p.startTimeFormattedWithTolerance = json.getString("start_time_formatted_with_tolerance");
            p.endEpoch = json.getLong("end_epoch");
            p.endTimeHi = json.getString("end_time_hi");
            p.endTimeFormatted = json.getString("end_time_formatted");
            p.endEpochWithTolerance = json.getLong("end_epoch_with_tolerance");
            p.endTimeHiWithTolerance = json.getString("end_time_hi_with_tolerance");
            p.endTimeFormattedWithTolerance = json.getString("end_time_formatted_with_tolerance");
            p.toleranceMinute = json.getInt("tolerance_minute");
            p.lengthMinute = json.getInt("length_minute");
            p.maxLateStartMinute = json.getInt("max_late_start_minute");
            p.checkpoints = json.getString("checkpoints");
            p.nfcPatrolStatus = json.getString("nfc_patrol_status");
            p.nfcPatrolCanStartPatrol = json.getInt("nfc_patrol_can_start_patrol");
            p.nfcPatrolStarted = json.getInt("nfc_patrol_started");
            p.nfcPatrolStartedByIdUser = json.getInt("nfc_patrol_started_by_id_user");
            p.nfcPatrolStartedByName = json.getString("nfc_patrol_started_by_name");
            p.nfcPatrolSkippedByName = json.getString("nfc_patrol_skipped_by_name");
            return p;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Status resolver  takes local offline data into account
    public StatusDisplay buildStatus(Context context, boolean includeName, boolean includeHtml, boolean includeFlag, boolean adjustOffline, boolean useTrx) {
        // Two queries on the offline table run in this order: a start_patrol row sets status
        // Started and fills the starter name and user id from the app settings, then an end_patrol
        // row overrides the status to Ended. These writes change this object's fields, which
        // PatrolCheckpoint also reads.
        if (adjustOffline) {
            BaseDatabase db = AppDatabase.getInstance(context);
            try {
                // useTrx wraps both queries in one transaction, ended in finally even when a query
                // throws.
                if (useTrx) db.beginTransaction(false);
                String q = "SELECT * FROM offline_nfc_touch_v2 WHERE id_group = '" + groupId + "'"
                        + " AND for_date = '" + BaseDatabase.escapeQuotes(forDate) + "'"
                        + " AND id_route = '" + routeId + "'"
                        + " AND route_index = '" + routeIndex + "'"
                        + " AND action = 'start_patrol' ";
                Cursor c = db.rawQuery(q);
                if (c.getCount() > 0) {
                    AppUtils.logDebug("PatrolV2: found offline start_patrol record for this route");
                    nfcPatrolStatus = "Started";
                    // The configured person name is used only when name changes are allowed (value
                    // 1) and the name is non-empty; otherwise the legal name is used.
                    if (AppSettings.nfcPatrolCanChangeByName == 1 && AppSettings.nfcPatrolPersonName.length() > 0)
                        nfcPatrolStartedByName = AppSettings.nfcPatrolPersonName;
                    else
                        nfcPatrolStartedByName = AppSettings.legalName;
                    nfcPatrolStartedByIdUser = AppSettings.userId;
                }
                c.close();
                q = "SELECT * FROM offline_nfc_touch_v2 WHERE id_group = '" + groupId + "'"
                        + " AND for_date = '" + BaseDatabase.escapeQuotes(forDate) + "'"
                        + " AND id_route = '" + routeId + "'"
                        + " AND route_index = '" + routeIndex + "'"
                        + " AND action = 'end_patrol' ";
                c = db.rawQuery(q);
                if (c.getCount() > 0) {
                    AppUtils.logDebug("PatrolV2: found offline end_patrol record for this route");
                    nfcPatrolStatus = "Ended";
                }
                c.close();
                if (useTrx) db.markTransactionSuccessful();
            } finally {
                if (useTrx) db.endTransaction();
            }
        }
        // Each known status gets its own text, color and icon; includeHtml picks a newline or a
        // space before the optional by-name part, and includeName adds it. Ended and Completed
        // share the completed display.
        if (nfcPatrolStatus.equals("Not Attended"))
            return new StatusDisplay(context.getString(StringRes.notAttended)
                    , Color.RED, DrawableResIds.icError);
        if (nfcPatrolStatus.equals("Skipped")) {
            return new StatusDisplay(context.getString(StringRes.skipped)
                    + (includeHtml ? "\n" : " ")
                    + (includeName ? context.getString(StringRes.byName, nfcPatrolSkippedByName) : "")
                    , Color.RED, DrawableResIds.icError);
        }
        if (nfcPatrolStatus.equals("Ended") || nfcPatrolStatus.equals("Completed"))
            return new StatusDisplay(context.getString(StringRes.completed)
                    + (includeHtml ? "\n" : " ")
                    + (includeName ? context.getString(StringRes.byName, nfcPatrolStartedByName) : "")
                    , context.getResources().getColor(AppColors.positive), DrawableResIds.icDone);
        if (nfcPatrolStatus.equals("Ended (Incomplete)"))
            return new StatusDisplay(context.getString(StringRes.endedIncomplete)
                    + (includeHtml ? "\n" : " ")
                    + (includeName ? context.getString(StringRes.byName, nfcPatrolStartedByName) : "")
                    , context.getResources().getColor(AppColors.positive), DrawableResIds.icDone);
        else if (nfcPatrolStatus.equals("Not Finished"))
            return new StatusDisplay(context.getString(StringRes.notFinished)
                    + (includeHtml ? "\n" : " ")
                    + (includeName ? context.getString(StringRes.byName, nfcPatrolStartedByName) : "")
                    , Color.RED, DrawableResIds.icError);
        else if (nfcPatrolStatus.equals("Started"))
            return new StatusDisplay(context.getString(StringRes.started)
                    + (includeHtml ? "\n" : " ")
                    + (includeName ? context.getString(StringRes.byName, nfcPatrolStartedByName) : "")
                    , Color.BLUE, 0);
        else if (nfcPatrolStatus.length() == 0) {
            // Empty status: includeFlag true and canStartPatrol true show the start action;
            // includeFlag true with the start flag 1 but a closed window or a set starting user
            // show the formatted start time; everything else, including any call with includeFlag
            // false, shows not started.
            if (!includeFlag || !canStartPatrol())
                if (!includeFlag || nfcPatrolCanStartPatrol != 1)
                    return new StatusDisplay(context.getString(StringRes.notStarted)
                            , Color.BLACK, 0);
                else
                    return new StatusDisplay(context.getString(StringRes.startsAt, (
                            (includeHtml ? "\n" : " ") + startTimeFormatted)
                    ), Color.BLACK, DrawableResIds.icPending);
            else
                return new StatusDisplay(context.getString(StringRes.startPatrol)
                        , context.getResources().getColor(AppColors.positive), DrawableResIds.icStart);
        }
        // Any unrecognized status is shown as its raw text in black.
        return new StatusDisplay(nfcPatrolStatus
                , Color.BLACK, 0);
    }

    /**
     * Example: flag 1, starting user 0 and now inside the window give true; a nonzero starting
     * user gives false whatever the time.
     */
    public boolean canStartPatrol() {
        if (nfcPatrolCanStartPatrol == 1 && nfcPatrolStartedByIdUser == 0) {
            if (isWithinPatrolWindow())
                return true;

        }
        return false;
    }

    /**
     * Same rollover as PatrolCheckpoint.computeEndEpoch: start 23:00 and end 01:00 give 01:00
     * tomorrow; 24*60*60*1000 is 86,400,000 ms, within int range.
     */
    public long getEndMillisWithTolerance() {
        long lStart = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + startTimeHiWithTolerance + ":00").getTime();
        long lEnd = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + endTimeHiWithTolerance + ":00").getTime();

        if (lEnd < lStart) //then refers to next day
            lEnd = lEnd + 24 * 60 * 60 * 1000;  //add 24 hours

        return lEnd;
    }

    /**
     * Start bound inclusive, end exclusive, the end taken from getEndMillisWithTolerance. The
     * first test covers the part of an overnight window after midnight: start 23:00, end 01:00,
     * now 00:30 returns true.
     */
    public boolean isWithinPatrolWindow() {
        Calendar calendarNow = Calendar.getInstance();
        long lStart = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + startTimeHiWithTolerance + ":00").getTime();
        long lNow = calendarNow.getTime().getTime();
        long lEndToday = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + endTimeHiWithTolerance + ":00").getTime();
        if (lEndToday < lStart && lNow < lEndToday) { //window began yesterday, still before today's end
            AppUtils.logDebug("DbNfcPatrolRouteLocal: window from previous day, before end_time_hi_with_tolerance " + endTimeHiWithTolerance + ". return true");
            return true;
        }
        if (lStart <= lNow) { //within start
            // lStart holds the rolled-over end time from here on.
            lStart = getEndMillisWithTolerance();
            if (lStart > lNow) { // within end
                AppUtils.logDebug("DbNfcPatrolRouteLocal: in start_time_hi_with_tolerance " + startTimeHiWithTolerance + " OK & in end_time_hi_with_tolerance " + endTimeHiWithTolerance + " OK. return true");
                return true;
            } else {
                AppUtils.logDebug("DbNfcPatrolRouteLocal: NOT in end_time_hi_with_tolerance " + endTimeHiWithTolerance);
                return false;
            }
        } else {
            AppUtils.logDebug("DbNfcPatrolRouteLocal: NOT in start_time_hi_with_tolerance " + startTimeHiWithTolerance);
            return false;
        }
    }

    // SQLITE INSERT
    public String toInsertSql() {
        // Returns the statement text only; the caller runs it. Columns and values follow the same
        // order, 28 each, so a new field needs both lists edited at the same position. Strings go
        // through escapeQuotes and ints through intToString inside quotes, while
        // nfcPatrolCanStartPatrol is written unquoted.
        return "INSERT INTO nfc_patrol_route_local (" +
                "id_nfc_patrol_route_local, for_date, route_index, id_group, id_route, route_name, " +
                "start_epoch, start_time_hi, start_time_formatted, " +
                "start_epoch_with_tolerance, start_time_hi_with_tolerance, start_time_formatted_with_tolerance, " +
                "end_epoch, end_time_hi, end_time_formatted, " +
                "end_epoch_with_tolerance, end_time_hi_with_tolerance, end_time_formatted_with_tolerance, " +
                "tolerance_minute, length_minute, max_late_start_minute, checkpoints, " +
                "nfc_patrol_status, nfc_patrol_can_start_patrol, nfc_patrol_started, nfc_patrol_started_by_id_user, nfc_patrol_started_by_name, nfc_patrol_skipped_by_name" +
                ") VALUES (" +
                "'" + BaseDatabase.escapeQuotes(localId) + "', '" + BaseDatabase.escapeQuotes(forDate) + "', '" + BaseDatabase.intToString(routeIndex) + "', '" + BaseDatabase.intToString(groupId) + "', " +
                "'" + BaseDatabase.intToString(routeId) + "', '" + BaseDatabase.escapeQuotes(routeName) + "', " +
                "'" + startEpoch + "', '" + BaseDatabase.escapeQuotes(startTimeHi) + "', '" + BaseDatabase.escapeQuotes(startTimeFormatted) + "', " +
                "'" + startEpochWithTolerance + "', '" + BaseDatabase.escapeQuotes(startTimeHiWithTolerance) + "', '" + BaseDatabase.escapeQuotes(startTimeFormattedWithTolerance) + "', " +
                "'" + endEpoch + "', '" + BaseDatabase.escapeQuotes(endTimeHi) + "', '" + BaseDatabase.escapeQuotes(endTimeFormatted) + "', " +
                "'" + endEpochWithTolerance + "', '" + BaseDatabase.escapeQuotes(endTimeHiWithTolerance) + "', '" + BaseDatabase.escapeQuotes(endTimeFormattedWithTolerance) + "', " +
                "'" + BaseDatabase.intToString(toleranceMinute) + "', '" + BaseDatabase.intToString(lengthMinute) + "', '" + BaseDatabase.intToString(maxLateStartMinute) + "', '" + BaseDatabase.escapeQuotes(checkpoints) + "', " +
                "'" + BaseDatabase.escapeQuotes(nfcPatrolStatus) + "', " + nfcPatrolCanStartPatrol + ", '" + BaseDatabase.intToString(nfcPatrolStarted) + "', '" + BaseDatabase.intToString(nfcPatrolStartedByIdUser) + "', " +
                "'" + BaseDatabase.escapeQuotes(nfcPatrolStartedByName) + "', '" + BaseDatabase.escapeQuotes(nfcPatrolSkippedByName) + "'" +
                ")";
    }

}
