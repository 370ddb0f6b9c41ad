/*
 * Builds the screen where a user requests, views, extends or deletes a season pass and lists its
 * holders, using data from "iwantto/seasonpass.php". onCreate reads the pass id and calls
 * scheduleReload. reloadData sends the load request, and loadCallback stores the houses, form
 * values and permission flags, then calls buildHouseSpinner. Choosing a house runs
 * updateTitleField, buildForm and updateFieldsAfterChangeHouse, which create the form widgets on
 * first use and refill them on later calls. Holder cards in memberListLayout and the MemberEntry
 * objects in memberEntries must stay index-aligned. A photo pick passes currentMemberIndex,
 * photoType and tempPhotoFile through onActivityResult to refreshPhotoView.
 */
package com.leaf.app.iwantto.seasonpass;

import app.model.BaseActivity;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.address.AppDatabase;
import app.form.ButtonRow;
import app.form.CheckBoxRow;
import app.form.DateFormField;
import app.form.FormField;
import app.form.SpinnerPanel;
import app.ui.form.ImageViewHolder;
import app.util.AppUtils;
import app.util.NetworkHelper;
import app.util.UiHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyImageView;
import com.leaf.common.view.MyScrollView;
import com.thebnich.floatinghintedittext.FloatingHintEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed server data, the permission flags and every form widget. The widgets are
 * created lazily on the first buildForm call and reused afterwards, so repeated rebuilds update
 * them in place rather than adding duplicates.
 */
public class RequestSeasonPassActivity extends BaseActivity {

	/**
	 * 0 means a new request. It starts as the intent extra and is then replaced by
	 * form_values.id_season_pass on each load, so once a first submit succeeds, later submits
	 * carry the saved id and the button reads "update".
	 */
	public int seasonPassId;
    /**
     * Taken from is_approved, defaulting to 0; buildForm shows -1 as rejected, 0 as pending and 1
     * as approved. It is also the fallback for canEdit when can_edit is absent.
     */
    public int status;
	/**
	 * Server house list. The position of each entry matches the position of the same house in
	 * houseSpinner.
	 */
	public JSONArray houses;
	/**
	 * Never null after a successful load, because a missing form_values object is replaced by an
	 * empty JSONObject.
	 */
	public JSONObject formValues;
	/**
	 * Saved holders of the pass; null when the response has no season_pass_member array.
	 */
	public JSONArray members;

	/**
	 * Parent of every dynamically added widget. Children keep the order in which buildForm first
	 * creates them, and refreshConfirmBox inserts relative to the end of this list.
	 */
	public LinearLayout formLayout;
	public ImageViewHolder statusBox;
	public SpinnerPanel houseSpinner;
	public SpinnerPanel typeSpinner;
	public FormField extendReasonField;
	public DateFormField extendDatePicker;
	public ButtonRow extendButton;
	public ImageViewHolder addMemberBox;

	/**
	 * Present only while the selected type matches a confirm_box entry; submitSeasonPass blocks
	 * submission while it is unchecked.
	 */
	public CheckBoxRow confirmBox;
	/**
	 * Link and text of the confirm entry currently shown. The link is posted as agreed_to_url when
	 * the box is ticked.
	 */
	public String confirmUrl = "";
	public String confirmText = "";
	/**
	 * URL the user has already agreed to. When it equals the confirm link, the box starts checked
	 * and locked.
	 */
	public String agreeUrl;

	/**
	 * Defaults used until the first load; loadCallback then recomputes all three from form_values.
	 */
	public boolean canEdit = true;
	public boolean canDelete = false;
	public boolean canExtend = false;
	// set when the form has unsaved changes
	public boolean changed = false;

	/**
	 * Created at most once, and only when the pass came from an applicant.
	 */
	public ImageViewHolder applicantBox;

	/**
	 * Child i is the card for memberEntries.get(i); every add and remove updates both lists
	 * together.
	 */
	public LinearLayout memberListLayout;

	/**
	 * Snapshot of one houses entry, rebuilt from JSON on every getHouseObject call. Changing a
	 * field here does not persist.
	 */
	public class SeasonPassHouse {
		public String url; // can be empty
		public ArrayList<String> typeNames; // localized names to display
		public ArrayList<String> typeKeys; // keys to be sent to server
		/**
		 * getHouseObject reads max_days and max_holder as required keys, so these defaults never
		 * reach callers; a missing key makes it return null instead.
		 */
		public long maxDays = 186L;
		public int maxHolder = 1;
        /**
         * Compared with 0 and 1. Only 1 adds the purpose label and sends the third file on submit.
         */
        public int otherFileEnabled = 0;
        public String otherFilePurpose = "";
        public String samplePhotoUrl = "";
        public String sampleIcUrl = "";

		/**
		 * Field keys such as "name", "ic", "face_photo" or "other_file". A key in requiredFields
		 * gets a " *" marker and is checked on submit; a key in hiddenFields hides the matching
		 * input.
		 */
		public ArrayList<String> requiredFields;
		public ArrayList<String> hiddenFields;
		/**
		 * Optional confirm_box array read by refreshConfirmBox; null when the key is absent.
		 */
		public JSONArray confirmBox;
	}

	public FormField titleField;
	public DateFormField startDateField;
	public DateFormField endDateField;

	/**
	 * Holds the submit or update button row, which calls submitSeasonPass.
	 */
	public ButtonRow addMemberButton;
	private View deleteSeasonPassRow;

	/**
	 * Card index targeted by the photo pick in progress; -1 until the first pick starts.
	 */
	public int currentMemberIndex = -1;
	/**
	 * Where the camera writes its capture and where the confirmed image is compressed. After
	 * refreshPhotoView, the member entry refers to this same file.
	 */
	public File tempPhotoFile;
	
	/**
	 * Per-card state kept at the same index as its card. The changed flags mark files picked
	 * locally, which are the only ones uploaded.
	 */
	public class MemberEntry {
		public int memberId;
		public File facePhoto;
		public File icPhoto;
		public boolean faceChanged;
		public boolean icChanged;
        public File otherFile;
        public boolean otherFileChanged;

		public String digitalPassUrl;
		public String smsContent;
	}

    /**
     * Which of the three file slots on a holder card a pick or lookup refers to.
     */
    public enum PhotoType {
        FacePhoto,
        IcPhoto,
        OtherFile;
    }

	/**
	 * Slot of the current pick. refreshPhotoView and getMemberPhotoFile both read it, so it must
	 * be set before the camera or gallery is started.
	 */
	public PhotoType photoType = PhotoType.FacePhoto;

	/**
	 * Parallel to the children of memberListLayout.
	 */
	public ArrayList<MemberEntry> memberEntries = new ArrayList<>();
	/**
	 * Server ids of holders removed in this session. They are sent as delete_id_season_pass_member
	 * and cleared after a successful submit.
	 */
	public ArrayList<Integer> deletedMemberIds = new ArrayList<>();

    /**
     * Resolves the slot through the photoType field rather than an argument.
     */
    public final File getMemberPhotoFile(int memberIndex){
        return getMemberPhotoFileOfType(memberIndex, null);
    }
    /**
     * A non-null argument wins, and null falls back to the field. For example, (2, null) with the
     * field set to IcPhoto returns entry 2's icPhoto. Any other type resolves to facePhoto. The
     * result is null when that slot has no file yet.
     */
    public final File getMemberPhotoFileOfType(int memberIndex, PhotoType photoType){
        if((photoType != null && photoType == PhotoType.IcPhoto) || (photoType == null && this.photoType == PhotoType.IcPhoto)){
            return memberEntries.get(memberIndex).icPhoto;
        }
        else if((photoType != null && photoType == PhotoType.OtherFile) || (photoType == null && this.photoType == PhotoType.OtherFile)){
            return memberEntries.get(memberIndex).otherFile;
        }
        else {
            return memberEntries.get(memberIndex).facePhoto;
        }
    }

	/**
	 * Shows the shareable link cards only for a new request whose selected house has a url that is
	 * neither empty nor "Disabled". Otherwise it hides all four views and returns before touching
	 * the link field.
	 */
	public final void updateTitleField(){
		final String titleValue = getHouseObject().url;
		boolean hidden = seasonPassId != 0 || titleValue.length() == 0 || titleValue.equals("Disabled");

		findViewById(ViewIds.step1_card).setVisibility(hidden ? View.GONE : View.VISIBLE);
		findViewById(ViewIds.step2_card).setVisibility(hidden ? View.GONE : View.VISIBLE);
		findViewById(ViewIds.instruction_divider).setVisibility(hidden ? View.GONE : View.VISIBLE);
		findViewById(ViewIds.link_card).setVisibility(hidden ? View.GONE : View.VISIBLE);

		if(hidden){
			return;
		}

		ViewGroup uploadCard = (ViewGroup) findViewById(ViewIds.link_card);

		TextView label = uploadCard.findViewById(ViewIds.link_card_label);
		label.setVisibility(View.GONE);

		final EditText urlField = uploadCard.findViewById(ViewIds.link_input);
		// The tag is null only on the first call, so the watcher is attached once. Later calls
		// only change the tag, and the same watcher then guards the new value.
		if(urlField.getTag() == null){
			urlField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String newValue = s.toString();
					// Restoring the tag value calls afterTextChanged again, but the text now
					// equals the tag, so the check stops there.
					if(!newValue.equals(urlField.getTag().toString())){
						// reset to old value, the link can only be copied
						urlField.setText(urlField.getTag().toString());
					}
				}
			});
		}
		// The tag must be set before setText. On the first call getTag would otherwise be null
		// inside the watcher, and on later calls the watcher would revert to the previous house's
		// link.
		urlField.setTag(titleValue);
		urlField.setText(titleValue);

		// Listeners are replaced on each call so they capture the current house's link.
		uploadCard.findViewById(ViewIds.copy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.copyToClipboard(activity, titleValue);
				AppUtils.showToastFromResource(activity, StringRes.copied_to_clipboard);
			}
		});
        uploadCard.findViewById(ViewIds.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.shareText(activity, titleValue);
            }
        });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(ViewResIds.activity_request_season_pass);
		setSideMenuEnabled(false, true);
		showTitle(getString(StringRes.request_season_pass));

		// A missing extra gives 0, which is a new request. For a positive id, the notification
		// tagged "seasonpass" plus that id is cancelled.
		seasonPassId = this.getIntent().getIntExtra("id_season_pass", 0);
		if(seasonPassId > 0){
			NotificationHelper.cancelNotificationByTag(activity, "seasonpass" + seasonPassId);
		}

		scheduleReload();
	}
		
	@Override
	public void reloadData(){
		formLayout = (LinearLayout) findViewById(ViewIds.form_layout);
		int labelRes = StringRes.step_format;
		((TextView)findViewById(ViewIds.step1_card).findViewById(ViewIds.step_title)).setText(getString(labelRes, "1") + ": " + getString(StringRes.instruction_step1));
		((TextView)findViewById(ViewIds.step2_card).findViewById(ViewIds.step_title)).setText(getString(labelRes,"2") + ": " + getString(StringRes.instruction_step2));

		SyncApi.requestWithLoading(activity,"iwantto/seasonpass.php", seasonPassId > 0 ? "id_season_pass=" + seasonPassId : "", loadCallback);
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
	 * Returns early when handleBackPressed returns false. For an editable form with any change
	 * flag set, it asks before leaving, and confirming finishes the activity directly instead of
	 * calling super.
	 */
	@Override
	public void onBackPressed() {
		if(!handleBackPressed()){
			return;
		}
		if(canEdit) {
			if(changed
					|| (titleField != null && titleField.isChanged())
					|| (typeSpinner != null && typeSpinner.isChanged())
					|| (startDateField != null && startDateField.isChanged())
					|| (endDateField != null && endDateField.isChanged())) {
				// ask before discarding unsaved changes
				UiHelper.showConfirmDialogRes(activity, StringRes.confirm, StringRes.discard_changes, StringRes.discard, StringRes.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RequestSeasonPassActivity.this.finish();
					}
				}, null);
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * Parses the houses entry at the spinner's selected position, treating -1 as 0. Any missing
	 * required key throws JSONException, which is printed and turns the result into null.
	 */
	public final SeasonPassHouse getHouseObject(){
		app.util.AppUtils.logDebug("getSeasonPassHouseObject()");

		try {
			int pos = houseSpinner.getSpinner().getSelectedItemPosition() == -1 ? 0 : houseSpinner.getSpinner().getSelectedItemPosition();
			JSONObject houseObject = houses.getJSONObject(pos);

			SeasonPassHouse house = new SeasonPassHouse();
			house.url = houseObject.getString("url");
			// these keys must be present, their values are not used here
			houseObject.getString("unitid");
			houseObject.getString("group_name");
			houseObject.getInt("id_group");
			houseObject.getInt("id_house");
			houseObject.getInt("id_house_member");

			house.samplePhotoUrl = houseObject.optString("sample_face_photo_url");
            house.sampleIcUrl = houseObject.optString("sample_ic_photo_url");

			JSONArray requiredArray = houseObject.getJSONArray("required_fields");
			house.requiredFields = new ArrayList<>();
			for(int i = 0; i < requiredArray.length(); ++i){
				house.requiredFields.add(requiredArray.getString(i));
			}

			JSONArray hideArray = houseObject.optJSONArray("hide_fields");
			house.hiddenFields = new ArrayList<>();
			if(hideArray != null) {
				for (int i = 0; i < hideArray.length(); ++i) {
					house.hiddenFields.add(hideArray.getString(i));
				}
			}


			// Both type_name and translation_key are required on each type. typeNames and typeKeys
			// are filled in the same order, so a spinner position maps straight to the key sent to
			// the server.
			JSONArray types = houseObject.getJSONArray("types");

			house.typeNames = new ArrayList<>();
			house.typeKeys = new ArrayList<>();
			for(int i = 0; i < types.length() ; ++i){
				JSONObject typeObject = types.getJSONObject(i);

				String typeTranslation = typeObject.getString("type_name");
				String translationKey = typeObject.getString("translation_key");

				// type name to be sent to server is this translation key
				house.typeKeys.add(translationKey);

				// show a localized type name if a string resource exists for the key
				int translateId = AppUtils.getStringResourceId(activity, translationKey);
				if(translateId > 0){
					translationKey = getString(translateId);
				}
				else {
					translationKey = AppUtils.capitalize(typeTranslation);
				}

				house.typeNames.add(translationKey);
			}

			house.maxDays = houseObject.getLong("max_days");
			house.maxHolder = houseObject.getInt("max_holder");

            // optInt gives 0 when the key is absent, which disables the extra file slot.
            house.otherFileEnabled = houseObject.optInt("other_file_upload_enabled");
            house.otherFilePurpose = houseObject.optString("other_file_upload_purpose");

			house.confirmBox = houseObject.optJSONArray("confirm_box");

			return house;
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return null;
	}
	
	/**
	 * With no houses, it shows a notice whose button finishes the activity. Otherwise each entry
	 * is labelled "unitid, group_name". The spinner and its listener are created once, and later
	 * loads only replace the items. The house is locked for an existing pass.
	 */
	public final void buildHouseSpinner() throws JSONException {
	
		if(houses.length() == 0){
            UiHelper.showMessageBoxResCancelable(activity, StringRes.notice, StringRes.no_house_available, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, false);
            return;
		}
        else {
			LinearLayout confirmLayout = (LinearLayout) findViewById(ViewIds.house_container);
            confirmLayout.setVisibility(View.VISIBLE);

			String[] values = new String[houses.length()];
			for (int i = 0; i < houses.length(); ++i) {
				JSONObject houseObject = houses.getJSONObject(i);
				String group = houseObject.getString("unitid") + ", " + houseObject.getString("group_name");
				values[i] = group;
				
			}
			if(houseSpinner == null) {
				houseSpinner = new SpinnerPanel(activity, confirmLayout, getString(StringRes.house), null, values, null);
				houseSpinner.buildView();
				confirmLayout.addView(houseSpinner.buildView(), 0);
				// Any house selection refreshes the link card, rebuilds the form (filling saved
				// values only for an existing pass) and reapplies required and hidden markers to
				// existing cards.
				houseSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

						updateTitleField();

						app.util.AppUtils.logDebug("buildForm() after change house");
						buildForm(seasonPassId > 0);

						updateFieldsAfterChangeHouse();
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
			}
			else{
				houseSpinner.setItems(values);
			}

			houseSpinner.getSpinner().setSelection(0);
			houseSpinner.setSpinnerEnabled(seasonPassId == 0);
		}

		updateTitleField();
		// clear the change flags once the loaded data has been applied to the form
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				changed = false;
				if(titleField != null){
					titleField.changed = false;
				}
				if(typeSpinner != null){
					typeSpinner.spinnerChanged = false;
				}
				if(startDateField != null){
					startDateField.changed = false;
				}
				if(endDateField != null){
					endDateField.changed = false;
				}
			}
		}, 800L);
	}
	
	/**
	 * Both branches run a confirm screen and then compress the accepted image into tempPhotoFile
	 * before refreshPhotoView. A gallery pick is first copied to a fixed temp file. A camera shot
	 * is already in tempPhotoFile, which the pick handler set. Cancelling leaves the card
	 * unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		app.util.AppUtils.logDebug("onActivityResult 1");
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		app.util.AppUtils.logDebug("onActivityResult. requestCode=" + requestCode + " ; resultCode=" + resultCode);

		if (requestCode == REQUEST_GALLERY_PHOTO && resultCode == RESULT_OK) {
			// The same name is reused for every gallery pick, because its content is always copied
			// onward into tempPhotoFile.
			File tempGalleryFile = new File(app.util.AppUtils.tempDir + "tempgalleryphoto.jpg");
			copyActivityResultGalleryContentToTempFile(imageReturnedIntent, tempGalleryFile);

			if(tempGalleryFile.exists()) {
				app.util.AppUtils.confirmPhoto(activity, tempGalleryFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
					@Override
					public void onFileReady(File correctedFile) {
						UiHelper.compressImageToFile(correctedFile, tempPhotoFile, 600);
						refreshPhotoView();
					}
				}, new Runnable() {
					@Override
					public void run() {
						// cancel
					}
				});
			}
			else{
				AppUtils.showToastFromResource(activity, StringRes.photo_not_found);
			}
		}
		else if(requestCode == REQUEST_CAMERA_PHOTO && resultCode == RESULT_OK)
		{
			app.util.AppUtils.confirmPhoto(activity, tempPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
				@Override
				public void onFileReady(File correctedFile) {
					UiHelper.compressImageToFile(correctedFile, tempPhotoFile, 600);
					refreshPhotoView();
				}
			}, new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	}


	/**
	 * Also reused by extend and submit on success, so those responses carry the same houses and
	 * form_values shape. Responses that arrive after the activity is finished are dropped.
	 */
	public SyncApi.ResponseListener loadCallback = new SyncApi.ResponseListener(){
		@Override
		public void onResponse(SyncApi.ApiResponse json) {

			if(activity == null || finished){
				return;
			}

			if(json.isSuccess()){
				try {
					houses = json.json.getJSONArray("houses");
					formValues = AppUtils.getFirstJsonObject(json.json, "form_values");
					if(formValues == null){
						formValues = new JSONObject();
					}
					// A saved pass id arriving here switches later submits from create to update.
					seasonPassId = formValues.optInt("id_season_pass", 0);
					status = formValues.optInt("is_approved", 0);
					members = formValues.optJSONArray("season_pass_member");
					agreeUrl = formValues.optString("is_agree_to_url");

					// Without explicit flags, for example with status 1 and no can_edit or
					// can_delete, canEdit is false and canDelete follows it to false. canExtend is
					// true only when the server sends it.
					canEdit = formValues.opt("can_edit") != null ? formValues.optBoolean("can_edit") : status == 0;
					canDelete = formValues.opt("can_delete") != null ? formValues.optBoolean("can_delete") : canEdit;
					if(formValues.opt("can_extend") != null){
						canExtend = formValues.optBoolean("can_extend");
					}
					else {
						canExtend = false;
					}

					buildHouseSpinner();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			else if(json.hasStatus(-2)){
				UiHelper.showMessageBoxRes(activity, StringRes.notice, StringRes.not_editable, null);
			}
		}
	};

	/**
	 * The name is the current time in whole seconds plus ".jpg" inside photoDir.
	 */
	public final File createTempPhotoFile(){
        File tempFile = new File(app.util.AppUtils.photoDir, System.currentTimeMillis()/1000 + ".jpg");
		return tempFile;
	}
	
	/**
	 * Appends one holder card and its MemberEntry at the same index, which is the child count
	 * before insertion. A null object gives a blank card with memberId 0. Otherwise inputs and the
	 * three photo slots are filled from JSON, with photos cached in photoDir under the URL's file
	 * name.
	 */
	public final void addMemberView(final JSONObject object) {
		changed = true; // reset after loading finishes

		final View card = LayoutInflater.from(activity).inflate(ViewResIds.item_season_pass_holder, memberListLayout, false);
		final int listIndex = memberListLayout.getChildCount();
		card.setTag(listIndex);
		
		memberEntries.add(new MemberEntry());
		
		if(canEdit) {
			card.findViewById(ViewIds.delete_button).setVisibility(View.VISIBLE);
			card.findViewById(ViewIds.delete_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// find item by this view
					int actualIndex = 0;
					for (int i = 0; i < memberListLayout.getChildCount(); ++i) {
						if (memberListLayout.getChildAt(i) == card) {
							actualIndex = i;
							break;
						}
					}

					MemberEntry memberEntry = memberEntries.get(actualIndex);
					// Ids above 0 belong to saved holders and are queued so submit asks the server
					// to delete them. New cards have nothing to delete.
					if(memberEntry.memberId > 0){
						deletedMemberIds.add(memberEntry.memberId);
					}

					memberListLayout.removeView(card);
					memberEntries.remove(actualIndex);

					// remove any photo on deleted card
					if (memberEntry.facePhoto != null && memberEntry.facePhoto.exists()) {
						memberEntry.facePhoto.delete();
					}
					if (memberEntry.icPhoto != null && memberEntry.icPhoto.exists()) {
						memberEntry.icPhoto.delete();
					}
                    if (memberEntry.otherFile != null && memberEntry.otherFile.exists()) {
                        memberEntry.otherFile.delete();
                    }

					// Re-shows the add row once the count drops below maxHolder.
					updateAddMemberButton();
				}
			});
		}
		else{
			card.findViewById(ViewIds.delete_button).setVisibility(View.GONE);
		}

		TextView cardHeaderLabel = card.findViewById(ViewIds.card_header);
		cardHeaderLabel.setText(getString(StringRes.holder) + " #" + (listIndex + 1));

		EditText nameView = (FloatingHintEditText) card.findViewById(ViewIds.name_input);
		EditText nricView = (FloatingHintEditText) card.findViewById(ViewIds.ic_input);
		EditText phoneView = (FloatingHintEditText) card.findViewById(ViewIds.phone_input);
		EditText emailView = (FloatingHintEditText) card.findViewById(ViewIds.email_input);
		EditText vehicleModelView = (FloatingHintEditText) card.findViewById(ViewIds.vehicle_model_input);
		EditText vehicleNumberField = (FloatingHintEditText) card.findViewById(ViewIds.vehicle_number_input);

		final com.leaf.app.view.MyImageView facePhotoView = (com.leaf.app.view.MyImageView) card.findViewById(ViewIds.face_photo_view);
		final com.leaf.app.view.MyImageView icPhotoView = (com.leaf.app.view.MyImageView) card.findViewById(ViewIds.ic_photo_view);
		final com.leaf.app.view.MyImageView otherPhotoView = (com.leaf.app.view.MyImageView) card.findViewById(ViewIds.other_file_view);

		Button smsButton = card.findViewById(ViewIds.share_button);

		SeasonPassHouse house = getHouseObject();

		ArrayList<String> requiredFieldsArray = house.requiredFields;
		// Weight sum 2 or 3 lets the visible photo slots split the row evenly.
		if(house.otherFileEnabled == 0){
            __hide(card, ViewIds.other_file_container);
			((LinearLayout)card.findViewById(ViewIds.photo_row)).setWeightSum(2);
        }
        else{
            __show(card, ViewIds.other_file_container);
			((LinearLayout)card.findViewById(ViewIds.photo_row)).setWeightSum(3);
        }

		// Only adds " *" markers; unlike updateFieldsAfterChangeHouse it never removes them.
		if(requiredFieldsArray.contains("name")){
			nameView.setHint(getString(StringRes.name) + " *");
		}
		if(requiredFieldsArray.contains("ic")){
			nricView.setHint(getString(StringRes.ic_number) + " *");
		}
		if(requiredFieldsArray.contains("phone_number")){
			phoneView.setHint(getString(StringRes.phone_number) + " *");
		}
		if(requiredFieldsArray.contains("email")){
			emailView.setHint(getString(StringRes.email) + " *");
		}
		if(requiredFieldsArray.contains("vehicle_number")){
			vehicleNumberField.setHint(getString(StringRes.vehicle_number) + " *");
		}
		if(requiredFieldsArray.contains("vehicle_model")){
			vehicleModelView.setHint(getString(StringRes.vehicle_model) + " *");
		}
		if(requiredFieldsArray.contains("ic_photo")){
			TextView label = card.findViewById(ViewIds.ic_photo_label);
			label.setText(getString(StringRes.ic_photo) + " *");
		}
		if(requiredFieldsArray.contains("face_photo")){
			TextView label = card.findViewById(ViewIds.face_photo_label);
			label.setText(getString(StringRes.face_photo) + " *");
		}
		if(house.otherFileEnabled == 1 ){
            TextView label = card.findViewById(ViewIds.other_file_label);
            label.setText(house.otherFilePurpose + (requiredFieldsArray.contains("other_file") ? " *" : ""));
        }

		nameView.setEnabled(canEdit);
		nricView.setEnabled(canEdit);
		phoneView.setEnabled(canEdit);
		emailView.setEnabled(canEdit);
		vehicleModelView.setEnabled(canEdit);
		vehicleNumberField.setEnabled(canEdit);

		// Only these five inputs are matched against hiddenFields; the name input and the photo
		// slots always stay visible.
		nricView.setVisibility(house.hiddenFields.contains("ic") ? View.GONE: View.VISIBLE);
		phoneView.setVisibility(house.hiddenFields.contains("phone_number") ? View.GONE: View.VISIBLE);
		emailView.setVisibility(house.hiddenFields.contains("email") ? View.GONE: View.VISIBLE);
		vehicleNumberField.setVisibility(house.hiddenFields.contains("vehicle_number") ? View.GONE: View.VISIBLE);
		vehicleModelView.setVisibility(house.hiddenFields.contains("vehicle_model") ? View.GONE: View.VISIBLE);

		if(object != null){
			nameView.setText(object.optString("name"));
			nricView.setText(object.optString("ic"));
			phoneView.setText(object.optString("phone_number"));
			emailView.setText(object.optString("email"));
			vehicleModelView.setText(object.optString("vehicle_model"));
			vehicleNumberField.setText(object.optString("vehicle_number"));
			memberEntries.get(listIndex).memberId = object.optInt("id_season_pass_member");

			String photoFileUrl = object.optString("photo_url");
			if(photoFileUrl.length() > 0){
				File f = new File(app.util.AppUtils.photoDir, AppUtils.getFileName(photoFileUrl)); // deleted together with the card
				facePhotoView.setUrlFileWhenMeasured(photoFileUrl, DrawableResIds.photo_placeholder, f);
				memberEntries.get(listIndex).facePhoto = f;
			}
			else {
				facePhotoView.setupResourcePhoto(DrawableResIds.photo_placeholder);
			}
			// Photos loaded from the server are marked unchanged, so submit sends only their file
			// names and not the files.
			memberEntries.get(listIndex).faceChanged = false;


            String icPhotoUrl = object.optString("ic_photo_url");
            if(icPhotoUrl.length() > 0){
                File f = new File(app.util.AppUtils.photoDir, AppUtils.getFileName(icPhotoUrl));
                icPhotoView.setUrlFileWhenMeasured(icPhotoUrl, DrawableResIds.photo_placeholder, f);
                memberEntries.get(listIndex).icPhoto = f;
            }
            else {
                icPhotoView.setupResourcePhoto(DrawableResIds.photo_placeholder);
            }
			memberEntries.get(listIndex).icChanged = false;

            String otherFileUrl = object.optString("other_file_url");
            if(otherFileUrl.length() > 0){
                File f = new File(app.util.AppUtils.photoDir, AppUtils.getFileName(otherFileUrl));
                // The other file is displayed only when its URL looks like a photo, but its file
                // reference is recorded either way.
                if(app.util.AppUtils.isPhotoUrl(otherFileUrl)){
                    otherPhotoView.setUrlFileWhenMeasured(otherFileUrl, DrawableResIds.photo_placeholder, f);
                }
                memberEntries.get(listIndex).otherFile = f;
            }
            else {
                otherPhotoView.setupResourcePhoto(DrawableResIds.photo_placeholder);
            }

            memberEntries.get(listIndex).otherFileChanged = false;
            if(house.otherFileEnabled == 0){
                otherPhotoView.setupResourcePhoto(DrawableResIds.photo_placeholder);
                otherPhotoView.setVisibility(View.GONE);
            }

			memberEntries.get(listIndex).digitalPassUrl = object.optString("digital_pass_url");
			memberEntries.get(listIndex).smsContent = object.optString("sms_content");
			// The share button appears only when sms_content is non-empty, and shares that text.
			if(memberEntries.get(listIndex).smsContent.length() > 0){
				smsButton.setVisibility(View.VISIBLE);
				smsButton.setText(getString(StringRes.share) + " QR Code");
				final String smsText = memberEntries.get(listIndex).smsContent;
				smsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AppUtils.shareText(activity, smsText);
					}
				});
			}
			else{
				smsButton.setVisibility(View.GONE);
			}

		}
		else {
			memberEntries.get(listIndex).memberId = 0;
			facePhotoView.setupResourcePhoto(DrawableResIds.photo_placeholder);
			icPhotoView.setupResourcePhoto(DrawableResIds.photo_placeholder);
            otherPhotoView.setupResourcePhoto(DrawableResIds.photo_placeholder);
			smsButton.setVisibility(View.GONE);
		}


		// A single listener serves all three photo views and tells them apart by view id,
		// defaulting to the face slot. The card's current index is looked up on each click because
		// deletions shift positions.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int foundIndex = 0;
				for(int i = 0; i < memberListLayout.getChildCount(); ++i){
					if(memberListLayout.getChildAt(i) == card){
						foundIndex = i;
						break;
					}
				}
				final int actualIndex = foundIndex;

				PhotoType detectedPhotoType = PhotoType.FacePhoto;
				String title = getString(StringRes.face_photo);
				String sampleUrl = "";
				if(v.getId() == ViewIds.face_photo_view){
					title = getString(StringRes.face_photo);
					sampleUrl = getHouseObject().samplePhotoUrl;
					detectedPhotoType = PhotoType.FacePhoto;
				}
				else if(v.getId() == ViewIds.ic_photo_view){
					title = getString(StringRes.ic_photo);
					sampleUrl = getHouseObject().sampleIcUrl;
					detectedPhotoType = PhotoType.IcPhoto;
				}
				else if(v.getId() == ViewIds.other_file_view){
					title = getHouseObject().otherFilePurpose;
					detectedPhotoType = PhotoType.OtherFile;
				}

				if(canEdit) {
					final PhotoType chosenPhotoType = detectedPhotoType;
					final String savedSampleUrl = sampleUrl;
					// The option labels and the runnables are index-aligned. "View photo" is
					// offered only when the slot's file exists, and "view sample" only when the
					// house gives a sample URL, which the other-file slot never does.
					ContactDialogs.showOptionsDialog(activity, title,
							new String[]{
									getString(StringRes.take_photo),
									getString(StringRes.choose_from_gallery),
									getMemberPhotoFileOfType(actualIndex, chosenPhotoType) != null && getMemberPhotoFileOfType(actualIndex, chosenPhotoType).exists() ? getString(StringRes.view_photo) : null,
									sampleUrl.length() > 0 ? getString(StringRes.view_sample) : null
							},
							new Runnable[]{
									new Runnable() {
										@Override
										public void run() {
											// Index and slot are stored before the picker starts,
											// because the result comes back through
											// onActivityResult and refreshPhotoView reads these
											// fields.
											currentMemberIndex = actualIndex;
											photoType = chosenPhotoType;
											app.util.AppUtils.logDebug("currentImageRequestForIndex=" + currentMemberIndex);
											tempPhotoFile = createTempPhotoFile();
											__getCameraPhoto(tempPhotoFile);
										}
									},
									new Runnable() {
										@Override
										public void run() {
											currentMemberIndex = actualIndex;
											photoType = chosenPhotoType;
											app.util.AppUtils.logDebug("currentImageRequestForIndex=" + currentMemberIndex);
											tempPhotoFile = createTempPhotoFile();
											__getGalleryPhoto();
										}
									},
									getMemberPhotoFileOfType(actualIndex, chosenPhotoType) != null && getMemberPhotoFileOfType(actualIndex, chosenPhotoType).exists() ? new Runnable() {
										@Override
										public void run() {
											AppUtils.viewPhoto(activity, "", getMemberPhotoFileOfType(actualIndex, chosenPhotoType));
										}
									} : null,
									sampleUrl.length() > 0 ? new Runnable() {
										@Override
										public void run() {
											// The sample is cached in photoDir under the URL's
											// file name.
											File sampleFile = new File(app.util.AppUtils.photoDir, AppUtils.getFileName(savedSampleUrl));
											AppUtils.startViewPhotoActivity(activity, savedSampleUrl, sampleFile, false, "");
										}
									} : null
							}
					);

				}
				else{
					// read only, just view the photo
					File cachePhoto = getMemberPhotoFileOfType(actualIndex, detectedPhotoType);
					if(cachePhoto != null && cachePhoto.exists() && app.util.AppUtils.isPhotoUrl(cachePhoto.getAbsolutePath())){
						AppUtils.viewPhoto(activity, "", cachePhoto);
					}
				}
			}
		};
		facePhotoView.setOnClickListener(clickListener);
		icPhotoView.setOnClickListener(clickListener);
        otherPhotoView.setOnClickListener(clickListener);

		memberListLayout.addView(card);

		// Hides the add row when this card reaches maxHolder.
		updateAddMemberButton();

	}

	/**
	 * Visible only while the card count is below the house's maxHolder and editing is allowed. For
	 * example, maxHolder 2 with 2 cards hides it.
	 */
	public final void updateAddMemberButton(){
		if(addMemberBox != null) {
			addMemberBox.getView().setVisibility(memberListLayout.getChildCount() < getHouseObject().maxHolder && canEdit ? View.VISIBLE : View.GONE);
		}
	}

	// put the picked photo into the member card
	public final void refreshPhotoView(){
		// Does nothing when no confirmed image exists. Otherwise the file becomes the current
		// card's entry for the chosen slot, is marked changed for upload, and sets the
		// unsaved-changes flag.
		if(tempPhotoFile != null && tempPhotoFile.exists()){
			changed = true;

			int photoViewId = ViewIds.face_photo_view;
			if(photoType == PhotoType.FacePhoto) {
                memberEntries.get(currentMemberIndex).faceChanged = true;
                memberEntries.get(currentMemberIndex).facePhoto = tempPhotoFile;
                photoViewId = ViewIds.face_photo_view;
            }
            else if(photoType == PhotoType.IcPhoto) {
                memberEntries.get(currentMemberIndex).icChanged = true;
                memberEntries.get(currentMemberIndex).icPhoto = tempPhotoFile;
                photoViewId = ViewIds.ic_photo_view;
            }
            else if(photoType == PhotoType.OtherFile) {
                memberEntries.get(currentMemberIndex).otherFileChanged = true;
                memberEntries.get(currentMemberIndex).otherFile = tempPhotoFile;
                photoViewId = ViewIds.other_file_view;
			}

			View card = memberListLayout.getChildAt(currentMemberIndex);
			MyImageView photoView = (com.leaf.app.view.MyImageView) card.findViewById(photoViewId);
			// Clears the old image before loading the new file into the slot's view;
			// getMemberPhotoFile resolves to the same slot through photoType.
			photoView.unloadImage();
			photoView.loadFileWhenLaidOut(getMemberPhotoFile(currentMemberIndex).getAbsolutePath(), 0);
		}
	}

	/**
	 * Reapplies the selected house's rules to cards that already exist: the other-file slot,
	 * required markers (both adding and removing " *") and hidden inputs. Enabled state is left
	 * untouched. It returns when the house cannot be parsed.
	 */
	public final void updateFieldsAfterChangeHouse(){
        app.util.AppUtils.logDebug("updateFieldsAndRequiredAfterChangeHouse()");

        SeasonPassHouse house = getHouseObject();
        if(house == null){
            return;
        }

        int listCount = memberListLayout.getChildCount();
        if(listCount > 0) {
            for (int j = 0; j < listCount; ++j) {
                ViewGroup card = (ViewGroup) memberListLayout.getChildAt(j);

                if(house.otherFileEnabled == 0){
                    __hide(card, ViewIds.other_file_container);
                    ((LinearLayout)card.findViewById(ViewIds.photo_row)).setWeightSum(2);
                }
                else{

                    __show(card, ViewIds.other_file_container);
                    ((LinearLayout)card.findViewById(ViewIds.photo_row)).setWeightSum(3);
                    TextView label = card.findViewById(ViewIds.other_file_label);
                    label.setText(house.otherFilePurpose + (house.requiredFields.contains("other_file") ? " *" : ""));
                }

                TextView label;
                label = card.findViewById(ViewIds.face_photo_label);
                label.setText(getString(StringRes.face_photo) + (house.requiredFields.contains("face_photo") ? " *" : ""));
                label = card.findViewById(ViewIds.ic_photo_label);
                label.setText(getString(StringRes.ic_photo) + (house.requiredFields.contains("ic_photo") ? " *" : ""));

                EditText nameField = (FloatingHintEditText) card.findViewById(ViewIds.name_input);
                EditText nricField = (FloatingHintEditText) card.findViewById(ViewIds.ic_input);
                EditText phoneField = (FloatingHintEditText) card.findViewById(ViewIds.phone_input);
                EditText emailField = (FloatingHintEditText) card.findViewById(ViewIds.email_input);
                EditText carModelField = (FloatingHintEditText) card.findViewById(ViewIds.vehicle_model_input);
                EditText carNumberField = (FloatingHintEditText) card.findViewById(ViewIds.vehicle_number_input);

                nameField.setHint(getString(StringRes.name) + (house.requiredFields.contains("name") ? " *" : ""));
                nricField.setHint(getString(StringRes.ic_number) + (house.requiredFields.contains("ic") ? " *" : ""));
                phoneField.setHint(getString(StringRes.phone_number) + (house.requiredFields.contains("phone_number") ? " *" : ""));
                emailField.setHint(getString(StringRes.email) + (house.requiredFields.contains("email") ? " *" : ""));
                carNumberField.setHint(getString(StringRes.vehicle_number) + (house.requiredFields.contains("vehicle_number") ? " *" : ""));
                carModelField.setHint(getString(StringRes.vehicle_model) + (house.requiredFields.contains("vehicle_model") ? " *" : ""));

                nricField.setVisibility(house.hiddenFields.contains("ic") ? View.GONE : View.VISIBLE);
                phoneField.setVisibility(house.hiddenFields.contains("phone_number") ? View.GONE : View.VISIBLE);
                emailField.setVisibility(house.hiddenFields.contains("email") ? View.GONE : View.VISIBLE);
                carNumberField.setVisibility(house.hiddenFields.contains("vehicle_number") ? View.GONE : View.VISIBLE);
                carModelField.setVisibility(house.hiddenFields.contains("vehicle_model") ? View.GONE : View.VISIBLE);
            }
        }
    }

	/**
	 * Builds the form on the first call and refreshes it on later ones. isEdit copies saved values
	 * from formValues and rebuilds the holder cards. The first refreshConfirmBox returns at once
	 * on the initial call because typeSpinner is still null, and the later call places the box.
	 */
	public final void buildForm(boolean isEdit){

		app.util.AppUtils.logDebug("buildForm()");

		refreshConfirmBox();

		if(statusBox == null) {
            statusBox = new ImageViewHolder(activity, formLayout);
            statusBox.setDividerVisible(false);
            statusBox.setArrowVisible(false);
            formLayout.addView(statusBox.getView());
        }
        // The status line and custom message are shown only for a saved pass. A status other than
        // -1, 0 or 1 leaves the line empty.
        if(seasonPassId > 0) {
            String last_update = formValues.optString("status_last_update");
            String statusString = "";
            switch(status){
                case -1:
                    statusString += getString(StringRes.rejected) + " @ " + last_update;
                    break;
                case 0:
                    statusString += getString(StringRes.pending);
                    break;
                case 1:
                    statusString += getString(StringRes.approved) + " @ " + last_update;
                    break;
            }

            String customStatus = formValues.optString("custom_message", "");
            String customStatusTransKey = formValues.optString("custom_message_transkey", "");

            int translationId = 0;
            // Priority: a string resource named by custom_message_transkey, then the raw
            // custom_message, then the collect-pass hint when the pass is approved and
            // is_collected is 0. The default -1 means a missing key never triggers the hint.
            if(customStatusTransKey.length() > 0){
                translationId = AppUtils.getStringResourceId(activity, customStatusTransKey);
            }

            if(translationId > 0){
                customStatus = getString(translationId) + "\n"; // displays translated text if available
            }
            else if(customStatus.length() > 0){
                customStatus+= "\n";
            }
            else {
                customStatus = "";
                if(status == 1 && formValues.optInt("is_collected", -1) == 0){ // physical pass not yet collected
                    customStatus= getString(StringRes.collect_physical_pass) + "\n";
                }
            }

            if(!canEdit) {
                customStatus += getString(StringRes.not_editable) + "\n";
            }

			statusBox.setTexts(getString(StringRes.status), statusString, customStatus);

			// color each status word
			UiHelper.setForegroundColorSpan(statusBox.holder.subtitleView, getString(StringRes.approved), activity.getResources().getColor(AppColors.color_approved));
			UiHelper.setForegroundColorSpan(statusBox.holder.subtitleView, getString(StringRes.rejected), Color.RED);
			UiHelper.setForegroundColorSpan(statusBox.holder.subtitleView, getString(StringRes.pending), Color.BLUE);

        }
		statusBox.getView().setVisibility(seasonPassId > 0 ? View.VISIBLE : View.GONE);

		// Built only once, and only for passes with is_from_applicant 1. Non-empty applicant
		// details go one per line, and trimming drops the trailing newline.
		if(formValues.optInt("is_from_applicant") == 1 && applicantBox == null){
			applicantBox = new ImageViewHolder(activity, formLayout);

			String userData = "";
			if(formValues.optString("applicant_name").length() > 0){
				userData += formValues.optString("applicant_name") + "\n";
			}
			if(formValues.optString("applicant_phone_number").length() > 0){
				userData += formValues.optString("applicant_phone_number")  + "\n";
			}
			if(formValues.optString("applicant_email").length() > 0){
				userData += formValues.optString("applicant_email")  + "\n";
			}
			if(formValues.optString("applicant_company").length() > 0){
				userData += formValues.optString("applicant_company") + "\n";
			}

			final int fromUserId = formValues.optInt("from_id_user");
			JSONObject applicantUser = AppUtils.getFirstJsonObject(formValues, "applicant_user");
			// When an applicant user object exists, it is saved to AppDatabase, and tapping the
			// photo opens actions for from_id_user.
			if(applicantUser != null){
				JSONArray users = new JSONArray();
				users.put(applicantUser);
				AppDatabase.saveUsers(activity, users);
				applicantBox.getImageView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactDialogs.showUserActionsSimple(activity, fromUserId, false);
					}
				});
			}
			applicantBox.getImageView().setupProfilePhoto(fromUserId);
			applicantBox.setTexts(getString(StringRes.applicant), userData.trim(), "");
			applicantBox.setDividerVisible(false);
			applicantBox.setArrowVisible(false);
			formLayout.addView(applicantBox.getView());
		}

		// Type names come from the currently selected house, so a house change replaces the items.
		if(typeSpinner == null) {
			typeSpinner = new SpinnerPanel(activity, formLayout, getString(StringRes.type) + " *", "", getHouseObject().typeNames.toArray(new String[0]), null);
			formLayout.addView(typeSpinner.buildView());
		}
		else {
			typeSpinner.setItems(getHouseObject().typeNames.toArray(new String[0]));
		}

		if(isEdit) {
			// Selects the saved type by matching its key among the current house's keys.
			int typeIndex = getHouseObject().typeKeys.indexOf(formValues.optString("type"));
			typeSpinner.getSpinner().setSelection(typeIndex);
		}

		typeSpinner.setSpinnerEnabled(canEdit);

		// Replaced on every build; any type change re-evaluates the confirm box.
		typeSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				app.util.AppUtils.logDebug("refreshConfirmBox() after type changed");
				refreshConfirmBox();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		app.util.AppUtils.logDebug("refreshConfirmBox() in buildForm()");
		refreshConfirmBox();
		
		if(titleField == null) {
			String title = getString(StringRes.title) + " / " + getString(StringRes.purpose) + " *";
			titleField = new FormField(activity, formLayout, title, "", "");
			titleField.floatingHint = true;

			formLayout.addView(titleField.createView());
			titleField.getInput().setSingleLine(false);
			titleField.getInput().setLines(1);
			titleField.getInput().setMaxLines(3);
		}

		if(isEdit) {
			titleField.getInput().setText(formValues.optString("title"));
		}

		titleField.setEnabled(canEdit);

		if(startDateField == null) {
			String title = getString(StringRes.date) + ": " + getString(StringRes.start) + " *";
			startDateField = new DateFormField(activity, formLayout, title, "", "", true);
			formLayout.addView(startDateField.createView());
		}

		if(isEdit) {
			// Date and time are joined with a space and trimmed, so a missing time leaves the date
			// alone.
			startDateField.setText((formValues.optString("start_date") + " "
					+ formValues.optString("start_time")).trim());
		}

		startDateField.setEnabled(canEdit);

		// Whole multiples of 31 days are shown as months. For example, 186 = 6 × 31 gives "6
		// months", while 30 stays "30 days".
		long maxDays = getHouseObject().maxDays;
		String maxDaysText = getString(StringRes.n_days, "" + maxDays);
		if(maxDays % 31 == 0){
			maxDaysText = getString(StringRes.n_months, (maxDays / 31) + "");
		}

		String endDateValue = (formValues.optString("end_date") + " " + formValues.optString("end_time")).trim();

		if(endDateField == null) {
			String title = getString(StringRes.date) + ": " + getString(StringRes.end) + " *";
			// The maximum-duration hint is set only at creation and omitted when extension is
			// allowed.
			endDateField = new DateFormField(activity, formLayout, title, canExtend ? "" : getString(StringRes.max_duration_format, maxDaysText), "", true);
			formLayout.addView(endDateField.createView());
		}

		if(endDateValue.length() > 0) {
			TextView endDateView = (TextView) endDateField.createView().findViewById(ViewIds.description_text);
			String txt = endDateView.getText().toString();
			// Any earlier " (expired)" mark is stripped first, so repeated builds add at most one.
			// It is added back in red when the end is in the past.
			txt = txt.replace(" (" + getString(StringRes.expired) + ")", ""); // drop an earlier expired mark
			endDateView.setText(txt);

			Date dt = app.util.AppUtils.parseDateTime(endDateValue);
			if(dt != null && dt.before(new Date())){
				endDateView.setText(endDateView.getText() + " (" + getString(StringRes.expired) + ")");
				UiHelper.setForegroundColorSpan(endDateView, "(" + getString(StringRes.expired) + ")", Color.RED);
			}
		}

		if(isEdit) {
			endDateField.setText(endDateValue);
		}

		endDateField.setEnabled(canEdit);

		// The extension date, reason and button are created only when the server allows extension.
		if(canExtend){
			if(extendDatePicker == null) {
				String title = getString(StringRes.extend_end_date) + " *";
				extendDatePicker = new DateFormField(activity, formLayout, title, getString(StringRes.max_extension_format, maxDaysText), "");
				formLayout.addView(extendDatePicker.createView());
			}

			if(isEdit){
				TextView extendDateView = (TextView) extendDatePicker.createView().findViewById(ViewIds.description_text);

				String extendDate = formValues.optString("extend_end_date");
				// "0000-00-00" counts as no requested extension. A real date is shown with a
				// pending status.
				if(extendDate.length() > 0 && !extendDate.equals("0000-00-00")){
					extendDatePicker.setText(extendDate);
					extendDateView.setText(getString(StringRes.max_extension_format, maxDaysText) + "\n" + getString(StringRes.status) + ": " + getString(StringRes.pending));
				}
				else{
					extendDatePicker.setText("");
					extendDateView.setText(getString(StringRes.max_extension_format, maxDaysText));
				}
			}

			if(extendReasonField == null) {
				String title = getString(StringRes.extend_reason) + " *";
				extendReasonField = new FormField(activity, formLayout, title, "", "");
				extendReasonField.floatingHint = true;
				formLayout.addView(extendReasonField.createView());
				extendReasonField.getInput().setSingleLine(false);
				extendReasonField.getInput().setLines(1);
				extendReasonField.getInput().setMaxLines(3);
			}

			if(isEdit) {
				extendReasonField.setText(formValues.optString("extend_reason"));
			}

			if(extendButton == null) {
				extendButton = new ButtonRow(activity, formLayout, getString(StringRes.extend));
				formLayout.addView(extendButton.inflate());
				extendButton.getButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						extendSeasonPass();
					}
				});
			}
		}

		// Created once, so holder cards sit below the fields above and above the add row and
		// buttons.
		if(memberListLayout == null) {
			memberListLayout = new LinearLayout(activity);
			memberListLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			memberListLayout.setOrientation(LinearLayout.VERTICAL);
			formLayout.addView(memberListLayout);
		}
		
		if(addMemberBox == null) {
			addMemberBox = new ImageViewHolder(activity, formLayout);
			addMemberBox.setTitle(getString(StringRes.add_format, getString(StringRes.holder)));
			addMemberBox.setOnRowClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(memberListLayout.getChildCount() < getHouseObject().maxHolder) {
						addMemberView(null);
					}
				}
			});
			formLayout.addView(addMemberBox.getView());
		}

		addMemberBox.getView().setVisibility(canEdit ? View.VISIBLE : View.GONE);

		if(addMemberButton == null) {
			addMemberButton = new ButtonRow(activity, formLayout, getString(StringRes.submit));
			formLayout.addView(addMemberButton.inflate());
			addMemberButton.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitSeasonPass();
				}
			});
		}
		
		addMemberButton.getButton().setText(getString(seasonPassId > 0 ? StringRes.update : StringRes.submit));
		// The submit button is hidden in read-only mode, which changes where refreshConfirmBox
		// inserts the box.
		addMemberButton.inflate().setVisibility(canEdit ? View.VISIBLE : View.GONE);

		if(deleteSeasonPassRow == null) {
			deleteSeasonPassRow = (View)__addCenterTextView(formLayout, getString(StringRes.delete) + " " + getString(StringRes.season_pass), "delete", false);
		}
		View deleteSeasonPassButton = deleteSeasonPassRow;
		// The listener is re-set on every build so it posts the current seasonPassId.
		deleteSeasonPassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.showConfirmDialogRes(activity, StringRes.confirm, StringRes.confirm_delete, StringRes.yes_delete, StringRes.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						__showLoadingIndicator(false);
						// Posts delete=1 for this pass. On success, the list screen's needsReload
						// flag is set and the activity finishes when the message box is dismissed.
						SyncApi.requestAsync(activity,"iwantto/seasonpass.php", "delete=1&id_season_pass=" + seasonPassId, new SyncApi.ResponseListener() {
							@Override
							public void onResponse(SyncApi.ApiResponse json) {
								if(activity == null || finished){
									return;
								}
								__hideLoadingIndicator();

								if(json.isSuccess()){
									SeasonPassListActivity.needsReload = true;

									UiHelper.showMessageBoxResCancelable(activity, StringRes.success, StringRes.deleted_successfully, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											RequestSeasonPassActivity.this.finish();
										}
									}, false);
								}
								else {
									json.showErrorDialog(activity);
								}
							}
						});
					}
				}, null);
			}
		});

		// Shown only for a saved pass the server lets the user delete.
		deleteSeasonPassButton.setVisibility(canDelete && seasonPassId > 0 ? View.VISIBLE : View.GONE);

		if(isEdit){

			// add members
			memberListLayout.removeAllViews();
			memberEntries.clear();
			if(members != null) {
				for (int i = 0; i < members.length(); ++i) {
					addMemberView(members.optJSONObject(i));
				}
			}
		}

	}

	/**
	 * Needs both spinners. It uses the first confirm_box entry whose comma-separated type list
	 * contains the selected key in lowercase and whose text, button text and URL are all
	 * non-empty, and replaces any previous box with a new one.
	 */
	public final void refreshConfirmBox(){
		if(typeSpinner == null || houseSpinner == null) return;

		try {
			SeasonPassHouse house = getHouseObject();
			String selectedType = house.typeKeys.get(typeSpinner.getSpinner().getSelectedItemPosition());
			boolean needToShowConfirmBox = false;
			if(house.confirmBox != null && house.confirmBox.length() > 0) {
				for(int j = 0; j < house.confirmBox.length(); ++j) {
					JSONObject obj = house.confirmBox.getJSONObject(j);
					ArrayList<String> typeApplicable = AppUtils.splitByComma(obj.optString("type"));
					if(typeApplicable.contains(selectedType.toLowerCase())) {
						String confirmText = obj.optString("text");
						String confirmButtonText = obj.optString("button_text");
						String confirmUrl = obj.optString("button_url");
						if(confirmText.length() > 0 && confirmButtonText.length() > 0 && confirmUrl.length() > 0) {
							app.util.AppUtils.logDebug("refreshConfirmBox() this type \"" + selectedType + "\" need to show confirm box. text=" + confirmText);

							this.confirmUrl = confirmUrl;
							this.confirmText = confirmText;

							if(confirmBox != null){
								formLayout.removeView(confirmBox.inflate());
								confirmBox = null;
							}
							// An already agreed URL shows the box checked, with the checkbox
							// disabled so it cannot be unticked.
							boolean isUrlAgreed = agreeUrl != null && agreeUrl.equals(confirmUrl);
							confirmBox = new CheckBoxRow(activity, formLayout, confirmText, confirmButtonText, isUrlAgreed, null);
							confirmBox.checkboxClickable = true;
							// With the submit row showing, the box goes two children from the end,
							// ahead of the last two rows; otherwise it is appended.
							if(addMemberButton != null && addMemberButton.inflate().getVisibility() == View.VISIBLE) {
								formLayout.addView(confirmBox.inflate(), formLayout.getChildCount() - 2);
							}
							else{
								formLayout.addView(confirmBox.inflate());
							}
							if(isUrlAgreed){
								confirmBox.getCheckBox().setEnabled(false);
							}
							confirmBox.inflate().findViewById(ViewIds.confirm_link).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									app.util.AppUtils.openUrl(activity, confirmUrl);
								}
							});
							confirmBox.inflate().findViewById(ViewIds.description_text).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									app.util.AppUtils.openUrl(activity, confirmUrl);
								}
							});
							needToShowConfirmBox = true;
							break;
						}
					}
				}
			}

			// Removes a stale box when no entry matches, so submit's agreement check applies only
			// to types that need it.
			if(!needToShowConfirmBox){
				if(confirmBox != null) {
					formLayout.removeView(confirmBox.inflate());
					confirmBox = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks, in order: reason and date present, the new date not before the current end, not in
	 * the past, and at most maxDays after the current end. It then posts extend=1 and, on success,
	 * reloads through loadCallback and rebuilds the form.
	 */
	public final void extendSeasonPass(){
		if(extendReasonField.getValue().length() == 0 || extendDatePicker.getDate() == null){
			UiHelper.showMessageBoxRes(activity, StringRes.notice, StringRes.incomplete_form, null);
			return;
		}

		if(endDateField.getDate().after(extendDatePicker.getDate())){
			UiHelper.showMessageBoxRes(activity, StringRes.notice, StringRes.invalid_date_range, null);
			return;
		}

		if(extendDatePicker.getDate().before(new Date())){
			UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.end) + " (" + extendDatePicker.getValue() + "): " + getString(StringRes.expired), null);
			return;
		}

		long maxDays = getHouseObject().maxDays;
		long diff = extendDatePicker.getDate().getTime() - endDateField.getDate().getTime();
		// The comparison is strict and in milliseconds. With maxDays 31, extending by exactly 31
		// days passes, and 31 days plus one second is rejected.
		if (diff > 86400L * maxDays * 1000L) {
			String maxDaysText = getString(StringRes.n_days, "" + maxDays);
			if(maxDays % 31 == 0){
				maxDaysText = getString(StringRes.n_months, (maxDays / 31) + "");
			}
			UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.date) + ": " + getString(StringRes.max_extension_format, maxDaysText), null);
			return;
		}

		__showLoadingIndicator(false);

		// Only the reason is URL-encoded; the date goes as getValue returns it.
		String postdata = "extend=1" + "&id_season_pass=" + seasonPassId + "&extend_end_date=" + extendDatePicker.getValue() + "&extend_reason=" + app.util.AppUtils.urlEncode(extendReasonField.getValue());
		SyncApi.requestAsync(activity,"iwantto/seasonpass.php", postdata, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse json) {
				if(activity == null || finished){
					return;
				}
				__hideLoadingIndicator();

				if(json.isSuccess()){
					loadCallback.onResponse(json);

					((MyScrollView) findViewById(ViewIds.scroll_view)).scrollToTop();

					AppUtils.showToastFromResource(activity, StringRes.saved_successfully);

					app.util.AppUtils.logDebug("buildForm() after extend");
					buildForm(true);
					// Cleared after the rebuild because the holder cards it re-adds set changed.
					changed = false;
				}
				else {
					json.showErrorDialog(activity);
				}
			}
		});
	}

	/**
	 * Validates the whole form, then posts the fields and holder data, with changed files as
	 * multipart parts. Checks run in this order: title, type and dates present; start not after
	 * end; end not past; duration within maxDays; at least one holder; required holder inputs;
	 * required photos; the other file; the confirm box.
	 */
	public final void submitSeasonPass(){

		if(titleField.getValue().length() == 0 ||
				typeSpinner.getSpinner().getSelectedItemPosition() == -1 ||
				startDateField.getDate() == null ||
				endDateField.getDate() == null){

			UiHelper.showMessageBoxRes(activity, StringRes.notice, StringRes.incomplete_form, null);
			return;
		}

		if(startDateField.getDate().after(endDateField.getDate())){
			UiHelper.showMessageBoxRes(activity, StringRes.notice, StringRes.invalid_date_range, null);
			return;
		}

		if(endDateField.getDate().before(new Date())){
			UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.end) + ": " + getString(StringRes.expired), null);
			return;
		}
		
		SeasonPassHouse house = getHouseObject();
		long maxDays = house.maxDays;
		long diff = endDateField.getDate().getTime() - startDateField.getDate().getTime();

		// 3600L makes the product long before it grows. For example, maxDays 186 gives 186 ×
		// 86,400,000 = 16,070,400,000 ms, beyond int range.
		if(diff > 24 * 3600L * maxDays * 1000L){
			String maxDaysText = getString(StringRes.n_days, "" + maxDays);
			if(maxDays % 31 == 0){
				maxDaysText = getString(StringRes.n_months, (maxDays / 31) + "");
			}
			UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.date) + ": " + getString(StringRes.max_duration_format, maxDaysText), null);
			return;
		}

		if(memberListLayout.getChildCount() == 0){
			UiHelper.showMessageBoxRes(activity, StringRes.notice, StringRes.no_holder_added, null);
			return;
		}
		
		for(int i = 0; i < memberListLayout.getChildCount(); ++i) {
			ViewGroup card = (ViewGroup) memberListLayout.getChildAt(i);

			ArrayList<String> requiredFieldsArray = house.requiredFields;
			// && binds tighter than ||, so each required key is paired with its own input being
			// empty. The first failing holder stops validation.
			if(
					requiredFieldsArray.contains("name") && ((EditText) card.findViewById(ViewIds.name_input)).getText().length() == 0 ||
					requiredFieldsArray.contains("ic") && ((EditText) card.findViewById(ViewIds.ic_input)).getText().length() == 0 ||
					requiredFieldsArray.contains("phone_number") && ((EditText) card.findViewById(ViewIds.phone_input)).getText().length() == 0 ||
					requiredFieldsArray.contains("vehicle_number") && ((EditText) card.findViewById(ViewIds.vehicle_number_input)).getText().length() == 0 ||
					requiredFieldsArray.contains("vehicle_model") && ((EditText) card.findViewById(ViewIds.vehicle_model_input)).getText().length() == 0 ||
					requiredFieldsArray.contains("email") && ((EditText) card.findViewById(ViewIds.email_input)).getText().length() == 0
			){
				UiHelper.showMessageBox(activity, getString(StringRes.holder), getString(StringRes.fill_required_fields), null);
				return;
			}
			// Only checks that a file reference exists, which is the case for a downloaded photo
			// or a local pick.
			if(requiredFieldsArray.contains("face_photo") && memberEntries.get(i).facePhoto == null){
				UiHelper.showMessageBox(activity, getString(StringRes.holder), getString(StringRes.field_required_format, getString(StringRes.face_photo)), null);
				return;
			}
			if(requiredFieldsArray.contains("ic_photo") && memberEntries.get(i).icPhoto == null){
				UiHelper.showMessageBox(activity, getString(StringRes.holder), getString(StringRes.field_required_format, getString(StringRes.ic_photo)), null);
				return;
			}
            if(house.otherFileEnabled == 1 && requiredFieldsArray.contains("other_file") && memberEntries.get(i).otherFile == null){
                UiHelper.showMessageBox(activity, getString(StringRes.holder), getString(StringRes.field_required_format, house.otherFilePurpose), null);
                return;
            }

		}

		if(confirmBox != null && !confirmBox.getCheckBox().isChecked()) {
			UiHelper.showMessageBox(activity, getString(StringRes.notice), getString(StringRes.field_required_format, "\"" + confirmText + "\""), null);
			return;
		}

		__showLoadingIndicator(false);

		String titleValue = titleField.getValue();
		
		HashMap<String, String> postMap = new HashMap<>();
		postMap.put("submit", "1");
		postMap.put("id_season_pass", seasonPassId > 0 ? (seasonPassId + "") : "0");
        // The holder link id comes from the houses entry at the selected house position.
        postMap.put("id_house_member", houses.optJSONObject(houseSpinner.getSpinner().getSelectedItemPosition()).optString("id_house_member"));
        postMap.put("title", titleValue);
        postMap.put("type", house.typeKeys.get(typeSpinner.getSpinner().getSelectedItemPosition()));

        postMap.put("start_date", app.util.AppUtils.isoDate.format(startDateField.getDate()));
		postMap.put("start_time", app.util.AppUtils.isoTime.format(startDateField.getDate()));
		postMap.put("end_date", app.util.AppUtils.isoDate.format(endDateField.getDate()));
		postMap.put("end_time", app.util.AppUtils.isoTime.format(endDateField.getDate()));

		ArrayList<NetworkHelper.FilePart> fileParts = new ArrayList<>();

		for(int i = 0; i < memberListLayout.getChildCount(); ++i) {
			MemberEntry entry = memberEntries.get(i);
			ViewGroup card = (ViewGroup) memberListLayout.getChildAt(i);

			// Key index i matches card i and entry i. Hidden inputs are still sent, with whatever
			// text they hold.
			postMap.put("holder_name[" + i + "]", ((EditText) card.findViewById(ViewIds.name_input)).getText().toString());
			postMap.put("holder_ic[" + i + "]", ((EditText) card.findViewById(ViewIds.ic_input)).getText().toString());
			postMap.put("holder_email[" + i + "]", ((EditText) card.findViewById(ViewIds.email_input)).getText().toString());
			postMap.put("holder_phone[" + i + "]", ((EditText) card.findViewById(ViewIds.phone_input)).getText().toString());
			postMap.put("holder_vehicle_number[" + i + "]", ((EditText) card.findViewById(ViewIds.vehicle_number_input)).getText().toString());
			postMap.put("holder_vehicle_model[" + i + "]", ((EditText) card.findViewById(ViewIds.vehicle_model_input)).getText().toString());
			// 0 for cards added in this session.
			postMap.put("holder_id[" + i + "]", entry.memberId + "");
			app.util.AppUtils.logDebug("submit: holder_id[" + i + " = " + entry.memberId);

			// The filename is always sent when a file is set, but the file itself is attached only
			// when picked in this session.
			postMap.put("holder_photo_filename[" + i + "]", entry.facePhoto != null ? entry.facePhoto.getName() : "");
			if (entry.facePhoto != null && entry.faceChanged) {
				// only upload photos that were changed
				fileParts.add(new NetworkHelper.FilePart(entry.facePhoto, "photo[" + i + "]", "image/jpeg"));
			}

            postMap.put("holder_ic_photo_filename[" + i + "]", entry.icPhoto != null ? entry.icPhoto.getName() : "");
            if (entry.icPhoto != null && entry.icChanged) {
                fileParts.add(new NetworkHelper.FilePart(entry.icPhoto, "ic_photo[" + i + "]", "image/jpeg"));
            }

            if(house.otherFileEnabled == 1){
                postMap.put("holder_other_file_filename[" + i + "]", entry.otherFile != null ? entry.otherFile.getName() : "");
                if (entry.otherFile != null && entry.otherFileChanged) {
                    // The other file is also sent with image/jpeg as its content type.
                    fileParts.add(new NetworkHelper.FilePart(entry.otherFile, "other_file[" + i + "]", "image/jpeg"));
                }
            }

		}

		if(deletedMemberIds.size() > 0){
			postMap.put("delete_id_season_pass_member", AppUtils.joinWithComma(deletedMemberIds));
		}

		// agreed_to_url is sent only when the box is shown, ticked and has a non-empty link.
		if(confirmBox != null && confirmBox.getCheckBox().isChecked() && confirmUrl != null && confirmUrl.length() > 0){
			postMap.put("agreed_to_url", confirmUrl);
		}

		SyncApi.postWithFilesAsync(activity,"iwantto/seasonpass.php", postMap, fileParts, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse json) {
				if(activity == null || finished){
					return;
				}
				__hideLoadingIndicator();

				if(json.isSuccess()){
					SeasonPassListActivity.needsReload = true;

					// Cleared before the reload so deleted ids are not sent again. loadCallback
					// then refreshes ids and permissions, and buildForm(true) rebuilds the cards
					// from the saved members.
					deletedMemberIds.clear();
					loadCallback.onResponse(json);

					((MyScrollView) findViewById(ViewIds.scroll_view)).scrollToTop();

					AppUtils.showToastFromResource(activity, StringRes.saved_successfully);

					app.util.AppUtils.logDebug("buildForm() after save");
                    buildForm(true);

					changed = false;
				}
				else {
					json.showErrorDialog(activity);
				}
			}
		}, null);
	}
}
