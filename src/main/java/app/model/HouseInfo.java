/*
 * Parses one house record from JSON into the permissions, labels, occupancy flags, contacts and
 * appointment options the house screens read. fromJson fills everything in one pass and returns
 * null as soon as a required key is missing or mistyped. Optional sections delegate to the parsers
 * of PropertyUnit, PurchaserProfile, LoanRecord, ContactInfo and UserProfile. The solicitor
 * contacts are sorted into three lists by their type. listFromJson applies this to an array,
 * dropping any houses that fail.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.leaf.appsdk.StringRes;

import app.util.AppUtils;

public class HouseInfo {

	/**
	 * Holds the whole input object as a JSON string, captured before any field is read, so it is
	 * set even for keys this class ignores.
	 */
	public String rawJson;
	
	public int houseId;
	public int groupId;
	public int pplPerUnit;
	public String unitId;	
	public String currency;
	public String groupName;
	
	
	public boolean iAmAgent;
	public boolean iAmOwner;
	public UserProfile agent;
	
	/**
	 * These defaults only matter for instances built with the constructor. fromJson overwrites
	 * each of them with a required boolean.
	 */
	public boolean canAddTenant = true;
	public boolean canAddResident = true;
	public boolean canEditResident = true;
	public boolean canEditTenant = true;
	public boolean canManageAgent = true;
	public String occupancyFormUrl = "";
	public String occupancyFormName = "";

	/**
	 * optString returns "" for a missing key, so the reminder strings are empty rather than null
	 * after parsing.
	 */
	public String editTenantShowReminder = "";
	public String editResidentShowReminder = "";
	public int editTenantEnableIcPhoto = 0;
	public int editResidentEnableIcPhoto = 0;
	
	public ArrayList<String> editResidentRequiredFields;
	public ArrayList<String> editTenantRequiredFields;
	public String ownerLabel;
	public String memberLabel;
	public String tenantLabel;
	
	
	public ArrayList<HouseMember> under;
	

	/**
	 * Boxed so that null can mean the key was absent, which callers can tell apart from an
	 * explicit false.
	 */
	public Boolean forRent;
	public Boolean rentedOut;
	public Boolean dontStayHere;
	public Boolean movedIn;
	public String companyName;
	public String description;
	public String customButtonUrl;
	public String customButtonTitle;
	public String customButtonUrl2;
	public String customButtonTitle2;
	
	public int isNeedOwnerReview;
	
	public String alarmPhoneNumber;
	public String alarmPhoneDescription;
	
	public boolean vpAppointment;
	public boolean inspectionAppointment;

	/**
	 * Stays null when the input has no "property_info" object.
	 */
	public PropertyUnit propertyInfo;

	/**
	 * The "my houses" list: the user's roles in the house and its checklist (null = not shown),
	 * purchase approval (1 = pending), the menu title and up to two images with labels.
	 */
	public boolean residentRole;
	public Boolean isOwner;
	public Boolean isResident;
	public Boolean isPurchaser;
	public Boolean isFinancier;
	public int approvalStatus;
	public String title;
	public String firstImageUrl;
	public String firstImageLabel;
	public String secondImageUrl;
	public String secondImageLabel;
	/** 1: the moved-in / don't-stay-here answer is required before saving. */
	public int requireMovedInStatus;

	/**
	 * Filled from the comma-separated "hide_fields" string by AppUtils.splitByComma.
	 */
	public ArrayList<String> hideFields;
	public ArrayList<PurchaserProfile> purchasers;
	/**
	 * Holds the solicitor contacts whose type is "loan", despite the field name.
	 */
	public ArrayList<ContactInfo> sellers;
	public ArrayList<ContactInfo> developerContacts;
	public ArrayList<ContactInfo> buyerContacts;
	public ArrayList<LoanRecord> financiers;

	
	/**
	 * Gives every list an empty instance, so readers can iterate without null checks even when
	 * fromJson skips an optional array.
	 */
	public HouseInfo() {
		alarmPhoneNumber = null;
		alarmPhoneDescription = "";
		ownerLabel = "";
		memberLabel = "";
		tenantLabel = "";
		
		isNeedOwnerReview = 0;
		
		customButtonUrl = "";
		customButtonTitle = "";
		customButtonUrl2 = "";
		customButtonTitle2 = "";

		vpAppointment = false;
		inspectionAppointment = false;

		under = new ArrayList<HouseMember>();
		hideFields = new ArrayList<String>();
		purchasers = new ArrayList<PurchaserProfile>();
		sellers = new ArrayList<ContactInfo>();
		developerContacts = new ArrayList<ContactInfo>();
		buyerContacts = new ArrayList<ContactInfo>();
		financiers = new ArrayList<LoanRecord>();
	}
	
	
	/**
	 * Needs a Context to supply localized fallback labels and to pass on to PropertyUnit and
	 * GroupInfo. Required keys are read with get* and any failure returns null. Optional ones use
	 * opt*, has() or a null check.
	 */
	public static HouseInfo fromJson(Context context, JSONObject obj) {
		try {
			HouseInfo h = new HouseInfo();
			h.rawJson = obj.toString();
			h.houseId = obj.getInt("houseid");
			
			// "under" is required and must be an array. A missing key rejects the whole house.
			h.under = HouseMember.fromJsonArray(obj.getJSONArray("under"));
			h.iAmAgent = obj.getBoolean("i_am_agent");
			h.iAmOwner = obj.getBoolean("i_am_owner");
			// required, value not kept
			obj.getBoolean("i_am_bill_person");
			
			h.canAddTenant = obj.getBoolean("can_add_tenant");
			h.canAddResident = obj.getBoolean("can_add_resident");			
			h.canEditResident = obj.getBoolean("can_edit_resident");
			h.canEditTenant = obj.getBoolean("can_edit_tenant");
			h.canManageAgent = obj.getBoolean("can_manage_agent");
			// Both occupancy form keys are required strings, even though the field initializers
			// suggest they may be empty.
			h.occupancyFormUrl = obj.getString("occupancy_form_url");
			h.occupancyFormName = obj.getString("occupancy_form_name"); 
			h.editTenantShowReminder = obj.optString("edit_tenant_show_reminder");
			h.editResidentShowReminder = obj.optString("edit_resident_show_reminder");
			h.editTenantEnableIcPhoto = obj.optInt("edit_tenant_enable_ic_photo", 0);
			h.editResidentEnableIcPhoto = obj.optInt("edit_resident_enable_ic_photo", 0);
			
			h.ownerLabel = obj.optString("entity_owner_string");
			h.memberLabel = obj.optString("entity_member_string");
			h.tenantLabel = obj.optString("entity_tenant_string");
			// An empty or missing entity label is replaced by the app's own string. For example,
			// no "entity_owner_string" gives the localized owner text.
			if (h.ownerLabel.length() == 0) h.ownerLabel = context.getString(StringRes.owner);
			if (h.memberLabel.length() == 0) h.memberLabel = context.getString(StringRes.member);
			if (h.tenantLabel.length() == 0) h.tenantLabel = context.getString(StringRes.tenant);
			
			// Both required-field arrays must be present. An empty array leaves an empty list,
			// while a missing key throws and rejects the house.
			h.editResidentRequiredFields = new ArrayList<String>();
			JSONArray fields = obj.getJSONArray("edit_resident_required_fields");
			if (fields.length() > 0) {
				for (int i = 0; i < fields.length(); i++)
					h.editResidentRequiredFields.add(fields.getString(i));
			}
			h.editTenantRequiredFields = new ArrayList<String>();
			fields = obj.getJSONArray("edit_tenant_required_fields");
			if (fields.length() > 0) {
				for (int i = 0; i < fields.length(); i++)
					h.editTenantRequiredFields.add(fields.getString(i));
			}
			
			
			
			// Each of these keys is optional. When it is absent the field is set to null, so
			// callers can tell "not sent" from false or empty.
			if (obj.opt("forrent") != null)
				h.forRent = obj.optBoolean("forrent");
			else
				h.forRent = null;
			
			if (obj.opt("rentedout") != null)
				h.rentedOut = obj.getBoolean("rentedout");
			else
				h.rentedOut = null;
			
			if (obj.opt("dontstayhere") != null)
				h.dontStayHere = obj.getBoolean("dontstayhere");
			else
				h.dontStayHere = null;
			
			if (obj.opt("moved_in") != null) 
				h.movedIn = obj.getBoolean("moved_in");
			else
				h.movedIn = null;
			
			if (obj.opt("company_name") != null)
				h.companyName = obj.getString("company_name");
			else
				h.companyName = null;
			
			if (obj.opt("description") != null)
				h.description = obj.getString("description");
			else
				h.description = null;
			
		
			h.groupId = obj.getInt("groupid");
			h.pplPerUnit = obj.getInt("pplperunit");
			h.unitId = obj.getString("unitid");
			h.currency = obj.getString("currency");
			h.groupName = obj.getString("groupname");
			// Falls back to the unit id when no title is sent. Because unitId is read first, the
			// fallback is already filled in.
			h.title = obj.optString("title", h.unitId);
			h.residentRole = obj.optBoolean("resident_role");
			// has() decides presence. If present, the value must be a boolean or the whole house
			// is rejected; if absent, the field is null.
			h.isOwner = obj.has("is_owner") ? obj.getBoolean("is_owner") : null;
			h.isResident = obj.has("is_resident") ? obj.getBoolean("is_resident") : null;
			h.isPurchaser = obj.has("is_purchaser") ? obj.getBoolean("is_purchaser") : null;
			h.isFinancier = obj.has("is_financier") ? obj.getBoolean("is_financier") : null;
			h.approvalStatus = obj.optInt("approval_status");
			h.firstImageUrl = obj.optString("first_image_url");
			h.firstImageLabel = obj.optString("first_image_label");
			h.secondImageUrl = obj.optString("second_image_url");
			h.secondImageLabel = obj.optString("second_image_label");
			h.requireMovedInStatus = obj.optInt("require_moved_in_status");
			
			// UserProfile.fromJson returns null for a null object, so agent stays null when no
			// agent object is found.
			h.agent = UserProfile.fromJson(AppUtils.getFirstJsonObject(obj, "agent"));
			
			JSONObject propInfoObj = obj.optJSONObject("property_info");
			if (propInfoObj != null) h.propertyInfo = PropertyUnit.fromJson(context, propInfoObj);
			
			// When the array is absent, the list keeps its empty value from the constructor.
			JSONArray array = obj.optJSONArray("purchaser_profile_array");
			if (array != null) h.purchasers = PurchaserProfile.listFromJson(array);
			
			array = obj.optJSONArray("financier_contact_info_array");
			if (array != null) h.financiers = LoanRecord.fromJsonArray(array);
			
			// Splits the solicitor contacts by their type: "loan" goes to sellers, "developer" to
			// developerContacts and "buyer" to buyerContacts. Any other type is dropped.
			array = obj.optJSONArray("solicitor_contact_info_array");
			if (array != null) {
				ArrayList<ContactInfo> solicitors = ContactInfo.listFromJson(array);
				if (solicitors.size() > 0) {
					for (int i = 0; i < solicitors.size(); i++) {
						ContactInfo c = solicitors.get(i);
						if (c.type.equals("loan")) {
							h.sellers.add(c);
						} else if (c.type.equals("developer")) {
							h.developerContacts.add(c);
						} else if (c.type.equals("buyer")) {
							h.buyerContacts.add(c);
						}
					}
				}
			}
			
			h.vpAppointment = obj.optBoolean("vp_appointment");
			// When "inspection_appointment" is absent, it takes the value of vpAppointment. For
			// example, vp_appointment true with no inspection key gives true for both.
			h.inspectionAppointment = obj.optBoolean("inspection_appointment", h.vpAppointment);
			
			h.customButtonUrl = obj.optString("custom_button_url");
			h.customButtonTitle = obj.optString("custom_button_title");
			h.customButtonUrl2 = obj.optString("custom_button_url2");
			h.customButtonTitle2 = obj.optString("custom_button_title2");
			
			h.isNeedOwnerReview = obj.optInt("is_need_owner_review");
			
			// Without "alarm_phonenumber" the number stays null and the description keeps its
			// constructor value "". With it, the description is passed through
			// GroupInfo.localizedTitle with "" as the last argument.
			if (obj.opt("alarm_phonenumber") != null) {
				h.alarmPhoneNumber = obj.optString("alarm_phonenumber");
				h.alarmPhoneDescription = obj.optString("alarm_phonenumber_description");
				h.alarmPhoneDescription = GroupInfo.localizedTitle(context, h.alarmPhoneDescription, "");
			} else {
				h.alarmPhoneNumber = null;
			}			
			
			
			h.hideFields = AppUtils.splitByComma(obj.optString("hide_fields"));
			
			return h;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
	/**
	 * Always returns a list. Houses that fail to parse are left out, so the result can be shorter
	 * than the array.
	 */
	public static ArrayList<HouseInfo> listFromJson(Context context, JSONArray array) {
		ArrayList<HouseInfo> list = new ArrayList<HouseInfo>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					HouseInfo h = HouseInfo.fromJson(context, obj);
					if (h != null) list.add(h);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
