/*
 * Lists every smart lock returned by SmartLockDevice.loadAll, or a none placeholder when there are
 * none. Each lock gets a title with its door name and a text block with its ids, serial, MAC,
 * type, version, mechanism, Bluetooth name, card number and manage flag.
 */
package com.leaf.app.iwantto;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.model.BaseActivity;
import app.model.SmartLockDevice;

import com.leaf.appsdk.R;

import java.util.ArrayList;

/**
 * Smart lock admin view (offered to the support accounts only): every smart lock stored on this
 * device with its technical details.
 */
public class SmartLockAdminActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_lock_admin_activity);
		setSideMenuEnabled(false, true);
		showTitle("Smart Lock Admin");
		scheduleReload();
	}

	@Override
	public void reloadData() {
		LinearLayout list = (LinearLayout) findViewById(R.id.smartLockAdminList);
		// Cleared first so each reload rebuilds the list rather than adding to it.
		list.removeAllViews();
		ArrayList<SmartLockDevice> devices = SmartLockDevice.loadAll(activity);
		if (devices.size() == 0) {
			__addNoneAtTheMomentTextView(list);
			return;
		}
		for (SmartLockDevice d : devices) {
			__addDarkGrayTitleTextView(list, d.doorName);
			// String concatenation prints a null field as the text "null", so a missing value
			// still shows.
			__addCenterTextView(list, "id " + d.smartDoorId + "\nSN " + d.doorSn + "\nMAC " + d.doorMac
					+ "\ntype " + d.doorType + ", version " + d.doorVersion + ", " + d.doorMechanism
					+ "\nbluetooth name " + d.bluetoothName + "\ncard " + d.cardNumber
					+ "\ncan manage " + d.canManage);
		}
	}
}
