/*
 * Shows a map screen that loads a main-page payload from the server and turns it into markers for
 * the user's home, other people, stores and emergency events, plus nearby places fetched from the
 * Places web service around the user's position. reloadData checks location permission, then
 * setupMap asks for the map asynchronously and starts loadMainPage in parallel. The load callback
 * stores mapData and bumps refreshCount, and updateMarkers builds markers only once both the map
 * and the data are present, so whichever of onMapReady or the callback arrives second does the
 * work. updateMarkers ends by calling requestNearbyPlaces, which location updates also call,
 * guarded by searchPending. Marker taps go through showMarkerInfoWindow, which chooses snippet
 * text by the collection that holds the marker.
 */
package com.leaf.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.leaf.app.emergency.EmergencyEventDialog;
import com.leaf.app.view.MapWrapperLayout;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.MarkerTouchListener;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.NetworkHelper;
import app.util.UiHelper;

/**
 * All marker collections and load flags are public fields shared between UI listeners, map
 * callbacks and network callbacks, all of which read and replace them directly.
 */
public class NearbyMapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback  {
	/**
	 * Set in onCreate before super.onCreate runs and cleared in onDestroy.
	 */
	public static NearbyMapActivity instance = null;
	public EmergencyEventDialog eventDialog;
	public GoogleMap googleMap;
	public MapWrapperLayout mapWrapperLayout;
	public ViewGroup infoWindowView;
	public TextView infoTitleView;
	public TextView infoSnippetView;
	public ImageButton directionsButton;
	public MarkerTouchListener directionsTouchListener;
	public JSONObject mapData;
	/**
	 * Holds every marker updateMarkers creates (home, people, stores and the event markers it adds
	 * itself), not only stores, so the next refresh can remove them all in one loop.
	 */
	public ArrayList<Marker> storeMarkerList;
	/**
	 * Store markers keyed by the store's "id" from the payload; rebuilt on each refresh.
	 */
	public LinkedHashMap<Integer, Marker> storeMarkers;
	/**
	 * Markers added by the nearby place searches; removed and replaced each time
	 * requestNearbyPlaces sends a new search.
	 */
	public ArrayList<Marker> nearbyPlaceMarkers;
	/**
	 * Created hidden at 0,0 in setupMapUi and later moved to real fixes; updateMarkers may also
	 * reuse it as the marker for the user's own event.
	 */
	public Marker myLocationMarker;
	public Marker homeMarker = null;
	public LinkedHashMap<Integer, Marker> eventMarkers; // map of event ids => markers
	public LinkedHashMap<Integer, Marker> peopleMarkers; // map of people ids => markers
	public LinkedHashMap<Integer, String> eventSnippets; // map of event ids => info text
	/**
	 * Set true by the first server response, whether it succeeded or failed; location updates are
	 * ignored until then.
	 */
	public boolean mapLoaded = false;
	/**
	 * Makes the camera jump to the first location fix after loading; cleared right after that
	 * first move.
	 */
	public boolean followCamera = true;
	public LinkedHashMap<String, PlaceMarker> placeMap; // map of place ids => marker and details
	public boolean refreshing = false;
	/**
	 * Set true on each successful load and cleared once the place searches are sent, so repeated
	 * location updates trigger at most one search per payload.
	 */
	public boolean searchPending = true;
	/**
	 * Seconds since the epoch at the last server response; 0 means no response yet, which disables
	 * refreshIfStale.
	 */
	public long lastRefreshTime = 0;
	public Location lastLocation;
	/**
	 * Launch intent carrying a "type" extra, kept until updateMarkers acts on it; while set,
	 * refreshIfStale does nothing.
	 */
	public Intent pendingIntent;
	public boolean initialized = false;
	public int refreshCount = 0; // increment whenever mapdata is refreshed; used to prevent processing same data twice
	/**
	 * Both counters start at 0, so updateMarkers does nothing until the first response increments
	 * refreshCount.
	 */
	public int lastRefreshCount = 0;
	
	/**
	 * Pixel sizes from dp: 65 for event markers, 25 for home, people, store and place icons, and
	 * 37 for user avatars.
	 */
	public final int getLargeIconSize() {
		return UiHelper.dpToPx(activity, 65);
	}

	public final int getSmallIconSize() {
		return UiHelper.dpToPx(activity, 25);
	}
	
	public final int getAvatarSize() {
		return UiHelper.dpToPx(activity, 37);
	}	

	/**
	 * Hides the warning when either the GPS or the network provider is enabled and shows it
	 * otherwise; each check has its own try so an exception from one provider counts as disabled
	 * without skipping the other.
	 */
	public final void updateGpsWarning() {
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		try {
			gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {}
		try {
			networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {}
		findViewById(ViewIds.gpsWarning).setVisibility((gpsEnabled || networkEnabled) ?
			View.GONE : View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Acts only when the base class's resumeCount exceeds 1, so a resume counted as the first
		// neither re-checks providers nor reloads.
		if (resumeCount > 1) {
			updateGpsWarning();
			refreshIfStale();
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// dismiss a restored dialog that has no events
		if (eventDialog != null) {
			if (eventDialog.events == null) eventDialog.dismiss();
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		if (eventDialog != null) {
			if (eventDialog.isShowing()) eventDialog.dismiss();
			eventDialog.release();
		}
		eventDialog = null;
		// Detaches map listeners and drops references to the payload and markers; any exception is
		// only logged.
		try {
			releaseMap();
			mapData = null;
			storeMarkerList = null;
			storeMarkers = null;
			nearbyPlaceMarkers = null;
			placeMap = null;
			myLocationMarker = null;
			homeMarker = null;
			eventMarkers = null;
			peopleMarkers = null;
			eventSnippets = null;
			lastLocation = null;
			pendingIntent = null;
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unhooks the listeners set in setupMapUi, removes all markers from the map, then nulls
	 * googleMap so updateMarkers and moveCameraToMarker return early afterwards.
	 */
	public final void releaseMap() {
		if (googleMap != null) {
			googleMap.setOnInfoWindowClickListener(null);
			googleMap.setInfoWindowAdapter(null);
			googleMap.setOnMapClickListener(null);
			googleMap.setOnMarkerClickListener(null);
			googleMap.setOnMyLocationChangeListener(null);
			googleMap.clear();
			googleMap = null;			
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		// With the map disabled in settings the screen closes at once and no layout or loading is
		// set up.
		if (AppSettings.enableMap == 0) {
			finish();
			return;
		}
		setContentView(ViewResIds.nearbyMapLayout);
		// Event and home controls stay hidden until updateMarkers finds events or a home entry.
		findViewById(ViewIds.eventButton).setVisibility(View.GONE);
		findViewById(ViewIds.eventCount).setVisibility(View.GONE);
		findViewById(ViewIds.homeButton).setVisibility(View.GONE);
		scheduleReload();
	}
		
	@Override
	public void reloadData() {
		// Without location permission, newer Android versions ask at runtime with setupMap on
		// grant and finish on denial; older ones show a confirm dialog whose positive answer
		// stores the allow_get_location preference before setupMap. With permission already held,
		// setupMap runs directly.
		if (!AppUtils.hasLocationPermission(activity)) {
			if (AppUtils.isMarshmallowOrLater()) {
				__requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
					public void run() {
						setupMap();
					}}, new Runnable() {
					public void run() {
						finish();
					}}, StringRes.permissionMessage, true);
			}
			else {
				UiHelper.showConfirmDialogRes(activity, StringRes.permissionTitle, StringRes.permissionMessage, 
					StringRes.positiveLabel, StringRes.negativeLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.getPreferences(activity).edit().putBoolean("allow_get_location", true).apply();
							setupMap();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}						
					});
			}
		}
		else setupMap();
	}
	
	@SuppressLint("MissingPermission")
	public final void setupMap() {
		((SupportMapFragment)getSupportFragmentManager().findFragmentById(ViewIds.mapFragment)).getMapAsync(this);
		findViewById(ViewIds.gpsWarning).setOnClickListener(this);
		findViewById(ViewIds.closeButton).setOnClickListener(this);
		findViewById(ViewIds.eventButton).setOnClickListener(this);
		findViewById(ViewIds.homeButton).setOnClickListener(this);
		findViewById(ViewIds.showAllButton).setOnClickListener(this);
		findViewById(ViewIds.reloadButton).setOnClickListener(this);
				
		// A "type" extra means the screen was opened for a specific action; the intent is kept
		// until updateMarkers handles it after data loads.
		if (getIntent().getStringExtra("type") != null) {			
			pendingIntent = getIntent();
			AppUtils.showToastFromResource(activity, StringRes.nearbyHint);
		}
		// Usually a no-op here because googleMap is still null; the real setup happens when
		// onMapReady calls it again.
		setupMapUi();
		// The server load runs alongside map initialization rather than waiting for it.
		loadMainPage();
	}
		
	/**
	 * Sets up the UI once the map exists and builds markers if the payload has already arrived;
	 * updateMarkers returns early otherwise.
	 */
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		setupMapUi();
		updateMarkers();
	}
	
	public final CameraPosition.Builder defaultCameraBuilder() {
		// Zoom 16, north up, with a 20 degree tilt; callers only add the target.
		return new CameraPosition.Builder().zoom(16).bearing(0).tilt(20);
	}
	
	public void moveCameraToMarker(Marker m) {
		moveCameraToMarker(m, true);
	}
	
	/**
	 * Animates when smooth is true and jumps otherwise; does nothing before the map exists.
	 */
	public void moveCameraToMarker(Marker m, boolean smooth) {
		if (googleMap == null) return;
		CameraPosition camera = defaultCameraBuilder().target(m.getPosition()).build();
		if (smooth) googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
		else googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
	}
	
	@SuppressLint("MissingPermission")
	public final void setupMapUi() {
		try {
			// Runs once: mapWrapperLayout is null only until the first pass, so the later call
			// from onMapReady does the setup and further calls skip it.
			if (googleMap != null && mapWrapperLayout == null) {
				mapWrapperLayout = (MapWrapperLayout) findViewById(ViewIds.mapWrapper);
				mapWrapperLayout.setMap(googleMap, UiHelper.dpToPx(this, 59));
				infoWindowView = (ViewGroup) getLayoutInflater().inflate(ViewResIds.infoWindowLayout, null);
				infoTitleView = (TextView) infoWindowView.findViewById(ViewIds.infoTitle);
				infoSnippetView = (TextView) infoWindowView.findViewById(ViewIds.infoSnippet);
				directionsButton = (ImageButton) infoWindowView.findViewById(ViewIds.directionsButton);
				// Pressing the directions button in the info window shows a hint and opens a
				// directions link with an empty start and the marker's latitude and longitude as
				// destination.
				directionsTouchListener = new MarkerTouchListener(directionsButton) {
					public void onDelayedClick(View touchView, Marker marker) {
						AppUtils.showToastFromResource(activity, StringRes.directionsHint);
						AppUtils.openUrl(activity, "http://maps.google.com/maps?saddr=&daddr=" +
							marker.getPosition().latitude + "," + marker.getPosition().longitude);
					}
				};
				directionsButton.setOnTouchListener(directionsTouchListener);
				// setMyLocationEnabled throws a SecurityException without location permission; the
				// failure is ignored and the map just lacks the blue dot.
				try {
					googleMap.setMyLocationEnabled(true);
				} catch (Exception ex) {
				}

				UiSettings uiSettings = googleMap.getUiSettings();
				uiSettings.setCompassEnabled(false);
				uiSettings.setZoomControlsEnabled(false);
				uiSettings.setMyLocationButtonEnabled(true);

				Bitmap userIcon = ContactDialogs.loadUserPhotoBitmap(activity, AppSettings.userId,
					getAvatarSize(), true, true, false);

				// Starts hidden at 0,0; requestNearbyPlaces treats the position "0.0,0.0" as an
				// unknown location and skips searching.
				myLocationMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0))
					.title(AppSettings.userName)
					.icon(userIcon != null ? BitmapDescriptorFactory.fromBitmap(userIcon) : null)
					.visible(false));
				try {
					Location myLocation = googleMap.getMyLocation();
					if (myLocation != null) {
						myLocationMarker.setPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
						myLocationMarker.setVisible(true);
					}
				} catch (Exception ex) {
				}

				initialized = true;
				// Each fix moves and shows the user's marker, asks for nearby places (a no-op
				// unless searchPending) and moves the camera on the first fix only; fixes before
				// the payload loads are dropped.
				googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					public void onMyLocationChange(Location location) {
						if (initialized) {
							if (!mapLoaded || myLocationMarker == null) return; // people markers aren't loaded yet
							myLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
							myLocationMarker.setVisible(true);
							requestNearbyPlaces();
							if (followCamera) {
								moveCameraToMarker(myLocationMarker);
								followCamera = false;
							}
						}
					}
				});

				// With a fix, centers on the user's marker and updates it; without one, retries
				// the server load if nothing has loaded yet.
				googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					public boolean onMyLocationButtonClick() {
						Location lastLocation = googleMap.getMyLocation();
						if (lastLocation != null) {
							moveCameraToMarker(myLocationMarker);
							myLocationMarker.setPosition(new LatLng(lastLocation.getLatitude(),
								lastLocation.getLongitude()));
							myLocationMarker.setVisible(true);
						}
						else if (!mapLoaded) {
							loadMainPage();
						}
						return false; // must return false for google map's default response to kick in
					}
				});

				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					public void onInfoWindowClick(Marker marker) {
					}
				});

				// A true return tells the map the click was handled, so it skips its own camera
				// move and info window; showMarkerInfoWindow returns false only for an event
				// marker without a stored snippet.
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					public boolean onMarkerClick(Marker marker) {
						return showMarkerInfo(marker);
					}
				});

				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					public void onMapClick(LatLng point) {
					}
				});

				// Returning null from both methods makes the map use its default info window with
				// title and snippet.
				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					public View getInfoWindow(Marker arg0) {
						return null;
					}

					public View getInfoContents(Marker marker) {
						return null;
					}
				});

			}
		} catch (Exception ex) {
		}
	}

	public boolean showMarkerInfo(Marker marker) {
		return showMarkerInfoWindow(marker, true);
	}
	
	// show info window of the specified marker - multiple types
	public boolean showMarkerInfoWindow(Marker marker, boolean select) {
		// Event markers are stored by event id, so the id is found by scanning for the tapped
		// marker; an event id of 0 reads as not found and the method returns false.
		if (eventMarkers != null && eventMarkers.containsValue(marker)) {
			int selectId = 0;
			for (Map.Entry<Integer, Marker> entry: eventMarkers.entrySet()) {
				if (marker.equals(entry.getValue())) {
					selectId = entry.getKey();
					break;
				}
			}
			if (selectId != 0 && eventSnippets != null && eventSnippets.containsKey(selectId)) {
				// With select true the event dialog highlights that event; the snippet gets a
				// details hint appended below the stored event text.
				if (select) eventDialog.selectEvent(selectId);
				marker.setSnippet(eventSnippets.get(selectId) + "\n(" + getString(StringRes.viewDetails) + ")");
				marker.showInfoWindow();
				return true;
			}
			return false;
		}
		else if (nearbyPlaceMarkers != null && nearbyPlaceMarkers.contains(marker)) {
			PlaceMarker placePin = null;
			for (Map.Entry<String, PlaceMarker> entry : placeMap.entrySet()) {
				if (PlaceMarker.getMarker(entry.getValue()) == marker) {
					placePin = entry.getValue();
					break;
				}
			}
			if (placePin != null) {
				String snippet = PlaceMarker.getVicinity(placePin);
				// The phone line is added only for a non-empty phone, so an empty stored phone
				// shows just the address.
				if (PlaceMarker.getPhone(placePin) != null &&
						PlaceMarker.getPhone(placePin).length() > 0) {
					snippet += "\n" + getString(StringRes.phoneLabel) + ": " +
						PlaceMarker.getPhone(placePin) + "\n";
				}
				marker.setSnippet(snippet);
				marker.showInfoWindow();
				if (PlaceMarker.getPhone(placePin) == null) {
					String reference = PlaceMarker.getReference(placePin);
					String url = "https://maps.googleapis.com/maps/api/place/details/json?reference=" + reference
						+ "&sensor=true&key=" + AppUtils.getMapsApiKey();
					NetworkHelper.fetchAsync(activity, url, "", createPlaceDetailsCallback());
				}
			}
			// Returns true even when no PlaceMarker matched, so the map does no default handling
			// for place markers.
			return true;
		}
		else {
			// Home, people, store and own-location markers already carry their title and snippet
			// from updateMarkers.
			marker.showInfoWindow();
			return true;
		}
	}
	
	/**
	 * Parses a place details response and stores the phone on the PlaceMarker under the result's
	 * "id", the same key the nearby search used.
	 */
	public final NetworkHelper.DownloadCallback createPlaceDetailsCallback() {
		return new NetworkHelper.DownloadCallback() {
			public void onResult(String content) {
				// Responses arriving after activity has become null are ignored.
				if (activity == null) return;
				try {
					JSONObject json = new JSONObject(content);
					// Any status other than "OK", or no status, leaves the place untouched.
					if (json.optString("status").length() != 0 &&
							json.getString("status").equals("OK")) {
						JSONObject result = json.getJSONObject("result");
						String phone = "";
						if (result.optString("formatted_phone_number").length() > 0 &&
								result.getString("formatted_phone_number") != null) {
							phone += result.getString("formatted_phone_number");
						}
						if (result.optString("id").length() > 0 &&
								result.getString("id") != null) {
							PlaceMarker placePin = placeMap != null ? placeMap.get(result.getString("id")) : null;
							// The place may be gone because a newer search replaced placeMap; then
							// the response is dropped.
							if (placePin == null) return;
							Marker marker = PlaceMarker.getMarker(placePin);
							PlaceMarker.setPhone(placePin, phone);
							// Re-shows the window only if it is still open and there is a number
							// to add.
							if (phone.length() > 0 && marker.isInfoWindowShown()) {
								showMarkerInfo(marker);
							}
						}
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Acts only after at least one response, with no load in flight and no pending intent. Reloads
	 * when more than 300 seconds passed since the last response: last response at 1000 and now
	 * 1301 gives 301 and reloads, while now 1300 does not.
	 */
	public void refreshIfStale() {
		if (lastRefreshTime != 0 && !refreshing && pendingIntent == null) {
			long now = System.currentTimeMillis() / 1000;
			AppUtils.logDebug("last refresh = " + (now - lastRefreshTime));
			if ((now - lastRefreshTime > 300) || (!refreshing && !mapLoaded)) {
				loadMainPage();
				// The open event dialog is dismissed because the reload rebuilds it from new
				// events.
				if (eventDialog != null && eventDialog.isShowing()) eventDialog.dismiss();
			}
		}
	}
	
	/**
	 * Marks a load in flight and swaps the reload button for the loading indicator until the
	 * callback swaps them back.
	 */
	public final void loadMainPage() {
		refreshing = true;
		SyncApi.requestAsyncInternal(activity, "user/get-main-page-v2.php", "from_map=1", createLoadCallback(), 0, false);
		findViewById(ViewIds.reloadButton).setVisibility(View.GONE);
		findViewById(ViewIds.loadingIndicator).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs for every response: updates the load flags, timestamp and counter even on failure, but
	 * replaces mapData and rebuilds markers only on success.
	 */
	public final SyncApi.ResponseListener createLoadCallback() {
		return new SyncApi.ResponseListener() {
			public void onResponse(SyncApi.ApiResponse apiResponse) {
				try {
					if (activity == null) return;
					mapLoaded = true;
					refreshCount++;
					refreshing = false;
					lastRefreshTime = System.currentTimeMillis() / 1000;
					findViewById(ViewIds.reloadButton).setVisibility(View.VISIBLE);
					findViewById(ViewIds.loadingIndicator).setVisibility(View.GONE);					
					if (apiResponse.isSuccess()) {
						mapData = apiResponse.json;
						// A new payload may carry new search settings, so the place search is
						// armed again.
						searchPending = true;
						updateMarkers();
					}
					else {
						apiResponse.showToastError(activity);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}				
			}			
		};
	}
		
	/**
	 * Rebuilds all payload markers: removes the previous pass's markers, then adds home, people,
	 * stores and events in that order, because events reuse people markers and the own-location
	 * marker. Any JSON error stops the pass and is only logged.
	 */
	public final void updateMarkers() {
		try {
			if (mapData == null || googleMap == null) return;
			if (lastRefreshCount == refreshCount) return; // avoid processing same mapdata more than once
			lastRefreshCount = refreshCount;
			// Only markers this method created are removed; the own-location marker and place
			// markers survive.
			if (storeMarkerList != null) {
				for (Marker marker : storeMarkerList) {
					marker.remove();
				}
			}
			// Read before eventMarkers is replaced: records whether the user's own marker was an
			// event marker in the previous pass, so it can be restored below if it is not one now.
			boolean traded = eventMarkers != null && eventMarkers.containsValue(myLocationMarker);

			// Fresh collections mean the "owned" checks in the event loop only see markers
			// assigned during this pass.
			storeMarkerList = new ArrayList<Marker>();
			storeMarkers = new LinkedHashMap<Integer, Marker>();
			peopleMarkers = new LinkedHashMap<Integer, Marker>();
			eventMarkers = new LinkedHashMap<Integer, Marker>();
			eventSnippets = new LinkedHashMap<Integer, String>();
			
			// add home marker
			 JSONObject myHome = AppUtils.getFirstJsonObject(mapData, "myhome");
			 if (myHome != null) {
				 // The home marker goes into storeMarkerList so the next refresh removes it with
				 // the rest.
				 findViewById(ViewIds.homeButton).setVisibility(View.VISIBLE);
		        LatLng homePoint = AppUtils.parseLatLng(myHome.getString("lat") + "," + myHome.getString("lng"));
		        Bitmap homeIcon = UiHelper.decodeResource(
		        	getResources(), DrawableResIds.homeIcon, getSmallIconSize(), getSmallIconSize());
		        if (homeMarker != null) {
		        	storeMarkerList.remove(homeMarker);
		        }
		        homeMarker = googleMap.addMarker(new MarkerOptions().position(homePoint)
	        		.title(getString(StringRes.homeTitle))
	        		.snippet("(" + getString(StringRes.homeSnippet) + ")")
	        		.icon(BitmapDescriptorFactory.fromBitmap(homeIcon)));
		        storeMarkerList.add(homeMarker);
			 }
			 else {
				findViewById(ViewIds.homeButton).setVisibility(View.GONE);
				storeMarkerList.remove(homeMarker);
				homeMarker = null;
			 }
			 
			 // add people markers
			JSONArray people = mapData.getJSONArray("people");
			if (people.length() > 0) {
				BitmapDescriptor peopleIcon = null;
				for (int i = 0; i < people.length(); i++) {
					JSONObject item = people.getJSONObject(i);
					LatLng point = AppUtils.parseLatLng(
						item.getString("lat") + "," + item.getString("lng"));
					Marker tempMarker = googleMap.addMarker(new MarkerOptions().position(point));
					if (item.getString("visible").equals("1")) {
						Bitmap userIcon = ContactDialogs.loadUserPhotoBitmap(activity, item.getInt("userid"),
							getAvatarSize(), true, true, false);
						if (userIcon != null) tempMarker.setIcon(BitmapDescriptorFactory.fromBitmap(userIcon));
						tempMarker.setTitle(item.getString("nickname"));
						tempMarker.setSnippet("(" + getString(StringRes.personSnippet) + ")");
						peopleMarkers.put(item.getInt("userid"), tempMarker);
					} else {
						if (peopleIcon == null) {
							peopleIcon = BitmapDescriptorFactory.fromBitmap(
								UiHelper.decodeResource(getResources(), DrawableResIds.peopleIcon,
											getSmallIconSize(), getSmallIconSize()));
						}
						tempMarker.setIcon(peopleIcon);
					}
					storeMarkerList.add(tempMarker);					
				}
			}

			// add store markers
			JSONArray stores = mapData.getJSONArray("stores");
			// Stores are shown only when the stores setting equals 1.
			if (stores.length() > 0 && AppSettings.enableStores == 1) {
				for (int i = 0; i < stores.length(); i++) {
					JSONObject item = stores.getJSONObject(i);

					double sLat = item.getDouble("lat");
					double sLong = item.getDouble("lng");
					LatLng sPos = AppUtils.parseLatLng(sLat + "," + sLong);
					double sAdvertiseKM = item.getDouble("advertisekm");
					boolean advertiseKMPass = true;

					// stores with an advertising radius are only shown when the user is within it
					if (sAdvertiseKM > 0) {
						// A store with an advertising radius is hidden unless a last location is
						// stored and the store coordinates are not both zero. It is also hidden
						// when the user is farther away than the radius.
						if (AppSettings.lastLocation.length() > 0 &&
								(sLat != 0 || sLong != 0)) {
							// The saved last location is a "lat,lng" string parsed back into
							// coordinates.
							LatLng userPos = AppUtils.parseLatLng(AppSettings.lastLocation);

							// Example: with advertisekm 5, a user 7.2 km away hides the store and
							// one 3 km away shows it.
							if (AppUtils.getDistanceKm(userPos.latitude, userPos.longitude, sPos.latitude,sPos.longitude) > sAdvertiseKM) {
								advertiseKMPass = false;
							}
						}
						else {
							advertiseKMPass = false;
						}
					}

					if (advertiseKMPass) {
						Marker tempMarker = googleMap.addMarker(new MarkerOptions().position(sPos));
						// The mapicon name, without extension, is looked up as a drawable; an
						// empty name or unknown resource falls back to the default store icon.
						int sResourceId = 0;
						String sIcon = item.getString("mapicon");
						if (sIcon != null && sIcon.length() > 0) {
							String fileName = AppUtils.getFileNameOptExtension(sIcon, false);
							sResourceId = AppUtils.getDrawableResourceId(activity, fileName);
						}
						int resourceId = sResourceId > 0 ? sResourceId : DrawableResIds.defaultStoreIcon;
						Bitmap storeIcon = UiHelper.decodeResource(getResources(),
							resourceId, getSmallIconSize(), getSmallIconSize());
						// Scaled to exactly the small icon size, then given a frame of width 3.
						storeIcon = Bitmap.createScaledBitmap(storeIcon, getSmallIconSize(), getSmallIconSize(), true);
						storeIcon = UiHelper.decorateBitmapFrame(activity, storeIcon, 3);
						tempMarker.setIcon(BitmapDescriptorFactory.fromBitmap(storeIcon));
						tempMarker.setTitle(item.getString("name"));
						// The description is cut with AppUtils.truncate at 100 and followed by a
						// details hint.
						tempMarker.setSnippet(AppUtils.truncate(item.getString("desc"), 100) + "\n\n(" + getString(StringRes.viewDetails) + ")");
						storeMarkerList.add(tempMarker);
						storeMarkers.put(item.getInt("id"), tempMarker);
					}
				}
			}

			// add event markers
			JSONArray events = mapData.getJSONArray("event");
			boolean marked = false; // marked checks whether user's own event is on map or not
			if (events.length() > 0) {				
				// The dialog is rebuilt from this payload's events; the old one is dismissed and
				// released first.
				if (eventDialog != null) {
					if (eventDialog.isShowing()) eventDialog.dismiss();
					eventDialog.release();
					eventDialog = null;
				}
				eventDialog = new EmergencyEventDialog(activity, events, true);

				findViewById(ViewIds.eventButton).setVisibility(View.VISIBLE);
				findViewById(ViewIds.eventCount).setVisibility(View.VISIBLE);
				((TextView) findViewById(ViewIds.eventCount)).setText("" + events.length());
				BitmapDescriptor fireMarker = null;
				BitmapDescriptor ambulanceMarker = null;
				BitmapDescriptor yellowMarker = null;
				BitmapDescriptor burglarMarker = null;
				for (int i = 0; i < events.length(); i++) {
					JSONObject item = events.getJSONObject(i);
					int userId = item.getInt("userid");
					// owned is true once this user's marker has already been taken by an earlier
					// event in this pass. So a user's first event reuses their marker; later
					// events by the same user get standalone markers. Example: visible user 7 with
					// two events reuses people marker 7, then adds a new marker at the second
					// event's coordinates.
					boolean owned = (userId == AppSettings.userId && eventMarkers != null && 
						eventMarkers.containsValue(myLocationMarker)) ||
						(peopleMarkers != null && peopleMarkers.containsKey(userId) &&
						eventMarkers != null && eventMarkers.containsValue(peopleMarkers.get(userId)));

					Marker tempMarker;
					// The user's own first event takes over the own-location marker, and marked
					// records that it is an event marker this pass.
					if (!owned && userId == AppSettings.userId) {
						tempMarker = myLocationMarker;
						tempMarker.setTitle(getString(StringRes.myLocationTitle));
						marked = true;
					}
					else {
						// A visible person's first event reuses their people marker with an event
						// title.
						if (!owned && peopleMarkers != null && peopleMarkers.containsKey(userId)) {
							tempMarker = peopleMarkers.get(userId);
							tempMarker.setTitle(String.format(getString(StringRes.userTitleFormat),
								item.getString("nickname")));
						}
						else {
							// Any other event gets a new marker at its coordinates with an icon
							// chosen by the "msg" value; each icon is built once per pass and
							// shared by later events of that kind.
							LatLng point = AppUtils.parseLatLng(
								item.getString("lat") + "," + item.getString("lng"));
							tempMarker = googleMap.addMarker(new MarkerOptions().position(point)
								.title(getString(StringRes.eventTitle)));
							if (item.getString("msg").equals("Fire")) {
								if (fireMarker == null) {
									fireMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
										UiHelper.decodeResource(getResources(), DrawableResIds.fireMarkerIcon,
											getLargeIconSize(), getLargeIconSize()),
										getLargeIconSize(), getLargeIconSize(), true));
								}
								tempMarker.setIcon(fireMarker);
							} else if (item.getString("msg").equals("Ambulance")) {
								if (ambulanceMarker == null) {
									ambulanceMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
										UiHelper.decodeResource(getResources(), DrawableResIds.ambulanceMarkerIcon,
											getLargeIconSize(), getLargeIconSize()),
										getLargeIconSize(), getLargeIconSize(), true));
								}
								tempMarker.setIcon(ambulanceMarker);
							} else if (item.getString("msg").equals("Burglar")) {
								if (burglarMarker == null) {
									burglarMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
										UiHelper.decodeResource(getResources(), DrawableResIds.burglarMarkerIcon,
											getLargeIconSize(), getLargeIconSize()),
										getLargeIconSize(), getLargeIconSize(), true));
								}
								tempMarker.setIcon(burglarMarker);
							} else {
								if (yellowMarker == null) {
									yellowMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
										UiHelper.decodeResource(getResources(), DrawableResIds.defaultMarkerIcon,
											getLargeIconSize(), getLargeIconSize()),
										getLargeIconSize(), getLargeIconSize(), true));
								}
								tempMarker.setIcon(yellowMarker);
							}
							// Only newly created event markers join storeMarkerList; reused people
							// and own-location markers are handled by their own code.
							storeMarkerList.add(tempMarker);
						}
					}
					// This text becomes the snippet shown when the event marker is tapped.
					String displayText = getString(StringRes.eventPrefix) + " " + item.getString("nickname") + "\n";
					displayText += AppUtils.formatRelativeDateTime(activity, item.getString("date")) + "\n";
					int bubbleIcon = DrawableResIds.defaultBubbleIcon;
					if (item.getString("msg").equals("Fire")) bubbleIcon = DrawableResIds.fireBubbleIcon;
					else if (item.getString("msg").equals("Ambulance")) bubbleIcon = DrawableResIds.ambulanceBubbleIcon;
					else if (item.getString("msg").equals("Burglar")) bubbleIcon = DrawableResIds.burglarBubbleIcon;
					// Reused markers get a composite icon: the avatar shifted right and down by
					// half the bubble size, with the bubble drawn at the top left. With a 64 px
					// bubble and a 74 px avatar the canvas is 106 by 106, avatar at 32,32 and
					// bubble at 0,0. Without an avatar the marker keeps its previous icon.
					if (!owned && (userId == AppSettings.userId || (peopleMarkers != null && peopleMarkers.containsKey(userId)))) {
						int bubbleSize = UiHelper.dpToPx(activity, 32);
						Bitmap tempBitmap1 = UiHelper.decodeResource(getResources(), bubbleIcon, bubbleSize, bubbleSize);
						tempBitmap1 = Bitmap.createScaledBitmap(tempBitmap1, bubbleSize, bubbleSize, true);
						Bitmap tempBitmap2 = ContactDialogs.loadUserPhotoBitmap(activity, userId,
							getAvatarSize(), true, true, false);
						if (tempBitmap2 != null) {
							Bitmap combined = Bitmap.createBitmap(tempBitmap2.getWidth() + (bubbleSize / 2),
								tempBitmap2.getHeight() + (bubbleSize / 2), tempBitmap2.getConfig());
							Canvas canvas = new Canvas(combined);
							canvas.drawColor(Color.TRANSPARENT);
							Paint paint = new Paint();
							// CLEAR wipes the new bitmap to transparent; SRC then copies each
							// bitmap's pixels, alpha included.
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							canvas.drawPaint(paint);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
							canvas.drawBitmap(tempBitmap2, bubbleSize / 2, bubbleSize / 2, paint);
							canvas.drawBitmap(tempBitmap1, 0f, 0f, paint);
							tempMarker.setIcon(BitmapDescriptorFactory.fromBitmap(combined));
						}
					}
					// Both maps are keyed by event id; a repeated id overwrites the earlier entry.
					eventSnippets.put(item.getInt("eventid"), displayText);
					eventMarkers.put(item.getInt("eventid"), tempMarker);
				}
			} else {
				// No events: hides the event controls, stops any animation on the button and drops
				// the dialog.
				findViewById(ViewIds.eventButton).setVisibility(View.GONE);
				findViewById(ViewIds.eventButton).clearAnimation();
				findViewById(ViewIds.eventCount).setVisibility(View.GONE);
				if (eventDialog != null) {
					if (eventDialog.isShowing()) eventDialog.dismiss();
					eventDialog.release();
					eventDialog = null;
				}
			}

			// If the own-location marker was an event marker last pass but not now, it gets back
			// the avatar (or the default pin), the user's name and an empty snippet.
			if (traded && !marked) {
				Bitmap userIcon = ContactDialogs.loadUserPhotoBitmap(activity,
					AppSettings.userId, getAvatarSize(), true, true, false);
				myLocationMarker.setIcon(userIcon != null ? BitmapDescriptorFactory.fromBitmap(userIcon)
					: BitmapDescriptorFactory.defaultMarker());
				myLocationMarker.setSnippet("");
				myLocationMarker.setTitle(AppSettings.userName);
			}
			// Issues the place search now if the location is already known; otherwise the next
			// location update does.
			requestNearbyPlaces();
			// The launch intent is handled once, on the first pass that completes, and then
			// cleared: "nearby" opens the event list if there are events, and "share_event"
			// focuses the event whose id is in the extra, defaulting to 0.
			if (pendingIntent != null) {
				if (pendingIntent.getStringExtra("type").equals("nearby")) {
					if (eventMarkers.size() > 0) {
						findViewById(ViewIds.eventButton).performClick();
					}
					else AppUtils.showToastFromResource(activity, StringRes.noItemsToast);
				}
				else if (pendingIntent.getStringExtra("type").equals("share_event")) {
					int eventId = pendingIntent.getIntExtra("eventid", 0);
					if (eventMarkers != null && eventMarkers.containsKey(eventId)) {
						Marker marker = eventMarkers.get(eventId);
						moveCameraToMarker(marker);
						showMarkerInfo(marker);
					}
					else {
						AppUtils.showToastFromResource(activity, StringRes.noItemsToast);
					}
				}
				
				pendingIntent = null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One callback handles each per-type search response, and all of them add to the same
	 * nearbyPlaceMarkers and placeMap created by requestNearbyPlaces.
	 */
	public final NetworkHelper.DownloadCallback createNearbySearchCallback() {
		return new NetworkHelper.DownloadCallback() {
			public void onResult(String content) {
				if (activity == null) return;
				// Created here if missing, so a response arriving after the collections were
				// nulled still has somewhere to go.
				if (nearbyPlaceMarkers == null) nearbyPlaceMarkers = new ArrayList<Marker>();
				if (placeMap == null) placeMap = new LinkedHashMap<String, PlaceMarker>();
				JSONObject json;
				try {
					json = new JSONObject(content);
					if (json.optString("status").length() != 0 && json.getString("status").equals("OK")) {
						JSONArray results = json.getJSONArray("results");
						if (results.length() > 0) {
							// Icon cache for this response only, so each icon kind is decoded at
							// most once per response.
							LinkedHashMap<String, Object> icons = new LinkedHashMap<String, Object>();
							for (int i = 0; i < results.length(); i++) {
								JSONObject item = results.getJSONObject(i);
								double lat = item.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
								double lng = item.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
								String addr = "";
								if (item.optString("vicinity").length() > 0 && item.getString("vicinity") != null) {
									addr += item.getString("vicinity") + "\n";
								}

								LatLng point = new LatLng(lat, lng);
								Marker tempMarker = googleMap.addMarker(new MarkerOptions().position(point));
								Object icon = null;
								// JSONArray.join quotes string entries, so ["hospital","health"]
								// becomes "\"hospital\",\"health\"" and the quoted search matches
								// whole type names only. Hospital wins over police, and other
								// places keep the default pin.
								String types = item.getJSONArray("types").join(",");
								if (types.contains("\"hospital\"")) {
									if (icons.get("hospital") == null) {
										int resourceId = DrawableResIds.hospitalIcon;
										icons.put("hospital", BitmapDescriptorFactory.fromBitmap(
											UiHelper.decodeResource(getResources(), resourceId, getSmallIconSize(), getSmallIconSize())));
									}
									icon = icons.get("hospital");
								}
								else if (types.contains("\"police\"")) {
									if (icons.get("police") == null) {
										int resourceId = DrawableResIds.policeIcon;
										icons.put("police", BitmapDescriptorFactory.fromBitmap(
											UiHelper.decodeResource(getResources(), resourceId, getSmallIconSize(), getSmallIconSize())));
									}
									icon = icons.get("police");
								}
								if (icon != null) tempMarker.setIcon((BitmapDescriptor) icon);
								tempMarker.setTitle(item.getString("name"));
								// Keyed by place id, which the details callback uses to find the
								// place; a duplicate id across responses replaces the map entry
								// while the earlier marker stays in nearbyPlaceMarkers.
								placeMap.put(item.getString("id"), new PlaceMarker(tempMarker,
									addr, item.getString("reference")));
								nearbyPlaceMarkers.add(tempMarker);
							}
						}
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}			
		};
	}
	
	/**
	 * Does nothing unless searchPending is set, a payload is loaded and the user's marker exists.
	 */
	public final void requestNearbyPlaces() {
		if (!searchPending) return;
		if (mapData != null && myLocationMarker != null) {
			// check for new pois in this location
			try {
				// The "search" object must hold "radius" and "types"; a missing key throws and is
				// only logged.
				JSONObject searchEntity = mapData.getJSONObject("search");
				if (searchEntity.length() > 0) {
					int radius = searchEntity.getInt("radius");
					JSONArray types = searchEntity.getJSONArray("types");
					String locationString = myLocationMarker.getPosition().latitude + ","
						+ myLocationMarker.getPosition().longitude;
							
					// skip the search until the location is known
					if (locationString.equals("0.0,0.0")) return;
					
					if (types.length() > 0) {
						// The previous results are cleared before new searches start, so results
						// never mix across searches.
						if (nearbyPlaceMarkers != null) {
							for (Marker marker : nearbyPlaceMarkers) {
								marker.remove();
							}
						}
						nearbyPlaceMarkers = new ArrayList<Marker>();
						placeMap = new LinkedHashMap<String, PlaceMarker>();
						// One request per type, all with the same location and radius.
						for (int i = 0; i < types.length(); i++) {
							String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location="
									+ locationString + "&radius=" + radius + "&types=" + types.getString(i)
									+ "&sensor=false&key=" + AppUtils.getMapsApiKey();
							NetworkHelper.fetchAsync(activity, url, "", createNearbySearchCallback());
						}
						// Cleared only after requests are sent, so an unknown location, an empty
						// "search" object or an empty types list leaves it set and the next
						// location update tries again.
						searchPending = false;
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

  public void onClick(View v) {
  	// A single listener serves every button, dispatching on the view id.
  	if (v.getId() == ViewIds.gpsWarning) {
    	startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  	}
  	else if (v.getId() == ViewIds.closeButton) {
      finish();
  	}
  	else if (v.getId() == ViewIds.showAllButton) {
  		// Frames all registered people plus the user's own marker with 150 px padding; does
  		// nothing when there are no registered people.
  		if (peopleMarkers == null || peopleMarkers.size() == 0) return;
    	LatLngBounds.Builder builder = LatLngBounds.builder();
    	for (Map.Entry<Integer, Marker> entry : peopleMarkers.entrySet()) {
    		builder.include(entry.getValue().getPosition());
    	}
  		if (myLocationMarker != null) builder.include(myLocationMarker.getPosition());
  		LatLngBounds bounds = builder.build();
  		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
    }
  	else if (v.getId() == ViewIds.eventButton) {
  		// Opens the event list only when the current payload has event markers.
  		if (eventMarkers == null || eventMarkers.size() == 0) return;
    	if (eventDialog != null) eventDialog.show();
    }
  	else if (v.getId() == ViewIds.homeButton) {
  		// Centers on the home marker and opens its info window.
  		if (homeMarker != null) {
  			moveCameraToMarker(homeMarker);
  			showMarkerInfo(homeMarker);
  		}
    }
  	else if (v.getId() == ViewIds.reloadButton) {
      loadMainPage();
    }
  }
  
  /**
   * Holds a nearby place's marker, address text and the reference used for the details request.
   * phone starts null, meaning details were never fetched, and the details callback sets it,
   * possibly to an empty string.
   */
  public static class PlaceMarker {
  	public Marker marker;
  	public String phone;
  	public String vicinity;
  	public String reference;
  	public PlaceMarker(Marker marker, String vicinity, String reference) {
  		this.marker = marker;
  		this.vicinity = vicinity;
  		this.reference = reference;
  	}
  	public static Marker getMarker(PlaceMarker pm) {
  		return pm.marker;
  	}
  	/**
  	 * Stores the phone and returns the same value.
  	 */
  	public static String setPhone(PlaceMarker pm, String p) {
  		pm.phone = p;
  		return p;
  	}
  	public static String getPhone(PlaceMarker pm) {
  		return pm.phone;
  	}
  	public static String getVicinity(PlaceMarker pm) {
  		return pm.vicinity;
  	}
  	public static String getReference(PlaceMarker pm) {
  		return pm.reference;
  	}
  }
}
