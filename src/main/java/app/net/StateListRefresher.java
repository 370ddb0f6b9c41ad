/*
 * Refills the state spinner for one country. It clears the shared stateNames map, puts the
 * placeholder at key 0, loads the country's states from the local address database, and sets a new
 * adapter on the state spinner. The saved state id is preselected when that country lists it;
 * otherwise the placeholder stays first.
 */
package app.net;

import app.address.AddressDatabase;

import android.widget.ArrayAdapter;

import com.leaf.appsdk.StringRes;

import java.util.Arrays;

public class StateListRefresher implements Runnable {
	public StateListRefresher(CountrySelectListener countrySelectListener, int countryId) {
		this.countryListener = countrySelectListener;
		this.countryId = countryId;
	}

	public final CountrySelectListener countryListener;
	public final int countryId;

	public void run() {
		countryListener.stateNames.clear();
		countryListener.stateNames.put(0, countryListener.activity.getString(StringRes.pleaseSelect));
		countryListener.stateNames.putAll( AddressDatabase.getStatesByCountry(countryListener.activity, countryId) );

		countryListener.sState.setAdapter(
				new ArrayAdapter<>(countryListener.activity, android.R.layout.simple_spinner_dropdown_item, countryListener.stateNames.values().toArray(new String[0]))
		);

		int selectedIndex = Arrays.asList(countryListener.stateNames.keySet().toArray(new Integer[0])).indexOf(AppSettings.stateId);
		if (selectedIndex >= 0) {
			countryListener.sState.setSelection(selectedIndex);
		}
	}
}
