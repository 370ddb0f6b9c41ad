package com.leaf.app.iwantto;

import app.model.AppTile;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.AppSettings;
import app.address.AppDatabase;
import app.nfc.NfcCheckInActivity;
import app.nfc.NfcPatrolActivity;
import app.rewards.RewardsMenuActivity;
import app.cart.StoreActivity;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.NearbyMapActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.emergency.EmergencyButtonActivity;
import com.leaf.app.contacts.FriendsActivity;
import com.leaf.app.iwantto.appointment.PreAppointmentActionActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.iwantto.house.ApplicationFormActivity;
import com.leaf.app.iwantto.house.HouseAppointmentsActivity;
import com.leaf.app.iwantto.house.MyHousesActivity;
import com.leaf.app.iwantto.house.RequestForHomeServiceActivity;
import com.leaf.app.wall.WallActivity;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.io.File;
import java.util.ArrayList;

public class DashboardActivity extends BaseActivity {

    /**
     * Tiles placed ahead of every built-in tile on each rebuild; null or empty adds nothing.
     */
    public ArrayList<DashboardTile> extraItems;
    /**
     * Signature of the last rebuild. It starts empty, and a real signature always holds at least
     * the digits of the flags, so the first reloadData call always builds the layout.
     */
    public String lastSignature = "";

    /**
     * Inner (non-static) class because its constructors call getString and need
     * DashboardActivity.this. A tile holds either an intent, started on click, or an action, run
     * instead when non-null.
     */
    public class DashboardTile {
        public String title;
        public String iconPath;
        public int iconResId;
        public Intent intent;
        public Runnable action;

        public DashboardTile(int titleResId, int iconResId, Intent intent) {
            this.title = getString(titleResId);
            this.iconResId = iconResId;
            this.intent = intent;
        }

        public DashboardTile(String title, int iconResId, Intent intent) {
            this.title = title;
            this.iconResId = iconResId;
            this.intent = intent;
        }

        /**
         * Tiles built from a Class get FLAG_ACTIVITY_REORDER_TO_FRONT, so an already running
         * instance of that screen is brought forward. Tiles built from a ready-made Intent keep
         * only the flags their caller set.
         */
        public DashboardTile(String title, int iconResId, Class cls) {
            this.title = title;
            this.iconResId = iconResId;

            this.intent = new Intent(getTileContext(DashboardActivity.this), cls);
            this.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        public DashboardTile(int titleResId, int iconResId, Class cls) {
            this(getString(titleResId), iconResId, cls);

        }

        /**
         * Used for web tiles. iconResId stays 0 here, which makes the renderer load the icon from
         * iconPath instead of a resource.
         */
        public DashboardTile(String title, String iconPath, Runnable action) {
            this.title = title;
            this.iconPath = iconPath;
            this.action = action;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base class runs.
        darkTheme = true;

        super.onCreate(savedInstanceState);

        setContentView(ViewResIds.activityDashboard);
        setSideMenuEnabled(false, true);
        setTitleResource(StringRes.iWantTo);

        // Only the first build is requested here. onResume skips the first resume so that this
        // build is not repeated.
        scheduleReload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes rebuild in case settings or tiles changed while away. The signature check
        // makes these calls cheap when nothing changed.
        if (resumeCount > 1)
            reloadData();
    }

    @Override
    public void reloadData() {
        // Web tiles are read before the signature check because their fields feed the signature
        // and they are reused when building.
        ArrayList<AppTile> tiles = AppDatabase.getAllWebviewItems(activity);

        // Signature must include tiles data so it's refreshed when update the tile
        String tileSignature = "";
        for (AppTile tile : tiles) {
            tileSignature += tile.webUrl + tile.iconUrl + tile.positionFromBottom + tile.positionFromTop + tile.getTitle(activity);
        }

        // Signature includes the settings flags so it refreshes when they change
        String signature = "" + AppSettings.showVpAppointment
                + AppSettings.showInspectionAppointment
                + AppSettings.showMyProperty
                + AppSettings.showMyCompany
                + AppSettings.showPreAppointment
                + AppSettings.showMyBookingAppointment
                + AppSettings.showHomeService
                + AppSettings.showApplicationForm
                + AppSettings.showBookFacility
                + AppSettings.showSmartLock
                + AppSettings.showAccessCard
                + AppSettings.showInOutRecords
                + AppSettings.showSharedFiles
                + AppSettings.showWallet
                + AppSettings.showWall
                + AppSettings.showPals
                + AppSettings.showAccounting
                + AppSettings.showNfcCheckIn
                + AppSettings.showIdCard
                + AppSettings.showScanner
                + AppSettings.showPowerMeter
                + AppSettings.showLocationCheckIn
                + AppSettings.showAddFriend
                + AppSettings.enableStores
                + tileSignature;

        // Both the flags and the tile fields must match for the early return. For example,
        // toggling showWall from 1 to 0 changes one digit, so the layout is rebuilt.
        if (lastSignature.equals(signature))
            return;

        lastSignature = signature;

        LinearLayout layout = findViewById(ViewIds.tileContainer);
        // The container is cleared before the list is rebuilt, so views from the old set never
        // stay alongside the new ones.
        layout.removeAllViews();

        ArrayList<DashboardTile> list = new ArrayList<DashboardTile>();

        // List order is the display order: extra items first, then the built-in tiles below, with
        // later index inserts able to move tiles ahead of them.
        if (extraItems != null && extraItems.size() > 0) {
            list.addAll(extraItems);
        }

        if (AppSettings.showWall == 1) {
            int parseInt = AppSettings.lastGroupId;
            // When no last group is remembered, the id falls back to the first matching
            // wall-enabled group in the local database. The wall tile is added only if the
            // resulting id is positive.
            if (parseInt <= 0) {
                parseInt = AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT groupid FROM groups WHERE grouptype NOT IN ('country','developer') AND wall_enabled = 1"));
            }
            if (parseInt > 0) {
                Intent intent = new Intent(activity, WallActivity.class);
                intent.putExtra("groupid", parseInt);
                list.add(new DashboardTile(StringRes.wall, DrawableResIds.icWall, intent));
            }
        }

        // Some tiles depend on the running package name rather than on a settings flag.
        if (getPackageName().equals("com.leaf.tiam")) {
            Intent intent = new Intent(activity, NearbyMapActivity.class);
            list.add(new DashboardTile(StringRes.nearbyMap, DrawableResIds.icLocation, intent));
        }

        if (getPackageName().equals("com.leaf.mywhoopiecommunity")) {
            Intent intent = new Intent(activity, EmergencyButtonActivity.class);
            list.add(new DashboardTile(StringRes.emergency, DrawableResIds.icEmergency, intent));
        }

        if (AppSettings.showLocationCheckIn == 1) {
            list.add(new DashboardTile(StringRes.nearbyPlaces, DrawableResIds.icLocation, NearbyPlacesActivity.class));
        }

        if (AppSettings.showPowerMeter == 1) {
            // The destination path is URL-encoded because it travels as the next query parameter
            // of an authenticated URL.
            String url = AppUtils.buildAuthUrl(activity, "collab.php?next=" + AppUtils.urlEncode("utility_charges/dashboard"));

            Intent intent = new Intent(activity, WebBrowserActivity.class);
            intent.putExtra("theurl", url);
            intent.putExtra("no_action_bar_button", true);

            list.add(new DashboardTile("Power Meter", DrawableResIds.icPowerMeter, intent));
        }

        if (AppUtils.isDebugMode() && this.getPackageName().equals("com.leaf.app")) {
            final String url = "http://demo.openhab.org:8080/basicui/app";

            Intent intent = new Intent(activity, WebBrowserActivity.class);
            intent.putExtra("theurl", url);
            intent.putExtra("no_action_bar_button", true);

            list.add(new DashboardTile("Smart Home", DrawableResIds.icSmartHome, intent));
        }

        if (AppSettings.showVpAppointment == 1) {
            Intent intent = new Intent(activity, HouseAppointmentsActivity.class);
            intent.putExtra("type", "vp");
            list.add(new DashboardTile(StringRes.vpAppointment, DrawableResIds.icVpAppointment, intent));
        }

        if (AppSettings.showInspectionAppointment == 1) {
            Intent intent = new Intent(activity, HouseAppointmentsActivity.class);
            intent.putExtra("type", "inspection");
            list.add(new DashboardTile(StringRes.inspectionAppointment, DrawableResIds.icInspection, intent));
        }

        if (AppSettings.showMyProperty == 1) {
            list.add(new DashboardTile(StringRes.myHouses, DrawableResIds.icHouse, MyHousesActivity.class));
        }

        // The management fee tile needs both this package name and debug mode.
        if (getPackageName().equals("com.leaf.app")) {
            if (AppUtils.isDebugMode()) {
                list.add(new DashboardTile(StringRes.managementFee, DrawableResIds.icManagementFee, ManagementFeeActivity.class));
            }
        }

        if (AppSettings.showPreAppointment == 1) {
            list.add(new DashboardTile(StringRes.preAppointment, DrawableResIds.icPreAppointment, PreAppointmentActionActivity.class));
        }

        if (AppSettings.showMyBookingAppointment == 1) {
            list.add(new DashboardTile(StringRes.myBookingAndAppointment, DrawableResIds.icBooking, MyBookingAndAppointmentActivity.class));
        }

        if (AppSettings.showHomeService == 1) {
            list.add(new DashboardTile(StringRes.requestForHomeService, DrawableResIds.icHomeService, RequestForHomeServiceActivity.class));
        }

        if (AppSettings.showApplicationForm == 1) {
            list.add(new DashboardTile(StringRes.applicationForm, DrawableResIds.icApplicationForm, ApplicationFormActivity.class));
        }

        if (AppSettings.showBookFacility == 1) {
            list.add(new DashboardTile(StringRes.bookFacility, DrawableResIds.icFacility, BookFacilityActivity.class));
        }

        if (AppSettings.showSmartLock == 1) {
            list.add(new DashboardTile(StringRes.smartLock, DrawableResIds.icSmartLock, SmartLockActivity.class));
        }

        if (AppSettings.showAccessCard == 1) {
            list.add(new DashboardTile(StringRes.myAccessCard, DrawableResIds.icAccessCard, MyAccessCardActivity.class));
        }

        if (AppSettings.showInOutRecords == 1) {
            list.add(new DashboardTile(StringRes.inOutRecord, DrawableResIds.icInOutRecord, InOutRecordActivity.class));
        }

        if (AppSettings.showSharedFiles == 1) {
            list.add(new DashboardTile(StringRes.sharedFiles, DrawableResIds.icSharedFiles, SharedFilesActivity.class));
        }

        if (AppSettings.showAddFriend == 1) {
            DashboardTile item = new DashboardTile(StringRes.friends, DrawableResIds.icFriends, FriendsActivity.class);

            // Outside the named package, Friends goes to the front. For example, a list [A, B]
            // becomes [Friends, A, B].
            if (getPackageName().equals("com.leaf.ewcommunity")) {
                list.add(item);
            } else {
                list.add(0, item);
            }
        }

        if (AppSettings.enableStores == 1) {
            DashboardTile item = new DashboardTile(StringRes.store, DrawableResIds.icStore, StoreActivity.class);

            // Outside the named package, Store goes to index 1, right after Friends when that tile
            // was inserted. Inserting at 1 into an empty list throws, so the catch appends it
            // instead. From [Friends, A], the result is [Friends, Store, A].
            if (getPackageName().equals("com.leaf.ewcommunity")) {
                list.add(item);
            } else {
                try {
                    list.add(1, item);
                } catch (Exception e) {
                    list.add(item);
                }
            }
        }

        if (AppSettings.showWallet == 1) {
            String title;

            // The same wallet screen is labelled Rewards in debug builds and Wallet otherwise.
            if (AppUtils.isDebugMode()) {
                title = getString(StringRes.rewards);
            } else {
                title = getString(StringRes.wallet);
            }
            list.add(new DashboardTile(title, DrawableResIds.icWallet, RewardsMenuActivity.class));
        }

        if (AppSettings.showAccounting == 1) {
            Intent intent = new Intent(activity, PortalWebActivity.class);
            list.add(new DashboardTile(StringRes.accounting, DrawableResIds.icAccounting, intent));
        }

        if (AppSettings.showNfcCheckIn == 1) {
            list.add(new DashboardTile(StringRes.nfcCheckIn, DrawableResIds.icNfc, NfcCheckInActivity.class));
        }
        {
            // The NFC patrol tile is not governed by a settings flag. It appears when at least one
            // local group has nfc_patrol_v2_enabled. This count is not part of the signature, so a
            // change to it alone does not trigger a rebuild.
            String countSql = "SELECT COUNT(*) FROM groups WHERE nfc_patrol_v2_enabled = 1";
            String countStr = AppDatabase.getInstance(activity).queryFirstString(countSql);
            if (AppUtils.parseIntOrZero(countStr) > 0) {
                list.add(new DashboardTile(StringRes.nfcPatrol, DrawableResIds.icNfc, NfcPatrolActivity.class));
            }
        }

        if (AppSettings.showIdCard == 1) {
            list.add(new DashboardTile(StringRes.idCard, DrawableResIds.icIdCard, LeafIDCardActivity.class));
        }

        if (AppSettings.showScanner == 1) {
            // Opens the ID card screen with the scanner tab preselected. The reorder flag is added
            // by hand because this tile uses the Intent constructor.
            Intent intent = new Intent(activity, LeafIDCardActivity.class);
            intent.putExtra("defaulttab", "scanner");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            list.add(new DashboardTile(StringRes.scanner, DrawableResIds.icScanner, intent));
        }

        int userId = AppSettings.userId;
        // The admin tile is shown only for these two user ids.
        if (userId == 3 || userId == 2) {
            list.add(new DashboardTile("Smart Lock Admin", DrawableResIds.icSmartLockAdmin, SmartLockAdminActivity.class));
        }

        if (tiles.size() > 0) {
            for (final AppTile tile : tiles) {
                // Web tiles without any title are skipped entirely.
                if (tile.titles.size() == 0)
                    continue;

                DashboardTile item = new DashboardTile(tile.getTitle(activity), tile.iconUrl, new Runnable() {
                    @Override
                    public void run() {
                        // The tile is final so the runnable can open it later, when tapped, with
                        // the activity context.
                        tile.open(getRunnableContext(DashboardActivity.this));
                    }
                });

                try {
                    // The position is computed against the list as it stands, including the web
                    // tiles inserted earlier in this loop. If resolvePosition or the insert
                    // throws, the tile is appended at the end.
                    int pos = tile.resolvePosition(list.size());
                    list.add(pos, item);
                } catch (Exception e) {
                    list.add(item);
                }
            }
        }

        // Converts a dp value to pixels for the icon padding applied to every tile.
        int padding = UiHelper.dpToPx(activity, 0);

        for (int i = 0; i < list.size(); i++) {
            final DashboardTile item = list.get(i);
            // Null entries, for example from extraItems, are skipped without leaving a gap.
            if (item == null)
                continue;

            ImageViewHolder holder = new ImageViewHolder(activity, layout);
            // A resource icon takes priority over a URL icon. A tile with neither gets no image
            // set.
            if (item.iconResId > 0) {
                holder.getPhotoView().setupResourcePhoto(item.iconResId);
            } else if (item.iconPath != null && item.iconPath.length() > 0) {
                // The cache file is named after a hash of the full url plus its file name, so urls
                // ending in the same file name get separate cached files.
                holder.getPhotoView().setUrlFileWhenMeasured(item.iconPath, 0, new File(AppUtils.cacheDir + Integer.toHexString(item.iconPath.hashCode()) + "_" + AppUtils.getFileName(item.iconPath)));
            }

            holder.getPhotoView().setPadding(padding, padding, padding, padding);

            holder.setTitle(item.title);
            // Tiles with an action run it. All other tiles start their intent from the activity
            // context, so a tile with neither would start a null intent.
            holder.setOnClickListener(item.action != null ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.action.run();
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getClickContext(DashboardActivity.this).startActivity(item.intent);
                }
            });

            // Views are appended in list order, so the list index decides the on-screen position.
            layout.addView(holder.getView());
        }
    }

    /**
     * Each of the three static helpers returns the activity held by the BaseActivity field, used
     * to build intents, open web tiles and start screens on click.
     */
    public static BaseActivity getTileContext(DashboardActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getRunnableContext(DashboardActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getClickContext(DashboardActivity activity) {
        return activity.activity;
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when handleBackPressed returns true.
        if (!handleBackPressed())
            return;

        super.onBackPressed();
    }
}
