package com.leaf.app.iwantto.appointment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;

import com.leaf.appsdk.ViewIds;

import org.json.JSONArray;

/**
 * Debounces guest searches from the main search field; each edit schedules one search 1000 ms
 * later.
 */
public class GuestListActivity$SearchTextWatcher implements TextWatcher
{
	public final GuestListActivity activity;
	
	public final JSONArray array;
	
	public GuestListActivity$SearchTextWatcher(final GuestListActivity activity, final JSONArray array) {
		this.activity = activity;
		this.array = array;
	}
	
	public void afterTextChanged(final Editable editable) {
		// Empty text hides the clear button (8 is GONE); any text shows it (0 is VISIBLE).
		if(editable.toString().toLowerCase().length() == 0) {
			GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.clear_search_button).setVisibility(8);
		}
		else {
			GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.clear_search_button).setVisibility(0);
		}
		((ViewGroup)GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.search_results_layout)).removeAllViews();
		GuestListActivity.getSearchContainer(this.activity).findViewById(ViewIds.search_progress).setVisibility(0);
		// restart the delayed search on every edit
		this.activity.handler.removeCallbacks(GuestListActivity.getSearchRunnable(this.activity));
		GuestListActivity.setSearchRunnable(this.activity, new GuestListActivity$SearchTextWatcher$SearchTask(this));
		this.activity.handler.postDelayed(GuestListActivity.getSearchRunnable(this.activity), 1000L);
	}
	
	public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
	}
	
	public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
	}
}
