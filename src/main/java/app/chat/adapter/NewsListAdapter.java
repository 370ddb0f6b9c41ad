/*
 * Binds Announcement rows for news, notices and feedback modules, with labels, a coloured tag
 * chip, a thumbnail, a highlight, and click and long-click actions. getView picks a display format
 * from the model's extras, parses it into a JSON array, caches it in jsonCache, and passes it to
 * buildMessages, whose slot strings override the default labels. Thumbnails are keyed by
 * announcementId in bitmapCache, which onBitmapLoaded fills before refreshing the list on the UI
 * thread. setType must be called before the first getView, because type is compared
 * unconditionally there. The context must be an Activity, and a NewsListActivity wherever the
 * delete option is offered.
 */
package app.chat.adapter;

import app.model.Announcement;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import app.util.holder.NewsViewHolder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.news.NewsActivity2;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.news.WriteNewsActivity;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListAdapter extends AsyncImageAdapter<Announcement> {
	public String type;
	/**
	 * Keys are groupId followed by type. A null value means there is no usable format, and it is
	 * cached as well, so containsKey stops the lookup and parsing from running again.
	 */
	public LinkedHashMap<String, JSONArray> jsonCache = new LinkedHashMap<String, JSONArray>();
	/**
	 * Keyed by announcementId rather than position, so a cached thumbnail stays with its item if
	 * the list is reordered.
	 */
	public LinkedHashMap<Integer, Bitmap> bitmapCache;
	public int layoutId, imageSize;
	
	public NewsListAdapter(Context ctx, int rowLayoutId,
			List<Announcement> list) {
		super(ctx, rowLayoutId, list);
		layoutId = rowLayoutId;
		bitmapCache = new LinkedHashMap<Integer, Bitmap>();
		// A 30 dp square in pixels, used as the size for every thumbnail load.
		imageSize = UiHelper.dpToPx(ctx, 30);
	}
	
	/**
	 * The value is compared in every getView and forms part of each jsonCache key.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public void onBitmapLoaded(final String imgType,
                               final int id, final Bitmap b) {
		// Only newsphoto results are cached; the list refreshes on the UI thread either way.
		if (imgType.equals("newsphoto")) {
			if (bitmapCache == null)
				bitmapCache = new LinkedHashMap<Integer, Bitmap>();
			bitmapCache.put(id, b);
		} else
			AppUtils.logDebug("onBitmapLoaded type "
					+ imgType);
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Announcement model = getItem(position);

		View rowView;
		NewsViewHolder viewHolder;
		// Untagged views are inflated from the layout passed to the constructor, so the
		// NewsViewHolder cast is safe for reused rows.
		if (convertView == null || convertView.getTag() == null) {
			rowView = LayoutInflater.from(getContext()).inflate(
					layoutId, parent,
					false);
			viewHolder = new NewsViewHolder(rowView);
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (NewsViewHolder) convertView.getTag();
		}
		
		JSONArray listFormat = null;

		if (model.extras != null) {
			if (jsonCache.containsKey(model.extras.groupId + type)) {
				listFormat = jsonCache.get(model.extras.groupId + type);
			} else {
				
				String strFormat = "";
				// news and notice have their own format fields. Other types use a format only for
				// feedback modules: the type's key in the feedbackListDisplayFormats object, then
				// the single feedbackListDisplayFormat. Example: with type work_order and an
				// object that lacks that key, optString returns an empty string and the single
				// format is used.
				if (type.equals("news"))
					strFormat = model.extras.newsListDisplayFormat;
				else if (type.equals("notice"))
					strFormat = model.extras.noticeListDisplayFormat;
				else if (model.isFeedbackModule == 1) {
					if (model.extras.feedbackListDisplayFormats.length() > 0) {
						try {
							JSONObject allObj = new JSONObject(model.extras.feedbackListDisplayFormats);
							strFormat = allObj.optString(type);
							if (strFormat.length() <= 0)
								strFormat = "";
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (strFormat.length() == 0 && model.extras.feedbackListDisplayFormat.length() > 0) 
						strFormat= model.extras.feedbackListDisplayFormat;
				}

				// Unparseable text and an empty array both leave listFormat null; parse failures
				// are logged along with the text.
				if (strFormat.length() > 0) {
					listFormat = null;
					try {
						listFormat = new JSONArray(strFormat);
						if (listFormat.length() == 0) {
							listFormat = null;
						}
					} catch (Exception e) {
						AppUtils
								.logDebug("problematic listformat="
										+ strFormat);
						e.printStackTrace();
					}
				}
				jsonCache.put(model.extras.groupId
						+ type, listFormat);
			}
		}

		// A new ImageViewHolder wraps the reused NewsViewHolder on each bind.
		final ImageViewHolder holder = new ImageViewHolder(getContext(),
				rowView, viewHolder);
		
		// Draft rows open the editor when tapped and get a red highlight at the end.
		boolean draft = model.sent == 0;

		String label1 = model.getFullTitle(getContext());
		String label2 = model.extras != null ? model.extras.groupName : "";
		String label5 = model.niceDate;
		// Notices put a recipient line before the group name, either the to-me text or the
		// recipient's name. Feedback rows put status and, when a severity is set, severity there
		// instead, giving for example "Status: Open , Severity: High" followed by a newline and
		// the group name.
		if (model.newsType.equals("notice")) {
			String noticeto = model.noticeToUserId == AppSettings.userId ? getContext().getString(StringRes.notice_to_me)
					: String.format(getContext().getString(StringRes.notice_to_whom), model.noticeToUserName);
			label2 = noticeto + "\n" + label2;
		} else if (model.isFeedbackModule == 1) {
			String noticeto = getContext().getString(StringRes.status) + ": " + model.statusLabel(getContext(), true);
			if (model.feedbackSeverity.length() > 0) {
				noticeto += " , " + getContext().getString(StringRes.severity) + ": " + model.getSeverityText(getContext());
			}
			label2 = noticeto+ "\n" + label2;
		} else {
			// For one specific package name on Marshmallow and later, news thumbnails have their
			// foreground removed.
			if (model.newsType.equals("news") && getContext().getPackageName().equals("com.leaf.ewcommunity") && AppUtils.isMarshmallowOrLater()) {
				holder.getThumbView().setForeground(null);
			}
		}
		
		// Slots 0 to 4 are read without a length check, so the array needs at least five entries.
		// They hold the image, title, second label, third label and status text; a null slot keeps
		// the default, and slot 5, the tag, is optional.
		String[] list = model.buildMessages(getContext(), listFormat);
		// first entry is the list image: a URL, or a marker for the announcement photo
		String photo = list[0] != null ? list[0] : "photo";
		if (list[1] != null)
			label1 = list[1];
		if (list[2] != null)
			label2 = list[2];

		String label3 = null;
		if (list[3] != null)
			label3 = list[3];

		if (list[4] != null)
			label5 = list[4];
		

		String tagLabel = null;
		String bgColor = null;
		String fgColor = null;
		String curString;
		
		// tag format: label::background color::text color
		if (list.length >= 6 && list[5] != null) {
			String unformattedString;
			int pos = 0;
			unformattedString = list[5];
			// Parts beyond the third are ignored. Example:
			// "Urgent::%feedback_priority_bg_color%::#FFFFFF" with priority colour "#FF0000" gives
			// tag "Urgent", background "FF0000" and text colour "FFFFFF". A '#' is stripped from
			// the background and the text colour.
			String[] str = unformattedString.split("::");

			for (String s : str) {
				curString = s;
				if (pos == 0)
					tagLabel = curString;
				else if (pos == 1) {
					bgColor = curString.replace("#", "");
					
					if (bgColor.contains("%feedback_priority_bg_color%")) {
						String bgPriorityColor = bgColor.replace("%feedback_priority_bg_color%", model.getPriorityColor()).replace("#", "");
						bgColor = bgPriorityColor;
					}
				}			
				else if (pos == 2)
					fgColor = curString.replace("#", "");
				pos++;
			}
		}

		String unreadChatCount = null;
		// The unread count is appended directly after any existing label3 text. The same text is
		// kept separately so it can be coloured later. Example: 3 unread with no label3 gives "3 "
		// followed by the unread-chats string.
		if (model.groupChatEnabled == 1 && model.unreadChatCount > 0) {
			if (label3 == null)
				label3 = "";
			label3 += model.unreadChatCount + " " + getContext().getString(StringRes.unread_chats); 
			unreadChatCount = model.unreadChatCount + " " + getContext().getString(StringRes.unread_chats);
		}

		holder.setLabels(label1, label2, label3);
		holder.setPanelVisible(true);
		
		// The label is coloured only when its colour has at least 7 characters and starts with
		// '#', as in "#FF0000"; a colour that fails to parse is logged and skipped.
		if (model.label != null && model.label.length() > 0 && model.labelColor != null && model.labelColor.length() >= 7 && model.labelColor.startsWith("#")) {
			try {
				int labelColor = Color.parseColor(model.labelColor);
				UiHelper.setForegroundColorSpan(holder.views.titleText, model.label, labelColor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Pinned rows show the pin badge; the others hide the tertiary image.
		if (model.pinned == 1) {
			holder.getBadgeView().setupResourcePhoto(DrawableResIds.ic_pinned);
		} else
			holder.hideTertiaryImage();
		
		// This id takes a separate path: no status text, the fixed ic_news_entry icon, and a tap
		// that brings NewsActivity2 to the front.
		if (model.announcementId == Integer.MAX_VALUE) {
			holder.setStatus("");
			if (bitmapCache != null && bitmapCache.containsKey(model.announcementId)) {
				holder.getThumbView().post(new Runnable(){public void run(){
					holder.getThumbView().setImageBitmap(bitmapCache.get(model.announcementId));
					holder.getThumbView().setVisibility(View.VISIBLE);
					}});
			} else {
				loadResource("newsphoto", model.announcementId, DrawableResIds.ic_news_entry,
						imageSize, imageSize, 0);
			}
			
			holder.setRowClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), NewsActivity2.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					getContext().startActivity(intent);
				}
				});
		} else {
			holder.setStatus(label5);
			
			// A final copy that the click listener can capture.
			final boolean draftFlag = draft;
			holder.setRowClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!draftFlag)
						AppUtils.openAnnouncement(getContext(),
								model.announcementId);
					else {
						Intent i = new Intent(getContext(), WriteNewsActivity.class);
						i.putExtra("draft_announcementid", model.announcementId);
						i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						getContext().startActivity(i);
					}
				}
			});
			
			// Every type except work_order offers a single delete or restore option, chosen by the
			// deleted flag. After confirmation the list reloads through NewsListActivity.
			// Returning true consumes the long press.
			if (!type.equals("work_order")) {
				holder.getRootView().setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						ContactDialogs.showOptionsDialog((Activity) getContext(), getContext().getString(StringRes.options), 
								new String[]{getContext().getString(model.deleted == 0 ? StringRes.delete_group_item : StringRes.restore_group_item)},
								new Runnable[]{new Runnable(){public void run(){
									UiHelper.showConfirmDialogRes(getContext(), StringRes.confirm_delete, StringRes.delete_group_confirm, StringRes.delete,
											StringRes.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (model.deleted == 0) {
												model.deleteAndRemoveFiles(getContext());
												AppUtils.showToastFromResource(getContext(), StringRes.delete_group_success);
											} else {
												model.restore(getContext());
												AppUtils.showToastFromResource(getContext(), StringRes.restore_group_success);
											}
											((NewsListActivity) getContext()).reloadList(false, true);
										}
									}, null);
								}}});
						return true;
					}
				});
			}
			
			// An empty image slot hides the thumbnail; only a null slot falls back to the photo
			// marker.
			if (photo.length() <= 0) {
				holder.hidePrimaryImage();
			} else {
				if (bitmapCache != null && bitmapCache.containsKey(model.announcementId)) {
					holder.getThumbView().post(new Runnable(){public void run(){
						holder.getThumbView().setImageBitmap(bitmapCache.get(model.announcementId));
						holder.getThumbView().setVisibility(View.VISIBLE);
						}});
				} else {
					// Sources in order of precedence: the notice recipient's activity image, then
					// a file or URL, then the group image by toGroupId.
					if (model.noticeToUserId > 0) {
						loadActivityImageAsync("newsphoto", model.announcementId, model.noticeToUserId,
								imageSize, imageSize);
					} else if (model.imagesFilename.length() > 0 || model.listIconUrl.length() > 0 || photo.startsWith("http")) {
						String fileName = "";
						String url = "";
						boolean resourceIcon = true;
						
						// Later assignments win, so listIconUrl beats an http slot URL, which
						// beats the server photo. Example: imagesFilename "a.jpg,b.jpg" alone
						// gives a.jpg under AppServerUrl plus "announcementphotos/", and
						// resourceIcon stays true.
						if (model.imagesFilename.length() > 0) {
							fileName = AppUtils.splitByComma(model.imagesFilename).get(0);
							
							url = getContext().getString(StringRes.AppServerUrl) + "announcementphotos/" + fileName;
						}
						
						if (photo.startsWith("http")) {
							fileName = AppUtils.getFileName(photo);
							url = photo;
							resourceIcon = false;
						}
						
						if (model.listIconUrl.length() > 0) {
							fileName = AppUtils.getFileName(model.listIconUrl);
							url = model.listIconUrl;
							resourceIcon = false;
						}
						
						File file = new File(AppUtils.storageDir
								+ fileName);
						// When the image is a server photo with no local copy yet, a group-image
						// load is first requested under the same id. That id is then taken out of
						// loadingIds before loadFile runs with ic_news_placeholder.
						if (!file.exists() && resourceIcon) {
							loadImageAsync("newsphoto", model.announcementId, model.toGroupId,
									imageSize, imageSize);
							loadingIds.remove(Integer.valueOf(model.announcementId));
						}
						loadFile("newsphoto", model.announcementId, url, file,
								imageSize, imageSize, DrawableResIds.ic_news_placeholder, 0);
					} else {
						loadImageAsync("newsphoto", model.announcementId, model.toGroupId,
								imageSize, imageSize);
					}
				}
			}
		}
		
		// Unread rows are highlighted, except notices addressed to someone else. Unread chats
		// always highlight and replace the tag with the count. Example: a notice read 0 addressed
		// to user 7, viewed by user 9 with no chats, is not highlighted.
		boolean highlight = model.read == 0;
		if (type.equals("notice") && model.noticeToUserId != AppSettings.userId)
			highlight = false;

		if (model.groupChatEnabled == 1 && model.unreadChatCount > 0) {
			highlight = true;
			tagLabel = "" + model.unreadChatCount;
		}
		
		holder.setSubtitle(tagLabel);

		// The '#' removed during parsing is added back here; colours that fail to parse are
		// ignored silently.
		if (bgColor != null) {
			try {
				holder.views.tagText.setBackgroundColor(Color.parseColor("#" + bgColor));
			} catch (Exception e) {}
		}
		
		if (fgColor != null) {
			try {
				holder.views.tagText.setTextColor(Color.parseColor("#" + fgColor));
			} catch (Exception e) {}
		}
		
		// For that package the highlight is an unread-dot image; other packages pass the flag to
		// clearRedHighlight.
		if (getContext().getPackageName().equals("com.leaf.ewcommunity")) {
			if (highlight) {
				holder.views.highlightImage.setVisibility(View.VISIBLE);
				holder.views.highlightImage.setupResourcePhoto(DrawableResIds.ic_unread_dot);
			}
			else {
				holder.views.highlightImage.unloadImage();
				holder.views.highlightImage.setVisibility(View.GONE);
			}
		} else
			holder.clearRedHighlight(highlight);
		
		// Runs after the highlight handling, so drafts always end up red.
		if (draft)
			holder.setRedHighlight(true);

		// Colours only the unread-chat part of the detail text, using unread_chat_text.
		if (unreadChatCount != null)
			UiHelper.setForegroundColorSpan(holder.views.detailText, unreadChatCount,
					getContext().getResources().getColor(AppColors.unread_chat_text));
		
		// Notice rows let the subtitle wrap so the recipient line fits.
		if (model.noticeToUserId > 0)
			holder.views.subtitleText.setSingleLine(false);

		return holder.getRootView();
	}
}
