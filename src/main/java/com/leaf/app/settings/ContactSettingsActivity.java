/*
 * Builds a settings screen with two checkbox rows, one for automatically adding contacts and one
 * for automatically accepting them, each starting checked only when its stored setting equals "1".
 * Toggling a row passes a prompt context, the new state and two callbacks to SyncApi. On
 * confirmation the stored setting is written as "1" or "0". On refusal the box is flipped back,
 * with a tag set so the listener skips that revert.
 */
package com.leaf.app.settings;

import app.address.AppDatabase;
import app.form.CheckBoxRow;
import app.model.BaseActivity;
import app.net.SyncApi;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

public class ContactSettingsActivity extends BaseActivity {

	@Override
	public void reloadData() {

		LinearLayout layout = (LinearLayout) findViewById(ViewIds.settings_container);

		// add contact setting

		OnCheckedChangeListener listener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton button, final boolean checked) {

				// a tag marks a programmatic revert, which must not trigger another request
				if (button.getTag() != null) {
					// Clearing the tag means only the single revert-driven change is skipped, so
					// the user's next toggle sends a request again.
					button.setTag(null);
					return;
				}

				Runnable onConfirmed = new Runnable() {
					@Override
					public void run() {
						// Writes "1" for checked and "0" for unchecked, the same encoding the
						// row's initial state is compared against when it is built.
						AppDatabase.updateSetting(getAddContactHolder(ContactSettingsActivity.this), "auto_add_contact", checked ? "1" : "0");
					}
				};

				Runnable onRefused = new Runnable() {
					@Override
					public void run() {
						// The tag must be set before setChecked, because setChecked calls this
						// listener right away when the state changes.
						button.setTag("reset");
						button.setChecked(!checked);
					}
				};

				SyncApi.setAutoAddContact(getAddContactPrompt(ContactSettingsActivity.this), checked, onConfirmed, onRefused);
			}
		};

		// Any stored value other than "1" starts the box unchecked.
		CheckBoxRow row = new CheckBoxRow(activity, layout, getString(StringRes.auto_add_contact_title), getString(StringRes.auto_add_contact_summary), AppDatabase.getSettingValue(activity, "auto_add_contact").equals("1"), listener);
		layout.addView(row.inflate());

		// accept contact setting

		OnCheckedChangeListener listener2 = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton button, final boolean checked) {

				// a tag marks a programmatic revert, which must not trigger another request
				if (button.getTag() != null) {
					button.setTag(null);
					return;
				}

				Runnable onConfirmed = new Runnable() {
					@Override
					public void run() {
						AppDatabase.updateSetting(getAcceptContactHolder(ContactSettingsActivity.this), "auto_accept_contact", checked ? "1" : "0");
					}
				};

				Runnable onRefused = new Runnable() {
					@Override
					public void run() {
						button.setTag("reset");
						button.setChecked(!checked);
					}
				};

				SyncApi.setAutoAcceptContact(getAcceptContactPrompt(ContactSettingsActivity.this), checked, onConfirmed, onRefused);
			}
		};

		CheckBoxRow row2 = new CheckBoxRow(activity, layout, getString(StringRes.auto_accept_contact_title), getString(StringRes.auto_accept_contact_summary),
				AppDatabase.getSettingValue(activity, "auto_accept_contact").equals("1"), listener2);

		layout.addView(row2.inflate());
	}

	/**
	 * All four helpers return the same activity field and differ only in which callback uses them.
	 */
	public static BaseActivity getAddContactHolder(ContactSettingsActivity activityObject) {
		return activityObject.activity;
	}

	public static BaseActivity getAddContactPrompt(ContactSettingsActivity activityObject) {
		return activityObject.activity;
	}

	public static BaseActivity getAcceptContactHolder(ContactSettingsActivity activityObject) {
		return activityObject.activity;
	}

	public static BaseActivity getAcceptContactPrompt(ContactSettingsActivity activityObject) {
		return activityObject.activity;
	}

	@Override
	public void onBackPressed() {
		// When handleBackPressed returns false, the default back handling is skipped.
		if (!handleBackPressed())
			return;
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewResIds.activity_contact_settings);
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.contact_settings_title);
		scheduleReload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
