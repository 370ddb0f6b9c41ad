/*
 * Drives one chat screen for a single user, announcement, event or calendar event thread; the
 * constructor picks the per-type table, column and folder names that every later query and path
 * uses. Stored messages flow from the local database into activity.chatList: loadOldChats prepends
 * pages of up to 30 going back in time, updateConversation appends rows newer than newestChatId,
 * and loadUnsentChats shows queued rows as failed. Outgoing text, images, stickers and recordings
 * are first inserted into unsentchats and shown as sending, then handed to an UnsentChatSender on
 * its own thread, which posts to the server and, on success, writes the local tables and moves the
 * item from pendingMessageMap to messageMap. The activity holds the shared scroll state
 * (oldestChatId, newestChatId, date tags), and release drops the reference to it.
 */
package com.leaf.app.chat;

import app.address.AppDatabase;
import app.util.AppUtils;
import app.util.NetworkHelper;
import app.net.AppSettings;
import app.net.AudioPlayer;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.ibbhub.mp3recorderlib.Mp3Recorder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads, shows and sends the messages of one chat thread in a BaseChatActivity. Views in chatList are
 * tagged with the chat id as a string, or "u" plus the unsent id for messages not yet on the
 * server. Their items are kept in messageMap and pendingMessageMap.
 */
public class ChatThread {
	/**
	 * Owns the view list, id bounds, date tags and message maps this class reads and writes;
	 * release sets it to null.
	 */
	public BaseChatActivity activity;
	public ChatType chatType;
	public int targetId;
	/**
	 * Per-type names set by the constructor; every query and file path here is built from them.
	 * fromUserColumn stays empty for Single chats, where buildChat reads isincoming instead.
	 */
	public String tableName, idColumn, chatIdColumn, recipientColumn, photoFolder, soundFolder, photoFolderName, soundFolderName, fromUserColumn;
	/**
	 * Set by startRecording and cleared only by stopRecording.
	 */
	public boolean recording = false;
	/**
	 * The active recorder, or null; replaced on each startRecording and nulled by stopRecording
	 * and release.
	 */
	public Mp3Recorder recorder = null;
	/**
	 * onRecordingDone runs once in stopRecording and is then cleared, so each callback set through
	 * setOnRecordingDone fires at most one time.
	 */
	public Runnable onRecordingDone, stopRecordingTask;
	/**
	 * When autoMarkRead is false, buildChat disables the name click on every message it creates.
	 */
	public boolean paused = false, autoMarkRead = true;
	/** Set once the sticker sets were fetched from the server; StickerDialog then skips the fetch. */
	public boolean stickersRefreshed = false;
	
	/**
	 * Selects which table, columns and media folders the constructor wires up; UnsentChatSender
	 * instead picks its endpoint from whichever recipient column of the unsent row is positive.
	 */
	public static enum ChatType {
		Single,
		Announcement,
		Event,
		CalendarEvent
	}
	
	/**
	 * Only assigns fields, so activity may be null here; soundFolderFor relies on that.
	 */
	public ChatThread(BaseChatActivity activity, ChatType chatType, int targetId) {
		this.activity = activity;
		this.chatType = chatType;
		this.targetId = targetId;
		if (chatType == ChatType.Single) {
			tableName = "chats";
			idColumn = "single_withuserid";
			chatIdColumn = "chatid";
			recipientColumn = "withuserid";
			photoFolder = AppUtils.singleChatPhotoFolder;
			soundFolder = AppUtils.singleChatSoundFolder;
			photoFolderName = "chatphotos";
			soundFolderName = "chatsounds";
			fromUserColumn = "";
		} else {
			if (chatType == ChatType.Announcement) {
				tableName = "announcement_chats";
				idColumn = "announcementid";
				chatIdColumn = "announcement_chatid";
				recipientColumn = "withannouncementid";
				photoFolder = AppUtils.announcementPhotoFolder;
				soundFolder = AppUtils.announcementSoundFolder;
				photoFolderName = "announcementphotos";
				soundFolderName = "announcementsounds";
				fromUserColumn = "fromuserid";
			} else if (chatType == ChatType.Event) {
				tableName = "emergency_chats";
				idColumn = "eventid";
				chatIdColumn = "emergency_chatid";
				recipientColumn = "withemergencyeventid";
				photoFolder = AppUtils.emergencyPhotoFolder;
				soundFolder = AppUtils.emergencySoundFolder;
				photoFolderName = "emergencyphotos";
				soundFolderName = "emergencysounds";
				fromUserColumn = "fromuserid";
			} else if (chatType == ChatType.CalendarEvent) {
				tableName = "calendarevent_chats";
				idColumn = "calendareventid";
				chatIdColumn = "calendarevent_chatid";
				recipientColumn   = "withcalendareventid";
				photoFolder = AppUtils.calendarPhotoFolder;
				soundFolder = AppUtils.calendarSoundFolder;
				photoFolderName = "calendarphotos";
				soundFolderName = "calendarsounds";
				fromUserColumn = "fromuserid";
			}
		}
	}
	
	/**
	 * Consumed by the next stopRecording call.
	 */
	public void setOnRecordingDone(Runnable onRecordingDone) {
		this.onRecordingDone = onRecordingDone;
	}

	/**
	 * Passes refresh false, so no new-message toast appears; UnsentChatSender calls this on
	 * ChatActivity after a dialog send.
	 */
	public void refreshConversation() {
		updateConversation(false);
	}
	
	/**
	 * Appends rows newer than activity.newestChatId to the bottom, adding a date row whenever the
	 * formatted day differs from currentDateTag. With refresh true a toast appears if any appended
	 * row had outgoing set. If the list did not scroll to the bottom and something was appended,
	 * the newest appended message goes into the new-message banner, which scrolls down on tap.
	 */
	public void updateConversation(boolean refresh) {
		AppUtils.logDebug("update_conversation()");
		
		//pending views whose unsent rows are gone are removed first
		removeDeletedViews();
		// pendingMessageMap is trimmed of sent views before new rows are read, so a message that
		// was sent and now exists under its server id is not shown twice.
		BaseDatabase db = AppDatabase.getInstance(activity);
		String lastChatFromOldMessage = "";
		try {
			// endTransaction runs in finally, so the transaction is closed even if reading a row
			// throws.
			db.beginTransaction(false);
			String query;
			Cursor cursor;
			// Only rows newer than newestChatId are fetched, oldest first, so each can be
			// appended at the bottom. newestChatId then follows the highest id shown. With
			// newestChatId at -1, every row of the thread matches.
			query = "SELECT * FROM " + tableName + " WHERE NOT deleted = 1 AND " + idColumn + " = " + targetId + " AND " + chatIdColumn + " > " + activity.newestChatId + " ORDER BY " + chatIdColumn + " ASC";
			cursor = db.rawQuery(query);
			String lastChatDate;
			boolean oldMessage = false;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int index = cursor.getInt(cursor.getColumnIndex(chatIdColumn));
					
					// A row already shown under its chat id is skipped entirely, including the
					// newestChatId update below.
					if (activity.findChildByTag("" + index) == null) {
						
						// Rows arrive ascending, so newestChatId ends at the highest id appended.
						// Example: newestChatId 40 and rows 41, 42 leave it at 42.
						if ((activity.newestChatId == -1) || (index > activity.newestChatId)) {
							activity.newestChatId = index;
						}
						
						ChatMessage chatItem = buildChat(cursor);
						activity.messageMap().put(index, chatItem);
						
						// oldMessage only feeds the toast below; it becomes true once any appended
						// row has outgoing set.
						if (chatItem.outgoing) {
							oldMessage = true;
						}
						
						// The view is built before the tag check below; if that check fails it is
						// simply never added.
						View view = chatItem.buildView(activity, activity.chatList);
						
						if (activity.indexOfChildByTag(index + "") < 0) {
							// The banner gets the raw text for text messages and a fixed preview
							// string for every other type; the last appended row wins.
							if (chatItem.type == ChatMessage.MessageType.Text) {
								lastChatFromOldMessage = chatItem.content;
							} else {
								lastChatFromOldMessage = activity.getString(StringRes.mediaMessagePreview);
							}

							lastChatDate = cursor.getString(cursor.getColumnIndex("date"));
							// currentDateTag holds the day of the bottom-most message. Example:
							// tag for Monday and an appended row from Tuesday adds a Tuesday row
							// above it and moves the tag to Tuesday.
							if (activity.currentDateTag == null) {
								activity.currentDateTag = AppUtils.formatDateFromDateTime(activity, lastChatDate);
							} else {
								//check if there is a change of date
								if (!AppUtils.formatDateFromDateTime(activity, lastChatDate).equals(activity.currentDateTag)) {
									activity.currentDateTag = AppUtils.formatDateFromDateTime(activity, lastChatDate);
									View dateView = ChatMessage.inflateTextRow(activity, activity.chatList, activity.currentDateTag);
									activity.chatList.addView(dateView);
								}
							}
							
							activity.chatList.addView(view);
						}
					}
					
					cursor.moveToNext();
				}
				
				// Only when refresh is true; refreshConversation passes false.
				if (oldMessage && refresh) {
					AppUtils.showToastFromResource(activity, StringRes.newMessageReceived);
				}
			}
			cursor.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		activity.refreshIfActive();
		// A false result from scrollToBottomIfNeeded means the list stayed where it was;
		// lastChatFromOldMessage is non-empty only if this call appended a message.
		if (!activity.scrollToBottomIfNeeded() && (lastChatFromOldMessage.length() > 0)) {
			activity.findViewById(ViewIds.newMessageBanner).setVisibility(View.VISIBLE);
			((TextView) activity.findViewById(ViewIds.newMessageBanner)).setText("\u2193  " + lastChatFromOldMessage);
			// setOnClickListener replaces the earlier listener, so repeated calls leave one
			// handler on the banner.
			activity.findViewById(ViewIds.newMessageBanner).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.messageScroll.scrollToBottom();
				}
			});
		}
	}
	
	/**
	 * Called at the end of each loadOldChats page, after the new rows are in the list, so
	 * oldestChatId already holds the page's smallest id.
	 */
	public void loadPreviousChat() {
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);
			activity.hasOlderMessages = false;

			// This only checks whether any row older than oldestChatId exists. If so, an empty
			// placeholder row goes at the top and hasOlderMessages is set; otherwise hasOlderMessages
			// stays false from the reset above.
			Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE NOT deleted = 1 AND " + idColumn + " = " + targetId + " AND " + chatIdColumn + " < " + activity.oldestChatId + " ORDER BY " + chatIdColumn + " DESC LIMIT 1");
			if (cursor.getCount() > 0) {
				activity.hasOlderMessages = true;

				View view;
				view = ChatMessage.inflateEmptyRow(activity, activity.chatList);
				// Index 0 puts the placeholder above every loaded message and date row.
				activity.chatList.addView(view, 0);
			}
			cursor.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Compares pendingMessageMap keys with the unsentchatid rows still in the database and removes
	 * the view tagged "u" plus the id for each key whose row is gone, as after UnsentChatSender
	 * deletes it on success. The map entries themselves are left in place. Any Exception is
	 * printed and swallowed, so updateConversation still goes on to read new rows.
	 */
	public void removeDeletedViews() {
		try {
			ArrayList<Integer> unsentChatIds = loadUnsentIds();
			if (activity.pendingMessageMap().size() > 0) {
				for (Map.Entry<Integer, ChatMessage> pair : activity.pendingMessageMap().entrySet()) {
					if (!unsentChatIds.contains(pair.getKey())) {
						View v = activity.findChildByTag("u" + pair.getKey());
						activity.chatList.removeView(v);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless chatId is in messageMap. Shows a loading indicator and asks the server
	 * to delete the chat; on success it marks the row deleted locally, repoints or removes the
	 * conversation entry for targetId, deletes the attachment and, while the screen is still open,
	 * removes the view and map entry. A failed response shows the error dialog instead.
	 */
	public void deleteChat(final int chatId) {
		if (activity.messageMap().containsKey(chatId)) {
			final ChatMessage chatItem = activity.messageMap().get(chatId);
			
			activity.__showLoadingIndicator(false);
			
			SyncApi.requestAsync(activity, "chat/delete-chat.php", "chatid=" + chatId, new SyncApi.ResponseListener() {

				@Override
				public void onResponse(SyncApi.ApiResponse response) {
					if (activity == null) {
						//this thread has been released already
						return;
					}
					
					activity.__hideLoadingIndicator();
					
					if (response.isSuccess()) {
						// The row is flagged, not removed; every query in this class filters with
						// NOT deleted = 1.
						AppDatabase.getInstance(activity).executeAtomically("UPDATE chats SET deleted = 1 WHERE chatid = " + chatId);
						String newLastChat = AppDatabase.getInstance(activity).queryFirstString("SELECT chatid FROM chats WHERE NOT deleted = 1 AND single_withuserid = " + targetId + " ORDER BY chatid DESC LIMIT 1");
						// The code treats an empty result as no remaining chat for this user, so
						// the conversation entry is dropped; otherwise its lastchatid moves to the
						// newest remaining id.
						if (newLastChat.length() == 0) {
							//if no more chat, delete conversation
							AppDatabase.getInstance(activity).executeAtomically("DELETE FROM conversations WHERE withuserid = " + targetId);
						} else {
							//update to latest chat id
							AppDatabase.getInstance(activity).executeAtomically("INSERT OR REPLACE INTO conversations (withuserid, lastchatid) VALUES ("
							+ targetId + ", " + newLastChat + ")");
						}
						
						AppUtils.showToastFromResource(activity, StringRes.chatDeleted);
						app.model.ChatMessage.deleteAttachment(chatItem);
						
						// When the activity has finished, only the database work, toast and
						// attachment removal happen; views and messageMap are left alone.
						if (!activity.finished) {
							NotificationHelper.dispatchNewEvent(activity, "newchat");
							
							View v = activity.findChildByTag(chatId + "");
							if (v != null) {
								activity.chatList.removeView(v);
							}
							activity.messageMap().remove(Integer.valueOf(chatId));
						}
					} else {
						response.showErrorDialog(activity);
					} 
				}
			});
		}
	}
	
	/**
	 * Names the file as target id, underscore, Unix seconds under photoFolder; target 7 at second
	 * 1000 gives 7_1000.jpg.
	 */
	public File newPhotoFile() {
		return new File(photoFolder + targetId + "_" + AppUtils.getUnixTimeSeconds() + ".jpg");
	}
	
	public File newSoundFile() {
		return new File(soundFolder + targetId + "_" + AppUtils.getUnixTimeSeconds() + ".mp3");
	}
	
	/**
	 * Builds a throwaway ChatThread with a null activity just to run the constructor's folder
	 * selection; this works because the constructor only assigns activity.
	 */
	public static String soundFolderFor(ChatType chatType) {
		return new ChatThread(null, chatType, 0).soundFolder;
	}
	
	/**
	 * The photo goes to the activity's temp photo file, not to a newPhotoFile name.
	 */
	public void takePhoto() {
		activity.__getCameraPhoto(activity.getTempPhotoFile());
	}
	
	/**
	 * Stops any recorder still running, then records into tempRecordingFile and schedules
	 * stopRecordingTask 59 seconds later as a length cap. stopRecordingTask is created once and
	 * reused.
	 */
	public void startRecording() {
		if (recorder != null) {
			recorder.stop();
		}
		
		recording = true;
		recorder = new Mp3Recorder();
		recorder.start(tempRecordingFile().getAbsolutePath());
		if (stopRecordingTask == null) {
			stopRecordingTask = new Runnable() {
				@Override
				public void run() {
					if (recorder != null) {
						recorder.stop();
					}
				}
			};
		}
		
		// Each call posts another delayed stop; Handler.removeCallbacks removes every pending post
		// of that same Runnable instance, which is why stopRecording can cancel them all.
		activity.handler.postDelayed(stopRecordingTask, 59 * 1000);
	}
	
	/**
	 * Stops and drops the recorder, cancels the pending auto-stop, then runs onRecordingDone once.
	 * The callback runs even when no recorder existed.
	 */
	public void stopRecording() {
		recording = false;
		if (recorder != null) {
			recorder.stop();
			recorder = null;
			activity.handler.removeCallbacks(stopRecordingTask);
		}
		
		if (onRecordingDone != null) {
			onRecordingDone.run();
			onRecordingDone = null;
		}
	}
	
	/**
	 * Measures a sound file asynchronously: once prepared, AudioDurationListener writes the
	 * rounded seconds into view and releases the player; on a player error the view is hidden and
	 * the player released. If setup throws, the player is released and the text cleared.
	 */
	public static void loadAudioDuration(final Activity activity, final TextView view, File soundFile) {
		FileInputStream inputStream = null;
		MediaPlayer player = null;
		try {
			player = new MediaPlayer();
			inputStream = new FileInputStream(soundFile);
			
			player.setDataSource(inputStream.getFD());
			player.prepareAsync();
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							view.setVisibility(View.GONE);
						}
					});
					
					if (mp != null) {
						mp.release();
					}
					
					// Returning false makes MediaPlayer go on to call its OnCompletionListener, of
					// which none is set here.
					return false;
				}
			});
			player.setOnPreparedListener(new AudioDurationListener(activity, view));
		} catch (Exception e) {
			e.printStackTrace();
			if (player != null) {
				player.release();
			}
			view.setText("");
		} finally {
			try {
				inputStream.close();
			} catch (Exception e2) {}
		}
	}
	
	
	/**
	 * Builds a ChatMessage from the cursor's current row without moving the cursor. For Single
	 * chats outgoing comes straight from isincoming; for the other types it is true when the
	 * sender differs from AppSettings.userId, and those messages also carry a sender name: the
	 * contact name when set, else users.name, else defaultSenderName.
	 */
	public ChatMessage buildChat(Cursor cursor) {
		boolean outgoing, read;
		String type = cursor.getString(cursor.getColumnIndex("type"));
		String content = cursor.getString(cursor.getColumnIndex("message"));
		int imageIndex = cursor.getColumnIndex("image_filename");
		// Cursor.getColumnIndex returns -1 for a missing column, so tables without image_filename
		// keep their stored type and message; a non-empty file name turns the message into an
		// image.
		if (imageIndex >= 0) {
			String picture = cursor.getString(imageIndex);
			if (picture.length() > 0) {
				content = picture;
				type = "image";
			}
		}
		
		int chatId = cursor.getInt(cursor.getColumnIndex(chatIdColumn));
		String date = cursor.getString(cursor.getColumnIndex("date"));
		read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
		
		ChatMessage chatMessage;
		if (chatType == ChatType.Single) {
			outgoing = cursor.getInt(cursor.getColumnIndex("isincoming")) == 1;
		} else {
			//announcement, event and calendar chats
			int fromUserId = cursor.getInt(cursor.getColumnIndex(fromUserColumn));
			outgoing = fromUserId != AppSettings.userId;
			
			// Messages from the current user fall through to the plain constructor below, without
			// a sender name.
			if (fromUserId != AppSettings.userId) {
				String contactName = AppDatabase.getInstance(activity).queryFirstString("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + fromUserId, false);
				if (contactName.length() == 0) {
					contactName = activity.getString(StringRes.defaultSenderName);
				}
				
				chatMessage = new ChatMessage(chatId, type, content, date, outgoing, read, contactName, fromUserId);
				if (!autoMarkRead) {
					chatMessage.disableNameClick();
				}
				return chatMessage;
			}
		}
		
		chatMessage = new ChatMessage(chatId, type, content, date, outgoing, read);
		if (!autoMarkRead) {
			chatMessage.disableNameClick();
		}
		
		return chatMessage;
	}
	
	public void pickPhoto() {
		activity.__getGalleryPhoto();
	}
	
	/**
	 * One fixed temp path per sound folder, the folder path followed by .temp.mp3; a send renames
	 * it to a newSoundFile name.
	 */
	public File tempRecordingFile() {
		return new File(soundFolder + ".temp" + ".mp3");
	}
	
	/**
	 * Returns the unsentchatid values queued for this target in ascending order; an empty list
	 * when none, which makes removeDeletedViews drop every pending view.
	 */
	public ArrayList<Integer> loadUnsentIds() {
		ArrayList<Integer> chatIds = new ArrayList<Integer>();
		
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);
			Cursor cursor = db.rawQuery("SELECT * FROM unsentchats WHERE " + recipientColumn + " = " + targetId + " ORDER BY unsentchatid ASC");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					chatIds.add(cursor.getInt(cursor.getColumnIndex("unsentchatid")));
					cursor.moveToNext();
				}
			}
			cursor.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		return chatIds;
	}
	
	/**
	 * Loads one page of up to 30 rows, the newest ones on the first call and those older than
	 * oldestChatId afterwards, walking newest to oldest and inserting each at index 0 so the list
	 * reads ascending. Date rows are inserted where the day changes going backwards, plus a
	 * divider row per the rule below and a header for the oldest loaded day. Scrolling stays off
	 * until the scroll callbacks at the end turn it back on.
	 */
	public void loadOldChats() {
		AppUtils.logDebug("load_old_chats()");
		
		boolean oldMessage = false;
		
		activity.messageScroll.setEnableScrolling(false);
		activity.lastView = null;
		
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);
			String lastIndexClause = "";
			
			// oldestChatId holds the oldest id already loaded, or -1 before the first page. On
			// later pages the current top view is remembered so the scroll position can be
			// restored after prepending.
			if (activity.oldestChatId > 0) {
				activity.lastView = activity.chatList.getChildAt(0);
				lastIndexClause = " AND " + chatIdColumn + " < " + activity.oldestChatId;
			}
			
			// LIMIT 0, 30 means offset 0, count 30; the offset stays 0 because the oldestChatId
			// clause already moves the window. Example: oldestChatId 100 loads ids 99 downwards,
			// at most 30 of them.
			String query = "SELECT * FROM " + tableName + " WHERE NOT deleted = 1 AND " + idColumn + " = " + targetId + " " + lastIndexClause + " ORDER BY " + chatIdColumn + " DESC LIMIT " + (0) + ", 30";
			Cursor cursor = db.rawQuery(query);
			
			String lastDate;
			boolean previousRead = false, hasDivider = false;
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int index = cursor.getInt(cursor.getColumnIndex(chatIdColumn));
					
					if (activity.findChildByTag("" + index) == null) {
						// On the first page the first row is the newest message; oldestChatId
						// starts there and sinks to the page's smallest id, and oldMessage marks
						// this first-page case for the scroll handling below.
						if (activity.oldestChatId == -1) {
							activity.oldestChatId = index;
							oldMessage = true;
						} else {
							if (index < activity.oldestChatId) {
								activity.oldestChatId = index;
							}
						}
						
						// newestChatId is raised here too, so a later updateConversation fetches
						// only rows above this page.
						if ((activity.newestChatId == -1) || (index > activity.newestChatId)) {
							activity.newestChatId = index;
						}
						
						ChatMessage chatItem = buildChat(cursor);
						activity.messageMap().put(index, chatItem);
						
						View view = chatItem.buildView(activity, activity.chatList);
						
						//newest first: after an unread chat, the first read one gets a divider above the unread ones
						if (!previousRead) {
							if (!chatItem.played) {
								previousRead = true;
							}
						} else {
							if (!hasDivider && chatItem.played) {
								hasDivider = true;
								View divider = ChatMessage.inflateErrorRow(activity, activity.chatList);
								activity.chatList.addView(divider, 0);
							}
						}
						
						// firstDateTag tracks the day of the topmost loaded message. When a row's
						// day differs, a header for the newer day goes on top before the older
						// row. Example: Tuesday rows then a Monday row give, top to bottom, the
						// Monday message, a Tuesday header, the Tuesday messages. On the very
						// first row currentDateTag also gets this newest day for
						// updateConversation.
						lastDate = cursor.getString(cursor.getColumnIndex("date"));
						if (activity.firstDateTag == null) {
							activity.currentDateTag = activity.firstDateTag = AppUtils.formatDateFromDateTime(activity, lastDate);
						} else {
							if (!AppUtils.formatDateFromDateTime(activity, lastDate).equals(activity.firstDateTag)) {
								View dateView = ChatMessage.inflateTextRow(activity, activity.chatList, activity.firstDateTag);
								activity.chatList.addView(dateView, 0);
								activity.firstDateTag = AppUtils.formatDateFromDateTime(activity, lastDate);
							}
						}
						
						activity.chatList.addView(view, 0);
					}
					
					cursor.moveToNext();
				}
				
				//add the date header above the oldest loaded chat
				if (!activity.chatList.getChildAt(0).getTag().toString().equals("-1")) {
					View view = ChatMessage.inflateTextRow(activity, activity.chatList, activity.firstDateTag);
					activity.removeTempMessage(activity.firstDateTag);
					activity.chatList.addView(view, 0);
				}
			}
			cursor.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// On the first page, the list scrolls to its bottom after 100 ms to show the newest
		// messages. On later pages the view that was on top before prepending is scrolled back
		// into place once laid out, so the reader keeps their spot, and loadPreviousChat runs only
		// after that.
		if (oldMessage) {
			loadPreviousChat();
			activity.messageScroll.setEnableScrolling(true);
			activity.messageScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						activity.messageScroll.scrollTo(0, activity.messageScroll.getBottom());
					} catch (Exception e) {
					}
				}
			}, 100);
		} else {
			if (activity.lastView != null) {
				UiHelper.whenViewLaidOut(activity, activity.lastView, new UiHelper.OnViewReadyListener() {
					
					@Override
					public void onViewReady(View v) {
						activity.messageScroll.post(new Runnable() { 
							@Override
							public void run() { 
								activity.messageScroll.scrollTo(0, activity.lastView.getTop());
								activity.messageScroll.setEnableScrolling(true);
								// findViewWithTag compares with equals, so this matches an Integer
								// tag of -2, not the string tags used for messages.
								activity.chatList.removeView(activity.chatList.findViewWithTag(-2));
								loadPreviousChat();
							} 
						});
					}
				});
			}
		}
	}
	
	/**
	 * Shows every queued unsentchats row for this target at the bottom, marked failed, and stores
	 * it in pendingMessageMap under its unsent id. The first non-empty of text, image, sound and
	 * sticker decides the type; a row with all four empty is skipped. Each item is dated now, not
	 * when it was queued.
	 */
	public void loadUnsentChats() {
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);
			Cursor cursor = db.rawQuery("SELECT * FROM unsentchats WHERE " + recipientColumn + " = " + targetId + " ORDER BY unsentchatid ASC");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int index = cursor.getInt(cursor.getColumnIndex("unsentchatid"));
					String text = cursor.getString(cursor.getColumnIndex("unsentmessage"));
					String imageFilename = cursor.getString(cursor.getColumnIndex("unsent_image_filename"));
					String audioFilename = cursor.getString(cursor.getColumnIndex("unsent_sound_filename"));
					String stickerJson = cursor.getString(cursor.getColumnIndex("unsent_sticker_json"));
					
					ChatMessage chatItem = null;
					
					if (text.length() > 0) {
						chatItem = new ChatMessage.TextMessage(index, text, AppUtils.getCurrentDateTime(), false, true);
					} else if (imageFilename.length() > 0) {
						chatItem = new ChatMessage.ImageMessage(index, imageFilename, AppUtils.getCurrentDateTime(), false, true);
					} else if (audioFilename.length() > 0) {
						chatItem = new ChatMessage.AudioMessage(index, audioFilename, AppUtils.getCurrentDateTime(), false, true);
					} else if (stickerJson.length() > 0) {
						chatItem = new ChatMessage.StickerMessage(index, stickerJson, AppUtils.getCurrentDateTime(), false, true);
					}
					
					if (chatItem != null) {
						chatItem.markFailed();
						View view = chatItem.buildView(activity, activity.chatList);
						activity.chatList.addView(view);
						activity.pendingMessageMap().put(index, chatItem);
					}
					
					cursor.moveToNext();
				}
			}
			cursor.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Queues text in unsentchats, reads back the new row's id, shows it as sending at the bottom
	 * and starts the upload. The lookup matches recipient and exact text and takes the highest id,
	 * so sending the same text twice still picks the newer row. If the lookup gives 0, nothing is
	 * shown or sent here; the row stays queued for the next loadUnsentChats.
	 */
	public void sendText(String text) {
		AppDatabase.getInstance(activity).executeAtomically("INSERT INTO unsentchats (" + recipientColumn + ", unsentmessage) VALUES (" + targetId + ", '" + BaseDatabase.escapeQuotes(text) + "')");
		int newId =  AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT unsentchatid FROM unsentchats WHERE " + recipientColumn + " = " + targetId + " AND unsentmessage = '" + BaseDatabase.escapeQuotes(text) + "' ORDER BY unsentchatid DESC LIMIT 1"));
		
		if (newId > 0) {
			ChatMessage chatItem = new ChatMessage.TextMessage(newId, text, AppUtils.getCurrentDateTime(), false, true);
			chatItem.markSending();
			
			// addDateSeparator runs before the view is added, so any new date row sits above the
			// message.
			activity.addDateSeparator();
			View view = chatItem.buildView(activity, activity.chatList);
			activity.chatList.addView(view);
			activity.pendingMessageMap().put(newId, chatItem);
			activity.scrollToBottomIfNeeded();
			
			sendUnsent(newId);
		}
	}
	
	/**
	 * Same flow as sendText, keyed on the photo's file name only; UnsentChatSender later reads the
	 * file by that name from the chat type's photo folder, so it must stay there.
	 */
	public void sendImageFile(File photoFile) {
		//save image filename to database
		AppDatabase.getInstance(activity).executeAtomically("INSERT INTO unsentchats (" + recipientColumn + ", unsent_image_filename) VALUES (" + targetId + ", '" + BaseDatabase.escapeQuotes(photoFile.getName()) + "')");
		int newId =  AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT unsentchatid FROM unsentchats WHERE " + recipientColumn + " = " + targetId + " AND unsent_image_filename = '" + BaseDatabase.escapeQuotes(photoFile.getName()) + "' ORDER BY unsentchatid DESC LIMIT 1"));
		
		if (newId > 0) {
			ChatMessage chatItem = new ChatMessage.ImageMessage(newId, photoFile.getName(), AppUtils.getCurrentDateTime(), false, true);
			chatItem.markSending();
			activity.addDateSeparator();
			View view = chatItem.buildView(activity, activity.chatList);
			activity.chatList.addView(view);
			activity.pendingMessageMap().put(newId, chatItem);
			activity.scrollToBottomIfNeeded();
			sendUnsent(newId);
		}
	}
	
	/**
	 * Stores the set and sticker names as JSON text and matches the row back by that exact string.
	 * A JSONException from put is only printed and nothing is queued.
	 */
	public void sendSticker(String stickerName, String setName) {
		try {
			JSONObject contentJson = new JSONObject();
			contentJson.put("set", setName);
			contentJson.put("sticker", stickerName);
			String json = contentJson.toString();
			AppDatabase.getInstance(activity).executeAtomically("INSERT INTO unsentchats (" + recipientColumn + ", unsent_sticker_json) VALUES (" + targetId + ", '" + BaseDatabase.escapeQuotes(json) + "')");
			int newId =  AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT unsentchatid FROM unsentchats WHERE " + recipientColumn + " = " + targetId + " AND unsent_sticker_json = '" + BaseDatabase.escapeQuotes(json) + "' ORDER BY unsentchatid DESC LIMIT 1"));
			
			if (newId > 0) {
				ChatMessage chatItem = new ChatMessage.StickerMessage(newId, json, AppUtils.getCurrentDateTime(), false, true);
				chatItem.markSending();
				activity.addDateSeparator();
				View view = chatItem.buildView(activity, activity.chatList);
				activity.chatList.addView(view);
				activity.pendingMessageMap().put(newId, chatItem);
				activity.scrollToBottomIfNeeded();
				sendUnsent(newId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the temp recording to a newSoundFile name first; if the rename fails, nothing is
	 * queued and a toast reports it. Otherwise it follows sendText's flow with the sound file
	 * name.
	 */
	public void sendRecordedSound() {
		File newSoundFile = newSoundFile();
		if (tempRecordingFile().renameTo(newSoundFile)) {
			AppDatabase.getInstance(activity).executeAtomically("INSERT INTO unsentchats (" + recipientColumn + ", unsent_sound_filename) VALUES (" + targetId + ", '" + BaseDatabase.escapeQuotes(newSoundFile.getName()) + "')");
			int newId =  AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT unsentchatid FROM unsentchats WHERE " + recipientColumn + " = " + targetId + " AND unsent_sound_filename = '" + BaseDatabase.escapeQuotes(newSoundFile.getName()) + "' ORDER BY unsentchatid DESC LIMIT 1"));
			
			if (newId > 0) {
				ChatMessage chatItem = new ChatMessage.AudioMessage(newId, newSoundFile.getName(), AppUtils.getCurrentDateTime(), false, true);
				chatItem.markSending();
				
				activity.addDateSeparator();
				
				View view = chatItem.buildView(activity, activity.chatList);
				activity.chatList.addView(view);
				activity.pendingMessageMap().put(newId, chatItem);
				
				activity.scrollToBottomIfNeeded();
				
				sendUnsent(newId);
			}
		} else {
			AppUtils.showToastFromResource(activity, StringRes.recordingSaveFailed);
		}
	}
	
	/**
	 * Queues soundFile on AudioPlayer with three callbacks: one warns when the volume is under 30
	 * percent, one runs onSuccess, one shows a playback-failure toast; when each fires is up to
	 * AudioPlayer.
	 */
	public void sendAudioFile(final File soundFile, final Runnable onSuccess) {
		AudioPlayer.AudioItem item = new AudioPlayer.AudioItem(soundFile, chatType, true, new Runnable() {				
			@Override
			public void run() {
				if (AppUtils.getVolumePercent(activity) < 30) {
					AppUtils.showToastFromResource(activity, StringRes.volumeTooLow);
				}
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				onSuccess.run();
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				AppUtils.showToastFromResource(activity, StringRes.audioPlaybackFailed);
			}
		});
		
		AudioPlayer.enqueue(item);
	}
	
	/**
	 * Opens StickerDialog, closable by back or a tap outside it.
	 */
	public void showOptionsDialog() {
		StickerDialog stickerDialog = new StickerDialog(activity);
		stickerDialog.setCanceledOnTouchOutside(true);
		stickerDialog.setCancelable(true);
		stickerDialog.show();
	}

	/**
	 * Path for ChatDialogActivity, which activity must be: queues the recording without adding any
	 * list view, shows the dialog's sending indicator and starts a sender with fromChatScreen
	 * true, whose result hides the indicator and shows a toast.
	 */
	public void sendRecordedSoundNow() {
		File newSoundFile = newSoundFile();
		if (tempRecordingFile().renameTo(newSoundFile)) {
			AppDatabase.getInstance(activity).executeAtomically(
					"INSERT INTO unsentchats (" + recipientColumn + ", unsent_sound_filename) "+ "VALUES (" + targetId +
					", '" + BaseDatabase.escapeQuotes(newSoundFile.getName()) + "')");
			int newId =  AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT unsentchatid FROM unsentchats WHERE " + recipientColumn + " = " + targetId + " AND unsent_sound_filename = '" + BaseDatabase.escapeQuotes(newSoundFile.getName()) + "' ORDER BY unsentchatid DESC LIMIT 1"));
			
			if (newId > 0) {
				AppUtils.showToastFromResource(activity, StringRes.sendingVoiceMessage);
				final ChatDialogActivity ca = (ChatDialogActivity) activity;
				ca.dialog.findViewById(ViewIds.sendingIndicator).setVisibility(View.VISIBLE);
				startSending(newId, true);
			}
		} else {
			AppUtils.showToastFromResource(activity, StringRes.recordingSaveFailed);
		}
	}
	
	/**
	 * fromChatScreen false, so the result updates the pending view in this activity's list.
	 */
	public void sendUnsent(int unsentChatId) {
		startSending(unsentChatId, false);
	}
	
	/**
	 * Sends one unsentchats row: run reads the row, picks the endpoint and the local insert from
	 * whichever recipient column is positive, makes a blocking request and hands a SendResult to
	 * onSendResult, which finishes on the UI thread.
	 */
	public static class UnsentChatSender implements Runnable {
		/**
		 * Ids read from the unsent row; newChatId is the server's id for the sent message, parsed
		 * from the response message, 0 if it does not parse.
		 */
		public int unsentChatId = 0, newChatId = 0, recipientUserId = 0, groupId = 0, announcementId = 0, eventId = 0, calendarEventId = 0;
		/**
		 * Local SQL built by run and executed by onSendResult only after OK, with %chatid%
		 * replaced by newChatId; an empty string is skipped.
		 */
		public String conversationSql = "", chatSql = "";
		/**
		 * True for the dialog path of sendRecordedSoundNow, false for sends shown in the list.
		 */
		public boolean fromChatScreen = false;
		public ChatMessage.MessageType sendType;
		
		/**
		 * onSendResult tells only OK apart; every other value marks the message failed or shows
		 * the failure toast.
		 */
		public enum SendResult {
			OK,
			InvalidRequest,
			ErrorNoFile,
			ErrorInvalidFile,
			NoInternet
		}
		
		public BaseChatActivity activity;
		
		public UnsentChatSender(BaseChatActivity activity, int unsentChatId, boolean fromChatScreen) {
			super();
			this.unsentChatId = unsentChatId;
			this.activity = activity;
			this.fromChatScreen = fromChatScreen;
		}
		
		public final void deleteUnsent() {
			AppDatabase.getInstance(activity).executeAtomically("DELETE FROM unsentchats WHERE unsentchatid = " + unsentChatId);
		}
		
		/**
		 * Returns at once if activity is already null. On the UI thread it updates the screen,
		 * then on OK deletes the unsent row, runs chatSql and conversationSql with the real id,
		 * drops the pending entry and refreshes the chat list for one-to-one sends. UI errors are
		 * printed and do not stop the database work.
		 */
		public final void onSendResult(final SendResult result) {
			//call back to chat screen to notify that item has been sent
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (fromChatScreen) {
							((ChatDialogActivity) activity).dialog.findViewById(ViewIds.sendingIndicator).setVisibility(View.GONE);
							AppUtils.showToastFromResource(activity, (result == SendResult.OK) ? StringRes.voiceMessageSent : StringRes.voiceMessageFailed);
							ChatActivity chatActivity = ChatActivity.current;
							
							if (chatActivity != null && chatActivity.windowActive && chatActivity.controller != null) {
								try {
									chatActivity.controller.refreshConversation();
								} catch (Exception e) {
								}
							}
						} else {
							//adapt to the conversation screen view instead
							if (activity.pendingMessageMap().containsKey(unsentChatId)) {
								ChatMessage chatItem = activity.pendingMessageMap().get(unsentChatId);
								
								if (result == SendResult.OK) {
									chatItem.clearStatus();
									// The same item object is re-keyed under newChatId in
									// messageMap, so deleteChat can find it by its server id.
									chatItem.setMessageId(newChatId);
									activity.messageMap().put(newChatId, chatItem);
								} else {
									chatItem.markFailed();
								}
								
								View v = activity.findChildByTag("u" + unsentChatId);
								// The index is read before removal so the rebuilt view goes back
								// at the same position.
								int index = activity.indexOfChildByTag("u" + unsentChatId);
								
								if (v != null) {
									//remove unsent
									activity.chatList.removeView(v);
									
								}
								
								//only put the item back when the sent chat is not shown yet
								if (activity.findChildByTag(newChatId + "") == null) {
									activity.chatList.addView(chatItem.buildView(activity, activity.chatList), index);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (result == SendResult.OK) {
						deleteUnsent();
						
						if (chatSql.length() > 0) {
							// Example: newChatId 512 turns %chatid% into 512 in both the chats row
							// and the conversations entry.
							AppDatabase.getInstance(activity).executeAtomically(chatSql.replace("%chatid%", newChatId + ""));
						}
						
						if (conversationSql.length() > 0) {
							AppDatabase.getInstance(activity).executeAtomically(conversationSql.replace("%chatid%", newChatId + ""));
						}
						
						activity.pendingMessageMap().remove(Integer.valueOf(unsentChatId));
						
						// Only one-to-one sends refresh ChatListActivity, since only they set
						// conversationSql.
						if (recipientUserId > 0) {
							ChatListActivity activity = ChatListActivity.instance;
							if (activity != null && activity.windowActive) {
								try {
									activity.refreshChatList();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// After this, a later onSendResult on the same sender returns at once.
					activity = null;
				}
			});
		}
		
		@Override
		public void run() {
			String text = "", imageFileName = "", audioFileName = "", stickerJson = "";
			
			BaseDatabase db = AppDatabase.getInstance(activity);
			try {
				db.beginTransaction(false);
				// If the row is gone, every id stays 0 and every string empty, so no branch below
				// matches and the result is InvalidRequest.
				Cursor cursor = db.rawQuery("SELECT * FROM unsentchats WHERE unsentchatid = " + unsentChatId);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					recipientUserId = cursor.getInt(cursor.getColumnIndex("withuserid"));
					groupId = cursor.getInt(cursor.getColumnIndex("withgroupid"));
					announcementId = cursor.getInt(cursor.getColumnIndex("withannouncementid"));
					eventId = cursor.getInt(cursor.getColumnIndex("withemergencyeventid"));
					calendarEventId = cursor.getInt(cursor.getColumnIndex("withcalendareventid"));
					text = cursor.getString(cursor.getColumnIndex("unsentmessage"));
					imageFileName = cursor.getString(cursor.getColumnIndex("unsent_image_filename"));
					audioFileName = cursor.getString(cursor.getColumnIndex("unsent_sound_filename"));
					stickerJson = cursor.getString(cursor.getColumnIndex("unsent_sticker_json"));
				}
				cursor.close();
				db.markTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			String destinationPrefix = "", phpFile = "";
			File photoFile = null;
			sendType = ChatMessage.MessageType.Unsupported;
			
			// Recipient columns are checked in the order user, group, announcement, event,
			// calendar event; the first positive one wins. Within each, content is tried as text,
			// image, audio, then sticker where that type has a branch.
			if (recipientUserId > 0) {
				destinationPrefix = "touserid=" + recipientUserId;
				conversationSql = "INSERT OR REPLACE INTO conversations (withuserid, lastchatid) VALUES (" + recipientUserId + ", %chatid%)";
				
				if (text.length() > 0) {
					phpFile = "chat/send-chat.php";
					sendType = ChatMessage.MessageType.Text;
					// The local copy is written with isincoming 0 and read 1, dated at send time.
					chatSql = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, isincoming, type, message, date, read) VALUES (%chatid%, " + recipientUserId + ", 0, '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(text) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
				} else if (imageFileName.length() > 0) {
					phpFile = "chat/send-photo.php";
					photoFile = new File(AppUtils.singleChatPhotoFolder + imageFileName);
					sendType = ChatMessage.MessageType.Image;
					chatSql = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, isincoming, type, message, date, read) VALUES (%chatid%, " + recipientUserId + ", 0, '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(imageFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
				} else if (audioFileName.length() > 0) {
					phpFile = "chat/send-audio.php";
					photoFile = new File(AppUtils.singleChatSoundFolder + audioFileName);
					sendType = ChatMessage.MessageType.Audio;
					chatSql = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, isincoming, type, message, date, read) VALUES (%chatid%, " + recipientUserId + ", 0, '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(audioFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
				} else if (stickerJson.length() > 0) {
					phpFile = "chat/send-sticker.php";
					sendType = ChatMessage.MessageType.Sticker;
					chatSql = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, isincoming, type, message, date, read) VALUES (%chatid%, " + recipientUserId + ", 0, '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(stickerJson) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
				}
			} else if (groupId > 0) {
				//group chats are not sent from here
			} else if (announcementId > 0) {
				destinationPrefix = "toannouncementid=" + announcementId;
				// Only one-to-one chats keep a conversations entry, so onSendResult skips this for
				// the other types.
				conversationSql = "";
				
				if (text.length() > 0) {
					phpFile = "announcement/send-announcement-chat.php";
					sendType = ChatMessage.MessageType.Text;
					chatSql = "INSERT OR REPLACE INTO announcement_chats (announcement_chatid, announcementid, fromuserid, type, message, date, read) VALUES (%chatid%, " + announcementId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(text) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
				} else if (imageFileName.length() > 0) {
					phpFile = "announcement/send-announcement-photo.php";
					photoFile = new File(AppUtils.announcementPhotoFolder + imageFileName);
					sendType = ChatMessage.MessageType.Image;
					chatSql = "INSERT OR REPLACE INTO announcement_chats (announcement_chatid, announcementid, fromuserid, type, message, date, read) VALUES (%chatid%, " + announcementId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(imageFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
				} else if (audioFileName.length() > 0) {
					phpFile = "announcement/send-announcement-audio.php";
					photoFile = new File(AppUtils.announcementSoundFolder + audioFileName);
					sendType = ChatMessage.MessageType.Audio;
					chatSql = "INSERT OR REPLACE INTO announcement_chats (announcement_chatid, announcementid, fromuserid, type, message, date, read) VALUES (%chatid%, " + announcementId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(audioFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
				}
			} else if (eventId > 0) {
				destinationPrefix = "toeventid=" + eventId;
				conversationSql = "";
				// The labelled block stops at the first non-empty content, like an else-if chain.
				message: {
					if (text.length() > 0) {
						phpFile = "emergency/send-emergency-chat.php";
						sendType = ChatMessage.MessageType.Text;
						chatSql = "INSERT OR REPLACE INTO emergency_chats (emergency_chatid, eventid, fromuserid, type, message, date, read) VALUES (%chatid%, " + eventId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(text) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
						break message;
					}
					if (imageFileName.length() > 0) {
						phpFile = "emergency/send-emergency-chat-photo.php";
						photoFile = new File(AppUtils.emergencyPhotoFolder + imageFileName);
						sendType = ChatMessage.MessageType.Image;
						chatSql = "INSERT OR REPLACE INTO emergency_chats (emergency_chatid, eventid, fromuserid, type, message, date, read) VALUES (%chatid%, " + eventId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(imageFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
						break message;
					}
					if (audioFileName.length() > 0) {
						phpFile = "emergency/send-emergency-chat-audio.php";
						photoFile = new File(AppUtils.emergencySoundFolder + audioFileName);
						sendType = ChatMessage.MessageType.Audio;
						chatSql = "INSERT OR REPLACE INTO emergency_chats (emergency_chatid, eventid, fromuserid, type, message, date, read) VALUES (%chatid%, " + eventId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(audioFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
					}
				}
			} else if (calendarEventId > 0) {
				destinationPrefix = "tocalendareventid=" + calendarEventId;
				conversationSql = "";
				message: {
					if (text.length() > 0) {
						phpFile = "calendarevent/send-chat.php";
						sendType = ChatMessage.MessageType.Text;
						chatSql = "INSERT OR REPLACE INTO calendarevent_chats (calendarevent_chatid, calendareventid, fromuserid, type, message, date, read) VALUES (%chatid%, " + calendarEventId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(text) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
						break message;
					}
					if (imageFileName.length() > 0) {
						phpFile = "calendarevent/send-photo.php";
						photoFile  = new File(AppUtils.calendarPhotoFolder + imageFileName);
						sendType = ChatMessage.MessageType.Image;
						chatSql = "INSERT OR REPLACE INTO calendarevent_chats (calendarevent_chatid, calendareventid, fromuserid, type, message, date, read) VALUES (%chatid%, " + calendarEventId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(imageFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
						break message;
					}
					if (audioFileName.length() > 0) {
						photoFile = new File(AppUtils.calendarSoundFolder + audioFileName);
						phpFile = "calendarevent/send-audio.php";
						sendType = ChatMessage.MessageType.Audio;
						chatSql = "INSERT OR REPLACE INTO calendarevent_chats (calendarevent_chatid, calendareventid, fromuserid, type, message, date, read) VALUES (%chatid%, " + calendarEventId + ", " + AppSettings.userId + ", '" + sendType.toString().toLowerCase() + "', '" + BaseDatabase.escapeQuotes(audioFileName) + "', '" + AppUtils.getCurrentDateTime() + "', 1)";
					}
				}
			}
			
			SendResult result;
			
			// Sticker reaches the switch only for user chats, the one branch that sets it.
			if ((phpFile.length() > 0) && (sendType != ChatMessage.MessageType.Unsupported)) {
				SyncApi.ApiResponse response;
				
				switch (sendType) {
				case Text:
					// Only the message is URL-encoded; destinationPrefix adds the target, e.g.
					// touserid=5.
					String sendQuery = "sessionid=" + AppSettings.sessionId + "&fromuserid=" + AppSettings.userId + "&message=" + AppUtils.urlEncode(text) + "&" + destinationPrefix;
					response = SyncApi.requestSync(activity, phpFile, sendQuery);
					
					if (!response.isSuccess()) {
						if (response.matchesStatus("-99")) {
							result = SendResult.NoInternet;
						} else {
							result = SendResult.InvalidRequest;
						}
					} else {
						newChatId = AppUtils.parseIntOrZero(response.message);
						result = SendResult.OK;
					}
					
					break;
				case Image:
					if (photoFile.exists()) {
						LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
						urlParams.put("fromuserid", "" + AppSettings.userId);
						urlParams.put("sessionid", AppSettings.sessionId);
						
						// destinationPrefix holds one key=value pair, e.g. toeventid=9, split back
						// into a form field so the multipart post carries the same target as the
						// plain requests.
						String[] pairs = destinationPrefix.split("&");
						if (pairs.length > 0) {
							for (int i=0; i<pairs.length; i++) {
								String[] params = pairs[i].split("=");
								if (params.length == 2) {
									urlParams.put(params[0], params[1]);
								}
							}
						}
						
						ArrayList<NetworkHelper.FilePart> fileParts = new ArrayList<NetworkHelper.FilePart>();
						// photoFile holds the upload file for both images and audio; here it goes
						// as part "file" typed image/jpeg.
						fileParts.add(new NetworkHelper.FilePart(photoFile, "file", "image/jpeg"));
						
						response = SyncApi.postRequest(activity, phpFile, urlParams, fileParts);
						if (response.isSuccess()) {
							newChatId = AppUtils.parseIntOrZero(response.message);
							result = SendResult.OK;
						} else {
							if (response.matchesStatus("-99")) {
								result = SendResult.NoInternet;
							} else {
								if (response.hasStatus(-2)) {
									result = SendResult.ErrorInvalidFile;
								} else if (response.hasStatus(-3)) {
									result = SendResult.ErrorNoFile;
								} else {
									result = SendResult.InvalidRequest;
								}
							}
						}
					} else {
						AppUtils.logDebug("photo not found");
						// A missing local file fails without any network call.
						result = SendResult.ErrorNoFile;
					}
					break;
				case Audio:
					if (photoFile.exists()) {
						LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
						urlParams.put("fromuserid", "" + AppSettings.userId);
						urlParams.put("sessionid", AppSettings.sessionId);
						
						String[] pairs = destinationPrefix.split("&");
						if (pairs.length > 0) {
							for (int i=0; i<pairs.length; i++) {
								String[] params = pairs[i].split("=");
								if (params.length == 2) {
									urlParams.put(params[0], params[1]);
								}
							}
						}
						
						ArrayList<NetworkHelper.FilePart> fileParts = new ArrayList<NetworkHelper.FilePart>();
						// Same multipart path as images, with audio/mp3 as the part type.
						fileParts.add(new NetworkHelper.FilePart(photoFile, "file", "audio/mp3"));
						response = SyncApi.postRequest(activity, phpFile, urlParams, fileParts);
						if (response.isSuccess()) {
							newChatId = AppUtils.parseIntOrZero(response.message);
							result = SendResult.OK;
						} else {
							if (response.matchesStatus("-99")) {
								result = SendResult.NoInternet;
							} else {
								if (response.hasStatus(-2)) {
									result = SendResult.ErrorInvalidFile;
								} else if (response.hasStatus(-3)) {
									result = SendResult.ErrorNoFile;
								} else {
									result = SendResult.InvalidRequest;
								}
							}
						}
					} else {
						AppUtils.logDebug("sound not found");
						result = SendResult.ErrorNoFile;
					}
					break;
				case Sticker:
					String stickerQuery = "sessionid=" + AppSettings.sessionId + "&fromuserid=" + AppSettings.userId + "&stickerjson=" + AppUtils.urlEncode(stickerJson) + "&" + destinationPrefix;
					response = SyncApi.requestSync(activity, phpFile, stickerQuery);
					
					if (response.isSuccess()) {
						newChatId = AppUtils.parseIntOrZero(response.message);
						result = SendResult.OK;
					} else {						
						if (response.matchesStatus("-99")) {
							result = SendResult.NoInternet;
						} else {
							result = SendResult.InvalidRequest;
						}
					}
					
					break;
				default:
					result = SendResult.InvalidRequest;
					break;
				}
			} else {
				AppUtils.logDebug("no phpfile endpoint / unsupported chat type");
				result = SendResult.InvalidRequest;
			}
			
			// Every branch above ends here with a result.
			onSendResult(result);
		}
	}
	
	/**
	 * silently becomes fromChatScreen; each call starts its own new thread.
	 */
	public void startSending(int unsentChatId, boolean silently) {
		UnsentChatSender sender = new UnsentChatSender(activity, unsentChatId, silently);
		Thread t =  new Thread(sender);
		t.start();
	}
	
	/**
	 * Sets read = 1 on every unread row of this thread in one statement.
	 */
	public void markAsRead() {
		AppDatabase.getInstance(activity).executeAtomically("UPDATE " + tableName + " SET read = 1 WHERE " + idColumn + " = " + targetId + " AND " + "read" + " = 0");
	}
	
	/**
	 * Stops any recording and drops activity, so deleteChat's pending callback returns early.
	 * Senders already started keep their own activity reference.
	 */
	public void release() {
		if (recorder != null) {
			recorder.stop();
			recorder = null;
		}
		
		activity = null;
	}
	

}
