/*
 * Drives three cascading spinners for country, state and city from one list of delivery zones, and
 * reports the chosen zone to a FilterSelectionListener. Countries are collected once. Picking a
 * country rebuilds the shared state map, picking a state rebuilds the shared city list, and
 * picking a city looks up the matching zone. Each listener maps the positions of the spinners
 * above it back to names through these shared collections, so they must stay in the same order as
 * their adapters. When a level has no entries, the spinners below it are hidden and the last zone
 * that matched so far is reported.
 */
package app.cart;

import app.model.DeliveryZone;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.leaf.appsdk.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OrderFilterSpinners {
    public static void setupFilterSpinners(final Context context, final ArrayList<DeliveryZone> deliveryZones
            , String selectedCountry, String selectedState, String selectedCity
            , final Spinner countrySpinner, final Spinner stateSpinner, final Spinner citySpinner
            , final FilterSelectionListener listener, boolean filterEnabled) {
        // LinkedHashMap keeps insertion order, so index i of values().toArray() is the same entry
        // as spinner position i. For a repeated id, the first name seen is kept.
        final LinkedHashMap<Integer, String> countries = new LinkedHashMap<>();
        final LinkedHashMap<Integer, String> states = new LinkedHashMap<>();
        final ArrayList<String> cities = new ArrayList<>();

        for (DeliveryZone deliveryZone : deliveryZones) {
            if (!countries.containsKey(deliveryZone.countryId)) {
                countries.put(deliveryZone.countryId, deliveryZone.country);
            }
        }

        // The adapter gets a snapshot array of country names; the listeners index
        // countries.values() in the same order.
        ArrayAdapter<String> countriesAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, countries.values().toArray(new String[0]));
        countrySpinner.setVisibility(View.VISIBLE);
        countrySpinner.setAdapter(countriesAdapter);

        countrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // pos indexes the insertion-ordered country names, which are in the same order as
                // the adapter array built above.
                String selectedCountry = (String) countries.values().toArray()[pos];

                states.clear();

                DeliveryZone topResult = null;

                for (DeliveryZone deliveryZone : deliveryZones) {
                    // Zones are matched by country name, not by id, so two ids that share a name
                    // are merged here.
                    if (deliveryZone.country.equals(selectedCountry)) {
                        if (!states.containsKey(deliveryZone.stateId)) {
                            states.put(deliveryZone.stateId, deliveryZone.state);
                        }

                        // topResult ends as the last zone in list order for this country, and it
                        // is reported only if the country has no states.
                        topResult = deliveryZone;
                    }
                }

                // Only blank states means the country has none.
                if (states.size() == 1 && states.containsValue("")) states.clear();

                if (states.size() > 0)
                {
                    ArrayAdapter<String> statesAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, states.values().toArray(new String[0]));
                    stateSpinner.setAdapter(statesAdapter);
                    stateSpinner.setVisibility(View.VISIBLE);

                    // selectedState is the method argument. It is matched case-insensitively, and
                    // if nothing matches, the spinner keeps the adapter's default position.
                    if (selectedState != null && selectedState.length() > 0) {
                        for (int i = 0; i < statesAdapter.getCount(); i++) {
                            if (statesAdapter.getItem(i).toString().toLowerCase().equals(selectedState.toLowerCase())) {
                                stateSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                }
                else {
                    // For example, with a single zone ("France", "", ""), the state map holds only
                    // a blank name and is cleared. Both lower spinners are hidden and that zone is
                    // reported directly.
                    stateSpinner.setVisibility(View.GONE);
                    citySpinner.setVisibility(View.GONE);

                    if (listener != null)
                        listener.onFilterSelected(topResult);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The country is preselected case-insensitively after the listener is attached, so the
        // choice flows through the listener above. A null, empty or unmatched name leaves the
        // default position.
        if (selectedCountry != null && selectedCountry.length() > 0) {
            for (int i = 0; i < countriesAdapter.getCount(); i++) {
                if (countriesAdapter.getItem(i).toString().toLowerCase().equals(selectedCountry.toLowerCase())) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
        }

        stateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // The country name is read from the country spinner's current position in the same
                // insertion-ordered map.
                String selectedCountry = (String) countries.values().toArray()[countrySpinner.getSelectedItemPosition()];
                String selectedState = (String) states.values().toArray()[pos];

                cities.clear();

                boolean hasEmpty = false;
                DeliveryZone topResult = null;

                for (DeliveryZone deliveryZone : deliveryZones) {
                    if (deliveryZone.country.equals(selectedCountry)
                            && deliveryZone.state.equals(selectedState))
                    {
                        // A zone with an empty city marks the state as having a catch-all entry.
                        // Named cities are added without duplicates, and topResult becomes the
                        // last matching zone of either kind.
                        if (deliveryZone.city.length() == 0) {
                            hasEmpty = true;
                            topResult = deliveryZone;
                        }
                        else {
                            if (!cities.contains(deliveryZone.city)) {
                                cities.add(deliveryZone.city);
                            }

                            topResult = deliveryZone;
                        }
                    }
                }

                // The "hasempty" tag tells the city listener that the last entry is the catch-all.
                // It is labelled All_other_cities when there are no named cities and Others when
                // it follows named cities. For example, zones with cities "Lyon" and "" give
                // ["Lyon", Others].
                if (hasEmpty) {
                    citySpinner.setTag("hasempty");
                    if (cities.size() == 0) {
                        cities.add(context.getString(R.string.All_other_cities));
                    }
                    else {
                        cities.add(context.getString(R.string.Others));
                    }
                }
                else {
                    citySpinner.setTag(null);
                }

                if (cities.size() > 0)
                {
                    ArrayAdapter<String> citiesAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, cities);
                    citySpinner.setVisibility(View.VISIBLE);
                    citySpinner.setAdapter(citiesAdapter);

                    boolean foundElement = false;

                    if (selectedCity != null && selectedCity.length() > 0) {
                        for (int i = 0; i < citiesAdapter.getCount(); i++) {
                            if (citiesAdapter.getItem(i).toString().toLowerCase().equals(selectedCity.toLowerCase())) {
                                citySpinner.setSelection(i);
                                foundElement = true;
                                break;
                            }
                        }
                    }

                    // When no requested city was found and a catch-all exists, the last entry,
                    // which is the catch-all, is selected.
                    if (hasEmpty && !foundElement) {
                        citySpinner.setSelection(citySpinner.getAdapter().getCount() - 1);
                    }
                }
                else {
                    // With no entries to show, the listener gets topResult, which is null if no
                    // zone matched this country and state.
                    citySpinner.setVisibility(View.GONE);

                    if (listener != null)
                        listener.onFilterSelected(topResult);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        citySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                String selectedCountry = (String) countries.values().toArray()[countrySpinner.getSelectedItemPosition()];
                String selectedState = (String) states.values().toArray()[stateSpinner.getSelectedItemPosition()];
                String selectedCity = cities.get(pos);
                // isAll is true only for the last position of a tagged spinner. For ["Lyon",
                // Others], pos 1 gives isAll, which matches the zones whose city is empty.
                boolean isAll = citySpinner.getTag() != null && pos == citySpinner.getAdapter().getCount() - 1;

                DeliveryZone topResult = null;

                // When several zones match, the last one in list order wins.
                for (DeliveryZone deliveryZone : deliveryZones) {
                    if (deliveryZone.country.equals(selectedCountry)
                        && deliveryZone.state.equals(selectedState) && (
                            (isAll && deliveryZone.city.length() == 0)
                            || deliveryZone.city.equals(selectedCity)))
                    {
                        topResult = deliveryZone;
                    }
                }

                // The listener may receive null when no zone matched the chosen names.
                if (listener != null)
                    listener.onFilterSelected(topResult);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Called with the zone chosen by the cascade. Callers must handle a null argument, because the
     * state and city listeners can pass null when no zone matched.
     */
    public interface FilterSelectionListener {
        void onFilterSelected(DeliveryZone item);
    }
}
