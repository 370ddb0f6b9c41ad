/*
 * Models one announcement row, which covers plain notices and news as well as feedback-style
 * tickets with status, rating, severity, priority and asset fields. An instance is filled either
 * from a local database Cursor, where every column is optional and a missing one keeps the field's
 * default, or from a server JSONObject, where most keys are required. getInsertSql and
 * getUpdateSql turn the fields back into SQL for the announcements table. The label, status and
 * message methods turn the same fields into display text. AnnouncementItem separately parses and
 * formats a list of titled content entries.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import app.address.AppDatabase;
import app.util.AppUtils;
import com.leaf.common.db.BaseDatabase;
import com.leaf.appsdk.StringRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and written directly by the constructors. The declared defaults matter because
 * the cursor constructor overwrites a field only when its column is present, and the JSON
 * constructor stops at the first missing required key.
 */
public class Announcement {
    public int announcementId;
    public int byUserId;
    /**
     * Set only by the cursor constructor. It gets a placeholder profile when byUserId is -1, and
     * otherwise reads user columns from the same cursor row; the JSON constructor leaves it null.
     */
    public UserProfile sender;
    public int toGroupId;
    public int noticeToUserId;
    /**
     * Looked up through AppDatabase only when noticeToUserId is positive; zero or negative ids
     * give an empty string rather than null.
     */
    public String noticeToUserName;


    public String title;
    public String date;
    /**
     * Relative display form of date, computed once at construction by
     * AppUtils.formatRelativeDateTimeWithOptions. It is never stored in the database and is not
     * refreshed afterwards.
     */
    public String niceDate;
    public String lastUpdate;
    /**
     * Stays 0 when a cursor lacks the read column, whereas the JSON constructor defaults it to 1
     * when the key is absent.
     */
    public int read = 0;
    /**
     * Never read from JSON, and getInsertSql always writes 1. Only a cursor row can bring in 0,
     * which makes getFullTitle add the draft prefix.
     */
    public int sent = 1;
    /**
     * Starts empty rather than null because both constructors call label.length() before the title
     * check. A cursor row without a label column keeps this value.
     */
    public String label = "";
    public String labelColor = "";
    public String content;
    /**
     * Comma-separated file names, split by AppUtils.splitByComma in deleteAndRemoveFiles;
     * pdfFilename is handled the same way.
     */
    public String imagesFilename;
    public String pdfFilename;
    public String newsType;
    public ArrayList<Integer> selectedIds = new ArrayList<>();
    public int chatEnabled = 1;
    public int groupChatEnabled = 0;
    public int groupChatUserOptionsPopupEnabled = 1;
    public String groupChatWithRole = "";
    public String groupChatButtonText = "";
    public int deleted = 0;
    /**
     * Filled by the cursor constructor through countUnreadChats. JSON-built instances keep 0.
     */
    public int unreadChatCount = 0;
    public int sticky = 0;
    public int pinned = 0;
    public int reserved;
    public int notificationEnabled = 1;
    public String listIconUrl = "";


    /**
     * -1 means not yet known. After the cursor constructor returns it is always 0 or 1, derived
     * from newsType when the column is missing or holds -1.
     */
    public int isFeedbackModule = -1;

    public int feedbackCategoryId;
    public String feedbackCategoryName;
    public String feedbackStatus;
    public String feedbackStatusTranslated;
    public String feedbackStatusDate;
    /**
     * Null, not a zero-length array, when the server sends no list or an empty one, so callers
     * must check for null. feedbackSeverityAvailable follows the same rule.
     */
    public String[] feedbackStatusAvailable = null;
    /**
     * -99 is kept when neither a cursor column nor the JSON key supplies a value;
     * feedbackCanChangeSummary uses the same default.
     */
    public int feedbackCanChangeStatus = -99;
    public String feedbackHouseUnitId;
    public String feedbackTicketNumber = "";
    public int feedbackRating = 0;
    public String feedbackRatingComment = "";
    public int feedbackAskResolved = 0;
    public int feedbackCanMarkResolved = 0;
    public String feedbackAskRatingIfStatus = "resolved";
    public int feedbackAutoResolvedHours = 48;

    public String feedbackSummary  = "";
    /**
     * From JSON this holds the text form of a JSON array, or an empty string when the key is not
     * an array. Cursor rows give back whatever text was stored.
     */
    public String feedbackSummaryFilename  = "";
    public int feedbackCanChangeSummary = -99;
    public int feedbackCanUploadSummaryPhoto=0;
    public String feedbackCanUploadSummaryFileExtension="jpg,jpeg,gif,png";
    /**
     * Set only by the JSON constructor, true when feedback_summary_required_if_completed is 1. It
     * has no column in the SQL built here, so cursor-built instances leave it false.
     */
    public boolean feedbackSummaryRequired;
    public String feedbackJobScopeTitle  = "";
    public String feedbackJobScopeText  = "";
    public String feedbackJobScopeButtonText  = "";
    public String feedbackJobScopeButtonUrl  = "";

    public String feedbackSeverity = "";
    public String feedbackAssignedToIdUser = "";
    public int feedbackCanChangeSeverity = 0;
    public String[] feedbackSeverityAvailable = null;
    /**
     * Holds 1 or 0. From a cursor it is recomputed from feedbackDueDate and the current time; from
     * JSON it is taken as sent and defaults to 0.
     */
    public int feedbackIsOverdue = 0;


    public String feedbackCanAcceptJobText = "";
    public String feedbackCanAcceptJobArrivalMins = "";
    public String feedbackCanUnassignJobText = "";

    public String innerWebviewUrl="";
    public int innerWebviewHeight=0;
    public String buttonUrl="";
    public String buttonTitle="";
    public String flexibleUiItems="";

    public String feedbackPriority;
    public String feedbackDueDate;
    public int feedbackIdAsset;
    public String feedbackAssetName;

    public int feedbackIdMaintenancePlan;
    public String feedbackMaintenancePlanName;

    /**
     * Maps category id to category name in the order the server lists them, since LinkedHashMap
     * keeps insertion order. It is null when the list is missing or empty, and no cursor path
     * fills it.
     */
    public LinkedHashMap<String, String> feedbackCategoriesChange;

    /**
     * Group settings read from the same cursor row. The JSON constructor leaves it null, which
     * typeLabel and buildMessages both check.
     */
    public GroupInfo extras;

    public Announcement() {

    }

    /**
     * Matches feedbackPriority without regard to case, so "High" and "HIGH" give the same hex
     * colour. Any other value, including an empty string, falls through to the grey default.
     * feedbackPriority must be non-null, because equalsIgnoreCase is called on it.
     */
    public String getPriorityColor() {
        if (feedbackPriority.equalsIgnoreCase("high")) {
            return "#ff0000";
        } else if (feedbackPriority.equalsIgnoreCase("medium")) {
            return "#fca311";
        } else if (feedbackPriority.equalsIgnoreCase("low")) {
            return "#d1c736";
        } else {
            return "#aaaaaa";
        }
    }

    /**
     * Reads each field only if the cursor has a column of that name, so a query may select any
     * subset of columns. It also runs two more database queries per row: one for the recipient's
     * display name and one for the unread chat count.
     */
    public Announcement(Context context, Cursor c) {
        extras = new GroupInfo(c);
        int index = c.getColumnIndex("announcementid");
        if (index >= 0) announcementId = c.getInt(index);

         index = c.getColumnIndex("byuserid");
        if (index >= 0) byUserId = c.getInt(index);

        // A sender id of -1 gets a fixed placeholder profile instead of reading user columns from
        // the row.
        if (byUserId == -1) {
            sender = new UserProfile();
            sender.userId = -1;
            sender.name = "System";
            sender.email = "system@system";
        } else {
            sender = new UserProfile(c);
        }

         index = c.getColumnIndex("togroupid");
        if (index >= 0) toGroupId = c.getInt(index);

         index = c.getColumnIndex("notice_touserid");
        if (index >= 0) noticeToUserId = c.getInt(index);

        // Only positive recipient ids are looked up. Zero or negative ids leave an empty name
        // rather than null.
        if (noticeToUserId > 0) {
            noticeToUserName = AppDatabase.queryUserDisplayName(context, noticeToUserId, false);
        } else {
            noticeToUserName = "";
        }

         index = c.getColumnIndex("chat_enabled");
        if (index >= 0) chatEnabled = c.getInt(index);

         index = c.getColumnIndex("group_chat_enabled");
        if (index >= 0) groupChatEnabled = c.getInt(index);

        index = c.getColumnIndex("group_chat_user_options_popup_enabled");
        if (index >= 0) groupChatUserOptionsPopupEnabled = c.getInt(index);

        index = c.getColumnIndex("group_chat_with_role");
        if (index >= 0) groupChatWithRole = c.getString(index);

        index = c.getColumnIndex("group_chat_button_text");
        if (index >= 0) groupChatButtonText = c.getString(index);

        index = c.getColumnIndex("read");
        if (index >= 0) read = c.getInt(index);

         index = c.getColumnIndex("sent");
        if (index >= 0) sent = c.getInt(index);

        index = c.getColumnIndex("label");
        if (index >= 0) label = c.getString(index);

        index = c.getColumnIndex("label_color");
        if (index >= 0) labelColor = c.getString(index);

        index = c.getColumnIndex("title");
        // label must already be read at this point, because the duplicate-label check depends on
        // it. Moving this block above the label read would leave the prefix in the title.
        if (index >= 0) {
            title = c.getString(index);

            // With label "Urgent" and title "[Urgent] Pipe leak", the title becomes "Pipe leak".
            // String.replace removes every occurrence of the bracketed label, not only the leading
            // one, and getFullTitle later puts the label back in front.
            if (label.length() > 0 && title.startsWith("["+label+"] ")) {
                // Remove duplicate label
                title = title.replace("["+label+"] ","");
            }
        }

        index = c.getColumnIndex("content");
        if (index >= 0) content = c.getString(index);

        index = c.getColumnIndex("images_filename");
        if (index >= 0) imagesFilename = c.getString(index);

        index = c.getColumnIndex("pdf_filename");
        if (index >= 0) pdfFilename = c.getString(index);

        index = c.getColumnIndex("date");
        if (index >= 0) {
            date = c.getString(index);
            // niceDate is computed only when the date column exists; otherwise both fields stay
            // null.
            niceDate = AppUtils.formatRelativeDateTimeWithOptions(context, date, true, true);
        }

        index = c.getColumnIndex("lastupdate");
        if (index >= 0) lastUpdate = c.getString(index);

        index = c.getColumnIndex("newstype");
        if (index >= 0) newsType = c.getString(index);


        index = c.getColumnIndex("list_icon_url");
        if (index >= 0) listIconUrl = c.getString(index);

        index = c.getColumnIndex("is_feedback_module");
        if (index >= 0) isFeedbackModule = c.getInt(index);

        // A stored value other than -1 wins. Only a missing column or a stored -1 falls back to
        // the news-type check below, and that check needs newsType to be non-null.
        if (isFeedbackModule == -1) {
            // Not stored, derive it from the news type
            if (newsType.equals("feedback") || newsType.equals("violation") || newsType.equals("complain") || newsType.equals("inspection") || newsType.equals("report_submission")) {
                // For example, newsType "inspection" gives 1 and "news" gives 0.
                isFeedbackModule = 1;
            } else {
                isFeedbackModule = 0;
            }
        }

        index = c.getColumnIndex("id_feedback_category");
        if (index >= 0) feedbackCategoryId = c.getInt(index);

        index = c.getColumnIndex("feedback_category_name");
        if (index >= 0) feedbackCategoryName = c.getString(index);

        index = c.getColumnIndex("feedback_status");
        if (index >= 0) feedbackStatus = c.getString(index);

        index = c.getColumnIndex("feedback_status_translated");
        if (index >= 0) feedbackStatusTranslated = c.getString(index);

        index = c.getColumnIndex("feedback_status_date");
        if (index >= 0) feedbackStatusDate = c.getString(index);

        index = c.getColumnIndex("feedback_can_change_status");
        if (index >= 0) feedbackCanChangeStatus = c.getInt(index);

        index = c.getColumnIndex("feedback_house_unitid");
        if (index >= 0) feedbackHouseUnitId = c.getString(index);

        index = c.getColumnIndex("deleted");
        if (index > 0) deleted = c.getInt(index);

        index = c.getColumnIndex("feedback_ticket_number");
        if (index >= 0) feedbackTicketNumber = c.getString(index);

        index = c.getColumnIndex("feedback_rating");
        if (index > 0) feedbackRating = c.getInt(index);

        index = c.getColumnIndex("feedback_rating_comment");
        if (index >= 0) feedbackRatingComment = c.getString(index);

        index = c.getColumnIndex("feedback_ask_resolved");
        if (index > 0) feedbackAskResolved = c.getInt(index);

        index = c.getColumnIndex("feedback_ask_rating_if_status");
        if (index >= 0) feedbackAskRatingIfStatus = c.getString(index);

        index = c.getColumnIndex("feedback_auto_resolved_hours");
        if (index > 0) feedbackAutoResolvedHours = c.getInt(index);

        index = c.getColumnIndex("feedback_summary");
        if (index >= 0) feedbackSummary = c.getString(index);


        index = c.getColumnIndex("feedback_summary_filename");
        if (index >= 0) feedbackSummaryFilename = c.getString(index);

        index = c.getColumnIndex("feedback_can_change_summary");
        if (index >= 0) feedbackCanChangeSummary = c.getInt(index);

        index = c.getColumnIndex("feedback_can_upload_summary_photo");
        if (index >= 0) feedbackCanUploadSummaryPhoto = c.getInt(index);

        index = c.getColumnIndex("feedback_can_upload_summary_file_extension");
        if (index >= 0) feedbackCanUploadSummaryFileExtension = c.getString(index);


        index = c.getColumnIndex("feedback_job_scope_title");
        if (index >= 0) feedbackJobScopeTitle = c.getString(index);

        index = c.getColumnIndex("feedback_job_scope_text");
        if (index >= 0) feedbackJobScopeText = c.getString(index);

        index = c.getColumnIndex("feedback_job_scope_button_text");
        if (index >= 0) feedbackJobScopeButtonText = c.getString(index);

        index = c.getColumnIndex("feedback_job_scope_button_url");
        if (index >= 0) feedbackJobScopeButtonUrl = c.getString(index);

        index = c.getColumnIndex("feedback_severity");
        if (index >= 0) feedbackSeverity = c.getString(index);

        index = c.getColumnIndex("feedback_can_change_severity");
        if (index >= 0) feedbackCanChangeSeverity = c.getInt(index);

       index = c.getColumnIndex("feedback_priority");
        if (index >= 0) feedbackPriority = c.getString(index);

        index = c.getColumnIndex("feedback_due_date");
        if (index >= 0) {
            feedbackDueDate = c.getString(index);

            // Overdue is evaluated only when the due-date column exists, the status is non-null,
            // and the status neither begins with "completed" nor equals "resolved"; every other
            // row keeps 0. For example, "inprogress" with a past due date gives 1, while
            // "completed_awaiting_confirmation" is skipped.
            if (feedbackStatus != null && (!feedbackStatus.equals("completed") && !feedbackStatus.startsWith("completed") && !feedbackStatus.equals("resolved"))) {
                // Check overdue status
                if (AppUtils.parseDateToUnixSeconds(feedbackDueDate) < AppUtils.getUnixTimeSeconds()) {
                    feedbackIsOverdue = 1;
                } else {
                    feedbackIsOverdue = 0;
                }
            }
        }

       index = c.getColumnIndex("feedback_id_asset");
        if (index >= 0) feedbackIdAsset = c.getInt(index);


        index = c.getColumnIndex("feedback_asset_name");
        if (index >= 0) feedbackAssetName = c.getString(index);

        index = c.getColumnIndex("feedback_id_maintenance_plan");
        if (index >= 0) feedbackIdMaintenancePlan = c.getInt(index);


        index = c.getColumnIndex("feedback_maintenance_plan_name");
        if (index >= 0) feedbackMaintenancePlanName = c.getString(index);

        index = c.getColumnIndex("is_sticky");
        if (index > 0) sticky = c.getInt(index);

        index = c.getColumnIndex("is_pinned");
        if (index > 0) pinned = c.getInt(index);

        index = c.getColumnIndex("notification_enabled");
        if (index > 0) notificationEnabled = c.getInt(index);


        index = c.getColumnIndex("inner_webview_url");
        if (index > 0) innerWebviewUrl = c.getString(index);

        index = c.getColumnIndex("inner_webview_height");
        if (index > 0) innerWebviewHeight = c.getInt(index);

        index = c.getColumnIndex("button_url");
        if (index > 0) buttonUrl = c.getString(index);

        index = c.getColumnIndex("button_title");
        if (index > 0) buttonTitle = c.getString(index);

        index = c.getColumnIndex("flexible_ui_items");
        if (index > 0) flexibleUiItems = c.getString(index);


        index = c.getColumnIndex("feedback_assigned_to_id_user");
        if (index > 0) feedbackAssignedToIdUser = c.getString(index);


        // Runs last, after announcementId is set, because the count query filters on that id.
        // Passing false means no transaction is opened around the query.
        unreadChatCount = countUnreadChats(context, false);

    }

    /**
     * Parses a server record. getInt and getString throw JSONException when a key is missing or
     * cannot be converted, and the single catch at the end swallows it. Parsing therefore stops at
     * the first bad required key, and every later field keeps its declared default. opt calls
     * never throw and supply the defaults shown. sender, extras and unreadChatCount are not set
     * here.
     */
    public Announcement(Context context, JSONObject json, boolean fromServer) {
        try {
            this.announcementId = json.getInt("announcementid");
            toGroupId = json.getInt("togroupid");
            byUserId = json.getInt("byuserid");
            title = json.getString("title");

            // label and label_color are read before the title check so the duplicate bracketed
            // prefix can be stripped, just as in the cursor constructor.
            label = json.getString("label");
            labelColor = json.getString("label_color");
            if (label.length() > 0 && title.startsWith("["+label+"] ")) {
                // Remove duplicate label
                title = title.replace("["+label+"] ","");
            }


            content = json.getString("content");
            imagesFilename = json.getString("images_filename");
            pdfFilename = json.getString("pdf_filename");
            date = json.getString("date");

            niceDate = AppUtils.formatRelativeDateTimeWithOptions(context, date, true, true);
            lastUpdate = json.getString("lastupdate");
            newsType = json.getString("newstype");
            noticeToUserId = json.getInt("notice_touserid");


            if (noticeToUserId > 0) {
                // Only positive recipient ids trigger the lookup; the inverse of fromServer is
                // passed as the lookup's last argument.
                noticeToUserName = AppDatabase.queryUserDisplayName(context, noticeToUserId, !fromServer);
            } else {
                noticeToUserName = "";
            }

            chatEnabled = json.getInt("chat_enabled");

            groupChatEnabled = json.getInt("group_chat_enabled");
            groupChatUserOptionsPopupEnabled = json.optInt("group_chat_user_options_popup_enabled", 1);
            groupChatWithRole = json.optString("group_chat_with_role");
            groupChatButtonText = json.optString("group_chat_button_text");

            // A missing read key means 1 here, unlike the cursor path, where a missing column
            // leaves 0.
            read = json.optInt("read",1);
            notificationEnabled = json.optInt("notification_enabled",1);
            listIconUrl = json.optString("list_icon_url");
            isFeedbackModule = json.getInt("is_feedback_module");
            feedbackCategoryId = json.getInt("id_feedback_category");
            feedbackCategoryName = json.getString("feedback_category_name");
            feedbackStatus = json.getString("feedback_status");
            feedbackStatusTranslated = json.optString("feedback_status_translated");
            feedbackStatusDate = json.getString("feedback_status_date");
            // -99 when absent, the same value the field starts with, so a missing key and an
            // unparsed field look alike.
            feedbackCanChangeStatus = json.optInt("feedback_can_change_status", -99);
            feedbackHouseUnitId = json.getString("feedback_house_unitid");
            feedbackTicketNumber = json.getString("feedback_ticket_number");
            feedbackRating = json.getInt("feedback_rating");
            feedbackRatingComment = json.getString("feedback_rating_comment");
            feedbackAskResolved = json.getInt("feedback_ask_resolved");
            feedbackAskRatingIfStatus = json.getString("feedback_ask_rating_if_status");
            feedbackAutoResolvedHours = json.getInt("feedback_auto_resolved_hours");

            feedbackSummary = json.optString("feedback_summary");
            // optJSONArray returns null for a missing key or a non-array value, so only a real
            // array is kept, stored as its JSON text, for example ["a.jpg","b.jpg"]. Anything else
            // becomes an empty string.
            feedbackSummaryFilename = json.optJSONArray("feedback_summary_filename") != null ? json.optJSONArray("feedback_summary_filename").toString() : "";
            feedbackCanChangeSummary = json.optInt("feedback_can_change_summary", -99);
            feedbackCanUploadSummaryPhoto = json.optInt("feedback_can_upload_summary_photo");
            feedbackCanUploadSummaryFileExtension = json.optString("feedback_can_upload_summary_file_extension");

            feedbackJobScopeTitle = json.optString("feedback_job_scope_title");
            feedbackJobScopeText = json.optString("feedback_job_scope_text");
            feedbackJobScopeButtonText = json.optString("feedback_job_scope_button_text");
            feedbackJobScopeButtonUrl = json.optString("feedback_job_scope_button_url");

            feedbackSeverity = json.optString("feedback_severity");
            feedbackCanChangeSeverity = json.optInt("feedback_can_change_severity");

            // These keys, like the webview and button keys below, are required. A missing one ends
            // parsing here and leaves every later field at its default.
            pinned = json.getInt("is_pinned");
            sticky = json.getInt("is_sticky");

            innerWebviewUrl = json.getString("inner_webview_url");
            innerWebviewHeight = json.getInt("inner_webview_height");
            buttonUrl = json.getString("button_url");
            buttonTitle = json.getString("button_title");

            feedbackAssignedToIdUser = json.optString("feedback_assigned_to_id_user");
            flexibleUiItems = json.optString("flexible_ui_items");
            feedbackPriority = json.optString("feedback_priority");
            feedbackDueDate = json.optString("feedback_due_date");

            feedbackIdAsset = json.optInt("feedback_id_asset");
            feedbackAssetName = json.optString("feedback_asset_name");

            feedbackIdMaintenancePlan = json.optInt("feedback_id_maintenance_plan");
            feedbackMaintenancePlanName = json.optString("feedback_maintenance_plan_name");

            // Taken from the server as is; the due-date comparison done in the cursor constructor
            // is not repeated here.
            feedbackIsOverdue = json.optInt("feedback_is_overdue");

            feedbackCanAcceptJobText = json.optString("feedback_can_accept_job_text");
            feedbackCanAcceptJobArrivalMins = json.optString("feedback_can_accept_job_arrival_mins");
            feedbackCanUnassignJobText = json.optString("feedback_can_unassign_job_text");

            feedbackCanMarkResolved = json.optInt("feedback_can_mark_resolved");

            JSONArray json2;
            json2 = json.optJSONArray("feedback_status_available");
            // An empty array is treated like a missing one and leaves the field null, so callers
            // never see a zero-length array.
            if (json2 != null && json2.length() > 0) {
                feedbackStatusAvailable = new String[json2.length()];
                for (int i = 0; i < json2.length(); i++) {
                    feedbackStatusAvailable[i] = json2.getString(i);
                }
            } else {
                feedbackStatusAvailable = null;
            }

            json2 = json.optJSONArray("feedback_severity_available");
            if (json2 != null && json2.length() > 0) {
                feedbackSeverityAvailable = new String[json2.length()];
                for (int i = 0; i < json2.length(); i++) {
                    feedbackSeverityAvailable[i] = json2.getString(i);
                }
            } else {
                feedbackSeverityAvailable = null;
            }

            // Only the integer 1 sets the flag; a missing key reads as 0 and gives false.
            feedbackSummaryRequired =  json.optInt("feedback_summary_required_if_completed") == 1;

            // Each element must be an object holding id_feedback_category and
            // feedback_category_name. A repeated id keeps the later name but stays at its first
            // position, as LinkedHashMap does for a re-inserted key. A malformed element ends the
            // whole constructor through the catch.
            json2 = json.optJSONArray("feedback_categories_change");
            if (json2 != null && json2.length() > 0) {
                feedbackCategoriesChange = new LinkedHashMap<>();
                for (int i = 0; i < json2.length(); i++) {
                    JSONObject obj = json2.getJSONObject(i);
                    feedbackCategoriesChange.put(obj.getString("id_feedback_category"), obj.getString("feedback_category_name"));
                }
            } else {
                feedbackCategoriesChange = null;
            }

        } catch (JSONException e) {
            // Only the stack trace is printed. The caller gets a partly filled object and no
            // signal that parsing stopped early.
            e.printStackTrace();
        }
    }

    /**
     * Seven news types map to fixed string resources, and three of them can be overridden by a
     * group icon title from extras. The type argument is used only for other news types. When it
     * is null, a string resource named after newsType is tried; failing that, underscores become
     * spaces and the text is title-cased, so "work_order" reaches AppUtils.toTitleCase as "work
     * order".
     */
    public String typeLabel(Context context, String type) {
        String dashboardItem = null;
        if (newsType.equals("notice")) {
            dashboardItem = context.getString(StringRes.notice);
            // The group's custom title replaces the default only when it is non-empty, and
            // GroupInfo.localizedTitle receives the default as its fallback.
            if (extras != null && extras.noticeIconTitle.length() > 0) {
                dashboardItem = GroupInfo.localizedTitle(context, extras.noticeIconTitle, dashboardItem);
            }
        } else if (newsType.equals("feedback")) {
            dashboardItem = context.getString(StringRes.feedback);
            if (extras != null && extras.feedbackIconTitle.length() > 0) {
                dashboardItem = GroupInfo.localizedTitle(context, extras.feedbackIconTitle, dashboardItem);
            }
        } else if (newsType.equals("violation")) {
            dashboardItem = context.getString(StringRes.violation);
        } else if (newsType.equals("complain")) {
            dashboardItem = context.getString(StringRes.complain);
        } else if (newsType.equals("inspection")) {
            dashboardItem = context.getString(StringRes.inspection);
        } else if (newsType.equals("report_submission")) {
            dashboardItem = context.getString(StringRes.report_submission);
        } else if (newsType.equals("news")) {

            dashboardItem = context.getString(StringRes.news);
            if (extras != null && extras.newsIconTitle.length() > 0) {
                dashboardItem = GroupInfo.localizedTitle(context, extras.newsIconTitle, dashboardItem);
            }
        } else if (type != null) {
            dashboardItem = type;
        } else {
            // Look up a string resource named after the news type
            int strId = AppUtils.getStringResourceId(context, newsType);
            // Only a positive resource id is used; otherwise the readable fallback below is built
            // from the type name.
            if (strId > 0) {
                dashboardItem = context.getString(strId);
            } else {
                dashboardItem = AppUtils.toTitleCase(newsType.replace("_", " "));
            }
        }

        return dashboardItem;
    }

    /**
     * Passes null, so unknown news types resolve through resources or title-casing rather than a
     * caller-supplied label.
     */
    public String getTypeLabel(Context context) {
        return typeLabel(context, null);
    }

    /**
     * A non-empty server translation wins outright. Otherwise known status codes map to resources,
     * an empty status maps to its own resource, and unknown codes are title-cased, so "on_hold"
     * reaches toTitleCase as "on hold". A null status with no translation yields an empty string.
     */
    public String statusLabel(Context context, boolean includeLabel) {
        String statusText = "";
        if (feedbackStatusTranslated != null && feedbackStatusTranslated.length() > 0) {
            statusText = feedbackStatusTranslated;
        } else if (feedbackStatus != null) {
            if (feedbackStatus.length() == 0) {
                statusText = context.getString(StringRes.status_empty);
            } else if (feedbackStatus.equals("draft")) {
                statusText = context.getString(StringRes.draft);
            } else if (feedbackStatus.equals("reminder")) {
                statusText = context.getString(StringRes.reminder);
            } else if (feedbackStatus.equals("completed")) {
                statusText = context.getString(StringRes.completed);
            } else if (feedbackStatus.equals("completed_awaiting_confirmation")) {
                statusText = context.getString(StringRes.completed_awaiting_confirmation);
            } else if (feedbackStatus.equals("inprogress")) {
                statusText = context.getString(StringRes.in_progress);
            } else if (feedbackStatus.equals("resolved")) {
                statusText = context.getString(StringRes.resolved);
            } else {
                statusText = AppUtils.toTitleCase(feedbackStatus.replace("_", " "));
            }
        }

        // With includeLabel set, a row whose deleted flag is 1 gets a space and the localized
        // deleted word in parentheses appended; any other row is unchanged.
        if (includeLabel) {
            statusText = statusText+(deleted == 1 ? " ("+context.getString(StringRes.deleted)+")" : "");
        }
        return statusText;
    }

    /**
     * Omits the deleted suffix; buildMessages calls statusLabel with true instead.
     */
    public String getStatusText(Context context) {
        return statusLabel(context, false);
    }

    /**
     * A row with sent 0 gets the localized draft word in square brackets plus a space before the
     * title. The label is then prepended with no separator. For label "A", sent 0 and title
     * "Leak", the result is "A", then the bracketed draft word and a space, then "Leak".
     */
    public String getFullTitle(Context context) {
        String t = (sent == 0 ? "["+context.getString(StringRes.draft)+"] " : "") + title;

        if (label != null && label.length() > 0) {
            t = label + t;

        }

        return t;
    }

    /**
     * Removes the attached files and marks the row deleted. The row itself stays, so restore can
     * undo the flag. Filenames are comma-separated: photos lie in AppUtils.announcementPhotoFolder,
     * PDFs are taken relative to AppUtils.storageDir. The result of File.delete is not checked, so a file that cannot be removed stays on disk without
     * notice.
     */
    public void deleteAndRemoveFiles(Context context) {
        // Nothing is removed for a null or empty name list; each comma-separated name is resolved
        // under the photo folder.
        if (imagesFilename != null && imagesFilename.length() > 0) {
            ArrayList<String> list = AppUtils.splitByComma(imagesFilename);
            if (list.size() > 0) {
                for (int i=0;i<list.size();i++) {
                    File f = new File(AppUtils.announcementPhotoFolder + list.get(i));
                    // Containment is checked against storageDir, not the photo folder. A photo is
                    // deleted only when its canonical path lies under storageDir, so a name that
                    // resolves outside it, such as one with leading .. segments, is skipped.
                    if (isInStorageDir(f) && f.exists()) {
                        AppUtils.logDebug("Delete announcement photo "+f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }

        if (pdfFilename != null && pdfFilename.length() > 0) {
            ArrayList<String> list = AppUtils.splitByComma(pdfFilename);
            if (list.size() > 0) {
                for (int i=0;i<list.size();i++) {
                    File f = new File(AppUtils.storageDir +list.get(i));
                    // Same canonical containment check as for photos; a file that does not exist
                    // is skipped without logging.
                    if (isInStorageDir(f) && f.exists()) {
                        AppUtils.logDebug("Delete announcement pdf "+f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }
        // Runs after the file loops whether or not each delete succeeded. The deleted = 0
        // condition makes a repeated call change nothing in the database, while the in-memory flag
        // is set either way.
        AppDatabase.getInstance(context).executeAtomically("UPDATE announcements SET deleted = 1 WHERE deleted = 0 AND announcementid = '"+announcementId+"'");
        deleted = 1;
    }

    /**
     * Canonical paths resolve . and .. segments and symbolic links before comparing. The base gets
     * a trailing separator, so with a storage dir of /data/app, a file under /data/app2 does not
     * match the prefix. An IOException from either canonicalisation returns false, which leaves
     * the file in place.
     */
    private static boolean isInStorageDir(File f) {
        try {
            String base = new File(String.valueOf(AppUtils.storageDir)).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return f.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Undoes only the flag set by deleteAndRemoveFiles; files removed there are not brought back.
     * The deleted = 1 condition makes this a database no-op for rows that are not marked deleted.
     */
    public void restore(Context context) {
        AppDatabase.getInstance(context).executeAtomically("UPDATE announcements SET deleted = 0 WHERE deleted = 1 AND announcementid = '"+announcementId+"'");
        deleted = 0;
    }

    /**
     * Builds one REPLACE statement whose column list and value list must stay in the same order,
     * so a new field must be added to both at matching positions. sent is written as the literal 1
     * whatever the field holds. Columns absent from the list, such as deleted, are not carried
     * over, because REPLACE removes a conflicting row before inserting the new one. Text values
     * pass through BaseDatabase.escapeQuotes, and many numbers are written as quoted strings.
     */
    public String getInsertSql() {
        String sql = "REPLACE INTO announcements (announcementid, byuserid, togroupid, title, label, label_color, content, images_filename, pdf_filename, date, lastupdate, read, sent, newstype, notice_touserid, chat_enabled, id_feedback_category, feedback_category_name, feedback_status, feedback_status_translated, feedback_status_date, feedback_can_change_status, feedback_house_unitid, feedback_ticket_number, feedback_rating, feedback_rating_comment,feedback_ask_resolved, feedback_ask_rating_if_status, feedback_auto_resolved_hours, feedback_summary, feedback_summary_filename, feedback_can_change_summary, feedback_can_upload_summary_photo, feedback_can_upload_summary_file_extension, feedback_job_scope_title, feedback_job_scope_text, feedback_job_scope_button_text, feedback_job_scope_button_url, group_chat_enabled, group_chat_user_options_popup_enabled, group_chat_with_role, group_chat_button_text, notification_enabled, is_pinned, is_sticky, inner_webview_url, inner_webview_height, list_icon_url, is_feedback_module, button_url, button_title, feedback_severity, feedback_can_change_severity, flexible_ui_items, feedback_assigned_to_id_user, feedback_priority, feedback_due_date, feedback_id_asset, feedback_asset_name, feedback_id_maintenance_plan, feedback_maintenance_plan_name) VALUES ("+
                announcementId+", " +
                byUserId+", " +
                toGroupId+", '" +
                BaseDatabase.escapeQuotes(title)+"', '" +
                BaseDatabase.escapeQuotes(label)+"', '" +
                BaseDatabase.escapeQuotes(labelColor)+"', '" +
                BaseDatabase.escapeQuotes(content)+"', '" +
                BaseDatabase.escapeQuotes(imagesFilename)+"', '" +
                BaseDatabase.escapeQuotes(pdfFilename)+"', '" +
                BaseDatabase.escapeQuotes(date)+"', '" +
                BaseDatabase.escapeQuotes(lastUpdate)+"', '" +
                read+"', 1, '" +
                BaseDatabase.escapeQuotes(newsType)+"', " +
                (noticeToUserId)+", " +
                chatEnabled+", " +


                feedbackCategoryId+", '" +
                BaseDatabase.escapeQuotes(feedbackCategoryName)+"', '" +
                BaseDatabase.escapeQuotes(feedbackStatus)+"', '" +
                BaseDatabase.escapeQuotes(feedbackStatusTranslated)+"', '" +
                BaseDatabase.escapeQuotes(feedbackStatusDate)+"', '" +
                feedbackCanChangeStatus+"', '" +
                BaseDatabase.escapeQuotes(feedbackHouseUnitId)+"', '" +
                BaseDatabase.escapeQuotes(feedbackTicketNumber)+"', '" +
                feedbackRating+"', '" +
                BaseDatabase.escapeQuotes(feedbackRatingComment)+"', '" +
                feedbackAskResolved+"', '" +
                BaseDatabase.escapeQuotes(feedbackAskRatingIfStatus)+"', '" +
                (feedbackAutoResolvedHours)+"', '" +
                BaseDatabase.escapeQuotes(feedbackSummary)+"', '" +
                BaseDatabase.escapeQuotes(feedbackSummaryFilename)+"', '" +
                feedbackCanChangeSummary+"', '" +
                feedbackCanUploadSummaryPhoto+"', '" +
                BaseDatabase.escapeQuotes(feedbackCanUploadSummaryFileExtension)+"', '" +

                BaseDatabase.escapeQuotes(feedbackJobScopeTitle)+"', '" +
                BaseDatabase.escapeQuotes(feedbackJobScopeText)+"', '" +
                BaseDatabase.escapeQuotes(feedbackJobScopeButtonText)+"', '" +
                BaseDatabase.escapeQuotes(feedbackJobScopeButtonUrl)+"', '" +
                groupChatEnabled+"', '" +
                groupChatUserOptionsPopupEnabled+"', '" +
                BaseDatabase.escapeQuotes(groupChatWithRole)+"', '" +
                BaseDatabase.escapeQuotes(groupChatButtonText)+"','" +
                notificationEnabled+"', '" +
                pinned+"', '" +
                sticky+"', '" +
                BaseDatabase.escapeQuotes(innerWebviewUrl)+"', '" +
                (innerWebviewHeight)+"', '" +
                BaseDatabase.escapeQuotes(listIconUrl)+"', '" +
                isFeedbackModule+"', '" +
                BaseDatabase.escapeQuotes(buttonUrl)+"', '" +
                BaseDatabase.escapeQuotes(buttonTitle)+"', '" +
                BaseDatabase.escapeQuotes(feedbackSeverity)+"', '" +
                feedbackCanChangeSeverity+"', '" +
                BaseDatabase.escapeQuotes(flexibleUiItems)+"', '" +
                BaseDatabase.escapeQuotes(feedbackAssignedToIdUser)+"', '" +
                BaseDatabase.escapeQuotes(feedbackPriority)+"', '" +
                BaseDatabase.escapeQuotes(feedbackDueDate)+"', '" +
                BaseDatabase.intToString(feedbackIdAsset)+"', '" +
                BaseDatabase.escapeQuotes(feedbackAssetName)+"', '" +
                BaseDatabase.intToString(feedbackIdMaintenancePlan)+"', '" +
                BaseDatabase.escapeQuotes(feedbackMaintenancePlanName)+
                "')";
        return sql;
    }

    /**
     * Rewrites the server-provided columns of the row matching announcementId. It leaves read,
     * sent and deleted untouched, so local read state and deletion survive a refresh. If no row
     * has that id, nothing changes.
     */
    public String getUpdateSql() {
        String sql = "UPDATE announcements SET byuserid = '"+byUserId+"', togroupid = '"+toGroupId+"', title = '"+
                BaseDatabase.escapeQuotes(title)+"', " +
                "label = '" +
                BaseDatabase.escapeQuotes(label)+"', " +
                "label_color = '" +
                BaseDatabase.escapeQuotes(labelColor)+"', " +
                "content = '" +
                BaseDatabase.escapeQuotes(content)+"', " +
                "images_filename = '" +
                BaseDatabase.escapeQuotes(imagesFilename)+"', " +
                "pdf_filename = '" +
                BaseDatabase.escapeQuotes(pdfFilename)+"', " +
                "date = '" +
                BaseDatabase.escapeQuotes(date)+"', " +
                "lastupdate = '" +
                BaseDatabase.escapeQuotes(lastUpdate)+"', " +
                "newstype = '" +
                BaseDatabase.escapeQuotes(newsType)+"', " +
                "notice_touserid = '" +
                noticeToUserId+"', " +
                "chat_enabled = '" +
                (chatEnabled)+"', " +

                "id_feedback_category = '" +
                feedbackCategoryId+"', " +
                "feedback_category_name = '" +
                BaseDatabase.escapeQuotes(feedbackCategoryName)+"', " +
                "feedback_status = '" +
                BaseDatabase.escapeQuotes(feedbackStatus)+"', " +
                "feedback_status_translated = '" +
                BaseDatabase.escapeQuotes(feedbackStatusTranslated)+"', " +
                "feedback_status_date = '" +
                BaseDatabase.escapeQuotes(feedbackStatusDate)+"',"+
                "feedback_can_change_status = '" +
                feedbackCanChangeStatus+"', " +
                "feedback_house_unitid = '" +
                BaseDatabase.escapeQuotes(feedbackHouseUnitId)+"', " +
                "feedback_ticket_number = '" +
                BaseDatabase.escapeQuotes(feedbackTicketNumber)+"', " +
                "feedback_rating = '" +
                feedbackRating+"', " +
                "feedback_rating_comment = '" +
                BaseDatabase.escapeQuotes(feedbackRatingComment)+"', " +
                "feedback_ask_resolved = '" +
                feedbackAskResolved+"', " +
                "feedback_ask_rating_if_status = '" +
                BaseDatabase.escapeQuotes(feedbackAskRatingIfStatus)+"', " +
                "feedback_auto_resolved_hours = '" +
                (feedbackAutoResolvedHours)+"', " +
                "feedback_summary = '" +
                BaseDatabase.escapeQuotes(feedbackSummary)+"', " +
                "feedback_summary_filename = '" +
                BaseDatabase.escapeQuotes(feedbackSummaryFilename)+"', " +
                "feedback_can_change_summary = '" +
                feedbackCanChangeSummary+"', " +
                "feedback_can_upload_summary_photo = '" +
                feedbackCanUploadSummaryPhoto+"', " +
                "feedback_can_upload_summary_file_extension = '" +
                BaseDatabase.escapeQuotes(feedbackCanUploadSummaryFileExtension)+"', " +
                "feedback_job_scope_title = '" +
                BaseDatabase.escapeQuotes(feedbackJobScopeTitle)+"', " +
                "feedback_job_scope_text = '" +
                BaseDatabase.escapeQuotes(feedbackJobScopeText)+"', " +
                "feedback_job_scope_button_text = '" +
                BaseDatabase.escapeQuotes(feedbackJobScopeButtonText)+"', " +
                "feedback_job_scope_button_url = '" +
                BaseDatabase.escapeQuotes(feedbackJobScopeButtonUrl)+"', " +
                "group_chat_enabled = '" +
                groupChatEnabled+"', " +
                "group_chat_user_options_popup_enabled = '" +
                groupChatUserOptionsPopupEnabled+"', " +
                "group_chat_with_role = '" +
                BaseDatabase.escapeQuotes(groupChatWithRole)+"', " +
                "group_chat_button_text = '" +
                BaseDatabase.escapeQuotes(groupChatButtonText)+"', " +


                " notification_enabled = '" +
                notificationEnabled+"', " +
                "is_pinned = '" +
                pinned+"', " +
                "is_sticky = '" +
                sticky+"', " +
                "inner_webview_url = '" +
                BaseDatabase.escapeQuotes(innerWebviewUrl)+"', " +
                "inner_webview_height = '" +
                innerWebviewHeight+"', " +
                "list_icon_url = '" +
                BaseDatabase.escapeQuotes(listIconUrl)+"', " +
                "is_feedback_module = '" +
                isFeedbackModule+"', " +
                "button_url = '" +
                BaseDatabase.escapeQuotes(buttonUrl)+"', " +
                "button_title = '" +
                BaseDatabase.escapeQuotes(buttonTitle)+"', " +
                "feedback_severity = '" +
                BaseDatabase.escapeQuotes(feedbackSeverity)+"', " +
                "feedback_can_change_severity = '" +
                feedbackCanChangeSeverity+"', " +
                "flexible_ui_items = '" +
                BaseDatabase.escapeQuotes(flexibleUiItems)+"', " +
                "feedback_assigned_to_id_user = '" +
                BaseDatabase.escapeQuotes(feedbackAssignedToIdUser)+"', " +
                "feedback_priority = '" +
                BaseDatabase.escapeQuotes(feedbackPriority)+"', " +
                "feedback_due_date = '" +
                BaseDatabase.escapeQuotes(feedbackDueDate)+"', " +
                "feedback_id_asset = '" +
                BaseDatabase.intToString(feedbackIdAsset)+"', " +
                "feedback_asset_name = '" +
                BaseDatabase.escapeQuotes(feedbackAssetName)+"', " +
                "feedback_id_maintenance_plan = '" +
                BaseDatabase.intToString(feedbackIdMaintenancePlan)+"', " +
                "feedback_maintenance_plan_name = '" +
                BaseDatabase.escapeQuotes(feedbackMaintenancePlanName)+
                "' WHERE announcementid = '"+announcementId+"'";

        return sql;
    }

    /**
     * major and minor map to resources, and any other value, including an empty one, goes through
     * AppUtils.capitalize. feedbackSeverity must be non-null, because equals is called on it.
     */
    public String getSeverityText(Context context) {
        if (feedbackSeverity.equals("major")) {
            return context.getString(StringRes.major);
        } else if (feedbackSeverity.equals("minor")) {
            return context.getString(StringRes.minor);
        } else {
            return AppUtils.capitalize(feedbackSeverity);
        }
    }

    /**
     * COUNT(*) always yields one row, so the result is 0 only when no unread chats exist; the
     * getCount check guards an empty cursor anyway. With useTransaction set, the query runs inside
     * a transaction that is marked successful only if it finishes without throwing, and the
     * finally block always ends it.
     */
    public int countUnreadChats(Context context, boolean useTransaction) {
        int count = 0;
        Cursor cursor;
        BaseDatabase db = AppDatabase.getInstance(context);
        try {
            if (useTransaction) {
                db.beginTransaction(false);
            }
            cursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM announcement_chats WHERE read = 0 AND announcementid = '"+announcementId+"'");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                count = cursor.getInt(0);
            }
            cursor.close();
            if (useTransaction) {
                db.markTransactionSuccessful();
            }
        } finally {
            if (useTransaction) {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Opens a transaction around the count; the cursor constructor calls the form without one.
     */
    public int countUnreadChatsLocked(Context context) {
        return countUnreadChats(context, true);
    }

    /**
     * Fills up to six message slots from templates, one per array element. Elements past the sixth
     * are formatted but dropped, and slots without a template stay null. Placeholders are replaced
     * in the order listed, so text inserted by one replacement can be rewritten by a later one. A
     * null substituted field makes String.replace throw NullPointerException, which the catch
     * turns into a null slot.
     */
    public String[] buildMessages(Context context, JSONArray tagsInUrl) {
        String msg = null;
        String msg1 = null;
        String msg2 = null;
        String msg3 = null;
        String msg4 = null;
        String msg5 = null;

        if (tagsInUrl != null && tagsInUrl.length() > 0) {
            for (int i = 0; i < tagsInUrl.length(); i++) {
                try {
                    String msgRow = tagsInUrl.getString(i);


                    // Both date formats are computed only when the template contains their
                    // placeholder.
                    String nicedatetime = msgRow.contains("%nicedate%") ? AppUtils.formatDateFromDateTime(context, date) : "";
                    String time = msgRow.contains("%time%") ? AppUtils.formatTimeFromDateTime(context, date) : "";

                    // No placeholder name is a substring of another. For example,
                    // %feedback_overdue% does not occur inside %feedback_overdue_braces% because
                    // of its closing percent sign, so the order of those two calls does not change
                    // their results.
                    String row = msgRow.replace("%title%", getFullTitle(context))
                            .replace("%feedback_ticket_number%", feedbackTicketNumber)
                            .replace("%feedback_house_unitid%", feedbackHouseUnitId)
                            .replace("%feedback_priority%", feedbackPriority)
                            .replace("%priority_translated%", context.getString(StringRes.priority))
                            .replace("%feedback_due_date%", feedbackDueDate)
                            .replace("%feedback_overdue%", feedbackIsOverdue == 1 ? context.getString(StringRes.overdue) : "")
                            .replace("%feedback_overdue_braces%", feedbackIsOverdue == 1 ? " (" + context.getString(StringRes.overdue) + ")" : "")
                            .replace("%feedback_asset_name%", feedbackAssetName)
                            .replace("%feedback_maintenance_plan_name%", feedbackMaintenancePlanName)
                            .replace("%feedback_category_name%", feedbackCategoryName)
                            .replace("%feedback_status_translated%", statusLabel(context,true))
                            .replace("%feedback_status_translated_include_label%", context.getString(StringRes.status) +": "+statusLabel(context,true))
                            .replace("%feedback_severity%", getSeverityText(context))
                            .replace("%label%", label)
                            .replace("%newstype%", newsType)
                            .replace("%announcementid%", "" + announcementId)
                            .replace("%images_filename%", imagesFilename)
                            .replace("%date%", date)
                            .replace("%nicedate%", nicedatetime)
                            .replace("%time%", time)
                            .replace("%smartdate%", niceDate)
                            .replace("%group_name%",extras == null || extras.groupName == null ? "" : extras.groupName)
                    ;

                    // The slot index equals the template index, and the returned array always has
                    // exactly six entries.
                    if (i == 0) {
                        msg = row;
                    } else if (i == 1) {
                        msg1 = row;
                    } else if (i == 2) {
                        msg2 = row;
                    } else if (i == 3) {
                        msg3 = row;
                    } else if (i == 4) {
                        msg4 = row;
                    } else if (i == 5) {
                        msg5 = row;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return new String[] {msg, msg1, msg2, msg3, msg4, msg5};
    }

    /**
     * One titled content entry parsed from a JSON array. Its titles arrive either as a localisable
     * JSON array or as plain text.
     */
    public static class AnnouncementItem {
        public String itemId;
        public String type;
        public JSONArray titles;
        public String titlesText;
        public String content;
        public String specialFormat;
        public boolean autoLink = false;


        /**
         * Entries are parsed independently. A missing io, type or content key drops only that
         * entry through the catch, and an entry with neither array titles nor text titles is
         * skipped. A null or empty input gives an empty list, never null.
         */
        public static ArrayList<AnnouncementItem> parseItems(JSONArray json2)  {
            ArrayList<AnnouncementItem> list = new ArrayList<>();

            if (json2 != null && json2.length() > 0) {
                for (int i = 0; i < json2.length(); i++) {
                    try {
                        JSONObject json = json2.getJSONObject(i);
                        AnnouncementItem item = new AnnouncementItem();
                        item.itemId = json.getString("io");
                        item.type = json.getString("type");
                        item.titles = json.optJSONArray("titles");
                        // optString returns an empty string for a missing key, so the check below
                        // never sees null.
                        item.titlesText = json.optString("titles");
                        if (item.titlesText.length() == 0 && (item.titles == null || item.titles.length() == 0)) {
                            // Skip items without titles
                            continue;
                        }

                        item.content = json.getString("content");
                        item.specialFormat = json.optString("special_format");
                        // Only the integer 1 turns on auto linking; a missing key or any other
                        // value leaves it false.
                        item.autoLink = json.optInt("auto_link") == 1;

                        list.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return list;
        }

        /**
         * Content starting with [ is parsed as a JSON array and localised through
         * GroupInfo.localizedTitle with an empty fallback; if parsing fails, the result stays
         * empty. Other content is used as is. A recognised specialFormat then parses the text as a
         * date-time and reformats it. An exception there keeps the unformatted text, and an
         * unknown or empty format leaves the text unchanged.
         */
        public String getFormattedContent(Context context) {
            String c = "";
            if (content != null && content.length() > 0) {
                if (content.startsWith("[")) {
                    try {
                        c = GroupInfo.localizedTitle(context, new JSONArray(content).toString(), "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    c = content;
                }
            }
            if (specialFormat != null) {
                try {
                    if (specialFormat.equals("nicedatetime")) {
                        c = AppUtils.dateTimeShort.format(AppUtils.parseDateTime(c));
                    } else if (specialFormat.equals("nicedatetime_withday")) {
                        c = AppUtils.dayDateTime.format(AppUtils.parseDateTime(c));
                    } else if (specialFormat.equals("nicedate")) {

                        c = AppUtils.dateFormat.format(AppUtils.parseDateTime(c));
                    } else if (specialFormat.equals("nicedate_withday")) {
                        c = AppUtils.dayDate.format(AppUtils.parseDateTime(c));
                    } else if (specialFormat.equals("nicedatetimesecond_withday")) {
                        c = AppUtils.dayDateTimeSeconds.format(AppUtils.parseDateTime(c));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return c;
        }

        /**
         * The titles array takes precedence and is localised; otherwise the plain text is
         * returned, and an item with neither gives an empty string. titlesText must be non-null,
         * which parseItems guarantees through optString.
         */
        public String getTitlesText(Context context) {
            String t = "";
            if (titles != null && titles.length() > 0) {
                t = GroupInfo.localizedTitle(context, titles.toString(), "");
            } else if (titlesText.length() > 0) {
                t = titlesText;
            }
            return t;
        }
    }

}
