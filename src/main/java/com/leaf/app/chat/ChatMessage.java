/*
 * Models one chat entry and builds its Android row view. The constructors map a type string to
 * MessageType. buildView then picks a layout by direction and type, binds the text, image, audio,
 * sticker or call content, and wires delete and resend buttons for unsent rows. When a media file
 * is not yet on disk, an inner AsyncTask downloads it. The task finds the row in the activity's
 * messageList by its tag and binds the result through the same bindImage, bindSticker, bindGif and
 * bindAudio methods that buildView uses for local files. Static helpers inflate info, error and
 * empty rows, and tag them with negative numbers.
 */
package com.leaf.app.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.net.AudioPlayer;
import app.net.ContactDialogs;
import app.util.AppUtils;
import app.util.NetworkHelper;
import app.util.UiHelper;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.GifMovieView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable view model; all fields are public and are read by the inner download tasks through
 * ChatMessage.this.
 */
public class ChatMessage {

	public int messageId;
	public String content;
	public String fileName;
	public String time;
	/**
	 * Picks the row side in buildView. Sending or failed state is only shown on rows where this is
	 * false.
	 */
	public boolean outgoing;
	/**
	 * Read by bindAudio: audio that is not yet played can be queued for automatic playback.
	 */
	public boolean played;
	public MessageType type;
	
	/**
	 * When false, the sender label shows the name but does not react to clicks.
	 */
	public boolean clickable = true;
	
	/**
	 * failed and sending describe an unsent message. markSending, markFailed and clearStatus each
	 * leave at most one of them true.
	 */
	public boolean failed = false;
	public boolean sending = false;
	
	public String senderName;
	public int senderId;

	/**
	 * Message without a sender; senderName stays null, so buildView shows no sender label.
	 */
	public ChatMessage(int messageId, String mtype, String content, String time, boolean outgoing, boolean played)
	{
		initialize(messageId, mtype, content, time, outgoing, played);
	}
	
	/**
	 * Sender fields are set before initialize. initialize does not touch them, so the order only
	 * matters for readability.
	 */
	public ChatMessage(int messageId, String mtype, String content, String time, boolean outgoing, boolean played, String senderName, int senderId)
	{
		this.senderName = senderName;
		this.senderId = senderId;

		initialize(messageId, mtype, content, time, outgoing, played);
	}
	
	/**
	 * Static forwarders to the final measure methods, so the inner tasks can size their decode
	 * through ChatMessage.this.
	 */
	public static int getImageSize(ChatMessage message, Activity activity)
	{
		return message.measureImageSize(activity);
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
	 * With base "/data/photos", a file "/data/photos/../x" becomes "/data/x" and is rejected. An
	 * IOException while resolving is treated as outside.
	 */
	private static boolean isWithinFolder(String baseFolder, File file)
	{
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling folder from passing. For example,
			// "/data/photos2/a" does not start with "/data/photos/". The folder itself also fails,
			// because it lacks the separator.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static int getImageScale(ChatMessage message)
	{
		return message.measureImageScale();
	}

	public static int getStickerSize(ChatMessage message, Activity activity)
	{
		return message.measureStickerSize(activity);
	}

	public static int getStickerScale(ChatMessage message)
	{
		return message.measureStickerScale();
	}

	/**
	 * Tag -1 marks this as a non-message row. The download tasks' findRow compares tags against a
	 * message id as text, so this row only matches a message whose id is -1.
	 */
	public static View inflateTextRow(Activity context, ViewGroup parent, String messageText)
	{
		View textRow = LayoutInflater.from(context.getBaseContext()).inflate(ViewResIds.infoRow, parent, false);
		
		textRow.setTag(-1);
		
		TextView textLabel = (TextView) textRow.findViewById(ViewIds.timeLabel);
		textLabel.setText(messageText);
		
		return textRow;
	}

	/**
	 * Reuses the info row layout but swaps the time label for the framed info label. No tag is set
	 * here; inflateErrorRow adds one.
	 */
	public static View inflateLabelRow(Activity context, ViewGroup parent, String messageText)
	{
		View textRow = LayoutInflater.from(context.getBaseContext()).inflate(ViewResIds.infoRow, parent, false);
		
		textRow.findViewById(ViewIds.timeLabel).setVisibility(View.GONE);
		textRow.findViewById(ViewIds.infoLabel).setVisibility(View.VISIBLE);
		textRow.findViewById(ViewIds.infoFrame).setVisibility(View.VISIBLE);
		
		TextView textLabel = (TextView) textRow.findViewById(ViewIds.infoLabel);
		textLabel.setText(messageText);
		
		return textRow;
	}
	
	/**
	 * Tagged -3 so it can be told apart from the plain info row (-1) and the empty row (-2).
	 */
	public static View inflateErrorRow(Activity context, ViewGroup parent)
	{
		View errorRow = inflateLabelRow(context, parent, context.getString(StringRes.errorRowText));
		
		errorRow.setTag(-3);
		
		return errorRow;
	}
	
	public static View inflateEmptyRow(Activity context, ViewGroup parent)
	{
		// The emptyLabel layout's root must be a TextView, or this cast throws.
		View emptyRow = (TextView) LayoutInflater.from(context.getBaseContext()).inflate(ViewResIds.emptyLabel, parent, false);
		
		((TextView)emptyRow).setText(StringRes.noMessages);
		emptyRow.setBackgroundColor(Color.TRANSPARENT);
		
		emptyRow.setTag(-2);
		
		return emptyRow;
	}
	
	public void disableNameClick()
	{
		clickable = false;
	}
	
	/**
	 * Bounds an image row to 170dp, used for both width and height when decoding and binding.
	 */
	public final int measureImageSize(Activity activity)
	{
		return UiHelper.dpToPx(activity, 170);
	}
	
	/**
	 * Passed as the scale to the sampled decoder and as MyImageView.sampleSize. It is 2 when
	 * isHoneycombOrLater is true, else 4.
	 */
	public final int measureImageScale()
	{
		return AppUtils.isHoneycombOrLater() ? 2 : 4; 
	}
	
	/**
	 * Stickers are bounded in sp rather than dp, so their size follows the user's font scale:
	 * 140sp for both sides.
	 */
	public final int measureStickerSize(Activity activity)
	{
		return UiHelper.spToPx(activity, 140);
	}
	
	/**
	 * Sticker counterpart of measureImageScale: 0 when isHoneycombOrLater is true, else 2.
	 */
	public final int measureStickerScale()
	{
		return AppUtils.isHoneycombOrLater() ? 0 : 2; 
	}
	
	/**
	 * Also callable after construction to reuse the object. Note that it resets fileName to the
	 * new content.
	 */
	public void initialize(int messageId, String mtype, String content, String time, boolean outgoing, boolean played)
	{
		this.messageId = messageId;
		this.content = content;
		// For image and audio messages the content is the file name, which is later appended to
		// photoFolder or soundFolder. For stickers it is JSON, and for calls it holds a "duration"
		// field.
		this.fileName = content;
		this.time = time;
		this.outgoing = outgoing;
		this.played = played;
		
		// Matching is exact and case-sensitive. Null, empty or "text" gives Text, and any unknown
		// string such as "Image" or "video" gives Unsupported.
		if (mtype == null || mtype.length() == 0 || mtype.equals("text"))
		{
			type = MessageType.Text;
		}
		else if (mtype.equals("image"))
		{
			type = MessageType.Image;
		}
		else if (mtype.equals("audio"))
		{
			type = MessageType.Audio;
		}
		else if (mtype.equals("call"))
		{
			type = MessageType.Call;
		}
		else if (mtype.equals("missedcall"))
		{
			type = MessageType.MissedCall;
		}
		else if (mtype.equals("sticker"))
		{
			type = MessageType.Sticker;
		}
		else
		{
			type = MessageType.Unsupported;
		}
	}
	
	/**
	 * Tapping opens the full photo from the same file. The bitmap is shown at once, and
	 * setFileSource also gives the view the path and the size bound for any later reload.
	 */
	public void bindImage(final BaseChatActivity context, final View messageRow, final File thumbFile, Bitmap bitmap)
	{
		messageRow.findViewById(ViewIds.messageImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.viewPhoto(context, "", thumbFile);
			}
		});
		
		int size = measureImageSize(context);
		int scale = measureImageScale();
		
		MyImageView imageView = (MyImageView)messageRow.findViewById(ViewIds.messageImage);
		imageView.setImageBitmap(bitmap);
		imageView.attachToScroll(context.messageScroll);
		imageView.sampleSize = scale;
		imageView.setFileSource(thumbFile.getAbsolutePath(), 0, size, size, false);
	}
	
	public void setMessageId(int messageId)
	{
		this.messageId = messageId;
	}
	
	/**
	 * The three status methods set failed and sending as a pair, so a row never reaches buildView
	 * marked as both through them.
	 */
	public void markSending()
	{
		sending = true;
		failed = false;
	}
	
	public void markFailed()
	{
		failed = true;
		sending = false;
	}
	
	public void clearStatus()
	{
		failed = false;
		sending = false;
	}
	
	/**
	 * The position argument is used as a key into getMessageMap. Both callers in this class pass
	 * the message id.
	 */
	public void bindAudio(final BaseChatActivity context, final View messageRow, final File file, int position)
	{
		messageRow.findViewById(ViewIds.audioButton).setOnClickListener(new AudioPlayClickListener(this, messageRow, context, file));
		// The stop button cancels AudioPlayer playback for this same file and hides itself. The
		// play button's listener is what shows it.
		messageRow.findViewById(ViewIds.audioStopButton).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				messageRow.findViewById(ViewIds.audioStopButton).setVisibility(View.GONE);
				AudioPlayer.cancel(file);
				
			}
		});
		
		TextView durationView = (TextView)messageRow.findViewById(ViewIds.durationLabel);
		// The duration label is filled by ChatThread from the file, so it needs a file that is
		// already on disk; both callers only get here once it exists.
		ChatThread.loadAudioDuration(context, durationView, file);
		
		// Automatic playback applies only to single chats with the chatVoicePopup setting at 1,
		// and only to unplayed audio where outgoing is true.
		if (context.controller.chatType == ChatThread.ChatType.Single && AppSettings.chatVoicePopup == 1)
		{
			ChatMessage message = context.getMessageMap().get(position);
			if (message != null && message.outgoing && !message.played && message.type == MessageType.Audio)
			{
				// The three runnables show the stop button, hide it, and toast a playback-failed
				// message. AudioPlayer decides when each one runs.
				AudioPlayer.enqueue(new AudioPlayer.AudioItem(file, context.controller.chatType, false, 
						new Runnable() {
							public void run() {
								messageRow.findViewById(ViewIds.audioStopButton).setVisibility(View.VISIBLE);
							}
						}, 
						new Runnable() {
							public void run() {
								messageRow.findViewById(ViewIds.audioStopButton).setVisibility(View.GONE);
							}
						},
						new Runnable() {
							public void run() {
								AppUtils.showToastFromResource(context, StringRes.audioPlaybackFailed);
							}
						}));
			}
		}
	}
	
	/**
	 * The static image view is made INVISIBLE rather than GONE, so it keeps its place in the
	 * layout while the GIF view is shown instead.
	 */
	public void bindGif(final BaseChatActivity context, final View messageRow, final File file)
	{
		messageRow.findViewById(ViewIds.messageImage).setVisibility(View.INVISIBLE);
		
		GifMovieView gifView = (GifMovieView)messageRow.findViewById(ViewIds.gifView);
		gifView.setVisibility(View.VISIBLE);
		gifView.loadFile(context, file, null);
		
		gifView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GifMovieView gifView = (GifMovieView)v;
				// Each tap flips the paused state of the GIF that was tapped.
				gifView.setPaused(!gifView.isPaused());
			}
		});
	}
	
	/**
	 * Same steps as bindImage, but with sticker size and scale, and without a tap-to-view
	 * listener.
	 */
	public void bindSticker(final BaseChatActivity context, final View messageRow, final File file, Bitmap bitmap)
	{
		int size = measureStickerSize(context);
		int scale = measureStickerScale();
		
		MyImageView imageView = (MyImageView)messageRow.findViewById(ViewIds.messageImage);
		imageView.setImageBitmap(bitmap);
		imageView.attachToScroll(context.messageScroll);
		imageView.sampleSize = scale;
		imageView.setFileSource(file.getAbsolutePath(), 0, size, size, false);
	}

	/**
	 * Inflates the row for this message and fills it by type. It may start a download task 100 ms
	 * later and registers the context menu where allowed. The caller must add the returned row to
	 * screen.messageList for the tasks to find it.
	 */
	public View buildView(final BaseChatActivity context, final ViewGroup parent)
	{
		MessageType type = this.type;
		
		int rowResId = 0;
		
		// outgoing is set for the other party's messages (ChatThread.buildChat); the user's own
		// take the outgoing rows, on the right.
		if (!outgoing)
		{
			// Any type without its own layout, including Unsupported, falls back to the text row
			// of its side.
			if (type == MessageType.Text)
				rowResId = ViewResIds.outgoingTextRow;
			else if (type == MessageType.Image)
				rowResId = ViewResIds.outgoingImageRow;
			else if (type == MessageType.Audio)
				rowResId = ViewResIds.outgoingAudioRow;
			else if (type == MessageType.Sticker)
				rowResId = ViewResIds.outgoingStickerRow;
			else if (type == MessageType.Call || type == MessageType.MissedCall)
				rowResId = ViewResIds.outgoingCallRow;
			else
				rowResId = ViewResIds.outgoingTextRow;
		}
		else
		{
			if (type == MessageType.Text)
				rowResId = ViewResIds.incomingTextRow;
			else if (type == MessageType.Image)
				rowResId = ViewResIds.incomingImageRow;
			else if (type == MessageType.Audio)
				rowResId = ViewResIds.incomingAudioRow;
			else if (type == MessageType.Sticker)
				rowResId = ViewResIds.incomingStickerRow;
			else if (type == MessageType.Call || type == MessageType.MissedCall)
				rowResId = ViewResIds.incomingCallRow;
			else
				rowResId = ViewResIds.incomingTextRow;
		}
		
		// Inflated without attaching. Adding the row to parent is the caller's job.
		final View messageRow = LayoutInflater.from(context.getBaseContext()).inflate(rowResId, parent, false);
		// Unsent rows get a "u" prefix so that they are not matched by the download tasks
		messageRow.setTag(!outgoing && (failed || sending) 
				? ("u" + String.valueOf(messageId))
				: messageId);

		// When a sender is known, the label is shown. The text branch below also puts the name
		// inside the message text.
		if (senderName != null)
		{
			((TextView)messageRow.findViewById(ViewIds.senderLabel)).setText(senderName);
			messageRow.findViewById(ViewIds.senderLabel).setVisibility(View.VISIBLE);
			
			if (clickable)
			{
				messageRow.findViewById(ViewIds.senderLabel).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						ContactDialogs.showUserActionsSimple(context, senderId, false);
					}
				});
			}
		}
		
		if (type == MessageType.Text)
		{
			if (senderName == null)
			{
				((TextView)messageRow.findViewById(ViewIds.messageText)).setText(content);
			}
			else
			{
				// The name and content share one string, and only the name's characters are
				// coloured white. With "Ann" and "hi", the span covers indices 0 to 3 of
				// "Ann\nhi".
				SpannableString name = new SpannableString(senderName + "\n" + content);
				name.setSpan(new ForegroundColorSpan(Color.WHITE), 0, senderName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView)messageRow.findViewById(ViewIds.messageText)).setText(name);
			}
			
			// This is true only when failed is set and sending is not. A text row that is still
			// sending gets no extra controls here.
			if (!outgoing && (failed || sending) && !sending)
			{
				if (failed)
				{
					messageRow.findViewById(ViewIds.messageText).setAlpha(0.7f);
					
					messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.deleteButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Delete removes the message from the unsentchats table by id and
							// drops the row from the view it was built for.
							AppDatabase.getInstance(context)
							.executeAtomically(
									"DELETE FROM unsentchats WHERE unsentchatid = " + 
									String.valueOf(messageId));
							
							parent.removeView(messageRow);
						}
					});
					
					messageRow.findViewById(ViewIds.resendButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.resendButton).setOnClickListener(new View.OnClickListener() {
						// Resend hides both buttons first, so a second tap cannot send again
						// before the controller reports back.
						public void onClick(View v) {
							messageRow.findViewById(ViewIds.resendButton).setVisibility(View.GONE);
							messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.GONE);
							
							context.controller.sendUnsent(messageId);
						}
					});
				}
			}
		}
		else if (type == MessageType.Image)
		{
			int size = measureImageSize(context);
			int scale = measureImageScale();
			
			// photoFolder and fileName are joined by string concatenation, so photoFolder is
			// expected to end with a separator.
			final File thumbFile = new File(context.controller.photoFolder + fileName);
			// A local file inside photoFolder is decoded at once. Otherwise the download task is
			// started, and its own folder check makes a path outside fail into the retry button.
			if (isWithinFolder(String.valueOf(context.controller.photoFolder), thumbFile) && thumbFile.exists())
			{
				Bitmap bitmap = UiHelper.decodeSampledFileWithOffset(thumbFile.getAbsolutePath(), 
						size, size, scale);
				bindImage(context, messageRow, thumbFile, bitmap);
			}
			else
			{
				// Deferring the start lets the caller add the returned row to messageList before
				// onPreExecute and onPostExecute look it up by tag. A row that is not found is
				// simply not updated.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ImageDownloadTask task = new ImageDownloadTask(context, messageId, fileName);
						// On Honeycomb or later, the thread pool executor lets several downloads
						// run at once instead of one by one on AsyncTask's default serial
						// executor.
						if (AppUtils.isHoneycombOrLater())
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						else
							task.execute(new Void[0]);
					}
				}, 100);
			}
			
			// Unsent media rows show a progress bar while sending, and delete and resend buttons
			// once failed.
			if (!outgoing && (failed || sending))
			{
				if (sending)
				{
					messageRow.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
				}
				else if (failed)
				{
					messageRow.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
					
					messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.deleteButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// For an unsent image, delete also removes the local file before
							// removing the database row and the view.
							thumbFile.delete();
							
							AppDatabase.getInstance(context)
							.executeAtomically(
									"DELETE FROM unsentchats WHERE unsentchatid = " + 
									String.valueOf(messageId));
							
							parent.removeView(messageRow);
						}
					});
					
					messageRow.findViewById(ViewIds.resendButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.resendButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							messageRow.findViewById(ViewIds.resendButton).setVisibility(View.GONE);
							messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.GONE);
							messageRow.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
							
							context.controller.sendUnsent(messageId);
						}
					});
				}
			}
			else
			{
				// Only settled or incoming images open the row's context menu on long press.
				// Unsent ones use the delete and resend buttons instead.
				messageRow.findViewById(ViewIds.messageImage).setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return messageRow.showContextMenu();
					}
				});
			}
		}
		else if (type == MessageType.Audio)
		{
			// As with images, soundFolder is joined to fileName by plain concatenation.
			final File file = new File(context.controller.soundFolder + fileName);
			
			if (senderName != null)
			{
				ImageView audioBtn = (ImageView)messageRow.findViewById(ViewIds.audioButton);
				// Adds 4dp of top padding to the play button when a sender label is shown. The
				// other paddings are kept.
				audioBtn.setPadding(audioBtn.getPaddingLeft(), UiHelper.dpToPx(context, 4), audioBtn.getPaddingRight(), audioBtn.getPaddingBottom());
			}

			// Only on Honeycomb or later is the progress bar's height set to wrap its content.
			// Older versions keep the layout's height.
			if (AppUtils.isHoneycombOrLater())
				messageRow.findViewById(ViewIds.progressBar).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// Mirrors the image branch: a local file inside soundFolder is bound now. Otherwise
			// AudioDownloadTask runs, and its own folder check turns a path outside the folder
			// into the retry button.
			if (isWithinFolder(String.valueOf(context.controller.soundFolder), file) && file.exists())
			{
				bindAudio(context, messageRow, file, this.messageId);
			}
			else
			{
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AudioDownloadTask task = new AudioDownloadTask(context, messageId, fileName);
						if (AppUtils.isHoneycombOrLater())
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						else
							task.execute(new Void[0]);
					}
				}, 100);
			}
			
			if (!outgoing && (failed || sending))
			{
				if (sending)
				{
					messageRow.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
				}
				else if (failed)
				{
					messageRow.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
					
					messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.deleteButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							file.delete();
							
							AppDatabase.getInstance(context)
							.executeAtomically(
									"DELETE FROM unsentchats WHERE unsentchatid = " + 
									String.valueOf(messageId));
							
							parent.removeView(messageRow);
						}
					});
					
					messageRow.findViewById(ViewIds.resendButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.resendButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							messageRow.findViewById(ViewIds.resendButton).setVisibility(View.GONE);
							messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.GONE);
							messageRow.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
							
							context.controller.sendUnsent(messageId);
						}
					});
				}
			}
		}
		else if (type == MessageType.Sticker)
		{
			int size = measureStickerSize(context);
			int scale = measureStickerScale();
			
			try {
				// Sticker content is JSON with "set" and "sticker" strings. A missing key or bad
				// JSON throws and skips the rest of this branch.
				JSONObject json = new JSONObject(content);
				final String setName = json.getString("set");
				final String stickerName = json.getString("sticker");
				
				final File thumbFile = new File(AppUtils.stickerFolder + setName + "/" + stickerName);
				boolean inStickerFolder = isWithinFolder(String.valueOf(AppUtils.stickerFolder), thumbFile);
				// The set's subfolder is created only for paths inside stickerFolder, so that a
				// later download has a directory to write into.
				if (inStickerFolder)
					thumbFile.getParentFile().mkdirs();
				
				if (inStickerFolder && thumbFile.exists())
				{
					// The ".gif" suffix alone chooses the animated view. Other files are decoded
					// as bitmaps.
					if (stickerName.endsWith(".gif"))
					{
						bindGif(context, messageRow, thumbFile);
					}
					else
					{
						Bitmap bitmap = UiHelper.decodeSampledFileWithOffset(thumbFile.getAbsolutePath(), 
								size, size, scale);
						bindSticker(context, messageRow, thumbFile, bitmap);
					}
				}
				else
				{
					new Handler().postDelayed(new Runnable() {
						public void run() {
							StickerDownloadTask task = new StickerDownloadTask(context, messageId, setName, stickerName);
							if (AppUtils.isHoneycombOrLater())
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							else
								task.execute(new Void[0]);
						}
					}, 100);
				}
				
				// Stickers show no progress bar. Only a failed, not-sending sticker gets delete
				// and resend, and unlike images, delete leaves the sticker file on disk.
				if (!outgoing && (failed || sending))
				{
					if (!sending)
					{
						if (failed)
						{
							messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.VISIBLE);
							messageRow.findViewById(ViewIds.deleteButton).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									AppDatabase.getInstance(context)
									.executeAtomically(
											"DELETE FROM unsentchats WHERE unsentchatid = " + 
											String.valueOf(messageId));
									
									parent.removeView(messageRow);
								}
							});
							
							messageRow.findViewById(ViewIds.resendButton).setVisibility(View.VISIBLE);
							messageRow.findViewById(ViewIds.resendButton).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									messageRow.findViewById(ViewIds.resendButton).setVisibility(View.GONE);
									messageRow.findViewById(ViewIds.deleteButton).setVisibility(View.GONE);
									
									context.controller.sendUnsent(messageId);
								}
							});
						}
					}
				}
			} catch (JSONException e2) {
				// On a JSON error the row keeps its layout defaults and no download is started.
				e2.printStackTrace();
			}
		}
		else if (type == MessageType.Call || type == MessageType.MissedCall)
		{
			// Call rows are only laid out in single chats. In any other chat type they show the
			// unsupported button instead.
			if (context.controller.chatType == ChatThread.ChatType.Single)
			{
				if (senderName != null)
				{
					ImageView callBtn = (ImageView)messageRow.findViewById(ViewIds.callButton);
					callBtn.setPadding(callBtn.getPaddingLeft(), UiHelper.dpToPx(context, 4), callBtn.getPaddingRight(), callBtn.getPaddingBottom());
				}

				try {
					// lastButton comes from the model-level parser in another package. An empty
					// result means no button is recorded.
					String lastButton = app.model.ChatMessage.parseButtonPressed(content);
					String duration = "00:00";
					
					// Formats "duration" seconds as mm:ss with no hour part. For example, 125
					// becomes 2 minutes and 5 seconds, "02:05". 3725 becomes "62:05".
					if (type == MessageType.Call)
					{
						JSONObject json = new JSONObject(content);
		
						int secondsCount = json.getInt("duration");
		
						int minutesCount = secondsCount / 60;
						secondsCount -= minutesCount * 60;
						String seconds = secondsCount < 10 ? "0" + String.valueOf(secondsCount) : String.valueOf(secondsCount) + "";
						String minutes = minutesCount < 10 ? "0" + String.valueOf(minutesCount) : String.valueOf(minutesCount) + "";
		
						duration = minutes + ":" + seconds;
					}
					else if (outgoing && lastButton.length() == 0)
					{
						duration = context.getString(StringRes.callNoAnswer);
					}
					
					// A recorded button adds a second line. "agreed" and "denied" (in any case)
					// map to localized strings, and anything else is shown capitalized.
					if (outgoing && lastButton.length() > 0)
					{
						if (lastButton.toLowerCase().equals("agreed"))
							duration += "\n" + context.getString(StringRes.callAgreed);
						else if (lastButton.toLowerCase().equals("denied"))
							duration += "\n" + context.getString(StringRes.callDenied);
						else
							duration += "\n" + AppUtils.capitalize(lastButton);
					}
					
					messageRow.findViewById(ViewIds.durationLabel).setVisibility(View.VISIBLE);
					((TextView)messageRow.findViewById(ViewIds.durationLabel)).setText(duration);
					
					// The call button opens the simple user actions for the controller's target
					// user, with the last argument true, whereas the sender label passes false.
					messageRow.findViewById(ViewIds.callButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							int userId = context.controller.targetId;
							
							String name = AppDatabase.getInstance(context)
									.queryFirstString("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + String.valueOf(userId));
							
							ContactDialogs.showUserActionsSimple(context, userId, true);
						}
					});
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			else
			{
				messageRow.findViewById(ViewIds.messageText).setVisibility(View.GONE);
				messageRow.findViewById(ViewIds.timeLabel).setVisibility(View.GONE);
				messageRow.findViewById(ViewIds.unsupportedButton).setVisibility(View.VISIBLE);
				messageRow.findViewById(ViewIds.unsupportedButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppUtils.openUrl(context, AppUtils.getAppUpdateUrl(context));
					}
				});
			}
		}
		else
		{
			// Unsupported types hide text and time and offer an update link instead.
			messageRow.findViewById(ViewIds.messageText).setVisibility(View.GONE);
			messageRow.findViewById(ViewIds.timeLabel).setVisibility(View.GONE);
			messageRow.findViewById(ViewIds.unsupportedButton).setVisibility(View.VISIBLE);
			messageRow.findViewById(ViewIds.unsupportedButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppUtils.openUrl(context, AppUtils.getAppUpdateUrl(context));
				}
			});
		}

		// Runs for every type, so the time label is filled even on rows whose label was hidden
		// above.
		String time = AppUtils.formatTimeFromDateTime(context, this.time);
		((TextView)messageRow.findViewById(ViewIds.timeLabel)).setText(time);
		
		// Rows that are settled, or where outgoing is true, get the activity's context menu.
		// Failed unsent rows instead have their time hidden with INVISIBLE, which keeps the space.
		if (outgoing || (!sending && !failed))
		{
			context.registerForContextMenu(messageRow);
		}
		else
		{
			if (failed)
			{
				messageRow.findViewById(ViewIds.timeLabel).setVisibility(View.INVISIBLE);
			}
		}
		
		return messageRow;
	}
	
	/**
	 * Convenience subclasses that fix the type string. Their boolean parameter is passed on as
	 * outgoing.
	 */
	public static class TextMessage extends ChatMessage
	{
		public TextMessage(int messageId, String content, String time, boolean me, boolean played)
		{
			super(messageId, "text", content, time, me, played);
		}
	}
	
	public static class ImageMessage extends ChatMessage
	{
		public ImageMessage(int messageId, String fileName, String time, boolean me, boolean played)
		{
			super(messageId, "image", fileName, time, me, played);
		}
	}
	
	public static class AudioMessage extends ChatMessage
	{
		public AudioMessage(int messageId, String fileName, String time, boolean me, boolean played)
		{
			super(messageId, "audio", fileName, time, me, played);
		}
	}
	
	public static class StickerMessage extends ChatMessage
	{
		public StickerMessage(int messageId, String content, String time, boolean me, boolean played)
		{
			super(messageId, "sticker", content, time, me, played);
		}
	}
	
	/**
	 * Downloads or loads one image on a background thread and binds it to the row with this
	 * message id. It is an inner class, so it shares sizing and binding with the enclosing
	 * ChatMessage.
	 */
	public class ImageDownloadTask extends android.os.AsyncTask<Void, Void, Bitmap> {
		
		public File file;
		public BaseChatActivity screen;
		public int messageId;
		
        /**
         * Set by the first successful findRow and reused afterwards. While it is null, each call
         * searches the list again.
         */
        public View cachedView;
        
		public boolean cancelled = false;
		/**
		 * Image height recorded in onPreExecute. 0 means the row was not found then, or had no
		 * height yet, and disables the scroll adjustment.
		 */
		public int previousHeight = 0;
		
		public ImageDownloadTask(BaseChatActivity screen, int messageId, String fileName) {
			this.messageId = messageId;
			this.screen = screen;
			this.file = new File(screen.controller.photoFolder + fileName);
		}
		
		/**
		 * Runs off the UI thread. It returns null when the path is outside photoFolder, when the
		 * download fails, or when decoding yields nothing.
		 */
		@Override
		public Bitmap doInBackground(Void... params) {
			
			int size = getImageSize(ChatMessage.this, screen);
			int scale = getImageScale(ChatMessage.this);
			
			if (!isWithinFolder(String.valueOf(screen.controller.photoFolder), file))
				return null;
			
			// An existing file skips the network. Otherwise the file is fetched from the file
			// server under the photo folder name and written to the same path.
			if (file.exists() || NetworkHelper.downloadFile(screen.getString(StringRes.fileServerUrl) + screen.controller.photoFolderName + "/" + file.getName(), file))
			{
				Bitmap bitmap = UiHelper.decodeSampledFileWithOffset(file.getAbsolutePath(), 
						size, size, scale);
				
				return bitmap;
			}
			
			return null;
		}
		
		/**
		 * Linear scan of messageList for the first child whose tag text equals the id. Integer
		 * tags like 42 match "42", but unsent tags like "u42" do not.
		 */
		public final View findRow()
		{
			if (cachedView != null) return cachedView;
			
        	cachedView = null;
        	LinearLayout parent = screen.messageList;
			for (int i = 0; i < parent.getChildCount(); i ++)
			{
				Object tag = parent.getChildAt(i).getTag();
				if (tag != null && tag.toString().equals(String.valueOf(messageId)))
				{
					cachedView = parent.getChildAt(i);
					break;
				}
			}
        	
			return cachedView;
		}
		
		@Override
		public void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);
			
			// Once cancelled, a late result leaves the row untouched.
			if (cancelled) return;
			
			final View messageRow = findRow();
			if (messageRow == null) return;
			
			try
			{
				messageRow.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
				
				if (bitmap != null)
				{
					bindImage(screen, messageRow, file, bitmap);
					
					// The height is read after a post, so the new bitmap has been laid out. The
					// scroll is then posted again on the scroll view.
					if (previousHeight != 0)
					{
						// Keep the list position when the row grows after loading
						messageRow.findViewById(ViewIds.messageImage).post(new Runnable() {

							@Override
							public void run() {
								
								// Growth in pixels since onPreExecute. For example, 40 before and
								// 340 after scrolls down by 300. A row that shrank or kept its
								// size causes no scroll.
								final int scrollHeight = messageRow.findViewById(ViewIds.messageImage).getHeight() - previousHeight;
								
								if (scrollHeight > 0)
								{
									screen.messageScroll.post(new Runnable() {
										public void run() {
											screen.messageScroll.scrollBy(0, scrollHeight);
										}
									});
								}
							}
						});
					}
				}
				else
				{
					// A failed load offers a retry that starts a fresh task for the same file
					// name. Its onPreExecute hides this button again.
					messageRow.findViewById(ViewIds.downloadRetryButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.downloadRetryButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ImageDownloadTask task = new ImageDownloadTask(screen, messageId, file.getName());
							if (AppUtils.isHoneycombOrLater())
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							else
								task.execute(new Void[0]);
						}
					});
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Runs on the UI thread before the download: it shows progress, hides retry and records
		 * the starting height.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			View messageRow = findRow();
			if (messageRow != null)
			{
				messageRow.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
				messageRow.findViewById(ViewIds.downloadRetryButton).setVisibility(View.GONE);
				
				previousHeight = messageRow.findViewById(ViewIds.messageImage).getHeight();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			
			cancelled = true;
		}
	}
	
	/**
	 * Sticker version of ImageDownloadTask. It also keeps the set name, so both the download URL
	 * and a retry can rebuild the path.
	 */
	public class StickerDownloadTask extends android.os.AsyncTask<Void, Void, Bitmap> {
		
		public File file;
		public String stickerSet;
		public BaseChatActivity screen;
		public int messageId;
		
        public View cachedView;
        
		public boolean cancelled = false;
		public int previousHeight = 0;
		
		public StickerDownloadTask(BaseChatActivity screen, int messageId, String stickerSet, String fileName) {
			this.messageId = messageId;
			this.screen = screen;
			this.stickerSet = stickerSet;
			this.file = new File(AppUtils.stickerFolder + stickerSet + "/" + fileName);
		}
		
		@Override
		public Bitmap doInBackground(Void... params) {
			
			int size = getStickerSize(ChatMessage.this, screen);
			int scale = getStickerScale(ChatMessage.this);
			
			if (!isWithinFolder(String.valueOf(AppUtils.stickerFolder), file))
				return null;
			
			// Fetched from the API server's sticker endpoint, with the user and session ids, the
			// set name and the file name as query parameters.
			if (file.exists() || NetworkHelper.downloadFile(screen.getString(StringRes.apiServerUrl) + "sticker/get-sticker.php" +
					"?userid=" + AppSettings.userId + "&sessionid=" + AppSettings.sessionId + "&set=" + stickerSet + "&sticker=" + file.getName(), file))
			{
				Bitmap bitmap = UiHelper.decodeSampledFileWithOffset(file.getAbsolutePath(), 
						size, size, scale);
				
				return bitmap;
			}
			
			return null;
		}
		
		public final View findRow()
		{
			if (cachedView != null) return cachedView;
			
        	cachedView = null;
        	LinearLayout parent = screen.messageList;
			for (int i = 0; i < parent.getChildCount(); i ++)
			{
				Object tag = parent.getChildAt(i).getTag();
				if (tag != null && tag.toString().equals(String.valueOf(messageId)))
				{
					cachedView = parent.getChildAt(i);
					break;
				}
			}
        	
			return cachedView;
		}
		
		@Override
		public void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);
			
			if (cancelled) return;
			
			final View messageRow = findRow();
			if (messageRow == null) return;
			
			try
			{
				if (bitmap != null)
				{
					// A decoded bitmap is still required on this path. A GIF that decodes is then
					// shown animated from the file, not from the bitmap.
					if (file.getAbsolutePath().endsWith(".gif"))
					{
						bindGif(screen, messageRow, file);
					}
					else
					{
						bindSticker(screen, messageRow, file, bitmap);
					}
					
					if (previousHeight != 0)
					{
						// Keep the list position when the row grows after loading
						messageRow.findViewById(ViewIds.messageImage).post(new Runnable() {

							@Override
							public void run() {
								
								final int scrollHeight = messageRow.findViewById(ViewIds.messageImage).getHeight() - previousHeight;
								
								if (scrollHeight > 0)
								{
									screen.messageScroll.post(new Runnable() {
										public void run() {
											screen.messageScroll.scrollBy(0, scrollHeight);
										}
									});
								}
							}
						});
					}
				}
				else
				{
					messageRow.findViewById(ViewIds.downloadRetryButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.downloadRetryButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The retry reads the set name from the outer task, because the
							// retry's own listener has no stickerSet field.
							StickerDownloadTask task = new StickerDownloadTask(screen, messageId,
									StickerDownloadTask.this.stickerSet, file.getName());
							if (AppUtils.isHoneycombOrLater())
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							else
								task.execute(new Void[0]);
						}
					});
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Unlike the image task, this does not touch the progress bar, either here or in
		 * onPostExecute.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			View messageRow = findRow();
			if (messageRow != null)
			{
				messageRow.findViewById(ViewIds.downloadRetryButton).setVisibility(View.GONE);
				
				previousHeight = messageRow.findViewById(ViewIds.messageImage).getHeight();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			
			cancelled = true;
		}
	}
	
	/**
	 * Audio version of the download tasks. It reports only success, because audio rows are bound
	 * from the file path, not from decoded data.
	 */
	public class AudioDownloadTask extends android.os.AsyncTask<Void, Void, Boolean> {
		
		public File file;
		public BaseChatActivity screen;
		public int messageId;
		
        public View cachedView;
        
		public boolean cancelled = false;
		
		public AudioDownloadTask(BaseChatActivity screen, int messageId, String fileName) {
			this.messageId = messageId;
			this.screen = screen;
			this.file = new File(screen.controller.soundFolder + fileName);
		}
		
		/**
		 * Returns false for a path outside soundFolder or a failed download, and true when the
		 * file already exists or was fetched.
		 */
		@Override
		public Boolean doInBackground(Void... params) {
			
			if (!isWithinFolder(String.valueOf(screen.controller.soundFolder), file))
				return false;
			
			if (file.exists() || NetworkHelper.downloadFile(screen.getString(StringRes.fileServerUrl) + screen.controller.soundFolderName + "/" + file.getName(), file))
			{
				return true;
			}
			
			return false;
		}
		
		public final View findRow()
		{
			if (cachedView != null) return cachedView;
			
        	cachedView = null;
        	LinearLayout parent = screen.messageList;
			for (int i = 0; i < parent.getChildCount(); i ++)
			{
				Object tag = parent.getChildAt(i).getTag();
				if (tag != null && tag.toString().equals(String.valueOf(messageId)))
				{
					cachedView = parent.getChildAt(i);
					break;
				}
			}
        	
			return cachedView;
		}
		
		@Override
		public void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			if (cancelled) return;
			
			final View messageRow = findRow();
			if (messageRow == null) return;
			
			try
			{
				messageRow.findViewById(ViewIds.progressBar).setVisibility(View.GONE);
				
				if (success)
				{
					// On success, the row is wired through bindAudio, which may also queue
					// automatic playback.
					bindAudio(screen, messageRow, file, messageId);
				}
				else
				{
					messageRow.findViewById(ViewIds.downloadRetryButton).setVisibility(View.VISIBLE);
					messageRow.findViewById(ViewIds.downloadRetryButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AudioDownloadTask task = new AudioDownloadTask(screen, messageId, file.getName());
							if (AppUtils.isHoneycombOrLater())
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							else
								task.execute(new Void[0]);
						}
					});
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			View messageRow = findRow();
			if (messageRow != null)
			{
				messageRow.findViewById(ViewIds.progressBar).setVisibility(View.VISIBLE);
				messageRow.findViewById(ViewIds.downloadRetryButton).setVisibility(View.GONE);
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			
			cancelled = true;
		}
	}
	
	/**
	 * Call and MissedCall share one row layout and differ only in the duration text. Unsupported
	 * catches every unknown type string.
	 */
	public enum MessageType
	{
		Text,
		Image,
		Audio,
		Call,
		MissedCall,
		Sticker,
		Unsupported
	}
}
