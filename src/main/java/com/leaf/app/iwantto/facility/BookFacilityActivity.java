/*
 * Runs a facility-booking screen. It downloads the facility list, lets the user filter it by group
 * and open one facility, then pick a date, load that day's opening and booked slots, and submit a
 * booking through a dialog. Shared fields carry the flow: currentFacility and the selected date
 * are set first, then loadBookedSlots fills openingSlots, bookableSlots and the server's slot
 * rules. The dialog's spinners write the selected start and end lists, which buildBookingUrl turns
 * into request parameters. Prices are shown through a 300 ms debounced runnable that first shows
 * the stored rates and then asks the server for the exact amount.
 */
package com.leaf.app.iwantto.facility;

import app.chat.adapter.FacilityPhotoAdapter;
import app.chat.adapter.BigPhotoViewHolder;
import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.EquipmentItem;
import app.model.FacilityTimeSlot;
import app.model.MenuRow;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.util.UiHelper;
import app.form.FormField;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.guna.libmultispinner.MultiSelectionSpinner;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.settings.EditPersonalInfoActivity;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyListView;
import com.leaf.common.view.MyScrollView;
import com.thebnich.floatinghintedittext.FloatingHintEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFacilityActivity extends BaseActivity {

    /**
     * Adapter for the facility list. It is created in setupFacilityList and is null before the
     * first response, which is why setGroupId checks it.
     */
    public FacilityPhotoAdapter facilityAdapter;
    /**
     * Group filter, where 0 means all groups, as setGroupId shows the allGroups title for it. It
     * is seeded from the "groupid" intent extra and changed by the group picker.
     */
    public int groupId = 0;

    /**
     * Facilities parsed from the list response. resolveGroupIds and the list click handler read
     * it, so both depend on that response having arrived.
     */
    public ArrayList<EquipmentItem> facilities;
    /**
     * The facility shown in the detail view, or null while the list is shown. onBackPressed clears
     * it, and loadBookedSlots compares against it to drop replies for a facility that is no longer
     * open.
     */
    public EquipmentItem currentFacility;
    /**
     * Every slot returned for the selected date, full ones included. Positions in the multi-select
     * spinner index straight into this list.
     */
    public ArrayList<FacilityTimeSlot> openingSlots;
    /**
     * The slots of openingSlots whose quantityAvailable is not 0, in the same order. The
     * single-select spinner lists exactly these slots, so its positions index here.
     */
    public ArrayList<FacilityTimeSlot> bookableSlots;
    /**
     * A value of 1 switches the dialog to server-defined slots; any other value uses start times
     * stepped from the opening hours. It is also sent as is_book_by_slot with the booking.
     */
    public int bookBySlot = 0;
    /**
     * Per-booking slot cap from the server. A value of 1 gives a plain spinner and any other value
     * the multi-select one; a value below 1 skips the cap check in the selection handler.
     */
    public int maxSlotSelection = 1;
    /**
     * Minutes between offered start times, from minute_per_step. buildStartTimeOptions divides
     * each slot's length by it.
     */
    public int minutePerStep = 15;
    /**
     * Set while the profile is incomplete, so that onResume reruns reloadData when the user comes
     * back from the settings screen.
     */
    public boolean needsSetup = false;

    /**
     * Today's date, captured on each reloadData. The date picker rejects days before it.
     */
    public int todayYear;
    public int todayMonth;
    public int todayDay;
    /**
     * The day the booking is for. The month is zero-based as in Calendar, hence the +1 wherever it
     * goes into a request.
     */
    public int selectedYear;
    public int selectedMonth;
    public int selectedDay;
    /**
     * Four parallel lists: index i in each describes one chosen time range. Multi-select slot mode
     * can hold several entries; the other modes hold one. buildBookingUrl refuses to build a
     * request when the start lists are empty or differ in length.
     */
    public ArrayList<Integer> selectedStartHours;
    public ArrayList<Integer> selectedStartMinutes;
    public ArrayList<Integer> selectedEndHours;
    public ArrayList<Integer> selectedEndMinutes;

    /**
     * Legal name and identity number typed into the legal-info dialog. They are sent with the
     * booking and written to the database only after it succeeds.
     */
    public String legalName;
    public String userIc;

    /**
     * Both dialogs are rebuilt each time they open. bookingDialog stays referenced after
     * dismissal, so late payment callbacks still find its views.
     */
    public Dialog bookingDialog;
    public Dialog legalInfoDialog;
    /**
     * The one delayed payment refresh waiting to run. postPaymentUpdate removes it from the
     * handler before posting a replacement.
     */
    public Runnable pendingUpdate;
    /**
     * Looked up in reloadData only after the profile check passes; setupFacilityList and
     * onBackPressed rely on that.
     */
    public MyListView facilityListView;

    /**
     * Builds the screen, applies the group from the launching intent and calls scheduleReload for
     * the first load. Outside SDK mode it also registers a dynamic shortcut whose intent carries
     * FLAG_ACTIVITY_REORDER_TO_FRONT.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ViewResIds.activityBookFacility);
        setSideMenuEnabled(false, true);
        setTitleResWithSubtitle(StringRes.bookFacility, getString(StringRes.allGroups));

        Intent startIntent = getIntent();
        setGroupId(startIntent.getIntExtra("groupid", 0));

        scheduleReload();

        if(!LeafAppSDKManager.getIsSdkMode()) {
            // Create dynamic shortcut to this screen
            Intent shortcutIntent = new Intent(activity, BookFacilityActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            AppUtils.addDynamicShortcut(activity, shortcutIntent, getString(StringRes.bookFacility), DrawableResIds.icShortcutBooking);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when resumeCount is above 1 and the profile prompt was shown. Coming back
        // from the settings screen therefore reruns the profile check and the load.
        if(resumeCount > 1 && needsSetup) reloadData();
    }

    @Override
    public void onBackPressed() {

        // handleBackPressed comes from the base class; when it returns false, this method does
        // nothing further.
        if(!handleBackPressed()) return;

        // Back from the detail view returns to the list instead of leaving. Only a press with no
        // facility open reaches super.onBackPressed.
        if(currentFacility != null) {
            currentFacility = null;
            facilityListView.setVisibility(View.VISIBLE);
            findViewById(ViewIds.detailScrollView).setVisibility(View.GONE);
            findViewById(ViewIds.viewBookingsButton).setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();

    }

    /**
     * Outside SDK mode the profile is checked first. If the user name, phone number or legal name
     * is empty, the prompt is shown and the method returns before any view is wired, so the list
     * stays unloaded. Confirming opens the personal settings and cancelling finishes the activity.
     */
    @Override
    public void reloadData() {

        // Check if user has completed required settings
        if(!LeafAppSDKManager.getIsSdkMode() && (AppSettings.userName.length() == 0 || AppSettings.phoneNumber.length() == 0 || AppSettings.legalName.length() == 0)) {
            needsSetup = true;
            UiHelper.showConfirmDialogRes(activity,
                    StringRes.profileIncompleteTitle,
                    StringRes.profileIncompleteMessage,
                    StringRes.goToSettings,
                    StringRes.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent personalSettingsIntent = new Intent(activity, EditPersonalInfoActivity.class);
                            personalSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(personalSettingsIntent);
                        }

                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    });
            return;
        }

        // Cleared once the profile is complete, so onResume stops reloading.
        needsSetup = false;

        facilityListView = (MyListView) findViewById(ViewIds.facilityListView);

        // With no parameters this endpoint returns the full facility list. loadBookedSlots calls
        // the same endpoint with itemid and date to get one day's schedule.
        SyncApi.requestWithLoading(activity, "iwantto/get-facilities.php", null, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // Drops the reply if the activity field has been cleared by the time it arrives.
                if(activity == null) return;

                if(response.isSuccess()) {

                    facilities = EquipmentItem.listFromJson(response.array);

                    // When at least one group exists, a select-group drawer entry and a secondary
                    // button are added, both opening the picker. resolveGroupIds(false) returns
                    // true whenever the list is non-empty, so only an empty list gets neither.
                    if(resolveGroupIds(false)) {
                        pageHelper.addItem(new MenuRow(getString(StringRes.selectGroup), DrawableResIds.icGroups, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resolveGroupIds(true);
                                pageHelper.hide();
                            }
                        }));
                        pageHelper.refresh();
                        showSecondaryButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resolveGroupIds(true);
                            }
                        });
                    }

                    setupFacilityList();
                }

            }
        });

        // Does nothing for facilities with booking disabled, and passes a non-empty custom booking
        // URL to AppUtils.openUrl. Otherwise it opens a date picker seeded with the current
        // selection, and the result goes to dateSetListener.
        findViewById(ViewIds.dateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentFacility.isBookingEnabled == 0) return;

                if(currentFacility.customBookingUrl != null &&
                        currentFacility.customBookingUrl.length() > 0)
                {
                    AppUtils.openUrl(activity, currentFacility.customBookingUrl);
                    return;
                }

                // Calendar.set changes only the date fields here; the time of day stays at now,
                // which the picker does not need.
                Calendar selectedDateCal = Calendar.getInstance();
                selectedDateCal.set(selectedYear, selectedMonth, selectedDay);

                UiHelper.showDatePickerForCalendar(activity, selectedDateCal, dateSetListener);
            }
        });

        findViewById(ViewIds.bookButton).setOnClickListener(bookClickListener);

        // Set default booking date to today
        Calendar today = Calendar.getInstance();

        // Both the selected date and today are reset, so a reload also discards a previously
        // picked day.
        selectedYear = today.get(Calendar.YEAR);
        selectedMonth = today.get(Calendar.MONTH);
        selectedDay = today.get(Calendar.DAY_OF_MONTH);

        todayYear = today.get(Calendar.YEAR);
        todayMonth = today.get(Calendar.MONTH);
        todayDay = today.get(Calendar.DAY_OF_MONTH);

        showIconButton(1, DrawableResIds.icMenu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageHelper.toggle();
            }
        });

        // A new DrawerPanel is assigned on every reload. The list-response callback adds its group
        // entry to whichever panel the field holds when that callback runs.
        pageHelper = new DrawerPanel(1, activity);

        if(!LeafAppSDKManager.getIsSdkMode()) {
            pageHelper.addItem(new MenuRow(getString(StringRes.addShortcut), DrawableResIds.icAddShortcut, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent newIntent = new Intent(activity, BookFacilityActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    AppUtils.createShortcutWithResourceIcon(activity, newIntent, getString(StringRes.bookFacility), DrawableResIds.icShortcutBooking);
                    pageHelper.hideAnimated(false);
                }
            }));
        }
        pageHelper.addItem(new MenuRow(getString(StringRes.myBookings), DrawableResIds.icMyBookings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openActivity(activity, MyBookingAndAppointmentActivity.class);
                pageHelper.hideAnimated(false);
            }
        }));

        pageHelper.refresh();
    }

    /**
     * Binds facilities to the list view with the current group highlighted, then shows either the
     * empty state or the content. The click handler checks the position against the list size, so
     * a tap past the end is ignored.
     */
    public final void setupFacilityList() {

        facilityAdapter = new FacilityPhotoAdapter(this, ViewResIds.itemFacility, facilities);
        facilityAdapter.setHighlightedId(groupId);
        facilityListView.resetState();
        facilityListView.setAdapter(facilityAdapter);
        facilityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(facilities.size() > position) {
                    showFacilityDetail(facilities.get(position));
                }
            }
        });
        if(facilities == null || facilities.size() == 0) {
            facilityListView.showEmpty(true);
        } else {
            facilityListView.showContent();
        }

    }

    /**
     * Collects the distinct idGroup values in first-seen order; for example, facilities in groups
     * 4, 4 and 7 give [4, 7]. If the groupPickerSetting string is "0" and exactly one group
     * exists, that group is applied without asking. With autoShow set, the picker opens on the
     * current group and only a different choice is applied. Returns true whenever a group was
     * found, which is the same as the list being non-empty.
     */
    public final boolean resolveGroupIds(boolean autoShow) {

        if(facilities.size() > 0) {
            ArrayList<Integer> groupIds = new ArrayList<Integer>();
            for(int i = 0; i < facilities.size(); i++) {
                EquipmentItem facility = facilities.get(i);
                if(groupIds.contains(facility.idGroup)) continue;

                groupIds.add(facility.idGroup);
            }

            if(groupIds.size() > 0) {
                if(getString(StringRes.groupPickerSetting).equals("0") && groupIds.size() == 1) {
                    // Only one group: select it
                    setGroupId(groupIds.get(0));
                }

                if(autoShow) {

                    ContactDialogs.showGroupPicker(activity, groupId, groupIds, false, true, null, true, false, new ContactDialogs.GroupSelectListener() {

                        @Override
                        public void onGroupPicked(int newGroupId) {
                            if (newGroupId != groupId) {
                                setGroupId(newGroupId);
                            }
                        }
                    });

                }
                return true;
            }
        }

        return false;
    }

    /**
     * The title shows allGroups for 0 and otherwise the group name looked up in AppDatabase. The
     * highlight is updated only once the adapter exists, because onCreate calls this before any
     * list is built.
     */
    public final void setGroupId(int newId) {
        groupId = newId;
        setTitleText((newId == 0) ? getString(StringRes.allGroups) : AppDatabase.getGroupNameById(activity, newId));
        if(facilityAdapter != null) {
            facilityAdapter.setHighlightedId(newId);
        }
    }

    /**
     * Swaps the list for the detail scroll view and fills the view from the chosen facility. The
     * booking-info and closed panels are hidden here and reappear only after loadBookedSlots
     * answers for a picked date. The payment-panel refresh is posted with a delay, so it runs
     * after the views below have been set.
     */
    public final void showFacilityDetail(
            EquipmentItem facilityItem)
    {
        findViewById(ViewIds.bookingInfoLayout).setVisibility(View.GONE);
        findViewById(ViewIds.closedLayout).setVisibility(View.GONE);

        currentFacility = facilityItem;

        schedulePaymentUpdate(false);

        // The photo is requested at full screen width and a fixed 210 dp height, and the view's
        // layout height is forced to match.
        final int photoWidth = UiHelper.getScreenWidth(activity);
        final int photoHeight = UiHelper.dpToPx(activity, 210);

        View viewToPopulate = findViewById(ViewIds.headerView);
        BigPhotoViewHolder tokhlik = new BigPhotoViewHolder(viewToPopulate);
        tokhlik.titleText.setText(facilityItem.eqpName);
        // The group name is shown under the title only when all groups are listed; with a single
        // group filter the title already names it.
        if(groupId > 0) {
            tokhlik.dateText.setVisibility(View.GONE);
        } else {
            tokhlik.dateText.setVisibility(View.VISIBLE);
            tokhlik.dateText.setText(facilityItem.groupName);
        }

        // The payment icon appears when the deposit or the fee is positive, the same test
        // updatePaymentTotal uses for hasPayment.
        if(facilityItem.deposit > 0 || facilityItem.fee > 0) {
            tokhlik.topLayout.setVisibility(View.VISIBLE);
            tokhlik.iconView2.setVisibility(View.VISIBLE);

            int imageSize = UiHelper.dpToPx(activity, 20);
            tokhlik.iconView2.colorFilterColor = Color.WHITE;
            tokhlik.iconView2.setResourceSource(DrawableResIds.icPayment, imageSize, imageSize);
        } else {
            tokhlik.topLayout.setVisibility(View.GONE);
        }

        // The same header views serve every facility, so the loading flag and visibility are reset
        // each time.
        final com.leaf.app.view.MyImageView photoView = tokhlik.bigPhotoView;
        photoView.getLayoutParams().height = photoHeight;
        photoView.loading = false;
        photoView.setVisibility(View.INVISIBLE);

        if(facilityItem.imageUrl.length() > 0) {
            // Below Honeycomb a sample size of 2 is set, otherwise 0, before the URL is loaded at
            // the target size with the placeholder as fallback.
            photoView.sampleSize = (AppUtils.isHoneycombOrLater()) ? 0 : 2;
            photoView.setUrlWithSize(facilityItem.imageUrl, DrawableResIds.facilityPlaceholder, "fac-", photoWidth, photoHeight);
        } else {
            photoView.setResourceSource(DrawableResIds.facilityPlaceholder, photoWidth, photoHeight);
        }

        // The date row appears only when booking is enabled. Its button text switches to
        // bookOnline when a custom booking URL exists, matching what the date button handler does.
        if (currentFacility.isBookingEnabled == 1) {
            findViewById(ViewIds.dateLayout).setVisibility(View.VISIBLE);

            // Button text change depending on if there is a custom booking url
            ((TextView) findViewById(ViewIds.dateButton)).setText(StringRes.selectDate);
            if (currentFacility.customBookingUrl != null && currentFacility.customBookingUrl.length() > 0) {
                ((TextView) findViewById(ViewIds.dateButton)).setText(StringRes.bookOnline);
            }
        }
        else
            findViewById(ViewIds.dateLayout).setVisibility(View.GONE);

        final TextView descField = (TextView)findViewById(ViewIds.infoText);
        final TextView descButton = (TextView)findViewById(ViewIds.moreButton);
        // The more button and its tag are reset because these views are shared across facilities.
        // A tag left over from a long description would otherwise let a short one toggle.
        descButton.setVisibility(View.GONE);
        descButton.setTag(null);
        if(facilityItem.eqpDesc.length() > 0) {
            findViewById(ViewIds.descLayout).setVisibility(View.VISIBLE);

            descField.setText(facilityItem.eqpDesc);

            // Eight lines is the collapsed height, and the click handler compares against it to
            // choose between expanding and collapsing.
            descField.setMaxLines(8);

            descButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descField.performClick();
                }
            });

            descField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tag means the text fitted within eight lines, so taps do nothing.
                    if(descButton.getTag() == null) return;

                    TextView tv = (TextView)v;
                    // For example, when collapsed at 8 lines, a tap sets the limit to
                    // Integer.MAX_VALUE and hides the more button. The next tap returns the limit
                    // to 8 and shows the button again.
                    if(tv.getMaxLines() <= 8) {
                        tv.setMaxLines(Integer.MAX_VALUE);
                        descButton.setVisibility(View.GONE);
                    } else {
                        tv.setMaxLines(8);
                        descButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The line count is known only after layout, so the more button is enabled and tagged
            // in this callback when the text needs more than eight lines.
            UiHelper.whenViewLaidOut(activity, descField, new UiHelper.OnViewReadyListener() {
                @Override
                public void onViewReady(View view) {
                    TextView tv = (TextView)view;
                    if(tv.getLineCount() > 8) {
                        descButton.setVisibility(View.VISIBLE);
                        descButton.setTag("active");
                    }
                }
            });
        } else {
            findViewById(ViewIds.descLayout).setVisibility(View.GONE);
        }

        ((MyScrollView)findViewById(ViewIds.detailScrollView)).resetScroll();
        facilityListView.setVisibility(View.GONE);
        findViewById(ViewIds.detailScrollView).setVisibility(View.VISIBLE);

        // With canViewConfirmedBooking, the button opens an authenticated web calendar for this
        // facility on the selected day, with the month made one-based. The URL is built on each
        // tap, so a later date choice is used.
        if(currentFacility.canViewConfirmedBooking) {
            findViewById(ViewIds.viewBookingsButton).setVisibility(View.VISIBLE);
            findViewById(ViewIds.viewBookingsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String webUrl = AppUtils.buildAuthUrl(activity, "calendar.php?viewbooking&facid=" + currentFacility.itemId + "&selecteddate=" + selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay + "&headerfooter=none&contentonly=1");
                    AppUtils.openWebView(activity, webUrl, true, null);
                }
            });
        } else {
            findViewById(ViewIds.viewBookingsButton).setVisibility(View.GONE);
        }
    }

    /**
     * When the facility has a promptNameIcMessage, a legal-info dialog first asks for name and
     * identity number, prefilled from AppSettings. The booking dialog opens only once both fields
     * are filled. Without that message the booking dialog opens directly, and legalName and userIc
     * keep whatever an earlier dialog set.
     */
    public View.OnClickListener bookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(currentFacility.promptNameIcMessage.length() > 0) {
                // Show ask name ic dialog
                legalInfoDialog = new Dialog(activity);
                legalInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                legalInfoDialog.setCanceledOnTouchOutside(false);
                legalInfoDialog.setCancelable(true);
                legalInfoDialog.setContentView(ViewResIds.dialogLegalInfo);
                legalInfoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                ((TextView)legalInfoDialog.findViewById(ViewIds.dialogTitle)).setText(StringRes.legalInfoTitle);

                final LinearLayout formLayout = (LinearLayout)legalInfoDialog.findViewById(ViewIds.formLayout);

                __addCenterTextView(formLayout, currentFacility.promptNameIcMessage + "\n");

                final FormField legalNameField = new FormField(activity, formLayout, getString(StringRes.legalNameLabel) + " *", "", AppSettings.legalName);
                formLayout.addView(legalNameField.createView());

                final FormField legalIcField = new FormField(activity, formLayout, getString(StringRes.icLabel) + " *", "", AppSettings.icNumber);
                formLayout.addView(legalIcField.createView());

                Button saveBtn = (Button)legalInfoDialog.findViewById(ViewIds.saveButton);
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The values go to AppSettings at once, so the next prompt is prefilled
                        // even if this booking is abandoned. The database write waits until a
                        // booking succeeds.
                        if(legalNameField.getValue().length() > 0 && legalIcField.getValue().length() > 0) {
                            legalName = legalNameField.getValue();
                            userIc = legalIcField.getValue();
                            AppSettings.legalName = legalName;
                            AppSettings.icNumber = userIc;

                            legalInfoDialog.dismiss();
                            showBookingDialog();

                        } else {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.fillAllFields, null);
                        }
                    }
                });

                legalInfoDialog.show();

            } else {
                showBookingDialog();
            }

        }
    };

    /**
     * Builds a fresh booking dialog whose content depends on bookBySlot. It offers server slots,
     * as a single spinner or a multi-select one, or start times stepped from the opening hours
     * with either an end spinner or a computed session end. Each selection writes the selected
     * start and end lists and schedules a payment refresh, which in turn queries the server for
     * the price. The method reads openingSlots, so the day's slots must have loaded first.
     */
    public final void showBookingDialog() {

        bookingDialog = new Dialog(activity);
        bookingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bookingDialog.setCanceledOnTouchOutside(false);
        bookingDialog.setCancelable(true);
        bookingDialog.setContentView(ViewResIds.dialogBookFacility);
        bookingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(bookBySlot == 1) {
            // Bookable slot mode
            if(openingSlots.size() > 0) {
                ArrayList<CharSequence> bookingDateCharSequenceArray = new ArrayList<CharSequence>();
                int allAvailableCount = 0;
                for (int i = 0; i < openingSlots.size(); i++) {
                    FacilityTimeSlot timeSlot = openingSlots.get(i);

                    // With single selection, full slots are left out so that positions line up
                    // with bookableSlots. With multiple selection they stay in, marked, so that
                    // positions line up with openingSlots.
                    if(maxSlotSelection == 1 && timeSlot.quantityAvailable == 0) continue;

                    String textToDisplay = String.format(getString(StringRes.timeRangeFormat), timeSlot.getOpeningTimeText(), timeSlot.getClosingTimeText());
                    if(timeSlot.quantityAvailable == 0) {
                        // The marker prefix can appear only when multi-select is on, because
                        // single-select skipped full slots above.
                        textToDisplay = "\uD83D\uDEAB " + textToDisplay;
                    } else {
                        allAvailableCount++;
                    }
                    bookingDateCharSequenceArray.add(textToDisplay);
                }

                // The dialog has not been shown yet, so dismissing it only drops it before the
                // error message appears.
                if(allAvailableCount == 0) {
                    // All booked. Immediately show warning and dismiss dialog
                    bookingDialog.dismiss();

                    UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.fullyBooked, getSelectedDateText()), null);
                    return;
                }

                Spinner bookDateComboBox = (Spinner)bookingDialog.findViewById(ViewIds.startSpinner);
                MultiSelectionSpinner bookDateComboBoxMulti = (MultiSelectionSpinner)bookingDialog.findViewById(ViewIds.slotMultiSpinner);

                if(maxSlotSelection != 1) {
                    bookDateComboBoxMulti.setVisibility(View.VISIBLE);
                    bookDateComboBox.setVisibility(View.GONE);

                    // Preselect the first available slot
                    int firstAvailableIndex = 0;
                    // Finds the first slot with a quantity above 0 to preselect. The count check
                    // above has already returned when every slot has a quantity of 0.
                    for(int i = 0; i < openingSlots.size(); i++) {
                        if(openingSlots.get(i).quantityAvailable <= 0) continue;

                        firstAvailableIndex = i;
                        break;
                    }

                    bookDateComboBoxMulti.setItems(bookingDateCharSequenceArray);
                    // The listener is a MultiSelectionSpinner.c_2 with four handlers, a, b, c and
                    // d. The slot rules live in b and d, a only logs, and c is empty.
                    bookDateComboBoxMulti.setListener(new MultiSelectionSpinner.c_2() {

                        @Override
                        public void a(MultiSelectionSpinner spinner, int justSelectedIndex) {
                            AppUtils.logDebug("justDeselectedIndex " + justSelectedIndex);
                        }

                        @Override
                        public void b(MultiSelectionSpinner spinner, int justSelectedIndex) {
                            AppUtils.logDebug("justSelectedIndex " + justSelectedIndex);

                            // In b, an index past openingSlots is ignored. The checks then run in
                            // order: a full slot goes to d(index, false) with a toast; a slot
                            // without allowMultipleChoice gets setSelection(index) and c();
                            // otherwise any selected slot lacking allowMultipleChoice goes to d(i,
                            // false); finally, the cap is tested.
                            if (justSelectedIndex >= openingSlots.size()) return;

                            if (openingSlots.get(justSelectedIndex).quantityAvailable == 0) {
                                // Prevent selecting fully booked slot
                                spinner.d(justSelectedIndex, false);
                                AppUtils.showToastFromResource(activity, StringRes.slotFullyBooked);
                                return;
                            }

                            if(!openingSlots.get(justSelectedIndex).allowMultipleChoice) {
                                // Clear other slot selections
                                spinner.setSelection(justSelectedIndex);
                                spinner.c();
                                return;
                            }
                            List<Integer> currentlySelected = spinner.getSelectedIndices();
                            if(currentlySelected.size() > 1) {
                                for(int i = 0; i < currentlySelected.size(); i++) {
                                    int thisSelectedIndex = currentlySelected.get(i);
                                    if(!openingSlots.get(thisSelectedIndex).allowMultipleChoice) {
                                        spinner.d(thisSelectedIndex, false);
                                    }
                                }
                            }

                            // Prevent selecting too many slots
                            if(maxSlotSelection >= 1 && spinner.getSelectedIndices().size() > maxSlotSelection) {
                                // For example, with maxSlotSelection 2 and two slots chosen,
                                // picking a third makes the count 3, which is above 2. The new
                                // index then goes back through d(index, false) and tooManySlots is
                                // shown.
                                spinner.d(justSelectedIndex, false);
                                AppUtils.showToastFromResource(activity, StringRes.tooManySlots);
                                return;
                            }
                        }

                        @Override
                        public void c(MultiSelectionSpinner spinner, List<String> strings) {

                        }

                        @Override
                        public void d(MultiSelectionSpinner spinner, List<Integer> currentlySelected) {

                            // d rebuilds all four selected lists from the index list it receives,
                            // converting each slot's opening and closing dates to hour and minute.
                            // A null or empty list leaves them empty, and buildBookingUrl then
                            // reports that no time was chosen.
                            selectedStartHours = new ArrayList<Integer>();
                            selectedStartMinutes = new ArrayList<Integer>();
                            selectedEndHours = new ArrayList<Integer>();
                            selectedEndMinutes= new ArrayList<Integer>();

                            if(currentlySelected != null && currentlySelected.size() > 0) {
                                for (int i = 0; i < currentlySelected.size(); i++) {
                                    int selectedIndex = currentlySelected.get(i);
                                    if (selectedIndex >= openingSlots.size()) return;

                                    Date selectedStart = openingSlots.get(selectedIndex).getOpeningDate();
                                    Date selectedEnd = openingSlots.get(selectedIndex).getClosingDate();
                                    AppUtils.logDebug("book_by_slot: (multi) selected timestart=" + selectedStart + " ; timeend=" + selectedEnd);

                                    Calendar timeCal = Calendar.getInstance();

                                    timeCal.setTime(selectedStart);

                                    selectedStartHours.add(timeCal.get(Calendar.HOUR_OF_DAY));
                                    selectedStartMinutes.add(timeCal.get(Calendar.MINUTE));

                                    timeCal.setTime(selectedEnd);

                                    selectedEndHours.add(timeCal.get(Calendar.HOUR_OF_DAY));
                                    selectedEndMinutes.add(timeCal.get(Calendar.MINUTE));
                                }
                            } else {
                                AppUtils.logDebug("must select at least 1 item");
                            }

                            schedulePaymentUpdate(true);

                        }
                    });
                    // Preselects the first available slot found above.
                    bookDateComboBoxMulti.setSelection(firstAvailableIndex);
                } else {
                    bookDateComboBox.setVisibility(View.VISIBLE);
                    bookDateComboBoxMulti.setVisibility(View.GONE);

                    ArrayAdapter<CharSequence> dateArrayAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_dropdown_item, bookingDateCharSequenceArray);
                    bookDateComboBox.setAdapter(dateArrayAdapter);
                    bookDateComboBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Positions index bookableSlots, which holds the same slots as this
                            // adapter's list in single-select mode. A position past its end is
                            // ignored.
                            if (position >= bookableSlots.size()) return;

                            Date selectedStart = bookableSlots.get(position).getOpeningDate();
                            Date selectedEnd = bookableSlots.get(position).getClosingDate();
                            AppUtils.logDebug("book_by_slot: selected timestart=" + selectedStart + " ; timeend=" + selectedEnd);

                            Calendar timeCal = Calendar.getInstance();

                            timeCal.setTime(selectedStart);

                            // Fresh one-element lists replace any earlier selection, so a
                            // single-slot booking sends exactly one start and one end.
                            selectedStartHours = new ArrayList<Integer>();
                            selectedStartHours.add(timeCal.get(Calendar.HOUR_OF_DAY));
                            selectedStartMinutes = new ArrayList<Integer>();
                            selectedStartMinutes.add(timeCal.get(Calendar.MINUTE));

                            timeCal.setTime(selectedEnd);

                            selectedEndHours = new ArrayList<Integer>();
                            selectedEndHours.add(timeCal.get(Calendar.HOUR_OF_DAY));
                            selectedEndMinutes = new ArrayList<Integer>();
                            selectedEndMinutes.add(timeCal.get(Calendar.MINUTE));

                            schedulePaymentUpdate(true);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        } else {
            // Custom time slot mode
            final LinkedHashMap<String, String> bookingStartDropdownOptions = buildStartTimeOptions(false);
            // When no start time falls inside the allowed window, the dialog is dropped and
            // noAvailableTime is shown.
            if(bookingStartDropdownOptions == null || bookingStartDropdownOptions.size() == 0) {
                bookingDialog.dismiss();
                UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.noAvailableTime, null);
                return;
            }

            final Spinner bookHourCombobox2 = (Spinner)bookingDialog.findViewById(ViewIds.endSpinner);
            Spinner bookHourCombobox = (Spinner)bookingDialog.findViewById(ViewIds.startSpinner);

            // The spinner shows the map's display labels. The handler maps a position back to its
            // key through keySet order, which a LinkedHashMap keeps identical to the order of its
            // values.
            ArrayAdapter<CharSequence> bookingHoursAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_dropdown_item, bookingStartDropdownOptions.values().toArray(new CharSequence[] {}));
            bookHourCombobox.setAdapter(bookingHoursAdapter);
            bookHourCombobox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String selectedDateTimeKey = (String)bookingStartDropdownOptions.keySet().toArray()[position];
                    // The keys are isoDateTime strings, as put in by buildStartTimeOptions, so
                    // parseDateTime recovers the chosen start.
                    Date bookingDateTime = AppUtils.parseDateTime(selectedDateTimeKey);
                    AppUtils.logDebug("selected = " + selectedDateTimeKey + " ; timestart=" + bookingDateTime);

                    // The dialog's own book button is revealed once a start has been chosen.
                    bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.VISIBLE);

                    Calendar timeCal = Calendar.getInstance();
                    timeCal.setTime(bookingDateTime);

                    selectedStartHours = new ArrayList<Integer>();
                    selectedStartHours.add(timeCal.get(Calendar.HOUR_OF_DAY));
                    selectedStartMinutes = new ArrayList<Integer>();
                    selectedStartMinutes.add(timeCal.get(Calendar.MINUTE));

                    // A sessionMins of 0 lets the user choose the end. The end spinner lists the
                    // stepped times after the chosen start, up to and including the closing time.
                    // For example, open 09:00 to 12:00 with 15-minute steps and a start of 10:00
                    // gives ends from 10:15 to 12:00.
                    if(currentFacility.sessionMins == 0) {
                        bookingDialog.findViewById(ViewIds.endLabel).setVisibility(View.VISIBLE);
                        bookingDialog.findViewById(ViewIds.endSpinner).setVisibility(View.VISIBLE);

                        final LinkedHashMap<String, String> bookingEndDropdownOptions = getStartOptionsAfter(bookingDateTime);

                        ArrayAdapter<CharSequence> bookingHours2Adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_dropdown_item, bookingEndDropdownOptions.values().toArray(new CharSequence[]{}));
                        bookHourCombobox2.setAdapter(bookingHours2Adapter);
                        bookHourCombobox2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent2, View view2, int position2, long id2) {
                                String selectedEndDateTimeKey = (String)bookingEndDropdownOptions.keySet().toArray()[position2];
                                Date bookingEndDateTime = AppUtils.parseDateTime(selectedEndDateTimeKey);

                                Calendar timeCal2 = Calendar.getInstance();

                                timeCal2.setTime(bookingEndDateTime);

                                selectedEndHours = new ArrayList<Integer>();
                                selectedEndHours.add(timeCal2.get(Calendar.HOUR_OF_DAY));
                                selectedEndMinutes = new ArrayList<Integer>();
                                selectedEndMinutes.add(timeCal2.get(Calendar.MINUTE));

                                schedulePaymentUpdate(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent2) {

                            }
                        });
                    } else {
                        // With a fixed session the end is computed rather than chosen: the start
                        // is placed on the selected day and sessionMins is added. For example, a
                        // start of 23:00 with 120 minutes ends at 01:00 on the next day, so the
                        // text gets that day's date before the time.
                        bookingDialog.findViewById(ViewIds.sessionEndLabel).setVisibility(View.VISIBLE);
                        bookingDialog.findViewById(ViewIds.sessionEndText).setVisibility(View.VISIBLE);

                        timeCal.setTime(bookingDateTime);
                        timeCal.set(selectedYear, selectedMonth, selectedDay);
                        String dayDateText = AppUtils.dayDate.format(timeCal.getTime());

                        timeCal.add(Calendar.MINUTE, currentFacility.sessionMins);
                        String dayDateText2 = AppUtils.dayDate.format(timeCal.getTime());
                        String timeText2 = AppUtils.timeFormat.format(timeCal.getTime());

                        if(!dayDateText2.equals(dayDateText)) {
                            timeText2 = dayDateText2 + " " + timeText2;
                        }

                        ((TextView)bookingDialog.findViewById(ViewIds.sessionEndText)).setText(timeText2);

                        schedulePaymentUpdate(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // The title field is hidden when the facility does not request one. buildBookingUrl sends
        // a title only under the same flag.
        EditText bookingTitleField = (FloatingHintEditText)bookingDialog.findViewById(ViewIds.titleEdit);
        bookingTitleField.setHint(getString(StringRes.titleLabel) + " / " + getString(StringRes.remarkLabel) + " " + getString(StringRes.optionalLabel));
        if(currentFacility.requestTitleEnabled == false) {
            bookingTitleField.setVisibility(View.GONE);
        }

        // Facilities of type 3 use this row as a quantity, starting at 1 and capped by
        // maxBookQuantity. Other facilities use it as a guest count starting at 0; the row is
        // hidden when maxGuest is -1, and the cap is shown only when maxGuest is positive.
        View headcountReadLayout = bookingDialog.findViewById(ViewIds.headcountLayout);
        headcountReadLayout.setVisibility(View.VISIBLE);
        final EditText headcountEditText = (EditText)bookingDialog.findViewById(ViewIds.headcountEdit);
        final TextView maxHeadcountTextView = (TextView)headcountReadLayout.findViewById(ViewIds.infoText);
        // Every edit, including setText from the plus and minus buttons, schedules a payment
        // refresh. The 300 ms debounce collapses quick edits into a single price query.
        headcountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                schedulePaymentUpdate(true);
            }
        });

        if(currentFacility.type == 3) {
            // Update label depending on type
            headcountEditText.setHint(StringRes.quantityHint);
            headcountEditText.setText("1");

            maxHeadcountTextView.setVisibility(View.VISIBLE);
            maxHeadcountTextView.setText(getString(StringRes.maxCount, "" + currentFacility.maxBookQuantity));
        } else {
            if(currentFacility.maxGuest == -1) {
                // Guest count disabled
                headcountReadLayout.setVisibility(View.GONE);
            } else {
                headcountEditText.setHint(StringRes.guestHint);
                headcountEditText.setText("0");

                if (currentFacility.maxGuest > 0) {
                    maxHeadcountTextView.setVisibility(View.VISIBLE);
                    maxHeadcountTextView.setText(getString(StringRes.maxCount, "" + currentFacility.maxGuest));
                }
            }
        }

        // Plus stops at maxBookQuantity for type 3, and at maxGuest when that is positive. Typing
        // directly bypasses these caps, so buildBookingUrl checks them again.
        bookingDialog.findViewById(ViewIds.plusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int headcount = AppUtils.parseIntOrZero(headcountEditText.getText().toString());
                headcount++;

                if(currentFacility.type == 3) {
                    if(headcount > currentFacility.maxBookQuantity) return;
                } else {
                    if (currentFacility.maxGuest > 0 && headcount > currentFacility.maxGuest) return;
                }

                headcountEditText.setText("" + headcount);
            }
        });

        // Minus never goes below 0, or below 1 for type 3.
        bookingDialog.findViewById(ViewIds.minusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int headcount = AppUtils.parseIntOrZero(headcountEditText.getText().toString());
                headcount--;

                if(headcount < 0) return;

                if(currentFacility.type == 3) {
                    // At least 1 item needs to be booked
                    if(headcount < 1) return;
                }

                headcountEditText.setText("" + headcount);
            }
        });

        // Posts the initial price refresh for the dialog. Later selection and headcount changes
        // replace it while it is still pending.
        schedulePaymentUpdate(true);

        bookingDialog.findViewById(ViewIds.bookButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // See the retry label set by updatePaymentTotal when the price query fails: here
                // the button reruns that query instead of booking.
                if(((Button)v).getText().equals(getString(StringRes.retry))) {
                    schedulePaymentUpdate(true);
                    return;
                }

                // buildBookingUrl shows its own message for invalid input, so a null result just
                // stops here.
                final String requestParams = buildBookingUrl();
                if(requestParams == null) return;

                // The progress bar replaces the button while the request runs, so it cannot be
                // tapped twice. The reply restores the button whatever the outcome.
                bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
                bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.GONE);

                SyncApi.requestAsync(activity, "iwantto/book-facility.php", requestParams, new SyncApi.ResponseListener() {
                    @Override
                    public void onResponse(SyncApi.ApiResponse response) {
                        if(activity == null) return;

                        bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
                        bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.VISIBLE);

                        if(response.isSuccess()) {

                            // Save values to db
                            if(legalName != null && legalName.length() > 0) {
                                // Legal details reach the database only here, after the server has
                                // accepted the booking.
                                AppDatabase.updateSettingWithFlag(activity, "legalname", legalName, true);
                            }
                            if(userIc != null && userIc.length() > 0) {
                                AppDatabase.updateSettingWithFlag(activity, "ic", userIc, true);
                            }

                            bookingDialog.dismiss();

                            try {
                                // The new booking id opens the booking view, and this activity
                                // finishes. Facilities that charge and are set to pay immediately
                                // go there directly; the others first show the success message and
                                // continue when it is confirmed.
                                final int bookingId = response.json.getInt("bookingid");
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activity, ViewFacilityBookingActivity.class);
                                        intent.putExtra("bookingid", bookingId);
                                        activity.startActivity(intent);
                                        finish();
                                    }
                                };

                                if ((currentFacility.fee > 0 || currentFacility.deposit > 0) && currentFacility.isPayImmediately) {
                                    runnable.run();
                                } else {

                                    UiHelper.showMessageBoxRes(activity, StringRes.successTitle, StringRes.bookingSuccess, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            runnable.run();
                                        }

                                    });
                                }
                            } catch (JSONException e) {
                                // Without a bookingid in the reply the dialog is already gone, so
                                // the day's slots are reloaded instead.
                                e.printStackTrace();

                                loadBookedSlots();
                            }
                            return;
                        }
                        // Other statuses map to specific messages. Status 2 names the booked
                        // equipment from eqp_name when given, and otherwise reports the facility
                        // as full. Status 7 adds available_quantity when the server sends one.
                        // Status 8 and any unlisted status use the response's own error dialog.
                        if(response.hasStatus(2)) {
                            JSONObject jsonResponse = response.json;

                            String eqpName = null;
                            if(jsonResponse != null) {
                                eqpName = jsonResponse.optString("eqp_name");
                                if(eqpName.length() <= 0) eqpName = null;
                            }
                            if(eqpName != null) {
                                UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), String.format(getString(StringRes.equipmentBooked), eqpName), null);
                            } else {
                                UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.fullyBooked, currentFacility.eqpName), null);
                            }
                        } else if(response.hasStatus(3)) {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.bookingConflict, null);
                        } else if(response.hasStatus(-2)) {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.noAvailableTime, null);
                        } else if(response.hasStatus(4)) {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.bookingLimitReached, null);
                        } else if(response.hasStatus(5)) {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.tooManySlots, null);
                        } else if(response.hasStatus(6)) {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.bookingNotAllowed, null);
                        } else if(response.hasStatus(7)) {

                            JSONObject rjson = response.json;
                            int availableQuantity = -1;
                            if (rjson != null) {
                                availableQuantity = rjson.optInt("available_quantity", -1);
                            }
                            if (availableQuantity == -1) {
                                UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.insufficientQuantity, null);
                            } else {
                                UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.insufficientQuantity) + "\n\n" + getString(StringRes.availableQuantity, "" + availableQuantity), null);
                            }

                        } else if(response.hasStatus(8)) {
                            response.showErrorDialog(activity);
                        } else if(response.hasStatus(9)) {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.invalidDate, null);
                        } else {
                            response.showErrorDialog(activity);
                        }
                    }
                });
            }
        });

        bookingDialog.show();
    }

    /**
     * Fetches one facility's schedule for the selected day and stores the slot rules the dialog
     * needs: opening slots, slot mode, step, session length and selection cap. It also renders the
     * slot list, the quantity and session notes and the day's bookings. With no opening slots,
     * only the closed panel is shown.
     */
    public final void loadBookedSlots()
    {
        findViewById(ViewIds.bookingInfoLayout).setVisibility(View.GONE);
        findViewById(ViewIds.closedLayout).setVisibility(View.GONE);
	    __showLoadingIndicator(false);

        // The facility id is captured now and compared on reply. A reply for a facility the user
        // has left, or that arrives after going back to the list, is dropped.
        final int checkFacId = currentFacility.itemId;
        String paramStr = "itemid=" + checkFacId + "&date=" + selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;
        SyncApi.requestAsync(activity, "iwantto/get-facilities.php", paramStr, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if(activity == null) return;

                __hideLoadingIndicator();

                if(currentFacility == null || currentFacility.itemId != checkFacId) return;

                if(response.isSuccess()) {

                    try {
                        JSONObject json = response.json;

                        JSONArray openingTimeArray = json.getJSONArray("opening_array");
                        openingSlots = FacilityTimeSlot.listFromJson(openingTimeArray);
                        // Rebuilt below from the slots whose quantityAvailable is not 0.
                        bookableSlots = new ArrayList<FacilityTimeSlot>();

                        bookBySlot = json.optInt("is_book_by_slot", 0);
                        minutePerStep = json.optInt("minute_per_step", 15);

                        int sessionMins = json.optInt("session_mins", -1);
                        // A positive session_mins from the server overrides the facility's own
                        // value; a missing or non-positive one keeps it.
                        if(sessionMins != -1 && sessionMins > 0) {
                            currentFacility.sessionMins = sessionMins;
                        }

                        maxSlotSelection = json.optInt("max_slot_selection", 1);

                        JSONArray bookedArray = json.getJSONArray("booked_array");

                        // Save bookable slots for later use
                        if(openingSlots.size() > 0) {
                            TextView availableField = (TextView) findViewById(ViewIds.availableSlotsText);
                            availableField.setText("");
                            int allAvailableCount = 0;

                            for(int i = 0; i < openingSlots.size(); i++) {
                                FacilityTimeSlot timeSlot = openingSlots.get(i);

                                // Every slot is listed one per line, and full ones get the marker
                                // prefix, so the panel shows taken times as well as free ones.
                                if(timeSlot.quantityAvailable == 0) {
                                    // Mark fully booked slot
                                    availableField.append("\uD83D\uDEAB ");
                                } else {
                                    allAvailableCount++;
                                    bookableSlots.add(timeSlot);
                                }
                                availableField.append(String.format(getString(StringRes.timeRangeFormat), timeSlot.getOpeningTimeText(), timeSlot.getClosingTimeText()) + "\n");
                            }

                            // When every slot is full, only a long toast is shown; the panel still
                            // lists the slots.
                            if(allAvailableCount == 0) {
                                AppUtils.showLongToast(activity, getString(StringRes.fullyBooked, getSelectedDateText()));
                            }

                            if(currentFacility.quantity > 0) {
                                findViewById(ViewIds.quantityText).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(ViewIds.quantityText)).setText(Html.fromHtml(getString(StringRes.quantityInfo, "" + currentFacility.quantity)));
                            } else {
                                findViewById(ViewIds.quantityText).setVisibility(View.GONE);
                            }

                            if(currentFacility.sessionMins > 0) {
                                findViewById(ViewIds.sessionText).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(ViewIds.sessionText)).setText(Html.fromHtml(getString(StringRes.sessionInfo, "" + currentFacility.sessionMins)));
                            } else {
                                findViewById(ViewIds.sessionText).setVisibility(View.GONE);
                            }

                            ((TextView)findViewById(ViewIds.bookedCountText)).setText(getString(StringRes.bookedCount, "" + bookedArray.length()));
                            if(bookedArray.length() > 0) {
                                String bookedText = "";
                                for (int i = 0; i < bookedArray.length(); i++) {
                                    JSONObject thisObj = bookedArray.getJSONObject(i);

                                    int userId = thisObj.getInt("userid");
                                    String name = "";
                                    // A booker's name is looked up in the local users table only
                                    // when their id appears in the friend list, and contact_name
                                    // is preferred over name when non-empty.
                                    if (AppUtils.splitByComma(AppSettings.friendIds).contains("" + userId)) {
                                        name = AppDatabase.getInstance(activity).queryFirstString("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + userId);
                                    }

                                    String timestart = AppUtils.formatTimeString(thisObj.getString("start_time"));
                                    String timeend = AppUtils.formatTimeString(thisObj.getString("end_time"));

                                    bookedText += "- " + String.format(getString(StringRes.timeRangeFormat), timestart, timeend);
                                    // Each line holds the time range, then the byYou label for the
                                    // user's own booking or the friend's name, then the booking
                                    // title when present.
                                    if (thisObj.getBoolean("byyou")) {
                                        bookedText += " (" + getString(StringRes.byYou) + ")";
                                    } else if (name.length() > 0) {
                                        bookedText += " (" + name + ")";
                                    }

                                    String title = thisObj.optString("title");
                                    if (title.length() > 0) {
                                        bookedText += " (" + title + ")";
                                    }

                                    bookedText += "\n";
                                }
                                ((TextView) findViewById(ViewIds.bookedListText)).setText(bookedText);
                            } else {
                                ((TextView)findViewById(ViewIds.bookedListText)).setText(StringRes.noBookings);
                            }
                            // Shows the filled panel and scrolls the detail view down to it.
                            findViewById(ViewIds.bookingInfoLayout).setVisibility(View.VISIBLE);
                            ((MyScrollView)findViewById(ViewIds.detailScrollView)).scrollToContent();
                        } else {
                            findViewById(ViewIds.closedLayout).setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;

                }
                // Status -2 shows facilityNotAvailable; any other failure gets a toast.
                if(response.hasStatus(-2)) {
                    UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.facilityNotAvailable, null);
                } else {
                    response.showToastError(activity);
                }
            }

        });
    }

    /**
     * Formats the selected day with AppUtils.dayDate. The time fields stay at now, and only the
     * date part ends up in the text.
     */
    public final String getSelectedDateText() {
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(selectedYear, selectedMonth, selectedDay);
        return AppUtils.dayDate.format(selectedCal.getTime());
    }

    /**
     * Takes the full option list, including each closing time, and keeps in order only the entries
     * strictly after the given start. An equal time is dropped, so an end never equals the start.
     */
    public final LinkedHashMap<String, String> getStartOptionsAfter(Date afterDateTime)
    {
        LinkedHashMap<String, String> bookingDropdownOptionsAfter = new LinkedHashMap<String, String>();

        LinkedHashMap<String, String> bookingDropdownOptions = buildStartTimeOptions(true);
        if(bookingDropdownOptions.size() == 0) return bookingDropdownOptionsAfter;

        Iterator<Map.Entry<String, String>> it = bookingDropdownOptions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();

            Date dt = AppUtils.parseDateTime(pair.getKey());

            if(dt.after(afterDateTime)) {
                bookingDropdownOptionsAfter.put(pair.getKey(), pair.getValue());
            }

        }

        return bookingDropdownOptionsAfter;
    }

    /**
     * Produces an ordered map from isoDateTime key to display time for every stepped start on the
     * selected day that lies between now plus minHoursAhead and now plus maxHoursAhead. For each
     * opening slot, the step count is its length minus one session, divided by minutePerStep with
     * integer division, plus one when the last aligned time should be included. alwaysResolve22
     * forces that extra step, which the end-time list uses. With no slots the map is empty.
     */
    public final LinkedHashMap<String, String> buildStartTimeOptions(boolean alwaysResolve22)
    {
        LinkedHashMap<String, String> bookingDropdownOptions = new LinkedHashMap<String, String>();

        if(openingSlots.size() > 0) {
            Calendar bookCal = Calendar.getInstance();

            // The window bounds are taken from the current moment, before bookCal is moved to the
            // selected day.
            Calendar minCal = (Calendar)bookCal.clone();
            Calendar maxCal = (Calendar)bookCal.clone();

            bookCal.set(selectedYear, selectedMonth, selectedDay);

            minCal.add(Calendar.HOUR_OF_DAY, currentFacility.minHoursAhead);
            maxCal.add(Calendar.HOUR_OF_DAY, currentFacility.maxHoursAhead);

            AppUtils.logDebug("getStartTimeDropdownOptions() initial bookcal=" + AppUtils.isoDateTime.format(bookCal.getTime()));
            AppUtils.logDebug("currentFacilityObj.min_hours_ahead=" + currentFacility.minHoursAhead + " ; mincal=" + AppUtils.isoDateTime.format(minCal.getTime()));
            AppUtils.logDebug("currentFacilityObj.max_hours_ahead=" + currentFacility.maxHoursAhead + " ; maxcal=" + AppUtils.isoDateTime.format(maxCal.getTime()));

            for(int d = 0; d < openingSlots.size(); d++) {

                FacilityTimeSlot thisDay = openingSlots.get(d);
                Date tO = thisDay.getOpeningDate();
                Date tC = thisDay.getClosingDate();

                if (tO == null || tC == null) continue;

                // Closing time before opening time means it closes on the next day
                if (tC.getTime() < tO.getTime()) {
                    // For example, an opening of 22:00 with a closing of 02:00 becomes 02:00 a day
                    // later, giving a four-hour span.
                    Calendar tc_tomorrow = Calendar.getInstance();
                    tc_tomorrow.setTime(tC);
                    tc_tomorrow.add(Calendar.DAY_OF_YEAR, 1);

                    tC = tc_tomorrow.getTime();
                }

                // Only the hour and minute of the opening time are used; the date comes from the
                // selected day set above.
                bookCal.set(Calendar.HOUR_OF_DAY, tO.getHours());
                bookCal.set(Calendar.MINUTE, tO.getMinutes());
                bookCal.set(Calendar.SECOND, 0);
                bookCal.set(Calendar.MILLISECOND, 0);

                AppUtils.logDebug("bookcal (remove time part) =" + AppUtils.isoDateTime.format(bookCal.getTime()));

                // For example, open 09:00, close 12:00, sessionMins 60 and a 15-minute step give
                // (180 − 60) / 15 = 8. Adding 1 for the session makes 9 starts, from 09:00 to
                // 11:00, the last ending exactly at closing. With sessionMins 0 and no flag, 180 /
                // 15 = 12 starts, from 09:00 to 11:45.
                int diffMins = (int) ((tC.getTime() - (currentFacility.sessionMins * 60000) - tO.getTime()) / (minutePerStep * 60000));

                if (alwaysResolve22 || currentFacility.sessionMins > 0) {
                    diffMins++;
                }

                AppUtils.logDebug("numOfSteps=" + diffMins);

                for (int i = 0; i < diffMins; i++) {
                    AppUtils.logDebug("loop bookcal=" + AppUtils.isoDateTime.format(bookCal.getTime()));

                    // Starts earlier than now plus minHoursAhead are dropped. The exception is a
                    // facility with isStartTimePassedAllowBooking 1: there a start is kept while its session
                    // still ends after that bound, and if that start is already in the past it is
                    // labelled as started.
                    if (bookCal.getTimeInMillis() < minCal.getTimeInMillis()) {
                        AppUtils.logDebug("skip coz < mincal");

                        if(currentFacility.isStartTimePassedAllowBooking == 1) {
                            // For example, with sessionMins 60, a start of 10:00 and the bound at
                            // 10:20, the session ends at 11:00, after the bound. So 10:00 stays,
                            // labelled as started if now is already past 10:00.
                            long endMillis = bookCal.getTimeInMillis() + (currentFacility.sessionMins * 60000);
                            if (endMillis > minCal.getTimeInMillis()) {
                                AppUtils.logDebug("but end time > mincal, allow user to book although start time passed");

                                String extraText = "";
                                if (bookCal.getTime().getTime() < Calendar.getInstance().getTime().getTime())
                                    extraText = " (" + getString(StringRes.started) + ")";

                                bookingDropdownOptions.put(AppUtils.isoDateTime.format(bookCal.getTime()), AppUtils.timeFormat.format(bookCal.getTime()) + extraText);
                            }
                        }
                    } else if (bookCal.getTimeInMillis() > maxCal.getTimeInMillis()) {
                        AppUtils.logDebug("skip coz > maxcal");
                    } else {
                        bookingDropdownOptions.put(AppUtils.isoDateTime.format(bookCal.getTime()), AppUtils.timeFormat.format(bookCal.getTime()));
                    }

                    // Step by the interval given by the server
                    bookCal.add(Calendar.MINUTE, minutePerStep);

                }
            }
        }

        return bookingDropdownOptions;
    }

    /**
     * Renders deposit and fee in the detail panel when updateDialog is false, or in the booking
     * dialog otherwise. Without a server reply, the dialog path shows the stored amounts with a
     * progress bar and queries book-facility.php with get_payment_amount=1. A successful reply
     * posts a second pass carrying that JSON, which adds tax and total and shows the button. A
     * failed query relabels the button retry, which the book handler treats as a request to query
     * again.
     */
    public final void updatePaymentTotal(final boolean updateDialog, JSONObject postResponse)
            throws JSONException
    {

        boolean hasPayment = (currentFacility.deposit > 0 || currentFacility.fee > 0);

        // Use values from the server response when given
        double finalPaymentAmount = -1;
        double finalFee = currentFacility.fee;
        double finalDeposit = currentFacility.deposit;
        double finalTax = -1;
        if(postResponse != null) {
            // getDouble throws when a key is missing. That exception ends up in the catch inside
            // postPaymentUpdate's runnable.
            finalPaymentAmount = postResponse.getDouble("payment_amount");
            finalFee = postResponse.getDouble("fee_amount");
            finalDeposit = postResponse.getDouble("deposit_amount");
            // optDouble yields NaN for a missing tax, and NaN > 0 is false, so no tax line is
            // added.
            finalTax = postResponse.optDouble("tax_amount");
        }

        AppUtils.logDebug("updatePaymentTotal(). inDialog = " + updateDialog + " ; fee = " + finalFee + " ; deposit = " + finalDeposit + "; tax = " + finalTax + " ; finalPaymentAmount = " + finalPaymentAmount);

        if(updateDialog && bookingDialog == null) return;

        // With neither fee nor deposit, the payment views are hidden and the dialog button reads
        // confirmBooking at once, without any price query.
        if(!hasPayment) {
            if(updateDialog) {
                bookingDialog.findViewById(ViewIds.paymentLayout).setVisibility(View.GONE);
                bookingDialog.findViewById(ViewIds.paymentText).setVisibility(View.GONE);
                bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
                bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.VISIBLE);
                ((Button)bookingDialog.findViewById(ViewIds.bookButton)).setText(StringRes.confirmBooking);
            } else {
                findViewById(ViewIds.paymentPanel).setVisibility(View.GONE);
                findViewById(ViewIds.paymentText).setVisibility(View.GONE);
            }
            return;
        }

        if(updateDialog) {
            if (finalPaymentAmount >= 0) {
                // Payment checked already
                bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
                bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.VISIBLE);
            } else {
                bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
                bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.GONE);
            }
        }

        String paymentDetailText = "";
        if(finalDeposit > 0) {
            String amountText = currentFacility.currency + AppUtils.formatPrice(finalDeposit);
            // Per-unit suffixes appear only in the detail panel; in the dialog the amount stays
            // bare. For example, depositPer "hour" formats the amount with perHour through
            // amountPer, while "session" keeps it alone. An unrecognised unit is inserted as its
            // raw string.
            if(!updateDialog && !currentFacility.depositPer.equals("session")) {
                if(currentFacility.depositPer.equals("headcount")) {
                    amountText = String.format(getString(StringRes.amountPer), amountText, getString(StringRes.perHeadcount));
                } else if(currentFacility.depositPer.equals("quantity")) {
                    amountText = String.format(getString(StringRes.amountPer), amountText, getString(StringRes.perQuantity));
                } else if(currentFacility.depositPer.equals("hour")) {
                    amountText = String.format(getString(StringRes.amountPer), amountText, getString(StringRes.perHour));
                } else {
                    amountText = String.format(getString(StringRes.amountPer), amountText, currentFacility.depositPer);
                }
            }
            paymentDetailText += getString(StringRes.depositLabel) + ": " + amountText;

            // The baseRate note marks the facility's stored amount, shown before the server has
            // priced the actual selection.
            if(postResponse == null && currentFacility.depositIsBaseRate == 1) {
                paymentDetailText += " (" + getString(StringRes.baseRate) + ")";
            }

            paymentDetailText += "\n";
        }
        if(finalFee > 0) {
            String amountText = currentFacility.currency + AppUtils.formatPrice(finalFee);
            if(!updateDialog && !currentFacility.feePer.equals("session")) {
                if(currentFacility.feePer.equals("headcount")) {
                    amountText = String.format(getString(StringRes.amountPer), amountText, getString(StringRes.perHeadcount));
                } else if(currentFacility.feePer.equals("quantity")) {
                    amountText = String.format(getString(StringRes.amountPer), amountText, getString(StringRes.perQuantity));
                } else if(currentFacility.feePer.equals("hour")) {
                    amountText = String.format(getString(StringRes.amountPer), amountText, getString(StringRes.perHour));
                } else {
                    amountText = String.format(getString(StringRes.amountPer), amountText, currentFacility.feePer);
                }
            }
            paymentDetailText += getString(StringRes.feeLabel) + ": " + amountText;

            if(postResponse == null && currentFacility.feeIsBaseRate == 1) {
                paymentDetailText += " (" + getString(StringRes.baseRate) + ")";
            }

            paymentDetailText += "\n";
        }

        // A non-empty paymentInfoText replaces the deposit and fee lines entirely; tax and total
        // can still be appended after it.
        if(currentFacility.paymentInfoText.length() > 0) {
            paymentDetailText = currentFacility.paymentInfoText + "\n";
        }

        // Only the first dialog pass queries the server. The second pass already carries
        // finalPaymentAmount from the reply and skips this block.
        if(updateDialog && finalPaymentAmount < 0) {

            final String requestParams = buildBookingUrl();
            // buildBookingUrl has already shown its message; here only the progress bar is hidden
            // and no query is sent.
            if(requestParams == null) {
                bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
                return;
            }

            String apiUrl = requestParams + "&get_payment_amount=1";
            SyncApi.requestAsync(activity, "iwantto/book-facility.php", apiUrl, new SyncApi.ResponseListener() {
                @Override
                public void onResponse(SyncApi.ApiResponse response) {
                    if(activity == null) return;

                    if(response.isSuccess()) {
                        // The reply goes back through postPaymentUpdate, which removes any refresh
                        // still pending and runs the second pass after the delay.
                        postPaymentUpdate(updateDialog, response.json);
                        return;
                    }
                    response.showToastError(activity);

                    bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.VISIBLE);
                    ((Button)bookingDialog.findViewById(ViewIds.bookButton)).setText(StringRes.retry);
                    bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
                }

            });
        }

        if(updateDialog && finalPaymentAmount >= 0) {
            // For example, a fee of 10.00, tax of 1.00 and payment_amount of 11.00 give a fee
            // line, a tax line, a blank line and then a total of 11.00. A payment_amount of 0
            // shows the free label instead of a total.
            if (finalTax > 0) {
                String taxName = getString(StringRes.taxLabel);
                if(currentFacility.taxName.length() > 0) taxName = currentFacility.taxName;
                paymentDetailText += taxName + ": " + currentFacility.currency + AppUtils.formatPrice(finalTax) + "\n";
            }

            if(finalPaymentAmount > 0) {
                paymentDetailText += "\n" + getString(StringRes.totalLabel) + ": " + currentFacility.currency + AppUtils.formatPrice(finalPaymentAmount) + "\n";
            } else if(finalPaymentAmount == 0) {
                paymentDetailText += getString(StringRes.free) + "\n";
            }

            // Payment checked already
            bookingDialog.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
            bookingDialog.findViewById(ViewIds.bookButton).setVisibility(View.VISIBLE);
            ((Button)bookingDialog.findViewById(ViewIds.bookButton)).setText(StringRes.confirmBooking);
        }

        TextView paymentLayoutField;
        if(updateDialog) {
            bookingDialog.findViewById(ViewIds.paymentLayout).setVisibility(View.VISIBLE);
            paymentLayoutField = (TextView)bookingDialog.findViewById(ViewIds.paymentText);
        } else {
            findViewById(ViewIds.paymentPanel).setVisibility(View.VISIBLE);
            paymentLayoutField = (TextView)findViewById(ViewIds.paymentText);
        }

        // Trimming drops the trailing newline of the last line.
        paymentDetailText = paymentDetailText.trim();

        paymentLayoutField.setText(paymentDetailText);
        paymentLayoutField.setVisibility(View.VISIBLE);
    }

    public final void refreshDateText() {
        ((TextView)findViewById(ViewIds.dateButton)).setText(getSelectedDateText());
    }

    /**
     * Accepts a picked day only if it is not before today and its midnight lies between the
     * midnights of today plus minHoursAhead and today plus maxHoursAhead, both inclusive. It then
     * stores the date, updates the button text and loads that day's slots. An out-of-range day
     * shows both limits as dates.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Ignores callbacks from a picker whose view is no longer shown.
            if (!view.isShown()) return;

            Calendar bookCal = Calendar.getInstance();
            bookCal.set(year, month, dayOfMonth);
            // Both calendars keep the current hour at this point, so the before-today test
            // compares dates at the same time of day.
            bookCal.set(Calendar.MINUTE, 0);
            bookCal.set(Calendar.SECOND, 0);
            bookCal.set(Calendar.MILLISECOND, 0);

            Calendar todayCal = (Calendar) bookCal.clone();
            todayCal.set(todayYear, todayMonth, todayDay);

            // Check is on/after today
            if (bookCal.getTimeInMillis() < todayCal.getTimeInMillis()) {
                UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.invalidDate, null);
                return;
            }

            // Check the date is within the min/max hours ahead range, counted in whole days
            Calendar minCal = (Calendar) todayCal.clone();
            // For example, at 20:00 with minHoursAhead 30, the sum is 02:00 two days ahead, so
            // midnight of that day becomes the minimum. At 10:00 the sum is 16:00 tomorrow, so
            // tomorrow is allowed.
            minCal.add(Calendar.HOUR_OF_DAY, currentFacility.minHoursAhead);
            minCal.set(Calendar.HOUR_OF_DAY, 0);
            long minTimestamp = minCal.getTimeInMillis();
            String minDate = AppUtils.dayDate.format(minCal.getTime());

            Calendar maxCal = (Calendar) todayCal.clone();
            maxCal.add(Calendar.HOUR_OF_DAY, currentFacility.maxHoursAhead);
            maxCal.set(Calendar.HOUR_OF_DAY, 0);
            long maxTimestamp = maxCal.getTimeInMillis();
            String maxDate = AppUtils.dayDate.format(maxCal.getTime());

            bookCal.set(Calendar.HOUR_OF_DAY, 0);
            long wantToBookTimestamp = bookCal.getTimeInMillis();

            if (wantToBookTimestamp <= maxTimestamp && wantToBookTimestamp >= minTimestamp) {

                // Store for later usage
                selectedYear = year;
                selectedMonth = month;
                selectedDay = dayOfMonth;

                refreshDateText();
                loadBookedSlots();
            } else {

                AppUtils.logDebug("wanttobook=" + AppUtils.dateTimeShort.format(bookCal.getTime()));
                AppUtils.logDebug("allowedmin day=" + AppUtils.dateTimeShort.format(minCal.getTime()));
                AppUtils.logDebug("allowedmax day=" + AppUtils.dateTimeShort.format(maxCal.getTime()));

                UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.dateOutOfRange, minDate, maxDate), null);

            }
        }
    };

    /**
     * Starts a refresh with no server reply; in the dialog that pass also fires the price query.
     */
    public final void schedulePaymentUpdate(final boolean updateDialog) {
        postPaymentUpdate(updateDialog, null);
    }

    /**
     * Debounces payment refreshes: any pending runnable is removed from the handler and a new one
     * is posted 300 ms later. Several changes in quick succession therefore run updatePaymentTotal
     * once, with the last arguments. Exceptions, JSON errors included, are printed and go no
     * further.
     */
    public final void postPaymentUpdate(final boolean updateDialog, final JSONObject postResponse) {
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
        }

        pendingUpdate = new Runnable() {
            @Override
            public void run() {
                try {
                    updatePaymentTotal(updateDialog, postResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        handler.postDelayed(pendingUpdate, 300);
    }

    /**
     * Validates the dialog inputs and builds the query string used for both the price query and
     * the booking. On invalid input it shows a message and returns null. Missing end times also
     * return null, but without a message.
     */
    public final String buildBookingUrl()
    {
        int headcount = 0;
        int bookQuantity = 0;
        // Type 3 books a quantity between 1 and maxBookQuantity with a guest count of 0. Other
        // types send bookquantity 1 and a guest count: an unreadable field becomes 0, maxGuest -1
        // forces 0, and a positive maxGuest bounds it.
        if(currentFacility.type == 3) {
            bookQuantity = AppUtils.parseIntOrDefault(((EditText)(bookingDialog.findViewById(ViewIds.headcountEdit))).getText().toString(), -1);
            if(bookQuantity < 1 || bookQuantity > currentFacility.maxBookQuantity) {
                UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.maxCount, "" + currentFacility.maxBookQuantity), null);
                return null;
            }
        } else {
            headcount = AppUtils.parseIntOrDefault(((EditText) (bookingDialog.findViewById(ViewIds.headcountEdit))).getText().toString(), -1);

            if (currentFacility.maxGuest > 0) {
                if (headcount < 0 || headcount > currentFacility.maxGuest) {
                    UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.maxGuest, "" + currentFacility.maxGuest), null);
                    return null;
                }
            } else if (currentFacility.maxGuest == -1) {
                headcount = 0;
            }

            if(headcount == -1) headcount = 0;
            bookQuantity = 1;
        }

        // The date is sent as year, one-based month and day without padding. These four parameters
        // are present in every request this method builds.
        String paramStr = "itemid=" + currentFacility.itemId + "&date=" + selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay + "&guest=" + headcount + "&bookquantity=" + bookQuantity;

        // Always send timestart
        if(selectedStartHours == null || selectedStartMinutes == null || selectedStartHours.size() <= 0 || selectedStartHours.size() != selectedStartMinutes.size()) {
            UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.pleaseSelect, getString(StringRes.timeLabel)), null);
            return null;
        }

        ArrayList<String> timestartItems = new ArrayList<String>();
        // Each start becomes hour-minute without padding; for example, 9 and 0 give 9-0, and 10
        // and 30 give 10-30. The items are then joined with AppUtils.joinWithComma.
        for(int i = 0; i < selectedStartHours.size(); i++) {
            timestartItems.add(String.valueOf(selectedStartHours.get(i)) + "-" + String.valueOf(selectedStartMinutes.get(i)));
        }
        paramStr += "&timestart=" + AppUtils.joinWithComma(timestartItems);

        // Send timeend when booking by slot or if session_mins = 0
        if(bookBySlot == 1 || currentFacility.sessionMins == 0) {
            // With a fixed session length outside slot mode, only the start is sent. In the other
            // cases, missing or mismatched end lists make this method return null.
            if (selectedEndHours == null || selectedEndMinutes == null || selectedEndHours.size() <= 0 || selectedEndHours.size() != selectedEndMinutes.size()) {
                return null;
            }

            ArrayList<String> timeendItems = new ArrayList<String>();
            for(int i = 0; i < selectedEndHours.size(); i++) {
                timeendItems.add(String.valueOf(selectedEndHours.get(i)) + "-" + String.valueOf(selectedEndMinutes.get(i)));
            }
            paramStr += "&timeend=" + AppUtils.joinWithComma(timeendItems);

            if (bookBySlot == 1) {
                paramStr += "&is_book_by_slot=1";
            }
        }

        // Send legal name and ic
        if(legalName != null && legalName.length() > 0 &&
                userIc != null && userIc.length() > 0)
        {
            // Legal details are attached only when both are set. They are URL-encoded as free
            // text, and the title below is encoded the same way.
            paramStr += "&user_legalname=" + AppUtils.urlEncode(legalName);
            paramStr += "&user_ic=" + AppUtils.urlEncode(userIc);
        }

        if(currentFacility.requestTitleEnabled) {
            paramStr += "&title=" + AppUtils.urlEncode(((FloatingHintEditText) (bookingDialog.findViewById(ViewIds.titleEdit))).getText().toString());
        }

        return paramStr;
    }

}
