/*
 * Finds places around the user's current position and lets the user check in at one of them. Each
 * resume clears the results and reuses a last known fix that is at most 15 minutes old. Failing
 * that, it subscribes locationListener to the GPS and network providers and checks whether
 * location is switched on. The listener's first fix starts loadNearbyPlaces, which sends the
 * position and an optional keyword to the geocoder endpoint, caches each response by position and
 * keyword, and has renderPlaces turn the places array into rows. Confirming a row posts the place
 * and the user's position to the check-in endpoint and closes the screen on success. The latitude,
 * longitude, accuracy and loading fields are state shared by these callbacks, mostly through the
 * static accessors.
 */
package com.leaf.app.iwantto;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import app.form.ResultViewHelper;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyPlacesActivity extends BaseActivity {

    /**
     * Zero means no fix yet: requestLocation resets both fields to 0, and the listener and the
     * geocoder response handler test latitude against 0.
     */
    public double latitude, longitude;
    /**
     * Reset to 99999 so the first real fix, which has a smaller accuracy value, replaces it; after
     * that, a new fix overwrites the position only when its accuracy value is lower.
     */
    public double accuracy = 99999;
    public LocationManager locationManager;
    public ViewGroup resultContainer;
    public RelativeLayout searchPanel;
    public EditText searchInput;
    /**
     * Geocoder responses keyed by latitude, longitude and the lower-cased keyword joined as one
     * string; entries are kept for the life of the activity.
     */
    public LinkedHashMap<String, JSONObject> cacheResults = new LinkedHashMap<String, JSONObject>();
    public TextView gpsHintView;

    @Override
    public void reloadData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.nearby_places);
        setSideMenuEnabled(false, true);
        setTitleResource(StringRes.nearby_places_title);
        // Icon button 1 forces a fresh fix and skips any last known location; it stays hidden
        // until a place search returns.
        showIconButton(1, DrawableResIds.ic_reload, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLocation(NearbyPlacesActivity.this, true);
            }
        });
        setIconVisible(1, false);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        resultContainer = (ViewGroup) findViewById(ViewIds.places_container);

        gpsHintView = (TextView) findViewById(ViewIds.gps_hint);
        gpsHintView.setVisibility(View.GONE);

        searchPanel = (RelativeLayout) findViewById(ViewIds.search_panel);
        searchInput = (EditText) findViewById(ViewIds.search_input);
        searchInput.setHint(StringRes.search_hint);
        // Enter starts a search and hides the keyboard; returning false lets the key event also
        // reach the text field.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    triggerNearbyLoad(NearbyPlacesActivity.this);
                    UiHelper.hideKeyboard(getKeyboardContext(NearbyPlacesActivity.this), getSearchInput(NearbyPlacesActivity.this));
                }
                return false;
            }
        });

        ((MyImageView) searchPanel.findViewById(ViewIds.search_button)).setupResourcePhoto(DrawableResIds.ic_search);

        searchPanel.findViewById(ViewIds.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                triggerNearbyLoad(NearbyPlacesActivity.this);
            }
        });
        searchPanel.findViewById(ViewIds.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSearchInput(NearbyPlacesActivity.this).setText("");
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // The clear and search buttons show only while there is text. Emptying the field hides
            // them and reloads places with no keyword, which may be served from the cache.
            @Override
            public void afterTextChanged(Editable s) {
                if (getSearchInput(NearbyPlacesActivity.this).getText().length() > 0) {
                    getSearchPanel(NearbyPlacesActivity.this).findViewById(ViewIds.clear_button).setVisibility(View.VISIBLE);
                    getSearchPanel(NearbyPlacesActivity.this).findViewById(ViewIds.search_button).setVisibility(View.VISIBLE);
                } else {
                    getSearchPanel(NearbyPlacesActivity.this).findViewById(ViewIds.clear_button).setVisibility(View.GONE);
                    getSearchPanel(NearbyPlacesActivity.this).findViewById(ViewIds.search_button).setVisibility(View.GONE);
                    triggerNearbyLoad(NearbyPlacesActivity.this);
                }
            }
        });

        // Stays hidden until the geocoder answers for the current position.
        searchPanel.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while paused; onResume requests a location again.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public static RelativeLayout getSearchPanel(NearbyPlacesActivity activity) {
        return activity.searchPanel;
    }

    public static BaseActivity getHostContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new lookup, which reuses a recent fix when there is one.
        requestLocation(false);
        checkLocationSettings();
    }

    public final void checkLocationSettings() {

        gpsHintView.setVisibility(View.GONE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // If no activity can handle the location settings action, the hint says settings are
        // unavailable and the providers are not checked.
        ComponentName systemIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).resolveActivity(this.getPackageManager());
        if(systemIntent != null)
        {
            try {
                // A failure in isProviderEnabled is treated as the provider being disabled.
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            // The hint appears only when both the GPS and the network provider are off.
            if (!gps_enabled && !network_enabled) {
                gpsHintView.setVisibility(View.VISIBLE);
                gpsHintView.setText(StringRes.location_disabled_hint);

            }
        } else {
            gpsHintView.setVisibility(View.VISIBLE);
            gpsHintView.setText(StringRes.location_settings_unavailable);
        }

        // Tapping the hint opens the location settings; if starting that activity throws, an error
        // dialog is shown instead.
        gpsHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    UiHelper.showMessageBoxRes(getHostContext(NearbyPlacesActivity.this), StringRes.error_title, StringRes.location_settings_unavailable, null);
                }
            }
        });

        AppUtils.logDebug("gps_enabled="+gps_enabled);
        AppUtils.logDebug("network_enabled="+network_enabled);
    }

    public static BaseActivity getDialogContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    @SuppressLint("MissingPermission")
    public final void requestLocation(boolean loadFresh) {

        // Clearing the position marks no fix yet for onLocationChanged and drops any rows from the
        // earlier position.
        latitude = 0;
        longitude = 0;
        accuracy = 99999;
        resultContainer.removeAllViews();

        // Without location permission nothing is requested and the result list stays empty.
        if (AppUtils.hasLocationPermission(activity)) {

            // a last known fix younger than 15 minutes is reused
            if(!loadFresh) {
                long unix = AppUtils.getUnixTimeSeconds() ;
                Location loc_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Location.getTime is in milliseconds, so it is divided by 1000 before it is
                // compared with the current Unix seconds. A fix taken 600 s ago passes the 900 s
                // limit, and one taken 1000 s ago does not. GPS is tried before network.
                if(loc_gps != null && (unix - loc_gps.getTime() / 1000) < 60 * 15) {

                    latitude = loc_gps.getLatitude();
                    longitude = loc_gps.getLongitude();
                    accuracy = loc_gps.getAccuracy();

                    AppUtils.logDebug("reuse Last Known Location (GPS). timediff= " + (unix - loc_gps.getTime() / 1000) + "s ; lat="+latitude+" ; lng="+longitude+" ; acc="+accuracy);

                    // Calls loadNearbyPlaces directly, since no listener callback will come for a
                    // reused fix.
                    loadNearbyPlaces();

                    return;
                }

                Location loc_network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(loc_network != null && (unix - loc_network.getTime() / 1000) < 60 * 15) {

                    latitude = loc_network.getLatitude();
                    longitude = loc_network.getLongitude();
                    accuracy = loc_network.getAccuracy();

                    AppUtils.logDebug("reuse Last Known Location (Network). timediff= " + (unix - loc_network.getTime() / 1000) + "s ; lat="+latitude+" ; lng="+longitude+" ; acc="+accuracy);

                    loadNearbyPlaces();

                    return;
                }
            }

            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                // Exceptions from removing a GPS test provider are printed and ignored, so the
                // subscriptions below still run.
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (gps_enabled) {
                try {
                    // Both providers feed the same listener with zero minimum time and distance,
                    // so the first fix from either one is delivered as soon as it exists.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (network_enabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            } else if (network_enabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }

            // Progress is shown, and the reload icon and search panel hidden, only when at least
            // one provider was subscribed; otherwise nothing signals a pending lookup.
            if (network_enabled || gps_enabled) {
                AppUtils.showToastFromResource(activity, StringRes.getting_location);
                setProgressVisible(true);
                setIconVisible(1, false);
                searchPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives fixes from whichever providers requestLocation subscribed.
     */
    public LocationListener locationListener = new LocationListener() {

        @Override
        @SuppressLint("NewApi")
        public void onLocationChanged(Location location) {
            if (location == null) return;

            // locations from a mock provider are rejected
            if (location.isFromMockProvider()) {
                // The dialog's button closes the screen.
                UiHelper.showMessageBoxRes(getDialogContext(NearbyPlacesActivity.this), StringRes.mock_location_title, StringRes.mock_location_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
            } else {
                double new_lat = location.getLatitude();
                double new_long = location.getLongitude();
                double new_accuracy = location.getAccuracy();

                AppUtils.logDebug("location: lat="+new_lat+" ; long="+new_long+" ; acc="+new_accuracy);

                // only the first fix triggers a search
                boolean preLoaded = getLatitude(NearbyPlacesActivity.this) == 0;
                // The position fields are replaced only by a more accurate fix; right after
                // requestLocation, a fix wins unless its accuracy value is 99999 or more.
                if (new_accuracy < getAccuracy(NearbyPlacesActivity.this)) {
                    setLatitude(NearbyPlacesActivity.this, new_lat);
                    setLongitude(NearbyPlacesActivity.this, new_long);
                    setAccuracy(NearbyPlacesActivity.this, new_accuracy);

                    AppUtils.logDebug("Got New Location. lat="+getLatitude(NearbyPlacesActivity.this)+" ; lng="+getLongitude(NearbyPlacesActivity.this)+" ; acc="+getAccuracy(NearbyPlacesActivity.this));
                }

                // preLoaded was read before the update, so it is true only when no position had
                // been stored yet; that fix hides the progress indicator and starts the place
                // search.
                if (preLoaded) {
                    setProgressVisible(false);
                    triggerNearbyLoad(NearbyPlacesActivity.this);
                }

                // Updates are removed after each non-mock fix, so later fixes arrive only after
                // requestLocation subscribes again.
                if (getLocationManager(NearbyPlacesActivity.this) != null && getLocationListener(NearbyPlacesActivity.this) != null) {
                    getLocationManager(NearbyPlacesActivity.this).removeUpdates(getLocationListener(NearbyPlacesActivity.this));
                }
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {
            Log.i("OnProviderDisabled", "OnProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("onProviderEnabled", "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            Log.i("onStatusChanged", "onStatusChanged");
        }
    };

    public static double getLatitude(NearbyPlacesActivity activity) {
        return activity.latitude;
    }

    public static double setLatitude(NearbyPlacesActivity activity, double latitude) {
        activity.latitude = latitude;
        return latitude;
    }

    public static double getAccuracy(NearbyPlacesActivity activity) {
        return activity.accuracy;
    }

    public static double setAccuracy(NearbyPlacesActivity activity, double accuracy) {
        activity.accuracy = accuracy;
        return accuracy;
    }

    public static double getLongitude(NearbyPlacesActivity activity) {
        return activity.longitude;
    }

    public static double setLongitude(NearbyPlacesActivity activity, double longitude) {
        activity.longitude = longitude;
        return longitude;
    }

    public static void reloadLocation(NearbyPlacesActivity activity, boolean loadFresh) {
        activity.requestLocation(loadFresh);
    }

    public static void triggerNearbyLoad(NearbyPlacesActivity activity) {
        activity.loadNearbyPlaces();
    }

    public static LocationManager getLocationManager(NearbyPlacesActivity activity) {
        return activity.locationManager;
    }

    public static LocationListener getLocationListener(NearbyPlacesActivity activity) {
        return activity.locationListener;
    }

    public static BaseActivity getPlacesContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getLoadContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    /**
     * Set in loadNearbyPlaces and cleared on a cache hit or in the response handler; while it is
     * true, further searches are ignored.
     */
    public boolean loading = false;

    public static boolean setLoading(NearbyPlacesActivity activity, boolean loading) {
        activity.loading = loading;
        return loading;
    }

    public static LinkedHashMap getCacheResults(NearbyPlacesActivity activity) {
        return activity.cacheResults;
    }

    public static void showPlaces(NearbyPlacesActivity activity, JSONObject json) {
        activity.renderPlaces(json);
    }

    public final void loadNearbyPlaces() {
        // Allows one geocoder request at a time; calls made while a request is in flight are
        // dropped, although the response handler may start a new search itself.
        if (loading) return;
        loading = true;

        resultContainer.removeAllViews();
        final String keyword = searchInput.getText().toString().toLowerCase();

        // results are cached per location and keyword
        if(cacheResults.containsKey(""+latitude+longitude+keyword)) {
            AppUtils.logDebug("loadNearbyPlaces() reuse cacheResult");

            renderPlaces(cacheResults.get(""+latitude+longitude+keyword));

            loading = false;

            return;
        }
        AppUtils.logDebug("loadNearbyPlaces()");

        setProgressVisible(true);
        setIconVisible(1, false);

        String params = "";
        // An empty keyword sends no keyword parameter at all.
        if(keyword.length()>0) {
            params += "&keyword="+ AppUtils.urlEncode(keyword);
        }

        // Keeps the position at request time so the handler can tell whether a newer fix arrived
        // before the response.
        final double requestLatitude = latitude;
        final double requestLongitude = longitude;
        SyncApi.requestAsync(activity, "address/geocoder.php", "latitude=" + latitude + "&longitude=" + longitude + "&accuracy=" + accuracy + params, new SyncApi.ResponseListener() {

            @Override
            public void onResponse(final SyncApi.ApiResponse response2) {

                // Responses for a screen that is detached or finished are ignored.
                if (getPlacesContext(NearbyPlacesActivity.this) == null || getLoadContext(NearbyPlacesActivity.this).finished) return;

                setLoading(NearbyPlacesActivity.this, false);
                // If the position changed while waiting, this response is discarded, and a new
                // search starts for the new position when one is set; the progress indicator stays
                // visible.
                if (requestLatitude != getLatitude(NearbyPlacesActivity.this) || requestLongitude != getLongitude(NearbyPlacesActivity.this)) {
                    if (getLatitude(NearbyPlacesActivity.this) != 0) triggerNearbyLoad(NearbyPlacesActivity.this);
                    return;
                }
                setProgressVisible(false);
                setIconVisible(1, true);
                getSearchPanel(NearbyPlacesActivity.this).setVisibility(View.VISIBLE);

                if (response2.isSuccess()) {

                    // The position here equals the request position, as checked above, so the key
                    // matches the one looked up at the start of loadNearbyPlaces.
                    getCacheResults(NearbyPlacesActivity.this).put(""+getLatitude(NearbyPlacesActivity.this)+getLongitude(NearbyPlacesActivity.this)+keyword, response2.json);

                    showPlaces(NearbyPlacesActivity.this, response2.json);

                } else {
                    response2.showErrorDialog(getErrorContext(NearbyPlacesActivity.this));
                }
            }
        });


    }

    public final void renderPlaces(JSONObject response2) {
        try {
            JSONArray places = response2.getJSONArray("places");
            // Each place adds a row showing its name, and an empty array adds nothing. A JSON
            // error is printed and stops the loop, leaving the rows already added.
            if (places.length() > 0) {

                for (int i = 0; i < places.length(); i++) {
                    final JSONObject place = places.getJSONObject(i);
                    final String name = place.getString("name");

                    ResultViewHelper ivh = new ImageViewHolder(this.activity, resultContainer);
                    ivh.showErrorMessage(name);
                    ivh.setRowClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Asks for confirmation, naming the place, before checking in; cancel
                            // does nothing.
                            UiHelper.showConfirmDialog(getCheckInContext(NearbyPlacesActivity.this), getString(StringRes.check_in_title), getString(StringRes.check_in_confirm_message, name), getString(StringRes.confirm_button), getString(StringRes.cancel_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Sends the whole place object URL-encoded, together with the
                                    // user's current position, accuracy and the id_group value.
                                    String params = "json=" + AppUtils.urlEncode(place.toString());

                                    params += "&user_latitude=" + getLatitude(NearbyPlacesActivity.this);
                                    params += "&user_longitude=" + getLongitude(NearbyPlacesActivity.this);
                                    params += "&user_accuracy=" + getAccuracy(NearbyPlacesActivity.this);
                                    params += "&id_group=114";

                                    __showLoadingIndicator(false);
                                    SyncApi.requestAsync(getCheckInRequestContext(NearbyPlacesActivity.this), "address/check-in.php", params, new SyncApi.ResponseListener() {
                                        @Override
                                        public void onResponse(SyncApi.ApiResponse response) {
                                            // Ignored if the screen is detached or finished;
                                            // otherwise the loading indicator is hidden before
                                            // either outcome is handled.
                                            if (getResponseContext(NearbyPlacesActivity.this) == null || getFinishedCheck(NearbyPlacesActivity.this).finished)
                                                return;

                                            __hideLoadingIndicator();
                                            if (response.isSuccess()) {
                                                AppUtils.showToastFromResource(getToastContext(NearbyPlacesActivity.this), StringRes.check_in_success);
                                                // A successful check-in shows a toast and closes the
                                                // screen.
                                                finish();
                                            } else {
                                                response.showErrorDialog(getFailureContext(NearbyPlacesActivity.this));
                                            }
                                        }
                                    });
                                }

                            }, null);
                        }
                    });
                    resultContainer.addView(ivh.getRootView());

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BaseActivity getErrorContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getCheckInContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getCheckInRequestContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getKeyboardContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getResponseContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getFinishedCheck(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getToastContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static BaseActivity getFailureContext(NearbyPlacesActivity activity) {
        return activity.activity;
    }

    public static EditText getSearchInput(NearbyPlacesActivity activity) {
        return activity.searchInput;
    }
}
