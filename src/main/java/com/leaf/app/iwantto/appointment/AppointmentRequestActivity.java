/*
 * Shows one appointment request at a time, fetched from the server, and lets the user who did not
 * send it approve it (optionally with a new visit date, time and tolerance) or reject it.
 * loadAppointment reads the appointment id from the intent, cancels the matching notification and
 * calls scheduleReload; reloadData fetches the list and populateAppointments builds the view for
 * the entry at listIndex. populateAppointments fills shared fields (users, tolerance, visitDate,
 * the minimum date) that the picker listeners and refreshDateLabels read afterwards. Approve and
 * reject go through sendAppointmentRequest, whose success dialog calls showNextAppointment, which
 * either advances through the list (appointmentId zero) or reloads the single appointment.
 */
package com.leaf.app.iwantto.appointment;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.AppSettings;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.util.UiHelper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentRequestActivity extends BaseActivity {

	/**
	 * Index into appointments of the only entry populateAppointments renders; only
	 * showNextAppointment advances it.
	 */
	public int listIndex = 0;
    /**
     * Taken from the intent extra; zero means list mode, where entries are stepped through one by
     * one and expired ones are skipped.
     */
    public int appointmentId = 0; 
    public JSONArray appointments;
    public String contactName;
    public boolean expired;
    
    /**
     * Copied from the displayed entry; comparing them with AppSettings.userId decides whether the
     * current user sent or received the request.
     */
    public int fromUserId;
    public int toUserId;
    public int itemAppointmentId;
    /**
     * Going by the display branches, 0 is awaiting an answer, -1 rejected and a positive value
     * approved.
     */
    public int agreed;
    /**
     * Set by the pickers and reset on each populate, but forced to true for approved appointments
     * so that an update resends the current date.
     */
    public boolean timeChanged = false;
    public int pickedYear;
    public int pickedMonth;
    public int pickedDay;
    /**
     * Stays null until populateAppointments parses visitdate; the listeners and refreshDateLabels
     * dereference it, so they must run only after a populate.
     */
    public Calendar visitDate = null;
    public boolean awaitingAgreement = false;
    
    /**
     * Lateness tolerance in minutes; replaced by each appointment's value and by the seek bar, and
     * sent with every approve or reject.
     */
    public int tolerance = AppSettings.appointmentToleranceDefault;
    public int stepMinutes = AppSettings.appointmentToleranceStep;
    public int minMinutes = AppSettings.appointmentToleranceMin;
    public int maxMinutes = AppSettings.appointmentToleranceMax;
    
    /**
     * Snapshot of the current time taken in populateAppointments; the pickers reject a visit that,
     * with tolerance added, falls before it.
     */
    public int minYear;
    public int minMonth;
    public int minDay;
    public int minHour;
    public int minMinute;
    
    /**
     * Pixel size of a 50dp avatar, computed in reloadData before any item is built.
     */
    public int avatarSize;
    
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
			// Callbacks from a picker that is no longer on screen are ignored.
			if(!picker.isShown()) {
    		    return;
            }
			
			Calendar selectedCal = Calendar.getInstance();
			selectedCal.set(year, monthOfYear, dayOfMonth);
			
			// set(year, month, day) keeps the current clock time, so both calendars share a time
			// of day and this check compares whole days: with tolerance 30 (1,800,000 ms) today
			// passes and yesterday fails.
			long selectedMillis = selectedCal.getTimeInMillis() + tolerance * 60 * 1000; //plus the lateness tolerance in milliseconds
			
			selectedCal.set(minYear, minMonth, minDay);
			if(selectedMillis < selectedCal.getTimeInMillis()) {
				UiHelper.showMessageBoxRes(activity, 
						R.string.invalid_visit_time_title,
						R.string.invalid_visit_time_message,
				null);
				return;
			}
			
			pickedYear = year;
			pickedMonth = monthOfYear;
			pickedDay = dayOfMonth;
			timeChanged = true;
			// Only the date fields change; the old hour and minute stay and are offered as the
			// time picker's starting value.
			visitDate.set(year, monthOfYear, dayOfMonth);
			refreshDateLabels();
			
			//show time picker
			UiHelper.showTimePicker(activity,
					//hour and minute to prompt
					visitDate.get(Calendar.HOUR_OF_DAY),
					visitDate.get(Calendar.MINUTE),
				    //listener
					timeSetListener);
		}
	};
	
	public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker picker, int hour, int minute) {
			if(!picker.isShown()) {
    		    return;
            }
			
			Calendar selectedCal = Calendar.getInstance();
			// pickedYear, pickedMonth and pickedDay come from the preceding date step, which opens
			// this picker.
			selectedCal.set(pickedYear, pickedMonth, pickedDay, 
					hour,
					minute
					);
			
			// Example: minimum 10:00 and tolerance 15; picking 9:50 gives 10:05 and is accepted,
			// picking 9:40 gives 9:55 and is rejected.
			long selectedMillis = selectedCal.getTimeInMillis() + tolerance * 60 * 1000; //plus the lateness tolerance in milliseconds
			
			selectedCal.set(minYear, minMonth, minDay, 
					minHour,
					minMinute
					);
			if(selectedMillis < selectedCal.getTimeInMillis()) {
				UiHelper.showMessageBoxRes(activity, 
						R.string.invalid_visit_time_title,
						R.string.invalid_visit_time_message,
				null);
				return;
			}
			
			timeChanged = true;
			// Only reached after the check passes, so a rejected time leaves visitDate as it was.
			visitDate.set(pickedYear, pickedMonth, pickedDay, 
					hour,
					minute
					);
			refreshDateLabels();
    	}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_request);
        
        setSideMenuEnabled(false, true);
        
        showTitle(""); 
        
        // Builds the screen's content from the intent's appointment id.
        loadAppointment();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	// Replaces the stored intent so loadAppointment reads the new appointmentid extra instead
    	// of the one the activity was started with.
    	super.setIntent(intent);
    	loadAppointment();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed(){
    	// A false result from handleBackPressed consumes the press and leaves the activity open.
    	if(!handleBackPressed())return;
    	
    	super.onBackPressed();
    }
    
    /**
     * Writes visitDate's date and time and, unless the appointment expired, the visit window
     * (visitDate minus and plus tolerance) and the tolerance label. Runs after each picker change,
     * each seek bar move and once per populate.
     */
    public final void refreshDateLabels() {
    	Date date = visitDate.getTime();
    	((TextView)findViewById(R.id.tvDate1)).setText(AppUtils.dayDate.format(date)); 
    	((TextView)findViewById(R.id.tvTime1)).setText(AppUtils.timeFormat.format(date));
        // Expired appointments keep the expiry text set in populateAppointments.
        if(expired)return;
        // The sender sees no window or tolerance text until the other user approves.
        if(fromUserId == AppSettings.userId && agreed <= 0) {
        	findViewById(R.id.tvInfo).setVisibility(View.GONE);
        	findViewById(R.id.tvExpired).setVisibility(View.GONE);
        }
        
        // "D" is the day of the year; a window edge on the same day as the visit shows just a
        // time, otherwise date and time. Example: visit 23:50 with tolerance 30 ends at 00:20 the
        // next day, so the end uses dateTimeShort.
        SimpleDateFormat dayOfTheYearFormat = new SimpleDateFormat("D");
        
        String start;
        java.util.Date adjusted = new java.util.Date(date.getTime() - tolerance * 60 * 1000); //minus the lateness tolerance in milliseconds;
        if(dayOfTheYearFormat.format(adjusted).equals(dayOfTheYearFormat.format(date))) {
        	start = AppUtils.timeFormat.format(adjusted);
        } else {
        	start = AppUtils.dateTimeShort.format(adjusted);
        }
        
        String end;
        adjusted = new java.util.Date(date.getTime() + tolerance * 60 * 1000); //plus the lateness tolerance in milliseconds;
        if(dayOfTheYearFormat.format(adjusted).equals(dayOfTheYearFormat.format(date))) {
        	end = AppUtils.timeFormat.format(adjusted);
        } else {
        	end = AppUtils.dateTimeShort.format(adjusted);
        }
        
        // Receivers see the sender's name, stored in contactName by populateAppointments, in the
        // window text.
        if(fromUserId != AppSettings.userId) {
        	((TextView)findViewById(R.id.tvInfo)).setText(String.format(getString(R.string.visit_window_from_format), 
                	contactName,
                	start, end));
        } else {
        	((TextView)findViewById(R.id.tvInfo)).setText(String.format(getString(R.string.visit_window_format), 
                	start, end));
        }
        
        String tolerance2;
    	// Whole hours are used only above 60: 120 gives "2" hours, while 60 stays "60" minutes.
    	if(tolerance > 60 && tolerance % 60 == 0) {
    		tolerance2 = String.format(getString(R.string.tolerance_hours_format),
        			"" + (tolerance / 60));
    	} else {
    		tolerance2 = String.format(getString(R.string.tolerance_minutes_format),
        			"" + tolerance);
    	}
        
        ((TextView)findViewById(R.id.tvExpired)).setText(getString(R.string.tolerance_label) + ": " + tolerance2);
    }
    
	/**
	 * Rebuilds the item layout with just the entry at listIndex, deciding from the sender, agreed,
	 * expiry and usedtime which controls show, and setting the shared fields the pickers and
	 * labels use.
	 */
	public final void populateAppointments() {
    	LinearLayout layout = (LinearLayout)findViewById(R.id.layoutAppointmentItems);
    	layout.removeAllViews();
    	
		try {
			if(appointments.length() > 0) {
				
				for(int i=0;i<appointments.length();i++) {
					
					//show the selected appointment
					if(listIndex != i)continue;
					
					View view = LayoutInflater.from(activity.getBaseContext()).inflate(R.layout.item_appointment, layout, false);
					JSONObject appointment = appointments.getJSONObject(i);
					
					fromUserId = appointment.getInt("fromuserid");
					toUserId = appointment.getInt("touserid");
					boolean actionable = false;
					
					// Only the receiver can act; expiry or a used appointment clears this again
					// below.
					if(fromUserId != AppSettings.userId) {
						actionable = true;
					}
			        
					itemAppointmentId = appointment.getInt("appointmentid");
					
					tolerance = appointment.getInt("tolerance");
					agreed = appointment.getInt("agreed");
					timeChanged = false;
					awaitingAgreement = false;
					// Remembered so a successful answer lowers the pending count only for requests
					// that were still unanswered.
					if(agreed == 0) {
						awaitingAgreement = true;
					}
					
					String groupName = appointment.getString("group_name");
					
					// Current user is the receiver: the photo and name are the sender's.
					if(toUserId == AppSettings.userId) {
						((com.leaf.app.view.MyImageView)view.findViewById(R.id.ivPhoto)).setProfilePhoto(
								fromUserId, 
								avatarSize);
						view.findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//show the actions for the user
								ContactDialogs.showUserActions(activity, 
										fromUserId,
										0,
										new ContactAction[]{ContactAction.Chat, ContactAction.Profile, ContactAction.Call},
										true, 
										false);
							}
						});
						
						// Falls back to the users table name when contact_name is empty.
						contactName = AppDatabase.getInstance(activity)
							.queryFirstString("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + fromUserId);
						((TextView)view.findViewById(R.id.tvTitle)).setText(contactName);
						((TextView)view.findViewById(R.id.tv_Content)).setText(Html.fromHtml(String.format(
					    		getString(R.string.appointment_request_from_format),
					    		groupName
					    	)));
						view.findViewById(R.id.ivAgreed).setVisibility(View.GONE);
						
					} else {
						((com.leaf.app.view.MyImageView)view.findViewById(R.id.ivPhoto)).setProfilePhoto(
								toUserId, 
								avatarSize);
						view.findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//show the actions for the user
								ContactDialogs.showUserActions(activity, 
										toUserId,
										0,
										new ContactAction[]{ContactAction.Chat, ContactAction.Profile, ContactAction.Call},
										true, 
										false);
							}
						});
						
						String name = AppDatabase.getInstance(activity)
								.queryFirstString("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + toUserId);
						((TextView)view.findViewById(R.id.tvTitle)).setText(name);
						String info = String.format(getString(R.string.appointment_request_to_format),
					    		name, groupName
					    	);
						((TextView)view.findViewById(R.id.tv_Content)).setText(Html.fromHtml(info));
						view.findViewById(R.id.tv_ContactUs).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//show id card
								AppUtils.openActivity(activity,
										LeafIDCardActivity.class);
							}
						});
						
						// The approval mark shows only when agreed is exactly 1.
						if(agreed != 1) {
							view.findViewById(R.id.ivAgreed).setVisibility(View.GONE);
						}
					}
					
					String appointmentReason = appointment.getString("msg");
					if(appointmentReason != null && appointmentReason.length() > 0) {
						view.findViewById(R.id.tvAppointmentReason).setVisibility(View.VISIBLE);
						view.findViewById(R.id.layoutMsgBubble).setVisibility(View.VISIBLE);
				        
				        ((TextView)view.findViewById(R.id.tvAppointmentReason)).setText(appointmentReason);
				        
				        // For anyone but the receiver the bubble is hidden but still takes up its
				        // space.
				        if(toUserId != AppSettings.userId) {
				        	view.findViewById(R.id.layoutMsgBubble).setVisibility(View.INVISIBLE);
				        }
					} else {
						view.findViewById(R.id.tvAppointmentReason).setVisibility(View.GONE);
						view.findViewById(R.id.layoutMsgBubble).setVisibility(View.GONE);
					}
					
					// This snapshot feeds both the expiry check and the minimum date the pickers
					// enforce.
					Calendar nowCal = Calendar.getInstance();
					Date nowWithToleranceDate = nowCal.getTime();
					
					// A visit only counts as expired once its tolerance has also passed: tolerance
					// 60, visit 14:00, now 14:30 is still valid, now 15:01 is expired.
					long nowMillis = nowWithToleranceDate.getTime() - tolerance * 60 * 1000; //minus the lateness tolerance in milliseconds
					
					minYear = nowCal.get(Calendar.YEAR);
					minMonth = nowCal.get(Calendar.MONTH);
					minDay = nowCal.get(Calendar.DAY_OF_MONTH);
					minHour = nowCal.get(Calendar.HOUR_OF_DAY);
					minMinute = nowCal.get(Calendar.MINUTE);
					
					visitDate = AppUtils.parseCalendar(appointment.getString("visitdate"));
			        
					expired = false;
			        if(visitDate.getTime().getTime() < nowMillis) {
			        	expired = true;
			        	view.findViewById(R.id.tvInfo).setVisibility(View.GONE);
			        	((TextView)view.findViewById(R.id.tvExpired)).setText(R.string.appointment_expired);
			        	// In list mode an expired entry lowers the pending count and is replaced
			        	// by the next one; the return keeps it from being added to the layout.
			        	if(appointmentId == 0) {
			        		decrementPendingCount();
			        		
			        		showNextAppointment();
			        		return; //do not show expired
			        	}
			        	actionable = false;
			        }
			        
			        String usedTime = appointment.getString("usedtime");
			        if(usedTime.length() > 0) {
			        	//passed and used
			        	Date usedDateTime = AppUtils.parseDateTime(usedTime);
			        	view.findViewById(R.id.tvInfo).setVisibility(View.GONE);
			        	((TextView)view.findViewById(R.id.tvExpired)).setText(String.format(
								getString(R.string.appointment_used_format),
								AppUtils.dateTimeShort.format(usedDateTime)));
			        	actionable = false;
			        }
					
					// Status icon and text appear only when a single appointment was opened.
					if(appointmentId > 0) {
						if(agreed > 0) {
							((MyImageView)view.findViewById(R.id.ivAppointment)).setResourceSource(
									R.drawable.ic_appointment_approved, 
									avatarSize/2, 
									avatarSize/2
									);
							((TextView)view.findViewById(R.id.tvAppoitmentAck)).setText(R.string.appointment_approved);
						} else if(agreed == -1) {
							((MyImageView)view.findViewById(R.id.ivAppointment)).setResourceSource(
									R.drawable.ic_appointment_rejected, 
									avatarSize/2, 
									avatarSize/2
									);
							((TextView)view.findViewById(R.id.tvAppoitmentAck)).setText(R.string.appointment_rejected);
						} else {
							// A receiver with no answer yet sees no status; the sender sees it as
							// pending.
							if(fromUserId != AppSettings.userId) {
								view.findViewById(R.id.ivAppointment).setVisibility(View.GONE);
								view.findViewById(R.id.tvAppoitmentAck).setVisibility(View.GONE);
							} else {
								((MyImageView)view.findViewById(R.id.ivAppointment)).setResourceSource(
										R.drawable.ic_appointment_pending, 
										avatarSize/2, 
										avatarSize/2
										);
								((TextView)view.findViewById(R.id.tvAppoitmentAck)).setText(R.string.appointment_pending);
							}
						}
					} else {
				        view.findViewById(R.id.ivAppointment).setVisibility(View.GONE);
				        view.findViewById(R.id.tvAppoitmentAck).setVisibility(View.GONE);
					}
					
					SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekTolerance);
					if(actionable) {
						// The bar counts steps rather than minutes. Example: min 15, max 120, step
						// 15 gives a max of 7.
						seekBar.setMax((maxMinutes - minMinutes) / stepMinutes);
						
				    	String toleranceMin;
				    	if(minMinutes > 60 && minMinutes % 60 == 0) {
				    		toleranceMin = "" + (minMinutes / 60) + "h";
				    	} else {
				    		toleranceMin = "" + (minMinutes) + "m";
				    	}
				    	((TextView)view.findViewById(R.id.tvToleranceMin)).setText(toleranceMin);
						
						// The label is rebuilt from the step count, so a range that is not a whole
						// number of steps shows the highest reachable value.
						int maxValue = minMinutes + seekBar.getMax() * stepMinutes;
						
						String toleranceMax;
				    	if(maxValue > 60 && maxValue % 60 == 0) {
				    		toleranceMax = "" + (maxValue / 60) + "h";
				    	} else {
				    		toleranceMax = "" + (maxValue) + "m";
				    	}
				    	((TextView)view.findViewById(R.id.tvToleranceMax)).setText(toleranceMax);
				    	
						// Set before the listener is attached, so this initial position does not
						// vibrate or redraw. Example: tolerance 45 with min 15 and step 15 gives
						// progress 2.
						seekBar.setProgress((tolerance - minMinutes) / stepMinutes);
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								AppUtils.vibrate(activity, 30);
								// Progress 2 with min 15 and step 15 gives 45 minutes.
								tolerance = minMinutes + progress * stepMinutes; //value in minutes
								//display
								refreshDateLabels();
							}
						});
					} else {
						seekBar.setVisibility(View.GONE);
						view.findViewById(R.id.tvToleranceMin).setVisibility(View.GONE);
						view.findViewById(R.id.tvToleranceMax).setVisibility(View.GONE);
					}
					
					if(actionable) {
						view.findViewById(R.id.tvScheduleDate).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//select new date/time
								UiHelper.showDatePickerForCalendar(
										activity, 
										visitDate, 
										dateSetListener);
							}
						});
						// An already approved appointment is answered with an update that always
						// carries the current date and time.
						if(appointmentId > 0 && agreed > 0) {
							timeChanged = true; //send the current date and time with the approval
							
							((Button)view.findViewById(R.id.btnAdjust)).setText(R.string.appointment_update_button);
						}
						view.findViewById(R.id.btnAdjust).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Calendar months are zero-based, hence the +1; date is sent as
								// year-month-day and time as hour-minute, without zero padding.
								String changesFlag = "";
								if(timeChanged) {
									changesFlag = "&timechanged=1&newdate=" + visitDate.get(Calendar.YEAR) + "-" + (visitDate.get(Calendar.MONTH)+1) + "-" + visitDate.get(Calendar.DAY_OF_MONTH)
											+ "&newtime=" + visitDate.get(Calendar.HOUR_OF_DAY) + "-" + visitDate.get(Calendar.MINUTE);
								} else {
									changesFlag= "&timechanged=0";
								}
								sendAppointmentRequest(true, "action=approve" + changesFlag);
							}
						});
						
						// Reject stays available unless the appointment was already rejected.
						if(agreed >= 0) {
							view.findViewById(R.id.btnNA).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String title = AppointmentRequestActivity.this.getString(R.string.reject_appointment_title);
					                String message = AppointmentRequestActivity.this.getString(R.string.reject_appointment_message);
					                
					                String reject = AppointmentRequestActivity.this.getString(R.string.reject);
					                String cancel = AppointmentRequestActivity.this.getString(R.string.cancel);
					                
					                UiHelper.showConfirmDialog(
					                		activity, 
					                		title, 
					                		message, 
					                		reject, 
					                		cancel, 
					                		new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// Runs only when the reject choice of the
													// confirmation dialog is pressed.
													sendAppointmentRequest(false, "action=reject");
												}
											}, null);
								}
							});
						} else {
							view.findViewById(R.id.btnNA).setVisibility(View.GONE);
						}
					} else {
						view.findViewById(R.id.tvScheduleDate).setVisibility(View.GONE);
						view.findViewById(R.id.tvScheduleTime).setVisibility(View.GONE);
						view.findViewById(R.id.btnAdjust).setVisibility(View.GONE);
						
						view.findViewById(R.id.btnNA).setVisibility(View.GONE);
					}
					
					// refreshDateLabels looks views up through the activity, so the item must be
					// attached before it runs.
					layout.addView(view);
					
					refreshDateLabels();
				}
				
			} else {
				// Empty list: only the placeholder text is shown.
				__addNoneAtTheMomentTextView(layout);
			}
		} catch(Exception ex) {
			// Any JSON or parse error stops building the item and is only printed.
			ex.printStackTrace();
		}
	}
    
    /**
     * Sends the answer with itemAppointmentId and the current tolerance placed before the action
     * parameters; approved only chooses which result message to show.
     */
    public final void sendAppointmentRequest(final boolean approved, String extraQueryStrings) {
    	__showLoadingIndicator(false);
    	
    	String _extraQueryStrings = "appointmentid=" + itemAppointmentId 
    			+ "&tolerance=" + tolerance
                + "&" + extraQueryStrings;
    	
		SyncApi.requestAsync(activity, "iwantto/appointment-request.php", _extraQueryStrings, new SyncApi.ResponseListener() {
	    	@Override
			public void onResponse(SyncApi.ApiResponse response) {
				// The response may arrive after the activity is gone; nothing is touched then.
				if(activity == null) return;
				
				__hideLoadingIndicator();
				
				if(response.isSuccess()) {
					if(approved) {
						int messageRes;
						// Tells an update from a first approval by the button label set in
						// populateAppointments.
						if(((Button)findViewById(R.id.btnAdjust)).getText().toString().equals(AppointmentRequestActivity.this.getString(R.string.appointment_update_button))) {
							messageRes = R.string.appointment_updated_message;
						} else {
				        	messageRes = R.string.appointment_approved;
						}
						
						//approved ok
			        	UiHelper.showMessageBoxRes(activity, 
			        			R.string.appointment_result_title, 
			        			messageRes,
				        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								showNextAppointment();
							}
						});
						
					} else {
			        	//rejected ok
			        	UiHelper.showMessageBoxRes(activity, 
			        			R.string.appointment_result_title, 
			        			R.string.appointment_rejected,
				        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								showNextAppointment();
							}
						});
					}
					
					// Only requests that were awaiting an answer lower the pending count.
					if(awaitingAgreement) {
						decrementPendingCount();
					}
					
					//force reload next time
					MyBookingAndAppointmentActivity.pendingReload = true;
					// Flags other screens' lists to refresh when they are next shown.
					PreAppointmentActionActivity.needToRefreshList = true;
				} else {
					response.showToastError(activity);
				}
			}
		});
    }
    
    /**
     * Lowers the stored pending count by one, never below zero, and writes it both to the database
     * setting and to AppSettings.
     */
    public final void decrementPendingCount() {
    	int pendingCount = AppSettings.pendingAppointment - 1;
		if(pendingCount < 0) {
			pendingCount = 0;
		}
		
		AppDatabase.updateSetting(activity, "pending_appointment", "" + pendingCount);
		AppSettings.pendingAppointment = pendingCount;
    }
    
    public final void loadAppointment() {
    	// Missing extra gives 0, which selects list mode.
    	appointmentId = getIntent().getIntExtra("appointmentid", 0);
    	
    	//notification id used when no appointment id is given
    	int notificationId = -1474995297;
    	
    	// A single appointment cancels the notification whose id is the hash of "appointment" plus
    	// its id; list mode uses the fixed id above.
    	if(appointmentId != 0) {
    		setAllTitleTexts(getString(R.string.appointment_title));
    		
    		notificationId = ("appointment" + appointmentId).hashCode();
    	} else {
    		setAllTitleTexts(getString(R.string.appointment_requests_title));
    	}
    	
    	//notification
		NotificationHelper.cancelNotification(activity, notificationId);
    	
    	// Content is only fetched through reloadData, the BaseActivity hook.
    	scheduleReload();
    }
    
    /**
     * In list mode moves to the next entry or shows the placeholder when none remain: with 3
     * entries and listIndex 2 the list is done. A single appointment is reloaded instead, showing
     * its new state.
     */
    public final void showNextAppointment() {
    	if(appointmentId == 0) {
	    	if(appointments.length()-1 > listIndex) {
				//show the next one
				listIndex++;
				populateAppointments();
			} else {
				//all done
				LinearLayout layout = (LinearLayout)findViewById(R.id.layoutAppointmentItems);
				layout.removeAllViews();
				__addNoneAtTheMomentTextView(layout);
			}
    	} else {
    		loadAppointment();
    	}
    }
    
    @Override
    public void reloadData() {
    	// Computed here so every item built from this response has it.
    	avatarSize = UiHelper.dpToPx(activity, 50);

    	((LinearLayout)findViewById(R.id.layoutAppointmentItems)).removeAllViews();
    	
    	// Sends the current appointmentId, zero in list mode.
    	String extraQueryStrings = "action=get"
    			+ "&appointmentid=" + appointmentId;
    	
    	SyncApi.requestWithLoading(
    			activity, 
    			"iwantto/appointment-request.php", 
    			extraQueryStrings, 
    		new SyncApi.ResponseListener() {
		    	@Override
				public void onResponse(SyncApi.ApiResponse response) {
					if(activity == null) return;
					
					if(response.isSuccess()) {
						try {
							JSONObject data = response.json;
							// listIndex is not reset here, so a reload keeps the current position.
							appointments = data.getJSONArray("appointment");
							
							populateAppointments();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
	});
  }
}
