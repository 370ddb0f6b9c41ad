/*
 * Builds the home screen for a WelcomeActivity. onCreate sets the layout, the header and a
 * notifications drawer toggled by icon button 1, then calls setupPage. setupPage picks the current
 * group, reads that group's panic, wall and cctv flags from the local database, and adds one
 * tagged Button per enabled action. Picking a group in the change-group dialog, or a group sync,
 * rebuilds the tiles. Each rebuild by a logged-in user ends in refreshNotificationCount, which
 * needs ctx.menuHelper to be set.
 */
package app.home;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.net.DrawerPanel;
import app.util.AppUtils;

import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen's controller, named by the string welcome_logic_class: lays out one tile per
 * home action (the tile's tag is the action HomeMenuController.onClick runs) for the current group.
 */
public class HomeMenuLogic extends HomeMenuController {

    public HomeMenuLogic(WelcomeActivity act) {
        super(act);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ctx.setContentView(R.layout.home_menu);
        ctx.setHeader(ctx.getString(R.string.app_name), null);
        // The right side panel lists what waits for the user (getNotificationCountAndSetupRightSideMenu).
        ctx.menuHelper = new DrawerPanel(1, ctx, R.string.notifications);
        ctx.showIconButton(1, DrawableResIds.setting_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctx.menuHelper.toggle();
            }
        });
        // Must come after menuHelper is assigned, because setupPage ends in
        // refreshNotificationCount, which calls ctx.menuHelper.refresh().
        setupPage();
        splashScreenDone();
    }

    @Override
    public void refreshNotificationCount() {
        // Runs before the drawer refresh, so the drawer is refreshed after the right side menu
        // setup.
        getNotificationCountAndSetupRightSideMenu();
        ctx.menuHelper.refresh();
    }

    @Override
    public void setupPage() {
        ViewGroup tiles = (ViewGroup) ctx.findViewById(R.id.homeTiles);
        // Old tiles are cleared first so repeated rebuilds don't stack duplicates. A logged-out
        // user gets an empty grid, and the notification count is not refreshed.
        tiles.removeAllViews();
        if (!AppSettings.isLoggedIn()) return;
        ArrayList<Integer> groupIds = AppDatabase.getAllGroupIds(ctx);
        // Keeps currentGroupId while it is a stored group; otherwise it falls back to lastGroupId
        // if stored, then to the first returned id, then to 0. With ids [7, 9] and current 3:
        // lastGroupId 9 gives 9, lastGroupId 5 gives 7, and no ids give 0.
        if (!groupIds.contains(currentGroupId)) currentGroupId = groupIds.contains(AppSettings.lastGroupId) ? AppSettings.lastGroupId : (groupIds.isEmpty() ? 0 : groupIds.get(0));
        if (currentGroupId > 0) ((TextView) ctx.findViewById(ViewIds.titleText)).setText(AppDatabase.getGroupNameById(ctx, currentGroupId));
        // With no group these stay "0", so the wall, cctv and group-checked panic tiles stay
        // hidden. The "1".equals tests below also treat a null result as off.
        String panicEnabled = "0", wallEnabled = "0", cctvEnabled = "0";
        if (currentGroupId > 0) {
            panicEnabled = AppDatabase.getInstance(ctx).queryFirstString("SELECT panic_enabled FROM groups WHERE groupid = ?", true, "" + currentGroupId);
            wallEnabled = AppDatabase.getInstance(ctx).queryFirstString("SELECT wall_enabled FROM groups WHERE groupid = ?", true, "" + currentGroupId);
            cctvEnabled = AppDatabase.getInstance(ctx).queryFirstString("SELECT cctv_enabled FROM groups WHERE groupid = ?", true, "" + currentGroupId);
        }
        // Tiles appear in call order. Most flags must equal 1, but enableStores, enableMap and
        // aiEnabled only need to be nonzero, so a value of 2 shows those tiles and hides the
        // others.
        addTile(tiles, "onclick_news", R.string.home_news);
        addTile(tiles, "onclick_news_all", R.string.home_news_all);
        addTile(tiles, "onclick_notice", R.string.home_notices);
        addTile(tiles, "onclick_write_news", R.string.home_write_news);
        addTile(tiles, "onclick_feedback", R.string.feedback);
        addTile(tiles, "onclick_write_feedback", R.string.write_feedback);
        addTile(tiles, "onclick_chat", R.string.home_chat);
        addTile(tiles, "onclick_member_list", R.string.home_members);
        addTile(tiles, "onclick_member_list_all", R.string.home_members_all);
        if (AppSettings.showAddFriend == 1) addTile(tiles, "onclick_add_friend", R.string.friends);
        addTile(tiles, "onclick_calendar", R.string.home_calendar);
        if ("1".equals(wallEnabled)) addTile(tiles, "onclick_wall", R.string.home_wall);
        addTile(tiles, "onclick_about_group", R.string.home_about_group);
        addTile(tiles, "onclick_iwantto", R.string.home_iwantto);
        addTile(tiles, "onclick_book_facility", R.string.home_book_facility);
        addTile(tiles, "onclick_my_booking_appointment", R.string.home_my_bookings);
        addTile(tiles, "onclick_pre_appointment", R.string.home_visitors);
        if (AppSettings.showVpAppointment == 1) addTile(tiles, "onclick_vp_appointment", R.string.vpAppointment);
        if (AppSettings.showInspectionAppointment == 1) addTile(tiles, "onclick_inspection_appointment", R.string.inspectionAppointment);
        addTile(tiles, "onclick_my_property", R.string.home_my_property);
        if (AppSettings.showHomeService == 1) addTile(tiles, "onclick_home_service", R.string.requestForHomeService);
        if (AppSettings.showApplicationForm == 1) addTile(tiles, "onclick_application_form", R.string.applicationForm);
        addTile(tiles, "onclick_my_access_card", R.string.home_access_card);
        if (AppSettings.showInOutRecords == 1) addTile(tiles, "onclick_in_out_record", R.string.inOutRecord);
        if (AppSettings.showSharedFiles == 1) addTile(tiles, "onclick_shared_file", R.string.sharedFiles);
        if (AppSettings.showSmartLock == 1) addTile(tiles, "onclick_smart_lock", R.string.smartLock);
        if (AppSettings.showIdCard == 1) addTile(tiles, "onclick_id_card", R.string.idCard);
        if (AppSettings.showScanner == 1) addTile(tiles, "onclick_scanner", R.string.scanner);
        addTile(tiles, "onclick_intercom", R.string.home_intercom);
        // CCTV needs both the app-wide switch and the current group's cctv flag.
        if (AppSettings.showCctv == 1 && "1".equals(cctvEnabled)) addTile(tiles, "onclick_cctv", R.string.cctvTitle);
        if (AppSettings.enableStores != 0) addTile(tiles, "onclick_store", R.string.home_store);
        if (AppSettings.showWallet == 1) addTile(tiles, "onclick_wallet", R.string.wallet);
        if (AppSettings.showPowerMeter == 1) addTile(tiles, "onclick_power_meter", R.string.home_power_meter);
        addTile(tiles, "onclick_whoopie", R.string.home_broadband);
        if (AppSettings.showPals == 1) addTile(tiles, "onclick_sunway_pals", R.string.home_partner_portal);
        // With enableEmergency at 1 the unchecked panic tile always shows, and this one shows as
        // well when the group's panic flag is "1".
        if (AppSettings.enableEmergency == 1 && "1".equals(panicEnabled)) addTile(tiles, "onclick_panic", R.string.home_emergency);
        if (AppSettings.enableEmergency == 1) addTile(tiles, "onclick_panic_nocheck", R.string.panicAlertTitle);
        if (AppSettings.enableMap != 0) addTile(tiles, "onclick_map", R.string.home_map);
        if (AppSettings.showLocationCheckIn == 1) addTile(tiles, "onclick_location_check_in", R.string.nearbyPlaces);
        if (AppSettings.showNfcCheckIn == 1) addTile(tiles, "onclick_nfc_check_in", R.string.nfcCheckIn);
        // Counts nfc_patrol_v2 groups across every stored group, not only the current one. A count
        // that fails to parse counts as zero.
        if (AppUtils.parseIntOrZero(AppDatabase.getInstance(ctx).queryFirstString("SELECT COUNT(*) FROM groups WHERE nfc_patrol_v2_enabled = 1")) > 0) addTile(tiles, "onclick_nfc_patrol_v2", R.string.nfcPatrol);
        if (AppSettings.aiEnabled != 0) addTile(tiles, "onclick_ai", R.string.home_ai);
        // Changing groups only makes sense with two or more groups.
        if (groupIds.size() > 1) addTile(tiles, "onclick_changegroup", R.string.home_change_group);
        addTile(tiles, "onclick_settings", R.string.home_settings);
        refreshNotificationCount();
    }

    /**
     * Each tile is a plain Button labeled from a string resource. Its tag holds the action string,
     * and every tile shares ctx as its click listener.
     */
    private void addTile(ViewGroup tiles, String action, int labelId) {
        Button tile = new Button(ctx);
        tile.setText(labelId);
        tile.setTag(action);
        tile.setOnClickListener(ctx);
        tiles.addView(tile);
    }

    @Override
    public void syncGroupSuccess() {
        // A sync can change the stored groups and their flags, so the whole grid is rebuilt.
        setupPage();
    }

    @Override
    public void popupChangeGroup() {
        // The dialog rows follow the HashMap's key order, which is not sorted. The ids list fixes
        // that order so the clicked index maps back to the same id.
        final HashMap<Integer, String> names = AppDatabase.getGroupNames(ctx);
        final ArrayList<Integer> ids = new ArrayList<>(names.keySet());
        String[] items = new String[ids.size()];
        for (int i = 0; i < items.length; i++) items[i] = names.get(ids.get(i));
        new AlertDialog.Builder(ctx).setTitle(R.string.home_change_group).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new id is set before setupPage, so the rebuilt tiles and title use the
                // chosen group's flags and name.
                currentGroupId = ids.get(which);
                ctx.scheduleGroupSwitch(currentGroupId);
                groupChanged(currentGroupId);
                setupPage();
            }
        }).show();
    }
}
