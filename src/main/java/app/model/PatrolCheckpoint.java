/*
 * Models one checkpoint of a patrol route, filled from JSON, and turns it into a display text,
 * color and icon. getStatus can first overlay a locally stored offline touch or skip record for
 * the same group, date, route, route index and checkpoint. It then picks a status by comparing the
 * current time with the checkpoint's tolerance window and by asking the PatrolRouteLocal for the
 * route's state and patrol window. Times are hour-minute strings anchored to today's date on each
 * check, and an end earlier than the start counts as the next day.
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

public class PatrolCheckpoint
{
    public int checkpointIndex;
    public int idTag;
    public String tagName;
    public String uid;
    /**
     * In this class only used to mark debug log lines.
     */
    public boolean isLast = false;
    public boolean faulty = false;

    /**
     * Hour-minute text, combined as today's date, a space, this value and ":00" before parsing in
     * computeEndEpoch and isWithinToleranceRange.
     */
    public String startTimeHiWithTolerance;
    public String endTimeHiWithTolerance;
    /**
     * Shown after the due-by label in both waiting statuses.
     */
    public String endTimeFormattedWithTolerance;
    public String timeFormatted;
    /**
     * canPatrol treats any value other than "0000-00-00 00:00:00" as already touched.
     */
    public String nfcTouchDate;
    public int nfcTouchByIdUser;
    public int nfcTouchCanSkip = 1;
    /**
     * Only the value 1 lets getStatus show the late waiting status after the end time; fromJson
     * also sets 1 when the key is absent.
     */
    public int nfcTouchCanLatePatrol = 1;
    /**
     * Starts empty so status checks compare against "" rather than null; getStatus handles
     * "Completed" and "Not Touched" specially and shows any other non-empty text as is.
     */
    public String nfcTouchStatus = "";
    public String nfcTouchExtraStatus = "";

    /**
     * Inner and non-static, so it is created through a checkpoint instance; iconRes is 0 wherever
     * this class chooses no drawable.
     */
    public class StatusDisplay
    {
        public String text;
        public int color;
        public int iconRes;
        public StatusDisplay(String text, int color, int iconRes)
        { this.text=text; this.color=color; this.iconRes=iconRes; }
    }

    // Factory from JSON
    public static PatrolCheckpoint fromJson(JSONObject j, int index, boolean isLast)
    {
        // index and isLast come from the caller, not the JSON. Each get call throws when its key
        // is missing or mistyped, including those whose result is discarded, so the whole
        // checkpoint becomes null; only nfc_touch_can_late_patrol is optional.
        try
        {
            PatrolCheckpoint c = new PatrolCheckpoint();
            c.checkpointIndex = index;
            c.isLast = isLast;
            c.idTag = j.getInt("id_tag");
            c.tagName = j.getString("tag_name");
            c.uid = j.getString("uid");
            j.getInt("is_faulty");
            j.getString("faulty_date");
            j.getInt("is_faulty");
            j.getString("possible_faulty_date");
            j.getLong("epoch");
            j.getString("time_hi");
            c.timeFormatted = j.getString("time_formatted");
            j.getLong("start_epoch_with_tolerance");
            c.startTimeHiWithTolerance = j.getString("start_time_hi_with_tolerance");
            j.getString("start_time_formatted_with_tolerance");
            j.getLong("end_epoch_with_tolerance");
            c.endTimeHiWithTolerance = j.getString("end_time_hi_with_tolerance");
            c.endTimeFormattedWithTolerance = j.getString("end_time_formatted_with_tolerance");
            c.nfcTouchDate = j.getString("nfc_touch_date");
            c.nfcTouchByIdUser = j.getInt("nfc_touch_by_id_user");
            c.nfcTouchCanSkip = j.getInt("nfc_touch_can_skip");
            c.nfcTouchCanLatePatrol = j.optInt("nfc_touch_can_late_patrol",1);
            c.nfcTouchStatus = j.getString("nfc_touch_status");
            c.nfcTouchExtraStatus = j.getString("nfc_touch_extra_status");
            j.getString("nfc_touch_lat");
            j.getString("nfc_touch_lng");
            return c;
        }
        catch (Exception e)
        { e.printStackTrace(); return null; }
    }

    /**
     * Example: start 22:00 and end 02:00 give an end before the start, so one day (86,400,000 ms)
     * is added and the end lands at 02:00 tomorrow. Equal times are not shifted.
     */
    public long computeEndEpoch()
    {
        long lStart = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + startTimeHiWithTolerance + ":00").getTime();
        long lEnd = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + endTimeHiWithTolerance + ":00").getTime();
        if (lEnd < lStart)
        {
            long lDayMillis = 24*60*60*1000;
            lEnd += lDayMillis;
        }
        return lEnd;
    }

    /**
     * With mergeLocalRecord true, a matching offline row overwrites nfcTouchDate, nfcTouchStatus
     * and nfcTouchExtraStatus on this object, so later calls see the merged values. useTrx wraps
     * the query in its own transaction, ended in finally so an exception ends it without marking
     * success.
     */
    public StatusDisplay getStatus(Context ctx, PatrolRouteLocal route, boolean mergeLocalRecord, boolean useTrx) {
        AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+this.checkpointIndex + (isLast?" (Last)":"") + " getStatus(). original nfc_touch_status="+this.nfcTouchStatus);
        boolean foundRecord = false;
        if(mergeLocalRecord) {
            BaseDatabase db = AppDatabase.getInstance(ctx);
            try {
                if(useTrx)
                    db.beginTransaction(false);
                // Matches touch or skip rows for this checkpoint of the given route occurrence;
                // only the first matching row is read.
                String q = "SELECT * FROM offline_nfc_touch_v2 WHERE id_group = '"+route.groupId+"'"
                        +" AND for_date = '"+ BaseDatabase.escapeQuotes(route.forDate)+"'"
                        +" AND id_route = '"+route.routeId+"'"
                        +" AND route_index = '"+route.routeIndex+"'"
                        +" AND checkpoint_index = "+this.checkpointIndex
                        +" AND (action = 'patrol_touch' OR action = 'skip_patrol_touch')";
                Cursor c = db.rawQuery(q);
                AppUtils.logDebug("PatrolV2: found offline patrol_touch record for this checkpoint");
                if(c.getCount()>0) {
                    foundRecord = true;
                    c.moveToFirst();
                    this.nfcTouchDate = c.getString(c.getColumnIndex("datetime"));
                    // For a skip, the stored reason is used as a key: if the tag-problems setting
                    // holds non-empty text for it, that text replaces the reason, otherwise the
                    // raw reason stays. A parse failure of the setting also leaves the raw reason.
                    if(c.getString(c.getColumnIndex("action")).equals("skip_patrol_touch")) {
                        AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index=" + checkpointIndex + (isLast ? " (Last)" : "") + " getStatus(). found offline skip_patrol_touch record");
                        this.nfcTouchStatus = "Skipped";
                        this.nfcTouchExtraStatus = c.getString(c.getColumnIndex("skip_reason"));
                        if (this.nfcTouchExtraStatus != null && this.nfcTouchExtraStatus.length() > 0) {
                            try {
                                JSONObject jTagProblem = new JSONObject(AppSettings.nfcPatrolTagProblems);
                                if (jTagProblem.optString(this.nfcTouchExtraStatus).length() > 0) {
                                    this.nfcTouchExtraStatus = jTagProblem.optString(this.nfcTouchExtraStatus);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index=" + checkpointIndex + (isLast ? " (Last)" : "") + " getStatus(). found offline patrol_touch record");
                        this.nfcTouchStatus = "Completed";
                        this.nfcTouchExtraStatus = c.getString(c.getColumnIndex("late_reason"));
                    }

                }
                c.close();
                if(useTrx)
                    db.markTransactionSuccessful();
            }
            finally {
                if(useTrx)
                    db.endTransaction();
            }
        }
        // The postfix is appended to every returned text: the trimmed extra status on its own
        // line, then the localized offline label in parentheses when a local record was merged.
        // Example: extra "Tag broken" plus an offline record give a newline, "Tag broken" and the
        // offline label.
        String postfix = "";
        if(this.nfcTouchExtraStatus != null && this.nfcTouchExtraStatus.length()>0) {
            postfix += "\n" + this.nfcTouchExtraStatus.trim();
        }
        if(foundRecord)
            postfix += " ("+ctx.getString(StringRes.offline)+")";

        // Completed shows the touch time formatted from nfcTouchDate in the positive color.
        if (this.nfcTouchStatus.equals("Completed"))
        {
            AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+checkpointIndex + (isLast?" (Last)":"") + " getStatus(). final Status = Completed");
            return new StatusDisplay(ctx.getString(StringRes.completed) + "\n@ " + AppUtils.formatTimeFromDateTime(ctx, this.nfcTouchDate)+postfix,
                    ctx.getResources().getColor(AppColors.positive), DrawableResIds.icDone);
        }
        else if (this.nfcTouchStatus.equals("Not Touched"))
        {
            // For a not-touched checkpoint the checks run in order: waiting while the route has a
            // starting user, the checkpoint can be patrolled and now is inside the tolerance
            // window; waiting late when late patrol is allowed, the end has passed and the route
            // window is still open; blank while the end is ahead and the route status does not
            // start with Not Attended, Ended or Completed; otherwise red Not Touched.
            boolean canPatrol = canPatrol(route);
            boolean withinTolerance = isWithinToleranceRange();
            boolean isPastEndTime = isPastEndTime();
            AppUtils.logDebug("route.nfc_patrol_started_by_id_user=" + route.nfcPatrolStartedByIdUser + " ; cp.canPatrol()="+canPatrol+" ; cp.withinToleranceRange="+withinTolerance);
            if (route.nfcPatrolStartedByIdUser > 0 && canPatrol && withinTolerance)
            {
                String timeString = "\n" + ctx.getString(StringRes.dueBy, this.endTimeFormattedWithTolerance);
                AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+checkpointIndex + (isLast?" (Last)":"") + " getStatus(). final Status = Waiting");
                return new StatusDisplay(ctx.getString(StringRes.waiting)
                        + timeString + postfix
                        , Color.BLUE, DrawableResIds.icPending);
            }
            else if (route.nfcPatrolStartedByIdUser > 0 && this.nfcTouchCanLatePatrol==1 && canPatrol && isPastEndTime && route.isWithinPatrolWindow())
            {
                String timeString = "\n" + ctx.getString(StringRes.dueBy, this.endTimeFormattedWithTolerance);
                AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+checkpointIndex + (isLast?" (Last)":"") + " getStatus(). final Status = Waiting (Late)");
                return new StatusDisplay(ctx.getString(StringRes.waiting)+
                        " (" + ctx.getString(StringRes.late) + ")"
                        + timeString + postfix
                        , Color.BLUE, DrawableResIds.icPending);
            }
            else if (!isPastEndTime() && !route.nfcPatrolStatus.startsWith("Not Attended") && !route.nfcPatrolStatus.startsWith("Ended") && !route.nfcPatrolStatus.startsWith("Completed"))
            {
                AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+checkpointIndex + (isLast?" (Last)":"") + " getStatus(). final Status = (blank)");
                return new StatusDisplay("" + postfix
                        , Color.BLACK, 0);
            }
            else
            {
                AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+checkpointIndex + (isLast?" (Last)":"") + " getStatus(). final Status = Not Touched");
                return new StatusDisplay(ctx.getString(StringRes.notTouched) + postfix
                        , Color.RED, 0);
            }
        }
        else if (this.nfcTouchStatus.length() > 0) {
            AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+checkpointIndex + (isLast?" (Last)":"") + " getStatus(). final Status = "+nfcTouchStatus+" (follow string)");
            return new StatusDisplay(this.nfcTouchStatus + postfix, Color.BLACK, 0);
        }
        else {
            AppUtils.logDebug("NfcPatrolCheckpoint: checkpoint_index="+checkpointIndex + (isLast?" (Last)":"") + " getStatus(). final Status = (blank) default");
            return new StatusDisplay("" + postfix
                    , Color.BLACK, 0);
        }
    }

    public boolean canPatrol(PatrolRouteLocal route) {
        // A checkpoint already completed, skipped or carrying a real touch date cannot be
        // patrolled again, nor can one on a route whose status starts with Ended or Completed, or
        // while the route's patrol window is closed.
        if (this.nfcTouchStatus.equals("Completed") || this.nfcTouchStatus.equals("Skipped") || !this.nfcTouchDate.equals("0000-00-00 00:00:00")) {
            AppUtils.logDebug("canPatrol false due to status");
            return false;
        }
        if (route.nfcPatrolStatus.startsWith("Ended") || route.nfcPatrolStatus.startsWith("Completed")) {
            AppUtils.logDebug("canPatrol false due to patrol job ended");
            return false;
        }
        if (!route.isWithinPatrolWindow()) {
            AppUtils.logDebug("canPatrol false due to out of start & end time range");
            return false;
        }
        AppUtils.logDebug("canPatrol true");
        return true;
    }

    /**
     * Uses the rolled-over end from computeEndEpoch, so for a 22:00 to 02:00 window checked at
     * 23:00 the end is tomorrow 02:00 and this returns false.
     */
    public boolean isPastEndTime()
    {
        Calendar calendarNow = Calendar.getInstance();
        long lEnd = computeEndEpoch();
        long lNow = calendarNow.getTime().getTime();
        return lEnd < lNow ? true : false;
    }

    /**
     * Trace for start 22:00, end 02:00: at 01:00 today's end precedes the start and now precedes
     * today's end, so the window begun yesterday still counts; at 23:00 start <= now < tomorrow
     * 02:00 gives true; at 03:00 both tests fail and it returns false. The start bound is
     * inclusive, the end exclusive.
     */
    public boolean isWithinToleranceRange()
    {
        Calendar calendarNow = Calendar.getInstance();
        long lStart = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + startTimeHiWithTolerance + ":00").getTime();
        long lEnd = computeEndEpoch();
        long lNow = calendarNow.getTime().getTime();
        long lEndToday = AppUtils.parseDateTime(AppUtils.getCurrentDate() + " " + endTimeHiWithTolerance + ":00").getTime();
        if (lEndToday < lStart && lNow < lEndToday) //window began yesterday, still before today's end
            return true;
        if (lStart <= lNow)
        {     //within start
            if (lEnd > lNow)
            {      // within end
                AppUtils.logDebug("DbNfcPatrolRouteLocal: in start_time_hi_with_tolerance " + startTimeHiWithTolerance + " OK & in end_time_hi_with_tolerance " + endTimeHiWithTolerance + " OK. return true");
                return true;
            }
            else
            {
                AppUtils.logDebug("DbNfcPatrolRouteLocal: NOT in end_time_hi_with_tolerance " + endTimeHiWithTolerance);
                return false;
            }
        }
        else
        {
            AppUtils.logDebug("DbNfcPatrolRouteLocal: NOT in start_time_hi_with_tolerance " + startTimeHiWithTolerance);
            return false;
        }
    }

}
