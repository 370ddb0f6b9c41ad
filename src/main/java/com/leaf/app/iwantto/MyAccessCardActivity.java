/*
 * Lists the resident's access cards from the "resident/my-access-card.php" endpoint and lets the
 * user lock them (indefinitely or until a chosen time), unlock them and edit their vehicle
 * details. loadCardList fills cards from the server reply, promptGroupSelection may add
 * group-selection controls, and populateCardList turns the cards into rows. Tapping an online card
 * stores it in selectedCard, and that field then drives the actions dialog, the date-then-time
 * picker chain and the unlock confirmation. Each change is posted through sendCardUpdate, which
 * reloads the list on success. The static helpers at the end are thin accessors that the anonymous
 * and nested listener classes use to reach this activity's fields and methods.
 */
package com.leaf.app.iwantto;

import app.model.AccessCard;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.MenuRow;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.AppSettings;
import app.net.SyncApi;
import app.address.AppDatabase;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class MyAccessCardActivity extends BaseActivity {
	/**
	 * Group filter for the list: 0 shows all groups with a header per group, and populateCardList
	 * also treats any negative value as showing all groups.
	 */
	public int groupId = 0;
	/**
	 * Replaced as a whole on each successful load; only entries whose type is "accesscard" are
	 * ever drawn as rows.
	 */
	public ArrayList<AccessCard> cards;
	/**
	 * Card the user is acting on. While it is non-null, populateCardList rewrites only that card's
	 * existing row instead of rebuilding the list, and it resets this field to null after each
	 * pass.
	 */
	public AccessCard selectedCard;
	
	/**
	 * First step of the "lock until" flow: takes a date, stores it, then opens the time picker
	 * whose listener sends the request.
	 */
	public DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Ignores the callback when the picker's view is not shown on screen.
			if (!view.isShown()) {
				return;
			}
			
			Calendar calendar = Calendar.getInstance();
			// Only the date fields are set, so the current time of day is kept; any earlier day,
			// such as yesterday, ends up roughly 24 hours or more before now and is rejected.
			calendar.set(year, month, day);
			
			Calendar current = Calendar.getInstance();	
			if (calendar.getTimeInMillis() < current.getTimeInMillis()) {
				UiHelper.showMessageBoxRes(getDateErrorContext(MyAccessCardActivity.this), StringRes.messageTitle, StringRes.timeInPastMessage, null);
				return;
			}
			
			// Kept in fields because the time listener, a separate callback, combines them with
			// the chosen hour and minute; month stays 0-based as the picker delivers it.
			setYear(MyAccessCardActivity.this, year);
			setMonth(MyAccessCardActivity.this, month);
			setDay(MyAccessCardActivity.this, day);
			
			UiHelper.showTimePickerForCalendar(getDateContext(MyAccessCardActivity.this), null, getTimeListener(MyAccessCardActivity.this));
		}
	};
	
	public int year, month, day, hour, minute;
	
	public TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Ignores the callback when the picker's view is not shown on screen.
			if (!view.isShown()) {
				return;
			}
			// The request below is built entirely from the selected card, so there is nothing to
			// send without one.
			if (getSelectedCard(MyAccessCardActivity.this) == null) {
				return;
			}
			Calendar selected = Calendar.getInstance();
			// Joins the date stored by dateListener with the chosen hour and minute, so a time
			// earlier today is rejected even though its date was accepted.
			selected.set(getYear(MyAccessCardActivity.this), getMonth(MyAccessCardActivity.this), getDay(MyAccessCardActivity.this), hour, minute);
			
			Calendar current = Calendar.getInstance();
			if (selected.getTimeInMillis() < current.getTimeInMillis()) {
				UiHelper.showMessageBoxRes(getTimeErrorContext(MyAccessCardActivity.this), StringRes.messageTitle, StringRes.timeInPastMessage, null);
				return;
			}
			
			setHour(MyAccessCardActivity.this, hour);
			setMinute(MyAccessCardActivity.this, minute);
			
			// Adds 1 to turn the 0-based month into a calendar month; no part is zero-padded, so 9
			// and 7 for hour and minute become "9:7:00".
			String date = getYear(MyAccessCardActivity.this) + "-" + (getMonth(MyAccessCardActivity.this) + 1) + "-" + getDay(MyAccessCardActivity.this) + " " + getHour(MyAccessCardActivity.this) + ":" + getMinute(MyAccessCardActivity.this) + ":00";
			// lock=1 together with lockuntil sets a timed lock; type, identifier and the date are
			// URL-encoded, while the two numeric ids are appended as they are.
			String data = "action=update&guardid=" + getSelectedCard(MyAccessCardActivity.this).guardId + "&id_smart_lock=" + getSelectedCard(MyAccessCardActivity.this).smartLockId + "&lock=1&type=" + AppUtils.urlEncode(getSelectedCard(MyAccessCardActivity.this).type) + "&identifier=" + AppUtils.urlEncode(getSelectedCard(MyAccessCardActivity.this).identifier) + "&lockuntil=" + AppUtils.urlEncode(date);
			sendUpdateRequest(MyAccessCardActivity.this, data);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ViewResIds.activityMyAccessCard);
		
		// The in/out records header is added only when that setting is 0 and the app runs under
		// one particular package name.
		if (AppSettings.showInOutRecords == 0 && activity.getPackageName().equals("com.example.residentapp")) {
			LinearLayout parent = (LinearLayout) findViewById(ViewIds.headerContainer);
			
			ImageViewHolder holder = new ImageViewHolder(activity, parent);
			holder.setTitleResource(StringRes.inOutRecordsLabel);
			holder.showImage();
			holder.getFullView().setupResourcePhoto(DrawableResIds.inOutRecordsPhoto);
			holder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtils.openActivity(getStartContext(MyAccessCardActivity.this), InOutRecordActivity.class);
				}
			});
			// Index 1 places the header right after the container's first child.
			parent.addView(holder.getView(), 1);
		}
		
		// Starts empty, so the group and list methods can run before the first response arrives.
		cards = new ArrayList<AccessCard>();
		
		setSideMenuEnabled(false, true);
		setTitleAndSubtitleResource(StringRes.myAccessCardTitle, StringRes.allGroupsLabel);
		
		Intent intent = getIntent();
		// The "groupid" extra picks the starting group and defaults to 0 (all groups); applyGroup
		// replaces the title text set on the line above.
		applyGroup(intent.getIntExtra("groupid", 0));
		
		scheduleReload();
		
		// The drawer starts with only the in/out records entry; loadCardList adds the group entry
		// once cards are known.
		pageHelper = new DrawerPanel(1, activity);
		pageHelper.addItem(new MenuRow(getString(StringRes.inOutRecordsLabel), DrawableResIds.inOutRecordsIcon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getIntentContext(MyAccessCardActivity.this), InOutRecordActivity.class);
				// Opens the records screen filtered to access-card entries.
				intent.putExtra("filter_by", "type=access_card");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getRecordContext(MyAccessCardActivity.this).startActivity(intent);
				
				pageHelper.hide();
			}
		}));
		pageHelper.refresh();
		
		showIconButton(1, DrawableResIds.menuIcon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageHelper.toggle();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// A false result from handleBackPressed consumes the back press, so the activity stays
		// open.
		if (!handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Collects the distinct group ids of all cards in order of first appearance (cards in groups
	 * 3, 3, 7 give [3, 7]). It returns true whenever any card exists and false for an empty list.
	 * When the groupModeSetting string is "0" and exactly one group is present, that group is
	 * applied automatically. Only a true pick argument opens the picker dialog.
	 */
	public final boolean promptGroupSelection(boolean pick) {
		if (cards.size() > 0) {
			ArrayList<Integer> groupIds = new ArrayList<Integer>();
			for (int i = 0; i < cards.size(); i++) {
				AccessCard card = cards.get(i);
				// contains compares the boxed Integers with equals, so each group id is added only
				// once.
				if (!groupIds.contains(card.groupId)) {
					groupIds.add(card.groupId);
				}
			}
			if (groupIds.size() > 0) {
				if (getString(StringRes.groupModeSetting).equals("0") && groupIds.size() == 1) {
					applyGroup(groupIds.get(0));
				}
				if (pick) {
					ContactDialogs.showGroupPicker(activity, groupId, groupIds, false, true, null, true, false,
						new ContactDialogs.GroupSelectListener() {
							@Override
							public void onGroupPicked(int id) {
								// Picking the group already shown does nothing; otherwise the
								// selection is cleared so that populateCardList rebuilds every row
								// for the new group.
								if (id != getGroupId(MyAccessCardActivity.this)) {
									setGroup(MyAccessCardActivity.this, id);
									setSelectedCard(MyAccessCardActivity.this, null);
									refreshCardList(MyAccessCardActivity.this);
								}
							}
						});
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void reloadData() {
		((MyScrollView) findViewById(ViewIds.scrollView)).setHideNonVisibleImages(true);
		// Fetches the list from the server again.
		loadCardList();
	}
	
	public final void applyGroup(int groupId) {
		this.groupId = groupId;
		// Group 0 shows the "all groups" label; any other id is turned into a name through the
		// local database.
		setTitleText(groupId == 0 ? getString(StringRes.allGroupsLabel) : AppDatabase.getGroupNameById(activity, groupId));
	}
	
	public final void loadCardList() {
		// Sends no request data, which fetches the list; the updates further down post to the same
		// endpoint with an action parameter.
		SyncApi.requestWithLoading(activity, "resident/my-access-card.php", null, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				// Drops the reply when the activity reference is gone.
				if (getLoadContext(MyAccessCardActivity.this) == null) {
					return;
				}
				// An unsuccessful reply changes nothing, and a JSONException below likewise leaves
				// the old list and rows in place.
				if (response.isSuccess()) {
					try {
						setCards(MyAccessCardActivity.this, AccessCard.fromJsonArray(response.json.getJSONArray("cards")));
						// Passing false only decides whether group controls are needed and may
						// apply a single group; it never opens the picker here.
						if (promptGroups(MyAccessCardActivity.this, false)) {
							// Removed first, so each reload leaves a single group entry in the menu.
							pageHelper.removeItem(getString(StringRes.selectGroupLabel));
							// The drawer entry opens the group picker and then closes the drawer.
							pageHelper.addItem(new MenuRow(getString(StringRes.selectGroupLabel), DrawableResIds.groupIcon, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									promptGroups(MyAccessCardActivity.this, true);
									
									pageHelper.hide();
								}
							}));
							pageHelper.refresh();
							
							// The secondary button offers the same picker without opening the
							// drawer.
							showSecondaryButton(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									promptGroups(MyAccessCardActivity.this, true);
								}
							});
						}
						// Draws the rows after cards and possibly groupId have been updated.
						refreshCardList(MyAccessCardActivity.this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
	}
	
	public final void populateCardList() {
		LinearLayout cardListContainer = (LinearLayout) findViewById(ViewIds.cardListContainer);
		// Clears the container only for a full rebuild; with a selected card the existing rows,
		// headers included, are kept.
		if (selectedCard == null) {
			cardListContainer.removeAllViews();
		}
		
		// Card icons are drawn at 70 dp square, converted to pixels.
		int size = UiHelper.dpToPx(activity, 70);
		if (cards.size() > 0) {
			// Remembers the group of the last header. A header is added each time the group
			// changes, so groups 3, 3, 7, 3 give headers for 3, 7 and 3 again, and leading cards
			// with group 0 get no header.
			int subGroupId = 0;
			
			for (int i = 0; i < cards.size(); i++) {
				final AccessCard card = cards.get(i);
				if (!card.type.equals("accesscard")) {
					continue;
				}
				
				// With a positive groupId only that group's cards pass; with 0 or a negative id
				// every card passes.
				if (groupId <= 0 || groupId == card.groupId) {
					if (groupId == 0 && subGroupId != card.groupId) {
						subGroupId = card.groupId;
						
						if (selectedCard == null) {
							__addDarkGrayTitleTextView(cardListContainer, card.groupName);
						}
					}
					
					// While a card is selected, only that card's existing row is updated.
					View childView = null;
					if (selectedCard != null) {
						// Rows are matched by lock key, the same value set as the row's tag when
						// it is inflated below.
						if (!selectedCard.getLockKey().equals(card.getLockKey())) {
							continue;
						}
						childView = cardListContainer.findViewWithTag(selectedCard.getLockKey());
					} else {
						childView = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.accessCardItem, cardListContainer, false);
						childView.setTag(card.getLockKey());
					}
					
					MyImageView img = (MyImageView) childView.findViewById(ViewIds.cardImage);
					if (!card.online) {
						// Offline cards get a translucent white overlay; 0 removes any overlay
						// left from an earlier pass.
						img.colorFilterColor = Color.parseColor("#bbffffff");
					} else {
						img.colorFilterColor = 0;
					}
					img.loading = false;
					// Active and inactive cards use different icons.
					img.setResourceSource(card.active ? DrawableResIds.cardActiveIcon : DrawableResIds.cardInactiveIcon, size, size);
					
					// Option 1: if card is locked by management.
					// Option 2: if card is online.
					// Option 3: if card is offline.
					img.setOnClickListener((card.lockedByManagement) ? new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UiHelper.showMessageBoxRes(getCardContext(MyAccessCardActivity.this), StringRes.messageTitle, StringRes.cardLockedMessage, null);
						}
					} : (card.online) ? new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							setSelectedCard(MyAccessCardActivity.this, card);
							// An active card opens the lock options; an inactive one offers to
							// unlock it instead.
							if (card.active) {
								showCardActions(MyAccessCardActivity.this);
							} else {
								UiHelper.showConfirmDialog(getConfirmContext(MyAccessCardActivity.this), getString(StringRes.unlockCardTitle), getString(StringRes.unlockCardMessage), getString(StringRes.unlockConfirmButton), getString(StringRes.unlockCancelButton),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int i) {
											// lock=0 without lockuntil asks the server to unlock
											// the card.
											String data = "action=update&guardid=" + card.guardId + "&id_smart_lock=" + card.smartLockId + "&lock=0&type=" + AppUtils.urlEncode(card.type) + "&identifier=" + AppUtils.urlEncode(card.identifier);
											sendUpdateRequest(MyAccessCardActivity.this, data);
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int i) {
											// Declining the unlock clears the selection so that
											// the next redraw is a full rebuild.
											setSelectedCard(MyAccessCardActivity.this, null);
										}
									});
							}
						}
					} : new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.showToastFromResource(getNoActionContext(MyAccessCardActivity.this), StringRes.cardOfflineMessage);
						}
					});
					
					// Set card type.
					if (card.type.equals("accesscard")) {
						((TextView) childView.findViewById(ViewIds.cardTypeText)).setText(StringRes.accessCardLabel);
					}
					
					((TextView) childView.findViewById(ViewIds.cardIdentifierText)).setText((card.identifierName.length() > 0 ? card.identifierName : card.identifier));
					// The edit-vehicle button appears only on cards that allow vehicle editing.
					if (card.canEditVehicle) {
						childView.findViewById(ViewIds.editVehicleButton).setVisibility(View.VISIBLE);
						// Each row gets its own listener bound to its card.
						childView.findViewById(ViewIds.editVehicleButton).setOnClickListener(new VehicleEditClickListener(this, card));
					}
					else {
						childView.findViewById(ViewIds.editVehicleButton).setVisibility(View.GONE);
					}

					// Display card status.
					((TextView) childView.findViewById(ViewIds.cardStatusText)).setText(Html.fromHtml(card.getStatusText(activity)));
					
					// The records button needs both the card's permission flag and a non-empty
					// card number.
					if (card.canViewInOutRecord && card.cardNumber != null && card.cardNumber.length() > 0) {
						childView.findViewById(ViewIds.inOutRecordButton).setVisibility(View.VISIBLE);
						
						childView.findViewById(ViewIds.inOutRecordButton).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(getFilterContext(MyAccessCardActivity.this), InOutRecordActivity.class);
								// The filter packs two conditions into one string, separated by
								// ";;;".
								intent.putExtra("filter_by", "card_number=" + card.cardNumber + ";;;id_group=" + card.groupId);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								getRecordListContext(MyAccessCardActivity.this).startActivity(intent);
							}
						});
					}
					else {
						childView.findViewById(ViewIds.inOutRecordButton).setVisibility(View.GONE);
					}
					
					// Only newly inflated rows lack a parent; a reused selected row is already in
					// the container.
					if (childView.getParent() == null) {
						cardListContainer.addView(childView);
					}
				}
			}
		} else {
			// Shown only when there are no cards at all; if cards exist but none pass the filters,
			// the container is left empty.
			__addNoneAtTheMomentTextView(cardListContainer);
		}
		
		// Resets the selection after every pass, so the next call rebuilds the whole list.
		selectedCard = null;
	}
	
	/**
	 * Runs a two-step dialog chain for one card: vehicle number first, then model, then an
	 * update_vehicle request. Each nested callback keeps a reference to the previous step, so the
	 * final step reaches both entered values and the card through that chain.
	 */
	public static class VehicleEditClickListener implements View.OnClickListener {
		public final MyAccessCardActivity activity;
		public final AccessCard card;
		public String vehicleModel, vehicleNumber;
		
		public VehicleEditClickListener(MyAccessCardActivity activity, AccessCard card) {
			this.activity = activity;
			this.card = card;
			// Filled in by the dialog callbacks before the request is sent.
			vehicleModel = "";
			vehicleNumber = "";
		}
		
		@Override
		public void onClick(View view) {
			// The dialog starts with the card's current vehicle number.
			UiHelper.showTextInputDialog(getVehicleContext(activity), activity.getString(StringRes.vehicleDialogTitlePrefix) + " " + card.identifierName, activity.getString(StringRes.vehicleNumberLabel), card.vehicleNumber, activity.getString(StringRes.nextButton), activity.getString(StringRes.cancelButton), new VehicleNumberCallback(this), null);
		}
		
		/**
		 * Stores the entered number, then opens the model dialog.
		 */
		public static class VehicleNumberCallback implements UiHelper.OnTextEnteredListener {
			public final VehicleEditClickListener editListener;
			
			public VehicleNumberCallback(VehicleEditClickListener editListener) {
				this.editListener = editListener;
			}
			
			@Override
			public void onTextEntered(String text) {
				editListener.vehicleNumber = text;
				
				// The model dialog starts with the card's current model.
				UiHelper.showTextInputDialog(getPlateContext(editListener.activity), editListener.activity.getString(StringRes.vehicleDialogTitlePrefix) + " " + editListener.card.identifierName, editListener.activity.getString(StringRes.vehicleModelLabel), editListener.card.vehicleModel, editListener.activity.getString(StringRes.saveButton), editListener.activity.getString(StringRes.cancelButton), new VehicleModelCallback(this), null);
			}
			
			/**
			 * Stores the model, then posts both values together with the card's access card id.
			 */
			public static class VehicleModelCallback implements UiHelper.OnTextEnteredListener {
				public final VehicleNumberCallback numberCallback;
				
				public VehicleModelCallback(VehicleNumberCallback numberCallback) {
					this.numberCallback = numberCallback;
				}
				
				@Override
				public void onTextEntered(String text) {
					numberCallback.editListener.vehicleModel = text;
					
					// The indicator shown here is hidden again in VehicleUpdateCallback.
					numberCallback.editListener.activity.__showLoadingIndicator(false);
					String data = "action=update_vehicle&vehicle_model=" + AppUtils.urlEncode(numberCallback.editListener.vehicleModel) + "&vehicle_number=" + AppUtils.urlEncode(numberCallback.editListener.vehicleNumber) + "&id_access_card=" + numberCallback.editListener.card.accessCardId;
					SyncApi.requestAsync(getVehicleUpdateContext(numberCallback.editListener.activity), "resident/my-access-card.php", data, new VehicleUpdateCallback(this));
				}
				
				/**
				 * Handles the server reply to the vehicle update.
				 */
				public static class VehicleUpdateCallback implements SyncApi.ResponseListener {
					public final VehicleModelCallback modelCallback;
					
					public VehicleUpdateCallback(VehicleModelCallback modelCallback) {
						this.modelCallback = modelCallback;
					}
					
					@Override
					public void onResponse(SyncApi.ApiResponse response) {
						// Drops the reply when the activity reference is gone.
						if (getVehicleCheckContext(modelCallback.numberCallback.editListener.activity) == null) {
							return;
						}
						modelCallback.numberCallback.editListener.activity.__hideLoadingIndicator();
						if (response.isSuccess()) {
							AppUtils.showToastFromResource(getResultContext(modelCallback.numberCallback.editListener.activity), StringRes.updateSuccessMessage);
							// Reloads the whole list; a selection left from a cancelled lock is
							// cleared first, so every row is rebuilt.
							setSelectedCard(modelCallback.numberCallback.editListener.activity, null);
							// Fetches the list from the server again rather than only redrawing
							// it, so the edited vehicle values are shown.
							reloadCardList(modelCallback.numberCallback.editListener.activity);
						} else {
							response.showErrorDialog(getVehicleErrorContext(modelCallback.numberCallback.editListener.activity));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Offers two ways to lock the selected card: indefinitely, or until a date and time.
	 */
	public final void showCardActionsDialog() {
		if (selectedCard == null) {
			return;
		}
		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(ViewResIds.cardActionsDialog);
		// Only a cancel (back, or a touch outside) clears the selection; the buttons call dismiss,
		// which does not run this listener, so the card stays selected for the next step.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				setSelectedCard(MyAccessCardActivity.this, null);
			}
		});
		
		dialog.findViewById(ViewIds.lockIndefinitelyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores the tap when no card is selected.
				if (getSelectedCard(MyAccessCardActivity.this) == null) {
					return;
				}
				dialog.dismiss();
				// Same lock request as the timed path, but with lockuntil set to "indefinite".
				String data = "action=update&guardid=" + getSelectedCard(MyAccessCardActivity.this).guardId + "&id_smart_lock=" + getSelectedCard(MyAccessCardActivity.this).smartLockId + "&lock=1&type=" + AppUtils.urlEncode(getSelectedCard(MyAccessCardActivity.this).type) + "&identifier=" + AppUtils.urlEncode(getSelectedCard(MyAccessCardActivity.this).identifier) + "&lockuntil=indefinite";
				sendUpdateRequest(MyAccessCardActivity.this, data);
			}
		});
		
		dialog.findViewById(ViewIds.lockUntilButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores the tap when no card is selected.
				if (getSelectedCard(MyAccessCardActivity.this) == null) {
					return;
				}
				dialog.dismiss();
				// Starts the date-then-time chain handled by dateListener and timeListener.
				UiHelper.showDatePickerForCalendar(getDialogContext(MyAccessCardActivity.this), null, getDateListener(MyAccessCardActivity.this));
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Posts one card update built by the callers and shows a loading indicator until the reply
	 * arrives.
	 */
	public final void sendCardUpdate(String data) {
		__showLoadingIndicator(false);
		SyncApi.requestAsync(activity, "resident/my-access-card.php", data, new SyncApi.ResponseListener() {
			@Override
			public void onResponse(SyncApi.ApiResponse response) {
				// Drops the reply when the activity reference is gone.
				if (getCardListContext(MyAccessCardActivity.this) == null) {
					return;
				}
				__hideLoadingIndicator();
				if (response.isSuccess()) {
					AppUtils.showToastFromResource(getFeedbackContext(MyAccessCardActivity.this), StringRes.updateSuccessMessage);
					// Reloads from the server. After a lock or unlock, selectedCard is still set,
					// so the next populateCardList rewrites only that card's row and then clears
					// the selection.
					MyAccessCardActivity.this.reloadData();
				} else {
					response.showErrorDialog(getErrorContext(MyAccessCardActivity.this));
				}
			}
		});
	}
	
	/**
	 * The static helpers below forward to instance members so that listener classes can reach them
	 * through a controller reference.
	 */
	public static void showCardActions(MyAccessCardActivity controller) {
		controller.showCardActionsDialog();
	}
	
	public static void setGroup(MyAccessCardActivity controller, int id) {
		controller.applyGroup(id);
	}
	
	public static boolean promptGroups(MyAccessCardActivity controller, boolean pick) {
		return controller.promptGroupSelection(pick);
	}
	
	public static void refreshCardList(MyAccessCardActivity controller) {
		controller.populateCardList();
	}
	
	public static void reloadCardList(MyAccessCardActivity controller) {
		controller.loadCardList();
	}
	
	public static void sendUpdateRequest(MyAccessCardActivity controller, String data) {
		controller.sendCardUpdate(data);
	}
	
	/**
	 * Each context getter returns the activity field inherited from BaseActivity.
	 */
	public static BaseActivity getLoadContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getErrorContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getFeedbackContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getCardListContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getDialogContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getStartContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getDateErrorContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getDateContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getTimeErrorContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getNoActionContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getCardContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getRecordContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getRecordListContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getFilterContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getIntentContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getVehicleErrorContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getResultContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getVehicleCheckContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getVehicleUpdateContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getPlateContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getVehicleContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static BaseActivity getConfirmContext(MyAccessCardActivity controller) {
		return controller.activity;
	}
	
	public static int getGroupId(MyAccessCardActivity controller) {
		return controller.groupId;
	}
	
	public static DatePickerDialog.OnDateSetListener getDateListener(MyAccessCardActivity controller) {
		return controller.dateListener;
	}
	
	public static TimePickerDialog.OnTimeSetListener getTimeListener(MyAccessCardActivity controller) {
		return controller.timeListener;
	}
	
	public static AccessCard getSelectedCard(MyAccessCardActivity controller) {
		return controller.selectedCard;
	}
	
	/**
	 * Setters return the value they were given.
	 */
	public static AccessCard setSelectedCard(MyAccessCardActivity controller, AccessCard card) {
		controller.selectedCard = card;
		return card;
	}
	
	/**
	 * Uses a raw ArrayList so it can take the result of AccessCard.fromJsonArray.
	 */
	public static ArrayList setCards(MyAccessCardActivity controller, ArrayList cards) {
		controller.cards = cards;
		return cards;
	}
	
	public static int getYear(MyAccessCardActivity controller) {
		return controller.year;
	}
	
	public static int setYear(MyAccessCardActivity controller, int year) {
		controller.year = year;
		return year;
	}
	
	public static int getMonth(MyAccessCardActivity controller) {
		return controller.month;
	}
	
	public static int setMonth(MyAccessCardActivity controller, int month) {
		controller.month = month;
		return month;
	}
	
	public static int getDay(MyAccessCardActivity controller) {
		return controller.day;
	}
	
	public static int setDay(MyAccessCardActivity controller, int day) {
		controller.day = day;
		return day;
	}
	
	public static int getHour(MyAccessCardActivity controller) {
		return controller.hour;
	}
	
	public static int setHour(MyAccessCardActivity controller, int hour) {
		controller.hour = hour;
		return hour;
	}
	
	public static int getMinute(MyAccessCardActivity controller) {
		return controller.minute;
	}
	
	public static int setMinute(MyAccessCardActivity controller, int minute) {
		controller.minute = minute;
		return minute;
	}
}
