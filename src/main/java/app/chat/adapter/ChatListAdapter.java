package app.chat.adapter;

import app.address.AppDatabase;
import app.model.ChatMessage;
import app.model.ChatSummary;
import app.model.UserProfile;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;
import app.util.holder.NewsViewHolder;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.chat.ChatListActivity;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for the chat list. The customer service entry (flagged) gets a fixed row, and every
 * other entry gets a user photo, a message preview, a date and an unread badge.
 */
public class ChatListAdapter extends AsyncImageAdapter<ChatSummary> {
    public ChatListActivity activity;
    public int photoSize;
    /**
     * Keyed by the other user's id (withUserId), not by list position, because getView looks
     * photos up by withUserId.
     */
    public LinkedHashMap <Integer, Bitmap> photoCache = new LinkedHashMap<Integer, Bitmap>();
    public View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) { return; }
            // Thumb tags have the form "pp" + user id (see getView). A tag that does not parse to
            // a positive id opens nothing.
            int userId = AppUtils.parseIntOrZero(v.getTag().toString().replace("pp", ""));
            if (userId > 0) {
                ContactDialogs.showUserActionsSimple(activity, userId, false);
            }
        }
    };

    /**
     * Long press on an ordinary chat row offers a single "delete chat" option, which asks for
     * confirmation before calling deleteChat.
     */
    class ChatItemLongClickListener implements View.OnLongClickListener {
        final ChatListAdapter adapter;
        final ChatSummary cs;

        class DeleteChatRunnable implements Runnable {
            final ChatItemLongClickListener parentListener;
            public DeleteChatRunnable(ChatItemLongClickListener parentListener) {
                this.parentListener = parentListener;
            }

            class DeleteChatDialogListener implements android.content.DialogInterface.OnClickListener {
                final DeleteChatRunnable parentClass;
                public DeleteChatDialogListener(DeleteChatRunnable parentClass) {
                    this.parentClass = parentClass;
                }
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // Deletes through the outer adapter, using the user id of the row that was
                    // long-pressed.
                    deleteChat(parentListener.cs.withUserId);
                }
            }

            @Override
            public void run() {
                UiHelper.showConfirmDialogRes(
                        parentListener.adapter.getContext(),
                        StringRes.delete_chat_title,
                        StringRes.delete_chat_message,
                        StringRes.dialog_positive,
                        StringRes.dialog_negative,
                        new DeleteChatDialogListener(this),
                        null
                );
            }
        }

        public ChatItemLongClickListener(final ChatListAdapter adapter, final ChatSummary cs) {
            this.adapter = adapter;
            this.cs = cs;
        }

        @Override
        public boolean onLongClick(View arg0) {
            ContactDialogs.showOptionsDialog(
                    activity,
                    getContext().getString(StringRes.chat_options_title),
                    new String[]{ getContext().getString(StringRes.delete_chat) },
                    new Runnable[]{ new DeleteChatRunnable(this) }
            );
            // The long press is consumed, so releasing the finger does not also open the chat.
            return true;
        }
    }
    public ChatListAdapter(Context context, int textViewResourceId, List<ChatSummary> objects) {
        super(context, textViewResourceId, objects);
        // Thumbnail size is 50dp in pixels. It is used for both the width and the height of the
        // requested user photo.
        photoSize = UiHelper.dpToPx(context, 50);
    }

    /**
     * Stores the bitmap under the key the loader reports, then refreshes on the UI thread so
     * getView can pick it up from the cache. getContext() must be an Activity or the cast fails.
     * Types other than "userphoto" are only logged, but they still trigger a refresh.
     */
    @Override
    public void onBitmapLoaded(String type, int position, Bitmap b) {
        if (type.equals("userphoto")) {
            if (photoCache == null) {
                photoCache = new LinkedHashMap();
            }
            photoCache.put(position, b);
        } else {
            AppUtils.logDebug("onBitmapLoaded type " + type);
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        final ChatSummary cs = getItem(position);
        NewsViewHolder holder;
        if (v != null && v.getTag() != null) {
            holder = (NewsViewHolder) v.getTag();
        } else {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(ViewResIds.list_item_chat, parent, false);
            holder = new NewsViewHolder(v);
            v.setTag(holder);
        }
        // A new wrapper is built on every call. Rows are recycled, so each branch below must set
        // every field, including empty date, null badge and null long-click listener, or the
        // previous row's values stay visible.
        final ImageViewHolder pivh = new ImageViewHolder(getContext(), v, holder);
        pivh.setCheckable(false);
        // Fixed row. Tapping it opens a group picker and then the group chat for the picked group.
        // Long press is cleared so a recycled row does not keep a delete listener.
        if (cs.flagged) { // this is the customer service chat option
            pivh.setTexts("Harborview Customer Service", getContext().getString(StringRes.customer_service_subtitle), null);
            pivh.getThumbView().setupResourcePhoto(DrawableResIds.customer_service_photo);
            pivh.setDateText("");
            pivh.setBadgeVisible(false);
            pivh.setBadgeText(null);
            pivh.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactDialogs.showGroupPicker(
                            activity,
                            0,
                            null, false,
                            false,
                            "whoopie",
                            true,
                            true,
                            new ContactDialogs.GroupSelectListener() {
                                @Override
                                public void onGroupPicked(int idGroup) {
                                    AppUtils.openFeedback(
                                            getContext(),
                                            idGroup,
                                            "whoopie"
                                    );
                                }
                            }
                    );
                }
            });
            pivh.getItemView().setOnLongClickListener(null);
        } else { // not the customer service chat
            // Cached photo is shown at once. Otherwise a load is started, and onBitmapLoaded
            // refreshes the list when it finishes.
            if (photoCache != null && photoCache.containsKey(cs.withUserId)) {
                pivh.getThumbView().post(new Runnable() {
                    @Override
                    public void run() {
                        pivh.getThumbView().setImageBitmap(photoCache.get(cs.withUserId));
                        pivh.getThumbView().setVisibility(View.VISIBLE);
                    }
                });
            } else {
                loadActivityImageAsync("userphoto", cs.withUserId, cs.withUserId, photoSize, photoSize);
            }
            pivh.getThumbView().setTag("pp" + cs.withUserId);
            pivh.getThumbView().setOnClickListener(photoClickListener);
            String groupTitle = "";
            // Friend names take precedence over member names. Both maps are keyed by the user id
            // as a string.
            if (activity.loadFriendMap(true).containsKey("" + cs.withUserId)) {
                groupTitle = " (" + activity.loadFriendMap(true).get(cs.withUserId + "").name + ")";
            }
            else if (activity.loadMemberMap(true).containsKey("" + cs.withUserId)) {
                groupTitle = " (" + activity.loadMemberMap(true).get(cs.withUserId + "").name + ")";
            }
            ChatMessage ci = cs.contact;
            boolean isIncoming = ci.isIncoming == 1;
            String txtMsg;
            // An empty type is treated as plain text.
            if (ci.type.length() == 0 || ci.type.equals("text")) {
                txtMsg = ci.message;
            } else {
                if (ci.type.equals("image")) {
                    txtMsg = getContext().getString(StringRes.chat_preview_image);
                } else if (ci.type.equals("audio")) {
                    txtMsg = getContext().getString(StringRes.chat_preview_audio);
                } else if (ci.type.equals("missedcall")) {
                    // Shown as missed only when the call was incoming and no button was pressed.
                    // Every other case shows the generic call label.
                    if (isIncoming && (ci.getButtonPressed().length() == 0)) {
                        txtMsg = getContext().getString(StringRes.chat_preview_missed_call);
                    } else {
                        txtMsg = getContext().getString(StringRes.chat_preview_call);
                    }
                } else if (ci.type.equals("call")) {
                    // The message body is expected to be JSON with "duration" in seconds. For
                    // example, 125 shows as "(02:05)". Minutes are not wrapped at 60, so 3725
                    // shows as "(62:05)". Any parse error falls back to the plain call label.
                    JSONObject joIn;
                    try {
                        joIn = new JSONObject(ci.message);
                        // display call time
                        int duration = joIn.getInt("duration");
                        int minutes = duration / 60;
                        int seconds = duration - (minutes * 60);
                        String strSeconds;
                        String strMinutes;
                        if (seconds < 10) {
                            strSeconds = "0" + seconds;
                        } else {
                            strSeconds = seconds + "";
                        }
                        if (minutes < 10) {
                            strMinutes = "0" + minutes;
                        } else {
                            strMinutes = minutes + "";
                        }
                        txtMsg = getContext().getString(StringRes.chat_preview_call) + " (" + strMinutes + ":" + strSeconds + ")";
                    } catch (Exception e) {
                        txtMsg = getContext().getString(StringRes.chat_preview_call);
                    }
                } else if (ci.type.equals("sticker")) {
                    txtMsg = getContext().getString(StringRes.chat_preview_sticker);
                } else {
                    txtMsg = getContext().getString(StringRes.chat_preview_other);
                }
            }
            UserProfile pu = cs.lastMessage;
            // Prefers the contact name and uses the profile name when the contact name is empty.
            String displayName = pu.contactName.length() > 0 ? pu.contactName : pu.name;
            pivh.setTexts(displayName + groupTitle, txtMsg.trim(), null);
            pivh.holder.bodyText.setSingleLine(true);
            String date = "";
            if (ci.date.length() > 0) {
                date = AppUtils.formatRelativeDateTimeWithOptions(getContext(), ci.date, true, true);
            }
            pivh.setDateText(date);
            pivh.setBadgeVisible(cs.unreadCount > 0);
            // The badge text is null when there is nothing unread, so no "0" appears.
            pivh.setBadgeText(cs.unreadCount > 0 ? cs.unreadCount + "" : null);
            View pv = pivh.getItemView();
            // Unread chats have their preview underlined. This replaces the text set by setTexts
            // above.
            if (cs.unreadCount > 0) { // add underline
                SpannableString content = new SpannableString(txtMsg);
                content.setSpan(new UnderlineSpan(), 0, txtMsg.length(), 0);
                TextView pieceLabelText = (TextView) pv.findViewById(ViewIds.subtitle_text);
                pieceLabelText.setText(content);
            }
            if (groupTitle.length() > 0) {
                TextView tvCircle = (TextView) pv.findViewById(ViewIds.title_text);
                // Shrinks the appended name to 78% and greys it out. groupTitle is passed so that
                // only that part of the title is styled.
                UiHelper.setRelativeSizeSpan(tvCircle, groupTitle, .78F);
                UiHelper.setForegroundColorSpan(tvCircle, groupTitle, Color.parseColor("#bbbbbb"));
            }
            View.OnClickListener pivhOnClick = new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Rows without a positive user id do not open a chat.
                    if (cs.withUserId > 0) {
                        AppUtils.openChat(getContext(), cs.withUserId, false, null);
                    }
                }
            };
            pivh.setOnItemClickListener(pivhOnClick);
            pivh.getItemView().setOnLongClickListener(new ChatItemLongClickListener(this, cs));
        }
        return pivh.getItemView();
    }

    /**
     * Deletes the chat on the server first. Local data is changed only after a successful
     * response. Does nothing if no activity is attached.
     */
    public final void deleteChat(final int idUser) {
        if (activity == null) { return; }
        activity.__showLoadingIndicator(false);
        SyncApi.ResponseListener cbNextStep = new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // The activity can be cleared through setActivity while the request is pending.
                if (activity == null) {
                    return;
                }
                activity.__hideLoadingIndicator();
                if (response.isSuccess()) {
                    BaseDatabase db = AppDatabase.getInstance(getContext());
                    try {
                        // Deleting the media files, soft-deleting the messages and removing the
                        // conversation row run in one transaction. If a step throws,
                        // endTransaction runs without markTransactionSuccessful and the database
                        // changes are rolled back. Files already removed stay removed.
                        db.beginTransaction(true);
                        // Only image and audio messages have local files to remove.
                        String SQL = "SELECT * FROM chats WHERE single_withuserid = " + idUser + " AND type IN ('image','audio');";
                        Cursor deleteCursor = db.rawQuery(SQL);
                        if (deleteCursor.getCount() > 0) {
                            deleteCursor.moveToFirst();
                            while (deleteCursor.isAfterLast() == false) {
                                ChatMessage deleteCi = new ChatMessage(getContext(), deleteCursor);
                                deleteCi.deleteLocalFile();
                                deleteCursor.moveToNext();
                            }
                        }
                        deleteCursor.close();
                        db.execSql("UPDATE chats SET deleted = 1 WHERE single_withuserid = " + idUser);
                        db.execSql("DELETE FROM conversations WHERE withuserid = " + idUser);
                        db.markTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    AppUtils.showToastFromResource(getContext(), StringRes.chat_deleted);
                    // Skips the refresh if the activity has already finished.
                    if (!activity.finished) {
                        activity.refreshChatList();
                    }
                } else {
                    response.showErrorDialog(getContext());
                }
            }
        };
        SyncApi.requestAsync(
                getContext(),
                "chat/delete-chat.php",
                "theuserid=" + idUser,
                cbNextStep
        );
    }

    public void setActivity(ChatListActivity a) { activity = a; }
}
