/*
 * Shows the houses returned under "owner" and the other groups returned under "under" as a list of
 * cards, which can be filtered to one group. onCreate applies the group id passed in the intent
 * and schedules a reload. reloadData fetches the resident settings, keeps the houses as HouseInfo
 * objects in houses and the raw group array in groups, and then rebuilds the cards through
 * refreshList. pickGroup gathers the distinct group ids from both sources. The chosen id in
 * groupId sets the title through applyGroup and drives the filtering in refreshList. Tapping a
 * house card finds that house by the card's tag and offers a dialog of pages for it.
 */
package com.leaf.app.iwantto.house;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.GroupInfo;
import app.model.HouseInfo;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHousesActivity extends BaseActivity {
    /**
     * Set at the start of onCreate and cleared in onDestroy, so it refers to this screen only
     * while the screen exists.
     */
    public static MyHousesActivity instance;

    /**
     * Assigned only in reloadData. pickGroup, refreshList and houseClickListener all read it and
     * assume a load has already succeeded.
     */
    public ArrayList<HouseInfo> houses;
    /**
     * Checked and cleared in onResume. When true, the cards are rebuilt from the houses and groups
     * already held, without sending a new request.
     */
    public boolean needsRefresh = false;
    /**
     * Raw "under" array. refreshList reads groupid, unitid, groupname, ownername and tenant from
     * each element with the throwing getters, so every element needs all five.
     */
    public JSONArray groups;
    /**
     * The selected group. Zero or a negative id shows every card, while a positive id limits both
     * card lists to that group.
     */
    public int groupId;

    /**
     * Parent of the section title, the house cards, the group cards and the placeholder text. It
     * is emptied at the start of every refreshList.
     */
    public LinearLayout container;

    /**
     * Merges the distinct group ids of houses and then of groups, in first-seen order, and returns
     * whether at least one was found. For example, houses in groups 5, 5 and 7 plus an "under"
     * entry for 9 give [5, 7, 9]. With show false it only reports the result, which reloadData
     * uses to decide whether to add the filter buttons; with show true it also opens the picker.
     */
    public final boolean pickGroup(final boolean show) {
        ArrayList<Integer> groupIdList = new ArrayList<Integer>();
        // 单位的组
        if (houses.size() > 0) {
            for (int i = 0; i < houses.size(); i++) {
                HouseInfo info = houses.get(i);

                // contains boxes the int and compares by value, so each id is kept once.
                if (!groupIdList.contains(info.groupId)) {
                    groupIdList.add(info.groupId);
                }
            }
        }
        // 非单位的组
        if (groups.length() > 0) {
            for (int i = 0; i < groups.length(); i++) {
                try {
                    // An entry without an integer groupid throws JSONException and is skipped; the
                    // remaining entries are still read.
                    final int groupid =
                        groups.getJSONObject(i).getInt("groupid");

                    if (!groupIdList.contains(groupid)) {
                        groupIdList.add(groupid);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 显示选择框
        if (groupIdList.size() > 0) {
            // When this string resource is "0" and only one group exists, that group is applied at
            // once, even with show false. Only the title changes here; the cards are rebuilt by
            // the caller, as reloadData does right after this call.
            if (
                getString(StringRes.app_resident_show_group_all_label).equals
                    ("0")
                && groupIdList.size() == 1
            ) {
                applyGroup(groupIdList.get(0));
            }

            if (show) {
                // The current groupId is passed as the preselected value.
                ContactDialogs.showGroupPicker(
                    activity,
                    groupId,
                    groupIdList,
                    false,
                    true,
                    null,
                    true,
                    false,
                    new ContactDialogs.GroupSelectListener() {
                        @Override
                        public void onGroupPicked(int selection) {
                            // Picking the group that is already selected does nothing. Any other
                            // choice retitles the screen and rebuilds the cards.
                            if (selection != groupId) {
                                applyGroup(selection);

                                refreshList();
                            }
                        }
                    }
                );
            }
            // True means at least one group id was found, whether or not the picker was shown.
            return true;
        }
        return false;
    }

    /**
     * 0 means no group and shows the no-group name. A positive id also renames all titles after
     * the group's My Property title, falling back to the generic label when the database has no such
     * group. Negative ids only set the title from getGroupNameById.
     */
    public final void applyGroup(int newGroupId) {
        groupId = newGroupId;

        String groupName;
        if (groupId == 0) {
            groupName = getString(StringRes.app_group_value_nogroup);
        } else {
            if (groupId > 0) {
                GroupInfo group = AppDatabase.getGroupRecord(activity, groupId);
                setAllTitleTexts(
                    group != null
                        ? GroupInfo.localizedTitle(activity, group.myPropertyIconTitle, getString(StringRes.app_property_group_label))
                        : getString(StringRes.app_property_group_label)
                );
            }
            // Reached for both positive and negative ids. For a positive id, the title text
            // therefore also comes from getGroupNameById, after the other titles have been set
            // above.
            groupName = AppDatabase.getGroupNameById(activity, groupId);
        }

        // 设置标题
        setTitleText(groupName);
    }

    /**
     * 打开一个单位
     */
    public final void openHouse(HouseInfo info) {
        // The house is handed over as its raw JSON under "housejson". REORDER_TO_FRONT brings an
        // existing OneHouseActivity forward instead of stacking a new one.
        Intent intent = new Intent(activity, OneHouseActivity.class);
        intent.putExtra("housejson", info.rawJson);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    @Override
    public void reloadData() {
        SyncApi.requestWithLoading(
            activity,
            "resident/get-resident-settings.php",
            null,
            new SyncApi.ResponseListener() {
                @Override
                public void onResponse(SyncApi.ApiResponse response) {
                    // Nothing is updated when activity is null.
                    if (activity == null) {
                        return;
                    }

                    // A failed response leaves the previous houses, the groups and the cards shown
                    // unchanged.
                    if (!response.isSuccess()) {
                        return;
                    }

                    try {
                        // A missing "owner" or "under" key throws and is caught below. Because
                        // houses is assigned before "under" is read, a reply that lacks only
                        // "under" replaces houses but does not rebuild the list.
                        houses = HouseInfo.listFromJson(activity, response.json.getJSONArray("owner"));
                        groups = response.json.getJSONArray("under");
                        // Here pickGroup(false) only tests whether any group exists. If one does,
                        // an icon button in slot 1 and a secondary button are both wired to open
                        // the picker, and this happens again on every successful reload.
                        if (pickGroup(false)) {
                            showIconButton(1, DrawableResIds.ic_group_filter, groupPickerListener);
                            showSecondaryButton(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        pickGroup(true);
                                    }
                                }
                            );
                        }
                        // Runs even when no group was found, so the placeholder can still appear.
                        refreshList();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * Listener for the slot-1 filter icon; it has the same effect as the secondary button.
     */
    public View.OnClickListener groupPickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            pickGroup(true);
        }
    };

    @Override
    public void onCreate(Bundle arg0) {
        // Set before super.onCreate, so it is already available while the base class is creating
        // the screen.
        instance = this;

        super.onCreate(arg0);

        setContentView(ViewResIds.activity_my_houses);

        container = findViewById(ViewIds.houses_container);

        // 侧边菜单
        setSideMenuEnabled(false, true);

        // The generic label is the initial header. applyGroup below sets the title text and may
        // replace the other titles.
        setHeader(getString(StringRes.app_property_group_label), "");

        // The "groupid" extra defaults to 0, which means no filter and the no-group name as the
        // title.
        applyGroup(getIntent().getIntExtra("groupid", 0));

        scheduleReload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared after super.onDestroy, so the static field no longer keeps this destroyed
        // activity reachable.
        instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            refreshList();
            needsRefresh = false;
        }
    }

    /**
     * 更新单位列表显示
     */
    public final void refreshList() {
        // 清除已有的
        container.removeAllViews();

        try {
            // Set only when a house or group card is added. The section title does not count, so a
            // filter that hides every card still shows the title above the placeholder.
            boolean added = false;

            // 单位
            if (houses.size() > 0 || groups.length() > 0) {
                // The title appears whenever either source has entries, even if the group filter
                // then hides all of them.
                View tvTitle =
                    LayoutInflater.from(activity.getBaseContext()).
                        inflate(ViewResIds.item_section_title, container, false);
                ((TextView) tvTitle.findViewById(ViewIds.section_title)).setText(StringRes.app_my_properties_label);

                container.addView(tvTitle);
            }

            if (houses.size() > 0) {
                for (int i = 0; i < houses.size(); i++) {
                    final HouseInfo info = houses.get(i);

                    // Filtering applies only for a positive groupId.
                    if (groupId > 0 && info.groupId != groupId) {
                        continue;
                    }

                    // 状态
                    final String checkedImg =
                        "<img src=\"" + DrawableResIds.ic_checked + "\" /> &nbsp;"
                        ;
                    final String uncheckedImg =
                        "<img src=\"" + DrawableResIds.ic_unchecked + "\" /> &nbsp;"
                        ;

                    String status = "";

                    // Owner and resident lines are built only when the user has a resident role or
                    // is the owner, and only for flags the server sent as non-null. For example,
                    // isOwner true and isResident false give a checked owner line, a <br />, and
                    // then an unchecked resident line.
                    if (info.residentRole || info.iAmOwner) {
                        if (info.isOwner != null) {
                            status +=
                                (
                                    info.isOwner
                                    ?
                                        checkedImg
                                    :
                                        uncheckedImg
                                ) + getString(StringRes.app_resident_my_owner)
                                ;
                        }

                        if (info.isResident != null) {
                            status +=
                                "<br />" +
                                (
                                    info.isResident
                                    ?
                                        checkedImg
                                    :
                                        uncheckedImg
                                ) + getString(StringRes.app_resident_my_resident)
                                ;
                        }
                    }

                    // Purchaser and financier lines are skipped for owners. Each of these adds a
                    // break only when something already precedes it.
                    if (!info.iAmOwner && info.isPurchaser != null) {
                        if (status.length() > 0) {
                            status += "<br />";
                        }

                        status +=
                            (
                                info.isPurchaser
                                ?
                                    checkedImg
                                :
                                    uncheckedImg
                            ) + getString(StringRes.app_eb_is_purchaser)
                            ;
                    }

                    if (!info.iAmOwner && info.isFinancier != null) {
                        if (status.length() > 0) {
                            status += "<br />";
                        }

                        status +=
                            (
                                info.isFinancier
                                ?
                                    checkedImg
                                :
                                    uncheckedImg
                            ) + getString(StringRes.app_fg_is_financier)
                            ;
                    }

                    String desc = "";

                    // 单位号
                    if (info.propertyInfo != null) {
                        // The unit number and the block name each become a labelled line when they
                        // are non-empty.
                        if (info.propertyInfo.unitNumber != null && info.propertyInfo.unitNumber.length() > 0) {
                            desc +=
                                getString(StringRes.app_ed_property_number_label) + ": " +
                                info.propertyInfo.unitNumber +
                                "\n";
                        }
                        if (info.propertyInfo.blockName != null && info.propertyInfo.blockName.length() > 0) {
                            desc +=
                                getString(StringRes.app_property_block_label) + ": " +
                                info.propertyInfo.blockName +
                                "\n";
                        }
                        // Trimming drops the trailing newline, and one newline is added back only
                        // if there was content, so the group name always starts its own line. For
                        // example, unit A-1 with no block gives the labelled A-1 line, a newline,
                        // and then the group name.
                        desc = desc.trim();
                        if (desc.length() > 0) {
                            desc += "\n";
                        }
                    }

                    // 单位名
                    desc += info.groupName;

                    // A status of 1 adds the pending-approval text, which is coloured further
                    // down.
                    if (info.approvalStatus == 1) {
                        desc += "\n" + getString(StringRes.msg_pending_purchase_approve_label);
                    }

                    // 视图
                    ImageViewHolder holder = new ImageViewHolder(activity, container);

                    // When status is non-empty, status_text is overwritten below with the rendered
                    // HTML version.
                    holder.setTexts(info.unitId, desc, status);
                    // 楼栋图片
                    holder.getThumbView().setupGroupPhoto(info.groupId);

                    holder.setShowThumb(true);
                    // houseClickListener reads this tag back to find the matching HouseInfo.
                    holder.setItemTag(info.houseId);
                    holder.setItemClickListener(houseClickListener);
                    View card = holder.getView();

                    if (info.approvalStatus == 1) {
                        // 0xffff0000 is opaque red in ARGB; it is applied to the pending-approval
                        // text inside the description view.
                        UiHelper.setForegroundColorSpan(holder.views.descriptionView, getString(StringRes.msg_pending_purchase_approve_label), 0xffff0000);
                    }

                    if (status.length() > 0) {
                        TextView tvStatus = card.findViewById(ViewIds.status_text);

                        tvStatus.setText(
                            Html.fromHtml(
                                status,
                                new Html.ImageGetter() {
                                    @Override
                                    public Drawable getDrawable(String source) {
                                        // Stays null when the source is not a number or names no
                                        // drawable, so a bad source does not throw out of
                                        // fromHtml.
                                        Drawable d = null;

                                        try {
                                            d =
                                                getResources().getDrawable(
                                                    Integer.parseInt(source)
                                                );
                                            // Bounds must be set before the image can be drawn.
                                            // Each icon is drawn 2 px smaller than its intrinsic
                                            // size in each dimension.
                                            d.setBounds(
                                                0,
                                                0,
                                                d.getIntrinsicWidth() - 2,
                                                d.getIntrinsicHeight() - 2
                                            );
                                        }
                                        catch (Resources.NotFoundException e) {
                                            // No image found for this source tag
                                        }
                                        catch (NumberFormatException e) {
                                            // No image found for this source tag
                                        }


                                        return d;
                                    }
                                },
                                null
                            )
                        );

                        // Multi-line, so each <br /> shows as a separate status line.
                        tvStatus.setSingleLine(false);
                    }

                    container.addView(card);

                    added = true;
                }
            }

            // 非单位的组
            if (groups.length() > 0) {
                for (int i = 0; i < groups.length(); i++) {
                    // A malformed entry throws here, and the catch at the end abandons the rest of
                    // the rebuild. The cards added so far stay, and no placeholder is shown.
                    final JSONObject groupInfo = groups.getJSONObject(i);
                    final int groupid = groupInfo.getInt("groupid");

                    if (groupId > 0 && groupid != groupId) {
                        continue;
                    }

                    ImageViewHolder holder = new ImageViewHolder(activity, container);

                    String desc =
                        getString(StringRes.app_resident_group_owner_label) + ": " +
                        groupInfo.getString("ownername");
                    holder.setTexts(
                        groupInfo.getString("unitid"),
                        groupInfo.getString("groupname"),
                        desc
                    );
                    // 楼栋图片
                    holder.getThumbView().setupGroupPhoto(groupid);

                    holder.setShowThumb(true);
                    // Group cards get no tag and no click listener, so houseClickListener only
                    // ever handles house cards.
                    holder.setShowArrow(false);

                    // Falls back to the generic member label when the server sends no member
                    // string. A tenant entry replaces it with the tenant string, or with the
                    // tenant label if that string is empty.
                    String statusMsg =
                        groupInfo.optString("entity_member_string").length() > 0 ?
                        groupInfo.optString("entity_member_string") :
                        getString(StringRes.app_my_property_member);
                    if (groupInfo.getBoolean("tenant")) {
                        statusMsg =
                            groupInfo.optString("entity_tenant_string").length() > 0 ?
                            groupInfo.optString("entity_tenant_string") :
                            getString(StringRes.app_resident_my_tenant);
                    }
                    holder.setStatusText(statusMsg);
                    View card = holder.getView();

                    container.addView(card);

                    added = true;
                }
            }

            // 没有提示
            if (!added) {
                __addNoneAtTheMomentTextView(container);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View.OnClickListener houseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int houseid;

            // The card tag is the house id set by setItemTag(info.houseId). Views without a tag are
            // ignored.
            if (view.getTag() == null) {
                return;
            }
            houseid = AppUtils.parseIntOrZero(view.getTag().toString());

            HouseInfo house = null;

            try {
                // The scan keeps the last match, so among duplicate house ids the later house
                // wins. An exception stops the scan with whatever was found up to that point.
                if (houses.size() > 0) {
                    for (int i = 0; i < houses.size(); i++) {
                        if (houses.get(i).houseId == houseid) {
                            house = houses.get(i);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.toString();
            }

            if (house == null) {
                return;
            }

            final HouseInfo selected = house;
            // entries and actions are filled in step, so dialog row i runs action i.
            final ArrayList<String> entries = new ArrayList<String>();
            final ArrayList<Runnable> actions = new ArrayList<Runnable>();

            if (selected.propertyInfo != null) {
                entries.add(getString(StringRes.app_viewproperty_information));

                actions.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 物业信息
                            Intent intent = new Intent(activity, ViewPropertyInfoActivity.class);
                            intent.putExtra("housejson", selected.rawJson);

                            startActivity(intent);
                        }
                    }
                );
            }

            // The contacts entry appears when any of the four contact lists is non-empty.
            if (
                selected.sellers.size() > 0
                || selected.buyerContacts.size() > 0
                || selected.developerContacts.size() > 0
                || selected.financiers.size() > 0
            ) {
                entries.add(getString(StringRes.app_common_contacts_group_label));

                actions.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 物业联系人
                            Intent intent = new Intent(activity, ViewPropertyContactInfoActivity.class);
                            intent.putExtra("housejson", selected.rawJson);

                            startActivity(intent);
                        }
                    }
                );
            }

            if (selected.purchasers != null && selected.purchasers.size() > 0) {
                entries.add(getString(StringRes.app_common_purchaser_label));

                actions.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, ViewPurchaserProfileActivity.class);
                            intent.putExtra("housejson", selected.rawJson);

                            startActivity(intent);
                        }
                    }
                );
            }

            // The property entry is always added, so the list never has fewer than one row.
            entries.add(getString(StringRes.app_mf_property_title_label, selected.title));

            actions.add(
                new Runnable() {
                    @Override
                    public void run() {
                        // 显示单位
                        openHouse(selected);
                    }
                }
            );

            // An image row needs both a non-empty URL and a non-empty label; the label serves as
            // the row text and as the photo title.
            if (selected.firstImageUrl != null && selected.firstImageUrl.length() > 0 && selected.firstImageLabel != null && selected.firstImageLabel.length() > 0) {
                entries.add(selected.firstImageLabel);
                actions.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 显示图片
                            String image = selected.firstImageUrl;
                            // A value starting with "http" (including https) is used as is.
                            // Anything else is treated as a relative path and expanded by
                            // AppUtils.prepareUrl.
                            if (!image.startsWith("http")) {
                                image = AppUtils.prepareUrl(activity, image);
                            }
                            AppUtils.startViewPhotoActivity(
                                activity,
                                image, null, true,
                                selected.firstImageLabel
                            );
                        }
                    }
                );
            }

            if (selected.secondImageUrl != null && selected.secondImageUrl.length() > 0 && selected.secondImageLabel != null && selected.secondImageLabel.length() > 0) {
                entries.add(selected.secondImageLabel);
                actions.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 显示图片
                            String image = selected.secondImageUrl;
                            if (!image.startsWith("http")) {
                                image = AppUtils.prepareUrl(activity, image);
                            }
                            AppUtils.startViewPhotoActivity(
                                activity,
                                image, null, true,
                                selected.secondImageLabel
                            );
                        }
                    }
                );
            }

            // Skips the dialog and opens the house directly when the property entry is the only
            // row. Since that entry is always present, a size of 1 already implies this, and the
            // string comparison confirms it.
            if (entries.size() == 1 && entries.get(0).equals(getString(StringRes.app_mf_property_title_label, selected.title))) {
                actions.get(0).run();
            } else {
                ContactDialogs.showOptionsDialog(
                    activity,
                    getString(StringRes.app_options_title),
                    entries.toArray(new String[entries.size()]),
                    actions.toArray(new Runnable[actions.size()])
                );
            }
        }
    };

} // end of class definition
