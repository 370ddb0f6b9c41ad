/*
 * Shows one house and lets the user edit the house's occupancy flags, agent email and details, and
 * add, edit or delete the people registered under it. onCreate parses the house from the
 * "housejson" intent extra, and reloadData rebuilds the whole page from that HouseInfo. Every
 * successful server save passes its response to applyOwnerUpdate, which swaps in the new
 * HouseInfo, patches MyHousesActivity's list and rebuilds the page. showMemberDialog builds a
 * full-screen member form and keeps its fields in this activity's fields. The save listener, the
 * photo option classes and onActivityResult therefore all read and write the same shared state:
 * photoFile, photoLoaded, photoChanged and photoView. The changed flag tracks unsaved page edits
 * for onBackPressed.
 */
package com.leaf.app.iwantto.house;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.HouseInfo;
import app.model.HouseMember;
import app.util.AppUtils;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.NetworkHelper;
import app.util.UiHelper;
import app.form.DateFormField;
import app.form.FormField;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneHouseActivity extends BaseActivity {

    /**
     * The house this screen shows. It is set once in onCreate and replaced by applyOwnerUpdate
     * after each successful save. Every builder and listener reads it, so it must be non-null
     * before reloadData runs.
     */
    public HouseInfo house;
    public LinearLayout container;
    /**
     * These boxes are recreated on every reloadData. Their visibility, not only their checked
     * state, decides which flags the save button sends.
     */
    public CheckBox forRentCheck, rentedOutCheck, dontStayHereCheck, movedInCheck;
    public ViewGroup agentGroup, detailsGroup;
    /**
     * Page fields and member-dialog fields share this block. The member fields are reassigned each
     * time showMemberDialog runs, so they always point at the most recently built dialog.
     */
    public FormField companyNameField, descriptionField, alarmPhoneField, agentEmailField, emailField, nameField, occupationField, nationalityField, phoneField, relationshipField, icField, tenantRentalField, emergencyNameField, emergencyPhoneField, emergencyRelationshipField;
    public DateFormField dobField, rentStartField, rentEndField;
    public FormField vehicleNumberField, vehicleModelField, vehicleColorField;
    public RadioButton maleRadio, femaleRadio;
    /**
     * The IC photo row of the open member dialog. It is null when the house disables IC photos for
     * that member type, and then uploadPhoto does nothing.
     */
    public ImageViewHolder photoView;
    /**
     * photoLoaded means the dialog currently shows an IC photo, either from the server or newly
     * picked. photoChanged means the user altered the photo since the dialog opened. Together they
     * decide whether a member save uploads, removes or keeps the photo.
     */
    public boolean photoLoaded, photoChanged;
    /**
     * Target file for a picked or captured photo. The gallery and camera runnables point it at the
     * member's temp file before launching, and onActivityResult compresses the confirmed picture
     * into it.
     */
    public File photoFile;
    /**
     * Unsaved-edit flag for the page's checkboxes and text fields. reloadData and a successful
     * save reset it, and onBackPressed checks it.
     */
    public boolean changed = false;
    /**
     * Required-field keys for the open member dialog. They are copied from the house when the
     * dialog is built and read by the dialog's save listener.
     */
    public ArrayList<String> requiredFields = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(ViewResIds.activity_onehouse);

        // A missing extra and malformed JSON both leave house null, and the check below turns that
        // into an immediate finish.
        String jsonString = getIntent().getStringExtra("housejson");

        if (jsonString != null) {
            try {
                house = HouseInfo.fromJson(activity, new JSONObject(jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (house == null) {
            finish();
            // Returning here keeps the view setup below from running with a null house.
            return;
        }

        container = (LinearLayout)findViewById(ViewIds.container);

        setSideMenuEnabled(false, true);
        setHeader(getString(StringRes.house_title, house.memberLabel), house.groupName);
        scheduleReload();
    }

    /**
     * Looks in the response's "owner" array for the house whose houseId matches the one shown. It
     * replaces that entry in MyHousesActivity's list, marks that screen for refresh, adopts the
     * new HouseInfo and rebuilds this page. Without a live MyHousesActivity instance it returns at
     * once, so this page also keeps its old data. If no entry matches, nothing changes. Example:
     * the array holds houses 5 and 7 while house 7 is shown, so entry 7 replaces list item 7 and
     * the page redraws from it.
     */
    public final void applyOwnerUpdate(JSONObject json) {
        MyHousesActivity myHousesActivity = MyHousesActivity.instance;

        if (myHousesActivity == null)
            return;

        HouseInfo outputHouse = null;

        try {
            // A missing "owner" key or an unreadable entry throws JSONException, which is only
            // logged, and the screen stays as it was.
            JSONArray housesJsonArray = json.getJSONArray("owner");

            for (int i = 0; i < housesJsonArray.length(); i++) {
                // fromJson can give null for an entry, and the check below skips such entries.
                HouseInfo newHouse = HouseInfo.fromJson(activity, housesJsonArray.getJSONObject(i));

                if (newHouse != null)
                    if (newHouse.houseId == house.houseId) {
                        outputHouse = newHouse;

                        int positionInList = -1;
                        // positionInList advances in step with u, so set() replaces the item at
                        // the index whose id matches. If the house is not in the list, the list is
                        // left alone but this page is still updated.
                        for (int u = 0; u < myHousesActivity.houses.size(); u++) {
                            positionInList++;
                            if (myHousesActivity.houses.get(u).houseId == newHouse.houseId) {
                                myHousesActivity.houses.set(positionInList, newHouse);
                                break;
                            }
                        }

                        if (outputHouse != null) {
                            myHousesActivity.needsRefresh = true;
                            house = outputHouse;
                            reloadData();
                        }

                        // Stops at the first matching house, so a later entry with the same id is
                        // ignored.
                        break;
                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // photo picked from the gallery
        if ((requestCode == REQUEST_GALLERY_PHOTO) && (resultCode == RESULT_OK))
        {
            // Gallery content is first copied into a fixed temp file. If that file does not exist
            // afterwards, the user gets the photo error toast instead.
            File input = new File(AppUtils.tempDir + "tempgalleryphoto.jpg");
            copyActivityResultGalleryContentToTempFile(data, input);

            if (input.exists())
                AppUtils.confirmPhoto(activity, input.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {

                    @Override
                    public void onFileReady(File file) {

                        // The output always lands in photoFile and overwrites any earlier pick for
                        // this member.
                        UiHelper.compressImageToFile(file, photoFile, 600);

                        // uploadPhoto only refreshes the preview and sets the photo flags. The
                        // file itself is sent later, when the member dialog is saved.
                        uploadPhoto();
                    }
                }, new Runnable() {
                    // Cancelling the confirmation does nothing and leaves the dialog's photo state
                    // as it was.
                    @Override
                    public void run() {
                    }
                });

            else {
                AppUtils.showToastFromResource(activity, StringRes.photo_error);
            }
        }

        // photo taken with the camera
        else if ((requestCode == REQUEST_CAMERA_PHOTO) && (resultCode == RESULT_OK))
        {
            // The camera wrote straight into photoFile, so the confirmed result is compressed back
            // into that same file.
            AppUtils.confirmPhoto(activity, photoFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {

                @Override
                public void onFileReady(File file) {

                    UiHelper.compressImageToFile(file, photoFile, 600);

                    uploadPhoto();
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // The base class decides first, and a false result means the press is not to go on to the
        // steps below.
        boolean goBack = handleBackPressed();

        if (!goBack)
            return;

        // Unsaved edits come first: the user must choose discard to leave, and choosing keep
        // editing (null listener) only closes the prompt.
        if (changed)
        {
            UiHelper.showConfirmDialogRes(activity, StringRes.confirm, StringRes.unsaved_changes, StringRes.discard, StringRes.keep_editing, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before finishing, so the discarded edits no longer count as pending.
                    changed = false;
                    finish();
                }
            }, null);

            return;
        }

        // With no unsaved edits, leaving is still blocked while the moved-in status is incomplete.
        if (showIncompleteWarning(true))
            return;

        super.onBackPressed();
    }

    /**
     * Returns true when the caller must stop. It only applies when the house requires a moved-in
     * status and the server sent both flags. If neither box is ticked, it warns and paints both
     * boxes red. If one is ticked, save and back (showSoftWarning true) pass; with false it shows
     * the moved-in warning and blocks.
     */
    public final boolean showIncompleteWarning(boolean showSoftWarning) {
        if ((house.requireMovedInStatus == 1) && (house.movedIn != null) && (house.dontStayHere != null)) {

            if ((movedInCheck.isChecked()) || (dontStayHereCheck.isChecked())) {
                if (showSoftWarning)
                    return false;

                UiHelper.showMessageBoxRes(activity, StringRes.warning, StringRes.moved_in_warning, null);
            } else {
                UiHelper.showMessageBoxRes(activity, StringRes.warning, StringRes.required_fields_missing, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The red background marks the two boxes that need a choice, and the next
                        // reloadData builds them with a white background again.
                        dontStayHereCheck.setBackgroundColor(Color.parseColor("#ff9999"));
                        movedInCheck.setBackgroundColor(Color.parseColor("#ff9999"));
                    }
                });
            }

            return true;
        }

        return false;
    }

    @Override
    public void reloadData()
    {
        // Reset first. The setChecked calls below run before the listeners are attached, so
        // loading the stored values does not mark the page as changed.
        changed = false;

        // The page is rebuilt from scratch each time.
        container.removeAllViews();

        // One listener shared by all four boxes marks the page changed. Ticking moved-in sets
        // don't-stay-here to the opposite value, and the reverse holds too. The nested callback
        // then sets the first box to the value it already holds, so the chain stops after one
        // bounce. Example: ticking moved-in sets don't-stay-here to false, whose callback sets
        // moved-in to true, which it already is.
        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                changed = true;

                // "moved in" and "don't stay here" exclude each other
                if (buttonView == movedInCheck)
                    dontStayHereCheck.setChecked(!isChecked);

                else if (buttonView == dontStayHereCheck)
                    movedInCheck.setChecked(!isChecked);
            }
        };

        // The page body is inflated without being attached, filled in below, and added to
        // container at the very end.
        View pageLayout = LayoutInflater.from(this.activity.getBaseContext()).inflate(ViewResIds.view_group, container, false);

        ((MyImageView)pageLayout.findViewById(ViewIds.photo)).setupGroupPhoto(house.groupId);

        // Builds the unit and phase lines. Example: unit number "12" and phase "A" give "<unit>:
        // 12\n<phase>: A", with a newline in front so the lines sit under the unit id. Blank or
        // null parts are left out, and with neither part the text stays empty.
        String addressText = "";

        String phaseString = "";
        String unitNumberString = "";

        if (house.propertyInfo != null) {
            if ((house.propertyInfo.unitNumber != null) && (house.propertyInfo.unitNumber.trim().length() > 0)) {
                unitNumberString += getString(StringRes.unit_number) + ": " + house.propertyInfo.unitNumber.trim() + "\n";
            }

            if ((house.propertyInfo.phaseName != null) && (house.propertyInfo.phaseName.trim().length() > 0)) {
                phaseString += getString(StringRes.phase) + ": " + house.propertyInfo.phaseName.trim() + "\n";
            }

            String unitString = "";
            unitString += unitNumberString;
            unitString += phaseString;

            unitString = unitString.trim();

            if (unitString.length() > 0)
                unitString = "\n" + unitString;

            addressText = unitString;
        }

        ((TextView)pageLayout.findViewById(ViewIds.title)).setText(house.unitId + "  " + addressText);
        ((TextView)pageLayout.findViewById(ViewIds.subtitle)).setText("");
        // The bold span covers the unit id, its two spaces and the newline that starts
        // addressText, and the 0.85 relative size applies to the address lines.
        if (addressText.length() > 0)
        {
            TextView housenameView = (TextView)pageLayout.findViewById(ViewIds.title);
            UiHelper.setRelativeSizeSpan(housenameView, addressText, 0.85f);
            housenameView.setLineSpacing(5f, 1.0f);

            UiHelper.setBoldSpan((TextView)pageLayout.findViewById(ViewIds.title), house.unitId + "  \n");
        }

        else
            UiHelper.setBoldSpan((TextView)pageLayout.findViewById(ViewIds.title), house.unitId);

        forRentCheck = (CheckBox)pageLayout.findViewById(ViewIds.forRent);
        // A null flag means the server did not send that option. Such boxes are hidden further
        // below, and the save then leaves them out.
        if (house.forRent != null)
            forRentCheck.setChecked(house.forRent);
        forRentCheck.setOnCheckedChangeListener(checkedChangeListener);

        rentedOutCheck = (CheckBox)pageLayout.findViewById(ViewIds.rentedOut);
        if (house.rentedOut != null)
            rentedOutCheck.setChecked(house.rentedOut);
        rentedOutCheck.setOnCheckedChangeListener(checkedChangeListener);

        dontStayHereCheck = (CheckBox)pageLayout.findViewById(ViewIds.dontStayHere);
        if (house.dontStayHere != null)
            dontStayHereCheck.setChecked(house.dontStayHere);
        dontStayHereCheck.setOnCheckedChangeListener(checkedChangeListener);
        // White is the normal background here, and showIncompleteWarning paints these two boxes
        // red when neither is ticked.
        dontStayHereCheck.setBackgroundColor(Color.WHITE);

        movedInCheck = (CheckBox)pageLayout.findViewById(ViewIds.movedIn);
        if (house.movedIn != null)
            movedInCheck.setChecked(house.movedIn);

        movedInCheck.setOnCheckedChangeListener(checkedChangeListener);
        movedInCheck.setBackgroundColor(Color.WHITE);

        pageLayout.findViewById(ViewIds.infoMovedIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.showMessageBoxRes(activity, StringRes.moved_in_info_title, StringRes.moved_in_info_message, null);
            }
        });
        // The info button is hidden when the server sent no don't-stay-here flag.
        if (house.dontStayHere == null) {
            pageLayout.findViewById(ViewIds.infoMovedIn).setVisibility(View.GONE);
        }

        agentGroup = (ViewGroup)pageLayout.findViewById(ViewIds.agentGroup);

        // Only users who can manage the agent see the agent block, and its contents are cleared
        // and added again on each build.
        if (house.canManageAgent) {
            agentGroup.setVisibility(View.VISIBLE);
            agentGroup.removeAllViews();

            __addDarkGrayTitleTextView(agentGroup, getString(StringRes.agent), getString(StringRes.agent_hint, getString(StringRes.agent_hint_value)));

            String email = "";

            // A known agent (userId above zero) is stored with saveUserBasic and shown as a row
            // with a profile photo. The agent's email pre-fills the field, which otherwise starts
            // empty.
            if ((house.agent != null) && (house.agent.userId > 0)) {

                AppDatabase.saveUserBasic(activity, house.agent.userId, house.agent.name, house.agent.profilePhotoMd5, house.agent.email, house.agent.phoneNumber);

                email = house.agent.email;

                final ImageViewHolder holder = new ImageViewHolder(activity, agentGroup);
                holder.getThumbView().setupProfilePhoto(house.agent.userId);
                holder.setTitle(house.agent.name);
                agentGroup.addView(holder.getView());
            }

            agentEmailField = new FormField(activity, agentGroup, "", getString(StringRes.agent_email_description), email).hideIcon();
            agentGroup.addView(agentEmailField.createView());
            agentEmailField.getInput().setHint(getString(StringRes.email));
            // Any typing marks the page changed, so back asks before discarding.
            agentEmailField.getInput().addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    changed = true;
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });

        }
        else
            agentGroup.setVisibility(View.GONE);

        // Order matters: these later checks can hide views that the blocks above made visible, and
        // the last matching rule decides the subtitle text. An agent viewer loses the agent block
        // and both moved-in controls.
        if (house.iAmAgent) {
            agentGroup.setVisibility(View.GONE);
            dontStayHereCheck.setVisibility(View.GONE);
            pageLayout.findViewById(ViewIds.infoMovedIn).setVisibility(View.GONE);
            movedInCheck.setVisibility(View.GONE);

            ((TextView)pageLayout.findViewById(ViewIds.subtitle)).setText(StringRes.agent);
        }

        // Without tenant-edit rights, the agent block and both rent flags are hidden and the
        // subtitle is cleared.
        if (!house.canEditTenant)
        {
            agentGroup.setVisibility(View.GONE);

            rentedOutCheck.setVisibility(View.GONE);
            forRentCheck.setVisibility(View.GONE);

            ((TextView)pageLayout.findViewById(ViewIds.subtitle)).setText("");
        }

        // The null-flag checks run last, so an option the server did not send stays hidden
        // whatever the permissions.
        if (house.forRent == null) {
            forRentCheck.setVisibility(View.GONE);
        }

        if (house.rentedOut == null) {
            rentedOutCheck.setVisibility(View.GONE);
        }

        if (house.movedIn == null) {
            movedInCheck.setVisibility(View.GONE);
        }

        if (house.dontStayHere == null) {
            dontStayHereCheck.setVisibility(View.GONE);
        }

        detailsGroup = (ViewGroup)pageLayout.findViewById(ViewIds.detailsGroup);

        // The details block appears if any of the three values came from the server, and only the
        // non-null values get a field.
        if ((house.companyName != null) || (house.description != null) || (house.alarmPhoneNumber != null)) {
            detailsGroup.setVisibility(View.VISIBLE);

            if (house.companyName != null) {
                companyNameField = new FormField(activity, detailsGroup, "", "", house.companyName).hideIcon();
                detailsGroup.addView(companyNameField.createView());
                companyNameField.getInput().setHint(getString(StringRes.company_name));
                companyNameField.getInput().addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        changed = true;
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            if (house.description != null) {

                descriptionField = new FormField(activity, detailsGroup, "", "", house.description).hideIcon();
                detailsGroup.addView(descriptionField.createView());
                descriptionField.setLineRange(3, 8);
                descriptionField.getInput().setHint(getString(StringRes.description));
                descriptionField.getInput().addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        changed = true;
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            if (house.alarmPhoneNumber != null) {
                alarmPhoneField = new FormField(activity, detailsGroup, "", house.alarmPhoneDescription, house.alarmPhoneNumber).hideIcon();
                alarmPhoneField.asPhone();
                detailsGroup.addView(alarmPhoneField.createView());
                alarmPhoneField.getInput().setHint(getString(StringRes.alarm_phone_number));
                alarmPhoneField.getInput().addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        changed = true;
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

        }

        setIconVisible(2, false);

        // Save sends only the page-level settings. Each flag goes as "1" or "0" and each text
        // value is URL-encoded, and each is added only when its control is not GONE. Example:
        // house 7 with only moved-in visible and ticked gives
        // "houseid=7&action=updateowner&moved_in=1".
        setTextButton(1, getString(StringRes.save), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Blocks the save while the house requires a moved-in status and neither box is
                // ticked.
                boolean stopSave = showIncompleteWarning(true);
                if (stopSave) return;

                __showLoadingIndicator(false);

                String url = "houseid=" + house.houseId + "&action=updateowner";

                if (dontStayHereCheck.getVisibility() != View.GONE)
                    url += "&dontstayhere=" + (dontStayHereCheck.isChecked() ? "1" : "0");

                if (forRentCheck.getVisibility() != View.GONE)
                    url += "&forrent=" + (forRentCheck.isChecked() ? "1" : "0");

                if (rentedOutCheck.getVisibility() != View.GONE)
                    url += "&rentedout=" + (rentedOutCheck.isChecked() ? "1" : "0");

                if (movedInCheck.getVisibility() != View.GONE)
                    url += "&moved_in=" + (movedInCheck.isChecked() ? "1" : "0");

                if ((agentGroup.getVisibility() != View.GONE) && (agentEmailField != null)) {
                    url += "&agentemail=" + AppUtils.urlEncode(agentEmailField.getValue());
                }

                if ((detailsGroup.getVisibility() != View.GONE) && (descriptionField != null)) {
                    url += "&description=" + AppUtils.urlEncode(descriptionField.getValue());
                }

                if ((detailsGroup.getVisibility() != View.GONE) && (companyNameField != null)) {
                    url += "&company_name=" + AppUtils.urlEncode(companyNameField.getValue());
                }

                if ((detailsGroup.getVisibility() != View.GONE) && (alarmPhoneField  != null)) {
                    url += "&alarm_phonenumber=" + AppUtils.urlEncode(alarmPhoneField.getValue());
                }

                // The callback stops if activity is null, otherwise it hides the loader. On
                // success it clears changed and passes the returned JSON to applyOwnerUpdate,
                // which reloads this page from the server's copy.
                SyncApi.requestAsync(activity, "resident/save-resident-settings.php", url, new SyncApi.ResponseListener() {
                    @Override
                    public void onResponse(SyncApi.ApiResponse response)
                    {
                        if (activity == null) return;
                        __hideLoadingIndicator();

                        if (response.isSuccess())
                        {
                            changed = false;
                            AppUtils.showToastFromResource(activity, StringRes.saved);
                            applyOwnerUpdate(response.json);
                        }   else {
                            response.showErrorDialog(activity);
                        }
                    }
                });
            }
        });

        setButtonVisible(1, true);

        ViewGroup membersGroup = (ViewGroup)pageLayout.findViewById(ViewIds.membersGroup);
        membersGroup.removeAllViews();

        // The header shows the member count against the per-unit limit. Example: label
        // "Residents", 3 entries and limit 5 give "Residents (3/5)". The count includes every
        // entry in under, owners too.
        __addDarkGrayTitleTextView(membersGroup,
                house.memberLabel + " (" + house.under.size() + "/" + house.pplPerUnit + ")");

        // 11dp of padding is applied on each side of the plus icons in the add rows.
        final int padding = UiHelper.dpToPx(activity, 11);

        // The add rows pass a null member, so showMemberDialog starts a blank form. The boolean
        // picks resident (false) or tenant (true) settings.
        if (house.canAddResident)
        {
            String text = getString(StringRes.add_format, house.memberLabel);

            final ImageViewHolder holder = new ImageViewHolder(activity, membersGroup);
            holder.setTitle(text);
            holder.getFullView().setupResourcePhoto(DrawableResIds.plus);
            holder.getFullView().setImageAlpha(200);
            holder.getFullView().setPadding(padding, padding, padding, padding);
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMemberDialog(false, null);
                }
            });
            holder.setShowArrow(true);
            membersGroup.addView(holder.getView());
        }

        if (house.canAddTenant)
        {
            String text = getString(StringRes.add_format, house.tenantLabel);

            final ImageViewHolder holder = new ImageViewHolder(activity, membersGroup);

            holder.setTitle(text);
            holder.getFullView().setupResourcePhoto(DrawableResIds.plus);
            holder.getFullView().setImageAlpha(200);
            holder.getFullView().setPadding(padding, padding, padding, padding);
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMemberDialog(true, null);
                }
            });
            holder.setShowArrow(true);
            membersGroup.addView(holder.getView());
        }

        // The occupancy form row appears only when both its URL and its name are non-empty, and
        // the URL goes through prepareUrl before it is opened.
        if ((house.occupancyFormUrl.length() > 0) && (house.occupancyFormName.length() > 0))
        {
            final ImageViewHolder holder = new ImageViewHolder(activity, membersGroup);

            holder.setTitle(house.occupancyFormName);
            holder.getFullView().setupResourcePhoto(DrawableResIds.link);
            holder.getFullView().setImageAlpha(200);
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String openUrlString = AppUtils.prepareUrl(getProfileContext(), house.occupancyFormUrl);

                    AppUtils.openUrl(getWarningDialogContext(), openUrlString);
                }
            });
            holder.setShowArrow(true);
            membersGroup.addView(holder.getView());
        }

        if (house.under.size() > 0)
        {
            for (int i = 0; i < house.under.size(); i++)
            {
                final HouseMember member =  house.under.get(i);
                String subtitle = member.email;

                // Only confirmed members are stored with saveUserBasic. Pending ones show their
                // pending code in place of an email.
                if (!member.pending)
                    AppDatabase.saveUserBasic(activity, member.userId, member.name, member.md5, subtitle, member.phone);

                final ImageViewHolder holder = new ImageViewHolder(activity, membersGroup);

                holder.getThumbView().setupProfilePhoto(member.userId);
                if (member.pending) {
                    subtitle = getString(StringRes.pending_code) + ": " + member.pendingCode;
                }

                holder.setDetails(member.name, subtitle, null);

                // Owner rows are highlighted and get no click listener, so they cannot be opened
                // for editing here.
                if (member.owner) {
                    holder.setLabel(house.ownerLabel);
                    holder.viewHolder.rowView.setBackgroundColor(getResources().getColor(AppColors.owner_background));
                }   else {
                    String label = house.memberLabel;
                    if (member.tenant)
                        label = house.tenantLabel;
                    holder.setLabel(label);

                    holder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Editing needs the edit right for the member's type. Otherwise a
                            // non-agent viewer gets the contact-agent toast, but only if the house
                            // has an agent. In every other case the tap does nothing.
                            if ((!member.tenant && house.canEditResident) || (member.tenant && house.canEditTenant))
                                showMemberDialog(member.tenant, member);
                            else {

                                if (!house.iAmAgent)
                                    if (house.agent != null)
                                        AppUtils.showToastFromResource(getWarningDialogContext(), StringRes.contact_agent);
                            }
                        }
                    });
                }

                membersGroup.addView(holder.getView());
            }
        }

        // The page is attached last, after all its children are in place.
        container.addView(pageLayout);
    }

    /**
     * Returns the house's own tenant or resident list of required-field keys, the same list object
     * and not a copy.
     */
    public final ArrayList<String> getRequiredFieldNamesFor(boolean isTenant) {
        if (isTenant)
            return house.editTenantRequiredFields;

        return house.editResidentRequiredFields;
    }

    /**
     * Per-member temp photo file, e.g. memberId 42 gives "hm42.jpg" in AppUtils.tempDir. Members
     * with the same id share one file.
     */
    public final File buildMemberPhotoFile(HouseMember member) {
        return new File(AppUtils.tempDir, "hm" + member.memberId + ".jpg");
    }

    /**
     * Nothing is sent here. The method shows the new file in the dialog's photo row and sets
     * photoChanged and photoLoaded, which makes the next member save attach the file. It does
     * nothing when IC photos are off (photoView is null) or the file does not exist.
     */
    public final void uploadPhoto() {
        if ((photoView != null) && (photoFile.exists())) {

            photoChanged = true;
            photoLoaded = true;

            // The old image is unloaded first so the view reloads from the file, even when the
            // path is unchanged.
            photoView.getThumbView().unloadImage();

            photoView.getThumbView().loadFileWhenLaidOut(photoFile.getAbsolutePath(), DrawableResIds.icon);
        }
    }

    /**
     * Builds and shows a full-screen form for adding (member null) or editing a resident or
     * tenant. The field references it creates are stored in this activity, so only one dialog's
     * state is live at a time, and opening another one repoints them.
     */
    public final void showMemberDialog(final boolean isTenant, final HouseMember member) {
        final Dialog dialog = new Dialog(activity);
        // Back can cancel the dialog, but a tap outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ViewResIds.view_person);

        // This local container shadows the page's container field, so every field below goes into
        // the dialog and not the page.
        final LinearLayout container = (LinearLayout) dialog.findViewById(ViewIds.container);

        ((TextView) dialog.findViewById(ViewIds.message)).setText("");

        // A null member becomes a new HouseMember, so the prefill reads below also work for a new
        // entry.
        final HouseMember memberData = (member == null ? new HouseMember() : member);
        final String memberIdText = "" + memberData.memberId;

        // Only stored members (id above zero) get the remove button.
        if (memberData.memberId > 0) {
            dialog.findViewById(ViewIds.removeUserBtn).setVisibility(View.VISIBLE);
            dialog.findViewById(ViewIds.removeUserBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Deletion asks for confirmation first. The request carries the house id, the
                    // member id text and action deletemember.
                    UiHelper.showConfirmDialogRes(getDeleteDialogContext(), StringRes.confirm, StringRes.delete_member_confirm, StringRes.delete, StringRes.cancel,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            // The dialog is hidden, not dismissed, while the request runs, and it
                            // is shown again when the response arrives, so an error leaves the
                            // user on the same form. On success it is dismissed and the page
                            // refreshes from the response.
                            dialog.hide();
                            __showLoadingIndicator(false);

                            String url = "houseid=" + getHouse().houseId + "&housememberid=" + memberIdText + "&action=deletemember";

                            SyncApi.requestAsync(getDeleteRequestContext(), "resident/save-resident-settings.php", url, new SyncApi.ResponseListener() {
                                @Override
                                public void onResponse(SyncApi.ApiResponse response)
                                {
                                    if (activity == null) return;
                                    __hideLoadingIndicator();
                                    dialog.show();

                                    if (response.isSuccess())
                                    {
                                        AppUtils.showToastFromResource(getDeleteMemberToastContext(), StringRes.member_deleted);

                                        dialog.dismiss();
                                        applyOwnerUpdate(response.json);
                                    }
                                    else
                                        response.showToastError(getDeleteMemberErrorContext());
                                }
                            });
                        }
                    }, null);
                }
            });
        }

        // The listener is attached before the fields below exist, but it reads them only on click,
        // after the whole form has been built. Each required key whose input is empty adds one
        // line to the warning. Example: with "name" and "dob" required and both empty, the warning
        // lists two lines and nothing is sent.
        dialog.findViewById(ViewIds.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean passedVerification = true;
                String passedVerificationMessage = "";

                if (getRequiredFieldNames().contains("name") && (getNameField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.name)) + "\n";
                }

                if (getRequiredFieldNames().contains("email") && (getEmailField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.email)) + "\n";
                }

                if (getRequiredFieldNames().contains("ic") && (getIcField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.ic)) + "\n";
                }

                // The IC photo counts as filled whenever photoLoaded is true, whether the picture
                // came from the server or was just picked.
                if (getRequiredFieldNames().contains("ic_photo") && (!isPhotoLoaded())) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.ic_photo)) + "\n";
                }

                if (getRequiredFieldNames().contains("phone_number") && (getPhoneField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.phone)) + "\n";
                }

                if (getRequiredFieldNames().contains("gender") && (!getFemaleRadio().isChecked()) && (!getMaleRadio().isChecked())) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.gender)) + "\n";
                }

                if (getRequiredFieldNames().contains("dob") && (getDobField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.date_of_birth)) + "\n";
                }

                // Relationship applies only to residents and the tenant_ keys only to tenants,
                // matching the fields the form builds for each type.
                if ((!isTenant) && (getRequiredFieldNames().contains("relationship")) && (getRelationshipField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.relationship)) + "\n";
                }

                if (getRequiredFieldNames().contains("occupation") && (getOccupationField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.occupation)) + "\n";
                }

                if (getRequiredFieldNames().contains("nationality") && (getNationalityField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.nationality)) + "\n";
                }

                if (getRequiredFieldNames().contains("emergency_contact_name") && (getEmergencyNameField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.emergency_contact) + " " +
                            getString(StringRes.name)) + "\n";
                }

                if (getRequiredFieldNames().contains("emergency_contact_phone_number") && (getEmergencyPhoneField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.emergency_contact) + " " +
                            getString(StringRes.phone)) + "\n";
                }

                if (getRequiredFieldNames().contains("emergency_contact_relationship") && (getEmergencyRelationshipField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.emergency_contact) + " " +
                            getString(StringRes.relationship)) + "\n";
                }

                if (isTenant && getRequiredFieldNames().contains("tenant_rental") && (getTenantRentalField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.rental)) + "\n";
                }

                if (isTenant && getRequiredFieldNames().contains("tenant_rent_start") && (getRentStartField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.rent_start_date)) + "\n";
                }

                if (isTenant && getRequiredFieldNames().contains("tenant_rent_end") && (getRentEndField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.rent_end_date)) + "\n";
                }

                if (getRequiredFieldNames().contains("vehicle_number") && (getVehicleNumberField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.vehicle_number)) + "\n";
                }

                if (getRequiredFieldNames().contains("vehicle_model") && (getVehicleModelField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.vehicle_model)) + "\n";
                }

                if (getRequiredFieldNames().contains("vehicle_color") && (getVehicleColorField().getValue().length() == 0)) {
                    passedVerification = false;
                    passedVerificationMessage += "- " + getString(StringRes.field_required_format, getString(StringRes.vehicle_color)) + "\n";
                }

                if (!passedVerification)
                {
                    UiHelper.showMessageBox(getWarningContext(), getString(StringRes.warning), getString(StringRes.required_fields_missing) + "\n\n" + passedVerificationMessage, null);
                }
                else {

                    // All values go as multipart form parts. Hidden fields are still read and
                    // sent, so hiding a field changes only what the user sees.
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("houseid", "" + getHouse().houseId);
                    map.put("housememberid", memberIdText);

                    map.put("action", "updatemember");
                    map.put("istenant", isTenant ? "1" : "0");

                    // Email is sent only while its input is enabled.
                    if ((getEmailField() != null) && getEmailField().getInput().isEnabled())
                        map.put("email", getEmailField().getValue());

                    map.put("name", getNameField().getValue());

                    // Tenants have no relationship field, so an empty relationship is sent for
                    // them.
                    String relationShipString = "";
                    if (!isTenant)
                        relationShipString = getRelationshipField().getValue();

                    map.put("relationship", relationShipString);
                    map.put("occupation", getOccupationField().getValue());
                    map.put("nationality", getNationalityField().getValue());

                    map.put("emergency_contact_name", getEmergencyNameField().getValue());
                    map.put("emergency_contact_phonenumber", getEmergencyPhoneField().getValue());
                    map.put("emergency_contact_relationship", getEmergencyRelationshipField().getValue());

                    map.put("vehicle_number", getVehicleNumberField().getValue());
                    map.put("vehicle_model", getVehicleModelField().getValue());
                    map.put("vehicle_color", getVehicleColorField().getValue());

                    map.put("dob", getDobField().getValue());
                    map.put("ic", getIcField().getValue());

                    map.put("phone", getPhoneField().getValue());

                    // Gender is left out of the request when neither radio is checked.
                    if (getFemaleRadio().isChecked())
                        map.put("gender", "female");
                    else
                        if (getMaleRadio().isChecked())
                            map.put("gender", "male");

                    if (isTenant) {
                        map.put("rental", getTenantRentalField().getValue());

                        map.put("rentstartdate", getRentStartField().getValue());
                        map.put("rentenddate", getRentEndField().getValue());
                    }

                    final ArrayList<NetworkHelper.FilePart> fileList = new ArrayList<NetworkHelper.FilePart>();

                    // If the photo changed and is loaded, photoFile is uploaded as the "icphoto"
                    // JPEG part. If it changed but is not loaded, the user deleted it, so
                    // remove_ic_photo=1 is sent. If it did not change, neither is sent.
                    if (isPhotoChanged() && isPhotoLoaded()) {
                        fileList.add(new NetworkHelper.FilePart(getPhotoFile(), "icphoto", "image/jpeg"));
                    } else if (isPhotoChanged() && (!isPhotoLoaded())) {
                        map.put("remove_ic_photo", "1");
                    }

                    dialog.hide();
                    __showLoadingIndicator(false);

                    // The response path works like the delete path: check activity, hide the
                    // loader and show the dialog again, then dismiss and refresh on success.
                    SyncApi.postWithFilesAsync(getSaveMemberContext(), "resident/save-resident-settings.php", map, fileList, new SyncApi.ResponseListener() {
                        @Override
                        public void onResponse(SyncApi.ApiResponse response)
                        {
                            if (activity == null) return;

                            __hideLoadingIndicator();
                            dialog.show();

                            if (response.isSuccess())
                            {
                                AppUtils.showToastFromResource(getSaveMemberToastContext(), StringRes.saved);
                                dialog.dismiss();
                                applyOwnerUpdate(response.json);
                            } else {
                                // Status -2 gets the member-exists warning instead of the generic
                                // error toast.
                                if (response.hasStatus(-2)) {
                                    UiHelper.showMessageBoxRes(getSaveMemberDuplicateContext(), StringRes.warning, StringRes.member_exists, null);
                                }
                                else
                                    response.showToastError(getSaveMemberErrorContext());
                            }
                        }
                    }, null);
                }
            }
        });

        // The house's reminder text for this member type is shown at the top of the form when it
        // is non-empty.
        String hintText = (isTenant ? house.editTenantShowReminder : house.editResidentShowReminder);
        if ((hintText != null) && (hintText.length() > 0))
        {
            __addCenterTextView(container, hintText);
        }

        ArrayList<String> editRequiredFields = getRequiredFieldNamesFor(isTenant);
        // Stored for the save listener, which reads it through getRequiredFieldNames.
        requiredFields = editRequiredFields;

        // requiredFormatString is reset before every field so one field's " *" marker does not
        // carry over to the next. Example: a required name gets the label "<name> *".
        String requiredFormatString = "";

        if (editRequiredFields.contains("name"))
            requiredFormatString = " *";

        // Each field is prefilled from memberData, so a new HouseMember yields an empty form.
        nameField = new FormField(activity, container, getString(StringRes.name) + requiredFormatString, null, memberData.name);
        container.addView(nameField.createView());

        requiredFormatString = "";

        if (editRequiredFields.contains("phone_number"))
            requiredFormatString = " *";

        phoneField = new FormField(activity, container, getString(StringRes.phone) + requiredFormatString, null, memberData.phone).asInteger();
        container.addView(phoneField.createView());

        String suffix = getString(StringRes.email_description);

        // only new or pending members get the email description
        if ((memberData.memberId > 0) && (!memberData.pending))
            suffix = null;

        requiredFormatString = "";

        if (editRequiredFields.contains("email"))
            requiredFormatString = " *";

        emailField = new FormField(activity, container, getString(StringRes.email) + requiredFormatString, suffix, memberData.email);
        container.addView(emailField.createView());

        if (isTenant) {

            requiredFormatString = "";

            if (editRequiredFields.contains("tenant_rental"))
                requiredFormatString = " *";

            // The label carries the house currency. An existing rental above zero is shown
            // formatted, and otherwise the field starts empty.
            tenantRentalField = new FormField(activity, container, getString(StringRes.rental) + requiredFormatString + " (" + house.currency + ")", null,
                    (memberData.rental > 0 ? AppUtils.formatPrice(memberData.rental) : "")).asDecimal();

            container.addView(tenantRentalField.createView());

            // hideFields uses the same keys as the required list. A hidden field is still built,
            // so its value is still checked and sent.
            if (this.house.hideFields.contains("tenant_rental"))
                tenantRentalField.createView().setVisibility(View.GONE);

            requiredFormatString = "";

            if (editRequiredFields.contains("tenant_rent_start"))
                requiredFormatString = " *";

            rentStartField = new DateFormField(activity, container, getString(StringRes.rent_start_date) + requiredFormatString, null, memberData.rentStart);
            container.addView(rentStartField.createView());

            if (this.house.hideFields.contains("tenant_rent_start"))
                rentStartField.createView().setVisibility(View.GONE);

            requiredFormatString = "";

            if (editRequiredFields.contains("tenant_rent_end"))
                requiredFormatString = " *";

            rentEndField = new DateFormField(activity, container, getString(StringRes.rent_end_date) + requiredFormatString, null, memberData.rentEnd);
            container.addView(rentEndField.createView());

            if (this.house.hideFields.contains("tenant_rent_end"))
                rentEndField.createView().setVisibility(View.GONE);

        }

        requiredFormatString = "";

        if (editRequiredFields.contains("ic"))
            requiredFormatString = " *";

        icField = new FormField(activity, container, getString(StringRes.ic) + requiredFormatString, null, memberData.icNumber);
        container.addView(icField.createView());

        if (this.house.hideFields.contains("ic"))
            icField.createView().setVisibility(View.GONE);

        // Photo edits start fresh for each dialog.
        photoChanged = false;

        // A setting of 1 enables the IC photo row for this member type, and any other value leaves
        // photoView null.
        int enableIcPhotoSetting = (isTenant ? house.editTenantEnableIcPhoto : house.editResidentEnableIcPhoto);

        if (enableIcPhotoSetting == 1) {

            requiredFormatString = "";

            if (editRequiredFields.contains("ic_photo"))
                requiredFormatString = " *";

            photoView = new ImageViewHolder(activity, container);
            photoView.setShowArrow(false);

            photoView.setTitle(getString(StringRes.ic_photo) + requiredFormatString);
            // An existing server photo counts as loaded. The member's temp file is passed to the
            // view as well, and ShowExistingPhotoRunnable checks and opens that same file.
            if (memberData.icPhotoUrl.length() > 0)
            {
                photoLoaded = true;
                photoView.getThumbView().setUrlFileWhenMeasured(memberData.icPhotoUrl, DrawableResIds.icon, buildMemberPhotoFile(memberData));
            }   else {
                photoLoaded = false;
                photoView.getThumbView().setupResourcePhoto(DrawableResIds.icon);
            }
            // The options listener gets this dialog's member, so the gallery and camera actions
            // target that member's temp file.
            photoView.setOnClickListener(new PhotoOptionsListener(this, memberData));
            container.addView(photoView.getView());

            if (this.house.hideFields.contains("ic_photo"))
                photoView.getView().setVisibility(View.GONE);
        }

        else {
            // Set to null so uploadPhoto gets no photo row from an earlier dialog.
            photoView = null;
        }

        requiredFormatString = "";

        if (editRequiredFields.contains("dob"))
            requiredFormatString = " *";

        dobField = new DateFormField(activity, container, getString(StringRes.date_of_birth) + requiredFormatString, null, memberData.dob);
        container.addView(dobField.createView());

        if (this.house.hideFields.contains("dob"))
            dobField.createView().setVisibility(View.GONE);

        requiredFormatString = "";

        if (editRequiredFields.contains("gender"))
            requiredFormatString = " *";

        // The gender radios come from their own layout with a 25dp bottom margin.
        View radioLayout = LayoutInflater.from(this.activity.getBaseContext()).inflate(ViewResIds.view_radios, container, false);

        LinearLayout.LayoutParams radioParams = (LinearLayout.LayoutParams)radioLayout.getLayoutParams();
        radioParams.bottomMargin = UiHelper.dpToPx(activity, 25);

        ((TextView)radioLayout.findViewById(ViewIds.radioTitle)).setText(getString(StringRes.gender) + requiredFormatString);

        maleRadio = (RadioButton)radioLayout.findViewById(ViewIds.radio1);
        maleRadio.setText(StringRes.male);

        femaleRadio = (RadioButton)radioLayout.findViewById(ViewIds.radio2);
        femaleRadio.setText(StringRes.female);

        // A stored gender of "male" or "female" preselects the matching radio, and any other value
        // leaves both unchecked.
        if (memberData.gender.equals("male"))
            maleRadio.setChecked(true);
        else
            if (memberData.gender.equals("female"))
                femaleRadio.setChecked(true);

        container.addView(radioLayout);

        if (this.house.hideFields.contains("gender"))
            radioLayout.setVisibility(View.GONE);

        if (!isTenant) {

            requiredFormatString = "";

            if (editRequiredFields.contains("relationship"))
                requiredFormatString = " *";

            relationshipField = new FormField(activity, container, getString(StringRes.relationship) + requiredFormatString, null, memberData.relationship);
            container.addView(relationshipField.createView());

            if (this.house.hideFields.contains("relationship"))
                relationshipField.createView().setVisibility(View.GONE);

        }

        requiredFormatString = "";

        if (editRequiredFields.contains("occupation"))
            requiredFormatString = " *";

        occupationField = new FormField(activity, container, getString(StringRes.occupation) + requiredFormatString, null, memberData.occupation);
        container.addView(occupationField.createView());

        if (this.house.hideFields.contains("occupation"))
            occupationField.createView().setVisibility(View.GONE);

        requiredFormatString = "";

        if (editRequiredFields.contains("nationality"))
            requiredFormatString = " *";

        nationalityField = new FormField(activity, container, getString(StringRes.nationality) + requiredFormatString, null, memberData.nationality);
        container.addView(nationalityField.createView());

        if (this.house.hideFields.contains("nationality"))
            nationalityField.createView().setVisibility(View.GONE);

        // The vehicle header appears unless all three vehicle fields are hidden, and the emergency
        // contact header below follows the same rule.
        if (!(this.house.hideFields.contains("vehicle_number") && this.house.hideFields.contains("vehicle_model") &&
                this.house.hideFields.contains("vehicle_color"))) {
            __addLightGrayTitleTextView(container, getString(StringRes.vehicle));
        }

        requiredFormatString = "";

        if (editRequiredFields.contains("vehicle_number"))
            requiredFormatString = " *";

        vehicleNumberField = new FormField(activity, container, getString(StringRes.vehicle_number) + requiredFormatString, null, memberData.vehicleNumber);
        container.addView(vehicleNumberField.createView());

        if (this.house.hideFields.contains("vehicle_number"))
            vehicleNumberField.createView().setVisibility(View.GONE);

        requiredFormatString = "";

        if (editRequiredFields.contains("vehicle_model"))
            requiredFormatString = " *";

        vehicleModelField = new FormField(activity, container, getString(StringRes.vehicle_model) + requiredFormatString, null, memberData.vehicleModel);
        container.addView(vehicleModelField.createView());

        if (this.house.hideFields.contains("vehicle_model"))
            vehicleModelField.createView().setVisibility(View.GONE);

        requiredFormatString = "";

        if (editRequiredFields.contains("vehicle_color"))
            requiredFormatString = " *";

        vehicleColorField = new FormField(activity, container, getString(StringRes.vehicle_color) + requiredFormatString, null, memberData.vehicleColor);
        container.addView(vehicleColorField.createView());

        if (this.house.hideFields.contains("vehicle_color"))
            vehicleColorField.createView().setVisibility(View.GONE);

        if (!(this.house.hideFields.contains("emergency_contact_name") && this.house.hideFields.contains("emergency_contact_phone_number") &&
                this.house.hideFields.contains("emergency_contact_relationship")) ) {
            __addLightGrayTitleTextView(container, getString(StringRes.emergency_contact));
        }

        requiredFormatString = "";

        if (editRequiredFields.contains("emergency_contact_name"))
            requiredFormatString = " *";

        emergencyNameField = new FormField(activity, container, getString(StringRes.name) + requiredFormatString, null, memberData.emergencyContactName);
        container.addView(emergencyNameField.createView());

        if (this.house.hideFields.contains("emergency_contact_name"))
            emergencyNameField.createView().setVisibility(View.GONE);

        requiredFormatString = "";

        if (editRequiredFields.contains("emergency_contact_phone_number"))
            requiredFormatString = " *";

        emergencyPhoneField = new FormField(activity, container, getString(StringRes.phone) + requiredFormatString, null, memberData.emergencyContactPhone);
        emergencyPhoneField.asPhone();
        container.addView(emergencyPhoneField.createView());

        if (this.house.hideFields.contains("emergency_contact_phone_number"))
            emergencyPhoneField.createView().setVisibility(View.GONE);

        requiredFormatString = "";

        if (editRequiredFields.contains("emergency_contact_relationship"))
            requiredFormatString = " *";

        emergencyRelationshipField = new FormField(activity, container, getString(StringRes.relationship) + requiredFormatString, null, memberData.emergencyContactRelationship);
        container.addView(emergencyRelationshipField.createView());

        if (this.house.hideFields.contains("emergency_contact_relationship"))
            emergencyRelationshipField.createView().setVisibility(View.GONE);

        // Full-screen sizing is applied after the dialog is shown.
        dialog.show();
        UiHelper.setDialogFullScreen(activity, dialog);
    }

    // Accessors used by the listeners and the photo option classes

    FormField getEmailField()
    {
        return emailField;
    }

    ArrayList<String> getRequiredFieldNames()
    {
        // Returns the list set by the most recently built member dialog.
        return requiredFields;
    }

    FormField getNameField()
    {
        return nameField;
    }

    FormField getIcField()
    {
        return icField;
    }

    boolean isPhotoLoaded()
    {
        return photoLoaded;
    }

    FormField getPhoneField()
    {
        return phoneField;
    }

    RadioButton getFemaleRadio()
    {
        return femaleRadio;
    }

    RadioButton getMaleRadio()
    {
        return maleRadio;
    }

    DateFormField getDobField()
    {
        return dobField;
    }

    FormField getRelationshipField()
    {
        return relationshipField;
    }

    FormField getOccupationField()
    {
        return occupationField;
    }

    FormField getNationalityField()
    {
        return nationalityField;
    }

    FormField getEmergencyNameField()
    {
        return emergencyNameField;
    }

    FormField getEmergencyPhoneField()
    {
        return emergencyPhoneField;
    }

    FormField getEmergencyRelationshipField()
    {
        return emergencyRelationshipField;
    }

    FormField getTenantRentalField()
    {
        return tenantRentalField;
    }

    DateFormField getRentStartField() {
        return rentStartField;
    }

    DateFormField getRentEndField() {
        return rentEndField;
    }

    FormField getVehicleNumberField() {
        return vehicleNumberField;
    }

    FormField getVehicleModelField() {
        return vehicleModelField;
    }

    FormField getVehicleColorField() {
        return vehicleColorField;
    }

    BaseActivity getDeleteRequestContext() {
        return activity;
    }

    BaseActivity getWarningContext() {
        return activity;
    }

    BaseActivity getDeleteDialogContext() {
        return activity;
    }

    BaseActivity getProfileContext() {
        return activity;
    }

    HouseInfo getHouse() {
        return house;
    }

    BaseActivity getWarningDialogContext() {
        return activity;
    }

    boolean isPhotoChanged() {
        return photoChanged;
    }

    File getPhotoFile() {
        return photoFile;
    }

    BaseActivity getDeleteMemberErrorContext() {
        return activity;
    }

    BaseActivity getDeleteMemberToastContext() {
        return activity;
    }

    BaseActivity getPhotoViewContext() {
        return activity;
    }

    BaseActivity getSaveMemberDuplicateContext() {
        return activity;
    }

    BaseActivity getSaveMemberErrorContext() {
        return activity;
    }

    BaseActivity getSaveMemberToastContext() {
        return activity;
    }

    ImageViewHolder getPhotoView() {
        return photoView;
    }

    BaseActivity getPhotoDialogContext() {
        return activity;
    }

    boolean setPhotoLoaded(boolean loaded) {
        // These setters return the value they store, and the photo runnables ignore it.
        return photoLoaded = loaded;
    }

    boolean setPhotoChanged(boolean changed) {
        return photoChanged = changed;
    }

    File setPhotoFile(File file) {
        return photoFile = file;
    }

    BaseActivity getSaveMemberContext() {
        return activity;
    }

    File getMemberPhotoFileFor(HouseMember member) {
        return buildMemberPhotoFile(member);
    }
}
