/*
 * Holds one facility booking parsed from server JSON, along with its payment state. fromJson also
 * keeps the device's local reminders in step with the booking. From the first start time it
 * schedules or cancels two reminders: one before the start and one at the start. Each uses a
 * notification id hashed from a fixed prefix and the booking id, so repeated parses replace or
 * clear the same reminders. isPayable and getSecondsLeft together give the countdown before an
 * unpaid booking is cancelled.
 */
package app.model;

import android.content.Context;

import com.leaf.appsdk.StringRes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class Booking {
	public int bookingId;
	public String title;
	public ArrayList<String> startTimes;
	public ArrayList<String> endTimes;
	public String groupName;
	public int groupId;
	public String eqpName;
	public String eqpDesc;
	public String imageUrl;
	public boolean now;
	public boolean canInviteGuest = true;
	
	public boolean payImmediately = false;
	/**
	 * Seconds subtracted from the time left in getSecondsLeft, so the countdown ends earlier than
	 * the cancel date.
	 */
	public int paymentCountdownOffsetSecs = 0;
	public String paymentProcessedByText = "";
	public String receiptUrl = "";
	
	public int reminderSecsBefore = -1; // -1 to disable remainder
	public boolean reminderOnTime = false;
	public boolean confirmed = true;
	public int showCalendarIntegration = 0;
	public boolean showTitle = true;
	
	public int guest;
	public int eqpType;
	public int quantity;
	public int glid;
	public String currency;
	public double depositAmount;
	public double feeAmount;
	public double taxAmount;
	public double totalAmount;
	public String taxName;
	
	public boolean payOnline;
	public boolean paid;
	public boolean refunded;

	public String paidDate;
	public String refundedDate;
	public String unpaidCancelDate;
	public double workOrderFee;
	public double guestFee;
	public String guestFeeLabel = "";
	/**
	 * Placeholder zero timestamp, kept when the JSON has no created_date.
	 */
	public String createdAt = "0000-00-00 00:00:00";
	
	public static Booking fromJson( Context context, JSONObject jsonObject ) {
		try {
			Booking booking = new Booking();
			booking.eqpType = jsonObject.getInt( "eqptype" );
			booking.title  = jsonObject.optString( "title" );
			booking.bookingId = jsonObject.getInt( "bookingid" );
			booking.startTimes = new ArrayList<String>();
			JSONArray startTimesArray = jsonObject.getJSONArray( "start_time" );
			for ( int i = 0; i < startTimesArray.length(); i++ ) {
				booking.startTimes.add( startTimesArray.getString( i ) );
			}
			booking.endTimes = new ArrayList<String>();
			JSONArray endTimesArray = jsonObject.getJSONArray( "end_time" );
			for ( int i = 0; i < endTimesArray.length(); i++ ) {
				booking.endTimes.add( endTimesArray.getString( i ) );
			}
			// These get calls make session_mins and itemid required keys: a missing one throws,
			// and fromJson returns null.
			int minutes = jsonObject.getInt( "session_mins" );
			int itemid = jsonObject.getInt( "itemid" );
			booking.groupName = jsonObject.getString( "groupname" );
			booking.groupId = jsonObject.getInt( "groupid" );
			booking.eqpName = jsonObject.getString( "eqpname" );
			booking.eqpDesc = jsonObject.getString( "eqpdesc" );
			booking.imageUrl = jsonObject.getString( "imageurl" );
			booking.now = jsonObject.getBoolean( "now" );
			booking.canInviteGuest = jsonObject.optBoolean( "can_invite_guest", true );
			booking.guest = jsonObject.getInt( "guest" );
			booking.quantity = jsonObject.getInt( "quantity" );
			booking.glid = jsonObject.getInt( "glid" );
			String currencyCode = jsonObject.getString( "currency_code" );
			booking.currency = jsonObject.getString( "currency" );
			booking.taxName = jsonObject.getString( "tax_name" );
			booking.depositAmount = jsonObject.getDouble( "deposit_amount" );
			booking.feeAmount = jsonObject.getDouble( "fee_amount" );
			booking.taxAmount = jsonObject.getDouble( "tax_amount" );
			booking.totalAmount = jsonObject.getDouble( "total_amount" );
			jsonObject.getDouble( "refund_amount" );
			booking.payOnline = jsonObject.getBoolean( "pay_online" );
			booking.payImmediately = jsonObject.optBoolean( "is_pay_immediately" );
			booking.paymentCountdownOffsetSecs = jsonObject.optInt( "payment_countdown_offset_secs", 0 );
			booking.paid = jsonObject.getBoolean( "paid" );
			booking.refunded = jsonObject.getBoolean( "refunded" );
			booking.paidDate = jsonObject.getString( "paid_date" );
			booking.refundedDate = jsonObject.getString( "refunded_date" );
			booking.unpaidCancelDate = jsonObject.getString( "unpaid_cancel_date" );
			booking.reminderSecsBefore = jsonObject.optInt( "reminder_secs_before", -1 );
			booking.reminderOnTime = jsonObject.optBoolean( "reminder_on_time" );
			booking.confirmed = jsonObject.optBoolean( "is_confirmed", true );
			booking.showCalendarIntegration = jsonObject.optInt( "show_google_calendar_integration" );
			booking.showTitle = jsonObject.optBoolean( "show_title", true );

			booking.paymentProcessedByText = jsonObject.optString( "payment_processed_by_text" );
			booking.receiptUrl = jsonObject.optString( "receipt_url" );
			booking.workOrderFee = jsonObject.optDouble( "work_order_fee", 0 );
			booking.guestFee = jsonObject.optDouble( "guest_fee", 0 );
			booking.guestFeeLabel = jsonObject.optString( "guest_fee_label" );
			booking.createdAt = jsonObject.optString( "created_date", booking.createdAt );

			// Reminders are touched only when there is at least one start time, and only the first
			// start time is used.
			if ( booking.startTimes.size() > 0 ) {
				String bookingStartTime = booking.startTimes.get( 0 );

				boolean on_the_way = false;
				// Milliseconds from now until the start. The value is negative once the booking
				// has begun.
				long timeToStart = AppUtils.parseDateTime( bookingStartTime ).getTime() - Calendar.getInstance().getTime().getTime();
				
				AppUtils.logDebug( "facility_booking (" + booking.bookingId + ") need reminder? diffMs=" + timeToStart );
				
				boolean bookingIsUpcoming = ( timeToStart > 0 );
				// True while the before-start reminder moment is still ahead. For example, a start
				// 2 hours away (7,200,000 ms) with reminderSecsBefore 3600 leaves 3,600,000 > 0,
				// so the reminder is scheduled.
				on_the_way = ( timeToStart - ( booking.reminderSecsBefore * 1000 ) > 0 );
				// A booking counts as confirmed only if the server marks it so and it is either
				// free or already paid.
				boolean bookingConfirmed = ( booking.confirmed && ( booking.totalAmount == 0 || booking.paid ) );

				if ( booking.reminderSecsBefore >= 0 && bookingConfirmed && on_the_way ) {
					// check reminder (before)
					AppUtils.logDebug( "facility_booking reminder (before) starttime=" + bookingStartTime+ ". reminder_secs_before=" + booking.reminderSecsBefore );
					Date startTime = AppUtils.parseDateTime( bookingStartTime );
					// String hashCode gives a stable id per booking. Scheduling again therefore
					// replaces the earlier reminder, and the else branch can cancel it by the same
					// id.
					int notificationId = ( "facility_booking_before_" + booking.bookingId ).hashCode();
					String message = context.getString( StringRes.reminder );
					message += ": " + context.getString( StringRes.booking_reminder_message, booking.eqpName, AppUtils.timeFormat.format( startTime ) );
					// The value passed as delay is the absolute epoch-millisecond moment of the
					// reminder: the start time minus the lead time.
					long delay = startTime.getTime() - ( booking.reminderSecsBefore * 1000 );
					AppUtils.scheduleNotification( context, notificationId, message, "facility_booking", "" + booking.bookingId, delay );
				} else {
					// Any booking that no longer qualifies has its earlier before-start reminder
					// removed, including one whose reminderSecsBefore is -1.
					AppUtils.logDebug( "facility_booking reminder (before) cancel reminder if any" );
					int notificationId = ( "facility_booking_before_" + booking.bookingId ).hashCode();
					AppUtils.removeReminder( context, notificationId );
				}
				
				// The on-time reminder needs reminderOnTime, a confirmed booking and a start that
				// is still in the future. It is scheduled for the start moment itself.
				if ( booking.reminderOnTime && bookingConfirmed && bookingIsUpcoming ) {
					// check reminder (on time)
					AppUtils.logDebug( "facility_booking reminder (on time) starttime=" + bookingStartTime );
					Date startTime = AppUtils.parseDateTime( bookingStartTime );
					int notificationId = ( "facility_booking_ontime_" + booking.bookingId ).hashCode();
					String message = context.getString( StringRes.booking_reminder_message, booking.eqpName, AppUtils.timeFormat.format( startTime ) );
					message += " (" + context.getString( StringRes.on_time ) + ")";
					long delay = startTime.getTime();
					AppUtils.scheduleNotification( context, notificationId, message, "facility_booking", "" + booking.bookingId, delay );
				} else {
					AppUtils.logDebug( "facility_booking reminder (on time) cancel reminder if any" );
					int notificationId = ( "facility_booking_ontime_" + booking.bookingId ).hashCode();
					AppUtils.removeReminder( context, notificationId );
				}
			}
			
			return booking;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * When no payment is due, returns Integer.MAX_VALUE widened to long as a far-off value.
	 * Otherwise returns the whole seconds to the unpaid cancel date minus the offset. For example,
	 * a cancel time 900 s from now with offset 60 gives 840, and the result goes negative once
	 * that point has passed.
	 */
	public long getSecondsLeft() {
		if ( isPayable() == false ) {
			return Integer.MAX_VALUE;
		}

		long nowSec = Calendar.getInstance().getTimeInMillis() / 1000l;
		long cancelSec = AppUtils.parseDateTime( this.unpaidCancelDate ).getTime() / 1000l;
		long secondsLeft = cancelSec - nowSec - this.paymentCountdownOffsetSecs;
		
		return secondsLeft;
	}
	
	/**
	 * A booking is payable only if it is unpaid, has a real cancel date rather than the zero
	 * placeholder, and must be paid immediately.
	 */
	public boolean isPayable() {
		if ( this.paid ) return false;
		if ( this.unpaidCancelDate.equals( "0000-00-00 00:00:00" ) ) return false;
		if ( this.payImmediately == false ) return false;
		return true;
	}
}
