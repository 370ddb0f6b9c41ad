/*
 * Loads the user's profile settings and location data, then builds an editable profile form and
 * posts the edits to the server. onCreate hides the form and calls loadSettings, which starts two
 * async requests; each success callback sets its flag and calls refreshIfReady, and only once both
 * flags are set does reloadData build the form. Either failure shows a retry button that calls
 * loadSettings again. The save button checks required fields, sends the values as a URL-encoded
 * string and, on success, writes them to the local settings database in one transaction, reloads
 * AppSettings and leaves the screen.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;
import app.util.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.address.AppDatabase;
import app.ui.form.FormViews;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import com.leaf.app.iwantto.house.MyHousesActivity;
import com.leaf.appsdk.R;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;
import app.form.DateFormField;
import app.form.FormField;
import app.form.SpinnerPanel;

import java.util.Arrays;
import java.util.List;

public class EditPersonalInfoActivity extends BaseActivity {
	/**
	 * True when AppSettings.loginVia is "email"; recomputed in reloadData and used only to pick
	 * the email hint and the lock-dialog message.
	 */
	public boolean emailLogin;
	/**
	 * True when the phone number is the sign-in identity: the phone field is then locked, not
	 * required, and left out of both the request and the local update.
	 */
	public boolean phoneLogin;
	public FormField email;
	public SpinnerPanel emailVisibility;
	public FormViews addressFields;
	public FormField phone;
	public FormField homePhone;
	public FormField occupation;
	public FormField name;
	public FormField legalName;
	public FormField website;
	public FormField aboutMe;
	public DateFormField dob;
	/**
	 * Location ids are updated only by the spinner callbacks in reloadData and are sent as-is on
	 * save, so they stay at Java's default 0 until a callback fires.
	 */
	public int countryId;
	public int stateId;
	public int cityId;
	public SpinnerPanel phoneVisibility;
	// Spinner labels, index-aligned with the values sent to the server
	public String[] visibilityLabels;
	/**
	 * Server values index-aligned with visibilityLabels: a spinner position is used directly as an
	 * index here, so both arrays must keep the same order and length.
	 */
	public String[] visibilityValues;
	/**
	 * Static, so it is shared by every instance; reset in onCreate and set true only after a
	 * successful save, just before the screen closes.
	 */
	public static boolean profileSaved = false;
	/**
	 * Set by the country/state sync callback; detailsLoaded is set by the settings refresh
	 * callback.
	 */
	public boolean settingsLoaded = false;
	public boolean detailsLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Clears any true value left by an earlier instance, since the field is static.
		profileSaved = false;

		visibilityLabels = new String[]{ getString(R.string.verfied_by_system), getString(R.string.verified_by_you), getString(R.string.only_me) };
		visibilityValues = new String[]{ "friend", "everyone", "none" };

		setContentView(R.layout.edit_personal_info);
		setSideMenuEnabled(false, true);
		setTitleResource(R.string.edit_profile);
		// Stays hidden until reloadData has built every field and shows it.
		__hide(R.id.profile_edit_container);
		loadSettings();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void reloadData(){
		LinearLayout container = (LinearLayout) findViewById(R.id.profile_edit_fields);
		emailLogin = AppSettings.loginVia.equals("email");
		phoneLogin = AppSettings.loginVia.equals("phone");

		// The house set-up link is added only when the app runs under this one package name.
		if(getPackageName().equals("com.leaf.tiam")){
			TextView link = __addCenterTextView(container, getString(R.string.set_up) + " " + getString(R.string.house) + " »");
			link.setBackgroundColor(getResources().getColor(R.color.link_background));
			link.setGravity(Gravity.START);
			link.setTextColor(Color.BLACK);
			link.setTypeface(null, Typeface.BOLD);
			link.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					AppUtils.openActivity(activity, MyHousesActivity.class);
				}
			});
		}

		(email = new FormField(activity, container, getString(R.string.email_address) + " *", emailLogin ? getString(R.string.used_for_sign_in) : "", AppSettings.email)).asEmail();
		container.addView(email.createView());
		// Email is always read-only here; the lock icon's dialog is the only route to
		// ChangeContactActivity to change it.
		email.getInput().setEnabled(false);
		email.lockInput();

		email.setIcon(R.drawable.lock, new View.OnClickListener() {
			@Override
			public void onClick(View view){
				UiHelper.showConfirmDialogRes(activity, R.string.Lock_icon, emailLogin ? R.string.com_var_locked_email_for_signin : R.string.com_var_locked_email, R.string.change, R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						AppUtils.openActivity(activity, ChangeContactActivity.class);
					}
				}, null);
			}
		});

		// Maps the stored server value to its label, e.g. "everyone" is index 1, giving the
		// verified_by_you label; an unknown value becomes "" and, like an empty one, falls back to
		// the only_me label.
		String emailValue = AppSettings.emailVisibleTo;

		if(emailValue.length() > 0){
			List<String> list = Arrays.asList(visibilityValues);
			int pos = list.indexOf(emailValue);

			if(pos >= 0){
				emailValue = visibilityLabels[pos];
			}else{
				emailValue = "";
			}
		}

		if(emailValue.length() == 0){
			emailValue = getString(R.string.only_me);
		}

		emailVisibility = new SpinnerPanel(activity, container, getString(R.string.visibility_of, getString(R.string.email_address)), "", visibilityLabels, emailValue);
		container.addView(emailVisibility.buildView());

		name = new FormField(activity, container, getString(R.string.username) + " *", getString(R.string.max_32_chars), AppSettings.userName);
		container.addView(name.createView());

		aboutMe = new FormField(activity, container, getString(R.string.about_me) + " " + getString(R.string.optional), "", AppSettings.aboutMe);
		container.addView(aboutMe.createView());
		// About-me input shows between 2 and 10 lines.
		aboutMe.setLineRange(2, 10);

		legalName = new FormField(activity, container, getString(R.string.legal_name) + " *", getString(R.string.legal_name_hint), AppSettings.legalName);
		container.addView(legalName.createView());

		website = new FormField(activity, container, getString(R.string.website), "", AppSettings.websiteUrl);
		container.addView(website.createView());

		dob = new DateFormField(activity, container, getString(R.string.date_of_birth) + " " + getString(R.string.optional), "", AppSettings.dob);
		container.addView(dob.createView());

		occupation = new FormField(activity, container, getString(R.string.occupation) + " (" + getString(R.string.optional) + ")", getString(R.string.occupation_hint), AppSettings.occupation);
		container.addView(occupation.createView());

		__addDarkGrayTitleTextView(container, R.string.contact_information);

		String phoneValue = AppSettings.phoneNumber;

		// Without phone sign-in and with no stored number, the field is prefilled from the
		// device's number when one is available.
		if(!phoneLogin && phoneValue.length() == 0){
			String localPhone = AppUtils.getDevicePhoneNumber(activity);

			if(localPhone != null && localPhone.length() > 0){
				phoneValue = localPhone;
			}
		}

		(phone = new FormField(activity, container, getString(R.string.phone_number) + " *", getString(phoneLogin ? R.string.used_for_sign_in : R.string.max_15_chars), phoneValue)).asPhone();
		container.addView(phone.createView());

		if(phoneLogin){
			phone.getInput().setEnabled(false);
			phone.lockInput();

			// Unlike the email dialog, this one tells ChangeContactActivity which contact to edit
			// through the "field" extra.
			phone.setIcon(R.drawable.lock, new View.OnClickListener() {
				@Override
				public void onClick(View view){
					UiHelper.showConfirmDialogRes(activity, R.string.Lock_icon, R.string.com_var_locked_phone_for_signin, R.string.change, R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							Intent intent = new Intent(activity, ChangeContactActivity.class);
							intent.putExtra("field", "phone");
							startActivity(intent);
						}
					}, null);
				}
			});
		}

		// Same label mapping as for email, but an empty or unknown value defaults to the
		// verfied_by_system label, which is server value "friend".
		String phoneValue2 = AppSettings.phoneNumberVisibleTo;

		if(phoneValue2.length() > 0){
			List<String> list = Arrays.asList(visibilityValues);
			int pos = list.indexOf(phoneValue2);

			if(pos >= 0){
				phoneValue2 = visibilityLabels[pos];
			}else{
				phoneValue2 = "";
			}
		}

		if(phoneValue2.length() == 0){
			phoneValue2 = getString(R.string.verfied_by_system);
		}

		phoneVisibility = new SpinnerPanel(activity, container, getString(R.string.visibility_of, getString(R.string.phone_number)), "", visibilityLabels, phoneValue2);
		container.addView(phoneVisibility.buildView());

		homePhone = new FormField(activity, container, getString(R.string.second_phone_number), getString(R.string.second_phone_hint), AppSettings.homePhoneNumber);
		homePhone.asPhone();
		container.addView(homePhone.createView());

		// Button slot 1 acts as the save action for the whole form.
		setTextButton(1, getString(R.string.generate), new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// Every missing required field adds one line, so the user sees all problems in a
				// single message box instead of one at a time.
				String msg = "";

				if(name.getValue().length() == 0){
					msg += String.format(getString(R.string.com_var_input_er), getString(R.string.username)) + "\n";
				}

				if(legalName.getValue().length() == 0){
					msg += String.format(getString(R.string.com_var_input_er), getString(R.string.legal_name)) + "\n";
				}

				if(!phoneLogin && phone.getValue().length() == 0){
					msg += String.format(getString(R.string.com_var_input_er), getString(R.string.phone_number)) + "\n";
				}

				Spinner country = (Spinner) findViewById(R.id.ContactFormCountrySpinner);

				// A Spinner reports position -1 when nothing is selected, which counts as a
				// missing country.
				if(country.getSelectedItemPosition() == -1){
					msg += String.format(getString(R.string.com_var_input_er), getString(R.string.country)) + "\n";
				}

				if(msg.length() > 0){
					UiHelper.showMessageBox(activity, getString(R.string.error), msg, null);

					return;
				}

				__showLoadingIndicator(false);

				// The address part is built first and appended after the main fields on the later
				// line, which is why each address key starts with "&".
				String data = "";
				data += "&address1=" + app.util.AppUtils.urlEncode(addressFields.address1Row.getValue());
				data += "&address2=" + app.util.AppUtils.urlEncode(addressFields.address2Row.getValue());
				data += "&postcode=" + app.util.AppUtils.urlEncode(addressFields.postcodeRow.getValue());
				data += "&id_city=" + cityId;
				data += "&id_state=" + stateId;
				data += "&id_country=" + countryId;

				// An empty date of birth is sent and stored locally as "0000-00-00".
				String sqlDate = "0000-00-00";
				if(dob.getValue().length() != 0){
					sqlDate = dob.getValue();
				}

				// The spinner positions index visibilityValues, e.g. position 2 sends "none"; "ic"
				// is always sent empty, and the email address itself is not sent.
				data = "name=" + app.util.AppUtils.urlEncode(name.getValue()) + (!phoneLogin ? ("&phone=" + app.util.AppUtils.urlEncode(phone.getValue())) : "") + "&homephone=" + app.util.AppUtils.urlEncode(homePhone.getValue()) + "&dob=" + sqlDate + "&ic=" + "&occupation=" + app.util.AppUtils.urlEncode(occupation.getValue()) + "&legalname=" + app.util.AppUtils.urlEncode(legalName.getValue()) + "&website_url=" + app.util.AppUtils.urlEncode(website.getValue()) + "&about_me=" + app.util.AppUtils.urlEncode(aboutMe.getValue()) + "&email_visible_to=" + app.util.AppUtils.urlEncode(visibilityValues[emailVisibility.getSpinner().getSelectedItemPosition()]) + "&phonenumber_visible_to=" + app.util.AppUtils.urlEncode(visibilityValues[phoneVisibility.getSpinner().getSelectedItemPosition()]) + data;

				// A final copy is needed so the anonymous listener below can capture the date.
				final String finalSqlDate = sqlDate;

				SyncApi.requestAsync(activity, "user/save-personal-info.php", data, new SyncApi.ResponseListener(){
					@Override
					public void onResponse(SyncApi.ApiResponse response){
						// Returns early when the activity reference is null, so no UI work is done
						// for that response.
						if(activity == null){
							return;
						}

						__hideLoadingIndicator();

						if(response.isSuccess()){
							BaseDatabase dbh = AppDatabase.getInstance(activity);
							try{
								// All settings are written in one transaction:
								// markTransactionSuccessful is reached only if no update throws,
								// and endTransaction runs in every case through finally.
								dbh.beginWrite();

								if(!phoneLogin){
									AppDatabase.updateSettingWithFlag(activity, "phonenumber", phone.getValue(), false);
								}

								AppDatabase.updateSettingWithFlag(activity, "home_phonenumber", homePhone.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "occupation", occupation.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "name", name.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "legalname", legalName.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "website_url", website.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "about_me", aboutMe.getValue(), false);

								AppDatabase.updateSettingWithFlag(activity, "address1", addressFields.address1Row.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "address2", addressFields.address2Row.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "postcode", addressFields.postcodeRow.getValue(), false);
								AppDatabase.updateSettingWithFlag(activity, "id_city", "" + cityId, false);
								AppDatabase.updateSettingWithFlag(activity, "id_state", "" + stateId, false);
								AppDatabase.updateSettingWithFlag(activity, "id_country", "" + countryId, false);
								AppDatabase.updateSettingWithFlag(activity, "dob", finalSqlDate, false);

								dbh.markTransactionSuccessful();
							}catch(Exception e){
								e.printStackTrace();
							}finally{
								dbh.endTransaction();
							}

							// Forced reload so the AppSettings statics read by other screens
							// reflect the values just stored.
							AppSettings.initVariablesForced(activity, true);

							app.util.AppUtils.showToastFromResource(activity, R.string.profile_updated);

							// The flag is set before leaving so it is already true when the screen
							// closes.
							profileSaved = true;
							onBackPressed();
						}else if(response.hasStatus(-2)){
							UiHelper.showMessageBoxRes(activity, R.string.error, R.string.invalid_token, null);
						}else if(response.hasStatus(-1)){
							UiHelper.showMessageBoxRes(activity, R.string.error, R.string.we_are_working_to_serve_you, null);
						}else{
							response.showErrorDialog(activity);
						}
					}
				});
			}
		});

		// Created after the save listener is registered; the listener reads addressFields only
		// when clicked, by which time this line has run.
		addressFields = new FormViews(activity);
		addressFields.address1Row.getInput().setText(AppSettings.address1);
		addressFields.address2Row.getInput().setText(AppSettings.address2);
		addressFields.postcodeRow.getInput().setText(AppSettings.postcode);

		// The callbacks keep the chosen ids in the fields that the save request and the local
		// update read.
		ContactDialogs.setupLocationSpinners(activity, addressFields.countrySpinner, false, addressFields.stateSpinner, addressFields.citySpinner, new ContactDialogs.LocationSelectListener() {
			@Override
			public void onCountryChanged(int newId){
				countryId = newId;
			}

			@Override
			public void onStateChanged(int newId){
				stateId = newId;
			}

			@Override
			public void onCityChanged(int newId){
				cityId = newId;
			}
		});
		__show(R.id.profile_edit_container);
	}

	/**
	 * Called from both load callbacks, so whichever request finishes second triggers the build;
	 * until then the loading indicator stays up.
	 */
	public final void refreshIfReady(){
		if(settingsLoaded && detailsLoaded){
			__hideLoadingIndicator();
			__hideCenterButton();
			reloadData();
		} else {
			__showLoadingIndicator(true);
		}
	}

	/**
	 * Starts only the requests that have not succeeded yet, so a retry reruns just the failed
	 * ones; a success already recorded is not fetched again.
	 */
	public final void loadSettings(){
		if(!detailsLoaded){
			__showLoadingIndicator(true);
			SyncApi.refreshSettingsAsync(activity, new Runnable() {
				@Override
				public void run(){
					detailsLoaded = true;
					refreshIfReady();
				}
			}, new Runnable() {
				@Override
				public void run(){
					showRetryCenterButton();
				}
			});
		}

		if (!settingsLoaded){
			__showLoadingIndicator(true);
			// Syncs states for the country currently in AppSettings, which the location spinners
			// need.
			SyncApi.syncCountryStates(activity, AppSettings.countryId, true,
					new Runnable() {
						@Override
						public void run() {
							settingsLoaded = true;
							refreshIfReady();
						}
					},
					new Runnable() {
						@Override
						public void run() {
							showRetryCenterButton();
						}
					});
		}
	}

	/**
	 * Shared failure handler for both requests: it replaces the loading indicator with a center
	 * button whose tap calls loadSettings again.
	 */
	public final void showRetryCenterButton(){
		__hideLoadingIndicator();
		__showCenterButton(new Runnable() {
			@Override
			public void run(){
				loadSettings();
			}
		});
	}

	@Override
	public void onBackPressed(){
		// When handleBackPressed returns false the press stops here and the activity stays open.
		if(!handleBackPressed()){
			return;
		}

		super.onBackPressed();
	}
}
