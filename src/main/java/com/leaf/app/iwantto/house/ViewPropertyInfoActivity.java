/*
 * Shows the property details of one house, passed as JSON in the "housejson" intent extra, inside
 * a single list view. onCreate parses the extra and finishes when the house or its property info
 * is missing; otherwise it sets up the list and calls scheduleReload. reloadData stacks header
 * rows: one per person in charge with a nonzero user id, then one text block of the non-empty
 * property fields, then a photos title when photos exist. Photo entries become adapter rows, and
 * headerCount lets the item click handler turn a list position back into an index into items.
 */
package com.leaf.app.iwantto.house;

import app.chat.adapter.BigPhotoAdapter;
import app.model.BaseActivity;
import app.model.HomeServiceSummary;
import app.model.HouseInfo;
import app.model.PropertyUnit;
import app.model.UserProfile;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.util.AppUtils;
import app.util.UiHelper;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyListView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPropertyInfoActivity extends BaseActivity {

	/**
	 * Counts the header views reloadData adds; the click handler subtracts it from the list
	 * position. Example: two persons, the text block and the photos title give 4, so position 4
	 * maps to items.get(0).
	 */
	public int headerCount = 0;
	/**
	 * Photo entries carried in HomeServiceSummary objects: name holds the photo URL, serviceDate
	 * the photo name and remark the photo date.
	 */
	public ArrayList<HomeServiceSummary> items;
	public BigPhotoAdapter adapter;
	public MyListView listView;
	
	public HouseInfo houseInfo;
	
	@Override
	public void onBackPressed() {
		// A false result from handleBackPressed means the press was already handled, so the
		// activity stays open.
		if (!handleBackPressed())
			return;
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ------------------- logic -------------------
		
		String joson = getIntent().getStringExtra("housejson");
		// A parse failure only prints the trace and leaves houseInfo null, which the check below
		// turns into finish().
		if (joson != null) {
			try {
				houseInfo = HouseInfo.fromJson(activity, new JSONObject(joson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Returning here also skips scheduleReload, and reloadData reads propertyInfo without its
		// own null check.
		if (houseInfo == null ||
				houseInfo.propertyInfo == null) {
			finish();
			return;
		}
		
		// ------------------- UI -------------------
		
		setContentView(ViewResIds.list_activity);
		setSideMenuEnabled(false, true);
		setTitleResWithSubtitle(StringRes.property_info, houseInfo.unitId + ", " + houseInfo.groupName);
		
		listView = (MyListView)findViewById(ViewIds.list_view);
		
		// items must exist before the reload fills it with photo entries.
		items = new ArrayList<HomeServiceSummary>();
		scheduleReload();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void reloadData() {
		
		if (houseInfo.propertyInfo.personsInCharge.size() > 0) {
			
			for (int i=0; i<houseInfo.propertyInfo.personsInCharge.size(); i++) {
				final UserProfile person = houseInfo.propertyInfo.personsInCharge.get(i);
				// Persons with user id 0 get no row and are not counted in headerCount.
				if (person.userId != 0) {
					// The list is passed as parent with attachToRoot false, so the row gets list
					// layout params but is only attached through addHeaderView.
					View view = LayoutInflater.from(activity).inflate(ViewResIds.person_in_charge_row, listView, false);
					((MyImageView)view.findViewById(ViewIds.person_photo)).setupProfilePhoto(person.userId);
					((TextView)view.findViewById(ViewIds.person_name)).setText(person.name);
					((TextView)view.findViewById(ViewIds.person_role)).setText(StringRes.person_in_charge);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog offers chat, call and profile actions for this person's
							// user id.
							ContactDialogs.showUserActions(activity, person.userId, 0,
									new ContactAction[]{ContactAction.Chat, ContactAction.Call, ContactAction.Profile}, true, false);
						}
					});
					// Header views are added before setAdapter is called further down in this
					// method.
					listView.addHeaderView(view);
					headerCount++;
				}
			}
		}
		
		// Each non-empty field appends a blank line, its label line and its value line. Example:
		// only project "A" and unit "5" give "\n\nProject\nA\n\nUnit\n5", which trim turns into
		// "Project\nA\n\nUnit\n5".
		String str = "";
		if (houseInfo.propertyInfo.projectName != null &&
				houseInfo.propertyInfo.projectName.length() > 0) {
			str += "\n\n" + getString(StringRes.project_name) + "\n" + houseInfo.propertyInfo.projectName;
		}
		if (houseInfo.propertyInfo.phaseName != null &&
				houseInfo.propertyInfo.phaseName.length() > 0) {
			str += "\n\n" + getString(StringRes.phase_name) + "\n" + houseInfo.propertyInfo.phaseName;
		}
		if (houseInfo.propertyInfo.unitNumber != null &&
				houseInfo.propertyInfo.unitNumber.length() > 0) {
			str += "\n\n" + getString(StringRes.unit_number) + "\n" + houseInfo.propertyInfo.unitNumber;
		}
		if (houseInfo.propertyInfo.referenceNumber != null &&
				houseInfo.propertyInfo.referenceNumber.length() > 0) {
			str += "\n\n" + getString(StringRes.reference_number) + "\n" + houseInfo.propertyInfo.referenceNumber;
		}
		if (houseInfo.propertyInfo.propertyType != null &&
				houseInfo.propertyInfo.propertyType.length() > 0) {
			str += "\n\n" + getString(StringRes.property_type) + "\n" + houseInfo.propertyInfo.propertyType;
		}
		if (houseInfo.propertyInfo.design != null &&
				houseInfo.propertyInfo.design.length() > 0) {
			str += "\n\n" + getString(StringRes.design) + "\n" + houseInfo.propertyInfo.design;
		}
		if (houseInfo.propertyInfo.saleDate != null &&
				houseInfo.propertyInfo.saleDate.length() > 0) {
			str += "\n\n" + getString(StringRes.sale_date) + "\n" + houseInfo.propertyInfo.saleDate;
		}
		if (houseInfo.propertyInfo.spaPrice != null &&
				houseInfo.propertyInfo.spaPrice.length() > 0) {
			str += "\n\n" + getString(StringRes.spa_price) + "\n" + houseInfo.propertyInfo.spaPrice;
		}
		if (houseInfo.propertyInfo.spaDate != null &&
				houseInfo.propertyInfo.spaDate.length() > 0) {
			str += "\n\n" + getString(StringRes.spa_date) + "\n" + houseInfo.propertyInfo.spaDate;
		}
		if (houseInfo.propertyInfo.buildUpArea != null &&
				houseInfo.propertyInfo.buildUpArea.length() > 0) {
			str += "\n\n" + getString(StringRes.build_up_area) + "\n" + houseInfo.propertyInfo.buildUpArea;
		}
		if (houseInfo.propertyInfo.landArea != null &&
				houseInfo.propertyInfo.landArea.length() > 0) {
			str += "\n\n" + getString(StringRes.land_area) + "\n" + houseInfo.propertyInfo.landArea;
		}
		if (houseInfo.propertyInfo.salesPerson != null &&
				houseInfo.propertyInfo.salesPerson.length() > 0) {
			str += "\n\n" + getString(StringRes.sales_person) + "\n" + houseInfo.propertyInfo.salesPerson;
		}
		
		// When every field is null or empty the text block is left out entirely.
		if (str.trim().length() > 0) {
			TextView textView = new TextView(activity);
			// List header views use AbsListView.LayoutParams.
			textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			textView.setTextSize(16);
			int padding = UiHelper.dpToPx(activity, 8);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextColor(Color.BLACK);
			// setTextIsSelectable exists only from Honeycomb on, hence the version check.
			if (AppUtils.isHoneycombOrLater()) {
				textView.setTextIsSelectable(true);
			}
			textView.setText(str.trim());
			
			// Each label is searched together with the newline that follows it in str, the same
			// form in which the labels were appended.
			UiHelper.setBoldSpan(textView, getString(StringRes.project_name) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.phase_name) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.unit_number) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.reference_number) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.property_type) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.design) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.spa_price) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.spa_date) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.sale_date) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.build_up_area) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.land_area) + "\n");
			UiHelper.setBoldSpan(textView, getString(StringRes.sales_person) + "\n");
			
			listView.addHeaderView(textView);
			headerCount++;
		}
		
		if (houseInfo.propertyInfo.photos != null &&
				houseInfo.propertyInfo.photos.size() > 0) {
			// The photos title counts as a header, so the first photo row follows it.
			View headerView = __addDarkGrayTitleTextView(null, StringRes.photos);
			listView.addHeaderView(headerView);
			headerCount++;
			
			for (int i=0; i<houseInfo.propertyInfo.photos.size(); i++) {
				PropertyUnit.Photo propertyPhoto = houseInfo.propertyInfo.photos.get(i);
				HomeServiceSummary item = new HomeServiceSummary();
				item.serviceDate = propertyPhoto.name;
				item.remark = propertyPhoto.date;
				item.name = propertyPhoto.url;
				
				items.add(item);
			}
			
			// The "spr-" prefix matches the cache file name the click handler looks for.
			adapter = new BigPhotoAdapter(this, ViewResIds.big_photo_row, items, "spr-");
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// taps on header rows are ignored
					if (position < headerCount) return;
					
					// The adapter row index is the list position minus the header rows above it.
					String iurl = items.get(position - headerCount).name;
					String filename = AppUtils.getFileName(iurl);
					
					File file = new File(getCacheDir(), "spr-" + filename);
					// The viewer opens only when the photo is already in the cache directory;
					// otherwise the tap does nothing.
					if (file.exists()) {
						AppUtils.viewPhoto(activity, iurl, file);
					}
				}
			});
		} else {
			// Without photos the list keeps only the header rows, and no item click listener is
			// set.
			listView.setAdapter(null);
		}
	}
}
