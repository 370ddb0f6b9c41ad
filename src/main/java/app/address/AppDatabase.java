/*
 * Keeps the app's local SQLite data: one shared AppDatabase object, a SchemaBuilder that describes
 * 29 tables as parallel lists, and static helpers that read and write those tables with SQL built
 * from strings. Helpers reach the database through getInstance, so they all share one object, and
 * updateMySettings reads the static instance field directly. Settings live in one mysettings row
 * at rowid 1, each store's cart is a JSON array in cart.items, and system-created groups are
 * cached in the static groupCache until groupCacheStale is set. Writers wrap their SQL in
 * beginWrite or beginTransaction, markTransactionSuccessful and endTransaction in a finally block.
 * Methods with a txn flag can instead run inside a transaction the caller already holds.
 */
package app.address;

import app.model.AppTile;
import app.model.CartItem;
import app.model.Contact;
import app.model.DeliveryOption;
import app.model.GroupInfo;
import app.model.NfcTag;
import app.model.StoreProduct;
import app.model.Store;
import app.model.UserProfile;

import app.net.AppSettings;
import app.util.AppUtils;
import app.net.SyncApi;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.service.GetPhotoIntentService;
import com.leaf.appsdk.StringRes;

import app.util.NetworkHelper;
import com.leaf.common.db.BaseDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of BaseDatabase bound to the file "DB.db". Every static helper below takes a Context
 * only to reach the shared object through getInstance, so they all work on the same database
 * object and the same context field.
 */
public class AppDatabase extends BaseDatabase
{
	/**
	 * Shared object created lazily by getInstance. It is public and static, and updateMySettings
	 * dereferences it with no null check, so getInstance must have run at least once before that
	 * call.
	 */
	public static AppDatabase instance;
	
	public AppDatabase(Context context)
	{
		// The file name "DB.db" is fixed here. Every helper in this class gets its object through
		// getInstance and never calls this constructor itself.
		super(context, "DB.db");
	}
	
	/**
	 * Builds the object on the first call. Each later call keeps the same object but overwrites
	 * its context with the one passed in. SchemaBuilder reads that context field, so the
	 * package-name check in the schema sees whichever context was passed most recently.
	 */
	public static AppDatabase getInstance(Context _context)
	{
		if (instance == null) instance = new AppDatabase(_context);
		else instance.context = _context;
		return instance;
	}
	
	/**
	 * Ignores its _context argument. It builds a SchemaBuilder, whose constructor fills in every
	 * table list, then calls the inherited createOrModifyTables on it. Because SchemaBuilder is an
	 * inner class, it reads this database's context field rather than the argument.
	 */
	public void createTables(Context _context)
	{
		SchemaBuilder schemas = new SchemaBuilder();
		schemas.createOrModifyTables();
	}
	
	/**
	 * Describes every table through five parallel TableSchema lists: tableNames, columnNames,
	 * columnTypes, constraints and statements. Table i has its column names in columnNames.get(i),
	 * the matching types at the same positions in columnTypes.get(i), table-level clauses in
	 * constraints.get(i) and extra SQL such as indexes in statements.get(i). Each source line adds
	 * one name and one type together, so the two column lists stay aligned position by position.
	 */
	public class SchemaBuilder extends TableSchema
	{
		public SchemaBuilder()
		{
			tableNames = new ArrayList<>();
			columnNames = new ArrayList<>();
			columnTypes = new ArrayList<>();
			constraints = new ArrayList<>();
			statements = new ArrayList<>();
			// revision is the index of the table being described. Each later block calls
			// tableNames.add(++revision, ...) with an index equal to the list's current size, so
			// every add appends. The count starts at 0 for mysettings.
			revision = 0;
			
			// this table is for storing settings; there will only be 1 single row data
			tableNames.add(revision, "mysettings");
			// Every table gets its own new name and type lists at its index before any column is
			// added. Calling get(revision) on a missing index would throw
			// IndexOutOfBoundsException.
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// rowid is declared as the integer primary key. Every settings read and write in this
			// file targets rowid = 1, the row that the statement added at index 0 creates.
			// mysettings must stay at index 0, because updateMySettings takes columnNames.get(0)
			// as the list of setting keys it may write.
			columnNames.get(revision).add("rowid");                                   	columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("userid");	                               		columnTypes.get(revision).add("integer");
			// Most text columns here are "not null default ''", so a fresh row reads as empty
			// strings rather than nulls. The helpers below can then call length() on values read
			// from this row.
			columnNames.get(revision).add("email");                                  	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("name");                                  	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("legalname");                              	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("sessionid");	                               	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("pushid");	                               	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("dob");	                               		columnTypes.get(revision).add("text not null default '0000-00-00'");
			columnNames.get(revision).add("ic");	                               		columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("occupation");	                           	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("phonenumber");                        	   	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("home_phonenumber");                        	   	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("alarm_phonenumber");                        	   	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("panicpushto");								columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("panic_email_to");							columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("locationpublicto");							columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("blocked");									columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("friends");									columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("seenfriends");								columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("friendrequests");							columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("sentfriendrequests");						columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("myhome");                                 	columnTypes.get(revision).add("text not null default ''");
			// Integer columns from here on carry numeric defaults. updateSettingWithFlag and
			// updateMySettings write every value as a quoted text literal, and the integer
			// affinity of these columns stores numeric text such as '1' as the integer 1.
			columnNames.get(revision).add("lastversioncheck");                          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("pushid_outsync");                            columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("maxpanicto");                                columnTypes.get(revision).add("integer default 25");
			columnNames.get(revision).add("managedgroups");                             columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("role_permissions");							columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("lastlocation");			            		columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("lastgroupid");	                            columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("login_synced");								columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("introlesson_shown");                         columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("annids_viewed");                             columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("has_ongoing_event");                         columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("panic_active_hours");                        columnTypes.get(revision).add("integer default 6");
			columnNames.get(revision).add("dbversion");                         		    columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("lastsynccontact");                         	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("suggestedfriends");							columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("chat_voice_popup");                          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("lastremind_no_em_contact");                  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("notf_last_chatid");                         	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("notf_last_announcementid");                 	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("notf_last_announcementchatid");             	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("notf_last_eventchatid");                    	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("notf_last_calendareventid");                	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("sipcred");                         			columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("pending_appointment");                      	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("rcv_nearby_event");                      	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("pending_review");                        	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("auto_add_contact");                      	columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("auto_accept_contact");                      	columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("beacon_ads_distance");                       columnTypes.get(revision).add("text default '4.0'");
			columnNames.get(revision).add("beacon_opengate_distance");                  columnTypes.get(revision).add("text default '0.5'");
			columnNames.get(revision).add("beacon_secs_till_next_auto_unlock");         columnTypes.get(revision).add("integer default 5");
			columnNames.get(revision).add("beacon_report_idle_secs");               columnTypes.get(revision).add("integer default 3600");
			columnNames.get(revision).add("leafpoints");    columnTypes.get(revision).add("integer default 0");
			// A long run of iwantto_show_* flags with 0 or 1 defaults. updateMySettings sets any
			// of these, and any other column in this list, whenever the incoming settings JSON has
			// a key with exactly the column's name.
			columnNames.get(revision).add("iwantto_show_leaf_accounting");              columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_nfc_check_in");					columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_wallet");                       columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_smart_lock");                   columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_make_appointment");             columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_guestlist");             		columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_guestlist_delivery");           columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_pre_appointment");              columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_visit_friend");                 columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_book_facility");                columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_access_card");                  columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_in_out_records");               columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_home_service");                 columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_application_form");                 columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_shared_files");                 columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_vp_appointment");                 columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_inspection_appointment");                 columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_my_property");                  columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_my_company");                  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_season_pass");                  columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_pay_management_fee");                  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_cctv");                  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_sunway_pals");                  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_id_card");                      columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_scanner");                      columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_my_booking_appointment");        columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_location_check_in");			columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_power_meter");					columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_wall");							columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("iwantto_show_calendar");                     columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("iwantto_show_add_friend");                   columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("isgroupreseller");                           columnTypes.get(revision).add("integer default 0");
			// settings_show_* and the *_show_*_tab flags that follow use the same pattern. A new
			// flag only needs a line here to become writable through updateMySettings, and
			// readable through querySetting by name.
			columnNames.get(revision).add("settings_show_add_new_resident");                   columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("settings_show_report_problem");                   columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("settings_show_beacon_admin");                   columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("settings_show_news_notification");                   columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("settings_show_logout");                   columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("settings_show_integration");                   columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("settings_show_upload_face_photo");          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("chatlist_show_whoopie_feedback");          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("memberlist_show_whoopie_feedback");          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("memberlist_show_suggested_friend");          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("chatlist_show_search_tab");                  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("chatlist_show_member_tab");                  columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("add_friend_show_facebook_tab");              columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("add_friend_show_search_tab");                columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("add_friend_show_invite_tab");                columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("feedback_list_show_completed_tabs");         columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("address1");                               	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("address2");                               	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("postcode");                               	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("id_city");                               	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("id_state");                               	columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("id_country");                               	columnTypes.get(revision).add("integer default 0");
			// group_user_db_md5 and user_db_md5 are read back by getGroupUserDbMd5 and
			// getUserDbMd5. Both start as '' because of the not-null empty default.
			columnNames.get(revision).add("group_user_db_md5");                         columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("user_db_md5");                               columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("auto_report_sip_logs");                      columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("force_report_sip_logs");                     columnTypes.get(revision).add("integer default 0");
			columnNames.get(
					revision).add("force_allow_log_report");                    columnTypes
					.get(revision)
					.add("integer default 0");
			columnNames.get(revision).add("auto_report_location");                      columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("auto_report_location_interval_secs");        columnTypes.get(revision).add("integer default 900");
			columnNames.get(revision).add("smart_lock_debug");                          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("smart_lock_control_parameters");             columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("last_location_date");                        columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("enable_map");    							columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("enable_emergency");    						columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("enable_emergency_receive");    				columnTypes.get(revision).add("integer default -1");
			columnNames.get(revision).add("emergency_button_explanation");    			columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("enable_stores");    							columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("enable_ai");    								columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("enable_verification_code");    				columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("register_show_verification_code");    		columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("register_show_nickname");							columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("created_smartlock_shortcut");					columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("store_open_url");                         columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("store_open_url_inject_js_onload");        		columnTypes.get(revision).add("text not null default ''");
			// The appointment_tolerance_* columns are "integer not null", so writing an empty
			// value to them fails the not-null check instead of falling back to the default.
			columnNames.get(revision).add("store_default_id_store");      				columnTypes.get(revision).add("integer not null default 0");
			columnNames.get(revision).add("appointment_tolerance_default");      		columnTypes.get(revision).add("integer not null default 30");
			columnNames.get(revision).add("appointment_tolerance_min");      			columnTypes.get(revision).add("integer not null default 30");
			columnNames.get(revision).add("appointment_tolerance_max");      			columnTypes.get(revision).add("integer not null default 120");
			columnNames.get(revision).add("appointment_tolerance_step");      			columnTypes.get(revision).add("integer not null default 15");
			columnNames.get(revision).add("website_url");								columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("about_me");									columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("phonenumber_visible_to");             columnTypes.get(revision).add("text not null default 'none'");
			columnNames.get(revision).add("email_visible_to");                   columnTypes.get(revision).add("text not null default 'none'");
			columnNames.get(revision).add("birthday_wish_image_url");                   columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("birthday_last_wish_date");          columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("autostart_guide_brand");      	columnTypes.get(revision).add("text not null default 'oppo,xiaomi,asus,huawei,vivo,samsung'");
			columnNames.get(revision).add("webview_user_agent");      	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("user_manual_pdf_url");      	columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("menu_user_manual_pdf_url");  columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("webview_native_actions");  columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("last_app_sync");  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("last_nfc_tag_sync");  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("appicon_badge_notf_news_days");  columnTypes.get(revision).add("integer default 14");
			columnNames.get(revision).add("loginvia");  columnTypes.get(revision).add("text not null default 'email'");
			columnNames.get(revision).add("nfc_patrol_job_cache");  columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("nfc_patrol_report_back_device_info"); columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("nfc_patrol_enable_geotagging"); columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("nfc_patrol_person_name");  columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("nfc_patrol_can_change_patrol_by_name"); columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("nfc_patrol_tag_problems"); columnTypes.get(revision).add("text not null default ''");
			
			// The two tourism columns are added only when the context's package name equals one
			// specific value. The mysettings column list therefore depends on which app package
			// runs this code, and so does the set of keys updateMySettings accepts.
			if (AppDatabase.this.context.getPackageName().equals("com.leaf.hajjumrah"))
			{
				columnNames.get(revision).add("tourism_open_url");    				    columnTypes.get(revision).add("text not null default ''");
				columnNames.get(revision).add("tourism_open_url_inject_js_onload");  	columnTypes.get(revision).add("text not null default ''");
			}
			
			// mysettings has no table-level constraints. An empty constraints list is still added
			// so that index 0 exists in all five lists and later tables line up at the same index
			// in each.
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			// INSERT OR IGNORE creates row 1 on the first run. When that row already exists the
			// insert does nothing, so stored settings survive a rerun of the schema code.
			statements.get(revision).add("INSERT OR IGNORE INTO mysettings (rowid) VALUES (1)");
			
			// this table stores other users' info
			tableNames.add(++revision, "users");
			// users holds one row per other user, keyed by userid. upsertUser is the only writer
			// in this file, either directly or through saveUserBasic and saveUsers.
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("userid");										columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("email");										columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("name");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("contact_name");								columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("contact_phonenumber");						columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("contact_email");				 				columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("phonenumber");								columnTypes.get(revision).add("text default ''");
			// Both photo md5 columns default to the text '0'. upsertUser treats '0' as "no photo"
			// when it decides whether to set the matching pending flag.
			columnNames.get(revision).add("profile_photo_md5");			 				columnTypes.get(revision).add("text default '0'");
			columnNames.get(revision).add("face_photo_md5");									columnTypes.get(revision).add("text default '0'");
			// upsertUser sets these pending flags to 1 when a user's md5 changes to a value other
			// than '0'. No method in this file sets them back to 0.
			columnNames.get(revision).add("profile_photo_pending");						columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("face_photo_pending");								columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("has_taman");									columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("request_date");								columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("dummy");										columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			// idx_name covers name and contact_name, the two columns that queryUserDisplayName
			// chooses between.
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_name ON users (name, contact_name);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_email ON users (email, contact_email);");
			
			
			
			// emergency_histories has eid as its key, and eventid is also declared unique and not
			// null. Inserting a second row for an eventid that is already stored breaks the unique
			// constraint and fails.
			tableNames.add(++revision, "emergency_histories");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("eid"); 											columnTypes.get(revision).add("integer primary key");						// primary key
			columnNames.get(revision).add("userid");										columnTypes.get(revision).add("integer not null");
			columnNames.get(revision).add("msg");								    		columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("image_filename");							    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("sound_filename");                            columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");									    columnTypes.get(revision).add("text not null");
			columnNames.get(revision).add("eventid");			            			columnTypes.get(revision).add("integer unique not null");
			columnNames.get(revision).add("isactive");										columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("following");										columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("lastlocation");									columnTypes.get(revision).add("text default ''");
			// lastupdate here is plain text with no default, so rows inserted without it hold null
			// rather than ''.
			columnNames.get(revision).add("lastupdate");									columnTypes.get(revision).add("text");
			columnNames.get(revision).add("notified");										columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("saw");											columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("triggerhome");                                   columnTypes.get(revision).add("text not null default ''");
            constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			
			
			// emergency_chats links each message to an event through eventid. That column has no
			// unique constraint, so one event can have many chat rows.
			tableNames.add(++revision, "emergency_chats");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("emergency_chatid");								columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("eventid");										columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("fromuserid");									columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("type");											columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("message");										columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("image_filename");                                columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");											columnTypes.get(revision).add("text");
			columnNames.get(revision).add("read");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("deleted");										columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			
			
			
			tableNames.add(++revision, "conversations");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			// conversations has no single-column key. Both with* columns default to 0, so a row
			// that sets only withuserid = 42 is keyed (42, 0) under the composite key added at
			// 317.
			columnNames.get(revision).add("withuserid");										columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("withgroupid");										columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("lastchatid");										columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("dummy");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("draft");											columnTypes.get(revision).add("text default ''");
			constraints.add(revision, new ArrayList<String>());
			// Composite primary key: inserting a second row with the same (withuserid,
			// withgroupid) pair fails. One-to-one and group conversations can share a table
			// because the unused side keeps its 0.
			constraints.get(revision).add("PRIMARY KEY (withuserid, withgroupid)");
			statements.add(revision, new ArrayList<String>());
			
			
			// chats splits its counterpart across single_withuserid and the group_* columns. The
			// index on single_withuserid serves lookups of one-to-one chats by user.
			tableNames.add(++revision, "chats");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("chatid");											columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("single_withuserid");                                 columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("group_withgroupid");                                 columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("group_fromuserid");                                 columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("group_changes");                                 	columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("isincoming");											columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("type");											columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("message");										columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("image_filename");                                columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");										columnTypes.get(revision).add("text");
			columnNames.get(revision).add("read");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("deleted");										columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_single_withuserid ON chats (single_withuserid);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_deleted ON chats (deleted);");

			// unsentchats queues outgoing messages. Each with* target column defaults to 0 and has
			// its own index at 356 to 360, so a lookup by any one target can use an index.
			tableNames.add(++revision, "unsentchats");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("unsentchatid");										columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("withuserid");										columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("withgroupid");										columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("withannouncementid");                                columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("withemergencyeventid");                              columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("withcalendareventid");                               columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("unsentmessage");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("unsent_image_filename");								columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("unsent_sound_filename");								columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("unsent_sticker_json");								columnTypes.get(revision).add("text default ''");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_withuserid ON unsentchats (withuserid);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_withgroupid ON unsentchats (withgroupid);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_withannouncementid ON unsentchats (withannouncementid);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_withemergencyeventid ON unsentchats (withemergencyeventid);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_withcalendareventid ON unsentchats (withcalendareventid);");
			
			
			
			// groups holds one row per group. private_uids, guardhouse_uids and
			// managementoffice_uids hold comma-separated user id lists, which getPrivateUids,
			// getGuardHouseContacts, getManagementOfficeContacts and getContactRoleForUser split
			// with AppUtils.splitByComma.
			tableNames.add(++revision, "groups");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("groupid");														columnTypes.get(revision).add("integer primary key");		// primary key
			columnNames.get(revision).add("groupname");														columnTypes.get(revision).add("text");
			columnNames.get(revision).add("groupdesc");														columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("owner1userid");                               					columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("datecreated");                               					columnTypes.get(revision).add("text");
			// loadGroupCache reads only rows with issystemcreated = 1. A group left at the default
			// 0 is missing from groupCache and from every accessor built on it, though
			// getGroupRecord and hasTamanGroup still see it.
			columnNames.get(revision).add("issystemcreated");                               				columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("group_photo_md5");			 									columnTypes.get(revision).add("text default '0'");
			columnNames.get(revision).add("group_photo_pending");										columnTypes.get(revision).add("integer default 0");
			// grouptype defaults to 'public'. hasTamanGroup, getTamanGroupIds and
			// getDeveloperGroupIds compare it against the exact strings 'taman' and 'developer'.
			columnNames.get(revision).add("grouptype");														columnTypes.get(revision).add("text default 'public'");
			columnNames.get(revision).add("group_developer");												columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("location");														columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("iscp");														    columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("requestedtojoin");												columnTypes.get(revision).add("text default ''");
			// Each of these uid lists defaults to ''. The readers below filter with "<> ''" in
			// SQL, so groups with an empty list are skipped before any splitting happens.
			columnNames.get(revision).add("private_uids"); 													columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("guardhouse_uids");												columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("managementoffice_uids");											columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("wall_enabled");													columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("member_invite_enabled");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("intercom_enabled");												columnTypes.get(revision).add("integer default -1");
			columnNames.get(revision).add("panic_enabled"); 												columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("write_news_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("write_notice_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("write_feedback_enabled");										columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("pre_appointment_enabled");										columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("season_pass_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("visit_friend_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("guestlist_enabled");											    columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("guestlist_event_pass_enabled");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("guestlist_delivery_enabled");									columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("home_service_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("application_form_enabled");										columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("access_card_enabled"); 											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("in_out_records_enabled");										columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("shared_files_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("vp_appointment_enabled");										columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("inspection_appointment_enabled");								columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("cctv_enabled");											    	columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("book_facility_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("smart_lock_enabled"); 											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("my_property_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("my_company_enabled");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("my_booking_appointment_enabled");								columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("location_check_in_enabled");										columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("power_meter_enabled");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("calendar_enabled");                                          	columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("id_card_enabled");                                  				columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("scanner_enabled"); 												columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("sunway_pals_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("member_list_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("about_group_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("nfc_check_in_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("nfc_patrol_v2_enabled"); 									    columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("nfc_patrol_enable_end_route_option"); 									columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("memberlist_chat_without_friend"); 								columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("wallet_enabled");												columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("map_enabled");													columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("news_list_enabled");												columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("notice_list_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("feedback_list_enabled");											columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("hide_bottom_icon_if_disabled");									columnTypes.get(revision).add("integer default 0");
			// The *_display_format and later *_icon_title columns default to '', so an unset value
			// is an empty string rather than null.
			columnNames.get(revision).add("news_list_display_format");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("notice_list_display_format");									columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_list_display_format");									columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_list_display_formats");									columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_list_select_newstype_first");							columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_list_extra_icons");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_list_extra_filters");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_categories_api_cache");									columnTypes.get(revision).add("text default ''");

			columnNames.get(revision).add("pre_appointment_icon_title");									columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("guestlist_delivery_title");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("season_pass_icon_title");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("id_card_icon_title");			 								columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("my_booking_appointment_icon_title");								columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("my_property_icon_title");					        				columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("intercom_icon_title");											columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("wall_icon_title");                                           	columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("calendar_icon_title");                                           columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("news_icon_title");												columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_icon_title");											columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("notice_icon_title");												columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("write_feedback_icon_title");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("access_card_icon_title");										columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("guestlist_event_pass_title");									columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("extra_project_icons");											columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("all_icon_arrangement");											columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("last_nfc_patrol_sync_date_time");								columnTypes.get(revision).add("text default ''");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			
			tableNames.add(++revision, "groupusers");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// groupusers has one row per membership. The composite key added at 466 rejects a
			// second row for the same group and user.
			columnNames.get(revision).add("groupid");														columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("userid");														columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("roletype");														columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("extra_info");														columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("chat_without_friend");									    	columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			constraints.get(revision).add("PRIMARY KEY (groupid, userid)");
			statements.add(revision, new ArrayList<String>());
			// The composite key starts with groupid, so it cannot serve lookups by userid alone.
			// idx_userid covers that case.
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_userid ON groupusers (userid);");




            tableNames.add(++revision, "announcements");
            columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // announcements is the widest content table. newstype defaults to 'news', and several
            // feedback_* columns default to non-zero values such as 1, 48, -1 and -99 rather than
            // 0.
            columnNames.get(revision).add("announcementid");                                columnTypes.get(revision).add("integer primary key");
            columnNames.get(revision).add("byuserid");                                      columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("togroupid");                                     columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("title");                                         columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("label");                                         columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("label_color");                                   columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("content");                                       columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("images_filename");                               columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("pdf_filename");                               	columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("date");                                          columnTypes.get(revision).add("text");
            columnNames.get(revision).add("lastupdate");                                    columnTypes.get(revision).add("text");
            columnNames.get(revision).add("read");                                          columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("sent");                                          columnTypes.get(revision).add("integer default 1");
            columnNames.get(revision).add("newstype");                                      columnTypes.get(revision).add("text default 'news'");
            columnNames.get(revision).add("notice_touserid");                               columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("chat_enabled");                                  columnTypes.get(revision).add("integer default 1");
            columnNames.get(revision).add("group_chat_enabled");                                  columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("group_chat_user_options_popup_enabled");                                  columnTypes.get(revision).add("integer default 1");
            columnNames.get(revision).add("group_chat_with_role");						    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("group_chat_button_text");					    	columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("notification_enabled");                          columnTypes.get(revision).add("integer default 1");
            columnNames.get(revision).add("list_icon_url");          			    	    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("is_feedback_module");    					        columnTypes.get(revision).add("integer default -1");
            columnNames.get(revision).add("id_feedback_category");    					    columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("feedback_category_name");    					columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_status");    					        columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_status_translated");                    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_status_date");    					    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_can_change_status");    			    columnTypes.get(revision).add("integer default -99");
            columnNames.get(revision).add("feedback_comment");    						    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_house_unitid");    					    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_ticket_number");    					columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_rating");    					    	columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("feedback_rating_comment");    					columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("feedback_ask_resolved");    					    columnTypes.get(revision).add("integer default 0");

            // feedback_ask_rating_if_status defaults to the status text 'resolved', not a number.
            columnNames.get(revision).add("feedback_ask_rating_if_status");    			    columnTypes.get(revision).add("text default 'resolved'");
            columnNames.get(revision).add("feedback_auto_resolved_hours");    			    columnTypes.get(revision).add("integer default 48");
            columnNames.get(revision).add("feedback_summary");    					        columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_summary_filename");    					columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_can_change_summary");					columnTypes.get(revision).add("integer default -99");
			columnNames.get(revision).add("feedback_can_upload_summary_photo");				columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("feedback_can_upload_summary_file_extension");    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_job_scope_title");    					columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_job_scope_text");    					columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_job_scope_button_text");    			columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_job_scope_button_url");    				columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_severity");    						    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_can_change_severity");    				columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("feedback_assigned_to_id_user");    				columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("flexible_ui_items");    						    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_priority");    						    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_due_date");    						    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_id_asset");                             columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("feedback_asset_name");                           columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("feedback_id_maintenance_plan");                  columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("feedback_maintenance_plan_name");                columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("deleted");                                       columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("is_sticky"); 									columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("is_pinned"); 									columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("inner_webview_url"); 							columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("inner_webview_height"); 							columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("button_url");                                    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("button_title");                                  columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("dummy");                                         columnTypes.get(revision).add("text default ''");
			constraints.add(revision, new ArrayList<String>());
            statements.add(revision, new ArrayList<String>());
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_togroupid ON announcements (togroupid);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_newstype ON announcements (newstype);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_severity ON announcements (feedback_severity);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_priority ON announcements (feedback_priority);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_sticky ON announcements (is_sticky);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_pinned ON announcements (is_pinned);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_deleted ON announcements (deleted);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_id_asset ON announcements (feedback_id_asset);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_id_maintenance_plan ON announcements (feedback_id_maintenance_plan);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_status ON announcements (feedback_status);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_title ON announcements (title);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_sent ON announcements (sent);");
            // A composite index in the order newstype, deleted, read, sent. Because newstype
            // leads, a query that filters on newstype alone, or on newstype plus deleted, can
            // still use it.
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_type_deleted_sent_read ON announcements (newstype, deleted, read, sent);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_is_feedback_module ON announcements (is_feedback_module);");
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_due_date ON announcements (feedback_due_date);");


			tableNames.add(++revision, "announcement_chats");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // announcement_chats links to announcements through announcementid. idx_read at 575
            // indexes only the read flag.
            columnNames.get(revision).add("announcement_chatid");                            columnTypes.get(revision).add("integer primary key");
            columnNames.get(revision).add("announcementid");                                columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("fromuserid");                                    columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("message");                                       columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("type");                                          columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("image_filename");                                columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");                                          columnTypes.get(revision).add("text");
            columnNames.get(revision).add("read");                                          columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("deleted");                                       columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("dummy");                                       	columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_read ON announcement_chats (read);");



            tableNames.add(++revision, "calendar_event");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // calendar_event leaves chat_enabled and notification_enabled at 0 by default, while
            // announcements defaults them to 1.
            columnNames.get(revision).add("calendareventid");				        		columnTypes.get(revision).add("integer primary key");
            columnNames.get(revision).add("togroupid");			        			    	columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("title");                          				columnTypes.get(revision).add("text");
			columnNames.get(revision).add("content");                                       columnTypes.get(revision).add("text");
			columnNames.get(revision).add("images_filename");                               columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");			                          		columnTypes.get(revision).add("text");
			columnNames.get(revision).add("start_date");			                        columnTypes.get(revision).add("text");
			columnNames.get(revision).add("end_date");			                            columnTypes.get(revision).add("text");
			columnNames.get(revision).add("start_time");			                        columnTypes.get(revision).add("text");
			columnNames.get(revision).add("end_time");			                            columnTypes.get(revision).add("text");
            columnNames.get(revision).add("read");                                          columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("chat_enabled");                            		 columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("notification_enabled");                          columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			
			
			tableNames.add(++revision, "calendarevent_chats");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			// calendarevent_chats mirrors announcement_chats, but it has no image_filename column
			// and no extra index.
			columnNames.get(revision).add("calendarevent_chatid");                          columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("calendareventid");                               columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("fromuserid");                                    columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("message");                                       columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("type");                                          columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");                                          columnTypes.get(revision).add("text");
            columnNames.get(revision).add("read");                                          columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("deleted");                                       columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());


			tableNames.add(++revision, "sticker_set");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			// sticker_set rows are linked from sticker.sticker_setid, which has its own index at
			// 636 for listing one set's stickers.
			columnNames.get(revision).add("sticker_setid");											columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("md5");													columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("name");													columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("desc");													columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("groupid");												columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());


			tableNames.add(++revision, "sticker");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("stickerid");												columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("sticker_setid");											columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("filename");												columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("ord");													columnTypes.get(revision).add("integer default 0");
			// local_use_count starts at 0. No method in this file changes it.
			columnNames.get(revision).add("local_use_count");										columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_sticker_setid ON sticker (sticker_setid);");


			tableNames.add(++revision, "cart");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			// cart is keyed by storeid, so each store has at most one cart row. items holds a JSON
			// array whose entries have productid, quantity, attributes, deliverymethod and
			// leafpoints. addToCart, reduceCartItemQuantity and clearCart write it;
			// validateCartItems and getAvailableLeafPoints read it.
			columnNames.get(revision).add("storeid");                                       columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("storename");                                     columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("storephotourl");                                 columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("items");                             	    	columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("remark");                           		  		columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("lastupdate");                           			columnTypes.get(revision).add("text default ''");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());

			tableNames.add(++revision, "beacon");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// replaceBeacons empties and refills beacon. It never writes lastuse, so after each
			// replace that column is back at its default 0.
			columnNames.get(revision).add("beaconid");                                      columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("type");                                          columnTypes.get(revision).add("text");
			columnNames.get(revision).add("groupid");                                       columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("guardid");                                       columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("guarduserid");                                   columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("uuid");                              			columnTypes.get(revision).add("text");
			columnNames.get(revision).add("major");                            		  	    columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("minor");                           		  	    columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("name");                           		  		columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("lanetype");									    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("direction");									    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("uniqueid");									    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("brand");									        columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("url");									        columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("btoken");									    columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("lastuse");                   				    columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			// idx_beacon_uuidmm matches a lookup by the (uuid, major, minor) triple in that order.
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_beacon_uuidmm ON beacon (uuid, major, minor);");

			tableNames.add(++revision, "beacon_history");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			columnNames.get(revision).add("beaconhistoryid");                               columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("uuid");                              			columnTypes.get(revision).add("text");
			// beacon_history stores major and minor as text, while beacon declares them integer. A
			// comparison between the two tables sees text values on one side.
			columnNames.get(revision).add("major");                            		  	    columnTypes.get(revision).add("text");
			columnNames.get(revision).add("minor");                           		  	    columnTypes.get(revision).add("text");
			columnNames.get(revision).add("lastdetectms");                  				columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_uuidmm ON beacon_history (uuid, major, minor);");

			tableNames.add(++revision, "store_disabled_advertisement");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// store_disabled_advertisement has one row per store, and its date column is an
			// integer rather than the text dates used elsewhere.
			columnNames.get(revision).add("storeid");                                       columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("storename");                                     columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");                                  		columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());

			tableNames.add(++revision, "smartdoor");
			columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
			// smartdoor is keyed by smartdoorid and indexes doorsn. order_index defaults to 99 and
			// door_mechanism defaults to the text 'bluetooth'.
			columnNames.get(revision).add("smartdoorid");                                   columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("doorname");                                      columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("id_group");                                       columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("doorsn");                                        columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("distancecm");                              	    columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("cardnumber");                            	    columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("doortype");                           		  	columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("doormac");                           		  	columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("door_version");                           		columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("ekey");                           		  		columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("clone_id_smart_lock");                           columnTypes.get(revision).add("text default ''");
            columnNames.get(revision).add("distancerssi");                              	columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("report_back");                                   columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("door_bluetooth_name");                           columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("door_bluetooth_name2");                          columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("door_mechanism");                          		columnTypes.get(revision).add("text default 'bluetooth'");
			columnNames.get(revision).add("qrcode_get_online");                             		columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("open_door_online");                              		columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("can_manage");                              		columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("order_index");                              		columnTypes.get(revision).add("integer default 99");
			columnNames.get(revision).add("lock_icon_url");                              		columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("cool_down_secs");                              columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("last_use_epoch");                              columnTypes.get(revision).add("integer default 0");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_smartdoor_sn ON smartdoor (doorsn);");

			tableNames.add(++revision, "received_push");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// received_push records push keys with an index on uniquekey. That column is not
			// unique, so the same key can be stored more than once.
			columnNames.get(revision).add("pushid");                                      	columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("uniquekey");                                     columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");   										columnTypes.get(revision).add("text default ''");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_push_uniquekey ON received_push (uniquekey);");

			tableNames.add(++revision, "pending_report");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// savePendingReport fills pending_report. reportid is an integer primary key left out
			// of that insert, so SQLite assigns the next rowid.
			columnNames.get(revision).add("reportid");                                      columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("report_json");									columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("date");											columnTypes.get(revision).add("text default ''");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());

            tableNames.add(++revision, "local_notification_reminder");
            columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // local_notification_reminder columns have no defaults, so any column left out of an
            // insert is null.
            columnNames.get(revision).add("reminder_id");									columnTypes.get(revision).add("integer primary key");
            columnNames.get(revision).add("notification_content");							columnTypes.get(revision).add("text");
            columnNames.get(revision).add("reminder_type");									columnTypes.get(revision).add("text");
            columnNames.get(revision).add("primary_id");									columnTypes.get(revision).add("text");
            columnNames.get(revision).add("fire_milliseconds");										columnTypes.get(revision).add("integer");
            constraints.add(revision, new ArrayList<String>());
            statements.add(revision, new ArrayList<String>());

			tableNames.add(++revision, "iwantto_webview_item");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// replaceWebviewItems replaces every row of iwantto_webview_item. id_groups holds
			// comma-joined group ids, which getWebviewItems matches with LIKE patterns.
			// use_external_browser is not written there, so it stays at 0.
			columnNames.get(revision).add("id");									columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("webview_url");							columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("app_package_name");                       columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("use_app_session");						columnTypes.get(revision).add("integer default 1");
			columnNames.get(revision).add("position_from_top");                      columnTypes.get(revision).add("integer default -1");
			columnNames.get(revision).add("position_from_bottom");                   columnTypes.get(revision).add("integer default -1");
			columnNames.get(revision).add("use_external_browser");                   columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("icon_url");                       		 columnTypes.get(revision).add("text not null default ''");
			columnNames.get(revision).add("titles");                                 columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("id_groups");                              columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("show_in_welcome_rightmenu");              columnTypes.get(revision).add("integer default 0");
			columnNames.get(revision).add("is_write_feedback_for_newstype");         columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("app_write_feedback_enabled");             columnTypes.get(revision).add("integer default 1");
			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());

            tableNames.add(++revision, "contact_directory");
            columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // contact_directory columns other than is_police_bantuan are plain text with no
            // defaults.
            columnNames.get(revision).add("id_contact_directory");									columnTypes.get(revision).add("integer primary key");
            columnNames.get(revision).add("id_group");												columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("contact_type");											columnTypes.get(revision).add("text");
            columnNames.get(revision).add("contact_name");											columnTypes.get(revision).add("text");
            columnNames.get(revision).add("phone_number");											columnTypes.get(revision).add("text");
            columnNames.get(revision).add("email_address");											columnTypes.get(revision).add("text");
            columnNames.get(revision).add("address");												columnTypes.get(revision).add("text");
            columnNames.get(revision).add("is_police_bantuan");											    columnTypes.get(revision).add("integer default 0");
            constraints.add(revision, new ArrayList<String>());
            statements.add(revision, new ArrayList<String>());

            tableNames.add(++revision, "offline_nfc_touch");
            columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // offline_nfc_touch queues touches with text datetimes. idx_datetime orders them by
            // that text.
            columnNames.get(revision).add("id_offline_nfc_touch");									columnTypes.get(revision).add("integer primary key");
            columnNames.get(revision).add("tagid");													columnTypes.get(revision).add("text");
            columnNames.get(revision).add("datetime");												columnTypes.get(revision).add("text");
            columnNames.get(revision).add("uuid");													columnTypes.get(revision).add("text");
            columnNames.get(revision).add("dummy");													columnTypes.get(revision).add("text");
            constraints.add(revision, new ArrayList<String>());
            statements.add(revision, new ArrayList<String>());
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_datetime ON offline_nfc_touch (datetime);");

			tableNames.add(++revision, "offline_nfc_touch_v2");
			columnNames.add(revision, new ArrayList<String>());
			columnTypes.add(revision, new ArrayList<String>());
			// offline_nfc_touch_v2 adds route and checkpoint fields. Its two search indexes share
			// the leading columns id_group, for_date, id_route, route_index and action;
			// idx_search_touch also ends with checkpoint_index.
			columnNames.get(revision).add("id_offline_nfc_touch_v2");				columnTypes.get(revision).add("integer primary key");
			columnNames.get(revision).add("id_tag");								columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("datetime");								columnTypes.get(revision).add("text");
			columnNames.get(revision).add("uuid");									columnTypes.get(revision).add("text");
			columnNames.get(revision).add("action");								columnTypes.get(revision).add("text");
			columnNames.get(revision).add("skip_reason");							columnTypes.get(revision).add("text default ''");
			columnNames.get(revision).add("late_reason");							columnTypes.get(revision).add("text default ''");

			columnNames.get(revision).add("id_route");								columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("for_date");								columnTypes.get(revision).add("text");
			columnNames.get(revision).add("id_group");								columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("route_index");							columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("checkpoint_index");						columnTypes.get(revision).add("integer");

			constraints.add(revision, new ArrayList<String>());
			statements.add(revision, new ArrayList<String>());
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_datetime ON offline_nfc_touch_v2 (datetime);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_id_group ON offline_nfc_touch_v2 (id_group);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_search_touch ON offline_nfc_touch_v2 (id_group, for_date, id_route, route_index, action, checkpoint_index);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_search_patrol ON offline_nfc_touch_v2 (id_group, for_date, id_route, route_index, action);");

            tableNames.add(++revision, "nfc_tag");
            columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // nfc_tag is keyed by id_tag. uid is indexed but not unique, so getNfcTagByUid returns
            // whichever matching row the cursor yields first.
            columnNames.get(revision).add("id_tag");									columnTypes.get(revision).add("integer primary key");
            columnNames.get(revision).add("id_group");									columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("name");										columnTypes.get(revision).add("text");
            columnNames.get(revision).add("uid");										columnTypes.get(revision).add("text");
            columnNames.get(revision).add("is_possible_faulty");						columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("possible_faulty_date");						columnTypes.get(revision).add("text");
            columnNames.get(revision).add("is_faulty");									columnTypes.get(revision).add("integer default 0");
            columnNames.get(revision).add("faulty_date");								columnTypes.get(revision).add("text");
            columnNames.get(revision).add("lat");										columnTypes.get(revision).add("text");
            columnNames.get(revision).add("lng");										columnTypes.get(revision).add("text");
            constraints.add(revision, new ArrayList<String>());
            statements.add(revision, new ArrayList<String>());
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_uid ON nfc_tag (uid);");

            tableNames.add(++revision, "nfc_patrol_route_local");
            columnNames.add(revision, new ArrayList<String>());
            columnTypes.add(revision, new ArrayList<String>());
            // nfc_patrol_route_local uses a text primary key. Rows are keyed by a string the
            // writer supplies; SQLite does not assign it.
            columnNames.get(revision).add("id_nfc_patrol_route_local");						columnTypes.get(revision).add("text primary key");
            columnNames.get(revision).add("for_date");										columnTypes.get(revision).add("text");
            columnNames.get(revision).add("route_index");									columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("id_group");										columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("id_route");										columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("route_name");									columnTypes.get(revision).add("text");
            columnNames.get(revision).add("start_epoch");									columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("start_time_hi");								    columnTypes.get(revision).add("text");
            columnNames.get(revision).add("start_time_formatted");							columnTypes.get(revision).add("text");
            columnNames.get(revision).add("start_epoch_with_tolerance");						columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("start_time_hi_with_tolerance");					columnTypes.get(revision).add("text");
            columnNames.get(revision).add("start_time_formatted_with_tolerance");			columnTypes.get(revision).add("text");
            columnNames.get(revision).add("end_epoch");										columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("end_time_hi");									columnTypes.get(revision).add("text");
			columnNames.get(revision).add("end_time_formatted");							columnTypes.get(revision).add("text");
			columnNames.get(revision).add("end_epoch_with_tolerance");						columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("end_time_hi_with_tolerance");					columnTypes.get(revision).add("text");
            columnNames.get(revision).add("end_time_formatted_with_tolerance");				columnTypes.get(revision).add("text");
            columnNames.get(revision).add("tolerance_minute");								columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("length_minute");									columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("max_late_start_minute");							columnTypes.get(revision).add("integer");
            columnNames.get(revision).add("checkpoints");									columnTypes.get(revision).add("text");
            columnNames.get(revision).add("nfc_patrol_status");								columnTypes.get(revision).add("text");
			columnNames.get(revision).add("nfc_patrol_can_start_patrol");					columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("nfc_patrol_started");							columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("nfc_patrol_started_by_id_user");					columnTypes.get(revision).add("integer");
			columnNames.get(revision).add("nfc_patrol_started_by_name");					columnTypes.get(revision).add("text");
			columnNames.get(revision).add("nfc_patrol_skipped_by_name");					columnTypes.get(revision).add("text");
			constraints.add(revision, new ArrayList<String>());
            statements.add(revision, new ArrayList<String>());
            statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_for_date ON nfc_patrol_route_local (for_date);");
			statements.get(revision).add("CREATE INDEX IF NOT EXISTS idx_route_index ON nfc_patrol_route_local (route_index);");
			
			// After the last table this leaves revision equal to the number of tables described:
			// indexes 0 through 28 give 29.
			revision++;
		}
		
		/**
		 * Writes 224 into dbversion of settings row 1 through the database passed in, logging the
		 * statement first. When this runs is decided by the inherited schema code.
		 */
		@Override
		public void populate(BaseDatabase _db)
		{
			String sql = "UPDATE mysettings SET dbversion = 224 WHERE rowid = 1";
			AppUtils.logDebug("### " + sql);
			
			_db.execSql(sql);
		}
	}



	/**
	 * A null report is ignored. Otherwise the JSON text and the current date go into
	 * pending_report, then SyncApi.sendPendingReport is called. That call happens whatever
	 * executeAtomically returned, because its result is not checked.
	 */
	public static void savePendingReport(Context _context, JSONObject _report)
	{
		if (_report == null) return;
		
		// The JSON goes inside a single-quoted SQL literal, so escapeQuotes must run on it.
		// Without that, a quote inside the report would end the literal early and break the
		// statement.
		getInstance(_context).executeAtomically("INSERT INTO pending_report (report_json, date) VALUES ('" + escapeQuotes(_report.toString()) + "', '" + AppUtils.getCurrentDate() + "')");
		SyncApi.sendPendingReport(_context);
	}
	
	/**
	 * Keeps the store's row, with its name and photo, and empties only remark and items. A later
	 * addToCart then finds the row and goes straight to its update. The return value is
	 * executeAtomically's result.
	 */
	public static boolean clearCart(Context _context, int _storeid)
	{
		return getInstance(_context).executeAtomically("UPDATE cart SET remark = '', items = '' WHERE storeid = " + _storeid);
	}
	
	/**
	 * Lowers the quantity of the entry at _index, or removes it, in one write transaction. It
	 * returns true only when that entry exists and its productid equals _productid. A missing row,
	 * empty items, an out-of-range index or a mismatched product leaves the cart as it was and
	 * returns false.
	 */
	public static boolean reduceCartItemQuantity(Context _context, int _storeid, int _productid, int _index, int _quantity)
	{
		AppDatabase db = getInstance(_context);
		boolean success = false;
		
		try
		{
			db.beginWrite();
			// The read and the later update of items run inside the same write transaction started
			// above, so the read-modify-write happens as one unit.
			Cursor c = db.rawQuery("SELECT * FROM cart WHERE storeid = " + _storeid);
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				String items = c.getString(c.getColumnIndex("items"));
				if (items.length() > 0)
				{
					JSONArray ja = new JSONArray(items);
					if (ja.length() > 0)
					{
						// optJSONObject returns null when _index is out of range or the element is
						// not an object. The productid check then guards against an index that no
						// longer points at the expected product.
						JSONObject item = ja.optJSONObject(_index);
						if (item != null && item.getInt("productid") == _productid)
						{
							// Example: a stored quantity of 3 reduced by 1 leaves 2, which is
							// written back. Reducing by 3 or more gives 0 or less, and the entry
							// is dropped through AppUtils.withoutJsonObject.
							int remaining = item.getInt("quantity") - _quantity;
							if (remaining > 0) ja.getJSONObject(_index).put("quantity", remaining);
							else ja = AppUtils.withoutJsonObject(ja, item);
							
							db.execSql("UPDATE cart SET items = '" + escapeQuotes(ja.toString()) + "', lastupdate = '" + AppUtils.getCurrentDate() + "' WHERE storeid = " + _storeid);
							success = true;
						}
					}
				}
			}
			c.close();
			// The transaction is marked successful even when nothing changed, because no write
			// happened in that case. The caller learns the outcome only from the returned success
			// flag.
			db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			// Any exception, for example a null items value or unparsable JSON, is printed and
			// leaves success at its last value. The finally block still ends the transaction.
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
		
		return success;
	}
	
	/**
	 * Appends one entry for _item to the store's cart, creating the row first if needed, and
	 * refreshes the store name, photo and lastupdate. It returns false for a non-positive quantity
	 * or on any exception, and true otherwise.
	 */
	public static boolean addToCart(Context _context, int _storeid, Store _store, CartItem _item)
	{
		// A quantity of 0 or less is rejected before the database is touched, so such an item
		// never enters the JSON array.
		if (_item.quantity <= 0) return false;
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginWrite();
			Cursor c = db.rawQuery("SELECT * FROM cart WHERE storeid = " + _storeid);
			JSONArray items = new JSONArray();
			if (c.getCount() == 0)
			{
				// A new row is inserted with empty items, so the UPDATE at 1000 has a row to
				// match. Both statements share the transaction, so a failure between them does not
				// leave a half-made cart row committed.
				db.execSql("INSERT INTO cart (storeid, items) VALUES (" + _storeid + ", '');");
			}
			else
			{
				c.moveToFirst();
				String stored_items = c.getString(c.getColumnIndex("items"));
				if (stored_items.length() > 0)
				{
					try
					{
						// Stored items that are not valid JSON are replaced by an empty list. The
						// update then writes a list holding only the new entry, so the unreadable
						// old content is dropped.
						items = new JSONArray(stored_items);
					}
					catch (Exception e)
					{
						// keep an empty list if the stored items are not valid JSON
					}
				}
			}
			c.close();
			
			JSONArray attributes = new JSONArray();
			// attributeIds must not be null, since size() is called on it. The ids go into the
			// entry as plain ints.
			if (_item.attributeIds.size() > 0)
			{
				for (Integer attribute_id : _item.attributeIds) attributes.put(attribute_id.intValue());
			}
			
			JSONObject o = new JSONObject();
			o.put("productid", _item.productId);
			o.put("quantity", _item.quantity);
			o.put("attributes", attributes);
			// The delivery method is stored lower-cased. validateCartItems compares it against
			// lower-case names such as "delivery" and "cashondelivery".
			o.put("deliverymethod", _item.deliveryMethod.toString().toLowerCase());
			o.put("leafpoints", _item.leafPoints);
			// The entry is always appended and never merged. Adding product 5 twice gives two
			// separate entries, each with its own quantity.
			items.put(o);
			
			ArrayList<String> photo_urls = _store.photos;
			// The store's first photo URL is used, or "" when the list is null or empty.
			String photo_url = photo_urls != null && photo_urls.size() > 0 ? _store.photos.get(0) : "";
			
			// storename and storephotourl are overwritten on every add, so the cart row shows the
			// Store values from the latest call.
			db.execSql("UPDATE cart SET storename = '" + escapeQuotes(_store.name) + "', storephotourl = '" + escapeQuotes(photo_url) + "', items = '" + escapeQuotes(items.toString()) + "', lastupdate = '" + AppUtils.getCurrentDate() + "' WHERE storeid = " + _storeid);
			db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Returning here still runs the finally block. The transaction ends without being
			// marked successful, so the insert and update from this call are not committed
			// together.
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * adds ProductDetailActivity's order draft as a cart entry. The draft carries the product id
	 * in documentStatus, the quantity in leafPointsUsed, the leaf points to spend in quantity and
	 * the chosen attribute ids in itemIds.
	 */
	public static boolean addCartItem(Context _context, int _storeid, Store _store, DeliveryOption _draft)
	{
		// The result is addToCart's, so a draft whose leafPointsUsed is 0 or less comes back false
		// with nothing stored. Each call appends a new entry rather than updating an earlier one.
		CartItem item = new CartItem();
		item.productId = _draft.documentStatus;
		item.quantity = _draft.leafPointsUsed;
		item.leafPoints = _draft.quantity;
		item.attributeIds = _draft.itemIds;
		item.deliveryMethod = _draft.deliveryType;
		return addToCart(_context, _storeid, _store, item);
	}
	
	/**
	 * Only an existing cart row is changed. When the store has no row, the UPDATE matches nothing
	 * and no row is created.
	 */
	public static boolean updateCartRemark(Context _context, int _storeid, String _remark)
	{
		return getInstance(_context).executeAtomically("UPDATE cart SET remark = '" + escapeQuotes(_remark) + "' WHERE storeid = " + _storeid);
	}
	
	/**
	 * Checks each cart entry against the store's current products and removes any entry whose
	 * product is missing or no longer allows the stored delivery method. A null list does nothing
	 * and an empty list clears the cart.
	 */
	public static void validateCartItems(Context _context, int _storeid, ArrayList<StoreProduct> _products)
	{
		if (_products == null) return;
		
		if (_products.size() == 0)
		{
			// An empty product list is treated as "nothing can be ordered", so clearCart empties
			// the whole cart instead of checking entries one by one.
			clearCart(_context, _storeid);
		}
		else
		{
			// items is read once, outside any transaction. Each removal below runs in its own
			// transaction inside reduceCartItemQuantity, which reads the row again itself.
			String items = getInstance(_context).queryFirstString("SELECT items FROM cart WHERE storeid =" + _storeid);
			if (items.length() > 0)
			{
				try
				{
					JSONArray ja = new JSONArray(items);
					// Walking from the last index down means a removal at i shifts only entries
					// after i, and those are already handled. The earlier indices passed to
					// reduceCartItemQuantity still point at the same entries it reads back.
					for (int i = ja.length() - 1; i >= 0; i--)
					{
						JSONObject o = ja.getJSONObject(i);
						int productid = o.getInt("productid");
						// Entries without a deliverymethod field fall back to the boolean delivery
						// flag: true becomes "delivery", and false or absent becomes "pickup".
						String deliverymethod = o.optString("deliverymethod", null);
						if (deliverymethod == null)
						{
							if (o.optBoolean("delivery")) deliverymethod = "delivery";
							else deliverymethod = "pickup";
						}
						
						// only the first product with the same id decides whether the item stays
						boolean found = false;
						boolean not_allowed = false;
						for (StoreProduct product : _products)
						{
							if (product.id != productid) continue;
							
							found = true;
							String reason = null;
							// allowOrder is checked first, then the flag for the stored method.
							// Example: product 5 with allowOrder true and allowDelivery false,
							// stored with "delivery", gets the reason "not allow delivery". A
							// method matching none of these names passes whenever allowOrder is
							// true.
							if (!product.allowOrder) reason = "not allow order";
							else if (deliverymethod.equals("delivery") && !product.allowDelivery) reason = "not allow delivery";
							else if (deliverymethod.equals("cashonpickup") && !product.allowCashOnPickup) reason = "not allow cop";
							else if (deliverymethod.equals("pickup") && !product.allowPickup) reason = "not allow pickup";
							else if (deliverymethod.equals("cashondelivery") && !product.allowCashOnDelivery) reason = "not allow cod";
							else if (deliverymethod.equals("cashoncommunitypickup") && !product.allowCashOnCommunityPickup) reason = "not allow ccop";
							
							if (reason != null)
							{
								AppUtils.logDebug(reason);
								not_allowed = true;
							}
							break;
						}
						
						// A product that is missing from the list is removed just like a
						// disallowed one.
						if (not_allowed || !found)
						{
							AppUtils.logDebug("foundProduct=" + found);
							// Passing the entry's full stored quantity makes the remaining count
							// 0, so reduceCartItemQuantity drops the entry instead of lowering it.
							reduceCartItemQuantity(_context, _storeid, productid, i, o.getInt("quantity"));
						}
					}
				}
				catch (JSONException e)
				{
					// A JSONException, such as an entry without productid, stops the loop. Entries
					// already removed stay removed, because each removal committed on its own.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Starts from AppSettings.leafPoints and subtracts every cart entry's leafpoints across all
	 * stores. Example: 500 with entries of 100 and 50 gives 350. The result drops below zero when
	 * the carts hold more points than the starting value.
	 */
	public static int getAvailableLeafPoints(Context _context)
	{
		int points = AppSettings.leafPoints;
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT * FROM cart");
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					String items = c.getString(c.getColumnIndex("items"));
					if (items.length() > 0)
					{
						try
						{
							JSONArray ja = new JSONArray(items);
							if (ja.length() > 0)
							{
								for (int i = 0; i < ja.length(); i++)
								{
									// optInt returns 0 when leafpoints is missing, so entries
									// without that key do not change the total.
									points -= ja.getJSONObject(i).optInt("leafpoints");
								}
							}
						}
						catch (Exception e)
						{
							// skip carts whose items are not valid JSON
						}
					}
					c.moveToNext();
				}
			}
			c.close();
			db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
		
		return points;
	}
	
	/**
	 * Returns the first nfc_tag row whose uid equals _uid, or null when there is none. There is no
	 * catch block, so a query error propagates to the caller after the finally block ends the
	 * transaction.
	 */
	public static NfcTag getNfcTagByUid(Context _context, String _uid)
	{
		NfcTag tag = null;
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT * FROM nfc_tag WHERE uid = '" + escapeQuotes(_uid) + "'");
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				tag = NfcTag.fromCursor(c);
			}
			c.close();
			db.markTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		
		return tag;
	}

	/**
	 * Returns a GroupInfo built from the group's row, or null when there is none. The id is
	 * written as a quoted literal; the integer key column's affinity turns numeric text like '12'
	 * into 12, so the match still works.
	 */
	public static GroupInfo getGroupRecord(Context _context, int _groupid)
	{
		GroupInfo group = null;
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT * FROM groups WHERE groupid = '" + _groupid + "'");
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				group = new GroupInfo(c);
			}
			c.close();
			db.markTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		
		return group;
	}

    /**
     * Inserts or updates one users row. On insert, a null argument becomes '' or, for md5 values,
     * '0'. On update, a null argument leaves that column as stored, except name, which is always
     * written. With txn false the caller must already hold a transaction.
     */
    public static void upsertUser(Context _context, int userid, String name, String profile_photo_md5, String email, String phone, String contact_name, String contact_phonenumber, String contact_email, String facephoto_md5, String request_date, boolean txn)
	{
		// A userid of zero or below is ignored without any query.
		if (userid <= 0) return;
		
		AppDatabase db = getInstance(_context);
		try
		{
			// saveUsers passes txn false so that all its rows share the transaction it opened,
			// rather than each upsert committing on its own.
			if (txn) db.beginWrite();
			
			Cursor c = db.rawQuery("SELECT * FROM users WHERE userid = " + userid);
			
			String sql;
			if (c.getCount() == 0)
			{
				c.close();
				
				if (contact_name == null) contact_name = "";
				if (contact_phonenumber == null) contact_phonenumber = "";
				if (contact_email == null) contact_email = "";
				if (email == null) email = "";
				if (phone == null) phone = "";
				if (profile_photo_md5 == null) profile_photo_md5 = "0";
				if (facephoto_md5 == null) facephoto_md5 = "0";
				if (request_date == null) request_date = "";
				
				// A pending flag is 1 only when a real md5 arrives. Example: "ab12" gives 1, while
				// "0" or "" gives 0. A user inserted without a photo is not queued for download.
				int profile_photo_pending = profile_photo_md5.equals("0") || profile_photo_md5.length() <= 0 ? 0 : 1;
				int face_photo_pending = facephoto_md5.equals("0") || facephoto_md5.length() <= 0 ? 0 : 1;
				
				sql = "INSERT INTO users (userid, email, name, profile_photo_md5, profile_photo_pending, phonenumber, contact_name, contact_email, contact_phonenumber, face_photo_md5, face_photo_pending, request_date) VALUES ("
					  + userid + ", '" + escapeQuotes(email) + "', '" + escapeQuotes(name) + "', '" + escapeQuotes(profile_photo_md5) + "', " + profile_photo_pending + ","
					  + "'" + escapeQuotes(phone) + "', '" + escapeQuotes(contact_name) + "', '" + escapeQuotes(contact_email) + "', '" + escapeQuotes(contact_phonenumber) + "', '" + escapeQuotes(facephoto_md5) + "', '" + face_photo_pending + "', '" + escapeQuotes(request_date) + "')";
			}
			else
			{
				c.moveToFirst();
				
				// The pending flags are read as strings from integer columns, so later code
				// compares them with "1" and splices them back into the UPDATE without quotes.
				String old_md5 = c.getString(c.getColumnIndex("profile_photo_md5"));
				String photo_pending = c.getString(c.getColumnIndex("profile_photo_pending"));
				String old_facephoto_md5 = c.getString(c.getColumnIndex("face_photo_md5"));
				String face_photo_pending = c.getString(c.getColumnIndex("face_photo_pending"));
				
				c.close();
				
				String extra_sql = "";
				
				// Each optional fragment ends with ", ", so the fixed " name = ..." tail completes
				// a valid SET list whether zero or all of the fragments are present.
				if (contact_name != null) extra_sql += "contact_name = '" + escapeQuotes(contact_name) + "', ";
				if (contact_phonenumber != null) extra_sql += "contact_phonenumber = '" + escapeQuotes(contact_phonenumber) + "', ";
				if (contact_email != null) extra_sql += "contact_email = '" + escapeQuotes(contact_email) + "', ";
				if (email != null) extra_sql += "email = '" + escapeQuotes(email) + "', ";
				// A null md5 keeps the stored one. The comparison that follows then sees no
				// change, and the pending flag stays as it was.
				if (profile_photo_md5 == null) profile_photo_md5 = old_md5;
				if (facephoto_md5 == null) facephoto_md5 = old_facephoto_md5;
				if (phone != null) extra_sql += "phonenumber = '" + escapeQuotes(phone) + "', ";
				if (request_date != null) extra_sql += "request_date = '" + escapeQuotes(request_date) + "', ";
				
				// handle profile photo
				if (!(old_md5.equals(profile_photo_md5)) && !profile_photo_md5.equals("0")) photo_pending = "1";
				
				// handle face photo
				if (!(old_facephoto_md5.equals(facephoto_md5)) && !facephoto_md5.equals("0")) face_photo_pending = "1";
				
				// Runs when the md5 changed to a non-'0' value, and also when the flag was already
				// 1 from an earlier call. Queued photo fetches for this user are removed and the
				// cached image is deleted, so the next load fetches the new photo.
				if (photo_pending.equals("1"))
				{
					GetPhotoIntentService.removeFromPhotoQueues("" + userid);
					
					// The cache file name comes from AppUtils.getFileName applied to the user's
					// profile-photo URL and is prefixed with "userb-". Only that file is deleted;
					// a face photo change clears no file here.
					String filename = AppUtils.getFileName(_context.getString(StringRes.apiBaseUrl) + "user/get-profile-photo.php?userid=" + userid);
					new File(_context.getCacheDir(), "userb-" + filename).delete();
				}
				
				// name is always written, even when the caller passed null for every other field,
				// so an update always overwrites the stored display name.
				sql = "UPDATE users SET " + extra_sql + " name = '" + escapeQuotes(name) + "' , profile_photo_md5 = '" + escapeQuotes(profile_photo_md5) + "', profile_photo_pending = " + photo_pending + ", face_photo_md5 = '" + escapeQuotes(facephoto_md5) + "', face_photo_pending = " + face_photo_pending + " WHERE userid = " + userid;
			}
			
			db.execSql(sql);
			if (txn) db.markTransactionSuccessful();
		}
		finally
		{
			if (txn) db.endTransaction();
		}
	}

    public static void saveUserBasic(Context _context, int userid, String name, String profile_photo_md5, String email, String phone)
    {
		// Runs in its own transaction. The contact fields, face md5 and request date are passed as
		// null: on update they keep their stored values, and on insert they get upsertUser's empty
		// defaults.
		upsertUser(_context, userid, name, profile_photo_md5, email, phone, null, null, null, null, null, true);
    }

	public static void saveUserJson(Context _context, JSONObject _jsonobject)
	{
		try
		{
			// Wraps the single object in an array so it takes the same path as a batch. This catch
			// handles errors that saveUsers does not catch itself.
			JSONArray ja = new JSONArray();
			ja.put(_jsonobject);
			saveUsers(_context, ja);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts every user in the array inside one write transaction. A null or empty array does
	 * nothing, and entries with a userid of zero or below are skipped.
	 */
	public static void saveUsers(Context _context, JSONArray _users)
	{
		if (_users == null || _users.length() == 0) return;
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginWrite();
			
			for (int i = 0; i < _users.length(); i++)
			{
				JSONObject o = _users.getJSONObject(i);
				
				int userid = o.optInt("userid");
				if (userid <= 0) continue;

				// Takes the first non-empty of profilephotomd5, md5 and profile_photo_md5, else
				// "0". Example: {"md5":"ab"} gives "ab", and an object with none of the three
				// gives "0", which marks no photo.
				String md5 = o.optString("profilephotomd5").length() > 0 ? o.getString("profilephotomd5") : o.optString("md5").length() > 0 ? o.getString("md5") : o.optString("profile_photo_md5").length() > 0 ? o.getString("profile_photo_md5") : "0";
				// name is required. A missing name throws JSONException, which ends the loop; the
				// transaction then ends without being marked successful, so none of this batch's
				// rows are committed.
				String name = o.getString("name");
				String email = o.optString("email", null);
				String contactemail = o.optString("contact_email", null);
				String contactname = o.optString("contact_name", null);
				String contactphonenumber = o.optString("contact_phonenumber", null);
	            String phone = o.optString("phonenumber", null);
	            
				// The face md5 is passed as null, so a stored face photo value is kept. txn false
				// keeps each upsert inside this method's transaction.
				upsertUser(_context, userid, name, md5, email, phone, contactname, contactphonenumber, contactemail, null, o.optString("request_date", null), false);
			}
			db.markTransactionSuccessful();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Prefers contact_name when it is non-empty, falling back to name. Example: contact_name ''
	 * and name 'X' returns 'X'. The txn flag is passed on to queryFirstString.
	 */
	public static String queryUserDisplayName(Context _context, int userid, boolean txn)
	{
		return getInstance(_context).queryFirstString("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + userid, txn);
	}
	
	public static String getUserDisplayName(Context _context, int _userid)
	{
		return queryUserDisplayName(_context, _userid, true);
	}

	/**
	 * Returns a UserProfile built from the user's row, or null when there is none. As in
	 * getGroupRecord, the quoted id still matches the integer key through column affinity.
	 */
	public static UserProfile getUserRecord(Context _context, int _userid)
	{
		UserProfile user = null;

		AppDatabase con = getInstance(_context);
		try
		{
			con.beginTransaction(false);
			Cursor c = con.rawQuery("SELECT * FROM users WHERE userid = '" + _userid + "'");
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				user = new UserProfile(c);
			}
			c.close();
			con.markTransactionSuccessful();
		}
		finally
		{
			con.endTransaction();
		}

		return user;
	}

	public static String querySetting(Context _context, String _field, boolean txn)
	{
		// _field is spliced in as a column name with no quoting, so it must name an existing
		// mysettings column. Example: "email" runs SELECT email FROM mysettings WHERE rowid = 1.
		return getInstance(_context).queryFirstString("SELECT " + _field + " FROM mysettings WHERE rowid = 1", txn);
	}
	
	public static String getSettingValue(Context _context, String _field)
	{
		return querySetting(_context, _field, true);
	}
	
	public static void updateSetting(Context _context, String _field, String _value)
	{
		updateSettingWithFlag(_context, _field, _value, true);
	}
	
	/**
	 * The value is escaped and stored as a text literal, while the field name goes in unquoted as
	 * a column. The statement is logged, then run through executeAtomically, which also receives
	 * _transaction.
	 */
	public static void updateSettingWithFlag(Context _context, String _field, String _value, boolean _transaction)
	{
		AppUtils.logDebug("### UPDATE mysettings SET " + _field + " = '" + escapeQuotes(_value) + "' WHERE rowid = 1");
		getInstance(_context).executeAtomically("UPDATE mysettings SET " + _field + " = '" + escapeQuotes(_value) + "' WHERE rowid=1", _transaction);
	}

    public static void updateMySettings(Context _context, JSONObject _settings_json)
    {
        // Builds a new SchemaBuilder only to read the mysettings column names. The builder is
        // created through the static instance, so getInstance must already have run.
        SchemaBuilder b = instance.new SchemaBuilder();

        String sql = "UPDATE mysettings SET ";
        boolean has_change = false;

        try
        {
            // Only JSON keys that match a column at index 0 are written; other keys are ignored.
            // Example: {"email":"a","x":1} builds "UPDATE mysettings SET  email = 'a' WHERE rowid
            // = 1".
            for (int i = 0; i < b.columnNames.get(0).size(); i++)
            {
                if (_settings_json.has(b.columnNames.get(0).get(i)))
                {
                    // A comma is written before every column after the first, so the SET list has
                    // no trailing comma.
                    if (has_change) sql += ",";
                    sql += " " + b.columnNames.get(0).get(i) + " = '" + escapeQuotes(_settings_json.getString(b.columnNames.get(0).get(i))) + "'";
                    has_change = true;
                }
            }

            // When no key matches, the method returns before any SQL runs, so an unrelated JSON
            // object leaves the settings untouched.
            if (!has_change) return;
            sql += " WHERE rowid = 1";

            AppUtils.logDebug("### " + sql);
			getInstance(_context).executeAtomically(sql);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Reads webview tiles filtered by show_in_welcome_rightmenu and, for a positive _groupid, by
	 * membership in the comma-joined id_groups. Rows that AppTile.fromCursor turns into null are
	 * skipped, and any error leaves the list built so far.
	 */
	public static ArrayList<AppTile> getWebviewItems(Context _context, int _groupid, boolean _in_welcome_rightmenu)
	{
		ArrayList<AppTile> tiles = new ArrayList<>();
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginWrite();
			// "WHERE 1" lets both optional filters start with AND. For group 7 the patterns match
			// '7', '3,7,9', '7,9' and '3,7', but not '17' or '71,2', because each pattern is
			// anchored by commas or by the start or end of the string.
			Cursor c = db.rawQuery("SELECT * FROM iwantto_webview_item WHERE 1"
										   + (_in_welcome_rightmenu ? " AND show_in_welcome_rightmenu = 1" : " AND show_in_welcome_rightmenu = 0")
										   + (_groupid > 0 ? " AND (id_groups = '" + _groupid + "' OR id_groups LIKE '%," + _groupid + ",%' OR id_groups LIKE '" + _groupid + ",%' OR id_groups LIKE '%," + _groupid + "')" : ""));
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					AppTile tile = AppTile.fromCursor(c);
					if (tile != null) tiles.add(tile);
					c.moveToNext();
				}
			}
			c.close();
			db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
		
		return tiles;
	}
	
	public static ArrayList<AppTile> getAllWebviewItems(Context _context)
	{
		// Passing 0 drops the group filter, and passing false keeps only rows with
		// show_in_welcome_rightmenu = 0. Rows shown in the welcome right menu are therefore not
		// returned.
		return getWebviewItems(_context, 0, false);
	}

	/**
	 * Deletes every webview item and inserts the new ones in one write transaction. Tiles that
	 * AppTile.fromJson returns as null, or that fail isValid, are skipped. An exception ends the
	 * transaction without marking it successful, so the delete is not committed on its own.
	 */
	public static void replaceWebviewItems(Context _context, JSONArray _webview_items)
	{
		AppDatabase db = getInstance(_context);

		try
		{
			db.beginWrite();

			db.execSql("DELETE FROM iwantto_webview_item");

			if (_webview_items.length() > 0)
			{
				for (int i = 0; i < _webview_items.length(); i++)
				{
					AppTile tile = AppTile.fromJson(_context, _webview_items.getJSONObject(i));
					if (tile == null || !tile.isValid()) continue;

					// groupIds are stored joined with commas, the format that the LIKE patterns in
					// getWebviewItems expect. feedbackEnabled is the only value inserted without
					// quotes.
					String sql = "INSERT INTO iwantto_webview_item (id, webview_url, app_package_name, use_app_session, position_from_top, position_from_bottom, icon_url, titles, id_groups, show_in_welcome_rightmenu, is_write_feedback_for_newstype, app_write_feedback_enabled)"
									 +
									 " VALUES ('" + tile.id + "', '" + escapeQuotes(tile.webUrl) + "', '" + escapeQuotes(tile.packageName) + "', '" + tile.useAppSession + "', '" + tile.positionFromTop + "', '" + tile.positionFromBottom + "', '" + escapeQuotes(tile.iconUrl) + "',"
									 +
									 " '" + escapeQuotes(tile.titlesJson.toString()) + "', '" + escapeQuotes(AppUtils.joinWithComma(tile.groupIds)) + "', '" + tile.showInWelcomeMenu + "', '" + escapeQuotes(tile.feedbackNewstype) + "', " + tile.feedbackEnabled + ")";

					db.execSql(sql);
				}
			}
			db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Replaces every beacon row with the given array. With _is_txn false no transaction is opened
	 * here, so the caller's transaction decides whether the delete and inserts commit.
	 */
	public static void replaceBeacons(Context _context, JSONArray _beacons, boolean _is_txn)
	{
		AppDatabase db = getInstance(_context);
		
		try
		{
			if (_is_txn) db.beginWrite();

			db.execSql("DELETE FROM beacon");
			
			if (_beacons.length() > 0)
			{
				for (int i = 0; i < _beacons.length(); i++)
				{
					JSONObject o = _beacons.getJSONObject(i);
					// Each field is read with getInt or getString, so an object missing any key
					// throws JSONException and stops the loop. In transaction mode nothing from
					// this call is committed.
					int beaconid = o.getInt("beaconid");
					int groupid = o.getInt("groupid");
					int guarduserid = o.getInt("guarduserid");
					int guardid = o.getInt("guardid");
					String uuid = o.getString("uuid");
					String major = o.getString("major");
					String minor = o.getString("minor");
					String type = o.getString("type");
					String uniqueid = o.getString("uniqueid");
					String brand = o.getString("brand");
					String name = o.getString("name");
					String url = o.getString("url");
					String btoken = o.getString("btoken");
					String lanetype = o.getString("lanetype");
					String direction = o.getString("direction");
					
					// major and minor are inserted as quoted text. The integer columns' affinity
					// stores numeric strings as integers.
					db.execSql("INSERT INTO beacon (beaconid, type, uuid, major, minor, groupid, uniqueid, brand, name, guarduserid, guardid, url, btoken, lanetype, direction)"
							           + " VALUES ('" + beaconid + "', '" + escapeQuotes(type) + "', '" + escapeQuotes(uuid) + "', '" + escapeQuotes(major) + "', '" + escapeQuotes(minor) + "',"
							           + " '" + groupid + "', '" + escapeQuotes(uniqueid) + "', '" + escapeQuotes(brand) + "', '" + escapeQuotes(name) + "', '" + guarduserid + "',"
							           + " '" + guardid + "', '" + escapeQuotes(url) + "', '" + escapeQuotes(btoken) + "', '" + escapeQuotes(lanetype) + "', '" + escapeQuotes(direction) + "')");
				}
			}
			if (_is_txn) db.markTransactionSuccessful();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (_is_txn) db.endTransaction();
		}
	}
	
	public static String getUserDbMd5(Context _context)
	{
		// Reads the stored user table md5 from settings row 1. It is '' until a value has been
		// written.
		return getInstance(_context).queryFirstString("SELECT user_db_md5 FROM mysettings WHERE rowid = 1");
	}

	public static String getGroupUserDbMd5(Context _context)
	{
		// Same read for the group-user md5, which also starts as ''.
		return getInstance(_context).queryFirstString("SELECT group_user_db_md5 FROM mysettings WHERE rowid = 1");
	}

	public static String queryGroupName(Context _context, int _groupid, boolean txn)
	{
		// Returns the name of one group, passing txn on to queryFirstString.
		return getInstance(_context).queryFirstString("SELECT groupname FROM groups WHERE groupid = " + _groupid, txn);
	}
	
	public static String getGroupNameById(Context _context, int _groupid)
	{
		return queryGroupName(_context, _groupid, true);
	}
	
	/**
	 * Maps every guard-house user id, as a string key, to a Contact describing the group that
	 * lists it. Example: group 12 with guardhouse_uids "3,8" yields keys "3" and "8", each with
	 * group 12's name and id. _groupid of zero or below covers every group.
	 */
	public static LinkedHashMap<String, Contact> getGuardHouseContacts(Context _context, int _groupid, boolean _txn)
	{
		LinkedHashMap<String, Contact> contacts = new LinkedHashMap<>();
		
		AppDatabase db = getInstance(_context);
		try
		{
			if (_txn) db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT guardhouse_uids, groupname, groupid FROM groups WHERE guardhouse_uids <> '' " + (_groupid > 0 ? "AND groupid = " + _groupid : ""));
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					ArrayList<String> uids = AppUtils.splitByComma(c.getString(c.getColumnIndex("guardhouse_uids")));
					if (uids.size() > 0)
					{
						for (int i = 0; i < uids.size(); i++)
						{
							String uid = uids.get(i);
							Contact contact = new Contact();
							contact.name = c.getString(c.getColumnIndex("groupname"));
							contact.id = c.getInt(c.getColumnIndex("groupid"));
							AppUtils.parseIntOrZero(uid);
							contact.role = Contact.ContactRole.GuardHouse;
							// A uid listed by two groups keeps the later group's Contact.
							// LinkedHashMap leaves the key at the position where it was first
							// inserted.
							contacts.put(uid, contact);
						}
					}
					c.moveToNext();
				}
			}
			c.close();
			if (_txn) db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (_txn) db.endTransaction();
		}
		
		return contacts;
	}
	
	/**
	 * Same as getGuardHouseContacts, but it reads managementoffice_uids and sets the role to
	 * ManagementOffice.
	 */
	public static LinkedHashMap<String, Contact> getManagementOfficeContacts(Context _context, int _groupid, boolean _txn)
	{
		LinkedHashMap<String, Contact> contacts = new LinkedHashMap<>();
		
		AppDatabase db = getInstance(_context);
		try
		{
			if (_txn) db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT managementoffice_uids, groupid, groupname FROM groups WHERE managementoffice_uids <> '' " + (_groupid > 0 ? "AND groupid = " + _groupid : ""));
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					ArrayList<String> uids = AppUtils.splitByComma(c.getString(c.getColumnIndex("managementoffice_uids")));
					if (uids.size() > 0)
					{
						for (int i = 0; i < uids.size(); i++)
						{
							String uid = uids.get(i);
							Contact contact = new Contact();
							contact.name = c.getString(c.getColumnIndex("groupname"));
							contact.id = c.getInt(c.getColumnIndex("groupid"));
							AppUtils.parseIntOrZero(uid);
							contact.role = Contact.ContactRole.ManagementOffice;
							contacts.put(uid, contact);
						}
					}
					c.moveToNext();
				}
			}
			c.close();
			if (_txn) db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (_txn) db.endTransaction();
		}
		
		return contacts;
	}
	
	/**
	 * Concatenates the split private_uids of every matching group, keeping duplicates and the
	 * cursor's row order. _groupid of zero or below reads all groups.
	 */
	public static ArrayList<String> getPrivateUids(Context _context, int _groupid, boolean _txn)
	{
		ArrayList<String> uids = new ArrayList<>();
		
		AppDatabase db = getInstance(_context);
		try
		{
			if (_txn) db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT private_uids FROM groups WHERE private_uids <> '' " + (_groupid > 0 ? "AND groupid = " + _groupid : ""));
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					String private_uids = c.getString(c.getColumnIndex("private_uids"));
					if (private_uids.length() > 0) uids.addAll(AppUtils.splitByComma(private_uids));
					c.moveToNext();
				}
			}
			c.close();
			if (_txn) db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (_txn) db.endTransaction();
		}
		
		return uids;
	}
	
	// a guard house entry found after a management office entry takes precedence
	public static Contact getContactRoleForUser(Context _context, int _userid, boolean _txn)
	{
		// The Contact returned unchanged when the user is in no list is a new Contact with default
		// fields.
		Contact contact = new Contact();
		
		AppDatabase db = getInstance(_context);
		try
		{
			if (_txn) db.beginTransaction(false);
			
			Cursor c = db.rawQuery("SELECT managementoffice_uids, groupid, groupname FROM groups WHERE managementoffice_uids <> ''");
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					String uids = c.getString(c.getColumnIndex("managementoffice_uids"));
					// Matching compares whole list elements against the id's text, so user 7
					// matches "3,7" but not "17". In each query the first matching group wins
					// because of the break.
					if (uids.length() > 0 && AppUtils.splitByComma(uids).contains("" + _userid))
					{
						int groupid = c.getInt(c.getColumnIndex("groupid"));
						String groupname = c.getString(c.getColumnIndex("groupname"));
						contact.role = Contact.ContactRole.ManagementOffice;
						contact.name = groupname;
						contact.id = groupid;
						break;
					}
					c.moveToNext();
				}
			}
			c.close();
			
			Cursor c2 = db.rawQuery("SELECT guardhouse_uids, groupid, groupname FROM groups WHERE guardhouse_uids <> ''");
			if (c2.getCount() > 0)
			{
				c2.moveToFirst();
				while (!c2.isAfterLast())
				{
					String uids = c2.getString(c2.getColumnIndex("guardhouse_uids"));
					if (uids.length() > 0 && AppUtils.splitByComma(uids).contains("" + _userid))
					{
						int groupid = c2.getInt(c2.getColumnIndex("groupid"));
						String groupname = c2.getString(c2.getColumnIndex("groupname"));
						contact.role = Contact.ContactRole.GuardHouse;
						contact.name = groupname;
						contact.id = groupid;
						break;
					}
					c2.moveToNext();
				}
			}
			c2.close();
			
			if (_txn) db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			// return whatever was found before the failure
		}
		finally
		{
			if (_txn) db.endTransaction();
		}
		
		return contact;
	}

    /**
     * Queries the table directly, so it also counts groups with issystemcreated = 0, which
     * getTamanGroupIds skips because it reads the cache.
     */
    public static boolean hasTamanGroup(Context _context)
	{
		boolean is_existed = false;
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT * FROM groups WHERE grouptype = 'taman'");
			if (c.getCount() > 0) is_existed = true;
			c.close();
			db.markTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		
		return is_existed;
	}
	
	public static ArrayList<Integer> getTamanGroupIds(Context _context)
	{
		// Loads the cache when it is null or stale, then keeps the ids whose groupType is exactly
		// "taman", in the cache's order.
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);
		
		ArrayList<Integer> groupids = new ArrayList<>();
				
		for (Map.Entry<Integer, GroupInfo> group : groupCache.entrySet())
		{
			if (group.getValue().groupType.equals("taman")) groupids.add(group.getKey());
		}
		
		return groupids;
	}

	public static ArrayList<Integer> getDeveloperGroupIds(Context _context)
	{
		// Same cache check, keeping ids whose groupType is exactly "developer".
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);

		ArrayList<Integer> groupids = new ArrayList<>();

		for (Map.Entry<Integer, GroupInfo> group : groupCache.entrySet())
		{
			if (group.getValue().groupType.equals("developer")) groupids.add(group.getKey());
		}

		return groupids;
	}
	
	public static ArrayList<Integer> getAllGroupIds(Context _context)
	{
		// Returns a copy of the cache keys. This includes -1 when the default group is enabled in
		// loadGroupCache.
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);
		return new ArrayList<>(groupCache.keySet());
	}
	
	public static ArrayList<Integer> getWriteFeedbackGroupIds(Context _context)
	{
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);
		
		ArrayList<Integer> groupids = new ArrayList<>();
				
		for (Map.Entry<Integer, GroupInfo> group : groupCache.entrySet())
		{
			// Uses > 0, so any positive writeFeedbackEnabled counts. The news, pre-appointment and
			// NFC check-in variants below need exactly 1.
			if (group.getValue().writeFeedbackEnabled > 0) groupids.add(group.getKey());
		}
		
		return groupids;
	}

	public static ArrayList<Integer> getWriteNewsGroupIds(Context _context)
	{
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);

		ArrayList<Integer> groupids = new ArrayList<>();

		for (Map.Entry<Integer, GroupInfo> group : groupCache.entrySet())
		{
			// Only writeNewsEnabled == 1 counts, so a value such as 2 or -1 excludes the group.
			if (group.getValue().writeNewsEnabled == 1) groupids.add(group.getKey());
		}

		return groupids;
	}
	
	public static ArrayList<Integer> getPreAppointmentGroupIds(Context _context)
	{
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);
		
		ArrayList<Integer> groupids = new ArrayList<>();
				
		for (Map.Entry<Integer, GroupInfo> group : groupCache.entrySet())
		{
			// Only preAppointmentEnabled == 1 counts.
			if (group.getValue().preAppointmentEnabled == 1) groupids.add(group.getKey());
		}
		
		return groupids;
	}

	public static ArrayList<Integer> getNfcCheckInGroupIds(Context _context)
	{
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);

		ArrayList<Integer> groupids = new ArrayList<>();

		for (Map.Entry<Integer, GroupInfo> group : groupCache.entrySet())
		{
			// Only nfcCheckInEnabled == 1 counts.
			if (group.getValue().nfcCheckInEnabled == 1) groupids.add(group.getKey());
		}

		return groupids;
	}
	
	public static HashMap<Integer, String> getGroupNames(Context _context)
	{
		// Shorthand for the "name" field of getGroupFieldMap, returned in the cache's order.
		return getGroupFieldMap(_context, "name");
	}
	
	public static LinkedHashMap<Integer, String> getGroupFieldMap(Context _context, String _field)
	{
		// Only "md5" and "name" are recognised. Any other field leaves the map empty, though it
		// still loads the cache if needed.
		if (groupCacheStale || groupCache == null) loadGroupCache(_context);
		
		LinkedHashMap<Integer, String> values = new LinkedHashMap<>();
		try
		{
			for (Map.Entry<Integer, GroupInfo> group : groupCache.entrySet())
			{
				if (_field.equals("md5")) values.put(group.getKey(), group.getValue().groupPhotoMd5);
				else if (_field.equals("name")) values.put(group.getKey(), group.getValue().groupName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return values;
	}

	/**
	 * Rebuilds groupCache from the system-created group rows, putting a default group at key -1
	 * first when enabled. It starts background downloads of missing group photos, then clears
	 * groupCacheStale.
	 */
	public static void loadGroupCache(Context _context)
	{
		LinkedHashMap<Integer, GroupInfo> groups = new LinkedHashMap<>();
		
		// The default group comes from string resources. It is put first, so LinkedHashMap
		// iteration lists -1 before the database groups, and its md5 "0" means no photo download
		// is attempted for it.
		if (_context.getString(StringRes.defaultGroupEnabled).equals("1"))
		{
			GroupInfo group = new GroupInfo();
			
			group.groupName = _context.getString(StringRes.defaultGroupName);
			group.groupPhotoMd5 = "0";
			groups.put(-1, group);
		}
		
		AppDatabase db = getInstance(_context);
		try
		{
			db.beginTransaction(false);
			// Rows come ordered by groupname, and that order carries into every accessor that
			// iterates the cache. On an empty result isAfterLast is already true, so the loop does
			// not run.
			Cursor c = db.rawQuery("SELECT * FROM groups WHERE issystemcreated = 1 order by groupname asc");
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				GroupInfo group = new GroupInfo(c);
				groups.put(group.groupId, group);
				
				if (group.groupPhotoMd5 != null && !group.groupPhotoMd5.equals("0"))
				{
					// Photos are stored as "g<id>.jpg" under AppUtils.photoDir. The download URL
					// carries the md5, for example g12_ab.jpg for group 12 with md5 "ab". A photo
					// is fetched only when its local file is missing.
					File groupPhoto = new File(AppUtils.photoDir + "g" + group.groupId + ".jpg");
					if (!groupPhoto.exists())
					{
						NetworkHelper.downloadInBackground(_context, _context.getString(StringRes.photoBaseUrl) + "profilephotos/g" + group.groupId  + "_" + group.groupPhotoMd5  + ".jpg", groupPhoto, null, null, null);
					}
				}
				c.moveToNext();
			}
			c.close();
			db.markTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}

		
		// The field keeps pointing at the previous map until this line. Even after a failed query,
		// the partial map is installed and the stale flag is cleared.
		groupCache = groups;
		groupCacheStale = false;
	}

    /**
     * Keyed by group id, in insertion order. It is null until the first load and replaced as a
     * whole by loadGroupCache.
     */
    public static LinkedHashMap<Integer, GroupInfo> groupCache;
	/**
	 * Starts true, so the first cache-based accessor loads the groups. Setting it to true makes
	 * the next accessor rebuild the cache.
	 */
	public static boolean groupCacheStale = true;
}
