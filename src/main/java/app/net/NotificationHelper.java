package app.net;

import app.address.AppDatabase;
import app.cart.StoreActivity;
import app.home.MainApplication;
import app.model.Announcement;
import app.model.BadgeCounts;
import app.model.BaseActivity;
import app.model.ChatMessage;
import app.util.AppUtils;
import com.leaf.common.db.BaseDatabase;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;

import com.leaf.app.CalendarListActivity;
import com.leaf.app.chat.ChatActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.contacts.FriendsActivity;
import com.leaf.app.emergency.EmergencyEventActivity;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.app.iwantto.SmartLockActivity;
import com.leaf.app.iwantto.appointment.AppointmentRequestActivity;
import com.leaf.app.iwantto.facility.ViewFacilityBookingActivity;
import com.leaf.app.news.NewsActivity;
import com.leaf.app.news.NewsChatActivity;
import com.leaf.app.settings.JoinGroupRequestActivity;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.SoundResIds;
import com.leaf.appsdk.StringRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that post the app's notifications and compute badge counts from the local
 * database. Every show method does nothing in SDK mode.
 */
public class NotificationHelper {
	/**
	 * Baselines written by updateBaselineCounts(). notifyCountChanges() notifies only when a
	 * current count rises above them.
	 */
	public static int lastAppointmentCount;
	public static int lastPendingReviewCount;
	public static int lastGroupRequestCount;
	public static int lastJoinRequestCount;
	
	/**
	 * Looks up and calls updateAppIconBadgeNotificationCount(Context) by reflection. A missing
	 * class or method, or a failure inside it, is swallowed and the badge is left unchanged.
	 */
	public static void updateAppIconBadge(Context context) {
		try {
			Class<?> clazz = Class.forName("com.leaf.app.util.LeafNotifyManager");
			if (clazz!=null) {
				Method method = clazz.getMethod("updateAppIconBadgeNotificationCount", Context.class);
				if (method!=null) {
					method.invoke(null, context);
				}
			}
		} catch (Exception ex) { }		
	}
	
	/**
	 * Builds the panic notification but does not post it; the caller does. Returns null in SDK
	 * mode or when emergency receiving is off, so callers must handle null. After building,
	 * "newemergencyevent" is still dispatched to the foreground activity.
	 */
	public static Notification showPanicNotification(Context context, String userName, int userId, String groupNames, int eventId, String message) {
		if (LeafAppSDKManager.getIsSdkMode()) return null;
		
		Notification result = null;
		if (AppSettings.enableEmergencyReceive==0) return result;
			
		String title = context.getString(StringRes.panicAlertFrom, userName) + " " + context.getString(StringRes.panicAlertSuffix);
		// The id is derived from the event, e.g. event 7 gives "panic7".hashCode(). It is also the
		// request code, so each event keeps its own PendingIntent and FLAG_UPDATE_CURRENT cannot
		// overwrite another event's eventid extra.
		int notificationId = ("panic"+eventId).hashCode();
		
		Intent intent = new Intent(context, EmergencyEventActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("eventid", eventId);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		SharedPreferences preferences = Logger.getPreferences(context);
		// The stored channel id is used without calling createNotificationChannels, so on API 26+
		// the channel must already have been created elsewhere for this to show.
		String notificationChannelId = preferences.getString("notification_channel_id", "default");
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, notificationChannelId)
        .setContentTitle(context.getString(StringRes.panicAlertTitle))
        .setContentText(title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
        .setAutoCancel(true)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DrawableResIds.emergencyLargeIcon))
        .setTicker(title)
        .setWhen(System.currentTimeMillis())
        .setDefaults(Notification.DEFAULT_ALL)
        .setContentIntent(pendingIntent);
		notiBuilder.setSmallIcon(DrawableResIds.emergencySmallIcon);
		
		result = notiBuilder.build();
		
		dispatchNewEvent(context, "newemergencyevent");
		return result;
	}
	
	/**
	 * Channel choice: disableRingtone forces "silent". Otherwise a non-null customType is used
	 * verbatim as the channel id, else the stored id. Channels are recreated on every call so that
	 * the stored id exists on API 26+.
	 */
	public static NotificationCompat.Builder createNotificationBuilder(Context context, String text, boolean disableRingtone, String customType) {
		SharedPreferences preferences = Logger.getPreferences(context);
		String notificationChannelId = preferences.getString("notification_channel_id", "default");
		if (disableRingtone) {
			notificationChannelId = "silent";
		} else {
			if (customType!=null) {
				notificationChannelId = customType;
			}
		}
		
		// On API 26+ a channel's sound and vibration apply instead of the builder's. Recreating an
		// existing channel only refreshes its name and description. Android keeps the sound and
		// vibration the channel was first created with, so the preference reads below mainly
		// affect older versions.
		createNotificationChannels(context);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
		.setContentTitle(context.getText(StringRes.notificationTitle))
		.setContentText(text)
		.setAutoCancel(true)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DrawableResIds.notificationLargeIcon))
		.setTicker(text)
		.setWhen(System.currentTimeMillis())
		.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		
		if (disableRingtone) {
			builder.setSound(null);
			builder.setVibrate(null);
		} else {
			// system defaults fill in whatever the preferences leave unset
			int defaults = 0;
			// A custom channel type skips the sound preference entirely; only the vibration
			// setting below applies to it.
			if (customType==null) {
				if (preferences.getBoolean("notification_play_sound", true)) {
					boolean ringtoneSet = false;
					// -1 means no ringtone was chosen. Any other value is a position in
					// RingtoneManager's notification list, so it is checked against the cursor
					// count. An out-of-range index or a null URI falls back to DEFAULT_SOUND.
					int notificationRingtoneIndex = preferences.getInt("notification_ringtone", -1);
					if (notificationRingtoneIndex>=0) {
						RingtoneManager mgr = new RingtoneManager(context);
						mgr.setType(RingtoneManager.TYPE_NOTIFICATION);
						
						if (mgr.getCursor().getCount()>notificationRingtoneIndex) {
							Uri uri = mgr.getRingtoneUri(notificationRingtoneIndex);
							if (uri != null) {
								builder.setSound(uri);
								ringtoneSet = true;
							}
						}
					}
					if (!ringtoneSet) {
						defaults = Notification.DEFAULT_SOUND;
					}
				} else {
					builder.setSound(null);
				}
			}
			
			String notificationVibratePattern = preferences.getString("notification_vibrate_pattern", "short");
			if (notificationVibratePattern.equals("off")) {
				// Patterns are delay then on-time in milliseconds. {0} is no delay and no
				// vibration, which means off; {0, 500} vibrates 500 ms at once.
				builder.setVibrate(new long[] {0});
			} else if (notificationVibratePattern.equals("long")) {
				builder.setVibrate(new long[] {0, 500});
			} else if (notificationVibratePattern.equals("short")) {
				builder.setVibrate(new long[] {0, 200});
			} else {
				// Any unrecognised pattern value falls back to the system default vibration.
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			
			if (defaults!=0) {
				builder.setDefaults(defaults);
			}
			
		}
		
		// API 21+ uses the tinted small icon plus an accent colour; older versions choose an icon
		// with API 11 as the cutoff.
		if (Build.VERSION.SDK_INT>=21) {
			builder.setSmallIcon(DrawableResIds.notificationSmallIcon);
			builder.setColor(context.getResources().getColor(AppColors.notificationAccent));
		} else {
			if (Build.VERSION.SDK_INT>=11) builder.setSmallIcon(DrawableResIds.notificationSmallIconV11);
			else builder.setSmallIcon(DrawableResIds.notificationSmallIconLegacy);
		}
		
		return builder;
	}
	
	/**
	 * Snapshots the current counts as the baseline for notifyCountChanges(). The two list counts
	 * are the number of comma-separated entries in friendIds and friendRequests.
	 */
	public static void updateBaselineCounts() {
		lastAppointmentCount = AppSettings.pendingAppointment;
		lastPendingReviewCount = AppSettings.pendingReview;
		lastGroupRequestCount = AppUtils.splitByComma(AppSettings.friendIds).size();
		lastJoinRequestCount = AppUtils.splitByComma(AppSettings.friendRequests).size();		
	}
	
	/**
	 * Creates or updates three channels: the stored default id, "silent" and "sipcall". Any
	 * exception is printed and swallowed, so callers carry on with whatever channels already
	 * exist.
	 */
	public static void createNotificationChannels(Context context) {
		// notification channel is available from android 8
		if (Build.VERSION.SDK_INT<26) {
			return;
		}
		
		try {
			SharedPreferences preferences = Logger.getPreferences(context);
			String channelId = preferences.getString("notification_channel_id", "default");
			Logger.log("initDefaultNotificationChannel() channelId="+channelId);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
	        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
	        .build();
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
     
			NotificationChannel mChannel = new NotificationChannel(channelId,
																 context.getString(StringRes.defaultChannelName),
																 NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription(AppUtils.getCurrentDateTime());
			// With sound on but no valid ringtone index, the channel keeps Android's default
			// notification sound.
			boolean playRingtone = preferences.getBoolean("notification_play_sound", true);
			if (playRingtone) {		
				int notificationRingtoneIndex = preferences.getInt("notification_ringtone", -1);
				if (notificationRingtoneIndex>=0) {
					RingtoneManager mgr = new RingtoneManager(context);
					mgr.setType(RingtoneManager.TYPE_NOTIFICATION);
					
					if (mgr.getCursor().getCount()>notificationRingtoneIndex) {
						Uri uri = mgr.getRingtoneUri(notificationRingtoneIndex);
						if (uri != null) {
							mChannel.setSound(uri, audioAttributes);
						}
					}
				}
			} else {
				mChannel.setSound(null, audioAttributes);
			}
			
			// Unlike the builder, an unknown pattern here leaves the channel's own default
			// vibration.
			String notificationVibratePattern = preferences.getString("notification_vibrate_pattern", "short");
			if (notificationVibratePattern.equals("off")) {
				mChannel.setVibrationPattern(new long[] {0});
			} else if (notificationVibratePattern.equals("long")) {
				mChannel.setVibrationPattern(new long[] {0, 500});
			} else if (notificationVibratePattern.equals("short")) {
				mChannel.setVibrationPattern(new long[] {0, 200});
			}
	
			mNotificationManager.createNotificationChannel(mChannel);
					
			// The id "silent" must match the one createNotificationBuilder selects when
			// disableRingtone is true.
			NotificationChannel silentChannel = new NotificationChannel(
					"silent", "Silent Type", NotificationManager.IMPORTANCE_HIGH);
			silentChannel.setDescription(AppUtils.getCurrentDateTime());
			silentChannel.setVibrationPattern(null);
			silentChannel.setSound(null, audioAttributes);
			mNotificationManager.createNotificationChannel(silentChannel);
			
			// create channel for sip based incoming call
			NotificationChannel sipCallChannel = new NotificationChannel(
					"sipcall", context.getString(StringRes.incomingCallChannelName), NotificationManager.IMPORTANCE_HIGH);
			sipCallChannel.setDescription(AppUtils.getCurrentDateTime());
			// The call channel has its own vibrate switch. When it is on, only "long" and "short"
			// are mapped; any other value leaves the channel default.
			boolean isEnableVibrate = preferences.getBoolean("incomingcall_vibrate", true);
			if (!isEnableVibrate) {
				sipCallChannel.setVibrationPattern(new long[] {0});
			} else {
				if (notificationVibratePattern.equals("long")) {
					sipCallChannel.setVibrationPattern(new long[] {0, 500});
				} else if (notificationVibratePattern.equals("short")) {
					sipCallChannel.setVibrationPattern(new long[] {0, 200});
				}
			}
	        
	        // The ringtone is the raw resource call_ringing_long of this package, addressed
	        // through an android.resource URI.
	        Uri ringtoneUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/call_ringing_long");
	        sipCallChannel.setSound(ringtoneUri, audioAttributes);		        
			mNotificationManager.createNotificationChannel(sipCallChannel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationId);		
	}
	
	/**
	 * Honours the per-type preference. Cancelling first makes the post a fresh notification
	 * instead of an update of the existing one.
	 */
	public static void showFacilityBookingNotification(Context context, int facilityBookingId, String text) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		SharedPreferences preferences = Logger.getPreferences(context);
		if (!preferences.getBoolean("notification_enable_facility_booking", true)) {
			return;
		}
		
		int notificationId = ("facility_booking"+facilityBookingId).hashCode();
		
		Intent intent = new Intent(context, ViewFacilityBookingActivity.class);
		intent.putExtra("bookingid", facilityBookingId);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = createBuilder(context, text)
		.setContentIntent(pendingIntent);
		
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationId);
		
		mNotificationManager.notify(notificationId, notiBuilder.build());		
	}
	
	/**
	 * The id is the tag's hashCode, so it matches notifications posted as
	 * ("prefix"+id).hashCode(), e.g. "facility_booking12".
	 */
	public static void cancelNotificationByTag(Context context, String tag) {
		int notificationId = tag.hashCode();
		cancelNotification(context, notificationId);
	}

	/**
	 * Forwards the action to the foreground BaseActivity through MainApplication and does nothing
	 * when no activity is current. The cast assumes the application context is a MainApplication.
	 */
	public static void dispatchNotified(Context mContext, String action, JSONObject data) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		MainApplication mMainApplication = (MainApplication)mContext.getApplicationContext();
		if (mMainApplication!=null) {
			BaseActivity activity = mMainApplication.getCurrentActivity();
			if (activity!=null) {
				activity.onNotified(action, data);
			}
		}
	}
	
	public static void notifyNewChat(Context context) {
		showChatNotification(context, true);
	}
	
	/**
	 * autoplay true is the new-message path. It proceeds only if an unread incoming non-call chat
	 * newer than notfLastChatId exists, then alerts and advances that marker. autoplay false
	 * reposts the current state silently.
	 */
	public static void showChatNotification(Context context, boolean autoplay) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		BaseDatabase db = AppDatabase.getInstance(context);
		
		int lastChatid = 0;
		
		int activeUserId = 0;
		ChatActivity currentChat = ChatActivity.current;
		if (currentChat!=null) {
			if (currentChat.windowActive) {
				activeUserId = currentChat.userId;
			}
		}
		
		boolean newChatItem = false;
		boolean readInChatScreen = false;
		
		// The query has LIMIT 1, so newChatCount starts at 1. It drops to 0 only when the newest
		// new message is from the user whose chat window is in front. In that case only a sound
		// and a short vibration play, and no notification is posted.
		if (autoplay) {
			try {	
				db.beginTransaction(false);
				
				String sql = "SELECT single_withuserid, chatid FROM chats WHERE isincoming = 1 AND read = 0 AND type <> 'call' AND chatid > "+AppSettings.notfLastChatId+" ORDER BY chatid DESC LIMIT 1";
				Cursor c = db.query(sql);
				if (c.getCount()>0) {
					newChatItem = true;
					int newChatCount = c.getCount();
					c.moveToFirst();
					while (!c.isAfterLast()) {
						if (activeUserId!=0 && activeUserId==c.getInt(c.getColumnIndex("single_withuserid"))) {
							newChatCount--;
						}
						c.moveToNext();
					}
					
					if (newChatCount<=0) {
						readInChatScreen = true;
					}
				}
				c.close();
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			if (!newChatItem) {
				Logger.log("no new chat since last notf");
				return;
			}
		}
		
		try {	
			db.beginTransaction(false);
			
			String sql="";
			Cursor c;
			
			c = db.query("SELECT COUNT(*) FROM chats WHERE isincoming = 1 AND type <> 'call' AND read = 0");
			int allUnreadCount=0;
			if (c.getCount()>0) {
				c.moveToFirst();
				allUnreadCount = c.getInt(0);
			}
			c.close();
			
			sql = "SELECT * FROM chats WHERE isincoming = 1 AND type <> 'call' AND read = 0 ORDER BY date DESC LIMIT 1";
			c = db.query(sql);
			int withUserId = 0;
			String messageText = "";
			if (c.getCount()>0) {
				c.moveToFirst();
				ChatMessage msg = new ChatMessage(context, c);
				
				if (msg.type.equals("text")) {
					messageText = msg.message;
				} else if (msg.type.equals("image")) {
					messageText = context.getString(StringRes.imageMessage);
				} else if (msg.type.equals("audio")) {
					messageText = context.getString(StringRes.audioMessage);
				} else if (msg.type.equals("missedcall")) {
					if (msg.getButtonPressed().length()>0) {
						messageText = "";
					} else {
						messageText = context.getString(StringRes.missedCallMessage);
					}
				} else if (msg.type.equals("sticker")) {
					messageText = context.getString(StringRes.stickerMessage);
				}
				
				withUserId = msg.singleWithUserId;

				// Group messages have single_withuserid 0; the sender shown is then
				// groupFromUserId.
				if (msg.singleWithUserId==0) {
					withUserId = msg.groupFromUserId;
				}
			}
			c.close();
			
			String withUserName = "";
			// A non-empty contact_name takes precedence over the user's own name.
			sql = "SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = "+withUserId;
			c = db.query(sql);
			c.moveToFirst();
			if (c.getCount()>0) {
				withUserName = c.getString(0);
			}
			c.close();
			
			// Types not listed above, and a missed call whose button was pressed, leave the text
			// empty. Returning here posts nothing and also skips the marker update and the badge
			// refresh below.
			if (messageText.length()==0) {
				return;
			}
			
			if (newChatItem || !autoplay) {			
				if (readInChatScreen) {
					AppUtils.playSound(context, SoundResIds.notification);
					AppUtils.vibrate(context, 20);
				} else {
					NotificationCompat.Builder notiBuilder;
					
					// This counts conversations, not messages: GROUP BY yields one row per
					// single_withuserid with unread incoming mail. Exactly one such conversation
					// opens that chat; any other count opens the chat list.
					sql = "SELECT chatid FROM chats WHERE isincoming = 1 AND type <> 'call' AND NOT read = 1 AND single_withuserid IS NOT NULL GROUP BY single_withuserid ORDER BY chatid DESC";
					c = db.query(sql);
					
					int totalUnreadCount = c.getCount();
					c.close();
							
					String msgText = withUserName+": "+messageText;
					
					PendingIntent pendingIntent=null;
					if (totalUnreadCount!=1) {
						Intent intent = new Intent(context, ChatListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
						// 914076576 is both the request code and the notification id on both
						// branches. There is a single chat notification, and each post replaces it
						// along with its PendingIntent extras.
						pendingIntent = PendingIntent.getActivity(context, 914076576, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
						Intent intent = new Intent(context, ChatActivity.class);
						intent.putExtra("userid", withUserId);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						pendingIntent = PendingIntent.getActivity(context, 914076576, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
														
					// With autoplay false this is a refresh: disableRingtone selects the "silent"
					// channel, the ticker is cleared, and the marker below is not moved.
					notiBuilder = createNotificationBuilder(context, msgText, !autoplay, null)
					.setContentIntent(pendingIntent)
					.setNumber(allUnreadCount);
					
					if (autoplay) {
						notiBuilder.setTicker(msgText);
					} else {
						notiBuilder.setTicker(null);
					}
					
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(914076576, notiBuilder.build());							
				}
			}
			
			if (autoplay) {
				// The new marker is the highest unread incoming chat id with no type filter, so
				// call rows can raise it too. It is kept only when non-zero, so with nothing
				// unread the previous marker stays.
				sql = "SELECT chatid FROM chats WHERE isincoming = 1 AND read = 0 ORDER BY chatid DESC LIMIT 1";
				c = db.query(sql);
				if (c.getCount()>0) {
					c.moveToFirst();
					lastChatid = c.getInt(0);
				}
				c.close();
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (autoplay) {
			if (lastChatid!=0) {
				AppSettings.notfLastChatId = lastChatid;
				AppDatabase.updateSetting(context, "notf_last_chatid", ""+AppSettings.notfLastChatId);
			}
		}
		updateAppIconBadge(context);
	}
	
	/**
	 * Notifies the newest unread, undeleted, notification-enabled announcement above
	 * notfLastAnnouncementId. The id depends on the kind (feedback module, notice, or other), so a
	 * newer item replaces the older notification of the same kind only.
	 */
	public static void showAnnouncementNotification(Context context) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		PendingIntent pendingIntent;
		BaseDatabase db = AppDatabase.getInstance(context);
		
		int lastId=0;
		
		try {	
			db.beginTransaction(false);
			
			String sql ="";
			Cursor c;
			
			Announcement a=null;
			sql = "SELECT a.*, g.groupname, g.news_list_display_format, g.notice_list_display_format, g.feedback_list_display_format, g.feedback_list_display_formats FROM announcements a, groups g "+
				  "WHERE a.togroupid = g.groupid AND a.read = 0 AND a.deleted = 0 AND a.announcementid > "+AppSettings.notfLastAnnouncementId+" AND a.notification_enabled = 1 ORDER BY a.announcementid DESC";
			
			String format = "";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				a = new Announcement(context, c);
				
				int notificationId = -1593276697;
				if (a.isFeedbackModule==1) {
					notificationId = 1000600869;
				} else if (a.newsType.equals("notice")) {
					notificationId = 172722296;
				}

				Intent intent = new Intent(context, NewsActivity.class);
				intent.putExtra("announcementid", a.announcementId);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Feedback formats are a JSON object keyed by newsType. A missing key or
				// unparsable JSON falls back to the single feedback_list_display_format column.
				if (a.newsType.equals("news")) {
					format = c.getString(c.getColumnIndex("news_list_display_format"));
				} else if (a.newsType.equals("notice")) {
					format = c.getString(c.getColumnIndex("notice_list_display_format"));
				} else if (a.newsType.equals("feedback") || a.isFeedbackModule==1) {
					String formatsStr = c.getString(c.getColumnIndex("feedback_list_display_formats"));
					try {
						JSONObject obj = new JSONObject(formatsStr);
						format = obj.optString(a.newsType);
						if (format.length()<=0) {
							format = "";
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.log("formatsStr="+formatsStr);
						format = "";
					}

					if (format.length()==0) {
						format = c.getString(c.getColumnIndex("feedback_list_display_format"));
					}
				}

				String title = "";
				String messageText = "";
				if (format.length()>0) {
					try {
						JSONArray formatArray = new JSONArray(format);
						// An empty JSON array is passed as null. msg[1] becomes the title, and
						// msg[2] and msg[3] are joined with a space and trimmed. Any exception
						// leaves the text empty, so the "type label: title" fallback below
						// applies.
						String[] msg = a.buildMessages(context, formatArray.length()==0?null:formatArray);
						title = msg[1]!=null?msg[1]:"";
						messageText = msg[2]!=null?msg[2]+" ":"";
						if (msg[3]!=null) {
							messageText = messageText + msg[3];
						}
						messageText = messageText.trim();
					} catch (Exception ex) { ex.printStackTrace(); }
				}

				if (messageText.length()==0) {
					messageText = a.getTypeLabel(context) +": "+a.title;
				}

				String groupName = title;
				if (groupName.length()==0) {
					groupName = AppDatabase.queryGroupName(context, a.toGroupId, false);
				}

				NotificationCompat.Builder notiBuilder = createBuilder(context, messageText)
				.setContentTitle(groupName)
				.setContentIntent(pendingIntent);

				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(notificationId);
				
				mNotificationManager.notify(notificationId, notiBuilder.build());							
				
			}
			c.close();
						
			// The marker is the highest unread enabled announcement, with no deleted or group
			// filter. Whatever is skipped here is not considered again.
			sql = "SELECT announcementid FROM announcements WHERE read = 0 AND notification_enabled = 1 ORDER BY announcementid DESC LIMIT 1";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				lastId = c.getInt(0);
			}
			c.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
						
		if (lastId!=0) {
			AppSettings.notfLastAnnouncementId = lastId;
			AppDatabase.updateSetting(context, "notf_last_announcementid", ""+AppSettings.notfLastAnnouncementId);
		}
		
		updateAppIconBadge(context);
	}
	
	/**
	 * Posts only when an unread emergency chat above notfLastEventChatId exists and receiving is
	 * enabled. eventCount covers all events with unread chats, not just new ones. More than one
	 * opens the event list; exactly one opens that event.
	 */
	public static void showEmergencyChatNotification(Context context) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		if (AppSettings.enableEmergencyReceive==0) return;

		BaseDatabase db = AppDatabase.getInstance(context);
		
		int lastEventId = 0;
		int lastChatid = 0;
		int eventCount = 0;
		String messageText = "";
		String senderName = "";
		
		try {	
			db.beginTransaction(false);
			
			String sql ="";
			Cursor c;
			
			sql = "SELECT * FROM emergency_chats AS c, emergency_histories AS e WHERE e.eventid = c.eventid AND NOT c.read = 1 AND c.emergency_chatid > "+AppSettings.notfLastEventChatId+" ORDER BY c.date DESC LIMIT 1";
			boolean foundUnread = false;
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				foundUnread = true;
				int fromUserId = c.getInt(c.getColumnIndex("fromuserid"));
				if (c.getString(c.getColumnIndex("type")).equals("text")) {
					messageText = c.getString(c.getColumnIndex("message"));
				} else if (c.getString(c.getColumnIndex("type")).equals("image")) {
					messageText = context.getString(StringRes.emergencyImageMessage);
				} else if (c.getString(c.getColumnIndex("type")).equals("audio")) {
					messageText = context.getString(StringRes.audioMessage);
				}
				senderName = AppDatabase.queryUserDisplayName(context, fromUserId, false);
			}
			c.close();

			if (foundUnread) {
				sql = "SELECT DISTINCT e.eventid FROM emergency_chats AS c, emergency_histories AS e WHERE e.eventid = c.eventid AND NOT c.read = 1 ORDER BY e.eventid DESC";
				c = db.query(sql);
				if (c.getCount()>0) {
					c.moveToFirst();
					eventCount = c.getCount();
					lastEventId = c.getInt(0);
				}
				c.close();
										
				sql = "SELECT emergency_chatid FROM emergency_chats WHERE NOT read = 1 AND emergency_chatid > "+AppSettings.notfLastEventChatId+" ORDER BY emergency_chatid DESC LIMIT 1";
				c = db.query(sql);
				if (c.getCount()>0) {
					c.moveToFirst();
					lastChatid = c.getInt(0);
				}
				c.close();
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (eventCount!=0 && lastChatid!=0) {
			messageText = senderName+": "+messageText;
			
			Intent intent;
			if (eventCount>1) {
				intent = new Intent(context, EventListActivity.class);
			} else {
				intent = new Intent(context, EmergencyEventActivity.class);
				intent.putExtra("eventid", lastEventId);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			

			int notificationId = -178771863;
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder notiBuilder = createBuilder(context, messageText)
			.setContentTitle(context.getText(StringRes.emergencyChatTitle))
			.setContentIntent(pendingIntent);	
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notificationId);
			
			mNotificationManager.notify(notificationId, notiBuilder.build());							
						
			if (lastChatid!=0) {
				AppSettings.notfLastEventChatId = lastChatid;
				AppDatabase.updateSetting(context, "notf_last_eventchatid", ""+AppSettings.notfLastEventChatId);
			}
			
			updateAppIconBadge(context);
		}
	}
	
	/**
	 * count is the number of new requests and is inserted as a string. The cancel uses the same id
	 * as the notify below.
	 */
	@SuppressLint("NewApi")
	public static void showGroupRequestNotification(Context context, int count) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		String msg = String.format(context.getString(StringRes.pendingGroupsFormat), count+"");
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(-53871554);
		
		Intent intent = new Intent(context, ChatListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		intent.putExtra("showgroup", -1);
		
		int notificationId = -53871554;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = createBuilder(context, msg)
		.setContentIntent(pendingIntent);	
		
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, notiBuilder.build());							
	}
	
	public static void showAllGroupNotification(Context context, String name) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		String msg = String.format(context.getString(StringRes.allGroupsFormat), name);
		
		Intent intent = new Intent(context, ChatListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		intent.putExtra("showallgroup", true); 
		
		int notificationId = 1384665311;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = createBuilder(context, msg)
		.setContentIntent(pendingIntent);	
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, notiBuilder.build());							
	}
	
	public static void showNewsChatNotification(Context context) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		PendingIntent pendingIntent;
		int lastChatid = 0;
		
		BaseDatabase db = AppDatabase.getInstance(context);
		
		int activeAnnouncementId=0;
		NewsChatActivity currentChat = NewsChatActivity.instance;
		if (currentChat!=null) {
			if (currentChat.windowActive) {
				activeAnnouncementId = currentChat.announcementId;
			}
		}
		
		int newsChatCount = 0;
		boolean readInChatScreen = false;
		
		try {	
			db.beginTransaction(false);
			
			String sql;
			Cursor c;
																					
			sql = "SELECT c.announcementid FROM announcement_chats c, announcements a WHERE c.announcementid = a.announcementid AND c.read = 0 AND a.deleted = 0 AND c.announcement_chatid > '"+AppSettings.notfLastAnnouncementChatId+"'";
			c = db.query(sql);
			// newsChatCount is the number of new unread comments and becomes the notification
			// number. readInChatScreen is set when every one of them belongs to the announcement
			// open in front.
			newsChatCount = c.getCount();
			if (newsChatCount>0) {
				int nCount = c.getCount();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					if (activeAnnouncementId==c.getInt(c.getColumnIndex("announcementid"))) {
						nCount--;
					}
					c.moveToNext();
				}
				
				if (nCount<=0) {
					readInChatScreen = true;
				}
			}
			c.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		if (newsChatCount<=0) {
			return;
		}
		
		String lastMessage="";
		try {	
			db.beginTransaction(false);
			
			String sql="";
			Cursor c;
			
			c = db.query("SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcement_chats c, announcements a WHERE c.announcementid = a.announcementid AND c.read = 0 AND a.deleted = 0");
			int newsItemCount = 0;
			if (c.getCount()>0) {
				c.moveToFirst();
				newsItemCount = c.getInt(0);
			}
			c.close();			
			
			int senderId = 0;
			sql = "SELECT c.*, a.title FROM announcement_chats c, announcements a WHERE c.announcementid = a.announcementid AND c.read = 0 AND a.deleted = 0 ORDER BY c.date DESC LIMIT 1";
			c = db.query(sql);
			int announcementId = 0;
			String senderName = "";
			String newsTitle = "";
			if (c.getCount()>0) {
				c.moveToFirst();
				
				announcementId = c.getInt(c.getColumnIndex("announcementid"));
				newsTitle = c.getString(c.getColumnIndex("title"));
				senderId = c.getInt(c.getColumnIndex("fromuserid"));
				String type = c.getString(c.getColumnIndex("type"));
				String msg = "";
				if (type.equals("text")) {
					msg = c.getString(c.getColumnIndex("message"));
				} else if (type.equals("image")) {
					msg = context.getString(StringRes.imageMessage);
				} else if (type.equals("audio")) {
					msg = context.getString(StringRes.audioMessage);
				} else if (type.equals("sticker")) {
					msg = context.getString(StringRes.stickerMessage);
				}
								
				lastMessage = msg;
			}
			c.close();
			
			sql = "SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = '"+senderId+"'";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				senderName = c.getString(0);
			}
			c.close();
					
			if (readInChatScreen) {
				AppUtils.playSound(context, SoundResIds.notification);
				AppUtils.vibrate(context, 20);
			} else {					
				NotificationCompat.Builder notiBuilder;
				
				String messageText = senderName + ": "+lastMessage;
					
				Intent intent = new Intent(context, NewsChatActivity.class);
				intent.putExtra("announcementid", announcementId); 
				intent.putExtra("back_to_news_when_finish", true);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										
				pendingIntent = PendingIntent.getActivity(context, -561978081, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notiBuilder = createBuilder(context, messageText)
				.setContentTitle(newsTitle)
				.setContentIntent(pendingIntent)
				.setNumber(newsChatCount);
				
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(-561978081);
				
				mNotificationManager.notify(-561978081, notiBuilder.build());							
			}
					
			sql = "SELECT announcement_chatid FROM announcement_chats WHERE read = 0 ORDER BY announcement_chatid DESC LIMIT 1";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				lastChatid = c.getInt(0);
			}
			c.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
						
		// The marker advances even when only a sound was played, so those comments will not notify
		// again.
		if (lastChatid!=0) {
			AppSettings.notfLastAnnouncementChatId = lastChatid;
			AppDatabase.updateSetting(context, "notf_last_announcementchatid", ""+AppSettings.notfLastAnnouncementChatId);
		}
	}
	
	/**
	 * Only events starting today or later count. SQLite's date('now') is in UTC, so near midnight
	 * "today" can differ from local time.
	 */
	public static void showCalendarNotification(Context context) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		BaseDatabase db = AppDatabase.getInstance(context);
		int lastCalendarEventId=0;
		
		boolean isCalendarViewOpen=false;
		com.leaf.common.view.BaseActivity activeInstance = CalendarListActivity.instance;
		if (activeInstance!=null) {
			if (activeInstance.windowActive) {
				isCalendarViewOpen = true;
			}
		}
		
		try {	
			db.beginTransaction();
			
			String sql="";
			Cursor c;
			
			sql = "SELECT c.*, g.groupname FROM calendar_event c, groups g WHERE c.togroupid = g.groupid AND c.read = 0 AND c.notification_enabled = 1 AND c.start_date >= date('now') AND c.calendareventid > "+AppSettings.notfLastCalendarEventId+" ORDER BY c.calendareventid DESC";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				String title = c.getString(c.getColumnIndex("title"));
				String groupName = c.getString(c.getColumnIndex("groupname"));
				String messageText = context.getString(StringRes.calendarEventLabel) + ": " + title + " - " + groupName;
				
				int calendarEventId = c.getInt(c.getColumnIndex("calendareventid"));
				
				// With the calendar list in front nothing is posted, yet the marker below still
				// advances past these events.
				if (!isCalendarViewOpen) {
					int notificationId = -743454596;
					Intent intent;
					// One matching event opens it directly; several open the calendar list.
					if (c.getCount()==1) {
						intent = new Intent(context,NewsActivity.class);
						intent.putExtra("calendareventid", calendarEventId);
					} else {
						intent = new Intent(context, CalendarListActivity.class);
					}
					
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder notiBuilder = createBuilder(context, messageText)
					.setContentIntent(pendingIntent);
					
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(notificationId);
					
					mNotificationManager.notify(notificationId, notiBuilder.build());		
				}
			}
			c.close();
						
			// This marker ignores notification_enabled and start date, so events skipped above are
			// not reconsidered later.
			sql = "SELECT calendareventid FROM calendar_event WHERE NOT read = 1 ORDER BY calendareventid DESC LIMIT 1";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				lastCalendarEventId = c.getInt(0);
			}
			c.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
						
		if (lastCalendarEventId!=0) {
			Logger.log("new lastceid = "+lastCalendarEventId);
			AppSettings.notfLastCalendarEventId = lastCalendarEventId;
			AppDatabase.updateSetting(context, "notf_last_calendareventid", ""+AppSettings.notfLastCalendarEventId);
		}
	}
	
	@SuppressLint("NewApi")
	public static void showJoinGroupRequestNotification(Context context, int count) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		String msg = String.format(context.getString(StringRes.joinGroupRequestsFormat), count+"");
		                 	
		Intent intent = new Intent(context, JoinGroupRequestActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 20833413, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = createBuilder(context, msg)
		.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(20833413);
		mNotificationManager.notify(20833413, notiBuilder.build());		
	}
	
	@SuppressLint("NewApi")
	public static void showCountNotification(Context context, int count) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		String msg = String.format(context.getString(StringRes.friendRequestsFormat), count+"");
		
		Intent intent = new Intent(context, FriendsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, -786803567, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = createBuilder(context, msg)
		.setContentIntent(pendingIntent);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(-786803567);
		mNotificationManager.notify(-786803567, notiBuilder.build());		
	}
	
	/**
	 * Shows the total pending reviews, not the increase, and only when stores are enabled. With no
	 * cancel first, an existing notification is updated in place.
	 */
	public static void showPendingReviewNotification(Context context) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		if (AppSettings.enableStores==0) return;
		
		String msg = String.format(context.getString(StringRes.pendingReviewsFormat), AppSettings.pendingReview+"");
		
		Intent intent = new Intent(context, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("pendingreview", true);
		int notificationId = -934348968;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = createBuilder(context, msg)
		.setContentIntent(pendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, notiBuilder.build());		
		
		updateAppIconBadge(context);		
	}
	
	public static void showAppointmentNotification(Context context) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		String msg = String.format(context.getString(StringRes.pendingAppointmentsFormat), AppSettings.pendingAppointment+"");
		Intent intent = new Intent(context, AppointmentRequestActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		int notificationId = -1474995297;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = createBuilder(context, msg)
		.setContentIntent(pendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, notiBuilder.build());		
	
		updateAppIconBadge(context);
	}
	
	/**
	 * Ongoing and not auto-cancelled, so it stays until cancelled by id -279535617. An eventId of
	 * 0 opens the event list. Sound and vibration are cleared on the builder; on API 26+ the
	 * channel's settings decide.
	 */
	public static void showEmergencyEventNotification(Context context, int eventId) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		Intent intent;
		
		if (eventId==0) {
			intent = new Intent(context, EventListActivity.class);
		} else {
			intent = new Intent(context, EmergencyEventActivity.class);
			intent.putExtra("eventid", eventId);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		int notificationId = -279535617;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String title = context.getString(StringRes.emergencyEventMessage);

		SharedPreferences preferences = Logger.getPreferences(context);
		String notificationChannelId = preferences.getString("notification_channel_id", "default");
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, notificationChannelId)
        .setContentTitle(context.getString(StringRes.emergencyEventTitle))
        .setContentText(title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
        .setAutoCancel(false)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DrawableResIds.emergencyLargeIcon))
        .setTicker(title)
        .setWhen(System.currentTimeMillis())
        .setOngoing(true)
        .setVibrate(null)
        .setSound(null)
        .setContentIntent(pendingIntent);
		notiBuilder.setSmallIcon(DrawableResIds.emergencySmallIcon);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, notiBuilder.build());		
	}
	
	public static void dispatchNewEvent(Context context, String event) {
		dispatchNotified(context, event, null);
	}
	
	/**
	 * Returns all zeros when logged out. categoryCount counts how many kinds are non-zero. The
	 * group* fields are filled only when facebookIntegrationGroupId > 0 and never add to
	 * categoryCount.
	 */
	public static BadgeCounts getBadgeCounts(Context context, int facebookIntegrationGroupId) {
		BadgeCounts result = new BadgeCounts();
		if (!AppSettings.isLoggedIn()) return result;
		
		BaseDatabase db = AppDatabase.getInstance(context);
		try {	
			db.beginTransaction(false);
			
			if (AppSettings.pendingAppointment>0) {
				result.categoryCount++;
				result.total+=AppSettings.pendingAppointment;
				result.appointments = AppSettings.pendingAppointment;
			}
			
			if (AppSettings.pendingReview>0) {
				if (AppSettings.enableStores==1) {
					result.categoryCount++;
					result.total+=AppSettings.pendingReview;
					result.pendingReviews = AppSettings.pendingReview;
				}
			}
			
			// Active emergency events add to categoryCount but not to total.
			String sql = "SELECT COUNT(*) AS cnt FROM emergency_histories WHERE isactive = 1";
			Cursor c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				int count = c.getInt(0);
				if (count>0) {
					result.categoryCount++;
					result.events = count;
				}
			}
			c.close();

			sql = "SELECT COUNT(*) AS cnt FROM emergency_chats AS c, emergency_histories AS e WHERE e.eventid = c.eventid AND NOT c.read = 1 AND NOT c.deleted = 1";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				int count = c.getInt(0);
				if (count>0) {
					result.categoryCount++;
					result.total+=count;
					result.eventReminders = count;
				}
			}
			c.close();
									
			// Only unread chats whose sender has a row in conversations are counted.
			sql = "SELECT COUNT(*) AS cnt FROM chats AS c, conversations AS cv WHERE cv.withuserid = c.single_withuserid AND NOT c.deleted = 1 AND c.isincoming = 1 AND c.read = 0";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				int count = c.getInt(0);
				if (count>0) {
					result.categoryCount++;
					result.chat += count;
					result.total+=count;
				}
			}
			c.close();
		
			if (!AppSettings.friendRequests.equals("")) {
				result.categoryCount++;
				result.friends = AppSettings.friendRequests.split(",").length;
			}
		
			sql = "SELECT requestedtojoin FROM groups WHERE requestedtojoin <> ''";
			c = db.query(sql);
			if (c.getCount()>0) {
				int joinRequests=0;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Each group's requestedtojoin list adds its entry count, e.g. "3,9" and "4"
					// give 3.
					joinRequests+=c.getString(0).split(",").length;
					c.moveToNext();
				}
				result.categoryCount++;
				result.joinRequests = joinRequests;
			}
			c.close();
		
			sql = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'news' AND a.deleted = 0 AND a.sent = 1 AND a.read = 0";            									
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				int count = c.getInt(0);
				if (count>0) {
					result.categoryCount++;
					result.news = count;
				}
			}
			c.close();
	
			if (facebookIntegrationGroupId>0) {
				sql = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'news' AND a.deleted = 0 AND a.sent = 1 AND a.read = 0 AND a.togroupid = '"+facebookIntegrationGroupId+"'";
				c = db.query(sql);
				if (c.getCount()>0) {
					c.moveToFirst();
					int count = c.getInt(0);
					result.groupNews = count;
				}
				c.close();
			}

			// DATE('now','weekday 0') moves forward to the coming Sunday, or stays on today if it
			// is Sunday. With 7 days on a Wednesday, news dated from the previous Sunday on
			// counts. Pinned news always counts.
			sql = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'news' AND a.deleted = 0 AND a.sent = 1 AND a.read = 0 AND " +
					"(a.is_pinned = 1 OR DATE(a.date) >= DATE('now', 'weekday 0', '-"+ AppSettings.appiconBadgeNewsDays +" days'))";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				int count = c.getInt(0);
				result.total += count;
			}
			c.close();
			
			sql = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'notice' AND a.sent = 1 AND a.deleted = 0 AND a.read = 0 AND a.notice_touserid = '"+AppSettings.userId+"'";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				int count = c.getInt(0);
				if (count>0) {
					result.categoryCount++;
					result.notices = count;
					result.total+=count;
				}
			}
			c.close();

			if (facebookIntegrationGroupId>0) {
				sql = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a WHERE a.newstype = 'notice' AND a.sent = 1 AND a.deleted = 0 AND a.read = 0 AND a.notice_touserid = '"+AppSettings.userId+"'" +
					" AND a.togroupid = '"+facebookIntegrationGroupId+"'";
				c = db.query(sql);
				if (c.getCount()>0) {
					c.moveToFirst();
					int count = c.getInt(0);
					result.groupNotice = count;
				}
				c.close();
			}

			// The LEFT JOIN keeps items with no comments, which then count by a.read. DISTINCT
			// stops an item with several unread comments from counting more than once.
			sql = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a LEFT JOIN announcement_chats c ON a.announcementid = c.announcementid " +
					"WHERE (a.newstype IN ('feedback', 'complain', 'report_submission', 'inspection', 'violation') OR a.is_feedback_module = 1) AND a.sent = 1 AND a.deleted = 0 AND (a.read = 0 OR c.read = 0)";
			c = db.query(sql);
			if (c.getCount()>0) {
				c.moveToFirst();
				int count = c.getInt(0);
				if (count>0) {
					result.categoryCount++;
					result.feedback = count;
				}
			}
			c.close();

			if (facebookIntegrationGroupId>0) {
				sql = "SELECT COUNT(DISTINCT a.announcementid) as cnt FROM announcements a LEFT JOIN announcement_chats c ON a.announcementid = c.announcementid " +
						"WHERE (a.newstype IN ('feedback', 'complain', 'report_submission', 'inspection', 'violation') OR a.is_feedback_module = 1) AND a.sent = 1 AND a.deleted = 0 AND (a.read = 0 OR c.read = 0)" +
						" AND a.togroupid = '"+facebookIntegrationGroupId+"'";
				c = db.query(sql);
				if (c.getCount()>0) {
					c.moveToFirst();
					int count = c.getInt(0);
					result.groupFeedback = count;
				}
				c.close();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		return result;
	}

	/**
	 * Default channel, with sound and vibration taken from the preferences.
	 */
	public static NotificationCompat.Builder createBuilder(Context context, String text) {
		return createNotificationBuilder(context, text, false, null);
	}
	
	/**
	 * Posts only when smart lock is allowed and its screen is not already in front.
	 */
	public static void showSmartLockNotification(Context context) {
		if (LeafAppSDKManager.getIsSdkMode()) return;
		
		if (Logger.isSmartLockAllowed(context)) {
			com.leaf.common.view.BaseActivity m = SmartLockActivity.activeInstance;
			if (m!=null) {
				if (m.windowActive) {
					return;
				}
			}

			String msg = context.getString(StringRes.smartLockMessage);
			Intent intent = new Intent(context, SmartLockActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			int notificationId = -1443344780;
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder notiBuilder = createBuilder(context, msg)
			.setContentIntent(pendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notificationId);
			mNotificationManager.notify(notificationId, notiBuilder.build());			
		}		
	}
	
	// notifies about every count that grew since updateBaselineCounts()
	public static void notifyCountChanges(Context context) {
		// The baselines are not updated here. Calling this again without updateBaselineCounts()
		// repeats the same notifications. The first two show totals; the last two show the rise,
		// e.g. baseline 2 and now 5 gives 3.
		if (AppSettings.pendingAppointment>lastAppointmentCount) {
			showAppointmentNotification(context);
		}
		if (AppSettings.pendingReview>lastPendingReviewCount) {
			showPendingReviewNotification(context);
		}
		int newGroupRequests = AppUtils.splitByComma(AppSettings.friendIds).size() - lastGroupRequestCount;
		if (newGroupRequests>0) {
			showGroupRequestNotification(context, newGroupRequests);
		}
		// lastJoinRequestCount is filled from friendRequests by updateBaselineCounts(), so both
		// sides of this difference come from the same list.
		int newFriendRequests = AppUtils.splitByComma(AppSettings.friendRequests).size() - lastJoinRequestCount;
		if (newFriendRequests>0) {
			showCountNotification(context, newFriendRequests);
		}
	}
}
