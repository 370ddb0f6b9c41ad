/*
 * Holds the signed-in user's session, profile, sync timestamps, feature flags and permission data
 * as public static fields that the rest of the app reads and writes directly. initVariablesForced
 * fills them from row 1 of the mysettings table inside a database transaction. It checks the
 * stored dbversion and probes every table, and when a check fails it recreates the tables and
 * loads again. settingsLoaded is the load guard: initVariables does nothing once it is non-null,
 * and clearSession resets it together with the session. The role-permission helpers parse
 * rolePermissions as JSON on every call, so they reflect whatever the last load stored.
 */
package app.net;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.address.AppDatabase;
import app.util.AppUtils;
import app.util.NetworkHelper;

public class AppSettings {
    /**
     * Zero until a settings row is read; clearSession puts it back to zero.
     */
    public static int userId = 0;
    public static String userName = "";
    /**
     * isLoggedIn looks only at whether this string is non-empty, so clearing it is what logs the
     * user out as far as this class is concerned.
     */
    public static String sessionId = "";
    public static String sipCred = "";
    public static String rolePermissions = "";
    public static long lastVersionCheck = 0;
    /**
     * Only null versus non-null matters: null means the row has not been read yet, and the load
     * sets it to "true" once every column has been copied into the fields.
     */
    public static String settingsLoaded = null;

    public static int leafPoints = 0;
    public static int pendingAppointment = 0;
    public static int pendingReview = 0;
    public static int rcvNearbyEvent = 0;
    public static int notfLastChatId = 0;
    public static int notfLastAnnouncementId = 0;
    public static int notfLastEventChatId = 0;
    public static int notfLastAnnouncementChatId = 0;
    public static int notfLastCalendarEventId = 0;
    public static int chatVoicePopup = 0;
    /**
     * The default of 14 applies only until a settings row is read; the load replaces it with the
     * appicon_badge_notf_news_days column.
     */
    public static int appiconBadgeNewsDays = 14;

    public static long lastAppSync = 0;
    public static int smartLockDebug = 0;
    public static long lastNfcTagSync = 0;
    public static long lastLocationDate = 0;
    public static int autoReportLocation = 0;
    /**
     * Defaults to 15 * 60 = 900 seconds until a load copies in the
     * auto_report_location_interval_secs column.
     */
    public static int autoReportIntervalSecs = 15 * 60;

    public static String pushId = "";
    public static int pushIdOutsync = 0;

    public static String email = "";

    // 1. Profile
    public static String legalName = "";
    public static String icNumber = "";
    public static String dob = "";
    public static String occupation = "";

    public static String loginVia = "email";

    // 2) Address
    public static String address1 = "";
    public static String address2 = "";
    public static String postcode = "";
    public static int cityId = 0;
    public static int stateId = 0;
    public static int countryId = 0;

    // 3) Contacts
    public static String phoneNumber = "";
    public static String homePhoneNumber = "";
    public static String panicPushTo = "";
    public static String panicEmailTo = "";
    public static String locationPublicTo = "";

    /**
     * Has no initializer, so it starts at the int default of 0 until the lastgroupid column is
     * read.
     */
    public static int lastGroupId;

    // 4) Others
    public static int panic_active_hours = 0;
    public static String lastLocation = "";
    public static String managedGroups = "";

    public static int enableStores = 1;
    public static int enableEmergency = 1;
    /**
     * -1 is a sentinel for "never stored"; when the loaded column still holds -1, the load copies
     * enableEmergency into it.
     */
    public static int enableEmergencyReceive = -1;
    public static String emergencyButtonExplanation = "";
    public static int enableMap = 1;
    public static int aiEnabled = 0;
    public static int enableVerificationCode = 1;

    /**
     * These four defaults matter only before the first successful load, which overwrites all of
     * them from the appointment_tolerance_* columns.
     */
    public static int appointmentToleranceMin=30;
    public static int appointmentToleranceMax=120;
    public static int appointmentToleranceStep=15;
    public static int appointmentToleranceDefault=30;

    public static int maxPanicTo = 0;
    public static long lastSyncContact = 0;
    public static long lastRemindNoEmContact = 0;
    public static int showUploadFacePhoto = 0;

    public static String aboutMe = "";
    public static String websiteUrl = "";
    public static String emailVisibleTo = "";
    public static String phoneNumberVisibleTo = "";
    public static String nfcPatrolJobCache = "";
    public static String birthdayWishImageUrl = "";
    public static String birthdayLastWishDate = "";
    public static int hasOngoingEvent = 0;
    public static String autostartGuideBrand = "";
    public static int forceAllowLogReport = 0;
    public static String webViewNativeActionRules = "";
    public static String userAgentTemplate = "";
    public static String userManualPdfUrl = "";
    public static String menuUserManualPdfUrl = "";
    public static String blockedIds = "";
    public static String friendIds = "";
    public static String friendRequests = "";
    public static String sentFriendRequests = "";
    public static String suggestedFriendIds = "";
    /**
     * Location providers to use besides the network one (e.g. "gps"). No setting fills it, so GPS
     * is used only during an ongoing event and no nudge is sent.
     */
    public static String locationProviders = "";
    public static String nfcPatrolReportDeviceInfo = "";
    public static int nfcPatrolEnableGeotagging = 0;
    public static String nfcPatrolPersonName = "";
    public static int nfcPatrolCanChangeByName = 0;
    public static String nfcPatrolTagProblems = "";

    /**
     * Each show flag below keeps its 0/1 default until a load overwrites it from an iwantto_show_*
     * column. The column names do not always match the field names; for example, showAccounting
     * reads iwantto_show_leaf_accounting.
     */
    public static int showVpAppointment = 0;
    public static int showInspectionAppointment = 0;
    public static int showMyProperty = 1;
    public static int showMyCompany = 0;
    public static int showSeasonPass = 1;
    public static int showGuestlist = 1;
    public static int showGuestlistDelivery = 0;
    public static int showPreAppointment = 1;
    public static int showVisitFriend = 1;
    public static int showHomeService = 0;
    public static int showApplicationForm = 0;
    public static int showBookFacility = 1;
    public static int showSmartLock = 1;
    public static int showAccessCard = 1;
    public static int showInOutRecords = 1;
    public static int showSharedFiles = 0;
    public static int showWallet = 0;
    public static int showAccounting = 0;
    public static int showNfcCheckIn = 0;
    public static int showLocationCheckIn = 0;
    public static int showPals = 0;
    public static int showIdCard = 1;
    public static int showCctv = 0;
    public static int showScanner = 1;
    public static int showMyBookingAppointment = 1;
    public static int showPowerMeter = 0;
    public static int showWall = 0;
    public static int showCalendar = 1;
    public static int showAddFriend = 1;

    /**
     * Every other field keeps its value. Because settingsLoaded becomes null, the next
     * initVariables call rereads the database instead of returning early.
     */
    public static void clearSession() {
        sessionId = "";
        userId = 0;
        settingsLoaded = null;
    }

    /**
     * The non-forced entry point: after the first successful load it returns at once, so calling
     * it repeatedly is cheap.
     */
    public static void initVariables(Context act) {
        initVariablesForced(act, false);
    }

    /**
     * With force true, the row is reread even when settingsLoaded is already set. This is how
     * callers pick up values that were written to the table after the first load.
     */
    public static void initVariablesForced(Context act, boolean force) {
        Logger.log("initVariables()");

        //don't reinit
        if (settingsLoaded != null && !force) {
            return;
        }
        //refresh settings if empty
        AppDatabase databasehelper = AppDatabase.getInstance(act);

        boolean needcreate = false;
        Cursor mysettings = null;

        try {
            // The transaction is opened before any read, and the finally block ends it on every
            // path, including when the query or a column read throws.
            databasehelper.beginTransaction(false);

            // The settings live in a single row, rowid 1; any other rows are ignored.
            mysettings = databasehelper.rawQuery("SELECT * FROM mysettings WHERE rowid=1");

            // An empty result means the table has no settings row yet, which the else branch
            // treats like a schema mismatch and recreates.
            if (mysettings.getCount() > 0) {
                mysettings.moveToFirst();

                // Only a dbversion column holding exactly 224 lets the fields be read. A missing
                // column or any other stored value sets needcreate, so the table is rebuilt
                // instead of being read with a layout the code does not expect.
                int idxDbversion = mysettings.getColumnIndex("dbversion");
                if(idxDbversion==-1) {
                    Logger.log("no dbversion column, needcreate");
                    needcreate = true;
                } else if(mysettings.getInt(idxDbversion) == 224) {
                    Logger.log("dbversion not changed, ignore");
                } else {
                    Logger.log("dbversion changed, needcreate");
                    needcreate = true;
                }
                if(!needcreate) {
                    // The in-memory URL is captured before the column overwrites it, so the image
                    // check further down can tell whether the URL changed since the previous load
                    // in this process.
                    String prev_birthday_wish_image_url = birthdayWishImageUrl;

                    // The columns are looked up by name, so their order in the table does not
                    // matter; each value replaces the field's current content, defaults included.
                    sessionId = mysettings.getString(mysettings.getColumnIndex("sessionid"));
                    userId = mysettings.getInt(mysettings.getColumnIndex("userid"));
                    pushId = mysettings.getString(mysettings.getColumnIndex("pushid"));
                    email = mysettings.getString(mysettings.getColumnIndex("email"));
                    userName = mysettings.getString(mysettings.getColumnIndex("name"));
                    legalName = mysettings.getString(mysettings.getColumnIndex("legalname"));
                    icNumber = mysettings.getString(mysettings.getColumnIndex("ic"));
                    occupation = mysettings.getString(mysettings.getColumnIndex("occupation"));
                    dob = mysettings.getString(mysettings.getColumnIndex("dob"));
                    phoneNumber = mysettings.getString(mysettings.getColumnIndex("phonenumber"));
                    homePhoneNumber = mysettings.getString(mysettings.getColumnIndex("home_phonenumber"));
                    mysettings.getString(mysettings.getColumnIndex("alarm_phonenumber"));
                    panicPushTo = mysettings.getString(mysettings.getColumnIndex("panicpushto"));
                    panicEmailTo = mysettings.getString(mysettings.getColumnIndex("panic_email_to"));
                    locationPublicTo = mysettings.getString(mysettings.getColumnIndex("locationpublicto"));
                    loginVia = mysettings.getString(mysettings.getColumnIndex("loginvia"));

                    nfcPatrolJobCache = mysettings.getString(mysettings.getColumnIndex("nfc_patrol_job_cache"));
                    nfcPatrolReportDeviceInfo = mysettings.getString(mysettings.getColumnIndex("nfc_patrol_report_back_device_info"));
                    nfcPatrolEnableGeotagging = mysettings.getInt(mysettings.getColumnIndex("nfc_patrol_enable_geotagging"));
                    nfcPatrolPersonName = mysettings.getString(mysettings.getColumnIndex("nfc_patrol_person_name"));
                    nfcPatrolCanChangeByName = mysettings.getInt(mysettings.getColumnIndex("nfc_patrol_can_change_patrol_by_name"));
                    nfcPatrolTagProblems = mysettings.getString(mysettings.getColumnIndex("nfc_patrol_tag_problems"));

                    // 2. Address
                    address1 = mysettings.getString(mysettings.getColumnIndex("address1"));
                    address2 = mysettings.getString(mysettings.getColumnIndex("address2"));
                    postcode = mysettings.getString(mysettings.getColumnIndex("postcode"));
                    cityId = mysettings.getInt(mysettings.getColumnIndex("id_city"));
                    stateId = mysettings.getInt(mysettings.getColumnIndex("id_state"));
                    countryId = mysettings.getInt(mysettings.getColumnIndex("id_country"));

                    blockedIds = mysettings.getString(mysettings.getColumnIndex("blocked"));
                    friendIds = mysettings.getString(mysettings.getColumnIndex("friends"));
                    friendRequests = mysettings.getString(mysettings.getColumnIndex("friendrequests"));
                    sentFriendRequests = mysettings.getString(mysettings.getColumnIndex("sentfriendrequests"));
                    suggestedFriendIds = mysettings.getString(mysettings.getColumnIndex("suggestedfriends"));

                    lastVersionCheck = mysettings.getLong(mysettings.getColumnIndex("lastversioncheck"));

                    pushIdOutsync = mysettings.getInt(mysettings.getColumnIndex("pushid_outsync"));

                    mysettings.getInt(mysettings.getColumnIndex("introlesson_shown"));

                    maxPanicTo = mysettings.getInt(mysettings.getColumnIndex("maxpanicto"));
                    managedGroups = mysettings.getString(mysettings.getColumnIndex("managedgroups"));
                    rolePermissions = mysettings.getString(mysettings.getColumnIndex("role_permissions"));
                    lastLocation = mysettings.getString(mysettings.getColumnIndex("lastlocation"));
                    lastLocationDate = mysettings.getLong(mysettings.getColumnIndex("last_location_date"));
                    lastGroupId = mysettings.getInt(mysettings.getColumnIndex("lastgroupid"));
                    panic_active_hours = mysettings.getInt(mysettings.getColumnIndex("panic_active_hours"));

                    hasOngoingEvent = mysettings.getInt(mysettings.getColumnIndex("has_ongoing_event"));

                    lastSyncContact = mysettings.getLong(mysettings.getColumnIndex("lastsynccontact"));
                    lastAppSync = mysettings.getLong(mysettings.getColumnIndex("last_app_sync"));
                    lastNfcTagSync = mysettings.getLong(mysettings.getColumnIndex("last_nfc_tag_sync"));
                    lastRemindNoEmContact = mysettings.getLong(mysettings.getColumnIndex("lastremind_no_em_contact"));

                    chatVoicePopup = mysettings.getInt(mysettings.getColumnIndex("chat_voice_popup"));

                    notfLastChatId = mysettings.getInt(mysettings.getColumnIndex("notf_last_chatid"));
                    notfLastAnnouncementId = mysettings.getInt(mysettings.getColumnIndex("notf_last_announcementid"));
                    notfLastEventChatId = mysettings.getInt(mysettings.getColumnIndex("notf_last_eventchatid"));
                    notfLastCalendarEventId = mysettings.getInt(mysettings.getColumnIndex("notf_last_calendareventid"));
                    notfLastAnnouncementChatId = mysettings.getInt(mysettings.getColumnIndex("notf_last_announcementchatid"));

                    sipCred = mysettings.getString(mysettings.getColumnIndex("sipcred"));
                    pendingAppointment = mysettings.getInt(mysettings.getColumnIndex("pending_appointment"));
                    pendingReview = mysettings.getInt(mysettings.getColumnIndex("pending_review"));
                    rcvNearbyEvent = mysettings.getInt(mysettings.getColumnIndex("rcv_nearby_event"));

                    leafPoints = mysettings.getInt(mysettings.getColumnIndex("leafpoints"));

                    mysettings.getInt(mysettings.getColumnIndex("isgroupreseller"));

                    enableStores = mysettings.getInt(mysettings.getColumnIndex("enable_stores"));
                    enableMap = mysettings.getInt(mysettings.getColumnIndex("enable_map"));
                    enableEmergency = mysettings.getInt(mysettings.getColumnIndex("enable_emergency"));
                    // Example: enable_emergency_receive stored as -1 and enable_emergency as 0
                    // gives enableEmergencyReceive 0, so the receive flag follows the main
                    // emergency flag until a value of its own is stored.
                    enableEmergencyReceive = mysettings.getInt(mysettings.getColumnIndex("enable_emergency_receive"));
                    if(enableEmergencyReceive==-1) { //not set before
                        enableEmergencyReceive = enableEmergency;
                    }
                    emergencyButtonExplanation = mysettings.getString(mysettings.getColumnIndex("emergency_button_explanation"));
                    aiEnabled = mysettings.getInt(mysettings.getColumnIndex("enable_ai"));
                    enableVerificationCode = mysettings.getInt(mysettings.getColumnIndex("enable_verification_code"));
                    mysettings.getInt(mysettings.getColumnIndex("register_show_verification_code"));
                    mysettings.getInt(mysettings.getColumnIndex("register_show_nickname"));

                    appointmentToleranceMin = mysettings.getInt(mysettings.getColumnIndex("appointment_tolerance_min"));
                    appointmentToleranceMax = mysettings.getInt(mysettings.getColumnIndex("appointment_tolerance_max"));
                    appointmentToleranceStep = mysettings.getInt(mysettings.getColumnIndex("appointment_tolerance_step"));
                    appointmentToleranceDefault = mysettings.getInt(mysettings.getColumnIndex("appointment_tolerance_default"));

                    aboutMe = mysettings.getString(mysettings.getColumnIndex("about_me"));
                    websiteUrl = mysettings.getString(mysettings.getColumnIndex("website_url"));
                    emailVisibleTo = mysettings.getString(mysettings.getColumnIndex("email_visible_to"));
                    phoneNumberVisibleTo = mysettings.getString(mysettings.getColumnIndex("phonenumber_visible_to"));
                    birthdayWishImageUrl = mysettings.getString(mysettings.getColumnIndex("birthday_wish_image_url"));
                    birthdayLastWishDate = mysettings.getString(mysettings.getColumnIndex("birthday_last_wish_date"));
                    autostartGuideBrand = mysettings.getString(mysettings.getColumnIndex("autostart_guide_brand"));
                    userAgentTemplate = mysettings.getString(mysettings.getColumnIndex("webview_user_agent"));
                    forceAllowLogReport = mysettings.getInt(mysettings.getColumnIndex("force_allow_log_report"));
                    autoReportLocation = mysettings.getInt(mysettings.getColumnIndex("auto_report_location"));
                    // This replaces the 900-second default with whatever the column holds, zero
                    // included.
                    autoReportIntervalSecs = mysettings.getInt(mysettings.getColumnIndex("auto_report_location_interval_secs"));

                    smartLockDebug = mysettings.getInt(mysettings.getColumnIndex("smart_lock_debug"));
                    mysettings.getString(mysettings.getColumnIndex("smart_lock_control_parameters"));

                    userManualPdfUrl = mysettings.getString(mysettings.getColumnIndex("user_manual_pdf_url"));
                    menuUserManualPdfUrl = mysettings.getString(mysettings.getColumnIndex("menu_user_manual_pdf_url"));
                    webViewNativeActionRules = mysettings.getString(mysettings.getColumnIndex("webview_native_actions"));
                    appiconBadgeNewsDays = mysettings.getInt(mysettings.getColumnIndex("appicon_badge_notf_news_days"));

                    showVpAppointment = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_vp_appointment"));
                    showInspectionAppointment = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_inspection_appointment"));
                    showMyProperty = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_my_property"));
                    showMyCompany = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_my_company"));
                    showSeasonPass = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_season_pass"));
                    showGuestlist = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_guestlist"));
                    showGuestlistDelivery = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_guestlist_delivery"));
                    showPreAppointment = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_pre_appointment"));
                    showVisitFriend = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_visit_friend"));
                    showHomeService = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_home_service"));
                    showApplicationForm = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_application_form"));
                    showBookFacility = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_book_facility"));
                    showSmartLock = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_smart_lock"));
                    showAccessCard = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_access_card"));
                    showInOutRecords = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_in_out_records"));
                    showSharedFiles = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_shared_files"));
                    showWallet = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_wallet"));
                    showAccounting = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_leaf_accounting"));
                    showNfcCheckIn = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_nfc_check_in"));
                    showPals = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_sunway_pals"));
                    mysettings.getInt(mysettings.getColumnIndex("iwantto_show_pay_management_fee"));
                    showIdCard = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_id_card"));
                    showCctv = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_cctv"));
                    showScanner = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_scanner"));
                    showMyBookingAppointment = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_my_booking_appointment"));
                    showLocationCheckIn = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_location_check_in"));
                    showPowerMeter = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_power_meter"));
                    showWall = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_wall"));
                    showCalendar = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_calendar"));
                    showAddFriend = mysettings.getInt(mysettings.getColumnIndex("iwantto_show_add_friend"));
                    showUploadFacePhoto = mysettings.getInt(mysettings.getColumnIndex("settings_show_upload_face_photo"));

                    // This runs only on the path where dbversion matched. The empty-table and
                    // version-mismatch paths leave it null, so the reload in the needcreate branch
                    // below still reads the freshly created row.
                    settingsLoaded = "true";

                    // Worked case: the previous URL is "a" and the new one is "b", so the cached
                    // birthday.jpg is deleted and then downloaded again. On the first load in a
                    // process the previous value is the field default "", so no delete happens and
                    // an existing file is kept.
                    if(birthdayWishImageUrl.length() > 0) {
                        File photo_file = new File(AppUtils.storageDir + "birthday.jpg");

                        if(prev_birthday_wish_image_url.length() > 0 && !prev_birthday_wish_image_url.equals(birthdayWishImageUrl)) {
                            Logger.log("birthday_wish_image_url changed. deleting..");
                            photo_file.delete();
                        }

                        // The download starts only when the file is absent, so an unchanged URL
                        // reuses the cached image across loads.
                        if(!photo_file.exists()) {
                            NetworkHelper.downloadInBackground(act, birthdayWishImageUrl, photo_file, null, null, null);
                        }
                    }
                }
            } else {
                needcreate = true;
            }
            // The cursor is closed before the table probes. The finally block closes it too if an
            // exception skipped this line.
            mysettings.close();

            if(!needcreate) {
                // touch every table so a missing one triggers recreation
                ArrayList<String> table_names = AppDatabase.getInstance(act).new SchemaBuilder().tableNames;
                for(String table_name : table_names) {
                    // LIMIT 1 keeps each probe to at most one row, and each cursor is closed at
                    // once. An exception from a probe lands in the catch block, which sets
                    // needcreate.
                    Cursor c = databasehelper.rawQuery("SELECT * FROM " + table_name + " LIMIT 1");
                    c.close();
                }
            }

            // This is reached only when no exception was thrown, so a failed read or probe never
            // marks the transaction successful.
            databasehelper.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
            needcreate = true;
        }
        finally {

            // isClosed guards against a second close when the normal path already closed the
            // cursor.
            if(mysettings != null && !mysettings.isClosed()) {
                mysettings.close();
            }
            databasehelper.endTransaction();
        }
        
        // This reads forceAllowLogReport even when the load failed, in which case it holds the
        // value from an earlier load or its default of 0.
        if(forceAllowLogReport == 1) {
            Logger.log("Reload settings - force_allow_log_report enabled");
            Logger.setLogReportAllowed(act, true);
        }
        // If needcreate was set after settingsLoaded became "true" (a missing table or an
        // exception during the table check), the non-forced initVariables call below returns at
        // once and the values read above stay in place. The reload only happens when the failure
        // came before that point.
        if(needcreate) {
            Logger.log("Settings.initVariables() createOrModifyDatabase!");
            // The tables are created after the transaction has ended, and the non-forced reload
            // then rereads row 1 if settingsLoaded is still null.
            databasehelper.createTables(act);
            initVariables(act); // reload after the database was recreated
        }
    }

    /**
     * A session id of any non-empty length counts as logged in; nothing checks whether it is still
     * valid.
     */
    public static boolean isLoggedIn() {
        return sessionId.length() > 0;
    }

    /**
     * Expects rolePermissions shaped as {role_name: {"main": [group ids]}}. For
     * {"admin":{"main":["5","7"]}} and role "admin", it returns [5, 7].
     */
    public static ArrayList<Integer> getGroupIdsWithRolePermission(String role_name) {
        ArrayList<Integer> gids = new ArrayList<>();
        // An empty rolePermissions skips parsing and returns an empty list.
        if(rolePermissions.length() > 0) {
            try {
                JSONObject role_permissions_json = new JSONObject(rolePermissions);
                JSONObject role_permission = role_permissions_json.getJSONObject(role_name);
                JSONArray gids_json = role_permission.getJSONArray("main");
                for(int i = 0; i<gids_json.length(); i++) {
                    // Each entry is read as a string and passed through AppUtils.parseIntOrZero,
                    // so an entry it cannot parse is added as the value that method returns rather
                    // than being skipped.
                    gids.add(AppUtils.parseIntOrZero(gids_json.getString(i)));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        Logger.log("getIdGroupsWithRolePermission() permission_string=" + role_name + " ; id_groups=" + AppUtils.joinWithComma(gids));

        return gids;
    }

    /**
     * Unlike the list method, this falls back to managedGroups when rolePermissions is empty or
     * cannot be read for the given role.
     */
    public static boolean hasRolePermission(String role_name, int gid) {


        if(rolePermissions.length() > 0) {
            try {
                JSONObject json = new JSONObject(rolePermissions);
                JSONObject role_json = json.getJSONObject(role_name);
                JSONArray gids = role_json.getJSONArray("main");
                // An empty "main" array skips the loop and answers NO without using the fallback.
                if(gids.length() > 0) {
                    for(int i = 0; i < gids.length(); i++) {
                        Object group_id = gids.get(i);
                        // The element's equals is called with the decimal text of gid, so for gid
                        // 12 a string entry "12" matches.
                        if(group_id.equals("" + gid)) {
                            Logger.log("hasRolePermission() permission=" + role_name + " ; id_group=" + gid + " ? YES");
                            return true;
                        }
                    }
                }
                Logger.log("hasRolePermission() permission=" + role_name + " ; id_group=" + gid + " ? NO");
                // Once the role entry parses, the answer comes from the JSON alone and
                // managedGroups is not consulted.
                return false;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // fall back to the legacy managed groups list
        Logger.log("hasRolePermission() permission=" + role_name + " ; id_group=" + gid + " ? fallback old method");
        // managedGroups is split on commas and checked for the exact text of gid. For "3,12" and
        // gid 12 the answer is true; an empty string yields false for any group.
        return AppUtils.splitByComma(managedGroups).contains("" + gid);
    }

}
