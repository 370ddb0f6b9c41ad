/*
 * Shows the appointment types a resident can book for one house and the appointments already
 * booked, and lets a cancelable booking be cancelled. onCreate reads the appointment type from the
 * "type" extra. It then gets the house from a JSON extra, from a house id, or from a server lookup
 * by type that may first show a house picker. Each of these paths sets house and calls
 * scheduleReload. reloadData asks the server for both lists and rebuilds appointmentsLayout from
 * scratch, and a successful cancel calls reloadData again. The static reloadOnResume flag lets a
 * refresh be requested when this screen is returned to.
 */
package com.leaf.app.iwantto.house;

import app.model.BaseActivity;
import app.model.HouseInfo;
import app.model.ServiceBooking;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class HouseAppointmentsActivity extends BaseActivity {

    public LinearLayout appointmentsLayout;
    /**
     * Static, so every instance shares it; onResume runs reloadData and clears the flag, but only
     * when resumeCount is above 1.
     */
    public static boolean reloadOnResume = false;

    /**
     * Each name is sent lowercased as the appointment_type parameter, so Vp goes out as "vp" and
     * Inspection as "inspection", matching the extra values onCreate accepts.
     */
    public enum AppointmentType {All, Vp, Inspection}


    /**
     * Stays All when the "type" extra is missing or unrecognised; with All and no house extras,
     * onCreate finishes the activity.
     */
    public AppointmentType appointmentType = AppointmentType.All;
    /**
     * Null until one of onCreate's paths fills it; reloadData closes the screen if it is still
     * null.
     */
    public HouseInfo house;

    @Override
    public void reloadData() {
        // Closes the screen if no house is set or the house does not offer the chosen type; with
        // All, any non-null house passes.
        if (house == null || (appointmentType == AppointmentType.Vp && !house.vpAppointment) || (appointmentType == AppointmentType.Inspection && !house.inspectionAppointment)) {
            finish();
            return;
        }
        setTitleText(house.unitId + ", " + house.groupName);

        // Clearing first makes every reload rebuild the list, so repeated reloads never stack
        // duplicate rows and the house picker rows are removed.
        appointmentsLayout.removeAllViews();

        __showLoadingIndicator(true);

        SyncApi.requestAsync(activity, "resident/sys-appointment.php", "action=check_appointment&id_house=" + house.houseId + "&appointment_type=" + appointmentType.name().toLowerCase(Locale.ROOT), new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // The response can arrive after the screen has closed; returning here keeps the
                // code from touching the views of a finished activity.
                if (activity == null || finished) {
                    return;
                }
                __hideLoadingIndicator();

                if (response.isSuccess()) {

                    // Dismisses any pending update notification for this house, using the same tag
                    // as onResume, e.g. house 42 gives "noetic_appt_update42".
                    NotificationHelper.cancelNotificationByTag(activity, "noetic_appt_update" + house.houseId);

                    try {
                        // Both arrays are read before any row is added, so a missing key throws
                        // and leaves the layout empty instead of half-built.
                        JSONArray types = response.json.getJSONArray("type"), appointments = response.json.getJSONArray("appointment");

                        if (types.length() > 0) {

                            __addDarkGrayTitleTextView(appointmentsLayout, StringRes.appointment_types_title);

                            for (int i = 0; i < types.length(); i++) {
                                JSONObject o = types.getJSONObject(i);
                                // Copied into finals so that each row's click listener carries its
                                // own type and date range.
                                final int typeId = o.getInt("type_id");
                                final String typeName = o.getString("type_name"), minDate = o.getString("min_date"), maxDate = o.getString("max_date");

                                ImageViewHolder holder = new ImageViewHolder(activity, appointmentsLayout);
                                holder.setTitle(typeName);
                                holder.getFullView().setupResourcePhoto(DrawableResIds.ic_appointment_type);
                                int p = UiHelper.dpToPx(activity, 10);
                                holder.getFullView().setPadding(p, p, p, p);

                                holder.setOnRowClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, MakeHouseAppointmentActivity.class);
                                        // The house travels as its raw JSON under "housejson", the
                                        // same key this activity reads in onCreate.
                                        intent.putExtra("housejson", house.rawJson);
                                        intent.putExtra("typeid", typeId);
                                        intent.putExtra("typename", typeName);
                                        intent.putExtra("mindate", minDate);
                                        intent.putExtra("maxdate", maxDate);
                                        startActivity(intent);
                                    }
                                });

                                appointmentsLayout.addView(holder.getRootView());

                                // A single bookable type with nothing booked yet opens directly
                                if (types.length() == 1 && appointments.length() == 0) {
                                    // Runs after addView, so the row already has its listener and
                                    // stays in the list behind the screen it opens.
                                    holder.getRootView().performClick();
                                }
                            }
                        }

                        // This heading is added even when nothing is booked; a placeholder line
                        // then follows it.
                        __addDarkGrayTitleTextView(appointmentsLayout, StringRes.booked_appointments_title);

                        if (appointments.length() > 0) {
                            for (int i = 0; i < appointments.length(); i++) {
                                // Final so the cancel callbacks below can read its bookKey.
                                final ServiceBooking booking = ServiceBooking.fromJson(activity, appointments.getJSONObject(i));

                                ImageViewHolder holder = new ImageViewHolder(activity, appointmentsLayout);
                                // The third label reads, for example, "Status: Confirmed", built
                                // from the localized status word and booking.statusLabel.
                                holder.setLabels(booking.typeName, booking.formattedStartTime, getString(StringRes.status) + ": " + booking.statusLabel);
                                holder.getThumbView().setupResourcePhoto(DrawableResIds.ic_appointment);
                                // Only cancelable bookings get a tap action; every other row is
                                // made non-clickable.
                                if (booking.cancelable) {
                                    holder.setOnRowClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The label array and the Runnable array pair up by
                                            // index, so the single "cancel appointment" entry runs
                                            // the single Runnable.
                                            ContactDialogs.showOptionsDialog(activity, getString(StringRes.options), new String[]{getString(StringRes.cancel_appointment)}, new Runnable[]{
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The cancel request is sent only from the confirm
                                                            // button's listener.
                                                            UiHelper.showConfirmDialogRes(activity, StringRes.confirm_cancel_title, StringRes.confirm_cancel_message, StringRes.confirm_yes, StringRes.confirm_no, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    __showLoadingIndicator(false);
                                                                    // Identifies the booking by its book key together
                                                                    // with the house id.
                                                                    SyncApi.requestAsync(activity, "resident/sys-appointment.php", "action=cancel_appointment&book_key=" + booking.bookKey + "&id_house=" + house.houseId, new SyncApi.ResponseListener() {
                                                                        @Override
                                                                        public void onResponse(SyncApi.ApiResponse response) {
                                                                            if (activity == null || finished) {
                                                                                return;
                                                                            }
                                                                            __hideLoadingIndicator();
                                                                            if (response.isSuccess()) {
                                                                                AppUtils.showToastFromResource(activity, StringRes.appointment_cancelled);
                                                                                // Fetches both lists again so the rows match the
                                                                                // server's state after the cancellation.
                                                                                reloadData();
                                                                            } else if (response.json.optString("string").length() > 0) {
                                                                                String s = response.json.optString("string");
                                                                                UiHelper.showMessageBox(activity, getString(StringRes.error), s, null);
                                                                            } else {
                                                                                response.showErrorDialog(activity);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }, null);
                                                        }
                                                    }
                                            });
                                        }
                                    });

                                } else {
                                    holder.setClickable(false);
                                }

                                appointmentsLayout.addView(holder.getRootView());
                            }
                        } else {
                            __addNoneAtTheMomentTextView(appointmentsLayout);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                } else if (response.hasStatus(-1)) {
                    AppUtils.showToastFromResource(activity, StringRes.appointment_unavailable);
                    finish();
                } else {
                    // Any other failure shows a center button that retries the whole load.
                    __showCenterButton(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    });
                }

            }
        });

    }

    @Override
    public void onBackPressed() {
        // When handleBackPressed returns false, the back press is consumed and the activity stays
        // open.
        if (!handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.activity_house_appointments);

        appointmentsLayout = (LinearLayout) findViewById(ViewIds.appointments_container);

        setSideMenuEnabled(false, true);
        setHeader(getString(StringRes.appointments_header_title), getString(StringRes.appointments_header_subtitle));

        // Only "vp" and "inspection" change the type; any other value keeps All and the default
        // titles.
        String type = getIntent().getStringExtra("type");
        if (type != null) {
            if (type.equals("vp")) {
                appointmentType = AppointmentType.Vp;
                setAllTitleTexts(getString(StringRes.vp_appointment_title));
            } else if (type.equals("inspection")) {
                appointmentType = AppointmentType.Inspection;
                setAllTitleTexts(getString(StringRes.inspection_appointment_title));
            }
        }

        // The house comes from the first of these that is present: the JSON extra, then a positive
        // id_house, then a lookup by type.
        String houseJson = getIntent().getStringExtra("housejson");
        int idhouse = getIntent().getIntExtra("id_house", 0);

        if (houseJson != null) {
            try {
                // If parsing fails, house stays null, and reloadData then finishes the activity
                // once it runs.
                this.house = HouseInfo.fromJson(activity, new JSONObject(houseJson));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            scheduleReload();
        } else if (idhouse > 0) {
            SyncApi.requestWithLoading(activity, "resident/get-resident-settings.php", "id_house=" + idhouse, new SyncApi.ResponseListener() {
                @Override
                public void onResponse(SyncApi.ApiResponse response) {
                    if (response.isSuccess()) {
                        try {
                            // Only the first owner entry is used for the given house id.
                            JSONObject o = response.json.getJSONArray("owner").getJSONObject(0);
                            house = HouseInfo.fromJson(activity, o);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // Called even if parsing failed; if the request itself fails, nothing is
                        // scheduled and the screen stays empty.
                        scheduleReload();
                    }
                }
            });
        } else if (appointmentType != AppointmentType.All) {
            // Asks for every house the resident owns that matches this type, since no house id is
            // known.
            SyncApi.requestWithLoading(activity, "resident/get-resident-settings.php", "appointment_type=" + appointmentType.name().toLowerCase(Locale.ROOT), new SyncApi.ResponseListener() {
                @Override
                public void onResponse(SyncApi.ApiResponse response) {
                    if (response.isSuccess()) {
                        try {
                            JSONArray owners = response.json.getJSONArray("owner");
                            // With exactly one match, its appointments load without asking the
                            // user to pick a house.
                            if (owners.length() == 1) {
                                house = HouseInfo.fromJson(activity, owners.getJSONObject(0));
                                scheduleReload();
                            } else if (owners.length() > 0) {
                                // With several matches, each house becomes a picker row in
                                // appointmentsLayout, and reloadData later clears these rows.
                                for (int i = 0; i < owners.length(); i++) {
                                    JSONObject o = owners.getJSONObject(i);
                                    // This local shadows the field, so the click handler assigns
                                    // the outer field explicitly through
                                    // HouseAppointmentsActivity.this.
                                    final HouseInfo house = HouseInfo.fromJson(activity, o);
                                    ImageViewHolder holder = new ImageViewHolder(activity, appointmentsLayout);
                                    holder.setLabels(house.unitId, house.groupName, null);
                                    holder.getThumbView().setupGroupPhoto(house.groupId);
                                    holder.setOnRowClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            HouseAppointmentsActivity.this.house = house;
                                            scheduleReload();
                                        }
                                    });
                                    appointmentsLayout.addView(holder.getRootView());
                                }
                            } else {
                                // With no matching house there is nothing to show, so the screen
                                // shows a toast and closes.
                                AppUtils.showToastFromResource(activity, StringRes.no_house_found);
                                finish();
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            finish();
                        }
                    }
                }
            });
        } else {
            // With no house data and no specific type, there is no way to find a house.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens while resumeCount is 1 or less, so a refresh or notification clear only
        // happens on a later resume.
        if (resumeCount > 1) {
            if (reloadOnResume) {
                reloadData();
                // reloadData only starts an async request, so the flag is cleared before the new
                // list arrives.
                reloadOnResume = false;
            }
            if (house != null) {
                // Uses the same tag as reloadData, so a notification that arrived while the user
                // was away is dismissed once they return.
                NotificationHelper.cancelNotificationByTag(activity, "noetic_appt_update" + house.houseId);
            }
        }
    }
}
