/*
 * Holds one group's settings: identity fields, member-role uid strings, many integer feature
 * switches, icon titles, and JSON text that describes extra tiles and layout. An instance is built
 * in one of two ways. The cursor constructor reads one row of the groups table and skips any
 * column the query did not select. fromJson reads a server object, requires some keys and gives
 * the rest defaults. The object is written back through the INSERT and UPDATE strings from
 * toInsertSql and toUpdateSql, whose column order must match their value order. getFilteredItems
 * and getExtraIconItems parse the stored JSON text into lists on each call, and signature folds
 * those lists, the switches and global AppSettings values into one comparable string.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.AppSettings;
import com.leaf.appsdk.StringRes;
import com.leaf.common.db.BaseDatabase;

/**
 * Mutable record with public fields and no synchronisation; every method below reads these fields
 * directly. A new field therefore needs matching handling in the cursor constructor, fromJson,
 * toInsertSql and toUpdateSql, and in signature as well if it should change that result.
 */
public class GroupInfo
{
    /**
     * Key of the groups row: toUpdateSql matches on it in its WHERE clause, and signature starts
     * its item part with it. It stays 0 only when a cursor lacks the groupid column, because
     * fromJson requires the gid key.
     */
    public int groupId;
    public String groupName;
    public String groupDesc;
    /**
     * Stored in the owner1userid column, but fromJson reads it from the owneruid key, so the two
     * names must not be aligned by mistake.
     */
    public int ownerUserId;
    /**
     * Kept as text exactly as received (JSON key "date"); nothing in this class parses it.
     */
    public String dateCreated;
    /**
     * Written to the database as received; no method here branches on it.
     */
    public int isSystemCreated;
    /**
     * Read from the gmd5 JSON key; toUpdateSql overwrites the stored column with this value on
     * every update.
     */
    public String groupPhotoMd5;
    /**
     * Only the cursor constructor sets this. fromJson leaves it at 0, and toInsertSql writes it as
     * an unquoted number.
     */
    public int groupPhotoPending;
    /**
     * Read from the iscp key or column and stored back unchanged; this class never interprets the
     * value.
     */
    public int isCp;
    /**
     * Kept as text, and required by fromJson, so a server object without requestedtojoin makes
     * fromJson return null.
     */
    public String requestedToJoin;
    /**
     * Starts as "" so a cursor without the grouptype column still gives a non-null value; fromJson
     * requires the gtype key.
     */
    public String groupType = "";
    /**
     * fromJson uses optString without a fallback for this key, which yields "" when the key is
     * absent.
     */
    public String groupDeveloper = "";
    /**
     * The three uid strings are stored verbatim and never split here; fromJson requires all three
     * keys (privateuids, guardhouseuids, managementofficeuids).
     */
    public String privateUids;
    public String guardhouseUids;
    public String managementOfficeUids;
    /**
     * Only the cursor constructor fills this, so an object from fromJson holds null here, and
     * toUpdateSql writes that value over the stored column.
     */
    public String lastNfcPatrolSyncDateTime;
    
    /**
     * Feature switches held as ints. Each initial value equals the default fromJson passes to
     * optInt for the same key, so a missing JSON key and an unselected cursor column give the same
     * result. Most checks in signature treat only the value 1 as on.
     */
    public int writeNewsEnabled = 1;
    public int writeNoticeEnabled = 1;
    public int writeFeedbackEnabled = 1;
    public int wallEnabled = 1;
    /**
     * Default 0, unlike most switches; fromJson reads it from the key memberinvite, not
     * member_invite_enabled.
     */
    public int memberInviteEnabled = 0;
    /**
     * Defaults to -1, a third state next to 0 and 1, in both the initializer and fromJson.
     * signature's intercomEnabled == 1 test turns both -1 and 0 into "false", but the stored row
     * keeps -1.
     */
    public int intercomEnabled = -1;
    /**
     * signature counts this as on only when AppSettings.enableEmergency is also 1.
     */
    public int panicEnabled = 1;
    public int preAppointmentEnabled = 1;
    public int seasonPassEnabled = 1;
    public int visitFriendEnabled = 1;
    public int guestlistEnabled = 1;
    public int guestlistEventPassEnabled = 0;
    public int guestlistDeliveryEnabled = 0;
    public int homeServiceEnabled = 1;
    public int applicationFormEnabled = 1;
    public int accessCardEnabled = 1;
    public int inOutRecordsEnabled = 1;
    public int sharedFilesEnabled = 1;
    public int vpAppointmentEnabled = 1;
    public int inspectionAppointmentEnabled = 1;
    public int cctvEnabled = 1;
    public int bookFacilityEnabled = 1;
    public int smartLockEnabled = 1;
    public int myPropertyEnabled = 1;
    public int myBookingAppointmentEnabled = 1;
    public int locationCheckInEnabled = 0;
    public int powerMeterEnabled = 0;
    public int idCardEnabled = 1;
    public int scannerEnabled = 1;
    public int calendarEnabled = 1;
    /**
     * The column and JSON key for this switch carry a different name than the field. The cursor
     * constructor, fromJson and both SQL builders each spell that name, so all four must stay in
     * step.
     */
    public int palsEnabled = 1;
    public int memberListEnabled = 1;
    public int aboutGroupEnabled = 1;
    public int nfcCheckInEnabled = 1;
    /**
     * Appended to signature as the raw number rather than a 1-test, so any change of value changes
     * the signature.
     */
    public int nfcPatrolV2Enabled = 0;
    /**
     * Carried through every reader and writer but not part of signature, so changing it alone does
     * not change that result.
     */
    public int nfcPatrolEnableEndRouteOption = 0;
    public int newsListEnabled = 1;
    public int feedbackListEnabled = 1;
    public int noticeListEnabled = 1;
    
    /**
     * signature appends it as a raw number directly after the aboutGroupEnabled test, e.g.
     * "true0".
     */
    public int hideBottomIconIfDisabled = 0;
    public int memberlistChatWithoutFriend = 0;
    /**
     * fromJson reads wallet_enabled and map_enabled with optInt and no explicit fallback, which
     * gives 0 and matches these initial values.
     */
    public int walletEnabled = 0;
    public int mapEnabled = 0;
       
    /**
     * Per-feature title overrides; "" means none was supplied. They pass unchanged into both SQL
     * strings, and only the titles signature appends (my property, pre-appointment, booking,
     * access card, id card, calendar, intercom, wall, news, notice, feedback, write feedback)
     * change its result.
     */
    public String preAppointmentIconTitle = "";
    public String guestlistDeliveryTitle = "";
    public String seasonPassIconTitle = "";
    public String idCardIconTitle = "";
    public String myBookingAppointmentIconTitle = "";
    public String myPropertyIconTitle = "";
    public String intercomIconTitle = "";
    public String wallIconTitle = "";
    public String calendarIconTitle = "";
    public String newsIconTitle = "";
    public String feedbackIconTitle = "";
    public String noticeIconTitle = "";
    public String writeFeedbackIconTitle = "";
    public String accessCardIconTitle = "";
    public String guestlistEventPassTitle = "";
    
    /**
     * Display-format strings stored and written back verbatim; nothing in this class parses them.
     */
    public String newsListDisplayFormat = "";
    public String noticeListDisplayFormat = "";
    public String feedbackListDisplayFormat = "";
    public String feedbackListDisplayFormats = "";
    public String feedbackListSelectNewstypeFirst = "";
    /**
     * JSON array text parsed by getExtraIconItems into NewsItem entries. signature appends both
     * this raw text and the parsed items.
     */
    public String feedbackListExtraIcons = "";
    public String feedbackListExtraFilters = "";
    /**
     * Only the cursor constructor reads this; fromJson and both SQL builders leave it out, so it
     * keeps "" unless the row supplied it.
     */
    public String feedbackCategoriesApiCache = "";
    /**
     * JSON array text that getFilteredItems turns into AppTile entries. "" yields an empty list,
     * and null reaches the catch block and also yields an empty list.
     */
    public String extraProjectIcons = "";
    /**
     * Leads the signature string. fromJson reads it with optString and no fallback, giving "" when
     * the key is missing.
     */
    public String allIconArrangement = "";
    
    /**
     * Members added through addEntry, keyed by the string form of each user id and kept in
     * first-insertion order. No method here persists them.
     */
    public LinkedHashMap<String, GroupUser> itemsById = new LinkedHashMap<String, GroupUser>();

	/**
	 * Leaves every field at its initializer; fromJson starts from this state before overwriting
	 * fields.
	 */
	public GroupInfo()
	{
	}
    
    /**
     * Reads the row the cursor currently points at and never moves the cursor, so the caller must
     * position it first. Each column is optional: getColumnIndex returns -1 for a column the query
     * did not select, and the matching field keeps its initial value.
     */
    public GroupInfo (Cursor cur)
    {
        // Example: for a query selecting only groupid and groupname, every later index is -1, so
        // groupType stays "", wallEnabled stays 1 and intercomEnabled stays -1.
        int groupIdField = cur.getColumnIndex("groupid");
        if(groupIdField >= 0)
            this.groupId = cur.getInt(groupIdField);
            
        int groupNameField = cur.getColumnIndex("groupname");
        if(groupNameField >= 0)
            this.groupName = cur.getString(groupNameField);
            
        int groupDescField = cur.getColumnIndex("groupdesc");
        if(groupDescField >= 0)
            this.groupDesc = cur.getString(groupDescField);
            
        // The column name here is owner1userid, which toInsertSql and toUpdateSql also use.
        int ownerUserIdField = cur.getColumnIndex("owner1userid");
        if(ownerUserIdField >= 0)
            this.ownerUserId = cur.getInt(ownerUserIdField);
            
        int dateCreatedField = cur.getColumnIndex("datecreated");
        if(dateCreatedField >= 0)
            this.dateCreated = cur.getString(dateCreatedField);
            
        int isSystemCreatedField = cur.getColumnIndex("issystemcreated");
        if(isSystemCreatedField >= 0)
            this.isSystemCreated = cur.getInt(isSystemCreatedField);
            
        int groupPhotoMd5Field = cur.getColumnIndex("group_photo_md5");
        if(groupPhotoMd5Field >= 0)
            this.groupPhotoMd5 = cur.getString(groupPhotoMd5Field);
            
        int groupPhotoPendingField = cur.getColumnIndex("group_photo_pending");
        if(groupPhotoPendingField >= 0)
            this.groupPhotoPending = cur.getInt(groupPhotoPendingField);
            
        int isCpField = cur.getColumnIndex("iscp");
        if(isCpField >= 0)
            this.isCp = cur.getInt(isCpField);
            
        int requestedToJoinField = cur.getColumnIndex("requestedtojoin");
        if(requestedToJoinField >= 0)
            this.requestedToJoin = cur.getString(requestedToJoinField);
            
        // Replaces the "" default only when the column exists in the result.
        int groupTypeField = cur.getColumnIndex("grouptype");
        if(groupTypeField >= 0)
            this.groupType = cur.getString(groupTypeField);
        
        int groupDeveloperField = cur.getColumnIndex("group_developer");
        if(groupDeveloperField >= 0)
            this.groupDeveloper = cur.getString(groupDeveloperField);            

        int privateUidsField = cur.getColumnIndex("private_uids");
        if(privateUidsField >= 0)
            this.privateUids = cur.getString(privateUidsField);

        int guardhouseUidsField = cur.getColumnIndex("guardhouse_uids");
        if(guardhouseUidsField >= 0)
            this.guardhouseUids = cur.getString(guardhouseUidsField);

        int managementOfficeUidsField = cur.getColumnIndex("managementoffice_uids");
        if(managementOfficeUidsField >= 0)
            this.managementOfficeUids = cur.getString(managementOfficeUidsField);

        int lastNfcPatrolSyncDateTimeField = cur.getColumnIndex("last_nfc_patrol_sync_date_time");
        if(lastNfcPatrolSyncDateTimeField >= 0)
            this.lastNfcPatrolSyncDateTime = cur.getString(lastNfcPatrolSyncDateTimeField);

        // From here the switch columns are read with getInt and overwrite the defaults only when
        // present.
        int wallEnabledField = cur.getColumnIndex("wall_enabled");
        if(wallEnabledField >= 0)
            this.wallEnabled = cur.getInt(wallEnabledField);
            
        int memberInviteEnabledField = cur.getColumnIndex("member_invite_enabled");
        if(memberInviteEnabledField >= 0)
            this.memberInviteEnabled = cur.getInt(memberInviteEnabledField);
            
        // When the column is not selected, intercomEnabled keeps its -1 default.
        int intercomEnabledField = cur.getColumnIndex("intercom_enabled");
        if(intercomEnabledField >= 0)
            this.intercomEnabled = cur.getInt(intercomEnabledField);
            
        int panicEnabledField = cur.getColumnIndex("panic_enabled");
        if(panicEnabledField >= 0)
            this.panicEnabled = cur.getInt(panicEnabledField);         
            
        int writeNewsEnabledField = cur.getColumnIndex("write_news_enabled");
        if(writeNewsEnabledField >= 0)
            this.writeNewsEnabled = cur.getInt(writeNewsEnabledField);
            
        int writeFeedbackEnabledField = cur.getColumnIndex("write_feedback_enabled");
        if(writeFeedbackEnabledField >= 0)
            this.writeFeedbackEnabled = cur.getInt(writeFeedbackEnabledField);
            
        int writeNoticeEnabledField = cur.getColumnIndex("write_notice_enabled");
        if(writeNoticeEnabledField >= 0)
            this.writeNoticeEnabled = cur.getInt(writeNoticeEnabledField);
            
        int enableEmergencyField = cur.getColumnIndex("panic_enabled");
        if(enableEmergencyField >= 0)
            this.panicEnabled = cur.getInt(enableEmergencyField);
            
        int preAppointmentEnabledField = cur.getColumnIndex("pre_appointment_enabled");
        if(preAppointmentEnabledField >= 0)
            this.preAppointmentEnabled = cur.getInt(preAppointmentEnabledField);
            
        int seasonPassEnabledField = cur.getColumnIndex("season_pass_enabled");
        if(seasonPassEnabledField >= 0)
            this.seasonPassEnabled = cur.getInt(seasonPassEnabledField);
                       
        int visitFriendEnabledField = cur.getColumnIndex("visit_friend_enabled");
        if(visitFriendEnabledField >= 0)
            this.visitFriendEnabled = cur.getInt(visitFriendEnabledField);
            
        int guestlistEnabledField = cur.getColumnIndex("guestlist_enabled");
        if(guestlistEnabledField >= 0)
            this.guestlistEnabled = cur.getInt(guestlistEnabledField);
            
        int guestlistEventPassEnabledField = cur.getColumnIndex("guestlist_event_pass_enabled");
        if(guestlistEventPassEnabledField >= 0)
            this.guestlistEventPassEnabled = cur.getInt(guestlistEventPassEnabledField);

        int guestlistDeliveryEnabledField = cur.getColumnIndex("guestlist_delivery_enabled");
        if(guestlistDeliveryEnabledField >= 0)
            this.guestlistDeliveryEnabled = cur.getInt(guestlistDeliveryEnabledField);

        int homeServiceEnabledField = cur.getColumnIndex("home_service_enabled");
        if(homeServiceEnabledField >= 0)
            this.homeServiceEnabled = cur.getInt(homeServiceEnabledField);
            
        int applicationFormEnabledField = cur.getColumnIndex("application_form_enabled");
        if(applicationFormEnabledField >= 0)
            this.applicationFormEnabled = cur.getInt(applicationFormEnabledField);
            
        int accessCardEnabledField = cur.getColumnIndex("access_card_enabled");
        if(accessCardEnabledField >= 0)
            this.accessCardEnabled = cur.getInt(accessCardEnabledField);
            
        int inOutRecordsEnabledField = cur.getColumnIndex("in_out_records_enabled");
        if(inOutRecordsEnabledField >= 0)
            this.inOutRecordsEnabled = cur.getInt(inOutRecordsEnabledField);
            
        int sharedFilesEnabledField = cur.getColumnIndex("shared_files_enabled");
        if(sharedFilesEnabledField >= 0)
            this.sharedFilesEnabled = cur.getInt(sharedFilesEnabledField);
            
        int vpAppointmentEnabledField = cur.getColumnIndex("vp_appointment_enabled");
        if(vpAppointmentEnabledField >= 0)
            this.vpAppointmentEnabled = cur.getInt(vpAppointmentEnabledField);
            
        int inspectionAppointmentEnabledField = cur.getColumnIndex("inspection_appointment_enabled");
        if(inspectionAppointmentEnabledField >= 0)
            this.inspectionAppointmentEnabled = cur.getInt(inspectionAppointmentEnabledField);
            
        int cctvEnabledField = cur.getColumnIndex("cctv_enabled");
        if(cctvEnabledField >= 0)
            this.cctvEnabled = cur.getInt(cctvEnabledField);
            
        int bookFacilityEnabledField = cur.getColumnIndex("book_facility_enabled");
        if(bookFacilityEnabledField >= 0)
            this.bookFacilityEnabled = cur.getInt(bookFacilityEnabledField);
            
        int smartLockEnabledField = cur.getColumnIndex("smart_lock_enabled");
        if(smartLockEnabledField >= 0)
            this.smartLockEnabled = cur.getInt(smartLockEnabledField);
            
        int myPropertyEnabledField = cur.getColumnIndex("my_property_enabled");
        if(myPropertyEnabledField >= 0)
            this.myPropertyEnabled = cur.getInt(myPropertyEnabledField);
            
        int myBookingAppointmentEnabledField = cur.getColumnIndex("my_booking_appointment_enabled");
        if(myBookingAppointmentEnabledField >= 0)
            this.myBookingAppointmentEnabled = cur.getInt(myBookingAppointmentEnabledField);
            
        int locationCheckInEnabledField = cur.getColumnIndex("location_check_in_enabled");
        if(locationCheckInEnabledField >= 0)
            this.locationCheckInEnabled = cur.getInt(locationCheckInEnabledField);
            
        int powerMeterEnabledField = cur.getColumnIndex("power_meter_enabled");
        if(powerMeterEnabledField >= 0)
            this.powerMeterEnabled = cur.getInt(powerMeterEnabledField);
        
        int newsListEnabledField = cur.getColumnIndex("news_list_enabled");
        if(newsListEnabledField >= 0)
            this.newsListEnabled = cur.getInt(newsListEnabledField);
        
        int feedbackListEnabledField = cur.getColumnIndex("feedback_list_enabled");
        if(feedbackListEnabledField >= 0)
            this.feedbackListEnabled = cur.getInt(feedbackListEnabledField);
        
        int noticeListEnabledField = cur.getColumnIndex("notice_list_enabled");
        if(noticeListEnabledField >= 0)
            this.noticeListEnabled = cur.getInt(noticeListEnabledField);
        
        int hideBottomIconIfDisabledField = cur.getColumnIndex("hide_bottom_icon_if_disabled");
        if(hideBottomIconIfDisabledField >= 0)
            this.hideBottomIconIfDisabled = cur.getInt(hideBottomIconIfDisabledField);
                        
        int memberlistChatWithoutFriendField = cur.getColumnIndex("memberlist_chat_without_friend");
        if(memberlistChatWithoutFriendField >= 0)
            this.memberlistChatWithoutFriend = cur.getInt(memberlistChatWithoutFriendField);
                        
        int walletEnabledField = cur.getColumnIndex("wallet_enabled");
        if(walletEnabledField >= 0)
            this.walletEnabled = cur.getInt(walletEnabledField);
                        
        int mapEnabledField = cur.getColumnIndex("map_enabled");
        if(mapEnabledField >= 0)
            this.mapEnabled = cur.getInt(mapEnabledField);           
            
            
        // Display formats and the JSON-text fields below are read with getString and replace their
        // "" defaults only when the column exists.
        int newsListDisplayFormatField = cur.getColumnIndex("news_list_display_format");
        if(newsListDisplayFormatField >= 0)
            this.newsListDisplayFormat = cur.getString(newsListDisplayFormatField);
        
        int noticeListDisplayFormatField = cur.getColumnIndex("notice_list_display_format");
        if(noticeListDisplayFormatField >= 0)
            this.noticeListDisplayFormat = cur.getString(noticeListDisplayFormatField);
        
        int feedbackListDisplayFormatField = cur.getColumnIndex("feedback_list_display_format");
        if(feedbackListDisplayFormatField >= 0)
            this.feedbackListDisplayFormat = cur.getString(feedbackListDisplayFormatField);
            
        int feedbackListDisplayFormatsField = cur.getColumnIndex("feedback_list_display_formats");
        if(feedbackListDisplayFormatsField >= 0)
            this.feedbackListDisplayFormats = cur.getString(feedbackListDisplayFormatsField);
            
        int feedbackListSelectNewstypeFirstField = cur.getColumnIndex("feedback_list_select_newstype_first");
        if(feedbackListSelectNewstypeFirstField >= 0)
            this.feedbackListSelectNewstypeFirst = cur.getString(feedbackListSelectNewstypeFirstField);
        
        int feedbackListExtraIconsField = cur.getColumnIndex("feedback_list_extra_icons");
        if(feedbackListExtraIconsField >= 0)
            this.feedbackListExtraIcons = cur.getString(feedbackListExtraIconsField);

        int feedbackListExtraFiltersField = cur.getColumnIndex("feedback_list_extra_filters");
        if(feedbackListExtraFiltersField >= 0)
            this.feedbackListExtraFilters = cur.getString(feedbackListExtraFiltersField);
        
        // Only this constructor populates feedbackCategoriesApiCache; neither SQL builder writes
        // the column back.
        int feedbackCategoriesApiCacheField = cur.getColumnIndex("feedback_categories_api_cache");
        if(feedbackCategoriesApiCacheField >= 0)
            this.feedbackCategoriesApiCache = cur.getString(feedbackCategoriesApiCacheField);
                    
        int idCardEnabledField = cur.getColumnIndex("id_card_enabled");
        if(idCardEnabledField >= 0)
            this.idCardEnabled = cur.getInt(idCardEnabledField);
            
        int scannerEnabledField = cur.getColumnIndex("scanner_enabled");
        if(scannerEnabledField >= 0)
            this.scannerEnabled = cur.getInt(scannerEnabledField);
            
        int calendarEnabledField = cur.getColumnIndex("calendar_enabled");
        if(calendarEnabledField >= 0)
            this.calendarEnabled = cur.getInt(calendarEnabledField);
            
        // This column name differs from the field name palsEnabled; the same name is used in
        // fromJson and both SQL builders.
        int palsEnabledField = cur.getColumnIndex("sunway_pals_enabled");
        if(palsEnabledField >= 0)
            this.palsEnabled = cur.getInt(palsEnabledField);
            
        int memberListEnabledField = cur.getColumnIndex("member_list_enabled");
        if(memberListEnabledField >= 0)
            this.memberListEnabled = cur.getInt(memberListEnabledField);
            
        int aboutGroupEnabledField = cur.getColumnIndex("about_group_enabled");
        if(aboutGroupEnabledField >= 0)
            this.aboutGroupEnabled = cur.getInt(aboutGroupEnabledField);
            
        int nfcCheckInEnabledField = cur.getColumnIndex("nfc_check_in_enabled");
        if(nfcCheckInEnabledField >= 0)
            this.nfcCheckInEnabled = cur.getInt(nfcCheckInEnabledField);
            
        int nfcPatrolV2EnabledField = cur.getColumnIndex("nfc_patrol_v2_enabled");
        if(nfcPatrolV2EnabledField >= 0)
            this.nfcPatrolV2Enabled = cur.getInt(nfcPatrolV2EnabledField);
        
        int nfcPatrolEnableEndRouteOptionField = cur.getColumnIndex("nfc_patrol_enable_end_route_option");
        if(nfcPatrolEnableEndRouteOptionField >= 0)
            this.nfcPatrolEnableEndRouteOption = cur.getInt(nfcPatrolEnableEndRouteOptionField);
            
        // Title overrides follow, each replacing its "" default only if the column was selected.
        int preAppointmentIconTitleField = cur.getColumnIndex("pre_appointment_icon_title");
        if(preAppointmentIconTitleField >= 0)
            this.preAppointmentIconTitle = cur.getString(preAppointmentIconTitleField);

        int guestlistDeliveryTitleField = cur.getColumnIndex("guestlist_delivery_title");
        if(guestlistDeliveryTitleField >= 0)
            this.guestlistDeliveryTitle = cur.getString(guestlistDeliveryTitleField);

        int seasonPassIconTitleField = cur.getColumnIndex("season_pass_icon_title");
        if(seasonPassIconTitleField >= 0)
            this.seasonPassIconTitle = cur.getString(seasonPassIconTitleField);

        int idCardIconTitleField = cur.getColumnIndex("id_card_icon_title");
        if(idCardIconTitleField >= 0)
            this.idCardIconTitle = cur.getString(idCardIconTitleField);

        int myBookingAppointmentIconTitleField = cur.getColumnIndex("my_booking_appointment_icon_title");
        if(myBookingAppointmentIconTitleField >= 0)
            this.myBookingAppointmentIconTitle = cur.getString(myBookingAppointmentIconTitleField);

        int intercomIconTitleField = cur.getColumnIndex("intercom_icon_title");
        if(intercomIconTitleField >= 0)
            this.intercomIconTitle = cur.getString(intercomIconTitleField);

        int wallIconTitleField = cur.getColumnIndex("wall_icon_title");
        if(wallIconTitleField >= 0)
            this.wallIconTitle = cur.getString(wallIconTitleField);

        int calendarIconTitleField = cur.getColumnIndex("calendar_icon_title");
        if(calendarIconTitleField >= 0)
            this.calendarIconTitle = cur.getString(calendarIconTitleField);

        int newsIconTitleField = cur.getColumnIndex("news_icon_title");
        if(newsIconTitleField >= 0)
            this.newsIconTitle = cur.getString(newsIconTitleField);

        int feedbackIconTitleField = cur.getColumnIndex("feedback_icon_title");
        if(feedbackIconTitleField >= 0)
            this.feedbackIconTitle = cur.getString(feedbackIconTitleField);

        int noticeIconTitleField = cur.getColumnIndex("notice_icon_title");
        if(noticeIconTitleField >= 0)
            this.noticeIconTitle = cur.getString(noticeIconTitleField);

        int writeFeedbackIconTitleField = cur.getColumnIndex("write_feedback_icon_title");
        if(writeFeedbackIconTitleField >= 0)
            this.writeFeedbackIconTitle = cur.getString(writeFeedbackIconTitleField);

        int accessCardIconTitleField = cur.getColumnIndex("access_card_icon_title");
        if(accessCardIconTitleField >= 0)
            this.accessCardIconTitle = cur.getString(accessCardIconTitleField);

        int myPropertyIconTitleField = cur.getColumnIndex("my_property_icon_title");
        if(myPropertyIconTitleField >= 0)
            this.myPropertyIconTitle = cur.getString(myPropertyIconTitleField);

        int guestlistEventPassTitleField = cur.getColumnIndex("guestlist_event_pass_title");
        if(guestlistEventPassTitleField >= 0)
            this.guestlistEventPassTitle = cur.getString(guestlistEventPassTitleField);

        // extraProjectIcons and allIconArrangement feed getFilteredItems and signature, so a query
        // that omits them gives an empty tile list and an arrangement of "".
        int extraProjectIconsField = cur.getColumnIndex("extra_project_icons");
        if(extraProjectIconsField >= 0)
            this.extraProjectIcons = cur.getString(extraProjectIconsField);            

        int allIconArrangementField = cur.getColumnIndex("all_icon_arrangement");
        if(allIconArrangementField >= 0)
            this.allIconArrangement = cur.getString(allIconArrangementField);
    }
    
    /**
     * Builds a group from a server JSON object. Keys read with getInt or getString are required:
     * if one is missing or cannot be converted, org.json throws JSONException, the trace is
     * printed and null is returned, so callers must check for null. Keys read with opt* fall back
     * to the given default.
     */
    public static GroupInfo fromJson(JSONObject json)
    {
        try
        {
            // A fresh instance, so fields this method never sets (groupPhotoPending,
            // lastNfcPatrolSyncDateTime, feedbackCategoriesApiCache, itemsById) keep their
            // constructor defaults.
            GroupInfo dummyInfo = new GroupInfo();
            
            // Required block: the first missing key aborts at once. The half-filled object is then
            // dropped, so no partial group escapes.
            dummyInfo.groupId = json.getInt("gid");
            dummyInfo.groupName = json.getString("gname");
            dummyInfo.groupDesc = json.getString("gdesc");
            dummyInfo.ownerUserId = json.getInt("owneruid");
            dummyInfo.dateCreated = json.getString("date");
            dummyInfo.isSystemCreated = json.getInt("issystemcreated");
            dummyInfo.groupPhotoMd5 = json.getString("gmd5");
            dummyInfo.isCp = json.getInt("iscp");
            dummyInfo.requestedToJoin = json.getString("requestedtojoin");
            dummyInfo.groupType = json.getString("gtype");
            // The only opt call inside the required block, so a missing group_developer key gives
            // "" instead of aborting.
            dummyInfo.groupDeveloper = json.optString("group_developer");            
            // These three uid keys are required, unlike the rest of the settings that follow.
            dummyInfo.privateUids = json.getString("privateuids");
            dummyInfo.guardhouseUids = json.getString("guardhouseuids");
            dummyInfo.managementOfficeUids = json.getString("managementofficeuids");
            
            // Optional block: each default equals the field initializer, so an older payload
            // without these keys yields the same values as a fresh object.
            dummyInfo.wallEnabled = json.optInt("wall_enabled", 1);
            // The server key is memberinvite, while the column is member_invite_enabled.
            dummyInfo.memberInviteEnabled = json.optInt("memberinvite", 0);
            // -1 is kept as the absent value, matching the field initializer.
            dummyInfo.intercomEnabled = json.optInt("intercom_enabled", -1);
            dummyInfo.panicEnabled = json.optInt("panic_enabled", 1);
            // Display formats default to "" so later string handling never sees null from this
            // method.
            dummyInfo.newsListDisplayFormat = json.optString("news_list_display_format", "");
            dummyInfo.noticeListDisplayFormat = json.optString("notice_list_display_format", "");
            dummyInfo.feedbackListDisplayFormat = json.optString("feedback_list_display_format", "");
            dummyInfo.feedbackListDisplayFormats = json.optString("feedback_list_display_formats", "");
            dummyInfo.feedbackListSelectNewstypeFirst = json.optString("feedback_list_select_newstype_first", "");
            dummyInfo.feedbackListExtraIcons = json.optString("feedback_list_extra_icons", "");
            dummyInfo.feedbackListExtraFilters = json.optString("feedback_list_extra_filters", "");

            dummyInfo.writeFeedbackEnabled = json.optInt("write_feedback_enabled", 1);
            dummyInfo.writeNewsEnabled = json.optInt("write_news_enabled", 1);
            dummyInfo.writeNoticeEnabled = json.optInt("write_notice_enabled", 1);
            dummyInfo.preAppointmentEnabled = json.optInt("pre_appointment_enabled", 1);
            dummyInfo.seasonPassEnabled = json.optInt("season_pass_enabled", 1);
            dummyInfo.visitFriendEnabled = json.optInt("visit_friend_enabled", 1);
            dummyInfo.guestlistEnabled = json.optInt("guestlist_enabled", 1);
            dummyInfo.guestlistEventPassEnabled = json.optInt("guestlist_event_pass_enabled", 0);
            dummyInfo.guestlistDeliveryEnabled = json.optInt("guestlist_delivery_enabled", 0);
            dummyInfo.homeServiceEnabled = json.optInt("home_service_enabled", 1);
            dummyInfo.applicationFormEnabled = json.optInt("application_form_enabled", 1);
            dummyInfo.accessCardEnabled = json.optInt("access_card_enabled", 1);
            dummyInfo.inOutRecordsEnabled = json.optInt("in_out_records_enabled", 1);
            dummyInfo.sharedFilesEnabled = json.optInt("shared_files_enabled", 1);
            dummyInfo.vpAppointmentEnabled = json.optInt("vp_appointment_enabled", 1);
            dummyInfo.inspectionAppointmentEnabled = json.optInt("inspection_appointment_enabled", 1);
            dummyInfo.cctvEnabled = json.optInt("cctv_enabled", 1);
            dummyInfo.bookFacilityEnabled = json.optInt("book_facility_enabled", 1);
            dummyInfo.smartLockEnabled = json.optInt("smart_lock_enabled", 1);
            dummyInfo.myPropertyEnabled = json.optInt("my_property_enabled", 1);
            dummyInfo.myBookingAppointmentEnabled = json.optInt("my_booking_appointment_enabled", 1);
            dummyInfo.locationCheckInEnabled = json.optInt("location_check_in_enabled", 0);
            dummyInfo.powerMeterEnabled = json.optInt("power_meter_enabled", 0);
            dummyInfo.idCardEnabled = json.optInt("id_card_enabled", 1);
            dummyInfo.scannerEnabled = json.optInt("scanner_enabled", 1);
            dummyInfo.calendarEnabled = json.optInt("calendar_enabled", 1);
            // Same non-matching key name as the database column; keep it in step with the cursor
            // constructor and both SQL builders.
            dummyInfo.palsEnabled = json.optInt("sunway_pals_enabled", 1);
            dummyInfo.memberListEnabled = json.optInt("member_list_enabled", 1);
            dummyInfo.aboutGroupEnabled = json.optInt("about_group_enabled", 1);
            dummyInfo.nfcCheckInEnabled = json.optInt("nfc_check_in_enabled", 1);
            dummyInfo.nfcPatrolV2Enabled = json.optInt("nfc_patrol_v2_enabled", 0);
            dummyInfo.nfcPatrolEnableEndRouteOption = json.optInt("nfc_patrol_enable_end_route_option", 0);
            dummyInfo.memberlistChatWithoutFriend = json.optInt("memberlist_chat_without_friend", 0);
            // optInt without a fallback returns 0 for a missing or non-numeric value, the same as
            // the field initializer.
            dummyInfo.walletEnabled = json.optInt("wallet_enabled");
            dummyInfo.mapEnabled = json.optInt("map_enabled");            
            dummyInfo.newsListEnabled = json.optInt("news_list_enabled", 1);
            dummyInfo.feedbackListEnabled = json.optInt("feedback_list_enabled", 1);
            dummyInfo.noticeListEnabled = json.optInt("notice_list_enabled", 1);
            dummyInfo.hideBottomIconIfDisabled = json.optInt("hide_bottom_icon_if_disabled", 0);
            dummyInfo.preAppointmentIconTitle = json.optString("pre_appointment_icon_title", "");
            dummyInfo.guestlistDeliveryTitle = json.optString("guestlist_delivery_title", "");
            dummyInfo.seasonPassIconTitle = json.optString("season_pass_icon_title", "");
            dummyInfo.idCardIconTitle = json.optString("id_card_icon_title", "");
            dummyInfo.myBookingAppointmentIconTitle = json.optString("my_booking_appointment_icon_title", "");
            dummyInfo.myPropertyIconTitle = json.optString("my_property_icon_title", "");
            dummyInfo.intercomIconTitle = json.optString("intercom_icon_title", "");
            dummyInfo.wallIconTitle = json.optString("wall_icon_title", "");
            dummyInfo.calendarIconTitle = json.optString("calendar_icon_title", "");
            dummyInfo.newsIconTitle = json.optString("news_icon_title", "");
            dummyInfo.feedbackIconTitle = json.optString("feedback_icon_title", "");
            dummyInfo.noticeIconTitle = json.optString("notice_icon_title", "");
            dummyInfo.writeFeedbackIconTitle = json.optString("write_feedback_icon_title", "");
            dummyInfo.accessCardIconTitle = json.optString("access_card_icon_title", "");
            dummyInfo.guestlistEventPassTitle = json.optString("guestlist_event_pass_title", "");
            // optString without a fallback returns "" when absent, so getFilteredItems then yields
            // an empty list.
            dummyInfo.extraProjectIcons = json.optString("extra_project_icons");
            dummyInfo.allIconArrangement = json.optString("all_icon_arrangement");

            // Reached only if every required key was present.
            return dummyInfo;
        }
        catch(JSONException e)
        {
            // The exception is printed and swallowed; the null returned below is the only failure
            // signal.
            e.printStackTrace();
        }
        
        // Returned for any JSONException thrown by the required getters.
        return null;
    }
    
    /**
     * Picks the title for the app's current language from a JSON array of objects with langid and
     * title keys, or falls back to originalTitle. Example: with the langId resource equal to "en"
     * and the array [{"langid":"en","title":""},{"langid":"en","title":"Visitors"}], the first
     * entry is skipped for its empty title and "Visitors" is returned.
     */
    public static String localizedTitle(Context context, String originalTitlesJson, String originalTitle)
    {
        // The fallback stays in place until a matching entry is found, so every failure path
        // returns originalTitle, which may itself be null.
        String title = originalTitle;
        
        // A null or empty string returns before any parsing, so plain titles need no JSON.
        if ((originalTitlesJson == null) || (originalTitlesJson.length() <= 0))
            return title;
        
        try
        {
            // Malformed text throws here and lands in the catch block, leaving originalTitle as
            // the result.
            JSONArray titlesJsonArray = new JSONArray(originalTitlesJson); 
            for (int i = 0; i < titlesJsonArray.length(); i++)
            {
                // getJSONObject throws if an element is not an object. The catch block then
                // returns originalTitle, because title changes only just before the loop breaks.
                JSONObject titleJsonObject = titlesJsonArray.getJSONObject(i);
                // optString yields "" for a missing key, so an entry without langid matches
                // nothing and one without title is skipped.
                String languageKey = titleJsonObject.optString("langid");
                String languageTitle = titleJsonObject.optString("title");
                
                // The language id is re-read from resources on each pass; entries for other
                // languages or with empty titles are passed over.
                if ((languageTitle.length() == 0) || (languageKey.equals(context.getString(StringRes.langId)) == false))
                    continue;
                
                // The first qualifying entry wins, and later entries for the same language are
                // ignored.
                title = languageTitle;
                break;
            }
        }
        catch (Exception e)
        {
            // Any parse or type error is printed and the fallback title is kept.
            e.printStackTrace();
        }

        return title;
    }    

    /**
     * Builds one complete INSERT statement as a string with every value inlined; the caller runs
     * it. The column list and VALUES list are matched purely by position (83 entries, the numbered
     * ones marking slots), so a column added to one list must be added at the same place in the
     * other. feedback_categories_api_cache is not part of the statement.
     */
    public String toInsertSql()
    {
        // Strings pass through BaseDatabase.escapeQuotes and are wrapped in single quotes, while
        // integers are inlined, some bare and some in quotes. Null string fields are written in
        // whatever form escapeQuotes produces for them.
        String sql = "INSERT INTO groups" + 
            " (" + 
                "groupid, " + // 1 
                "grouptype, " + // 2
                "groupname, " + // 3
                "groupdesc, " + // 4
                "owner1userid, " + // 5
                "datecreated, " + // 6
                "issystemcreated, " + // 7
                "iscp, " + // 8
                "requestedtojoin, " + // 9
                "private_uids, " + // 10
                "guardhouse_uids, " + // 11
                "managementoffice_uids, " + // 12
                "last_nfc_patrol_sync_date_time, " + // 13
                "wall_enabled, " + // 14
                "member_invite_enabled, " + // 15
                "intercom_enabled, " + // 16
                "group_photo_pending, " + // 17
                "group_photo_md5, " + // 18
                "group_developer, " + // 19
                "panic_enabled, " + // 20
                "write_news_enabled, " + // 21
                "write_feedback_enabled, " + // 22
                "write_notice_enabled, " + // 23
                "pre_appointment_enabled, " + // 24
                "season_pass_enabled, " + // 25
                "visit_friend_enabled, " + // 26
                "guestlist_enabled, " + // 27
                "guestlist_event_pass_enabled, " + // 28
                "guestlist_delivery_enabled, " + // 29
                "home_service_enabled, " + // 30
                "application_form_enabled, " + // 31
                "access_card_enabled, " + // 32
                "in_out_records_enabled, " + // 33
                "shared_files_enabled, " + // 34
                "vp_appointment_enabled, " + // 35
                "inspection_appointment_enabled, " + // 36
                "cctv_enabled, " + // 37
                "book_facility_enabled, " + // 38
                "smart_lock_enabled, " + // 39
                "my_property_enabled, " + // 40
                "my_booking_appointment_enabled, " + // 41
                "location_check_in_enabled, " + // 42
                "power_meter_enabled, " + // 43
                "news_list_enabled, " + // 44
                "feedback_list_enabled, " + // 45
                "notice_list_enabled, " + // 46
                "feedback_list_display_format, " + // 47
                "feedback_list_display_formats, " + // 48
                "news_list_display_format, " + // 49
                "notice_list_display_format, " + // 50
                "feedback_list_select_newstype_first, " + // 51
                "feedback_list_extra_icons, " + // 52
                "feedback_list_extra_filters, " + // 53
                "id_card_enabled, " + // 54
                "scanner_enabled, " + // 55
                "calendar_enabled, " + // 56
                "sunway_pals_enabled, " + // 57
                "member_list_enabled, " + // 58
                "about_group_enabled, " + // 59
                "nfc_check_in_enabled, " + // 60
                "nfc_patrol_v2_enabled, " + // 61
                "nfc_patrol_enable_end_route_option, " + // 62
                "pre_appointment_icon_title, " +
                "guestlist_delivery_title, " +
                "season_pass_icon_title, " +
                "id_card_icon_title, " +
                "my_booking_appointment_icon_title, " +
                "my_property_icon_title, " +
                "intercom_icon_title, " +
                "wall_icon_title, " +
                "calendar_icon_title, " +
                "news_icon_title, " +
                "feedback_icon_title, " +
                "notice_icon_title, " +
                "write_feedback_icon_title, " +
                "access_card_icon_title, " +
                "guestlist_event_pass_title, " +
                "hide_bottom_icon_if_disabled, " + // 78
                "memberlist_chat_without_friend, " + // 79
                "extra_project_icons, " + 
                "all_icon_arrangement, " +
                "wallet_enabled, " +
                "map_enabled" +
            ") VALUES (" + 

                groupId + ", " +
                "'" + BaseDatabase.escapeQuotes(groupType) + "', " +
                "'" + BaseDatabase.escapeQuotes(groupName) + "', " +
                "'" + BaseDatabase.escapeQuotes(groupDesc) + "', " +
                ownerUserId + ", " +
                "'" + BaseDatabase.escapeQuotes(dateCreated) + "', " +
                isSystemCreated + ", " +
                isCp + ", " + 
                "'" + BaseDatabase.escapeQuotes(requestedToJoin) + "', " +
                "'" + BaseDatabase.escapeQuotes(privateUids) + "', " +
                "'" + BaseDatabase.escapeQuotes(guardhouseUids) + "', " +
                "'" + BaseDatabase.escapeQuotes(managementOfficeUids) + "', " +
                "'" + BaseDatabase.escapeQuotes(lastNfcPatrolSyncDateTime) + "', " +
                "'" + wallEnabled + "', " +
                "'" + memberInviteEnabled + "', " + 
                "'" + intercomEnabled + "', " +  
                groupPhotoPending + ", " + 
                "'" + BaseDatabase.escapeQuotes(groupPhotoMd5) + "', " + 
                "'" + BaseDatabase.escapeQuotes(groupDeveloper) + "', " +                                                       
                "'" + panicEnabled + "', " +
                writeNewsEnabled + ", " +
                writeFeedbackEnabled + ", " +
                writeNoticeEnabled + ", " +
                preAppointmentEnabled + ", " +
                seasonPassEnabled + ", " +
                visitFriendEnabled + ", " +
                guestlistEnabled + ", " +
                guestlistEventPassEnabled + ", " +
                guestlistDeliveryEnabled + ", " +
                homeServiceEnabled + ", " +
                applicationFormEnabled + ", " + 
                accessCardEnabled + ", " + 
                inOutRecordsEnabled + ", " + 
                sharedFilesEnabled + ", " +
                vpAppointmentEnabled + ", " + 
                inspectionAppointmentEnabled + ", " + 
                cctvEnabled + ", " +
                bookFacilityEnabled + ", " +
                smartLockEnabled + ", " +
                myPropertyEnabled + ", " +
                myBookingAppointmentEnabled + ", " +
                locationCheckInEnabled + ", " +
                powerMeterEnabled + ", " +
                "'" + newsListEnabled + "', " +
                "'" + feedbackListEnabled + "', " +
                "'" + noticeListEnabled + "', " + 
                "'" + BaseDatabase.escapeQuotes(feedbackListDisplayFormat) + "', " + 
                "'" + BaseDatabase.escapeQuotes(feedbackListDisplayFormats) + "', " + 
                "'" + BaseDatabase.escapeQuotes(newsListDisplayFormat) + "', " + 
                "'" + BaseDatabase.escapeQuotes(noticeListDisplayFormat) + "', " +
                "'" + BaseDatabase.escapeQuotes(feedbackListSelectNewstypeFirst) + "', " +
                "'" + BaseDatabase.escapeQuotes(feedbackListExtraIcons) + "', " +
                "'" + BaseDatabase.escapeQuotes(feedbackListExtraFilters) + "', " +
                idCardEnabled + ", " +
                scannerEnabled + ", " +
                calendarEnabled + ", " +
                palsEnabled + ", " +
                memberListEnabled + ", " +
                "'" + aboutGroupEnabled + "', " +
                "'" + nfcCheckInEnabled + "', " + 
                "'" + nfcPatrolV2Enabled + "', " +
                "'" + nfcPatrolEnableEndRouteOption + "'," + 
                "'" + BaseDatabase.escapeQuotes(preAppointmentIconTitle) + "', " +
                "'" + BaseDatabase.escapeQuotes(guestlistDeliveryTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(seasonPassIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(idCardIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(myBookingAppointmentIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(myPropertyIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(intercomIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(wallIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(calendarIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(newsIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(feedbackIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(noticeIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(writeFeedbackIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(accessCardIconTitle) + "', " + 
                "'" + BaseDatabase.escapeQuotes(guestlistEventPassTitle) + "', " + 
                "'" + hideBottomIconIfDisabled + "', " +
                "'" + memberlistChatWithoutFriend + "', " +
                "'" + BaseDatabase.escapeQuotes(extraProjectIcons) + "', " +
                "'" + BaseDatabase.escapeQuotes(allIconArrangement) + "', " +
                walletEnabled + ", " +
                mapEnabled +
            ")";

        // The statement is only returned; nothing is executed here.
        return sql;
    }
    
    /**
     * Builds an UPDATE that overwrites the same columns as toInsertSql except groupid, for the row
     * whose groupid equals this object's groupId. Every listed column takes this object's current
     * value, including groupPhotoPending and lastNfcPatrolSyncDateTime, which fromJson leaves at 0
     * and null.
     */
    public String toUpdateSql()
    {
        // Each column is written as name = value inside one concatenated string; the last pair has
        // no trailing comma because the WHERE clause follows directly.
        String sql = "UPDATE groups" + 
            " SET " + 
                "group_photo_pending = " + groupPhotoPending + ", " + 
                "group_photo_md5 = '" + BaseDatabase.escapeQuotes(groupPhotoMd5) + "', " +
                "member_invite_enabled = '" + memberInviteEnabled + "', " +                
                "wall_enabled = '" + wallEnabled + "', " + 
                "intercom_enabled = '" + intercomEnabled + "', " + 
                "private_uids = '" + BaseDatabase.escapeQuotes(privateUids) + "', " + 
                "guardhouse_uids = '" + BaseDatabase.escapeQuotes(guardhouseUids) + "', " + 
                "managementoffice_uids = '" + BaseDatabase.escapeQuotes(managementOfficeUids) + "', " +
                "last_nfc_patrol_sync_date_time = '" + BaseDatabase.escapeQuotes(lastNfcPatrolSyncDateTime) + "', " +
                "grouptype = '" + BaseDatabase.escapeQuotes(groupType) + "', " + 
                "groupname = '" + BaseDatabase.escapeQuotes(groupName) + "', " + 
                "groupdesc = '" + BaseDatabase.escapeQuotes(groupDesc) + "', " + 
                "owner1userid = '" + ownerUserId + "', " + 
                "datecreated = '" + BaseDatabase.escapeQuotes(dateCreated) + "' , " + 
                "issystemcreated = '" + isSystemCreated + "', " +                 
                "iscp = '" + isCp + "', " + 
                "requestedtojoin = '" + BaseDatabase.escapeQuotes(requestedToJoin) + "', " + 
                "group_developer = '" + BaseDatabase.escapeQuotes(groupDeveloper) + "', " + 
                "panic_enabled = '" + panicEnabled + "', " + 
                "write_news_enabled = '" + writeNewsEnabled + "', " +
                "write_feedback_enabled = '" + writeFeedbackEnabled + "', " +
                "write_notice_enabled = '" + writeNoticeEnabled + "', " +
                "pre_appointment_enabled = '" + preAppointmentEnabled + "', " +
                "season_pass_enabled = '" + seasonPassEnabled + "', " +
                "visit_friend_enabled = '" + visitFriendEnabled + "', " +
                "guestlist_enabled = '" + guestlistEnabled + "', " +
                "guestlist_event_pass_enabled = '" + guestlistEventPassEnabled + "', " +
                "guestlist_delivery_enabled = '" + guestlistDeliveryEnabled + "', " +
                "home_service_enabled = '" + homeServiceEnabled + "' , " +
                "application_form_enabled = '" + applicationFormEnabled + "' , " +
                "access_card_enabled = '" + accessCardEnabled + "' , " +
                "in_out_records_enabled = '" + inOutRecordsEnabled + "' , " +
                "shared_files_enabled = '" + sharedFilesEnabled + "' , " +
                "vp_appointment_enabled = '" + vpAppointmentEnabled + "' , " +
                "inspection_appointment_enabled = '" + inspectionAppointmentEnabled + "' , " +
                "cctv_enabled = '" + cctvEnabled + "' , " +
                "book_facility_enabled = '" + bookFacilityEnabled + "' , " +
                "smart_lock_enabled = '" + smartLockEnabled + "' , " +
                "my_property_enabled = '" + myPropertyEnabled + "' , " +
                "my_booking_appointment_enabled = '" + myBookingAppointmentEnabled + "', " +
                "location_check_in_enabled = '" + locationCheckInEnabled + "', " +
                "power_meter_enabled = '" + powerMeterEnabled + "', " +
                "news_list_enabled = '" + newsListEnabled + "', " +
                "feedback_list_enabled = '" + feedbackListEnabled + "', " +
                "notice_list_enabled = '" + noticeListEnabled + "', " +
                "feedback_list_display_format = '" + BaseDatabase.escapeQuotes(feedbackListDisplayFormat) + "', " +
                "feedback_list_display_formats = '" + BaseDatabase.escapeQuotes(feedbackListDisplayFormats) + "', " +
                "news_list_display_format = '" + BaseDatabase.escapeQuotes(newsListDisplayFormat) + "', " +
                "notice_list_display_format = '" + BaseDatabase.escapeQuotes(noticeListDisplayFormat) + "', " +
                "feedback_list_select_newstype_first = '" + BaseDatabase.escapeQuotes(feedbackListSelectNewstypeFirst) + "', " +
                "feedback_list_extra_icons = '" + BaseDatabase.escapeQuotes(feedbackListExtraIcons) + "', " +
                "feedback_list_extra_filters = '" + BaseDatabase.escapeQuotes(feedbackListExtraFilters) + "', " +                
                "id_card_enabled = '" + idCardEnabled + "', " +
                "scanner_enabled = '" + scannerEnabled + "', " +
                "calendar_enabled = '" + calendarEnabled + "', " +
                "sunway_pals_enabled = '" + palsEnabled + "', " +
                "member_list_enabled = '" + memberListEnabled + "', " +
                "about_group_enabled = '" + aboutGroupEnabled + "', " +
                "nfc_check_in_enabled = '" + nfcCheckInEnabled + "', " +
                "nfc_patrol_v2_enabled = '" + nfcPatrolV2Enabled + "', " +
                "nfc_patrol_enable_end_route_option = '" + nfcPatrolEnableEndRouteOption + "', " +
                "pre_appointment_icon_title = '" + BaseDatabase.escapeQuotes(preAppointmentIconTitle) + "', " + 
                "guestlist_delivery_title = '" + BaseDatabase.escapeQuotes(guestlistDeliveryTitle) + "', " + 
                "season_pass_icon_title = '" + BaseDatabase.escapeQuotes(seasonPassIconTitle) + "', " + 
                "id_card_icon_title = '" + BaseDatabase.escapeQuotes(idCardIconTitle) + "', " + 
                "my_booking_appointment_icon_title = '" + BaseDatabase.escapeQuotes(myBookingAppointmentIconTitle) + "', " + 
                "my_property_icon_title = '" + BaseDatabase.escapeQuotes(myPropertyIconTitle) + "', " + 
                "intercom_icon_title = '" + BaseDatabase.escapeQuotes(intercomIconTitle) + "', " + 
                "wall_icon_title = '" + BaseDatabase.escapeQuotes(wallIconTitle) + "', " + 
                "calendar_icon_title = '" + BaseDatabase.escapeQuotes(calendarIconTitle) + "', " + 
                "news_icon_title = '" + BaseDatabase.escapeQuotes(newsIconTitle) + "', " + 
                "feedback_icon_title = '" + BaseDatabase.escapeQuotes(feedbackIconTitle) + "', " + 
                "notice_icon_title = '" + BaseDatabase.escapeQuotes(noticeIconTitle) + "', " + 
                "write_feedback_icon_title = '" + BaseDatabase.escapeQuotes(writeFeedbackIconTitle) + "', " + 
                "access_card_icon_title = '" + BaseDatabase.escapeQuotes(accessCardIconTitle) + "', " + 
                "guestlist_event_pass_title = '" + BaseDatabase.escapeQuotes(guestlistEventPassTitle) + "', " + 
                    "hide_bottom_icon_if_disabled = '" + hideBottomIconIfDisabled + "', " +
                    "memberlist_chat_without_friend = '" + memberlistChatWithoutFriend + "', " +
                    "extra_project_icons = '" + BaseDatabase.escapeQuotes(extraProjectIcons) + "', " +                                
                    "all_icon_arrangement = '" + BaseDatabase.escapeQuotes(allIconArrangement) + "', " +               
                    "wallet_enabled = '" + walletEnabled + "', " +
                    "map_enabled = '" + mapEnabled + "'" +                         
            " WHERE groupid = " + groupId;

        // If no row has this groupid, the statement matches nothing and changes no row.
        return sql;
    }
    
    /**
     * Adds or replaces one member in itemsById; a null newItem throws NullPointerException when
     * its userId is read.
     */
    public void addEntry(GroupUser newItem)
    {
        // Rebuilds the map if something set the public field to null, so adding never fails on
        // that account.
        if (this.itemsById == null)
            this.itemsById = new LinkedHashMap<String, GroupUser>();
        
        // The key is the decimal text of userId. A repeated id replaces the stored member but
        // keeps its original position in the LinkedHashMap order.
        this.itemsById.put("" + newItem.userId, newItem);
    }
    
    /**
     * Parses extraProjectIcons into tiles on every call. When onlyEnabledModule is true, it
     * removes feedback-linked tiles whose feedbackEnabled is not 1. Any exception is printed and
     * whatever list exists at that point is returned, so the result is never null.
     */
    public ArrayList<AppTile> getFilteredItems(Context context, boolean onlyEnabledModule)
    {
        // Starts empty, so an empty or unparseable extraProjectIcons still returns an empty list.
        ArrayList<AppTile> list = new ArrayList<AppTile>();
        try
        {
            // A null extraProjectIcons throws here and is caught, giving an empty list.
            if (extraProjectIcons.length() > 0)
            {
                JSONArray jsonArray = new JSONArray(extraProjectIcons);
                // The whole list is replaced by the parsed result; the filter below works on this
                // new list.
                list = AppTile.listFromJson(context, jsonArray);
            
                // Drop feedback-linked tiles that are not enabled
                ArrayList<AppTile> toBeIgnoreItems = new ArrayList<AppTile>();
                // Removal is deferred to a second pass, because removing from the list while the
                // for-each loop walks it would throw ConcurrentModificationException.
                for (AppTile appTileItem : list)
                {
                    // A tile is dropped only if it has a non-empty feedbackNewstype, filtering is
                    // requested and its feedbackEnabled is not 1. The null test comes first so
                    // that length() is never called on null.
                    if ((appTileItem.feedbackNewstype != null) && (appTileItem.feedbackNewstype.length() > 0) && 
                            (onlyEnabledModule) && (appTileItem.feedbackEnabled != 1))
                        toBeIgnoreItems.add(appTileItem);
                }
                
                // Skips the removal pass when nothing was marked.
                if (toBeIgnoreItems.size() > 0)
                {
                    // remove(Object) drops the first element equal to each marked tile.
                    for (AppTile toBeIgnoreItem : toBeIgnoreItems)
                        list.remove(toBeIgnoreItem);
                }
            }
        }
        catch (Exception e)
        {
            // An exception after parsing returns the list as it stood, possibly not yet filtered.
            e.printStackTrace();
        }
        
        // Returned even after a failure, so callers can iterate without a null check.
        return list;
    }
    
    /**
     * Parses feedbackListExtraIcons into NewsItem entries on each call. An empty string gives an
     * empty list, and null or malformed text is caught and also gives an empty list.
     */
    public ArrayList<NewsItem> getExtraIconItems(Context context)
    {
        ArrayList<NewsItem> list = new ArrayList<NewsItem>();
        try
        {
            // A null field throws at length() and is handled by the catch below.
            if (feedbackListExtraIcons.length() > 0)
                list = NewsItem.listFromJson(context, new JSONArray(feedbackListExtraIcons));
        }
        catch (Exception e)
        {
            // The failure is printed only, and the empty list is returned.
            e.printStackTrace();
        }
        
        // Never null; signature iterates it directly.
        return list;
    }
    
    /**
     * Concatenates every input that decides which tiles appear and how they are titled into one
     * string, so two calls give the same text only when those inputs read the same. It depends on
     * the static AppSettings values as well as this object. Values are joined without separators,
     * and null references appear as the text null.
     */
    public String signature(Context context)
    {
        // The group id opens the item part. The enabled tiles and extra icons follow, and this
        // part goes at the very end of the result.
        String itemsSignature = "" + groupId;
        // Passes true, so feedback tiles that getFilteredItems drops leave no trace in the
        // signature.
        ArrayList<AppTile> filteredItems = getFilteredItems(context, true);
        for (AppTile appTileItem : filteredItems)
        {
            // A null titlesJson adds "", while a null webUrl, iconUrl or packageName adds the text
            // null through string concatenation.
            itemsSignature += appTileItem.titlesJson != null ? appTileItem.titlesJson.toString() : "";
            itemsSignature += appTileItem.webUrl;
            itemsSignature += appTileItem.iconUrl;
            itemsSignature += appTileItem.packageName;
        }
        
        // Parses feedbackListExtraIcons again, so edits to those entries show up both here and in
        // the raw text appended later.
        ArrayList<NewsItem> newsItems = getExtraIconItems(context);
        for (NewsItem newsItem : newsItems)
        {
            itemsSignature += newsItem.titlesJson != null ? newsItem.titlesJson.toString() : "";
            itemsSignature += newsItem.newsType;
            itemsSignature += newsItem.iconUrl;
        }

        // A null allIconArrangement becomes "null" at the start, so null and "" give different
        // signatures.
        String signature = "" + allIconArrangement;

        // The setting is appended alone, not combined with smartLockEnabled, so that field does
        // not affect the result.
        signature += AppSettings.showSmartLock;

        // Each feature pair adds "true" or "false". Example: showMyProperty 1 with
        // myPropertyEnabled 0 adds "false", followed by the title text.
        signature += AppSettings.showMyProperty == 1 && myPropertyEnabled == 1;
        signature += myPropertyIconTitle;

        signature += AppSettings.showPreAppointment == 1 && preAppointmentEnabled == 1;
        signature += preAppointmentIconTitle;

        signature += AppSettings.showMyBookingAppointment == 1 && myBookingAppointmentEnabled == 1;
        signature += myBookingAppointmentIconTitle;

        // Features without a title override add only their combined true or false.
        signature += AppSettings.showHomeService == 1 && homeServiceEnabled == 1;

        signature += AppSettings.showApplicationForm == 1 && applicationFormEnabled == 1;

        signature += AppSettings.showBookFacility == 1 && bookFacilityEnabled == 1;

        // The access-card title goes in next to its gate, so renaming the tile changes the
        // signature.
        signature += AppSettings.showAccessCard == 1 && accessCardEnabled == 1;
        signature += accessCardIconTitle;

        signature += AppSettings.showInOutRecords == 1 && inOutRecordsEnabled == 1;

        signature += AppSettings.showSharedFiles == 1 && sharedFilesEnabled == 1;

        signature += AppSettings.showIdCard == 1 && idCardEnabled == 1;
        signature += idCardIconTitle;

        signature += AppSettings.showScanner == 1 && scannerEnabled == 1;

        signature += AppSettings.showCalendar == 1 && calendarEnabled == 1;
        signature += calendarIconTitle;

        signature += AppSettings.showCctv == 1 && cctvEnabled == 1;

        // nfcPatrolV2Enabled goes in as a raw number right after the check-in test, e.g. "true0".
        signature += AppSettings.showNfcCheckIn == 1 && nfcCheckInEnabled == 1;
        signature += nfcPatrolV2Enabled;

        signature += AppSettings.showPowerMeter == 1 && powerMeterEnabled == 1;

        signature += AppSettings.showLocationCheckIn == 1 && locationCheckInEnabled == 1;

        // The panic switch is gated by the AppSettings.enableEmergency value.
        signature += AppSettings.enableEmergency == 1 && panicEnabled == 1;

        // Not gated by any AppSettings value; -1 and 0 both add "false".
        signature += intercomEnabled == 1;
        signature += intercomIconTitle;

        // Wall and write-feedback depend only on this object's switch, with no AppSettings gate.
        signature += wallEnabled == 1;
        signature += wallIconTitle;

        signature += writeFeedbackEnabled == 1;

        // The boolean and the raw number are forced into text together. Example: aboutGroupEnabled
        // 1 and hideBottomIconIfDisabled 0 give "true0".
        signature += (aboutGroupEnabled == 1) + "" + hideBottomIconIfDisabled;
        // The four list titles go in back to back with nothing between them.
        signature += newsIconTitle + noticeIconTitle + feedbackIconTitle + writeFeedbackIconTitle;

        // The three list switches go in as raw numbers, so any change of value, not just to or
        // from 1, alters the result.
        signature += newsListEnabled;
        signature += feedbackListEnabled;
        signature += noticeListEnabled;
        
        // The raw JSON text goes in as well, so a formatting-only edit that parses to the same
        // items still changes the signature.
        signature += feedbackListExtraIcons;
        // The group id and item details collected above close the string.
        signature += itemsSignature;

        // Returned as is; comparing two results for equality shows whether any of the inputs above
        // differ.
        return signature;
    }
}
