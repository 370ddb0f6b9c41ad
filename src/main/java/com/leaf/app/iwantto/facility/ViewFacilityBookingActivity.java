/*
 * Displays one facility booking, either decoded from a "json" intent extra or fetched from the
 * server by a "bookingid" extra, and keeps the screen in step with that booking. Every load ends
 * in populateBookingDetails, which fills the views, sets the past-booking flag and calls
 * updatePaymentArea and updateGuestListButton. The booking field is shared state: reloadBooking
 * and the title editor change it and then redraw the screen. While a booking can still be paid, a
 * runnable posted to the handler refreshes a countdown every second. Static fields carry booking
 * ids to other screens, and onResume picks up a guest list saved in GuestListActivity and reloads
 * after a visit to calendar integration.
 */
package com.leaf.app.iwantto.facility;

import app.model.BaseActivity;
import app.model.Booking;
import app.model.MenuRow;
import app.net.AppSettings;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.address.AppDatabase;
import app.util.AppUtils;
import app.util.UiHelper;
import app.form.FormField;

import com.leaf.appsdk.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.WebBrowserActivity;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.iwantto.appointment.GuestListActivity;
import com.leaf.common.view.MyImageView;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ViewFacilityBookingActivity extends BaseActivity
{
	
	/**
	 * Current booking. It is replaced as a whole on each server reload, and every renderer here
	 * reads it, so it must be set before populateBookingDetails runs.
	 */
	public Booking booking;
	/**
	 * Built in populateBookingDetails from facility name and group name, and passed as the fixed
	 * event title when a new guest list is created.
	 */
	public String eventTitle;
	/**
	 * Counts calls to updatePaymentArea; the first call sees the value 1.
	 */
	public int updateCount = 0;
	/**
	 * Countdown tick. It is created once, then removed and posted again through the handler, so
	 * one instance serves the whole life of the screen.
	 */
	public Runnable runTimerUpdatePaymentArea;
	/**
	 * Set when the calendar integration page is opened, so that onResume knows to fetch the
	 * booking again and then clear the flag.
	 */
	public boolean bReturnedFromCalendar = false;
	/**
	 * True when the first start time is already earlier than now. It hides editing, deleting,
	 * adding a guest list and paying.
	 */
	public boolean bPastFacilityBooking;
	/**
	 * Static so that it outlives this screen. It is set to the booking id when a reload shows that
	 * an unpaid booking has become paid.
	 */
	public static int pendingBookingId = 0;
	/**
	 * Static record of the last booking deleted from this screen, set only after the server
	 * confirms the delete.
	 */
	public static int deletedBookingId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_facility_booking_activity);
		
		setSideMenuEnabled(false, true);
		showTitle("");
		
		// Keep the layout hidden until the booking is shown
		findViewById(R.id.content).setVisibility(View.INVISIBLE);
		
		scheduleReload();
		
	}
	
	@Override
	public void reloadData() {
		
		try {
			
			String sJson = getIntent().getStringExtra("json");
			if (sJson != null) {
				
				booking = Booking.fromJson(activity, new JSONObject(sJson));
				
				try {
					
					populateBookingDetails();
					
				} catch (Exception e1) {
					e1.printStackTrace();
					finish();
				}
				
			} else {
				
				// A "json" extra takes precedence; the id is used only when no JSON was passed. A
				// missing or non-positive id closes the screen.
				int iBookingId = getIntent().getIntExtra("bookingid", 0);
				if (iBookingId > 0) {
					
					// Content stays hidden while the request runs and is shown again at the end of
					// populateBookingDetails.
					__hide(R.id.content);
					
					String param = "type=facility&id=" + iBookingId;
					SyncApi.requestWithLoading(activity, "iwantto/get-booking.php", param, new SyncApi.ResponseListener() {
						@Override
						public void onResponse(final SyncApi.ApiResponse response) {
							if (response.isSuccess()) {
								
								// If the response is not a success, no booking is set and nothing
								// further happens in this listener.
								booking = Booking.fromJson(activity, response.json);
								
								try {
									
									populateBookingDetails();
									
								} catch (Exception e1) {
									e1.printStackTrace();
									finish();
								}
								
							}
						}
					});
					
				} else {
					finish();
				}
				
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
			finish();
		}
		
	}
	
	/**
	 * Show booking details.
	 */
	public final void populateBookingDetails() {
		
		__setText(R.id.txtItemTitle, "");
		__hide(R.id.rowEqpDesc);
		
		// An empty description hides its row, and a null one triggers a background fetch. That
		// fetch later replaces the booking and redraws, while this pass goes on with the current
		// data.
		if (booking.eqpDesc != null) {
			if (booking.eqpDesc.length() > 0) {
				__setText(R.id.txtItemTitle, booking.eqpDesc);
				__show(R.id.rowEqpDesc);
			}
		} else {
			// Description not loaded yet: fetch the full booking
			reloadBooking(false);
		}
		
		((TextView) findViewById(R.id.txtFacName)).setText(booking.eqpName);
		((TextView) findViewById(R.id.txtGroupName)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.txtGroupName)).setText(booking.groupName);
		
		eventTitle = getString(R.string.iwant_to_booking_facility) + ": " + booking.eqpName + " - " + booking.groupName;
		
		MyImageView imgFacilityPhoto = (com.leaf.app.view.MyImageView) findViewById(R.id.iwantto_section).findViewById(R.id.imgFacilityPhoto);
		imgFacilityPhoto.attachToScroll((MyScrollView) findViewById(R.id.scrollView));
		imgFacilityPhoto.setUrlWithSize(booking.imageUrl, R.drawable.blank, "fac-", UiHelper.getScreenWidth(activity), UiHelper.dpToPx(activity, 190));
		
		TextView txtCalendarIntegration = (TextView) findViewById(R.id.txtCalendarIntegration);
		if (booking.showCalendarIntegration == 1) {
			txtCalendarIntegration.setText(Html.fromHtml(getString(R.string.iwant_to_set_reminder_success_calendar_integration)));
			txtCalendarIntegration.setVisibility(View.VISIBLE);
			txtCalendarIntegration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The request time is added in Unix seconds, and buildAuthUrl wraps the path.
					// The flag set after startActivity makes onResume reload when the user comes
					// back.
					String sUrl = AppUtils.buildAuthUrl(activity, "integration.php?auto_redirect=google_calendar&request_time=" + AppUtils.getUnixTimeSeconds());
					Intent intent = new Intent(activity, WebBrowserActivity.class);
					intent.putExtra("theurl", sUrl);
					intent.putExtra("no_action_bar_button", true);
					startActivity(intent);
					bReturnedFromCalendar = true;
					
				}
			});
		} else {
			txtCalendarIntegration.setVisibility(View.GONE);
		}
		
		// Check if facility booking is in the past
		{
			// Only the first slot decides past or upcoming. An empty startTimes list throws here,
			// and the callers' catch blocks then close the activity.
			Date d = AppUtils.parseDateTime(booking.startTimes.get(0));
			if (d.getTime() < Calendar.getInstance().getTimeInMillis()) {
				bPastFacilityBooking = true;
			} else {
				bPastFacilityBooking = false;
			}
		}
		
		// Runs after bPastFacilityBooking is set, because the pay button depends on that flag.
		updatePaymentArea();
		
		// Title, editable for upcoming bookings
		if (booking.showTitle == true) {
			__show(R.id.rowTitle);
			// Past bookings still show the title but get no click handler, so it cannot be edited.
			if (bPastFacilityBooking == false) {
				
				// Edit title
				findViewById(R.id.rowTitle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditTitleDialog();
					}
				});
				
			}
			
			__setText(R.id.txtTitle, booking.title.length() == 0 ? "-" : booking.title);
			
		} else {
			__hide(R.id.rowTitle);
		}
		
		String sDateTimes = "";
		// startTimes and endTimes are read by the same index, so endTimes needs at least as many
		// entries. For example, two slots give two "start - end" lines, and trim() drops the final
		// newline.
		for (int i = 0; i < booking.startTimes.size(); i++) {
			Date dateTimeStart = AppUtils.parseDateTime(booking.startTimes.get(i));
			Date dateTimeEnd = AppUtils.parseDateTime(booking.endTimes.get(i));
			sDateTimes += AppUtils.timeFormat.format(dateTimeStart) + " - " + AppUtils.timeFormat.format(dateTimeEnd) + "\n";
		}
		
		{
			Date d = AppUtils.parseDateTime(booking.startTimes.get(0));
			__setText(R.id.txtDate, AppUtils.dayDate.format(d) + "\n" + sDateTimes.trim());
		}
		
		// Type 3 shows the quantity as man-hours and hides the guest rows; every other type hides
		// the man-hours rows and shows the guest count.
		if (booking.eqpType == 3) {
			__setText(R.id.rowManHoursVal, "" + booking.quantity);
			__hide(R.id.txtGuests);
			__hide(R.id.rowGuests);
		} else {
			__hide(R.id.rowManHoursVal);
			__hide(R.id.rowManHours);
			__setText(R.id.txtGuests, "" + booking.guest);
		}
		
		// Profile photo
		{
			int px120 = UiHelper.dpToPx(activity, 120);
			// The stored photo hash is part of the file name in the server URL, and the local
			// cache file is keyed only by user id. Both are passed to setUrlFileWithSize.
			String md5 = AppDatabase.getInstance(activity).queryFirstString("SELECT face_photo_md5 FROM users WHERE userid = " + AppSettings.userId);
			File lf = new File(AppUtils.cacheDir + "fp" + AppSettings.userId + ".jpg");
			String url = activity.getString(R.string.server_url) + "profilephotos/fp" + AppSettings.userId + "_" + md5 + ".jpg";
			((com.leaf.app.view.MyImageView) findViewById(R.id.imgUserPhoto)).setUrlFileWithSize(url, R.drawable.user, lf, px120, px120);
		}
		
		// Update guest list button
		updateGuestListButton();
		
		// Menu with delete option, only for upcoming bookings
		if (bPastFacilityBooking == false) {
			// The drawer and the burger button are created only for upcoming bookings, so a past
			// booking offers no delete action.
			pageHelper = new DrawerPanel(1, activity);
			pageHelper.addItem(new MenuRow(getString(R.string.my_bookings_delete_facility_booking_open_dialog), R.drawable.btn_delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					pageHelper.hideAnimated(false);
					
					// A paid booking with a positive total gets msg3; anything else gets msg. For
					// example, paid with a total of 0 still uses msg.
					int iMessage = (booking.paid && booking.totalAmount > 0 ? R.string.my_bookings_delete_facility_booking_msg3 : R.string.my_bookings_delete_facility_booking_msg);
					UiHelper.showConfirmDialogRes(activity, R.string.facility_dialog_title, iMessage, R.string.btn_ok, R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							__showLoadingIndicator(false);
							
							String param = "bookingid=" + booking.bookingId;
							SyncApi.requestAsync(activity, "iwantto/delete-booking.php", param, new SyncApi.ResponseListener() {
								@Override
								public void onResponse(final SyncApi.ApiResponse response) {
									// The response comes back later, so it returns without
									// touching views when the activity reference is null.
									if (activity == null) {
										return;
									}
									
									__hideLoadingIndicator();
									if (response.isSuccess()) {
										
										// Set before finish() so the value is already there when
										// the previous screen resumes.
										deletedBookingId = booking.bookingId;
										
										AppUtils.showToastFromResource(activity, R.string.delete_booking_success);
										
										// Reminder ids are the hashCode of these exact key
										// strings, so removal depends on the same strings that
										// were used when the reminders were set.
										AppUtils.removeReminder(activity, ("facility_booking_before_" + booking.bookingId).hashCode());
										AppUtils.removeReminder(activity, ("facility_booking_ontime_" + booking.bookingId).hashCode());
										
										// Go to previous activity
										finish();
										
									} else {
										response.showToastError(activity);
									}
									
								}
							});
							
						}
					}, null);
					
				}
			}));
			pageHelper.refresh();
			showIconButton(1, R.drawable.burger, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pageHelper.toggle();
				}
			});
		}
		
		findViewById(R.id.content).setVisibility(View.VISIBLE);
		
	}
	
	public final void showEditTitleDialog() {
		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.form_dialog_activity_simple);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		((TextView) dialog.findViewById(R.id.txtDialogTitle)).setText(R.string.iwant_to_edit_title);
		
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.dialogContent);
		
		// Starts with the current title as its value; the text typed here is sent to the server.
		final FormField title = new FormField(activity, content, getString(R.string.add_title) + " / " + getString(R.string.event), "", booking.title);
		content.addView(title.createView());
		
		((Button) dialog.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				dialog.dismiss();
				
				__showLoadingIndicator(false);
				
				// The title is URL-encoded because it is joined into a form-style parameter
				// string, and edits go through the same endpoint with action=edit.
				String param = "type=facility" + "&action=edit" + "&title=" + AppUtils.urlEncode(title.getValue()) + "&id=" + booking.bookingId;
				SyncApi.requestAsync(activity, "iwantto/get-booking.php", param, new SyncApi.ResponseListener() {
					@Override
					public void onResponse(final SyncApi.ApiResponse response) {
						if (activity == null) {
							return;
						}
						
						__hideLoadingIndicator();
						if (response.isSuccess()) {
							
							// The local title changes only on success, so a failed edit leaves the
							// screen showing the old value.
							booking.title = title.getValue();
							__setText(R.id.txtTitle, booking.title.length() == 0 ? "-" : booking.title);
							
							AppUtils.showToastFromResource(activity, R.string.facility_update_event_success);
							
						} else {
							response.showErrorDialog(activity);
						}
						
					}
				});
				// Set as soon as the request is sent, whatever the result, so the bookings list
				// reloads the next time it is shown.
				MyBookingAndAppointmentActivity.pendingReload = true;
				
			}
		});
		
		dialog.show();
		
	}
	
	/**
	 * Fetches the booking by its current id, replaces the field and calls populateBookingDetails.
	 * When bShowMsg is true it also reports how payment turned out.
	 */
	public final void reloadBooking(final boolean bShowMsg) {
		
		String param = "type=facility&id=" + booking.bookingId;
		SyncApi.requestAsync(activity, "iwantto/get-booking.php", param, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(final SyncApi.ApiResponse response) {
				
				if (response.isSuccess()) {
					
					if (activity == null) {
						return;
					}
					
					// Read before the booking is replaced, so the old and new paid states can be
					// compared.
					boolean bWasPaid = booking.paid;
					booking = Booking.fromJson(activity, response.json);
					
					try {
						
						if (bShowMsg) {
							// Unpaid to paid shows the success box and records pendingBookingId.
							// Still unpaid shows the expired toast. A booking that was already
							// paid shows no message.
							if (bWasPaid == false && booking.paid) {
								pendingBookingId = booking.bookingId;
								UiHelper.showMessageBoxRes(activity, R.string.my_bookings_booking_payment_success_alert_title, R.string.my_bookings_booking_payment_success_alert_msg, null);
							} else if (!booking.paid) {
								AppUtils.showLongToast(activity, getString(R.string.my_bookings_pending_expired));
							}
						}
						populateBookingDetails();
						
					} catch (Exception e1) {
						e1.printStackTrace();
						finish();
					}
					
				}
				
			}
		});
		
	}
	
	/**
	 * Does nothing visible unless the booking allows guests and the app setting is 1. A positive
	 * glid means a list already exists and can be opened. Without one, upcoming bookings get an
	 * Add button and past bookings hide the row.
	 */
	public final void updateGuestListButton() {
		
		if (booking.canInviteGuest && AppSettings.showGuestlist == 1) {
			
			Button btnAddGuestList = (Button) findViewById(R.id.btnAddGuestList);
			if (booking.glid > 0) { // If already added guest list
				__hide(R.id.rowAddGuestListBookingDoc);
				__show(R.id.rowAddGuestList);
				btnAddGuestList.setText(bPastFacilityBooking ? R.string.iwant_to_my_bookings_guest_list : R.string.my_bookings_guest_list);
				btnAddGuestList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.openGuestList(activity, booking.glid, false, 0, 0, "guest");
					}
				});
			} else {
				if (bPastFacilityBooking) {
					__hide(R.id.rowAddGuestList);
				} else {
					__show(R.id.rowAddGuestList);
					btnAddGuestList.setText(R.string.btn_add);
					btnAddGuestList.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(activity, GuestListActivity.class);
							// A glid of 0 asks GuestListActivity for a new list, fixed to this
							// booking's id, title, group and times. REORDER_TO_FRONT reuses that
							// activity if it is already in the task.
							intent.putExtra("glid", 0);
							intent.putExtra("facilitybookingid", booking.bookingId);
							intent.putExtra("fixed_eventtitle", eventTitle);
							intent.putExtra("fixed_groupid", booking.groupId);
							intent.putExtra("fixed_time", booking.startTimes);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							activity.startActivity(intent);
							
						}
					});
					__show(R.id.rowAddGuestListBookingDoc);
					findViewById(R.id.rowAddGuestListBookingDoc).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							UiHelper.showMessageBoxRes(activity, R.string.dialog_cannot_access_page_feature, R.string.dialog_access_page_feature_facility_for_guest_list, null);
							
						}
					});
				}
			}
			
		} else {
			__hide(R.id.rowAddGuestList);
		}
		
	}
	
	/**
	 * Updates the payment area: countdown until the cancel date, fees and payment status.
	 */
	public final void updatePaymentArea() {
		
		updateCount++;
		
		// Measured once per call. The same value decides the countdown branch here and the pay
		// button further down.
		long secsLeft = booking.getSecondsLeft();
		AppUtils.logDebug("updatePaymentArea() isPaymentCountdownRequired=" + booking.isPayable() + " ; secsUntilCancelDate=" + secsLeft);
		
		// Reset auto-update process
		if (runTimerUpdatePaymentArea != null) {
			// Removing every pending post of the runnable before deciding again stops repeated
			// calls from stacking timers.
			handler.removeCallbacks(runTimerUpdatePaymentArea);
		}
		
		// Countdown timer for payable bookings
		if (booking.isPayable() && secsLeft > 0 && secsLeft != 2147483647) {
			
			if (runTimerUpdatePaymentArea == null) {
				runTimerUpdatePaymentArea = new Runnable() {
					@Override
					public void run() {
						// Stops the chain without posting again once the booking is gone or can no
						// longer be paid.
						if (booking == null) return;
						if (booking.isPayable() == false) return;
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								long secsLeft = booking.getSecondsLeft();
								
								// No cancel date
								if (secsLeft == 2147483647) {
									return;
								}
								
								if (secsLeft > 0) {
									
									// Splits the remaining seconds. For example, 125 gives 2
									// minutes and 5 seconds, and the minutes part is left out when
									// it is zero.
									int iMinutes = (int) ((float) secsLeft / (float) 60);
									int iSeconds = (int) (secsLeft - iMinutes * 60);
									
									String sCountdownMsg = "";
									if (iMinutes > 0) {
										sCountdownMsg += (getString(R.string.my_bookings_booking_payment_countdown_msg1, "" + iMinutes) + " ");
									}
									sCountdownMsg += getString(R.string.my_bookings_booking_payment_countdown_msg2, "" + iSeconds);
									
									__show(R.id.wCountdown);
									__setText(R.id.wCountdown, getString(R.string.my_bookings_booking_payment_countdown, sCountdownMsg));
									
									// Each tick schedules the next one a second later, for as long
									// as time remains.
									handler.postDelayed(runTimerUpdatePaymentArea, 1000);
									
								} else {
									
									try {
										
										// At zero this recomputes the whole area. Since secsLeft
										// is no longer positive, it takes the expired branch and
										// no new tick is posted.
										updatePaymentArea();
										
									} catch (Exception e1) {
									}
									
								}
								
							}
						});
						
					}
				};
			}
			// Running it once now paints the countdown at once; the delayed post starts the
			// ticking one second later.
			runTimerUpdatePaymentArea.run();
			handler.postDelayed(runTimerUpdatePaymentArea, 1000);
			
		} else if (booking.isPayable() && secsLeft <= 0) {
			
			// Current booking has expired, need to show expiry text
			{
				__show(R.id.wCountdown);
				__setText(R.id.wCountdown, R.string.my_bookings_pending_expired);
			}
			
		} else {
			__hide(R.id.wCountdown);
		}
		
		// Fees
		if (booking.totalAmount > 0) {
			
			__show(R.id.rowPayment);
			
			String sFees = "";
			// Only fees above zero are listed, each followed by a newline. The total always comes
			// last after a blank line, and the bold span is then applied to that total text.
			if (booking.feeAmount > 0) {
				sFees += getString(R.string.movement_fees) + ": " + booking.currency + AppUtils.formatPrice(booking.feeAmount) + "\n";
			}
			if (booking.workOrderFee > 0) {
				sFees += getString(R.string.my_bookings_work_order_fee) + ": " + booking.currency + AppUtils.formatPrice(booking.workOrderFee) + "\n";
			}
			if (booking.guestFee > 0) {
				// A non-empty label from the server replaces the default guest fee caption.
				sFees += (booking.guestFeeLabel.length() > 0 ? booking.guestFeeLabel : getString(R.string.my_bookings_guest_fees)) + ": " + booking.currency + AppUtils.formatPrice(booking.guestFee) + "\n";
			}
			String sTotal = "\n" + getString(R.string.order_total_breakdown) + ": " + booking.currency + AppUtils.formatPrice(booking.totalAmount);
			sFees += sTotal;
			__setText(R.id.wPayNow, sFees);
			UiHelper.setBoldSpan((TextView) findViewById(R.id.wPayNow), sTotal);
			
			TextView wStatus = (TextView) findViewById(R.id.wStatus);
			if (booking.paid) { // Paid
				
				setAllTitleTexts(getString(R.string.iwant_to_booking_facility_fees));
				__show(R.id.wStatus);
				wStatus.setBackgroundColor(getResources().getColor(R.color.green));
				__hide(R.id.btnPay);
				// The paid date is shown in relative form inside the reference text.
				String sReferenceNumber = getString(R.string.paid_booking_payment_reference_number, AppUtils.formatRelativeDateTime(activity, booking.paidDate));
				__setText(R.id.wStatus, sReferenceNumber);
				
				// Show refund time if refunded
				if (booking.refunded) {
					__show(R.id.wCancelled);
					__setText(R.id.wCancelled, getString(R.string.my_bookings_ticket_refunded_at, AppUtils.formatRelativeDateTime(activity, booking.refundedDate)));
				} else {
					__hide(R.id.wCancelled);
				}
				
				// Show receipt button, if have receipt
				if (booking.receiptUrl != null && booking.receiptUrl.length() > 0) {
					__show(R.id.btnPayReceipt);
					findViewById(R.id.btnPayReceipt).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.openWebView(activity, booking.receiptUrl, true, getString(R.string.my_city_help_sr));
						}
					});
				} else {
					__hide(R.id.btnPayReceipt);
				}
				
			} else {
				
				setAllTitleTexts(getString(R.string.iwant_to_booking_facility) + " (" + getString(R.string.my_bookings_pending) + ")");
				// An all-zero date stands for no creation time. Otherwise a smaller, dark grey
				// "created" line is added under the fees.
				if (booking.createdAt.equals("0000-00-00 00:00:00") == false) { // Show order created datetime
					String sCreated = "\n" + getString(R.string.my_bookings_booking_payment_created, AppUtils.formatRelativeDateTime(activity, booking.createdAt));
					__setText(R.id.wPayNow, sFees + sCreated);
					UiHelper.setRelativeSizeSpan((TextView) findViewById(R.id.wPayNow), sCreated, 0.8f);
					UiHelper.setForegroundColorSpan((TextView) findViewById(R.id.wPayNow), sCreated, Color.DKGRAY);
				}
				wStatus.setBackgroundColor(Color.RED);
				wStatus.setText(R.string.my_bookings_pending);
				__show(R.id.wStatus);
				__hide(R.id.wCancelled);
				
				// The pay button needs time left, an upcoming booking and online payment. The
				// listener is attached to imgPay, not to btnPay.
				if (secsLeft > 0 && bPastFacilityBooking == false && booking.payOnline == true) {
					
					__show(R.id.btnPay);
					
					findViewById(R.id.imgPay).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// inapp=1 is sent with the booking id. When the payment page finishes,
							// reloadBooking(true) fetches the new state and reports the result.
							String sUrl = "payment-prepare.php?type=facility" + "&bookingid=" + booking.bookingId + "&inapp=" + 1;
							sUrl = AppUtils.buildAuthUrl(activity, sUrl);
							AppUtils.openPaymentPage(activity, sUrl, null, new Runnable() {
								@Override
								public void run() {
									
									// Reload booking and show the payment result
									reloadBooking(true);
									
								}
							});
							
						}
					});
					
					if (updateCount == 1) {
						boolean bPayImmediately = booking.payImmediately;
					}
					
					if (booking.paymentProcessedByText != null && booking.paymentProcessedByText.length() > 0) {
						__show(R.id.wPaymentMethod);
						__setText(R.id.wPaymentMethod, booking.paymentProcessedByText);
					} else {
						__hide(R.id.wPaymentMethod);
					}
					
				} else {
					__hide(R.id.btnPay);
				}
				
			}
		} else {
			
			__hide(R.id.rowPayment);
			setAllTitleTexts(getString(R.string.iwant_to_booking_facility_fees));
			
		}
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Pick up a guest list saved in GuestListActivity
		if (booking != null && booking.glid == 0 && GuestListActivity.lastSavedGlid > 0) {
			booking.glid = GuestListActivity.lastSavedGlid;
			updateGuestListButton();
		}
		
		// Reload after returning from calendar integration
		if (booking != null && bReturnedFromCalendar == true) {
			reloadBooking(false);
			bReturnedFromCalendar = false;
			MyBookingAndAppointmentActivity.pendingReload = true;
		}
		
		// Cleared on every resume, so a saved id is used at most once.
		GuestListActivity.lastSavedGlid = 0;
		
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
	}
	
	@Override
	public void onBackPressed() {
		
		// When handleBackPressed returns false the press counts as handled and the activity stays
		// open; only true falls through to the default back behaviour.
		if (!handleBackPressed()) {
			return;
		}
		
		super.onBackPressed();
		
	}
	
}
