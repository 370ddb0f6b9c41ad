/*
 * Displays contact details for a property passed in as JSON in the "housejson" intent extra. The
 * order is financier loan records, then sellers, developer contacts and buyers, each entry under
 * its own heading. onCreate parses the house and finishes immediately when parsing fails or all
 * four lists are empty. Otherwise it sets the header and schedules reloadData, which appends one
 * text block per contact. buildContactView and buildUnitView assemble labelled lines the same way,
 * make phone numbers tappable and bold the labels.
 */
package com.leaf.app.iwantto.house;

import app.model.BaseActivity;
import app.model.ContactInfo;
import app.model.HouseInfo;
import app.model.LoanRecord;
import app.util.AppUtils;
import app.util.UiHelper;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPropertyContactInfoActivity extends BaseActivity {
	/**
	 * Parsed once in onCreate. reloadData relies on it being non-null, which onCreate ensures by
	 * finishing before any reload is scheduled.
	 */
	HouseInfo houseInfo;
	
	@Override
	public void reloadData() {
		LinearLayout container = (LinearLayout) findViewById(ViewIds.container);
		
		// The heading is added before every entry, not once per list, so two financiers give two
		// headings, each followed by its block.
		if (houseInfo.financiers.size() > 0) {
			for (int i=0; i < houseInfo.financiers.size(); i++) {
				__addDarkGrayTitleTextView(container, StringRes.financier_title);
				container.addView(buildContactView(houseInfo.financiers.get(i)));
			}
		}
		
		if (houseInfo.sellers.size() > 0) {
			for (int i=0; i < houseInfo.sellers.size(); i++) {
				__addDarkGrayTitleTextView(container, StringRes.seller_title);
				container.addView(buildUnitView(houseInfo.sellers.get(i)));
			}
		}
		
		// Only developerContacts is checked for null, matching the emptiness check in onCreate.
		if (houseInfo.developerContacts != null && houseInfo.developerContacts.size() > 0) {
			for (int i=0; i < houseInfo.developerContacts.size(); i++) {
				__addDarkGrayTitleTextView(container, StringRes.developer_title);
				container.addView(buildUnitView(houseInfo.developerContacts.get(i)));
			}
		}
		
		if (houseInfo.buyerContacts.size() > 0) {
			for (int i=0; i < houseInfo.buyerContacts.size(); i++) {
				__addDarkGrayTitleTextView(container, StringRes.buyer_title);
				container.addView(buildUnitView(houseInfo.buyerContacts.get(i)));
			}
		}
	}
	
	/**
	 * Each non-empty field adds a blank line, its label, a newline and its value. trim() then
	 * strips the leading blank lines of the first field. With name "A" and loan sequence 2, the
	 * text is the name label, "A", a blank line, the sequence label, then "2".
	 */
	private TextView buildContactView(LoanRecord loanRecord) {
		TextView descriptionTextView = new TextView(activity);
		
		descriptionTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int pp = UiHelper.dpToPx(activity, 8);
		descriptionTextView.setPadding(pp, pp, pp, pp);
		descriptionTextView.setTextColor(Color.BLACK);
		
		String html = "";
		
		if (loanRecord.name != null && loanRecord.name.length() > 0) html += "\n\n"+getString(StringRes.name_label)+"\n"+loanRecord.name;
		if (loanRecord.contactNumber != null && loanRecord.contactNumber.length() > 0) html += "\n\n"+getString(StringRes.contact_number_label)+"\n"+loanRecord.contactNumber;
		if (loanRecord.homePhoneNumber != null && loanRecord.homePhoneNumber.length() > 0) html += "\n\n"+getString(StringRes.home_phone_label)+"\n"+loanRecord.homePhoneNumber;
		if (loanRecord.address != null && loanRecord.address.length() > 0) html += "\n\n"+getString(StringRes.address_label)+"\n"+loanRecord.address;
		
		// The sequence is an int with no empty state, so 0 or below counts as absent and is
		// omitted.
		if (loanRecord.loanSequence > 0) html += "\n\n"+getString(StringRes.loan_sequence_label)+"\n"+String.valueOf(loanRecord.loanSequence);
		if (loanRecord.referenceNumber != null && loanRecord.referenceNumber.length() > 0) html += "\n\n"+getString(StringRes.reference_number_label)+"\n"+loanRecord.referenceNumber;
		if (loanRecord.loanLooDate != null && loanRecord.loanLooDate.length() > 0) html += "\n\n"+getString(StringRes.loan_loo_date_label)+"\n"+loanRecord.loanLooDate;
		if (loanRecord.loanAgreementDate != null && loanRecord.loanAgreementDate.length() > 0) html += "\n\n"+getString(StringRes.loan_agreement_date_label)+"\n"+loanRecord.loanAgreementDate;
		if (loanRecord.loanApprovedDate != null && loanRecord.loanApprovedDate.length() > 0) html += "\n\n"+getString(StringRes.loan_approved_date_label)+"\n"+loanRecord.loanApprovedDate;
		if (loanRecord.loanAmount != null && loanRecord.loanAmount.length() > 0) html += "\n\n"+getString(StringRes.loan_amount_label)+"\n"+loanRecord.loanAmount;
		
		SpannableString spannableString = new SpannableString(html.trim());
		
		Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS);
		
		// The auto-link mask applies when text is set, so this call must stay before setText.
		descriptionTextView.setAutoLinkMask(-1);
		
		// setTextIsSelectable exists only from API 11, hence the version check.
		if (AppUtils.isHoneycombOrLater()) descriptionTextView.setTextIsSelectable(true);
		
		descriptionTextView.setText(spannableString);
		// Without LinkMovementMethod, the phone-number spans added by Linkify would not respond to
		// taps.
		descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Bolding runs after setText because it works on the view's current text. Each label is
		// passed with the newline that follows it in the block.
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.name_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.contact_number_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.home_phone_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.reference_number_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.address_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.loan_loo_date_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.loan_approved_date_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.loan_agreement_date_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.loan_amount_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.loan_sequence_label)+"\n");
		
		return descriptionTextView;
	}

	/**
	 * Uses the same layout and text format as buildContactView, but for ContactInfo, with only
	 * name, numbers, address and reference number.
	 */
	private TextView buildUnitView(ContactInfo contactInfo) {
		TextView descriptionTextView = new TextView(activity);
		
		descriptionTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int pp = UiHelper.dpToPx(activity, 8);
		descriptionTextView.setPadding(pp, pp, pp, pp);
		descriptionTextView.setTextColor(Color.BLACK);
		
		String html = "";
		
		if (contactInfo.name != null && contactInfo.name.length() > 0) html += "\n\n"+getString(StringRes.name_label)+"\n"+contactInfo.name;
		if (contactInfo.contactNumber != null && contactInfo.contactNumber.length() > 0) html += "\n\n"+getString(StringRes.contact_number_label)+"\n"+contactInfo.contactNumber;
		if (contactInfo.homePhone != null && contactInfo.homePhone.length() > 0) html += "\n\n"+getString(StringRes.home_phone_label)+"\n"+contactInfo.homePhone;
		if (contactInfo.address != null && contactInfo.address.length() > 0) html += "\n\n"+getString(StringRes.address_label)+"\n"+contactInfo.address;
		
		if (contactInfo.referenceNumber != null && contactInfo.referenceNumber.length() > 0) html += "\n\n"+getString(StringRes.reference_number_label)+"\n"+contactInfo.referenceNumber;
		
		SpannableString spannableString = new SpannableString(html.trim());
		
		Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS);
		
		descriptionTextView.setAutoLinkMask(-1);
		
		if (AppUtils.isHoneycombOrLater()) descriptionTextView.setTextIsSelectable(true);
		
		descriptionTextView.setText(spannableString);
		descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.name_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.contact_number_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.home_phone_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.reference_number_label)+"\n");
		UiHelper.setBoldSpan(descriptionTextView, getString(StringRes.address_label)+"\n");
		
		return descriptionTextView;
	}

	
	public void onBackPressed() {
		if (!handleBackPressed()) return;
		
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this extra, houseInfo stays null and the check below finishes the activity.
		String houseJson = getIntent().getStringExtra("housejson");
		
		if (houseJson != null) {
    		try {
				houseInfo = HouseInfo.fromJson(activity, new JSONObject(houseJson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The return is needed because finish() does not stop this method, and the code below
		// would dereference a null houseInfo or show an empty page.
		if (houseInfo == null
			|| ( houseInfo.sellers.size() == 0
				&& houseInfo.buyerContacts.size() == 0
				&& (houseInfo.developerContacts == null || houseInfo.developerContacts.size() == 0)
				&& houseInfo.financiers.size() == 0)
			) {
			finish();
			return;
		}
		
		setContentView(ViewResIds.container_page);
		
		setSideMenuEnabled(false, true);
		
		// The subtitle identifies the property as unit id followed by group name.
		setHeader(getString(StringRes.property_contact_info), houseInfo.unitId+", "+houseInfo.groupName);
		
		// Rows are built in reloadData rather than here. onCreate only prepares the page and
		// header.
		scheduleReload();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
	}
}
