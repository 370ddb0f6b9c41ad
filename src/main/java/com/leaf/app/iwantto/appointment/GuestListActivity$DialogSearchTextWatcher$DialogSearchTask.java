package com.leaf.app.iwantto.appointment;

public class GuestListActivity$DialogSearchTextWatcher$DialogSearchTask implements Runnable
{
	public final GuestListActivity$DialogSearchTextWatcher watcher;
	
	public GuestListActivity$DialogSearchTextWatcher$DialogSearchTask(final GuestListActivity$DialogSearchTextWatcher w) {
		watcher = w;
	}
	
	/**
	 * Same debounce as the main field, but the search runs inside the dialog.
	 */
	public void run() {
		GuestListActivity.searchGuestsInDialog(watcher.activity, watcher.dialog);
	}
}
