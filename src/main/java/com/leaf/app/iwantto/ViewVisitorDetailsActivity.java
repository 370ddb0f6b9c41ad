/*
 * Shows one visitor record that arrives as JSON in the intent extra "json". onCreate parses it
 * into the shared details field and saves any embedded intercom or phone-call user to AppDatabase.
 * It then finishes if nothing was parsed, or schedules a reload. reloadData builds the screen from
 * details: up to three tappable photos, the title, a multi-line summary with bold labels, and
 * optional rows and buttons for the guardhouse call, a custom web link, the caller and the guest
 * list. Each click listener reads details when it is tapped.
 */
package com.leaf.app.iwantto;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.Visit;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.util.UiHelper;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.leaf.appsdk.StringRes.*;
import static com.leaf.appsdk.ViewIds.*;
import static com.leaf.appsdk.ViewResIds.*;

public class ViewVisitorDetailsActivity extends BaseActivity
{
	/**
	 * Assigned only in onCreate; if it stays null the activity finishes. reloadData calls length()
	 * on most of its string fields without null checks, so it relies on those being non-null.
	 */
	public Visit details;

	@Override
	public void reloadData()
	{
		// When all three photo URLs are empty, the whole photo row is hidden and none of the three
		// image views is set up.
		if(details.facePhoto.length() == 0 && details.numplatePhoto.length() == 0 && details.icPhoto.length() == 0)
			findViewById(LayoutPhotos).setVisibility(View.GONE);
		else
		{
			// Counts the photos actually shown; it becomes the row's weight sum below.
			int numPhotos = 0;

			MyImageView imageView1 = findViewById(Image3);
			if(details.facePhoto.length() > 0)
			{
				numPhotos++;
				imageView1.setUrlWhenMeasured(details.facePhoto, 0, "vis-");
				imageView1.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
				{
					// Builds the cache file name with the same "vis-" prefix that
					// setUrlWhenMeasured is given just above; keep the two prefixes in step.
					File file = new File(getCacheDir(), "vis-" + AppUtils.getFileName(details.facePhoto));
					AppUtils.viewPhoto(activity, details.facePhoto, file);
				}});
			}
			else
				imageView1.setVisibility(View.GONE);

			MyImageView imageView2 = findViewById(Image7);
			if(details.numplatePhoto.length() > 0)
			{
				numPhotos++;
				imageView2.setUrlWhenMeasured(details.numplatePhoto, 0, "vis-");
				imageView2.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
				{
					File file = new File(getCacheDir(), "vis-" + AppUtils.getFileName(details.numplatePhoto));
					AppUtils.viewPhoto(activity, details.numplatePhoto, file);
				}});
			}
			else
				imageView2.setVisibility(View.GONE);

			MyImageView imageView3 = findViewById(Image4);
			if(details.icPhoto.length() > 0)
			{
				numPhotos++;
				imageView3.setUrlWhenMeasured(details.icPhoto, 0, "vis-");
				imageView3.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
				{
					File file = new File(getCacheDir(), "vis-" + AppUtils.getFileName(details.icPhoto));
					AppUtils.viewPhoto(activity, details.icPhoto, file);
				}});
			}
			else
				imageView3.setVisibility(View.GONE);

			// Share the row evenly between the photos that are shown
			LinearLayout photosLinearLayout = (LinearLayout)findViewById(LayoutPhotos);
			// Example: face and IC photos present, number plate empty, gives numPhotos 2, and the
			// number plate view is GONE.
			photosLinearLayout.setWeightSum(numPhotos);
		}

		// Title is "house, group" when visitHouse is non-empty, otherwise just the group name.
		setTitleText((details.visitHouse.length() > 0 ? (details.visitHouse + ", ") : "") + details.groupName);

		String s = getString(VisitingUnit, "") + "\n";
		s += (details.visitHouse.length() > 0 ? (details.visitHouse + "\n") : "") + details.groupName + "\n\n";
		// hasInOutTime 0 shows a single entry time; any other value shows time in, an optional
		// time reached, and time out.
		if(details.hasInOutTime == 0)
		{
			s += getString(EntryTime) + "\n" + details.entryDate;
			if(details.inGuardhouseName.length() > 0)
				s += "\n@ " + details.inGuardhouseName;
		}
		else
		{
			s += getString(TimeIn) + "\n" + details.entryDate;
			if(details.inGuardhouseName.length() > 0)
				s += "\n@ " + details.inGuardhouseName;
			// Reach date may be null or empty; the verifier line is only added inside this block,
			// so it never shows without a reach date.
			if(details.reachDate != null && details.reachDate.length() > 0)
			{
				s += "\n\n" + getString(TimeReached) + "\n" + details.reachDate;
				if(details.verifiedByName != null && details.verifiedByName.length() > 0)
					s += "\n" + String.format(getString(VerifiedBy), details.verifiedByName);
			}
			s += "\n\n" + getString(TimeOut) + "\n" + details.leftDate;
			if(details.outGuardhouseName.length() > 0)
				s += "\n@ " + details.outGuardhouseName;
		}
		s += "\n\n" + getString(VisitorType) + "\n";
		// A positive typeRes selects a string resource; otherwise the raw visitorType text is
		// shown, capitalized either way.
		s += AppUtils.capitalize(details.typeRes > 0 ? getString(details.typeRes) : details.visitorType);
		if(details.manualButtonTypeName.length() > 0)
			s += "\n" + details.manualButtonTypeName;
		if(details.visitorSubtype.length() > 0)
		{
			if(details.visitorSubtypeTitle != null && details.visitorSubtypeTitle.length() > 0)
				s += "\n\n" + details.visitorSubtypeTitle;
			s += "\n" + details.visitorSubtype;
		}
		// Visits of type "manual" get the manual-entry label instead of the visitor-name label.
		s += "\n\n" + getString(details.visitorType.equals("manual") ? ManualEntryName : VisitorName);
		s += "\n" + details.visitorName;
		if(details.visitorIc.length() > 0)
			s += "\n\n" + getString(IcNumber) + "\n" + details.visitorIc;
		if(details.visitorVehicleNo.length() > 0)
			s += "\n\n" + getString(VehicleNumber) + "\n" + details.visitorVehicleNo;
		if(details.visitorCompany.length() > 0)
			s += "\n\n" + getString(Company) + "\n" + details.visitorCompany;
		if(details.visitorRemark.length() > 0)
			s += "\n\n" + getString(Remark) + "\n" + details.visitorRemark;

		TextView textView = (TextView)findViewById(TextTop);
		textView.setText(s);
		// Bold spans are applied after setText, one per label as written into s, including its
		// trailing newline. Labels this visit did not write, such as TimeIn on a single-entry
		// visit, are still passed.
		UiHelper.setBoldSpan(textView, getString(VisitingUnit, ""));
		UiHelper.setBoldSpan(textView, getString(EntryTime) + "\n");
		UiHelper.setBoldSpan(textView, getString(TimeIn) + "\n");
		UiHelper.setBoldSpan(textView, getString(TimeOut) + "\n");
		UiHelper.setBoldSpan(textView, getString(TimeReached) + "\n");
		UiHelper.setBoldSpan(textView, getString(VisitorName) + "\n");
		UiHelper.setBoldSpan(textView, getString(VisitorType) + "\n");
		UiHelper.setBoldSpan(textView, getString(IcNumber) + "\n");
		UiHelper.setBoldSpan(textView, getString(VehicleNumber) + "\n");
		UiHelper.setBoldSpan(textView, getString(Company) + "\n");
		UiHelper.setBoldSpan(textView, getString(ManualEntryName) + "\n");
		UiHelper.setBoldSpan(textView, getString(Remark) + "\n");
		if(details.visitorSubtypeTitle != null && details.visitorSubtypeTitle.length() > 0)
			UiHelper.setBoldSpan(textView, details.visitorSubtypeTitle + "\n");

		// Only the value 1 shows the guardhouse call text; it names the entry guardhouse and opens
		// the guards dialog for the visit's group and entry guard.
		if(details.canCallGuard == 1)
		{
			__show(TextGoToGender);
			__setText(TextGoToGender, getString(CallGuardhouse, details.inGuardhouseName));
			findViewById(TextGoToGender).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				ContactDialogs.showGuardsDialogFull(activity, details.groupId, 0, details.inGuardId);
			}});
		}
		else
			__hide(TextGoToGender);

		// The custom link appears only when both title and URL are non-empty; the URL goes through
		// prepareUrl at tap time, not when the screen is built.
		if(details.customButtonTitle != null && details.customButtonTitle.length() > 0 && details.customButtonUrl != null && details.customButtonUrl.length() > 0)
		{
			__show(TextLeft);
			findViewById(TextLeft).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				String text = AppUtils.prepareUrl(activity, details.customButtonUrl);
				AppUtils.openWebView(activity, text, true, null);
			}});
		}
		else
			__hide(TextLeft);

		// These two views are hidden on every reload.
		__hide(ButtonPickUser);
		__hide(TextDate);
		ViewGroup viewGroup = findViewById(LayoutRacing);
		// An intercom call takes precedence. The phone-call user is shown only when idCall is not
		// positive, and the row is hidden when neither id is positive.
		if(details.idCall > 0)
		{
			viewGroup.setVisibility(View.VISIBLE);
			((MyImageView)viewGroup.findViewById(ImageUser12)).setupProfilePhoto(details.intercomIdUser);
			// For the signed-in user the row shows "You" and hides both action buttons; other
			// users get their stored display name and the buttons.
			if(details.intercomIdUser == AppSettings.userId)
			{
				__setText(viewGroup, TextUserName, getString(You));
				__hide(viewGroup, ButtonImage);
				__hide(viewGroup, ButtonImage2);
			}
			else
			{
				__setText(viewGroup, TextUserName, AppDatabase.getUserDisplayName(activity, details.intercomIdUser));
				__show(viewGroup, ButtonImage);
				__show(viewGroup, ButtonImage2);
			}
			__setText(viewGroup, TextUser14, getString(IntercomCall));
			viewGroup.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				ContactDialogs.showUserActionsSimple(activity, details.intercomIdUser, false);
			}});
		}
		else
		{
			if(details.phoneCallId <= 0)
				viewGroup.setVisibility(View.GONE);
			else
			{
				viewGroup.setVisibility(View.VISIBLE);
				((MyImageView)viewGroup.findViewById(ImageUser12)).setupProfilePhoto(details.phoneCallUserId);
				if(details.phoneCallUserId == AppSettings.userId)
				{
					__setText(viewGroup, TextUserName, getString(You));
					__hide(viewGroup, ButtonImage);
					__hide(viewGroup, ButtonImage2);
				}
				else
				{
					__setText(viewGroup, TextUserName, AppDatabase.getUserDisplayName(activity, details.phoneCallUserId));
					__show(viewGroup, ButtonImage);
					__show(viewGroup, ButtonImage2);
				}
				__setText(viewGroup, TextUser14, getString(PhoneCall));
				viewGroup.setOnClickListener(new View.OnClickListener(){public void onClick(View v)
				{
					ContactDialogs.showUserActionsSimple(activity, details.phoneCallUserId, false);
				}});
			}
		}

		if(details.guestlistId > 0)
		{
			findViewById(ButtonRegister).setVisibility(View.VISIBLE);
			findViewById(ButtonRegister).setOnClickListener(new View.OnClickListener(){public void onClick(View v)
			{
				// Opens the guest list as "delivery" when guestlistIsDelivery is 1, otherwise as
				// "guest".
				AppUtils.openGuestList(activity, details.guestlistId, false, 0, 0, details.guestlistIsDelivery == 1 ? "delivery" : "guest");
			}});
		}
		else
			findViewById(ButtonRegister).setVisibility(View.GONE);

		// Revealed only after reloadData has filled the screen; onCreate makes it invisible first.
		findViewById(TextWhite).setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(Layout87);
		setSideMenuEnabled(false, true);
		setHeader(getString(VisitorDetails), "");
		findViewById(TextWhite).setVisibility(View.INVISIBLE);

		String json = getIntent().getStringExtra("json");
		if(json != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				// Any missing or wrongly typed field that makes this parse throw leaves details
				// null.
				details = Visit.fromJson(jsonObject);
				// Store the users embedded in the visit so their names can be shown
				JSONObject intercomUser = AppUtils.getFirstJsonObject(jsonObject, "intercom_user");
				// Each embedded user is wrapped in a one-element array for saveUsers, so
				// getUserDisplayName can find it later in reloadData.
				if(intercomUser != null)
				{
					JSONArray array = new JSONArray();
					array.put(intercomUser);
					AppDatabase.saveUsers(activity, array);
				}
				JSONObject phoneCallUser = AppUtils.getFirstJsonObject(jsonObject, "phone_call_user");
				if(phoneCallUser != null)
				{
					JSONArray array = new JSONArray();
					array.put(phoneCallUser);
					AppDatabase.saveUsers(activity, array);
				}
			}
			catch(JSONException e)
			{
				// Parse errors are only printed. If the throw came before details was assigned,
				// the null check below finishes the activity.
				e.printStackTrace();
			}
		}
		// A missing extra also leaves details null and closes the screen.
		if(details == null)
			finish();
		else
			scheduleReload();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// If handleBackPressed returns false, the method returns and the default back handling is
		// skipped.
		do{if(!handleBackPressed())return;}while(false);

		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
