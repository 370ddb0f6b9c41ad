package com.leaf.app.iwantto.appointment;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;

import com.leaf.appsdk.ViewIds;

/**
 * Dialog counterpart of SearchTextWatcher; it shares the activity's single search runnable slot
 * with it.
 */
public class GuestListActivity$DialogSearchTextWatcher implements TextWatcher
{
	public final GuestListActivity activity;
	
	public final Dialog dialog;
	
	public GuestListActivity$DialogSearchTextWatcher(final GuestListActivity activity, final Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	public void afterTextChanged(final Editable editable) {
		if(editable.toString().toLowerCase().length() == 0) {
			this.dialog.findViewById(ViewIds.clear_search_button).setVisibility(8);
		}
		else {
			this.dialog.findViewById(ViewIds.clear_search_button).setVisibility(0);
		}
		((ViewGroup)this.dialog.findViewById(ViewIds.search_results_layout)).removeAllViews();
		this.dialog.findViewById(ViewIds.search_progress).setVisibility(0);
		// restart the delayed search on every edit
		this.activity.handler.removeCallbacks(GuestListActivity.getSearchRunnable(this.activity));
		// Only the last edit in any 1000 ms gap runs: three keys 300 ms apart give one search.
		// Edits here also cancel a pending main-field search.
		GuestListActivity.setSearchRunnable(this.activity, new GuestListActivity$DialogSearchTextWatcher$DialogSearchTask(this));
		this.activity.handler.postDelayed(GuestListActivity.getSearchRunnable(this.activity), 1000L);
	}
	
	public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
	}
	
	public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
	}
}
