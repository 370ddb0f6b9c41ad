/*
 * Builds the settings screen as a vertical list of rows, and which rows appear depends on
 * AppSettings flags, stored database settings, shared preferences, SDK mode, debug mode and the
 * package name. reloadData collects SettingsItem objects in display order, and each item's
 * createView turns itself into a row inside the layout with id layout. A row's click behaviour is
 * chosen by its ItemType: open an activity, flip a checkbox and notify a ToggleListener, or run a
 * Runnable. The volunteer toggle asks for confirmation, then calls setVolunteerStatus, which sends
 * the choice to the server and either stores the result in the database and AppSettings or reverts
 * the checkbox.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.address.AppDatabase;
import app.home.SyncActivity;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import com.leaf.app.AboutUsActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.contacts.FriendsActivity;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_main);
        setSideMenuEnabled(false, true);

        showTitle(getString(R.string.Settings));

        // The rows are not built here; reloadData fills the layout.
        scheduleReload();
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
	public void onBackPressed()
	{
        // Default back handling runs only when handleBackPressed returns true; a false result
        // returns before super.onBackPressed.
        if (!handleBackPressed())
            return;

		super.onBackPressed();
	}

    /**
     * Chooses both how a row is drawn and what a tap does. Subtitle rows are plain section headers
     * with no click handling. Activity, Toggle and Runnable rows open activityClass, flip the
     * checkbox, or run action.
     */
    public enum ItemType{
        Activity,
        Subtitle,
        Toggle,
        Runnable,
    }
    /**
     * Called after the row listener has already flipped the checkbox, so isChecked is the new
     * state and not the old one.
     */
    public interface ToggleListener{
        void onToggle(CheckBox checkBox, boolean isChecked);
    }
    /**
     * An inner class so createView can reach the activity's findViewById, context and getString.
     * Each constructor fixes the type, and fields that belong to other types keep their defaults
     * (null or false).
     */
    public class SettingsItem{
        public SettingsItem(String title){
            this.title = title;
            this.type = ItemType.Subtitle;
        }
        public SettingsItem(String title, Class activityClass){
            this.title = title;
            this.activityClass = activityClass;
            this.type = ItemType.Activity;
        }
        public SettingsItem(String title, Runnable action){
            this.title = title;
            this.action = action;
            this.type = ItemType.Runnable;
        }
        /**
         * toggled only sets the checkbox's starting state when the view is created. Later taps
         * change the checkbox but do not update this field.
         */
        public SettingsItem(String title, ToggleListener toggleListener, boolean toggled){
            this.title = title;
            this.toggleListener = toggleListener;
            this.toggled = toggled;
            this.type = ItemType.Toggle;
        }

        public String title;
        public ItemType type;
        public Runnable action;
        public Class activityClass;
        public ToggleListener toggleListener;
        public boolean toggled;

        /**
         * Each call looks the layout up again and passes it to the row helper. The returned view
         * may already be attached to it, which is why reloadData checks getParent before adding.
         * Header rows return early, so they never get a click listener.
         */
        public View createView(){
            final LinearLayout layout = (LinearLayout )findViewById(R.id.layout);
            if(type == ItemType.Subtitle)
                return __addDarkGrayTitleTextView(layout, title);
            final ImageViewHolder holder = new ImageViewHolder(context, layout);
            holder.setTitle(title);
            holder.setTitleVisible(true);
            if(type == ItemType.Toggle){
                // Keeps the left, top and bottom padding of the title and sets only a 10dp right
                // padding, leaving room beside the visible checkbox.
                holder.views.title.setPadding(holder.views.title.getPaddingLeft(), holder.views.title.getPaddingTop(), UiHelper.dpToPx(context, 10), holder.views.title.getPaddingBottom());
                CheckBox checkBox = holder.views.checkBox;
                checkBox.setVisibility(View.VISIBLE);
                // The checkbox itself ignores taps, so every toggle goes through the row listener
                // below. That listener flips the checkbox and then notifies toggleListener,
                // keeping one path.
                checkBox.setClickable(false);
                if(toggled)
                    checkBox.setChecked(true);
            }
            holder.setRowClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    if(getType(SettingsItem.this) == ItemType.Activity)
                        AppUtils.openActivity(context, getActivityClass(SettingsItem.this));
                    else if(getType(SettingsItem.this) == ItemType.Toggle) {
                        CheckBox checkBox = holder.views.checkBox;
                        checkBox.setChecked(!checkBox.isChecked());
                        // With no listener the checkbox still flips visually, but nothing is
                        // saved.
                        if(getToggleListener(SettingsItem.this) != null)
                            getToggleListener(SettingsItem.this).onToggle(checkBox, checkBox.isChecked());
                    }
                    else if(getType(SettingsItem.this) == ItemType.Runnable)
                        getAction(SettingsItem.this).run();
                }
            });
            // The personal-info row is recognised by comparing its localized title, so it depends
            // on this string staying unique. The label is userName, plus " / " and legalName when
            // legalName is not blank. For example, a legalName of "  " trims to length 0, so only
            // userName is shown.
            if(title.equals(getString(R.string.personal_info))) {
                holder.setLabels(AppSettings.userName + (AppSettings.legalName.trim().length() > 0 ? " / " + AppSettings.legalName :""), getString(R.string.personal_info), null);
                // In that package the profile thumbnail is not set up here; reloadData adds a
                // separate header row with the photo instead.
                if(!context.getPackageName().equals("com.leaf.ewcommunity")) {
                    holder.getThumbView().setupProfilePhoto(AppSettings.userId);
                    holder.getThumbView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openActivity(context, PhotoSettingsActivity.class);
                        }
                    });
                }
                // The flag comes from a string resource. When it is "0", the full-size view shows
                // a placeholder image labelled "view photo", and tapping it opens the user's
                // photo.
                if (getString(R.string.profile_photo_flag).equals("0")) {
                    holder.getFullView().setupResourcePhoto(R.drawable.placeholder_profile);
                    holder.setDescription(R.string.view_photo);

                    // With 7dp of padding, the image gets 7dp on the left and right, 14dp on top
                    // and 0 on the bottom. An alpha of 150 out of 255 dims the placeholder.
                    final int padding = UiHelper.dpToPx(context, 7);
                    holder.getFullView().setPadding(padding, padding + padding, padding, 0);
                    holder.getFullView().setImageAlpha(150);
                    holder.getFullView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.viewUserPhoto(context, AppSettings.userId);
                        }
                    });
                }
            }
            // The web-update row is only added when a newer web version is known, and this marks
            // it with the highlight style.
            if(title.equals(getString(R.string.web_update)))
                holder.setHighlight(true);



            return holder.getRootView();
        }

        public static ItemType getType(SettingsItem item){
            return item.type;
        }
        public static Runnable getAction(SettingsItem item){
            return item.action;
        }
        public static Class getActivityClass(SettingsItem item){
            return item.activityClass;
        }
        public static ToggleListener getToggleListener(SettingsItem item){
            return item.toggleListener;
        }
    }


    /**
     * volunteer is sent as 1 or 0 to the server endpoint. A successful response stores "1" in the
     * rcv_nearby_event setting and AppSettings. A response with status 2 stores "0". Any other
     * response shows the server's error and puts the checkbox back to its state before the tap.
     */
    public final void setVolunteerStatus(final int volunteer, final CheckBox checkBox){
        __showLoadingIndicator(false);
        final String params = "volunteer=" + volunteer;
        SyncApi.requestAsync(context, "groups/volunteer-nearby.php", params, new SyncApi.ResponseListener() {
                @Override
                public void onResponse(SyncApi.ApiResponse response){
                    // The response arrives asynchronously. When context is null by then, the
                    // callback does nothing, including hiding the loading indicator.
                    if(context == null)
                        return;

                    __hideLoadingIndicator();
                    if(response.isSuccess()){
                        AppDatabase.updateSetting(context, "rcv_nearby_event", "1");
                        AppSettings.rcvNearbyEvent = 1;
                    }else if(response.hasStatus(2)){
                        AppDatabase.updateSetting(context, "rcv_nearby_event", "0");
                        AppSettings.rcvNearbyEvent = 0;
                    }else{
                        response.showToastError(context);
                        checkBox.setChecked(!checkBox.isChecked()); //reverse check state on error
                    }
                }
            }
        );
    }

    @Override
    public void reloadData(){
        ArrayList<SettingsItem> itemList = new ArrayList<>();

        itemList.add(new SettingsItem(getString(R.string.section_account)));
        itemList.add(new SettingsItem(getString(R.string.personal_info), EditPersonalInfoActivity.class));
        // facePhotoMd5 being empty or "0" is treated as "no face photo yet". In that case the row
        // reads as an upload prompt; otherwise it reads "change face photo". Both versions open
        // the same screen.
        if(AppSettings.showUploadFacePhoto == 1) {
            String facePhotoMd5 = AppDatabase.getInstance(context).queryFirstString("SELECT face_photo_md5 FROM users WHERE userid = " + AppSettings.userId);
            final boolean showWarning = facePhotoMd5.length() == 0 || facePhotoMd5.equals("0");
            itemList.add(new SettingsItem(showWarning ? getString(R.string.upload_format, getString(R.string.face_photo)) : getString(R.string.change) + " " + getString(R.string.face_photo), new Runnable(){
                public void run(){
                    Intent intent = new Intent(context, PhotoSettingsActivity.class);
                    // REORDER_TO_FRONT brings an existing PhotoSettingsActivity in the task
                    // forward instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("singlemode", "facephoto");
                    context.startActivity(intent);
                }
            }));
        }
        // SDK mode hides account-management rows: change password, permissions and notifications,
        // along with contact settings, web update, help and debug.
        if(!LeafAppSDKManager.getIsSdkMode())
            itemList.add(new SettingsItem(getString(R.string.change_password), ChangePasswordActivity.class));
        if(!LeafAppSDKManager.getIsSdkMode())
            itemList.add(new SettingsItem(getString(R.string.permissions), PermissionSettingsActivity.class));
        if(!LeafAppSDKManager.getIsSdkMode())
                itemList.add(new SettingsItem(getString(R.string.notifications), NotificationSettingsActivity.class));
        // The preference defaults to true, so the box starts checked until the user turns it off.
        // apply() writes the new state without waiting for the write to finish.
        itemList.add(new SettingsItem(getString(R.string.qrcode_full_brightness), new ToggleListener(){
            public void onToggle(CheckBox checkBox, boolean isChecked){
                AppUtils.getPreferences(context).edit().putBoolean("show_qrcode_auto_full_brightness", isChecked).apply();
            }
        }, AppUtils.getPreferences(context).getBoolean("show_qrcode_auto_full_brightness", true)));
        if(AppSettings.enableEmergency == 1){
            // The checkbox is already flipped when the dialog opens. Confirming sends the new
            // state to the server. Cancelling sets it back to !isChecked, the state before the
            // tap. Its starting state comes from AppSettings.rcvNearbyEvent.
            itemList.add(new SettingsItem(getString(R.string.volunteer_nearby), new ToggleListener(){
                public void onToggle(final CheckBox checkBox, final boolean isChecked){
                    UiHelper.showConfirmDialog(
                        context,
                        getString(R.string.volunteer_dialog_title),
                        getString(isChecked ? R.string.volunteer_enable_message : R.string.volunteer_disable_message),
                        getString(R.string.confirm),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                setVolunteerStatus(isChecked ? 1 : 0, checkBox);
                            }
                        },
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                checkBox.setChecked(!isChecked);
                            }
                        }
                    );
                }
            }, AppSettings.rcvNearbyEvent == 1));
        }
        itemList.add(new SettingsItem(getString(R.string.section_contacts)));
        if(!LeafAppSDKManager.getIsSdkMode())
            itemList.add(new SettingsItem(getString(R.string.contact_settings), ContactSettingsActivity.class));
        if(AppSettings.enableVerificationCode == 1)
            itemList.add(new SettingsItem(getString(R.string.verification_code), EnterVerificationCodeActivity.class));
        // With emergency enabled, panic contacts are shown. With emergency off but receiving on,
        // the events row appears only if emergency_histories has at least one row. parseIntOrZero
        // turns an unparsable count into 0, which hides the row.
        if(AppSettings.enableEmergency == 1)
            itemList.add(new SettingsItem(getString(R.string.panic_contacts), PanicContactPickerActivity.class));
        else if(AppSettings.enableEmergency == 0 && AppSettings.enableEmergencyReceive == 1){
            AppDatabase db = AppDatabase.getInstance(context);
            int numerEmergencyReceiveCount = AppUtils.parseIntOrZero(db.queryFirstString("SELECT COUNT(*) as cnt FROM emergency_histories"));
            if(numerEmergencyReceiveCount > 0)
                itemList.add(new SettingsItem(getString(R.string.emergency_events), EventListActivity.class));
        }

        String addFriendShowFacebookTab = AppDatabase.getSettingValue(context, "add_friend_show_facebook_tab");
        String addFriendShowSearchTab = AppDatabase.getSettingValue(context, "add_friend_show_search_tab");
        String addFriendShowInviteTab = AppDatabase.getSettingValue(context, "add_friend_show_invite_tab");
        // The add-friends row is hidden only when all three tab settings are "0". For example,
        // "0", "1", "0" still shows it.
        if(!(addFriendShowFacebookTab.equals("0") && addFriendShowSearchTab.equals("0") && addFriendShowInviteTab.equals("0")))
            itemList.add(new SettingsItem(getString(R.string.add_friends), FriendsActivity.class));

        itemList.add(new SettingsItem(getString(R.string.group_privacy), GroupPrivacyActivity.class));

        // Only the exact value "1" shows this row; any other stored value hides it.
        String showAddNewResident = AppDatabase.getSettingValue(context, "settings_show_add_new_resident");
        if(showAddNewResident.equals("1"))
            itemList.add(new SettingsItem(getString(R.string.add_new_resident), AddNewResidentActivity.class));

        itemList.add(new SettingsItem(getString(R.string.selected_users), SelectedUsersActivity.class));

        itemList.add(new SettingsItem(getString(R.string.section_about)));
        // An empty manual URL hides the row.
        if(AppSettings.userManualPdfUrl.length() > 0)
            itemList.add(new SettingsItem(getString(R.string.user_manual), new Runnable(){
                public void run(){
                    AppUtils.openUrl(context, AppSettings.userManualPdfUrl);
                }
            }));
        // The authenticated integration URL is built when the row is tapped, not when the list is
        // built, and opened in the in-app browser.
        if(AppDatabase.getSettingValue(context, "settings_show_integration").equals("1"))
            itemList.add(new SettingsItem(getString(R.string.integration), new Runnable(){
                @Override
                public void run(){
                    String url = AppUtils.buildAuthUrl(context, "integration.php");
                    Intent intent = new Intent(context, WebBrowserActivity.class);
                    intent.putExtra("theurl", url);
                    intent.putExtra("no_action_bar_button", true);
                    startActivity(intent);
                }
            }));
        // Community options exist only for the package named here.
        if(context.getPackageName().equals("com.leaf.app"))
            itemList.add(new SettingsItem(getString(R.string.community_options), new Runnable(){
                @Override
                public void run(){
                    ContactDialogs.showCommunityOptions(context);
                }
            }));
        if(!LeafAppSDKManager.getIsSdkMode()) {
            // An empty "webversion" preference (the default) means no update row. A stored version
            // shows the row only when isNewWebVersion accepts it.
            String latestVersion = AppUtils.getPreferences(context).getString("webversion", "");
            if (latestVersion.length() > 0 && AppUtils.isNewWebVersion(context, latestVersion)) {
                itemList.add(new SettingsItem(getString(R.string.web_update), new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.openUrl(context, AppUtils.getAppUpdateUrl(context));
                    }
                }));
            }
        }
        // The about row is added in every configuration.
        itemList.add(new SettingsItem(getString(R.string.about_format, getString(R.string.app_name)), AboutUsActivity.class));
        if(!LeafAppSDKManager.getIsSdkMode())
            itemList.add(new SettingsItem(getString(R.string.help) + " & " + getString(R.string.support), new Runnable(){
                @Override
                public void run(){
                    AppUtils.openUrl(context, getString(R.string.help_url));
                }
            }));

        // When the dialog returns text, the last 900 logcat lines with timestamps are captured and
        // sent with the feedback. The server response is ignored.
        String showReportProblem = AppDatabase.getSettingValue(context, "settings_show_report_problem");
        if(showReportProblem.equals("1"))
            itemList.add(new SettingsItem(getString(R.string.report_problem), new Runnable(){
                @Override
                public void run(){
                    UiHelper.showTextInputDialog(
                        context,
                        getString(R.string.report_problem),
                        getString(R.string.report_problem_message),
                        "",
                        getString(R.string.confirm),
                        getString(R.string.cancel),
                        new UiHelper.OnTextEnteredListener() {
                            @Override
                            public void onTextEntered(String textFeedback) {
                                try {
                                    final Process process = Runtime.getRuntime().exec("logcat -t 900 -v time");
                                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                    String line = "";
                                    final StringBuilder log = new StringBuilder();
                                    // The nested finally blocks close the reader and then destroy
                                    // the logcat process, even when reading or closing throws.
                                    try {
                                        while ((line = bufferedReader.readLine()) != null)
                                            log.append(line).append("\n");
                                    } finally {
                                        try {
                                            bufferedReader.close();
                                        } finally {
                                            process.destroy();
                                        }
                                    }

                                    // Both the feedback and the whole log are URL-encoded into one
                                    // form body, so a long log makes a large request.
                                    final String logParam = "feedback=" + AppUtils.urlEncode(textFeedback) + "&log=" + AppUtils.urlEncode(log.toString());
                                    SyncApi.requestAsync(context, context.getString(R.string.server_url) + "recordfc.php", logParam, new SyncApi.ResponseListener() {
                                        @Override
                                        public void onResponse(SyncApi.ApiResponse response) {
                                            //nothing
										}
									});

                                } catch (Exception e) {
                                    // A failure while capturing the log skips the upload, but the
                                    // thank-you toast below is still shown.
                                    e.printStackTrace();
                                }
                                AppUtils.showToastFromResource(context, R.string.report_problem_thanks);
                            }
                        },
                        null
                    );
                }
            }));

		// Logout needs the stored setting to be exactly "1" and then a confirmation. Confirming
		// clears the session with the flag false and closes this screen.
		String showLogout = AppDatabase.getSettingValue(context, "settings_show_logout");
		if(showLogout.equals("1"))
			itemList.add(new SettingsItem(getString(R.string.logout), new Runnable(){
				@Override
				public void run(){
					UiHelper.showConfirmDialogRes(
						context,
						R.string.logout,
						R.string.logout_confirm,
						R.string.logout_confirm_button,
						R.string.cancel,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								AppUtils.clearUserSession(context, false);
								finish();
							}
						},
						null
					);
				}
			}));
        // The debug section appears only in debug mode and outside SDK mode.
        if(AppUtils.isDebugMode() && !LeafAppSDKManager.getIsSdkMode()){
            itemList.add(new SettingsItem(getString(R.string.section_debug)));

			try{
				// The test screen is looked up by name. When the class is absent from the build,
				// the row is skipped and only a stack trace is printed.
				Class xmppTestActivityClass = Class.forName("com.leaf.app.xmpp.XmppTestActivity");
				itemList.add(new SettingsItem(getString(R.string.xmpp_test), xmppTestActivityClass));
			}catch(ClassNotFoundException e){
				e.printStackTrace();
			}

            itemList.add(new SettingsItem(getString(R.string.sync), new Runnable(){
                @Override
                public void run(){
                    Intent intent = new Intent(context, SyncActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("frommenu", true);
                    context.startActivity(intent);
                }
            }));
            itemList.add(new SettingsItem(getString(R.string.debug_screen), new Runnable(){
                @Override
                public void run(){
                    try{
						// The class name comes from a string resource and is resolved at tap time.
						// A name that cannot be found prints a stack trace and opens nothing.
						AppUtils.openActivity(context, Class.forName(context.getString(R.string.debug_activity_class)));
					}catch(ClassNotFoundException e){
						e.printStackTrace();
					}
				}
			}));
		}

        final LinearLayout layout = (LinearLayout )findViewById(R.id.layout);

        // That package gets an extra header row at index 0, above every settings row, whose
        // thumbnail offers photo actions. The two labels and two runnables are matched by
        // position: the first views the photo and the second changes it.
        if(context.getPackageName().equals("com.leaf.ewcommunity")){
            View row = LayoutInflater.from(context).inflate(R.layout.form_row_action_bar, layout, false);
            ((MyImageView )row.findViewById(R.id.thumb_right)).setupProfilePhoto(AppSettings.userId);
            row.findViewById(R.id.thumb_right).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    ContactDialogs.showOptionsDialog(context, null,
                        new String[]{getString(R.string.view_photo), getString(R.string.change_photo)},
                        new Runnable[]{
                            new Runnable(){
                                public void run(){
                                    AppUtils.viewUserPhoto(context, AppSettings.userId);
                                }
                            },
                            new Runnable(){
                                public void run(){
                                    AppUtils.openActivity(context, PhotoSettingsActivity.class);
                                }
                            }
                        }
                    );
                }
            });
            layout.addView(row, 0);
        }

		// Rows are attached in list order. Views that a helper has already attached are skipped,
		// since adding a view that has a parent throws IllegalStateException.
		for(int i = 0; i < itemList.size(); i++){
            final SettingsItem item = itemList.get(i);
            View view = item.createView();
            if(view.getParent() == null)
                layout.addView(view);
        }
    }
}
