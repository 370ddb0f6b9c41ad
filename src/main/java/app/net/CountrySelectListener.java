/*
 * Reacts to a country spinner pick. It reports the id to the location listener, then fills the
 * state spinner through StateListRefresher, syncing that country's states from the server first
 * when they may not be stored locally. The maps, spinners and loadedCountries list are the ones
 * setupLocationSpinners created, so the state listener there reads the state map refilled here.
 */
package app.net;

import app.model.BaseActivity;
import app.util.AppUtils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.leaf.appsdk.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public final class CountrySelectListener implements AdapterView.OnItemSelectedListener {
	public final LinkedHashMap<Integer, String> countryNames;
	public final ContactDialogs.LocationSelectListener listener;
	public final LinkedHashMap<Integer, String> stateNames;
	public final BaseActivity activity;
	public final Spinner sState;
	public final ArrayList<Integer> loadedCountries;
	public final Spinner sCountry;

	public CountrySelectListener(LinkedHashMap<Integer, String> countryNames, ContactDialogs.LocationSelectListener listener, LinkedHashMap<Integer, String> stateNames, BaseActivity activity, Spinner sState, ArrayList<Integer> loadedCountries, Spinner sCountry) {
		this.countryNames = countryNames;
		this.listener = listener;
		this.stateNames = stateNames;
		this.activity = activity;
		this.sState = sState;
		this.loadedCountries = loadedCountries;
		this.sCountry = sCountry;
	}

	@Override
	public void onItemSelected(AdapterView<?> view, View selectedView, int position, long id) {
		// Maps the spinner position to the key at the same index of the ordered country map; the
		// placeholder gives 0.
		int countryId = AppUtils.parseIntOrZero(countryNames.keySet().toArray()[position].toString());

		AppUtils.logDebug("countryId selected " + countryId);
		listener.onCountryChanged(countryId);

		final Runnable refreshStates = new StateListRefresher(this, countryId);

		// States of other countries are synced before they can be listed
		if (countryId == 0 || countryId == AppSettings.countryId || loadedCountries.contains(countryId)) {
			refreshStates.run();
		} else {
			activity.__showLoadingIndicator(false);
			SyncApi.syncCountryStates(activity, countryId, false, new Runnable() {
				@Override
				public void run() {
					activity.__hideLoadingIndicator();
					loadedCountries.add(countryId);
					refreshStates.run();
				}
			}, new Runnable() {
				@Override
				public void run() {
					activity.__hideLoadingIndicator();

					AppUtils.showToastFromResource(activity, StringRes.networkError);

					int selectedIndex = Arrays.asList(countryNames.keySet().toArray(new Integer[0])).indexOf(AppSettings.countryId);
					if (selectedIndex >= 0) {
						sCountry.setSelection(selectedIndex);
					}
				}
			});
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
}
