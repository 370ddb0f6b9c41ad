/*
 * Lets the user compose a group announcement of one of three kinds: news, a notice to one user, or
 * feedback. It can resume a locally saved draft and attach photos, then either save locally or
 * post to the server. onCreate copies a draft row into the intent extras, then reads group, type,
 * recipient and permissions, and finishes the screen as soon as any of them is missing or refused.
 * Feedback first loads its categories from the API, or from a cached copy, and only then builds
 * the form through applyFeedbackCategories; the other types reach reloadData through
 * scheduleReload. Photos are kept as bare file names in photoFiles, which the thumbnails, draft
 * saves and the upload all share. submitNews posts the form with its photo files and, on success,
 * stores the server's id in the local announcements table before opening the result.
 */
package com.leaf.app.news;

import app.address.AppDatabase;
import app.model.Announcement;
import app.model.BaseActivity;
import app.net.ContactDialogs;
import app.util.AppUtils;
import app.model.GroupInfo;
import app.net.AppSettings;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;
import app.util.NetworkHelper.FilePart;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteNewsActivity extends BaseActivity {

	/**
	 * Target group; a 0 from the intent makes onCreate finish the screen.
	 */
	public int groupId;
	public NewsType newsType;
	/**
	 * Recipient of a notice, required to be non-zero for that type; the other types send and store
	 * it as 0.
	 */
	public int noticeToUserId = 0;
	/**
	 * 0 means no local row exists yet, and a draft passed in the intent sets it. saveNews assigns
	 * a negative id on its first insert, so later saves update that same row instead of inserting
	 * again.
	 */
	public int announcementId = 0;
	/**
	 * Cleared once the form is saved, discarded, deleted or sent, so onBackPressed stops asking to
	 * save a draft.
	 */
	public boolean hasUnsavedChanges = false;

	/**
	 * Destination file for the next gallery pick or camera shot. It is kept in onSaveInstanceState
	 * so the path survives the activity being recreated while another app is in front.
	 */
	public File cameraPhotoFile;
	/**
	 * Bare file names relative to AppUtils.announcementPhotoFolder, in the order they were added.
	 */
	public ArrayList<String> photoFiles;

	public ImageViewHolder imageHolder;

	/**
	 * Passed unchanged to the feedback category request; a missing extra becomes the empty string.
	 */
	public String feedbackExtra = "";
	/**
	 * Keys and values must stay in the same insertion order, because spinner positions are mapped
	 * back to keys by index. Key -1 is the "select" placeholder and key 0 is "uncategorized /
	 * other".
	 */
	public LinkedHashMap<Integer,String> feedbackCategories;
	/**
	 * House id to unit label; key 0 is the "other house" entry, added after the real houses.
	 */
	public LinkedHashMap<Integer,String> houseUnits;

	/**
	 * -1 means no category chosen, which submitNews rejects for feedback; a draft can preset it
	 * before the spinner exists.
	 */
	public int feedbackCategoryId = -1;
	/**
	 * Stays 0 until applyFeedbackCategories picks the first house in the response; sent as
	 * feedback_id_house.
	 */
	public int feedbackHouseId = 0;
	public String feedbackHouseUnitId = "";

	public enum NewsType {
		News,
		Notice,
		Feedback,
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_news);
		setSideMenuEnabled(false,true);

		// Init values
		showTitle("");
		photoFiles = new ArrayList<String>();
		// Restores the pending photo destination after the activity was recreated.
		if (savedInstanceState!=null && savedInstanceState.getString("camera_photo_file")!=null) {
			cameraPhotoFile = new File(savedInstanceState.getString("camera_photo_file"));
		}
		// Starts true; onBackPressed still only prompts when a title, content or photo is present.
		hasUnsavedChanges = true;

		// Check if exists draft
		announcementId = getIntent().getIntExtra("draft_announcementid",0);
		// A draft is loaded only if it is neither sent (sent = 0) nor deleted. Its group, type and
		// recipient are written back into the intent, so the code below treats it like a fresh
		// compose. If no such row matches, the screen finishes.
		if (announcementId!=0) {
			boolean failedDraft = false;
			BaseDatabase db = AppDatabase.getInstance(activity);
			try {
				db.beginTransaction(false);
				String q = "SELECT * FROM announcements WHERE sent = 0 AND deleted = 0 AND announcementid = '"+String.valueOf(announcementId)+"'";
				Cursor cursor = db.rawQuery(q);
				if (cursor.getCount()>0) {
					cursor.moveToFirst();
					Announcement draft = new Announcement(activity,cursor);
					__setText(R.id.title_edit,draft.title);
					__setText(R.id.content_edit,draft.content);
					photoFiles = AppUtils.splitByComma(draft.imagesFilename);
					feedbackCategoryId = draft.feedbackCategoryId;
					getIntent().putExtra("groupid",draft.toGroupId);
					// saveNews stores the lowercase enum name, which is exactly what the "type"
					// checks below compare against.
					getIntent().putExtra("type",draft.newsType);
					getIntent().putExtra("notice_to_userid",draft.noticeToUserId);
				}
				else {
					failedDraft = true;
				}
				cursor.close();
				// Marked successful only after the cursor is read and closed; an exception skips
				// this, and the finally block still ends the transaction.
				db.markTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
			if (failedDraft) {
				finish();
				return;
			}
		}

		// Read intent
		groupId = getIntent().getIntExtra("groupid",0);
		if (groupId==0) {
			finish();
			return;
		}
		// May be null, in which case every title falls back to a plain string resource.
		GroupInfo groupInfo = AppDatabase.getGroupRecord(activity,groupId);
		String s = getIntent().getStringExtra("type");
		// With no "type" extra, or an unknown one, the screen finishes.
		if (s!=null) {
			if (s.equals("notice")) {
				newsType = NewsType.Notice;
				this.noticeToUserId = getIntent().getIntExtra("notice_to_userid",0);
				if (noticeToUserId==0) {
					finish();
					return;
				}
				String announcementIconLabel = "";
				if (groupInfo!=null) {
					announcementIconLabel = GroupInfo.localizedTitle(activity,groupInfo.noticeIconTitle,activity.getString(R.string.notice));
				}
				else {
					announcementIconLabel = activity.getString(R.string.notice);
				}
				// For example, if the localized label is "Notice", the header becomes that label
				// inserted into write_title_format.
				String headerTitle = String.format(getString(R.string.write_title_format),announcementIconLabel);
				setAllTitleTexts(headerTitle);
			}
			else if (s.equals("feedback")) {
				newsType = NewsType.Feedback;
				String customFeedbackTitle = "";
				if (groupInfo!=null) {
					customFeedbackTitle = GroupInfo.localizedTitle(activity,groupInfo.feedbackIconTitle,"");
				}
				String headerTitle = null;
				// A custom feedback title is used only when the group defines a non-empty one;
				// otherwise the fixed write_feedback string is shown.
				if (customFeedbackTitle.length()>0) {
					headerTitle = String.format(getString(R.string.write_title_format),customFeedbackTitle);
				}
				else {
					headerTitle = getString(R.string.write_feedback);
				}
				setAllTitleTexts(headerTitle);
				feedbackExtra = getIntent().getStringExtra("feedback_extra");
				if (feedbackExtra==null) feedbackExtra = "";
				// One specific feedback_extra value replaces the title and subtitle with fixed
				// texts.
				if (feedbackExtra.equals("whoopie")) {
					showTitleAndSubtitle("Acme Customer Service",getString(R.string.feedback_subtitle));
				}
			}
			else if (s.equals("news")) {
				newsType = NewsType.News;
				String announcementIconLabel = "";
				if (groupInfo!=null) {
					announcementIconLabel = GroupInfo.localizedTitle(activity,groupInfo.newsIconTitle,activity.getString(R.string.news));
				}
				else {
					announcementIconLabel = activity.getString(R.string.news);
				}
				String headerTitle = String.format(getString(R.string.write_title_format),announcementIconLabel);
				setAllTitleTexts(headerTitle);
			}
			else {
				finish();
				return;
			}
		}
		else {
			finish();
			return;
		}

		// Check permissions
		if (newsType==NewsType.News && !AppSettings.hasRolePermission("can_write_news",groupId)) {
			finish();
			return;
		}
		else if (newsType==NewsType.Notice && !AppSettings.hasRolePermission("can_write_notice",groupId)) {
			finish();
			return;
		}

		// Init
		__hide(R.id.content_panel);
		// The content panel stays hidden until reloadData shows it. For feedback that happens only
		// after categories are applied, because applyFeedbackCategories is what calls reloadData.
		if (newsType==NewsType.Feedback) {
			__show(R.id.category_spinner);
			feedbackCategories  = new LinkedHashMap<Integer,String>();
			houseUnits = new LinkedHashMap<Integer,String>();
			loadFeedbackCategories();
		}
		else {
			__hide(R.id.category_spinner);
			scheduleReload();
		}

	}

	/**
	 * On success the raw response is cached in the group's row and then applied. When offline, the
	 * cached copy is parsed into an ApiResponse and used if it reports success. In every other
	 * failure, after the error toast, a center button appears that repeats this whole request.
	 */
	public final void loadFeedbackCategories() {
		SyncApi.requestAsync(activity, "announcement/feedback-category.php", "action=get&groupid="+groupId+"&feedback_extra="+feedbackExtra, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse r) {
				if (r.isSuccess()) {
					// The raw JSON is stored as text so the offline path can rebuild an
					// ApiResponse from it later.
					AppDatabase.getInstance(activity).executeAtomically("UPDATE groups SET feedback_categories_api_cache = '"+BaseDatabase.escapeQuotes(r.rawData)+"' WHERE groupid = '"+groupId+"'");
					applyFeedbackCategories(r);
				}
				else {
					if (r.offline) {
						r.showToastError(activity);
						// Fall back to the cached categories of the group
						GroupInfo group = AppDatabase.getGroupRecord(activity,groupId);
						if (group!=null) {
							if (group.feedbackCategoriesApiCache!=null && group.feedbackCategoriesApiCache.length()>0) {
								r = new SyncApi.ApiResponse(activity,group.feedbackCategoriesApiCache);
								if (r.isSuccess()) {
									applyFeedbackCategories(r);
									return;
								}
							}
						}
					}
					else {
						r.showToastError(activity);
					}
					activity.__showCenterButton(new Runnable() {
						@Override
						public void run() {
							loadFeedbackCategories();
						}});
				}
			}
		});
	}

	/**
	 * Rebuilds both maps from the response, fills the spinner, reselects any category preset by a
	 * draft, then builds the form. For example, categories 7 and 9 with the default flag give keys
	 * [-1, 7, 9, 0], and spinner position 2 then sets feedbackCategoryId to 9.
	 */
	public final void applyFeedbackCategories(SyncApi.ApiResponse r) {
		if (r==null) return;
		feedbackCategories.clear();
		houseUnits.clear();
		feedbackCategories.put(-1,getString(R.string.select_option));
		try {
			JSONArray categories = r.json.getJSONArray("categories");
			for (int i=0; i<categories.length(); i++) {
				JSONObject el = categories.getJSONObject(i);
				int categoryId = el.getInt("id_feedback_category");
				String categoryName = el.getString("feedback_category_name");
				feedbackCategories.put(categoryId,categoryName);
			}
			// When the flag is absent, the uncategorized entry is added by default.
			if (r.json.optBoolean("add_uncategorized_category",true)) {
				feedbackCategories.put(0,getString(R.string.uncategorized)+" / "+getString(R.string.other));
			}
			JSONArray houses = r.json.optJSONArray("houses");
			if (houses!=null && houses.length()>0) {
				for (int i=0; i<houses.length(); i++) {
					JSONObject el = houses.getJSONObject(i);
					int houseId = el.getInt("id_house");
					String houseUnitId = el.getString("unitid");
					houseUnits.put(houseId,houseUnitId);
					// Only the first house becomes the default, and only if no house was already
					// chosen, because feedbackHouseId is not reset when the maps are cleared.
					if (feedbackHouseId==0) {
						feedbackHouseId = el.getInt("id_house");
						feedbackHouseUnitId = el.getString("unitid");
					}
				}
				// Added only when at least one house came back, so a response without houses
				// leaves houseUnits empty and the row shows just the group name.
				houseUnits.put(0,getString(R.string.other_house));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		Spinner sp = (Spinner) findViewById(R.id.category_spinner);
		sp.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_dropdown_item,feedbackCategories.values().toArray(new String[0])));
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// keySet and values of a LinkedHashMap iterate in the same order, so the position
				// indexes the matching key.
				feedbackCategoryId = feedbackCategories.keySet().toArray(new Integer[0])[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});

		// The -1 placeholder needs no reselection. A preset category missing from the new list
		// leaves the spinner at its first entry.
		if (feedbackCategoryId>=0) {
			List<?> kl = Arrays.asList(feedbackCategories.keySet().toArray(new Integer[0]));
			int i = kl.indexOf(feedbackCategoryId);
			if (i>=0) {
				sp.setSelection(i);
			}
		}

		reloadData();
	}


	/**
	 * Builds the form: a header row for the recipient or group, the photo and submit buttons,
	 * thumbnails for photoFiles and the delete-draft button. It then reveals the content panel
	 * hidden in onCreate.
	 */
	@Override
	public void reloadData() {

		LinearLayout panel = (LinearLayout) findViewById(R.id.content_panel);

    	imageHolder = new ImageViewHolder(activity,panel);
    	imageHolder.setPanelVisible(true);
    	panel.addView(imageHolder.getRootView(),0);

    	// A notice shows the recipient's profile photo and display name; every other type shows
    	// the group photo.
    	if (newsType==NewsType.Notice) {
        	imageHolder.getThumbView().setupProfilePhoto(noticeToUserId);
        	imageHolder.showErrorMessage(AppDatabase.getUserDisplayName(activity,noticeToUserId));
		}
    	else {
    		imageHolder.getThumbView().setupGroupPhoto(groupId);
    		// Feedback with houses shows the group name with the current house unit as subtitle,
    		// and tapping the row opens a chooser.
    		if (newsType==NewsType.Feedback && houseUnits.size()>0) {
    			imageHolder.setLabels(AppDatabase.getGroupNameById(activity,groupId),houseUnits.get(feedbackHouseId),null);
    			imageHolder.setRowClickListener(new OnClickListener() {
    				@Override
					public void onClick(View v) {
	    				// Labels and actions are filled in parallel, in map order, so the dialog's
	    				// choice at index i runs the action for the same entry.
	    				String[] arr = new String[houseUnits.size()];
	    				Runnable[] actions = new Runnable[houseUnits.size()];
	    				int i = 0;
	    				for (final Map.Entry<Integer,String> entry : houseUnits.entrySet()) {
	    					arr[i] = entry.getValue();
	    					actions[i] = new Runnable() {
								@Override
								public void run() {
									// Updates the id sent to the server, the unit stored locally
									// and the visible subtitle together.
									feedbackHouseId = entry.getKey();
									feedbackHouseUnitId = entry.getValue();
									imageHolder.views.subtitle.setText(feedbackHouseUnitId);
								}};
	    					i += 1;
	    				}
	    				ContactDialogs.showOptionsDialog(activity,getString(R.string.select_option),arr,actions);
    				}});
    			// Opens the chooser right away when there is more than one choice.
    			if (houseUnits.size()>1) {
    				imageHolder.getRootView().performClick();
    			}
    		}
    		else {
    			// Non-feedback groups, or feedback without houses, just show the group name.
    			imageHolder.showErrorMessage(AppDatabase.getGroupNameById(activity,groupId));
    		}
    	}

		findViewById(R.id.add_photo_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The limit is checked before the picker opens, so a fifth photo cannot be started
				// when maxPhotos is 4.
				if (photoFiles.size() >= maxPhotos) {
					UiHelper.showMessageBoxRes(activity,R.string.error,R.string.max_photos_reached,null);
				}
				else {
					Runnable[] functions = new Runnable[2];
					functions[0] = new Runnable() {
						@Override
						public void run() {
							// The gallery path also needs a destination, because onActivityResult
							// compresses the picked image into cameraPhotoFile.
							cameraPhotoFile = createCameraPhotoFile();
							__getGalleryPhoto();
						}};
					functions[1] = new Runnable() {
						@Override
						public void run() {
							cameraPhotoFile = createCameraPhotoFile();
							__getCameraPhoto(cameraPhotoFile);
						}};
					String[] labels = new String[2];
					labels[0] = getString(R.string.galleryphoto);
					labels[1] = getString(R.string.cameraphoto);
					int[] icons = new int[2];
					icons[0] = R.drawable.ic_gallery_white;
					icons[1] = R.drawable.ic_camera_white;
					ContactDialogs.showOptionsDialogWithIcons(activity,null,labels,functions,icons);
				}
			}
		});

		findViewById(R.id.submit_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submitNews();
			}
		});

		// Existing views are removed first, then one thumbnail is made per stored name, for
		// example those restored from a draft.
		LinearLayout photosListContainer = (LinearLayout) findViewById(R.id.photos_container);
		photosListContainer.removeAllViews();
		for (String fileName : photoFiles) {
			addPhotoThumbnail(fileName);
		}


		// Confirming deletes the draft row, clears the unsaved flag and finishes; the button is
		// visible only when announcementId is non-zero.
		findViewById(R.id.delete_draft_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.showConfirmDialog(activity,getString(R.string.confirm),getString(R.string.delete_draft_confirm),getString(R.string.delete),getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppDatabase.getInstance(activity).executeAtomically("DELETE FROM announcements WHERE announcementid = "+String.valueOf(announcementId));
						hasUnsavedChanges = false;
						finish();
					}}, null);
			}
		});

		if (announcementId!=0) {
			__show(R.id.delete_draft_button);
		}
		else {
			__hide(R.id.delete_draft_button);
		}

		__show(R.id.content_panel);

	}

	/**
	 * Upper bound on photoFiles, enforced only when the add-photo button is tapped.
	 */
	public int maxPhotos = 4;

	/**
	 * Inflates one thumbnail, loads the file at 100 dp square and wires tap-to-view. The remove
	 * button drops the name from photoFiles, deletes the file and removes the view.
	 */
	public final void addPhotoThumbnail(final String fileName) {

		final LinearLayout container = (LinearLayout) findViewById(R.id.photos_container);
		// Photos are stored by bare file name under AppUtils.announcementPhotoFolder; images_filename holds
		// these names joined by commas.
		final File file = new File(AppUtils.announcementPhotoFolder+fileName);

		int thumbDimmension = UiHelper.dpToPx(activity,100);

		LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
		final View itemView = inflater.inflate(R.layout.write_news_photo_thumb,container,false);
		final MyImageView thumbView = (MyImageView) itemView.findViewById(R.id.thumb_image);
		thumbView.setFileSizedSource(file.getAbsolutePath(),0,thumbDimmension,thumbDimmension);
		thumbView.setVisibility(View.VISIBLE);

		thumbView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppUtils.viewPhoto(activity,"",file);
			}
		});

		itemView.findViewById(R.id.remove_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Removes the first matching name, so later saves and the upload no longer include
				// it.
				photoFiles.remove(fileName);

				file.delete();
				container.removeView(itemView);

			}
		});

		container.addView(itemView);

	}

	/**
	 * The name joins the group id and whole seconds since the epoch; for example, group 12 at
	 * 1234567 ms gives "12_1234.jpg" in the announcement photo folder.
	 */
	public final File createCameraPhotoFile() {
		return new File(AppUtils.announcementPhotoFolder+String.valueOf(groupId)+"_"+String.valueOf(System.currentTimeMillis()/1000)+".jpg");
	}

	public final void addCapturedPhoto() {
		// Nothing is added if the file was never written, for example when compression produced no
		// output.
		if (cameraPhotoFile.exists()) {
			photoFiles.add(cameraPhotoFile.getName());
			addPhotoThumbnail(cameraPhotoFile.getName());
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		AppUtils.logDebug("onActivityResult() requestCode="+requestCode+" ; resultCode="+resultCode);

		// REQUEST_GALLERY_PHOTO is the gallery request, as the log line below says; the picked
		// content is first copied to a fixed temp file.
		if (requestCode == REQUEST_GALLERY_PHOTO && resultCode == RESULT_OK) {
			AppUtils.logDebug("onActivityResult() REQUESTCODE_GALLERY AND OK");
			// The picked content is copied to one fixed temp file, confirmed by the user, then
			// compressed into cameraPhotoFile and added.
			File tmpFile = new File(AppUtils.tempDir+"tempgalleryphoto.jpg");
			copyActivityResultGalleryContentToTempFile(data,tmpFile);
			if (tmpFile.exists()) {
				AppUtils.confirmPhoto(activity, tmpFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
					@Override
					public void onFileReady(File file) {
						UiHelper.compressImageToFile(file, cameraPhotoFile, 600);
						addCapturedPhoto();
					}
				}, new Runnable() {
					// Cancelling confirmation adds nothing, and cameraPhotoFile is left as is.
					@Override
					public void run() {}});
			}
			else {
				AppUtils.showToastFromResource(activity,R.string.unknown_error);
			}
		}
		else if (requestCode == REQUEST_CAMERA_PHOTO && resultCode == RESULT_OK) {
			// The camera wrote straight to cameraPhotoFile; after confirmation the image is
			// compressed back into that same file.
			AppUtils.logDebug("onActivityResult() REQUESTCODE_CAMERA AND OK");
			AppUtils.confirmPhoto(activity, cameraPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
				@Override
				public void onFileReady(File file) {
					UiHelper.compressImageToFile(file, cameraPhotoFile, 600);
					addCapturedPhoto();
				}
			}, new Runnable() {
				@Override
				public void run() {}});
		}

	}

	@Override
	public void onBackPressed() {
		// If the base class handles the back press, nothing else happens.
		if (!handleBackPressed()) return;
		// Prompts only while changes are unsaved and something was entered. Both answers clear the
		// flag and call onBackPressed again, which then takes the else branch and leaves.
		if (hasUnsavedChanges && (__getText(R.id.title_edit).length()>0 || __getText(R.id.content_edit).length()>0 || photoFiles.size()>0)) {
			UiHelper.showConfirmDialogRes(activity,R.string.save_draft,R.string.save_draft_confirm,R.string.yes,R.string.cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saves as a draft with sent = 0, the state onCreate looks for when reopening
					// drafts.
					saveNews(false);
					hasUnsavedChanges = false;
					onBackPressed();
				}},new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hasUnsavedChanges = false;
					onBackPressed();
				}});
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a chosen destination is stored; onCreate reads it back under the same key.
		if (cameraPhotoFile!=null) {
			outState.putString("camera_photo_file",cameraPhotoFile.getAbsolutePath());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An existing row is updated in place; otherwise a new row is inserted with a fresh negative
	 * id. sync false stores sent = 0 (a reopenable draft), and true stores sent = 2.
	 */
	public final void saveNews(boolean sync) {
		if (announcementId!=0) {
			AppDatabase.getInstance(activity).executeAtomically("UPDATE announcements SET " +
					"newstype = '"+newsType.name().toLowerCase()+"'" +
					", notice_touserid = "+String.valueOf(noticeToUserId) +
					", togroupid = "+String.valueOf(groupId) +
					", title = '"+BaseDatabase.escapeQuotes(__getText(R.id.title_edit))+"'" +
					", content = '"+BaseDatabase.escapeQuotes(__getText(R.id.content_edit))+"'" +
					", images_filename = '"+ AppUtils.joinWithComma(photoFiles)+"'" +
					", date = '"+AppUtils.getCurrentDateTime()+"'" +
					", lastupdate = '"+AppUtils.getCurrentDateTime()+"'" +
					", id_feedback_category = "+feedbackCategoryId +
					", read = 1" +
					", sent = "+(sync ? "2" : "0")+"" +
					", id_feedback_category = '"+String.valueOf(feedbackCategoryId)+"'" +
					" WHERE announcementid = "+announcementId);
		}
		else {
			// Local drafts use negative ids below the lowest existing one
			announcementId = AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT announcementid FROM announcements ORDER BY announcementid ASC LIMIT 1"));
			// One below the lowest existing id, forced negative. For example, a lowest id of -3
			// gives -4, while a lowest of 15 gives 14, which becomes -1.
			announcementId--;
			if (announcementId >= 0) {
				announcementId = -1;
			}
			AppDatabase.getInstance(activity).executeAtomically("INSERT INTO announcements (" +
					"announcementid," +
					"newstype," +
					"notice_touserid," +
					"byuserid," +
					"togroupid," +
					"title," +
					"content," +
					"images_filename," +
					"date," +
					"lastupdate," +
					"id_feedback_category," +
					"read," +
					"sent" +
					") VALUES (" +
					announcementId+"," +
					"'"+newsType.name().toLowerCase()+"'," +
					noticeToUserId+"," +
					AppSettings.userId+"," +
					groupId+"," +
					"'"+BaseDatabase.escapeQuotes(__getText(R.id.title_edit))+"'," +
					"'"+BaseDatabase.escapeQuotes(__getText(R.id.content_edit))+"'," +
					"'"+AppUtils.joinWithComma(photoFiles)+"'," +
					"'"+AppUtils.getCurrentDateTime()+"'," +
					"'"+AppUtils.getCurrentDateTime()+"'," +
					feedbackCategoryId+"," +
					"1,"+(sync ? "2" : "0")+")");
		}
		// Shown for both draft saves and offline feedback saves.
		AppUtils.showToastFromResource(activity,R.string.saved);
	}

	
	/**
	 * Checks the form, asks for confirmation, then posts the fields and every photo file. The
	 * success, server-error, offline-feedback and other-failure outcomes are each handled in the
	 * response.
	 */
	public final void submitNews() {

		final String title = __getText(R.id.title_edit);
		final String content = __getText(R.id.content_edit);

		// Title and content are both required for every type.
		if (title.length()==0 || content.length()==0) {
			UiHelper.showMessageBoxRes(activity,R.string.error,R.string.fill_title_content, null);
			return;
		}
		else if (newsType==NewsType.Feedback && feedbackCategoryId==-1) {
			// Feedback must have a real category; 0, "uncategorized / other", is accepted.
			UiHelper.showMessageBox(activity,getString(R.string.error),String.format(getString(R.string.field_required_format),getString(R.string.category)), null);
			return;
		}

		UiHelper.showConfirmDialogRes(activity,R.string.confirm,R.string.send_confirm,R.string.yes,R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				__showLoadingIndicator(false);

				Map<String, String> params = new HashMap<String, String>();
				params.put("groupid", String.valueOf(groupId));
				params.put("title", title);
				params.put("content", content);
				// The names go in as a comma-joined field, and the files themselves follow as
				// "images[]" parts, one per name in the same order.
				params.put("images_filename", AppUtils.joinWithComma(photoFiles));
				params.put("newstype", newsType.name().toLowerCase());
				params.put("notice_touserid", String.valueOf(noticeToUserId));
				// The category and house are sent only for feedback.
				if (newsType==NewsType.Feedback) {
					params.put("id_feedback_category", String.valueOf(feedbackCategoryId));
					params.put("feedback_id_house", String.valueOf(feedbackHouseId));
				}

				ArrayList<FilePart> files = new ArrayList<FilePart>();

				for (String fname : photoFiles) {
					FilePart fpart = new FilePart(new File(AppUtils.announcementPhotoFolder+fname), "images[]", "image/jpeg");
					files.add(fpart);
				}

				SyncApi.postWithFilesAsync(activity,
						"announcement/post-new.php",
						params, files, new SyncApi.ResponseListener() {
							@Override
							public void onResponse(SyncApi.ApiResponse r) {

								if (activity==null) return;

								__hideLoadingIndicator();

								if (r.isSuccess()) {
									// The server's new id comes back in the message; a missing or
									// non-numeric value parses to 0 and is treated as a failure.
									int resultNewsId = AppUtils.parseIntOrZero(r.message);
									if (resultNewsId == 0) {
										UiHelper.showMessageBoxRes(activity, R.string.send_failed, R.string.unknown_error, null);
										return;
									}

									// Update DB
									if (announcementId != 0) {
										// The draft row is renumbered to the server id and marked
										// sent = 1, so it no longer matches the draft query in
										// onCreate.
										AppDatabase.getInstance(activity).executeAtomically("UPDATE announcements SET " +
												"newstype = '" + newsType.name().toLowerCase() + "'" +
												", notice_touserid = " + String.valueOf(noticeToUserId) +
												", announcementid = " + String.valueOf(resultNewsId) +
												", togroupid = " + String.valueOf(groupId) +
												", title = '" + BaseDatabase.escapeQuotes(__getText(R.id.title_edit)) + "'" +
												", content = '" + BaseDatabase.escapeQuotes(__getText(R.id.content_edit)) + "'" +
												", images_filename = '" + AppUtils.joinWithComma(photoFiles) + "'" +
												", date = '" + AppUtils.getCurrentDateTime() + "'" +
												", lastupdate = '" + AppUtils.getCurrentDateTime() + "'" +
												", id_feedback_category = " + feedbackCategoryId +
												", feedback_house_unitid = '" + BaseDatabase.escapeQuotes(feedbackHouseUnitId) + "'" +
												", read = 1" +
												", sent = 1" +
												" WHERE announcementid = " + announcementId);
									} else {
										// Without a draft, a new row is stored under the server
										// id, already marked read and sent.
										AppDatabase.getInstance(activity).executeAtomically("INSERT INTO announcements (" +
												"newstype," +
												"notice_touserid," +
												"announcementid," +
												"byuserid," +
												"togroupid," +
												"title," +
												"content," +
												"images_filename," +
												"date," +
												"lastupdate," +
												"id_feedback_category," +
												"feedback_house_unitid," +
												"read," +
												"sent" +
												") VALUES (" +
												"'" + newsType.name().toLowerCase() + "'," +
												noticeToUserId + "," +
												resultNewsId + "," +
												AppSettings.userId + "," +
												groupId + "," +
												"'" + BaseDatabase.escapeQuotes(__getText(R.id.title_edit)) + "'," +
												"'" + BaseDatabase.escapeQuotes(__getText(R.id.content_edit)) + "'," +
												"'" + AppUtils.joinWithComma(photoFiles) + "'," +
												"'" + AppUtils.getCurrentDateTime() + "'," +
												"'" + AppUtils.getCurrentDateTime() + "'," +
												"'" + feedbackCategoryId + "'," +
												"'" + BaseDatabase.escapeQuotes(feedbackHouseUnitId) + "'," +
												"1,1)");
									}

									// The flag is cleared before finish, then the stored
									// announcement is opened by its server id.
									hasUnsavedChanges = false;
									AppUtils.showToast(activity, getString(R.string.saved));
									AppUtils.openAnnouncement(activity, resultNewsId);
									finish();

								} else if (r.hasStatus(-4)) {
									// A -4 status shows the server's message as an error number
									// and keeps the form open.
									String serverError = r.message;
									UiHelper.showMessageBox(activity, getString(R.string.send_failed), getString(R.string.server_error) + " (#" + serverError + ")", null);
								} else if (newsType == NewsType.Feedback && r.offline) {
									// Keep the feedback locally so it can be sent later
									saveNews(true);
									// saveNews(true) assigns a negative id if none existed.
									// Closing the dialog clears the flag and finishes; offline
									// news or notices instead reach the generic error dialog.
									UiHelper.showMessageBoxResCancelable(activity, R.string.offline, R.string.saved_send_later, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											hasUnsavedChanges = false;
											finish();
										}
									}, false);
								} else {
									// Any other failure keeps the form and its photos so the user
									// can retry.
									r.showErrorDialog(activity);
								}
							}}, null);
			}
		},null);
	}


}
