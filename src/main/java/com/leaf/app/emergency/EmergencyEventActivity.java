/*
 * Shows one emergency event from the local emergency_histories table joined with users, and keeps
 * it in step with the server. reloadData wires four tabs over a ViewFlipper (Detail child 0, Chat
 * 1, Map 2, CCTV 3) and the action buttons, then calls loadEvent. loadEvent reads the local row,
 * fills the detail view and starts loadEventDetails. loadEventDetails fetches server state, writes
 * it back to the table and calls updateEventUi, which redraws buttons, sound and CCTV and re-posts
 * refreshTask 8 seconds later while both refreshEnabled and eventActive hold. Map drawing waits
 * for onMapReady, and sound downloads run on a SoundDownloadTask thread that reports back on the
 * UI thread.
 */
package com.leaf.app.emergency;

import app.address.AppDatabase;
import app.model.UserProfile;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.AudioPlayer;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import app.receiver.PanicRingService;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import com.leaf.app.cctv.CctvViewActivity;
import com.leaf.app.chat.BaseChatActivity;
import com.leaf.app.chat.ChatThread;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.cctv.object.CameraSource;
import com.leaf.cctv.view.CctvView;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * controller, handler, activity, windowActive and resumeCount are not declared here and come
 * through BaseChatActivity; OnMapReadyCallback delivers the map asynchronously to onMapReady.
 */
public class EmergencyEventActivity extends BaseChatActivity implements
		OnMapReadyCallback {
	/**
	 * The tab handlers compare against this value, so tapping the tab already shown does nothing;
	 * updateMapMarkers and resumeCctv act only for Map and Cctv.
	 */
	public enum Section {
		Detail, Map, Chat, Cctv
	}

	public Section section;
	/**
	 * owner is true when the event's userid equals the logged-in user. refreshEnabled gates both
	 * loadEventDetails and startRefreshTimer.
	 */
	public boolean owner = false, eventActive = false, following = false,
			refreshEnabled = true;
	public LatLng location;
	/**
	 * notified and saw are the counts shown in txtNotifiedSaw. iconSize and photoSize are pixel
	 * sizes converted from 50 dp and 150 dp in reloadData.
	 */
	public int eventId, notified, saw, iconSize, photoSize;
	/**
	 * sound and triggerHome are read with length() without a null check, so they must be filled
	 * from the local row in loadEvent before the server reply or marker code uses them.
	 */
	public String msg, name, sound, date, lastUpdate, triggerHome;
	/**
	 * Entries carry userid, lat, lng and nickname. The array is replaced only while the event is
	 * active.
	 */
	public JSONArray people;
	public GoogleMap map;
	public ViewFlipper viewFlipper;
	/**
	 * Created once in loadEvent. startRefreshTimer re-posts it, while onPause and the switch to an
	 * inactive event remove it.
	 */
	public Runnable refreshTask;
	public Marker eventMarker;
	public ArrayList<Marker> userMarkers;
	public ArrayList<CameraSource> cameras;
	/**
	 * Mirrors the views inside cctvHolder, so setCctvPlaying reaches every stream that
	 * updateCctvViews has added.
	 */
	public ArrayList<CctvView> cctvViews = new ArrayList<>();
	/**
	 * Non-null only while the trigger-home marker is on the map; updateMapMarkers removes it and
	 * resets it to null once the event is inactive.
	 */
	public Marker triggerMarker = null;

	/**
	 * Sets the event id, the ChatThread controller and every listener before opening the Detail
	 * tab and calling loadEvent. The tab handlers need viewFlipper and controller to be set before
	 * they first run.
	 */
	@Override
	public void reloadData() {
		viewFlipper = (ViewFlipper) findViewById(ViewIds.viewFlipper);

		iconSize = UiHelper.dpToPx(activity, 50);
		photoSize = UiHelper.dpToPx(activity, 150);

		// A missing extra gives 0, which closes the screen; all later queries assume a real id.
		eventId = getIntent().getIntExtra("eventid", 0);
		if (eventId == 0) {
			finish();
			return;
		}

		controller = new ChatThread(this, ChatThread.ChatType.Event, eventId);

		// Each tab handler returns early when its section is already shown. Otherwise it
		// highlights only its own tab, switches the flipper child and stops the CCTV streams,
		// except on the CCTV tab itself.
		findViewById(ViewIds.tabDetail).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section == Section.Detail)
							return;

						section = Section.Detail;
						ContactDialogs.setTabHighlight(activity, ViewIds.tabDetail, true);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabMap, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabChat, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabCctv, false);

						viewFlipper.setDisplayedChild(0);
						// Icon 1 is made visible only while the Chat tab is showing.
						setIconVisible(1, false);

						updateChatBadge();

						stopCctv();
					}
				});

		findViewById(ViewIds.tabMap).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section == Section.Map)
							return;
						// Taps are ignored until onMapReady has stored the map, because
						// moveCameraToLocation calls map without checking it.
						if (map == null)
							return;

						section = Section.Map;
						ContactDialogs.setTabHighlight(activity, ViewIds.tabDetail, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabMap, true);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabChat, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabCctv, false);

						viewFlipper.setDisplayedChild(2);
						setIconVisible(1, false);

						// section is already Map at this point, which is required because
						// updateMapMarkers returns early for any other section.
						updateMapMarkers();
						moveCameraToLocation();

						updateChatBadge();

						stopCctv();
					}
				});

		findViewById(ViewIds.tabChat).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section == Section.Chat)
							return;

						section = Section.Chat;
						ContactDialogs.setTabHighlight(activity, ViewIds.tabDetail, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabMap, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabChat, true);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabCctv, false);

						viewFlipper.setDisplayedChild(1);
						setIconVisible(1, true);

						// Runs on the handler 300 ms later, after the flipper has switched to the
						// chat view.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								adjustBottomMargins();
							}
						}, 300);

						// Marks the messages read before the badge is recounted, so the red "new"
						// marker can drop.
						controller.markAsRead();

						updateChatBadge();

						stopCctv();
					}
				});

		findViewById(ViewIds.tabCctv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section == Section.Cctv)
							return;

						section = Section.Cctv;
						ContactDialogs.setTabHighlight(activity, ViewIds.tabDetail, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabMap, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabChat, false);
						ContactDialogs.setTabHighlight(activity, ViewIds.tabCctv, true);

						viewFlipper.setDisplayedChild(3);

						// Rebuilds the camera views only if the camera list changed. resumeCctv
						// then starts playback, which it allows only while the window is active
						// and this tab is selected.
						updateCctvViews();
						resumeCctv();
					}
				});

		// section starts as null, so this click is not blocked by the early return and sets up the
		// Detail tab.
		findViewById(ViewIds.tabDetail).performClick();

		findViewById(ViewIds.btnActive).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the opposite of the current state: an active event sends active=0
						// and an inactive one sends active=1.
						__showLoadingIndicator(false);
						String vars = "eventid=" + eventId + "&active="
								+ (eventActive ? "0" : "1");
						SyncApi.requestAsync(activity,
								"emergency/update-event-active.php", vars,
								new ResponseListener() {
									@Override
									public void onResponse(ApiResponse resp) {
										if (activity == null)
											return;

										__hideLoadingIndicator();
										if (resp.isSuccess()) {
											// On success, the flag, the refresh gate and the
											// cached isactive column flip together. Deactivating
											// then stops the refresh in updateEventUi, and
											// activating restarts it.
											eventActive = !eventActive;
											refreshEnabled = eventActive;
											AppDatabase
													.getInstance(activity)
													.executeAtomically(
															"UPDATE emergency_histories SET isactive = "
																	+ (eventActive ? "1"
																			: "0")
																	+ " WHERE eventid = "
																	+ eventId);
											updateEventUi();
										} else if (resp.hasStatus(-3)) {
											UiHelper.showMessageBoxRes(activity,
													StringRes.updateActiveDeniedTitle,
													StringRes.updateActiveDeniedMessage, null);
										} else {
											resp.showToastError(activity);
										}
									}
								});
					}
				});

		findViewById(ViewIds.btnShare).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactDialogs.showMemberPickerFull(activity,
								new ContactDialogs.MemberSelectListener() {
									@Override
									public void onMemberToggled(
											UserProfile mem) {

									}

									@Override
									public void onMembersConfirmed(
											ArrayList<UserProfile> members) {
										// Confirming an empty selection sends no request.
										if (members.size() > 0) {
											__showLoadingIndicator(false);

											// Builds a comma-separated id list; picking users 5
											// and 9 gives "5,9".
											String uids = "";
											for (int i = 0; i < members.size(); i++) {
												if (uids.length() > 0)
													uids += ",";
												uids += members.get(i).userId;
											}
											String vars = "eventid=" + eventId
													+ "&touserids=" + uids;
											SyncApi.requestAsync(activity,
													"emergency/share-to-friend.php",
													vars,
													new ResponseListener() {
														@Override
														public void onResponse(
																ApiResponse resp) {
															if (activity == null)
																return;

															__hideLoadingIndicator();
															if (resp.isSuccess()) {
																AppUtils.showToastFromResource(
																		activity,
																		StringRes.sharedToFriends);
															} else {
																resp.showToastError(activity);
															}
														}
													});
										}
									}
								}, getString(StringRes.shareEventTitle), null);
					}
				});

		findViewById(ViewIds.btnUnfollow).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UiHelper.showConfirmDialogRes(activity, StringRes.unfollowTitle,
								StringRes.unfollowMessage, StringRes.unfollow, StringRes.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// Runs only after the confirm dialog. On success, every
										// chat of this event is marked read and following is
										// cleared both in the table and in the field, so
										// updateEventUi shows the not-following label.
										String vars = "eventid=" + eventId
												+ "&follow=0";
										SyncApi.requestAsync(activity,
												"emergency/update-follow.php",
												vars, new ResponseListener() {
													@Override
													public void onResponse(
															ApiResponse resp) {
														if (activity == null)
															return;

														if (resp.isSuccess()) {
															AppDatabase
																	.getInstance(
																			activity)
																	.executeAtomically(
																			"UPDATE emergency_chats SET read = 1 WHERE eventid = "
																					+ eventId);
															AppDatabase
																	.getInstance(
																			activity)
																	.executeAtomically(
																			"UPDATE emergency_histories SET following = 0 WHERE eventid = "
																					+ eventId);
															following = false;
															AppUtils.showToastFromResource(
																	activity,
																	StringRes.unfollowed);
															updateEventUi();
														} else {
															resp.showToastError(activity);
														}
													}
												});
									}
								}, null);
					}
				});

		// initListeners and loadEvent run last, after the Detail tab has been set up.
		adjustBottomMargins();
		initListeners();
		loadEvent();
	}

	/**
	 * Starts or stops every CCTV view. If one view throws, the exception is printed and the loop
	 * continues with the remaining views.
	 */
	public final void setCctvPlaying(boolean play) {
		if (cctvViews != null && cctvViews.size() > 0) {
			for (int i = 0; i < cctvViews.size(); i++) {
				try {
					if (play)
						cctvViews.get(i).start();
					else
						cctvViews.get(i).stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shared camera defaults: zoom 16, north-up bearing and a 20-degree tilt. Callers add the
	 * target.
	 */
	public final CameraPosition.Builder cameraPositionBuilder() {
		return new CameraPosition.Builder()
				.zoom(16).bearing(0).tilt(20);
	}

	/**
	 * Does nothing while refreshEnabled is false. Each successful reply ends in updateEventUi,
	 * which re-posts refreshTask, so a live event is polled about every 8 seconds.
	 */
	public final void loadEventDetails() {
		if (!refreshEnabled)
			return;

		String vars = "eventid=" + eventId;
		SyncApi.requestAsync(activity, "emergency/get-emergency-details-v2.php",
				vars, new ResponseListener() {
					@Override
					public void onResponse(ApiResponse resp) {
						if (activity == null)
							return;

						if (resp.isSuccess()) {
							try {
								JSONObject json = resp.json;
								String locStr = json.getString("location");
								// An empty location string keeps the last known position.
								if (locStr.length() > 0)
									location = AppUtils.parseLatLng(locStr);

								// A reply saying the event is active turns refresh back on, even
								// after updateEventUi had switched it off.
								eventActive = json.getInt("isactive") == 1;
								if (eventActive)
									refreshEnabled = true;
								// Users are saved only when the count changes. For example, going
								// from 3 to 4 people calls saveUsers, while the same 3 people at
								// new positions are not saved but still redraw their markers.
								int numPpl = (people == null ? 0 : people.length());
								if (eventActive) {
									people = json.getJSONArray("people");
									if (numPpl != people.length()) {
										AppDatabase.saveUsers(activity, people);
									}
								}

								updateMapMarkers();
								notified = json.getInt("notified");
								saw = json.getInt("saw");
								lastUpdate = json.getString("lastupdate");

								// True only when no sound was known before, the server now reports
								// one, and the viewer is not the owner.
								boolean newSound = (sound.length() == 0 && json.getString("sound").length() > 0 ? !owner : false);
								sound = json.getString("sound");

								JSONArray arr = json.optJSONArray("cctv");
								if (arr != null && arr.length() > 0) {
									cameras = CameraSource.fromJsonArray(activity, arr);
								} else {
									cameras = null;
								}

								updateEventUi();

								// Clicked only after updateEventUi, because that call installs the
								// txtSound listener and sets its tag to "stopped", which the
								// listener needs in order to play.
								if (newSound)
									findViewById(ViewIds.txtSound).performClick();

								// Collects optional SET clauses. Each clause starts with a comma,
								// so it appends after the lastlocation clause below.
								String str = "";
								// triggerHome is taken from the server only while the local copy
								// is empty. Once filled, it is persisted and kept.
								if (triggerHome.length() == 0) {
									triggerHome = json.getString("triggerhome");
									str += ", triggerhome = " + DatabaseUtils.sqlEscapeString(triggerHome) + " ";
									updateMapMarkers();
								}

								// isactive is written back only for the owner, which matches
								// loadEvent reading it only for the owner.
								if (owner)
									str += ", isactive = " + json.getInt("isactive") + " ";
								str += ", sound_filename = " + DatabaseUtils.sqlEscapeString(sound) + " ";

								// Text values go through sqlEscapeString, and the numeric ones
								// come from getInt.
								AppDatabase.getInstance(activity).executeAtomically("UPDATE emergency_histories SET"
										+ " lastupdate = " + DatabaseUtils.sqlEscapeString(lastUpdate)
										+ ", notified = " + notified
										+ ", saw = " + saw
										+ ", lastlocation = " + DatabaseUtils.sqlEscapeString(json.getString("location")) + " " + str
										+ " WHERE eventid = " + eventId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							resp.showToastError(activity);
						}
					}
				});
	}

	/**
	 * Reads the joined history and user row inside a transaction and fills every field before
	 * updateEventUi uses it. If there is no row, the screen finishes; the chat badge and chat
	 * loading below still run either way.
	 */
	@SuppressWarnings("static-access")
	public final void loadEvent() {
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);

			Cursor cur = db
					.rawQuery("SELECT * FROM emergency_histories AS e, users AS u WHERE e.eventid = "
							+ eventId + " AND e.userid = u.userid");
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				owner = (cur.getInt(cur.getColumnIndex("userid")) == AppSettings.userId);
				following = (cur.getInt(cur.getColumnIndex("following")) == 1);
				triggerHome = cur.getString(cur.getColumnIndex("triggerhome"));

				// Created only once, so that removeCallbacks in onPause and startRefreshTimer
				// always target the same instance that was posted.
				if (refreshTask == null) {
					refreshTask = new Runnable() {
						@Override
						public void run() {
							loadEventDetails();
						}
					};
				}
				// Starts the first asynchronous server fetch. Later fetches come from refreshTask.
				loadEventDetails();

				final int userId = cur.getInt(cur.getColumnIndex("userid"));
				((MyImageView) findViewById(ViewIds.imgUser))
						.setProfilePhoto(userId, iconSize);
				((MyImageView) findViewById(ViewIds.imgUser))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ContactDialogs.showUserActionsSimple(activity,
										userId, false);
							}
						});

				name = cur.getString(cur.getColumnIndex("name"));
				__setText(ViewIds.txtName, name);

				int ic1 = DrawableResIds.eventDefault;

				msg = cur.getString(cur.getColumnIndex("msg"));
				final String photoFilename = cur.getString(cur
						.getColumnIndex("image_filename"));

				// An image event needs an empty message and a photo filename that resolves inside
				// photoDir, both as a concatenated path and as a child path. A name such as
				// "../x.jpg" canonicalises outside the directory and falls back to the icon.
				boolean hasImg = (msg.length() == 0 && photoFilename.length() > 0
						&& isInsideDir(String.valueOf(AppUtils.photoDir), new File(AppUtils.photoDir + photoFilename))
						&& isInsideDir(String.valueOf(AppUtils.photoDir), new File(AppUtils.photoDir, photoFilename)));
				if (hasImg) {
					// A photo event takes the localized photo label as its title text.
					msg = getString(StringRes.photo);

					final File file = new File(AppUtils.photoDir
							+ photoFilename);
					final String photoUrl = activity
							.getString(StringRes.serverUrl) + "emergencyphotos/"
							+ photoFilename;
					MyImageView imgView = (MyImageView) findViewById(ViewIds.imgEvent);
					imgView.setUrlFileWithSize(photoUrl, ic1, new File(
							AppUtils.photoDir, photoFilename), photoSize,
							photoSize);
					imgView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Tapping opens the viewer only once the photo file exists locally.
							if (!file.exists())
								return;
							AppUtils.viewPhoto(activity, photoUrl, file);
						}
					});

				} else {
					// Text events pick an icon by exact match on the message. Any other text keeps
					// the default icon.
					if (msg.equals("Fire")) {
						ic1 = DrawableResIds.eventFire;
					} else if (msg.equals("Burglar")) {
						ic1 = DrawableResIds.eventBurglar;
					} else if (msg.equals("Ambulance")) {
						ic1 = DrawableResIds.eventAmbulance;
					} else if (msg.equals("Testing")) {
						ic1 = DrawableResIds.eventTesting;
					}

					((MyImageView) findViewById(ViewIds.imgEvent))
							.setResourceSource(ic1, photoSize, photoSize);
				}
				setTitleText(msg);

				date = cur.getString(cur.getColumnIndex("date"));
				lastUpdate = cur.getString(cur.getColumnIndex("lastupdate"));

				__setText(ViewIds.txtDate, String.format(getString(StringRes.eventDateFormat),
						AppUtils.dateTimeShort.format(AppUtils
								.parseDateTime(date))));

				// The cached last location gives the map a position before the server answers.
				String locStr = cur.getString(cur.getColumnIndex("lastlocation"));
				if (locStr.length() > 0) {
					location = AppUtils.parseLatLng(locStr);
					updateMapMarkers();
				}

				notified = cur.getInt(cur.getColumnIndex("notified"));
				saw = cur.getInt(cur.getColumnIndex("saw"));

				// Non-owners always start inactive here; the server reply then sets eventActive
				// for everyone.
				eventActive = (owner ? cur.getInt(cur.getColumnIndex("isactive")) == 1 : false);

				// Followers trigger a chat sync 2 seconds later with the progress indicator on.
				// onNotified hides the indicator when a new chat arrives.
				if (following) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setProgressVisible(true);
							SyncApi.refreshEmergencyChat(activity);
						}
					}, 2000);
				}

				sound = cur.getString(cur.getColumnIndex("sound_filename"));

				updateEventUi();
			} else {
				AppUtils.logDebug("eventid not found. finish");
				finish();
			}
			cur.close();

			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Runs after the transaction has ended: it shows the content and loads unsent chats and
		// then older chats.
		updateChatBadge();
		__show(ViewIds.contentLayout);

		controller.loadUnsentChats();
		controller.loadOldChats();
	}

	/**
	 * When the file is missing, the button is tagged "downloading", which its click listener
	 * ignores, and a background thread fetches the file; on success that thread calls back into
	 * this method. When the file exists, the sound is queued on AudioPlayer. Any exception is
	 * swallowed.
	 */
	public final void playEventSound(final String soundUrl, final File soundFile) {
		try {
			if (!soundFile.exists()) {
				findViewById(ViewIds.txtSound).setTag("downloading");

				__show(ViewIds.soundDownloading);
				new Thread(new SoundDownloadTask(this, soundUrl, soundFile)).start();
			} else {
				findViewById(ViewIds.txtSound).setTag("stopped");
				__hide(ViewIds.soundDownloading);
				// The first runnable switches the UI to the playing state and warns when the
				// volume is below 30 percent. The second returns the UI to stopped, and the third
				// shows a failure toast.
				AudioPlayer.enqueue(new AudioPlayer.AudioItem(soundFile,
						AudioPlayer.AudioType.EventSound,
						true, new Runnable() {
							@Override
							public void run() {
								try {
									__show(ViewIds.soundPlaying);
									__hide(ViewIds.soundStopped);
									findViewById(ViewIds.txtSound).setTag(
											"playing");

									if (AppUtils.getVolumePercent(activity) < 30) {
										AppUtils.showToastFromResource(activity,
												StringRes.volumeTooLow);
									}
								} catch (Exception e) {

								}
							}
						}, new Runnable() {
							@Override
							public void run() {
								try {
									__show(ViewIds.soundStopped);
									__hide(ViewIds.soundPlaying);
									findViewById(ViewIds.txtSound).setTag(
											"stopped");
								} catch (Exception e) {

								}
							}
						}, new Runnable() {
							@Override
							public void run() {
								AppUtils.showToastFromResource(activity,
										StringRes.soundPlayFailed);
							}
						}));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The cameras' url, type and cred are concatenated into a signature stored as the holder's
	 * tag. Views are rebuilt only when that signature changes, so the periodic refresh keeps the
	 * existing streams instead of recreating them.
	 */
	public final void updateCctvViews() {
		LinearLayout llHolder = (LinearLayout) findViewById(ViewIds.cctvHolder);
		if (cameras != null && cameras.size() > 0) {
			String str = "";
			for (int i = 0; i < cameras.size(); i++) {
				str += cameras.get(i).url + cameras.get(i).type
						+ cameras.get(i).cred;
			}
			if (llHolder.getTag() == null || !llHolder.getTag().equals(str)) {
				cctvViews.clear();
				llHolder.removeAllViews();

				llHolder.setTag(str);

				int height = UiHelper.dpToPx(activity, 200);
				for (int i = 0; i < cameras.size(); i++) {
					final CameraSource camera = cameras.get(i);
					CctvView view = new CctvView(activity);
					view.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, height));
					view.initFromCameraSource(activity, camera);

					llHolder.addView(view);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The camera's JSON is passed to CctvViewActivity for a full-screen
							// view.
							Intent intent = new Intent(activity, CctvViewActivity.class);
							intent.putExtra("json", camera.oriJsonString);
							startActivity(intent);
						}
					});

					cctvViews.add(view);
				}
			}
			((LinearLayout) findViewById(ViewIds.tabBar)).setWeightSum(4);
			__show(ViewIds.tabCctv);
		} else {
			llHolder.removeAllViews();
			llHolder.setTag(null);
			((LinearLayout) findViewById(ViewIds.tabBar)).setWeightSum(3);
			__hide(ViewIds.tabCctv);

			// When the cameras disappear while the CCTV tab is open, the screen falls back to
			// Detail.
			if (section == Section.Cctv)
				findViewById(ViewIds.tabDetail).performClick();

			// Streams are stopped before the list is cleared, so every view still in it receives
			// stop.
			stopCctv();
			cctvViews.clear();
		}
	}

	public final void updateEventUi() {
		// Falls back to the event date when lastUpdate is missing or cannot be parsed, so the
		// format call below always gets a date.
		if (lastUpdate == null || AppUtils.parseDateTime(lastUpdate) == null)
			lastUpdate = date;

		__setText(ViewIds.txtLastUpdate, String.format(getString(StringRes.lastUpdateFormat),
				AppUtils.dateTimeShort
						.format(AppUtils.parseDateTime(lastUpdate))));
		__setText(ViewIds.txtNotifiedSaw, String.format(getString(StringRes.notifiedSawFormat),
				notified + "", saw + ""));

		// The owner sees only the activate or deactivate toggle. Other users see either the
		// unfollow button or the not-following label.
		if (owner) {
			__hide(ViewIds.btnUnfollow);
			__show(ViewIds.btnActive);
			__hide(ViewIds.txtNotFollowing);

			if (eventActive) {
				__setText(ViewIds.btnActive, StringRes.deactivateEvent);
				findViewById(ViewIds.btnActive).setBackgroundColor(
						Color.RED);
			} else {
				__setText(ViewIds.btnActive, StringRes.activateEvent);
				findViewById(ViewIds.btnActive)
						.setBackgroundColor(
								getResources()
										.getColor(AppColors.buttonInactive));
			}
		} else {
			__hide(ViewIds.btnActive);
			if (!following) {
				__hide(ViewIds.btnUnfollow);
				__show(ViewIds.txtNotFollowing);
				__hide(ViewIds.btnShare);
			} else {
				__show(ViewIds.btnUnfollow);
				__hide(ViewIds.txtNotFollowing);
			}
		}

		// This runs after the role branch, so for an active event btnShare is shown even where the
		// branch above hid it.
		if (!eventActive) {
			__hide(ViewIds.btnShare);

			__show(ViewIds.txtInactive);
			__setText(ViewIds.txtInactive, StringRes.eventInactive);
		} else {
			__hide(ViewIds.txtInactive);
			__show(ViewIds.btnShare);
		}

		// Starts a chat sync on a new thread on every UI update, including each periodic refresh.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SyncApi.refreshEmergencyChat(activity);
			}
		}).start();


		// The sound row appears only when the file name resolves inside soundDir.
		if (sound.length() > 0
				&& isInsideDir(String.valueOf(AppUtils.soundDir), new File(AppUtils.soundDir + sound))) {
			__show(ViewIds.soundLayout);
			__show(ViewIds.soundSeparator);
			final String soundUrl = activity.getString(StringRes.serverUrl)
					+ "emergencysounds/" + sound;
			final File soundFile = new File(AppUtils.soundDir + sound);

			// The null tag check makes the listener setup run only once. Later calls leave the
			// playing or downloading tag untouched.
			if (findViewById(ViewIds.txtSound).getTag() == null) {
				if (soundFile.exists()) {
					// When the file is already local, its duration is loaded after a 1-second
					// delay.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ChatThread.loadAudioDuration(activity,
									(TextView) findViewById(ViewIds.txtSound),
									soundFile);
						}
					}, 1000);
				}
				findViewById(ViewIds.txtSound).setTag("stopped");
				findViewById(ViewIds.txtSound).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Taps while the tag is "downloading" fall through both branches
								// and do nothing.
								if (view.getTag().equals("stopped")) {
									playEventSound(soundUrl, soundFile);
								} else if (view.getTag().equals("playing")) {
									view.setTag("stopped");
									AudioPlayer.cancel(soundFile);
								}
							}
						});

			}
		} else { // no sound
			__hide(ViewIds.soundLayout);
			__hide(ViewIds.soundSeparator);
		}

		updateCctvViews();

		// Once inactive, refreshing stays off for this screen. Only a successful activate
		// (btnActive) or a server reply reporting the event active turns it back on.
		if (!eventActive) {
			if (refreshEnabled) {
				refreshEnabled = false;

				handler.removeCallbacks(refreshTask);
			}
		} else {
			if (refreshEnabled) {
				startRefreshTimer();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended so that a sibling
	 * folder does not pass; for example, base /a/sounds/ rejects /a/sounds2/x. An IOException
	 * returns false.
	 */
	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Does nothing without a location. Otherwise it animates to the location over 500 ms; the Map
	 * tab handler calls it only once map is set.
	 */
	public final void moveCameraToLocation() {
		if (location == null)
			return;

		CameraPosition.Builder b = cameraPositionBuilder().target(location);
		b.zoom(16);

		map.animateCamera(
				CameraUpdateFactory.newCameraPosition(b.build()), 500, null);
	}

	/**
	 * Playback resumes only while the window is active and the CCTV tab is selected.
	 */
	public final void resumeCctv() {
		if (windowActive && section == Section.Cctv) {
			setCctvPlaying(true);
		}
	}

	/**
	 * When handleBackPressed returns false, the press is consumed. Otherwise, any tab other than
	 * Detail first returns to Detail, and a second press closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (!handleBackPressed())
			return;

		if (section != Section.Detail) {
			findViewById(ViewIds.tabDetail).performClick();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.initVariables(this);

		// The screen closes at once when emergency receiving is disabled or no user is logged in.
		if (AppSettings.enableEmergencyReceive == 0 || !AppSettings.isLoggedIn()) {
			finish();
			return;
		}

		setContentView(ViewResIds.activityEmergencyEvent);
		initViews();
		setSideMenuEnabled(false, true);
		setTitleResWithSubtitle(StringRes.emergencyEvent, "");

		// The content stays hidden until loadEvent shows it.
		__hide(ViewIds.contentLayout);

		// Stops PanicRingService when the event screen opens.
		Intent service = new Intent(this, PanicRingService.class);
		service.putExtra("key", 2);
		stopService(service);

		scheduleReload();
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(
				ViewIds.mapFragment)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.logDebug("EmergencyEventActivity onDestroy()");
	}

	/**
	 * A different, positive event id restarts the screen with the new intent. The same id or a
	 * missing id keeps the current screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		int id = intent.getIntExtra("eventid", 0);
		if (id > 0 && id != eventId) {
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Reacts only while the window is active, and only to the "newemergencychat" category.
	 */
	@Override
	public void onNotified(String category, JSONObject json) {
		if (!windowActive)
			return;

		if (category.equals("newemergencychat")) {
			setProgressVisible(false);
			controller.updateConversation(true);
			updateChatBadge();
		}
	}

	/**
	 * Stops the streams and the pending refresh, so nothing polls while the screen is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		stopCctv();

		if (refreshTask != null)
			handler.removeCallbacks(refreshTask);
	}

	/**
	 * On later resumes (resumeCount above 1), refresh, conversation, badge and CCTV are restarted
	 * directly. The first resume instead defers refreshIfActive by 2 seconds.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (resumeCount > 1) {
			setProgressVisible(false);

			startRefreshTimer();

			controller.refreshConversation();

			updateChatBadge();

			resumeCctv();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshIfActive();
				}
			}, 2000);
		}
	}

	/**
	 * Removes any pending post before adding a new one, so at most one refresh is waiting, 8000 ms
	 * out.
	 */
	public final void startRefreshTimer() {
		if (!refreshEnabled)
			return;

		AppUtils.logDebug("!!!! START REFRESH EVENT TIMER");

		if (refreshTask != null)
			handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 8000);
	}

	public final void stopCctv() {
		setCctvPlaying(false);
	}

	/**
	 * Draws only while the Map tab is shown and the map is ready. The event marker is created once
	 * and then moved. The trigger-home marker exists only while the event is active, and the user
	 * markers are rebuilt on every call.
	 */
	public final void updateMapMarkers() {
		if (section != Section.Map || map == null)
			return;

		if (location != null) {
			if (eventMarker == null) {
				int ic = DrawableResIds.markerDefault;
				if (msg.equals("Fire")) {
					ic = DrawableResIds.markerFire;
				} else if (msg.equals("Burglar")) {
					ic = DrawableResIds.markerBurglar;
				} else if (msg.equals("Ambulance")) {
					ic = DrawableResIds.markerAmbulance;
				}
				// The decoded bitmap is also scaled to exactly iconSize by iconSize.
				Bitmap markerIc = UiHelper.decodeResource(getResources(), ic, iconSize,
						iconSize);
				markerIc = Bitmap.createScaledBitmap(markerIc, iconSize,
						iconSize, true);

				eventMarker = map
						.addMarker(new MarkerOptions()
								.position(location)
								.title(name
										+ " - "
										+ getString(StringRes.eventLocation))
								.icon(BitmapDescriptorFactory
										.fromBitmap(markerIc))
								.snippet(String
										.format(getString(StringRes.lastUpdateFormat),
												AppUtils.dateTimeShort
														.format(AppUtils
																.parseDateTime(lastUpdate)))
										+ "\n("
										+ getString(StringRes.markerHint)
										+ ")"));
			} else {
				eventMarker.setPosition(location);
			}

			__hide(ViewIds.txtNoLocation);
			__show(ViewIds.legendEvent);
		} else {
			__show(ViewIds.txtNoLocation);
			__hide(ViewIds.legendEvent);
		}

		if (eventActive && triggerHome.length() > 0) {
			if (triggerMarker == null) {
				triggerMarker = map.addMarker(new MarkerOptions()
						.position(AppUtils.parseLatLng(triggerHome))
						.title(getString(StringRes.triggerHome))
						.snippet("(" + getString(StringRes.markerHint) + ")")
						.icon(BitmapDescriptorFactory.fromBitmap(UiHelper.decodeResource(
								getResources(), DrawableResIds.markerHome, iconSize, iconSize))));
			} else {
				triggerMarker.setPosition(AppUtils.parseLatLng(triggerHome));
			}

			__show(ViewIds.legendTriggerHome);
		} else {
			if (triggerMarker != null) {
				triggerMarker.remove();
				triggerMarker = null;
			}

			__hide(ViewIds.legendTriggerHome);
		}

		// Old user markers are removed on every call, because people's positions change between
		// refreshes.
		if (userMarkers != null) {
			for (Marker m : userMarkers) {
				m.remove();
			}
		}
		if (people != null && people.length() > 0) {
			try {
				userMarkers = new ArrayList<>();
				for (int i = 0; i < people.length(); i++) {
					JSONObject u = people.getJSONObject(i);

					// The owner does not get a marker of their own. Any other viewer's own entry
					// gets the self icon and the "you" title, which is written into the people
					// array itself.
					if (owner && u.getInt("userid") == AppSettings.userId)
						continue;

					int ic = (u.getInt("userid") == AppSettings.userId ? DrawableResIds.markerSelf
							: DrawableResIds.markerPeople);
					if (u.getInt("userid") == AppSettings.userId)
						u.put("nickname", getString(StringRes.you));

					userMarkers
							.add(map.addMarker(new MarkerOptions()
									.position(
											new LatLng(u.getDouble("lat"), u
													.getDouble("lng")))
									.title(u.getString("nickname"))
									.icon(BitmapDescriptorFactory
											.fromBitmap(UiHelper.decodeResource(
													getResources(), ic,
                                                    iconSize, iconSize)))));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			__show(ViewIds.legendPeople);
		} else {
			__hide(ViewIds.legendPeople);
		}
	}

	/**
	 * Counts come from the local table and exclude deleted chats. The total is shown in the tab
	 * label whenever it is above zero, and unread messages add a small red superscript "new".
	 */
	public final void updateChatBadge() {
		int total = AppUtils.parseIntOrZero(AppDatabase
				.getInstance(activity)
				.queryFirstString(
						"SELECT COUNT(*) AS cnt FROM emergency_chats WHERE NOT deleted = 1 AND eventid = "
								+ eventId));

		int unread = AppUtils.parseIntOrZero(AppDatabase.getInstance(activity)
				.queryFirstString("SELECT COUNT(*) AS cnt FROM emergency_chats WHERE NOT deleted = 1 AND read = 0 AND eventid = " + eventId));
		if (total > 0) {
			__setText(ViewIds.tabChat,
					getString(StringRes.chat) + " (" + total + ")");
		}
		if (unread > 0) {
			TextView tv = findViewById(ViewIds.tabChat);
			// Any earlier " new" is stripped before it is appended again, so it never doubles. For
			// "Chat (4) new", len is 12 and the spans cover 9 to 12, which is "new".
			SpannableStringBuilder ssb = new SpannableStringBuilder(tv.getText().toString().replace(" new", "") + " new");
			int len = ssb.length(),
					start = len - 3,
					end = len;
			ssb.setSpan(new SuperscriptSpan(), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new RelativeSizeSpan(0.65f), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ssb);
		}
	}

	/**
	 * While the window is active, opening the chat tab marks its messages read, and the
	 * "emergencychat" notification is cancelled.
	 */
	@Override
	public void refreshIfActive() {
		if (activity == null)
			return;

		if (windowActive) {
			if (section == Section.Chat)
				controller.markAsRead();

			NotificationHelper.cancelNotificationByTag(activity,
					"emergencychat");
		}
	}
}
