package com.leaf.app.iwantto.appointment;

public class GuestListActivity$SearchTextWatcher$SearchTask implements Runnable
{
	public final GuestListActivity$SearchTextWatcher watcher;
	
	public GuestListActivity$SearchTextWatcher$SearchTask(final GuestListActivity$SearchTextWatcher w) {
		watcher = w;
	}
	
	/**
	 * Runs after a quiet second and searches the array the watcher was built with.
	 */
	public void run() {
		com.leaf.app.iwantto.appointment.GuestListActivity.searchGuests(watcher.activity, watcher.array);
	}
}
