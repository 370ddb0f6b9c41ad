/*
 * Shows a dialog that pages through a JSON array of emergency events, one event at a time. show()
 * binds the event at position through bindEvent and wires the prev, next and close buttons;
 * selectEvent first moves position to a given eventid. bindEvent fills the labels and images from
 * the event JSON and sets the navigate, sound and join buttons. When onMap is set, it also moves
 * the map's camera to the event's marker. Sound comes from SoundDownloadTask, which finds or
 * downloads the file in the background and plays it only if the dialog still shows the same event;
 * release() nulls context and events so that late callbacks and later show() calls stop early.
 */
package com.leaf.app.emergency;

import app.model.ContextPanel;
import app.net.AudioPlayer;
import app.net.AppSettings;
import app.util.AppUtils;
import app.address.AppDatabase;
import app.net.SyncApi;
import app.util.NetworkHelper;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.leaf.app.NearbyMapActivity;
import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.common.view.MyImageView;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyEventDialog extends ContextPanel {

	/**
	 * Index into events of the event shown; bindEvent reads it, prev/next keep it within
	 * 0..length-1, and selectEvent sets it.
	 */
	public int position = 0;

	public Context context;
	public JSONArray events;

	/**
	 * True when the dialog is opened over the nearby map: the show-nearby button is hidden, the
	 * content is drawn see-through, and bindEvent may use map markers.
	 */
	public boolean onMap;
	/**
	 * Pixel size used for both the event image and the user image.
	 */
	public int imageSize;
	/**
	 * Last sound file handed to AudioPlayer; it is cancelled when another event is bound or the
	 * dialog is closed, so playback does not carry over.
	 */
	public File soundFile;

	public EmergencyEventDialog(Context context, JSONArray events,
			boolean onMap) {
		super(context);

		this.onMap = onMap;
		this.context = context;
		this.events = events;

		imageSize = UiHelper.dpToPx(context, 50);

		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(AppColors.dialog_background);

		setContentView(ViewResIds.dialog_emergency_event);
		if (onMap) {
			findViewById(ViewIds.btn_show_nearby).setVisibility(View.GONE);
			// On older platform versions the view alpha is not set, and only the background colour
			// differs.
			if (AppUtils.isHoneycombOrLater()) {
				findViewById(ViewIds.layout_content).setAlpha(0.95f);
				findViewById(ViewIds.layout_content).setBackgroundColor(
						Color.parseColor("#ccffffff"));
			} else {
				findViewById(ViewIds.layout_content).setBackgroundColor(
						Color.parseColor("#bbffffff"));
			}
		} else {
			findViewById(ViewIds.btn_show_nearby).setVisibility(View.VISIBLE);
			// Brings WelcomeActivity forward in its "nearby" mode; FLAG_ACTIVITY_NEW_TASK is
			// needed when context is not an Activity.
			findViewById(ViewIds.btn_show_nearby).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(context,
									WelcomeActivity.class);

							i.putExtra("type", "nearby");
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							context.startActivity(i);
							
							dismiss();
						}
					});
		}
	}

	/**
	 * Refreshes every view for events[position] and vibrates on each call. Callers (show and the
	 * prev/next buttons) check first that events is not null.
	 */
	public final synchronized void bindEvent() {

		AppUtils.vibrate(context, 40);

		// For the first of three events the format arguments are "1" and "3".
		String title = String.format(context.getString(StringRes.event_position), ""
				+ (position + 1), "" + events.length());
		((TextView) findViewById(ViewIds.txt_position)).setText(title);
		// Prev is dimmed on the first event and next on the last, so with one event both are
		// dimmed; their listeners check the bounds themselves.
		if (position == 0) {
			((Button) findViewById(ViewIds.btn_prev)).setTextColor(Color
					.parseColor("#22ffffff"));
		} else {
			((Button) findViewById(ViewIds.btn_prev)).setTextColor(Color
					.parseColor("#ffffff"));
		}
		if (position + 1 == events.length()) {
			((Button) findViewById(ViewIds.btn_next)).setTextColor(Color
					.parseColor("#22ffffff"));
		} else {
			((Button) findViewById(ViewIds.btn_next)).setTextColor(Color
					.parseColor("#ffffff"));
		}

		// Hides the progress views and clears the listeners so that handlers bound for the
		// previous event cannot fire for this one; they are added again below only when this event
		// has the data.
		findViewById(ViewIds.progress_image).setVisibility(View.GONE);
		findViewById(ViewIds.progress_sound).setVisibility(View.GONE);
		findViewById(ViewIds.btn_stop_sound).setVisibility(View.GONE);

		findViewById(ViewIds.img_event)
				.setOnClickListener(null);
		findViewById(ViewIds.btn_play_sound)
				.setOnClickListener(null);
		findViewById(ViewIds.btn_stop_sound)
				.setOnClickListener(null);
		findViewById(ViewIds.btn_navigate)
				.setOnClickListener(null);

		try {
			JSONObject event = events.getJSONObject(position);
			final int eventId = event.getInt("eventid");

			// Over the map, the camera centres on this event's marker and opens its info window,
			// but only if the map activity exists and holds a marker for the eventid.
			if (onMap) {
				if (NearbyMapActivity.instance != null) {
					if (NearbyMapActivity.instance.eventMarkers
							.containsKey(eventId)) {

						Marker m = NearbyMapActivity.instance.eventMarkers
								.get(eventId);

						NearbyMapActivity.instance.moveCameraToMarker(m, false);
						NearbyMapActivity.instance.showMarkerInfoWindow(m, false);
					}
				}
			}

			((TextView) findViewById(ViewIds.txt_nickname))
					.setText(event.getString("nickname"));
			((TextView) findViewById(ViewIds.txt_date)).setText(AppUtils
					.formatRelativeDateTime(context,
							event.getString("date")));

			MyImageView imgPhoto = ((com.leaf.app.view.MyImageView) findViewById(ViewIds.img_event));

			// time holds the type label and ic the icon. Fire, Ambulance, Burglar and Testing each
			// pick a fixed pair. Any other msg keeps the "other" pair; if that event has an image
			// URL, the remote image loads instead and ic becomes 0.
			int time = StringRes.emergency_other;
			int ic = DrawableResIds.ic_emergency_other;
			if (event.getString("msg").equals("Fire")) {
				time = StringRes.emergency_fire;
				ic = DrawableResIds.ic_emergency_fire;
			} else if (event.getString("msg").equals("Ambulance")) {
				time = StringRes.emergency_ambulance;
				ic = DrawableResIds.ic_emergency_ambulance;
			} else if (event.getString("msg").equals("Burglar")) {
				time = StringRes.emergency_burglar;
				ic = DrawableResIds.ic_emergency_burglar;
			} else if (event.getString("msg").equals("Testing")) {
				time = StringRes.emergency_testing;
				ic = DrawableResIds.ic_emergency_testing;
			} else {
				final String imageUrl = event.getString("image");
				if (imageUrl.length() > 0) {
					findViewById(ViewIds.img_event)
							.setOnClickListener(
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Tapping the image opens the full photo, cached under
											// "evt-" plus the URL's file name.
											File fileSave = new File(
													context.getCacheDir(),
													"evt-"
															+ AppUtils
																	.getFileName(imageUrl));
											AppUtils.viewPhoto(context,
													imageUrl, fileSave);
										}
									});

					// The progress view is shown before the load starts and handed to the image
					// view as viewToHide.
					imgPhoto.unloadImage();
					findViewById(ViewIds.progress_image)
							.setVisibility(View.VISIBLE);
					imgPhoto.viewToHide = findViewById(ViewIds.progress_image);
					imgPhoto.setUrlWithSize(imageUrl, 0, "evt-", imageSize,
							imageSize);
					ic = 0;
				}
			}
			// Resource ids are positive, so ic is 0 only when a remote image is loading.
			if (ic > 0) {
				findViewById(ViewIds.progress_image).setVisibility(
						View.GONE);
				imgPhoto.unloadImage();
				imgPhoto.setResourceSource(ic, imageSize, imageSize);
			}

			((TextView) findViewById(ViewIds.txt_type))
					.setText(context.getString(StringRes.emergency_type)
							+ ": " + context.getString(time));
			((TextView) findViewById(ViewIds.txt_participants))
					.setText(context.getString(StringRes.participants_count, event.getString("participants")));

			// Loads the thumbnail with the default user icon as placeholder; an empty URL shows
			// the default icon.
			MyImageView imgUser = ((com.leaf.app.view.MyImageView) findViewById(ViewIds.img_user));
			if (event.getString("profilephoto_thumb").length() > 0) {
				imgUser.unloadImage();
				imgUser.setUrlWithSize(
						event.getString("profilephoto_thumb"),
						DrawableResIds.ic_default_user, "user-", imageSize,
						imageSize);
			} else {
				imgUser.unloadImage();
				imgUser.setResourceSource(DrawableResIds.ic_default_user, imageSize,
						imageSize);
			}

			// Missing or unparsable coordinates stay 0, and the exception is swallowed.
			double curLat = 0, curLng = 0;
			try {
				curLat = Double.parseDouble(event.getString("lat"));
				curLng = Double.parseDouble(event.getString("lng"));
			} catch (Exception e) {
			}

			// A zero in either coordinate counts as no location: lat "12.5" with lng "0" dims the
			// navigate button, which keeps no listener.
			if (curLat != 0 && curLng != 0) {
				((ImageView) findViewById(ViewIds.btn_navigate))
						.setAlpha(255);

				findViewById(ViewIds.btn_navigate)
						.setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											// Builds a maps URL with an empty saddr and the
											// event's raw lat,lng strings as daddr.
											Intent mapIntent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://maps.google.com/maps?saddr="
															+ ""
															+ "&daddr="
															+ event.getString("lat")
															+ ","
															+ event.getString("lng")));
											context
													.startActivity(mapIntent);
											AppUtils.showToastFromResource(context, StringRes.opening_navigation);
										} catch (JSONException ex) {
											ex.printStackTrace();
										}
									}
								});
			} else {
				((ImageView) findViewById(ViewIds.btn_navigate))
						.setAlpha(55);
			}

			// Stops the sound of the previously bound event before this one is shown.
			AudioPlayer.cancel(soundFile);
			if (event.getString("sound").length() == 0) {
				((ImageView) findViewById(ViewIds.btn_play_sound))
						.setAlpha(55);
			} else {
				((ImageView) findViewById(ViewIds.btn_play_sound))
						.setAlpha(255);
				// Each tap starts a new download task. From Honeycomb on, execute() runs tasks one
				// at a time, so the thread pool is chosen explicitly.
				findViewById(ViewIds.btn_play_sound)
						.setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											SoundDownloadTask sdt = new SoundDownloadTask(
													eventId, event.getString("sound"));

											if (!AppUtils.isHoneycombOrLater()) {
												sdt.execute();
											} else {
												sdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										} catch (JSONException ex) {
											ex.printStackTrace();
										}
									}
								});
			}

			// Distance is shown only when a last location is stored. It stays 0 for the user's own
			// event; over the map, the marker's position replaces the JSON coordinates.
			if (AppSettings.lastLocation.length() > 0) {
				LatLng posCur = new LatLng(curLat, curLng), posMy;
				// the distance stays 0 for the user's own event
				double distanceKm = 0;
				if (event.getInt("userid") != AppSettings.userId) {
					if (onMap) {
						if (NearbyMapActivity.instance != null) {
							if (NearbyMapActivity.instance.eventMarkers
									.containsKey(eventId)) {

								Marker m = NearbyMapActivity.instance.eventMarkers
										.get(eventId);
								posCur = m.getPosition();
							}
						}
					}

					posMy = AppUtils
							.parseLatLng(AppSettings.lastLocation);

					distanceKm = AppUtils
							.getDistanceKm(posMy.latitude, posMy.longitude,
									posCur.latitude, posCur.longitude);
				}

				// "#.##" keeps at most two decimals: 1.23456 km shows "1.23" and 2.0 shows "2".
				DecimalFormat df = new DecimalFormat("#.##");
				String distance = df.format(distanceKm);
				((TextView) findViewById(ViewIds.txt_distance))
						.setText(context.getString(StringRes.distance_km, distance));
				findViewById(ViewIds.txt_distance).setVisibility(View.VISIBLE);

			} else {
				findViewById(ViewIds.txt_distance).setVisibility(View.GONE);
			}

			// a stored history row means the event was already joined
			BaseDatabase db = AppDatabase.getInstance(context);
			boolean exists = false;
			try {
				// The cursor is counted and closed inside the transaction; endTransaction in
				// finally runs even if the query throws.
				db.beginTransaction(false);
				Cursor c = db
						.rawQuery("SELECT * FROM emergency_histories WHERE eventid = "
								+ eventId);
				if (c.getCount() != 0) {
					exists = true;
				}
				c.close();
				db.markTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// For an event already joined, the button opens it directly with no confirmation.
			if (exists) {
				((Button) findViewById(ViewIds.btn_join))
						.setText(StringRes.view_event);
				findViewById(ViewIds.btn_join)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppUtils.openEmergencyEvent(context,
										eventId, true);
								dismiss();
							}
						});
			} else {
				((Button) findViewById(ViewIds.btn_join))
						.setText(StringRes.join_event);

				// For an event not yet joined, the user confirms first and then the join request
				// is sent.
				findViewById(ViewIds.btn_join)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								AppUtils.vibrate(context, 30);

								UiHelper.showConfirmDialog(context,
										context.getString(StringRes.join_confirm_title),
										context.getString(StringRes.join_confirm_message),
										context.getString(StringRes.join_confirm_yes),
										context.getString(StringRes.join_confirm_no),
										new DialogInterface.OnClickListener() {
											@SuppressLint("NewApi")
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												AppUtils.showToast(context,
														context.getString(
																StringRes.joining)
																+ "..");

												// The dialog itself is passed as the first argument;
												// the callback returns early once release() has
												// nulled context.
												SyncApi
														.requestAsync(
																EmergencyEventDialog.this,
																"emergency/join.php",
																"eventid="
																		+ eventId,
																new SyncApi.ResponseListener() {

																	@Override
																	public void onResponse(
																			SyncApi.ApiResponse response) {
																		if (context == null) {
																			return;
																		}

																		// Status -3 is handled the same as success.
																		if (response
																				.isSuccess()
																				|| response
																						.hasStatus(-3)) {
																			// Saves the returned user's basic data, then inserts
																			// a history row with isactive 0 and lastupdate set
																			// to the event date. INSERT OR IGNORE skips the row
																			// where it would break a table constraint. A missing
																			// field jumps to the join_failed toast, possibly
																			// after saveUserBasic has already run.
																			try {
																				JSONObject obj = response.json;
																				AppDatabase
																						.saveUserBasic(
																								context,
																								obj.getInt("userid"),
																								obj.getString("name"),
																								obj.getString("profile_photo_md5"),
																								obj.getString("email"),
																								null);
																				AppDatabase
																						.getInstance(
																								context)
																						.executeAtomically(
																								"INSERT OR IGNORE INTO emergency_histories (eventid, userid, msg, date, image_filename, lastupdate, isactive) VALUES "
																										+ "("
																										+ obj.getInt("eventid")
																										+ ", "
																										+ obj.getInt("userid")
																										+ ", '"
																										+ BaseDatabase
																												.escapeQuotes(obj
																														.getString("msg"))
																										+ "', '"
																										+ BaseDatabase
																												.escapeQuotes(obj
																														.getString("date"))
																										+ "', '"
																										+ BaseDatabase
																												.escapeQuotes(obj
																														.getString("image_filename"))
																										+ "', '"
																										+ BaseDatabase
																												.escapeQuotes(obj
																														.getString("date"))
																										+ "', "
																										+ "0)");

																				AppUtils
																						.openEmergencyEvent(
																								context,
																								obj.getInt("eventid"),
																								true);
																				dismiss();
																			} catch (JSONException e2) {
																				e2.printStackTrace();
																				AppUtils.showToastFromResource(context, StringRes.join_failed);
																			}
																		} else {
																			response.showToastError(context);
																		}
																	}
																});
											}
										}, null);
							}
						});
			}
		} catch (JSONException ex) {
			// A JSON error stops binding partway, so views after the failing field keep the
			// previous event's content.
			ex.printStackTrace();
		}
	}

	/**
	 * Nulls context and events so that late callbacks stop: the join response returns early, the
	 * sound task skips playback, and show() does nothing. The handler's queued callbacks and
	 * messages are also dropped.
	 */
	public void release() {
		context = null;
		events = null;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Linear scan over all events. If an eventid appears twice the last match wins; if none
	 * matches, position is unchanged. The dialog is shown either way.
	 */
	public void selectEvent(int eventId) {
		if (events == null || events.length() == 0)
			return;
		for (int i = 0; i < events.length(); i++) {
			try {
				if (events.getJSONObject(i).getInt("eventid") == eventId) {
					position = i;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		show();
	}

	/**
	 * Returns without showing when there are no events; otherwise binds, wires navigation, then
	 * shows.
	 */
	@Override
	public void show() {
		if (events == null || events.length() == 0)
			return;
		bindEvent();

		findViewById(ViewIds.btn_prev).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The events check covers taps that arrive after release().
						if (events != null && position > 0) {
							position--;
							bindEvent();
						}
					}
				});

		findViewById(ViewIds.btn_next).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (events != null && position + 1 != events.length()) {
							position++;
							bindEvent();
						}
					}
				});

		findViewById(ViewIds.btn_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppUtils.vibrate(context, 30);
						// Stops this dialog's sound before closing.
						AudioPlayer.cancel(soundFile);
						dismiss();
					}
				});

		super.show();
	}

	/**
	 * Finds or downloads the sound on a background thread, then plays it on the UI thread if the
	 * dialog still shows the same event.
	 */
	public class SoundDownloadTask extends AsyncTask<Void, Void, File> {
		public int eventId;
		public String soundUrl;
		/**
		 * Set in onCancelled and checked in onPostExecute.
		 */
		public boolean cancelled = false;

		public SoundDownloadTask(int eventId, String soundUrl) {
			this.eventId = eventId;
			this.soundUrl = soundUrl;
		}

		@Override
		public File doInBackground(Void... params) {
			// A same-named file in AppUtils.soundDir is used first. Otherwise the "evt--" copy in
			// the cache is downloaded once and reused. A failed download returns null.
			String af = AppUtils.getFileNameOptExtension(soundUrl,
					true);

			// The cache name comes only from the URL's file name, so two events with the same
			// sound file name share one cached copy.
			File file = new File(context.getCacheDir(),
					"evt--" + af);

			if (new File(AppUtils.soundDir + af)
					.exists()) {
				file = new File(AppUtils.soundDir + af);
			} else if (!file.exists()) {
				if (!NetworkHelper.downloadFile(soundUrl, file)) {
					file = null;
				}
			}
			return file;
		}

		@Override
		public void onPostExecute(File result) {
			super.onPostExecute(result);
			// The progress view is hidden before any early return so it never stays visible.
			findViewById(ViewIds.progress_sound).setVisibility(View.GONE);

			if (cancelled || events == null)
				return;

			if (result == null) {
				AppUtils.showToastFromResource(context, StringRes.sound_download_failed);
				return;
			}

			// the user may have moved on to another event meanwhile
			try {
				// eventid is compared as text, so 12 matches "12". If the lookup throws, playback
				// goes ahead.
				if (!events.getJSONObject(position).getString("eventid")
						.equals("" + eventId)) {
					return;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			soundFile = result;
			// The first runnable shows the stop button and warns when the volume is under 30
			// percent, the second hides the stop button, and the third shows the play-failed
			// toast.
			AudioPlayer.AudioItem audioItem = new AudioPlayer.AudioItem(result,
					AudioPlayer.AudioType.EventSound, true, new Runnable() {

						@Override
						public void run() {
							findViewById(ViewIds.btn_stop_sound).setVisibility(
									View.VISIBLE);

							if (AppUtils.getVolumePercent(context) < 30) {
								AppUtils.showToastFromResource(context, StringRes.volume_too_low);
							}
						}
					}, new Runnable() {

						@Override
						public void run() {
							findViewById(ViewIds.btn_stop_sound).setVisibility(
									View.GONE);
						}
					}, new Runnable() {

						@Override
						public void run() {
							AppUtils.showToastFromResource(context, StringRes.sound_play_failed);
						}
					});

			AudioPlayer.enqueue(audioItem);

			// The stop button cancels only this file.
			findViewById(ViewIds.btn_stop_sound).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AudioPlayer.cancel(result);
						}
					});
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			cancelled = true;
		}

		/**
		 * Runs on the UI thread before the download and shows the sound progress view.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			findViewById(ViewIds.progress_sound).setVisibility(View.VISIBLE);
		}
	}
}
