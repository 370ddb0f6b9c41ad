/*
 * Turns taps on home screen views into navigation and builds the right side notification menu for
 * the activity it is given. The constructor stores that activity in a static field and installs a
 * Handler on it. Every other method reaches the activity through that shared field, so the
 * constructor must run first. onClick splits the view tag into action names and takes the first
 * match in a fixed chain. That branch either starts a screen itself or sets a class that is opened
 * at the end. getNotificationCountAndSetupRightSideMenu rebuilds the menu rows from the badge
 * counts for currentGroupId, and splashScreenDone schedules a birthday dialog shown at most once a
 * day.
 */
package app.home;

import app.address.AppDatabase;
import app.model.BadgeCounts;
import app.model.MenuRow;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.util.NetworkHelper;
import app.util.UiHelper;

import app.cart.StoreActivity;
import app.nfc.NfcCheckInActivity;
import app.nfc.NfcPatrolActivity;
import app.rewards.RewardsMenuActivity;

import com.leaf.app.CalendarListActivity;
import com.leaf.app.NearbyMapActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.cctv.CctvListActivity;
import com.leaf.app.contacts.FriendsActivity;
import com.leaf.app.emergency.EmergencyButtonActivity;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.app.iwantto.DashboardActivity;
import com.leaf.app.iwantto.InOutRecordActivity;
import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.iwantto.MyAccessCardActivity;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.NearbyPlacesActivity;
import com.leaf.app.iwantto.SharedFilesActivity;
import com.leaf.app.iwantto.SmartLockActivity;
import com.leaf.app.iwantto.appointment.AppointmentRequestActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.iwantto.house.ApplicationFormActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.app.iwantto.house.MyHousesActivity;
import com.leaf.app.iwantto.house.RequestForHomeServiceActivity;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.settings.JoinGroupRequestActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.sip.SIPInActivity;
import com.leaf.app.sip.SIPOutActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class HomeMenuController implements View.OnClickListener {

    /*
     * handles home screen menu clicks (actions given by the view tag)
     * and builds the notification rows of the right side menu
     */

    public static WelcomeActivity ctx;

    /**
     * Group the menu acts on. A value above zero scopes database queries and intent extras. Zero
     * or below means no group: panic and wall then count as enabled, and group-scoped screens get
     * no groupid extra.
     */
    public int currentGroupId;

    /**
     * Because ctx is static, building a second controller repoints ctx for every instance. The
     * handler set here is also the one checkBirthdayPopup later posts its delayed run to.
     */
    public HomeMenuController(WelcomeActivity act)
    {
        ctx = act;

        act.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                // Messages are told apart by the "type" string in their data bundle. Only
                // "sync_group_complete" leads to any action, and other types are ignored.
                String msgtype = b.getString("type");

                if (msgtype.equals("sync_group_complete")) {
                    ctx.onSyncGroupFinished();
                }

            }
        };

    }

    public void setupPage(){}

    public void onSaveInstanceState(Bundle inState){}

    public void onCreate(Bundle savedInstanceState){}

    public void onConfigurationChanged(Configuration newConfig){}

    public void adaptUiToOrientation(){}

    public void onResume() {
        // The badge refresh runs only when the activity's resumeCount is above 1, so a count of 0
        // or 1 skips it.
        if (ctx.resumeCount>1) {
            refreshNotificationCount();
        }

        // close any open voip call screens
        try {
            // Each finish sits in its own try block, so an exception while closing the incoming
            // call screen does not stop the outgoing one from closing. Any exception is swallowed.
            if (SIPInActivity.getInstance() != null) SIPInActivity.getInstance().finish();
        } catch (Exception ex) {
        }
        try {
            if (SIPOutActivity.getInstance() != null) SIPOutActivity.getInstance().finish();
        } catch (Exception ex) {
        }
    }

    public void splashScreenDone()
    {
        // Birthday Wishes
        ctx.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBirthdayPopup();
            }
        }, 2000);
    }

    /**
     * Shows the birthday image only when the stored dob's month and day match today, and at most
     * once per calendar day.
     */
    private void checkBirthdayPopup()
    {
        AppUtils.logDebug("getDob()="+ AppSettings.dob +" ; getBirthday_wish_image_url="+ AppSettings.birthdayWishImageUrl);
        // Returns early when there is no usable dob ("0000-00-00" or empty) or no image URL, so
        // nothing is downloaded in those cases.
        if (    AppSettings.dob.equals("0000-00-00")
                ||
                AppSettings.dob.length()==0
                ||
                AppSettings.birthdayWishImageUrl.length()==0
                ) return;

        Calendar cal = Calendar.getInstance();
        // today is the full ISO date used to record that the wish was shown, while today_MD holds
        // only month and day for matching the birth date.
        final String today = app.util.AppUtils.isoDate.format(cal.getTime());
        String today_MD = new SimpleDateFormat("MM-dd").format(cal.getTime());

        AppUtils.logDebug("today month-day = "+today_MD);

        // Example: a dob of 1990-03-07 checked on 7 March gives today_MD "03-07", and endsWith
        // matches. The year is never compared, so the popup comes back every year.
        if (!AppSettings.dob.endsWith(today_MD)) return;

        AppUtils.logDebug("is today! birthday_last_wish_date()="+ AppSettings.birthdayLastWishDate);

        // birthdayLastWishDate holds the ISO date of the last wish shown. Equality with today
        // stops a second popup on the same day.
        if (AppSettings.birthdayLastWishDate.equals(today)) return;

        AppUtils.logDebug("should display birthday wish");

        // The image is cached as birthday.jpg under storageDir. Once the file exists it is reused
        // rather than downloaded again.
        final File birthdayFile = new File(AppUtils.storageDir + "birthday.jpg");

        // Runs either straight away or as the download's success callback. It checks again that
        // the file exists, so if the file is still missing nothing is shown and no date is
        // recorded, leaving a later call free to try again.
        Runnable successRun = new Runnable() {
            @Override
            public void run() {
                if (birthdayFile.exists()) {
                    // The date is stored in memory and in the database before the dialog is built.
                    // Any failure while building the dialog therefore still counts as today's
                    // wish.
                    AppSettings.birthdayLastWishDate = today;
                    AppDatabase.updateSetting(ctx,"birthday_last_wish_date", today);

                    final Dialog dialog = new Dialog(ctx);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Touches outside the dialog do not close it, but the back button still
                    // cancels it because setCancelable is true.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(true);
                    dialog.setContentView(ViewResIds.dialog_birthday);
                    dialog.getWindow().setBackgroundDrawableResource(AppColors.dialog_background);

                    MyImageView imageview1 = (MyImageView)dialog.findViewById(ViewIds.birthday_image);
                    imageview1.async = false;
                    imageview1.loadFileWhenLaidOut(birthdayFile.getAbsolutePath(), 0);
                    // On screens not judged large, the image is center-cropped to fill the view.
                    // Large screens keep the view's default scale type.
                    if (!UiHelper.isLargeScreen(ctx)) imageview1.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    dialog.findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    UiHelper.setDialogFullScreen(ctx, dialog);
                }
            } // end successRun.run()
        };

        // With no cached file, the dialog waits for the background download. With a cached file,
        // it is shown at once on the calling thread.
        if (!birthdayFile.exists()) {
            NetworkHelper.downloadInBackground(ctx, AppSettings.birthdayWishImageUrl, birthdayFile, null, successRun, null);
        }
        else {
            successRun.run();
        }

    }

    /**
     * Returns the badge counts for currentGroupId. As a side effect it rebuilds the right side
     * menu with one row per count above zero. Without a menuHelper it returns a new BadgeCounts
     * and neither queries nor touches any menu.
     */
    public BadgeCounts getNotificationCountAndSetupRightSideMenu()
    {
        final BadgeCounts badgeCounts;

        if (ctx.menuHelper==null) {
            return new BadgeCounts();
        }

        badgeCounts = NotificationHelper.getBadgeCounts(ctx, currentGroupId);

        // The old rows are cleared before any row is added. Rows are then appended in the fixed order
        // below.
        ctx.menuHelper.clearItems();

        // The appointment row puts the count in front of the label: a count of 3 gives "3 "
        // followed by the request string. Every other row adds the count after the label in
        // parentheses, such as "(5)".
        if (badgeCounts.appointments>0) {
            ctx.menuHelper.addItem(new MenuRow(badgeCounts.appointments + " " + ctx.getString(StringRes.appointment_requests), 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(ctx, AppointmentRequestActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of the screen to the front
                    // instead of stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.startActivity(i);

                    // Each row's click starts its screen and then hides the side menu, so the menu
                    // is not left open behind it.
                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.pendingReviews>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.pending_reviews)+" ("+badgeCounts.pendingReviews+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(ctx, StoreActivity.class);
                    // Opens the store with a pendingreview boolean extra set, unlike a plain store
                    // tap from onClick.
                    i.putExtra("pendingreview",true);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.startActivity(i);

                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.events>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.events)+" ("+badgeCounts.events+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.openActivity(ctx, EventListActivity.class);

                    ctx.menuHelper.hide();
                }
            }));
        }

        // Events and event reminders are separate rows, but both open the same event list.
        if (badgeCounts.eventReminders>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.event_reminders)+" ("+badgeCounts.eventReminders+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.openActivity(ctx, EventListActivity.class);

                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.chat>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.chat_messages)+" ("+badgeCounts.chat+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.openActivity(ctx, ChatListActivity.class);

                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.friends>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.friend_requests)+" ("+badgeCounts.friends+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.openActivity(ctx, FriendsActivity.class);

                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.joinRequests>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.join_group_requests)+" ("+badgeCounts.joinRequests+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.openActivity(ctx, JoinGroupRequestActivity.class);

                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.news>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.news)+" ("+badgeCounts.news+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The news, notice and feedback rows all open the news list and differ only in
                    // the initialtab extra. hidetabs is added when the hide_news_tabs string
                    // resource equals "1".
                    Intent i = new Intent(ctx, NewsListActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("initialtab", "news");
                    if (ctx.getString(StringRes.hide_news_tabs).equals("1")) i.putExtra("hidetabs", true);
                    ctx.startActivity(i);

                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.notices>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.notices)+" ("+badgeCounts.notices+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(ctx, NewsListActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("initialtab", "notice");
                    if (ctx.getString(StringRes.hide_news_tabs).equals("1")) i.putExtra("hidetabs", true);
                    ctx.startActivity(i);

                    ctx.menuHelper.hide();
                }
            }));
        }

        if (badgeCounts.feedback>0) {
            ctx.menuHelper.addItem(new MenuRow(ctx.getString(StringRes.feedback)+" ("+badgeCounts.feedback+")", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(ctx, NewsListActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("initialtab", "feedback");
                    if (ctx.getString(StringRes.hide_news_tabs).equals("1")) i.putExtra("hidetabs", true);
                    ctx.startActivity(i);

                    ctx.menuHelper.hide();
                }
            }));
        }

        // Rows are added only for counts above zero, so with every count at zero the menu is left
        // empty.
        return badgeCounts;
    }

    public void refreshNotificationCount(){}

    public void refreshIconUnreadCount(BadgeCounts badgeCounts){}

    public void syncGroupSuccess(){}

    public void groupChanged(int newgroupid) {
    }

    public void popupChangeGroup(){}

    @Override
    public void onClick(View v) {

        // A tag may hold several action names separated by "|", such as
        // "onclick_chat|onclick_map". The chain below is checked in order and the first branch
        // whose name is in the list wins, so that tag opens only chat.
        Object tag = v.getTag();
        // Views without a tag are ignored.
        if (tag==null) return;
        List<String> onclick_action_list = Arrays.asList(tag.toString().split("\\|"));

        // A branch either starts its own intent and returns, or only sets open_act_class, which is
        // opened at the end with AppUtils.openActivity.
        Class open_act_class = null;

        if (onclick_action_list.contains("onclick_chat")) {
            open_act_class = ChatListActivity.class;
        }
        else if (onclick_action_list.contains("onclick_panic")) {

            // With no group selected, panic counts as enabled. Otherwise the group's panic_enabled
            // column must be "1". If emergency is off for the app or the group, the dashboard
            // opens instead of the emergency screen.
            boolean panic_enabled = true;
            if (currentGroupId>0) {

                String panic_enabled_str = AppDatabase.getInstance(ctx).queryFirstString("SELECT panic_enabled FROM groups WHERE groupid = "+currentGroupId);
                panic_enabled = panic_enabled_str.equals("1");
            }

            if ((AppSettings.enableEmergency==1)&&(panic_enabled)) open_act_class = EmergencyButtonActivity.class;
            else open_act_class = DashboardActivity.class;
        }
        else if (onclick_action_list.contains("onclick_panic_nocheck")) {
            // Unlike onclick_panic, this branch skips the per-group check and opens nothing when
            // emergency is off.
            if (AppSettings.enableEmergency!=1) return;
            open_act_class = EmergencyButtonActivity.class;
        }
        else if (onclick_action_list.contains("onclick_settings")) {
            open_act_class = SettingsActivity.class;
        }
        else if (onclick_action_list.contains("onclick_map")) {
            // Map, AI and store are guarded by AppSettings switches, and a value of 0 makes the
            // tap do nothing.
            if (AppSettings.enableMap==0) return;
            open_act_class = NearbyMapActivity.class;
        }
        else if (onclick_action_list.contains("onclick_ai")) {
            if (AppSettings.aiEnabled==0) return;
            try {
                // The AI screen is looked up by class name through reflection. If the class is
                // missing, the stack trace is printed, open_act_class stays null and the tap does
                // nothing.
                open_act_class = Class.forName("com.leaf.app.ai.LeiaActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (open_act_class==null) return;
        }
        else if (onclick_action_list.contains("onclick_store")) {
            if (AppSettings.enableStores==0) return;
            open_act_class = StoreActivity.class;
        }
        else if (onclick_action_list.contains("onclick_changegroup")) {
            popupChangeGroup();
            return;
        }
        else if (onclick_action_list.contains("onclick_news")
                ||
                onclick_action_list.contains("onclick_news_all")
                ) {

            Intent i = new Intent(ctx, NewsListActivity.class);
            // onclick_news passes the current group, while onclick_news_all never does, even when
            // a group is selected. If a tag holds both, the all form wins.
            if (!onclick_action_list.contains("onclick_news_all")&&(currentGroupId>0)) {
                i.putExtra("groupid", currentGroupId);
            }
            if (ctx.getString(StringRes.hide_news_tabs).equals("1")) i.putExtra("hidetabs",true);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);

            return;
        }
        else if (onclick_action_list.contains("onclick_feedback")) {
            AppUtils.openFeedback(ctx, currentGroupId, null);
            return;
        }
        else if (onclick_action_list.contains("onclick_notice")) {

            Intent i = new Intent(ctx, NewsListActivity.class);
            i.putExtra("initialtab", "notice");
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            if (ctx.getString(StringRes.hide_news_tabs).equals("1")) i.putExtra("hidetabs",true);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);

            return;
        }
        else if (onclick_action_list.contains("onclick_wall")) {

            // The wall counts as enabled when no group is selected. For a group, the wall_enabled
            // column must be "1" or the tap does nothing.
            String wall_enabled = "1";
            if (currentGroupId>0) {
                wall_enabled = app.address.AppDatabase.getInstance(ctx).queryFirstString("SELECT wall_enabled FROM groups WHERE groupid = "+currentGroupId);
            }
            if (wall_enabled.equals("1")) {
                AppUtils.openWall(ctx, currentGroupId);
            }

            return;
        }
        else if (onclick_action_list.contains("onclick_iwantto")) {
            open_act_class = DashboardActivity.class;
        }
        else if (onclick_action_list.contains("onclick_whoopie")) {
            // The URL carries the platform and the app version as query parameters and is built
            // through AppUtils.buildAuthUrl.
            String theurl = AppUtils.buildAuthUrl(ctx, "whoopie.php?step=1&appdevice=android&appversion=" + AppUtils.getAppVersion(ctx));
            AppUtils.openWebView(ctx, theurl, true, "Fibre Broadband");
            return;
        }

        else if (onclick_action_list.contains("onclick_my_property")) {
            // Like several branches below, this one passes groupid only when currentGroupId is
            // above zero, so with no group the screen gets no group extra.
            Intent i = new Intent(ctx, MyHousesActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_pre_appointment")) {
            Intent i = new Intent(ctx, PreAppointmentActionActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_my_booking_appointment")) {
            open_act_class = MyBookingAndAppointmentActivity.class;
        }

        else if (onclick_action_list.contains("onclick_home_service")) {
            Intent i = new Intent(ctx, RequestForHomeServiceActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_application_form")) {
            Intent i = new Intent(ctx, ApplicationFormActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_book_facility")) {
            Intent i = new Intent(ctx, BookFacilityActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_my_access_card")) {
            Intent i = new Intent(ctx, MyAccessCardActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_in_out_record")) {
            open_act_class = InOutRecordActivity.class;
        }

        else if (onclick_action_list.contains("onclick_shared_file")) {
            Intent i = new Intent(ctx, SharedFilesActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_add_friend")) {
            open_act_class = FriendsActivity.class;
        }

        else if (onclick_action_list.contains("onclick_member_list")) {
            // onclick_member_list uses the current group, while onclick_member_list_all always
            // passes 0.
            AppUtils.openMemberList(ctx, currentGroupId);
            return;
        }
        else if (onclick_action_list.contains("onclick_member_list_all")) {
            AppUtils.openMemberList(ctx, 0);
            return;
        }

        else if (onclick_action_list.contains("onclick_id_card")) {
            open_act_class = LeafIDCardActivity.class;
        }
        else if (onclick_action_list.contains("onclick_settings")) {
            open_act_class = SettingsActivity.class;
        }
        else if (onclick_action_list.contains("onclick_scanner")) {
            Intent i = new Intent(ctx, LeafIDCardActivity.class);
            // Opens the ID card screen on its scanner tab through the defaulttab extra, whereas
            // onclick_id_card opens it with no extra.
            i.putExtra("defaulttab", "scanner");
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        } else if (onclick_action_list.contains("onclick_calendar")) {
            open_act_class = CalendarListActivity.class;
        }
        else if (onclick_action_list.contains("onclick_write_feedback")) {

            AppUtils.openFeedback(ctx, currentGroupId, null);

            return;
        }
        else if (onclick_action_list.contains("onclick_write_news")) {

            AppUtils.openWriteNews(ctx,currentGroupId);

            return;
        }

        else if (onclick_action_list.contains("onclick_cctv")) {
            Intent i = new Intent(ctx, CctvListActivity.class);
            if (currentGroupId>0) {
                i.putExtra("groupid", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_smart_lock")) {
            open_act_class = SmartLockActivity.class;
        }

        else if (onclick_action_list.contains("onclick_vp_appointment")) {
            Intent i = new Intent(ctx, HouseAppointmentsActivity.class);
            // Both appointment branches open the same screen and are told apart by the type extra,
            // "vp" or "inspection". Unlike most branches, they add no reorder flag.
            i.putExtra("type", "vp");
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_inspection_appointment")) {
            Intent i = new Intent(ctx, HouseAppointmentsActivity.class);
            i.putExtra("type", "inspection");
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_intercom")) {
            ContactDialogs.showGuardsDialog(ctx, currentGroupId);
            return;
        }

        else if (onclick_action_list.contains("onclick_about_group")) {
            ContactDialogs.showGroupInfo(ctx, currentGroupId, null);
            return;
        }

        else if (onclick_action_list.contains("onclick_power_meter")) {
            // The target path is URL-encoded before it goes into the next parameter, so its slash
            // does not break the query string.
            String theurl = AppUtils.buildAuthUrl(ctx, "collab.php?next="+ app.util.AppUtils.urlEncode("utility_charges/dashboard"));

            Intent i = new Intent(ctx, WebBrowserActivity.class);
            i.putExtra("theurl", theurl);
            // Both web branches open the in-app browser with no_action_bar_button set.
            i.putExtra("no_action_bar_button", true);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_wallet")) {
            open_act_class = RewardsMenuActivity.class;
        }

        else if (onclick_action_list.contains("onclick_location_check_in")) {
            open_act_class = NearbyPlacesActivity.class;
        }

        else if (onclick_action_list.contains("onclick_sunway_pals")) {
            Intent i = new Intent(ctx, WebBrowserActivity.class);
            i.putExtra("theurl", "https://partner-portal.example");
            i.putExtra("no_action_bar_button", true);
            ctx.startActivity(i);
            return;
        }

        else if (onclick_action_list.contains("onclick_nfc_check_in")) {
            open_act_class = NfcCheckInActivity.class;
        }
        else if (onclick_action_list.contains("onclick_nfc_patrol_v2")) {
            Intent i = new Intent(ctx, NfcPatrolActivity.class);
            if (currentGroupId>0) {
                // This branch puts the group under the key id_group, not groupid as the other
                // branches do.
                i.putExtra("id_group", currentGroupId);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return;
        }

        // Only branches that set a class and do not return reach this line. When no action
        // matches, open_act_class stays null and nothing opens.
        if (open_act_class!=null) AppUtils.openActivity(ctx, open_act_class);

    }

    public void onDestroy(){}
}
