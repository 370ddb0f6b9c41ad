package com.leaf.app.chat;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.appsdk.R;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the chat screens (one-to-one chat, item comments, emergency event chat). Holds the
 * message list that its ChatThread (controller) fills: rows are tagged with the chat id, or "u"
 * plus the unsent id, date rows with -1. Wires the input bar: send text, photo from camera or
 * gallery, stickers and hold-to-record voice messages.
 */
public abstract class BaseChatActivity extends BaseActivity {
	/** Menu item of a message row's context menu. */
	private static final int MENU_COPY = 1, MENU_DELETE = 2;
	/** A list closer than this to its end counts as "at the bottom". */
	private static final int BOTTOM_SLACK_DP = 80;

	public ChatThread controller;
	/** The rows; chatList and messageList are the same container. */
	public LinearLayout chatList, messageList;
	public MyScrollView messageScroll;
	/** Date of the oldest and of the newest rows shown (as formatDateFromDateTime gives it). */
	public String firstDateTag, currentDateTag;
	/** Oldest and newest chat id shown, -1 before the first load. */
	public int oldestChatId = -1, newestChatId = -1;
	/** Top row before older messages were prepended; the list scrolls back to it. */
	public View lastView;
	/** True while older messages exist above the list; reaching the top loads them. */
	public boolean hasOlderMessages = false;

	private final Map<Integer, ChatMessage> messages = new LinkedHashMap<>();
	private final Map<Integer, ChatMessage> pendingMessages = new LinkedHashMap<>();
	private String contextMenuTag;

	/** Messages shown, by chat id. */
	public Map<Integer, ChatMessage> messageMap() { return messages; }
	public Map<Integer, ChatMessage> getMessageMap() { return messages; }
	/** Messages not yet on the server, by unsent id. */
	public Map<Integer, ChatMessage> pendingMessageMap() { return pendingMessages; }

	/** Finds the list views of the content view; call after setContentView. */
	public void initViews() {
		messageScroll = (MyScrollView) findViewById(R.id.messageScroll);
		chatList = messageList = (LinearLayout) findViewById(R.id.messageList);
		messageScroll.setScrollChangeListener(new MyScrollView.ScrollChangeListener() {
			@Override public void onScrollChanged(int x, int y) {
				if (y <= 0 && hasOlderMessages && controller != null) {
					hasOlderMessages = false;
					controller.loadOldChats();
				}
				if (isNearBottom()) hideNewMessageBanner();
			}
		});
	}

	/** Connects the input bar to the controller. */
	public void initListeners() {
		final EditText input = (EditText) findViewById(ViewIds.q6);
		findViewById(ViewIds.Aa).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String text = input.getText().toString().trim();
				if (text.length() == 0 || controller == null) return;
				input.setText("");
				controller.sendText(text);
			}
		});
		View camera = findViewById(R.id.chatCameraButton);
		if (camera != null) camera.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { controller.takePhoto(); }
		});
		View gallery = findViewById(R.id.chatGalleryButton);
		if (gallery != null) gallery.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { controller.pickPhoto(); }
		});
		View sticker = findViewById(R.id.chatStickerButton);
		if (sticker != null) sticker.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { controller.showOptionsDialog(); }
		});
		View record = findViewById(R.id.chatRecordButton);
		if (record != null) record.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					__requestPermission(Manifest.permission.RECORD_AUDIO, new Runnable() {
						@Override public void run() {
							controller.setOnRecordingDone(new Runnable() {
								@Override public void run() { controller.sendRecordedSound(); }
							});
							controller.startRecording();
						}
					}, StringRes.recordAudioRationale, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (controller.recording) controller.stopRecording();
				}
				return true;
			}
		});
	}

	/** Re-fits the list after the bars around it changed (tab switch, keyboard): the newest message stays in view. */
	public void adjustBottomMargins() {
		if (messageScroll == null) return;
		messageScroll.post(new Runnable() {
			@Override public void run() { if (!finished) scrollToBottomIfNeeded(); }
		});
	}

	/** While the screen is in front, the messages shown count as read. */
	public void refreshIfActive() {
		if (!windowActive || controller == null) return;
		if (controller.autoMarkRead) controller.markAsRead();
	}

	/** Row whose tag is tag (chat id, or "u" plus unsent id), or null. */
	public View findChildByTag(String tag) {
		int index = indexOfChildByTag(tag);
		return index < 0 ? null : chatList.getChildAt(index);
	}

	public int indexOfChildByTag(String tag) {
		for (int i = 0; i < chatList.getChildCount(); i++) {
			Object t = chatList.getChildAt(i).getTag();
			if (t != null && t.toString().equals(tag)) return i;
		}
		return -1;
	}

	/** Removes the date row showing dateText, so that date gets one header only. */
	public void removeTempMessage(String dateText) {
		if (dateText == null) return;
		for (int i = chatList.getChildCount() - 1; i >= 0; i--) {
			View row = chatList.getChildAt(i);
			if (row.getTag() == null || !row.getTag().toString().equals("-1")) continue;
			TextView label = (TextView) row.findViewById(ViewIds.timeLabel);
			if (label != null && dateText.equals(label.getText().toString())) chatList.removeViewAt(i);
		}
	}

	/** Before a new message is appended: a date row for today when the newest row is from another day. */
	public void addDateSeparator() {
		String today = AppUtils.formatDateFromDateTime(this, AppUtils.getCurrentDateTime());
		if (today.equals(currentDateTag)) return;
		chatList.addView(ChatMessage.inflateTextRow(this, chatList, today));
		currentDateTag = today;
		if (firstDateTag == null) firstDateTag = today;
	}

	private boolean isNearBottom() {
		View content = messageScroll.getChildAt(0);
		if (content == null) return true;
		return messageScroll.getScrollY() + messageScroll.getHeight() >= content.getBottom() - UiHelper.dpToPx(this, BOTTOM_SLACK_DP);
	}

	private void hideNewMessageBanner() {
		View banner = findViewById(ViewIds.newMessageBanner);
		if (banner != null) banner.setVisibility(View.GONE);
	}

	/**
	 * Scrolls to the newest message when the list was already at (or near) the bottom and returns
	 * true; returns false when the user is reading further up.
	 */
	public boolean scrollToBottomIfNeeded() {
		if (messageScroll == null || !isNearBottom()) return false;
		messageScroll.post(new Runnable() {
			@Override public void run() { messageScroll.scrollToBottom(); }
		});
		hideNewMessageBanner();
		return true;
	}

	/** Where the camera writes the photo before it is sent. */
	public File getTempPhotoFile() {
		return new File(controller.photoFolder + ".temp.jpg");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || controller == null) return;
		File source = getTempPhotoFile();
		if (requestCode == REQUEST_GALLERY_PHOTO) copyActivityResultGalleryContentToTempFile(data, source);
		else if (requestCode != REQUEST_CAMERA_PHOTO) return;
		if (!source.exists()) {
			AppUtils.showToastFromResource(activity, StringRes.could_not_copy_selected_image_to_temp_folder);
			return;
		}
		File photo = controller.newPhotoFile();
		// photos go out at about 1024 px on the short side
		if (UiHelper.compressImageToFile(source, photo, 1024)) controller.sendImageFile(photo);
		source.delete();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		contextMenuTag = v.getTag() == null ? null : v.getTag().toString();
		if (contextMenuTag == null) return;
		ChatMessage message = messageFor(contextMenuTag);
		if (message != null && message.type == ChatMessage.MessageType.Text) menu.add(0, MENU_COPY, 0, R.string.copy);
		if (controller != null && controller.chatType == ChatThread.ChatType.Single && messages.containsKey(AppUtils.parseIntOrZero(contextMenuTag)))
			menu.add(0, MENU_DELETE, 0, R.string.delete);
	}

	private ChatMessage messageFor(String tag) {
		if (tag.startsWith("u")) return pendingMessages.get(AppUtils.parseIntOrZero(tag.substring(1)));
		return messages.get(AppUtils.parseIntOrZero(tag));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (contextMenuTag == null) return super.onContextItemSelected(item);
		if (item.getItemId() == MENU_COPY) {
			ChatMessage message = messageFor(contextMenuTag);
			if (message != null) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("chat", message.content));
			}
			return true;
		}
		if (item.getItemId() == MENU_DELETE) {
			controller.deleteChat(AppUtils.parseIntOrZero(contextMenuTag));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDestroy() {
		if (controller != null) controller.release();
		super.onDestroy();
	}
}
