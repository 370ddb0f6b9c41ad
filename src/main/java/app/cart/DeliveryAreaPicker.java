package app.cart;

import app.model.DeliveryZone;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.leaf.appsdk.R;

import java.util.ArrayList;

/**
 * Cascading state, city and area spinners of a delivery address, built from a store's delivery
 * zones. Zones without a city cover the rest of their state: a last, tagged city entry. The area
 * list holds the given area and, with customArea, a last tagged entry for typing another. The
 * given state, city and area are preselected (case-insensitively); the listener receives the zone
 * of the chosen state and city, or null.
 */
public class DeliveryAreaPicker {
    public static void setup(final Context context, final ArrayList<DeliveryZone> zones, String state, final String city, String area,
            final Spinner stateSpinner, final Spinner citySpinner, Spinner areaSpinner, final OnZoneSelectedListener listener, boolean customArea) {
        final ArrayList<String> states = new ArrayList<>(), cities = new ArrayList<>(), areas = new ArrayList<>();
        for (DeliveryZone zone : zones) {
            if (!states.contains(zone.state)) states.add(zone.state);
        }
        AdapterView.OnItemSelectedListener report = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                int cityPosition = citySpinner.getSelectedItemPosition();
                if (cityPosition < 0 || cityPosition >= cities.size()) return;
                boolean rest = citySpinner.getTag() != null && cityPosition == cities.size() - 1;
                DeliveryZone chosen = null;
                for (DeliveryZone zone : zones) {
                    if (zone.state.equals(states.get(stateSpinner.getSelectedItemPosition()))
                            && (rest ? zone.city.length() == 0 : zone.city.equals(cities.get(cityPosition)))) chosen = zone;
                }
                listener.onZoneSelected(chosen);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                cities.clear();
                boolean rest = false;
                for (DeliveryZone zone : zones) {
                    if (!zone.state.equals(states.get(pos))) continue;
                    if (zone.city.length() == 0) rest = true;
                    else if (!cities.contains(zone.city)) cities.add(zone.city);
                }
                citySpinner.setTag(rest ? "hasempty" : null);
                if (rest) cities.add(context.getString(cities.isEmpty() ? R.string.All_other_cities : R.string.Others));
                fill(context, citySpinner, cities, city);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        citySpinner.setOnItemSelectedListener(report);
        areaSpinner.setOnItemSelectedListener(report);
        if (area != null && area.length() > 0) areas.add(area);
        areaSpinner.setTag(customArea ? "custom" : null);
        if (customArea) areas.add(context.getString(R.string.Others));
        fill(context, areaSpinner, areas, area);
        fill(context, stateSpinner, states, state);
    }

    /** Sets the entries and selects the one equal to preset, ignoring case. */
    static void fill(Context context, Spinner spinner, ArrayList<String> entries, String preset) {
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, entries));
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).equalsIgnoreCase(preset)) spinner.setSelection(i);
        }
    }

    public interface OnZoneSelectedListener {
        void onZoneSelected(DeliveryZone zone);
    }
}
