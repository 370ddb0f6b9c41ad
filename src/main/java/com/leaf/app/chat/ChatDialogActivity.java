/*
 * Shows a pop-up for the sender of the newest unread incoming voice message, or finishes at once
 * when no such sender is found. A single-chat ChatThread for that user draws messages into the
 * dialog's scroll and list views; reloadData has it load older chats and mark them read. Holding
 * the record button asks for microphone permission, then records and sends the clip when recording
 * ends; releasing stops it. Closing the dialog in any way finishes the activity.
 */
package com.leaf.app.chat;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.address.AppDatabase;
import app.model.UserProfile;
import app.util.AppUtils;

import com.leaf.appsdk.R;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.common.view.MyScrollView;

/**
 * Voice-message pop-up, opened when a voice message arrives while no chat is in front. Shows the
 * latest messages of the user who sent the newest unread voice message (unread voice messages
 * play by themselves), lets the user hold a button to record a voice reply, or open the chat.
 */
public class ChatDialogActivity extends BaseChatActivity {
	/** The pop-up; ChatThread shows its sending indicator while a voice reply goes out. */
	public Dialog dialog;
	public int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the other party of the highest-chatid incoming, unread, undeleted audio chat; the
		// next check treats zero or below as no such message.
		userId = AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString(
				"SELECT single_withuserid FROM chats WHERE NOT deleted = 1 AND isincoming = 1 AND type = 'audio' AND read = 0 ORDER BY chatid DESC LIMIT 1"));
		if (userId <= 0) { finish(); return; }
		controller = new ChatThread(this, ChatThread.ChatType.Single, userId);

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.chat_dialog);
		// A tap outside dismisses, and the dismiss listener then finishes the activity, so the
		// screen lives only as long as the dialog.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface d) { finish(); }
		});
		messageScroll = (MyScrollView) dialog.findViewById(R.id.messageScroll);
		// Both inherited list fields point at the list inside the dialog rather than the
		// activity's own layout.
		chatList = messageList = (LinearLayout) dialog.findViewById(R.id.messageList);

		UserProfile user = AppDatabase.getUserRecord(activity, userId);
		((TextView) dialog.findViewById(R.id.chatDialogTitle)).setText(user != null ? user.name : getString(StringRes.defaultSenderName));

		dialog.findViewById(R.id.chatRecordButton).setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					__requestPermission(Manifest.permission.RECORD_AUDIO, new Runnable() {
						@Override public void run() {
							// The done callback is set before recording starts, so the clip is
							// sent as soon as recording ends.
							controller.setOnRecordingDone(new Runnable() {
								@Override public void run() { controller.sendRecordedSoundNow(); }
							});
							controller.startRecording();
						}
					}, StringRes.recordAudioRationale, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Guards a release when no recording started, for example when the permission
					// step never ran the recording runnable.
					if (controller.recording) controller.stopRecording();
				}
				// Consuming the down event is what lets the later up and cancel events reach this
				// listener.
				return true;
			}
		});
		dialog.findViewById(R.id.chatOpenButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(activity, ChatActivity.class);
				intent.putExtra("userid", userId);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { dialog.dismiss(); }
		});
		dialog.show();
		scheduleReload();
	}

	@Override
	public void reloadData() {
		// Null when onCreate finished early because no sender was found.
		if (controller == null) return;
		controller.loadOldChats();
		controller.markAsRead();
	}

	@Override
	public void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			// The listener is cleared first so dismissing here does not call finish on an activity
			// already being destroyed.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
