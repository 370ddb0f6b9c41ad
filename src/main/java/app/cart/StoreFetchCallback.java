/*
 * Handles the reply to fetchStoreById. On success it saves any points value, finds the entry whose
 * id matches the requested one and hands it to applyStoreJson; otherwise it shows the error and a
 * retry button that fetches again.
 */
package app.cart;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.net.SyncApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StoreFetchCallback implements SyncApi.ResponseListener {
	final StoreActivity2 host;
	final int storeId;

	StoreFetchCallback(StoreActivity2 host, int storeId) {
		this.host = host;
		this.storeId = storeId;
	}

	@Override
	public void onResponse(SyncApi.ApiResponse response) {
		if (host.activity == null) return;
		host.__hideLoadingIndicator();
		if (response.isSuccess()) {
			try {
				JSONArray data = response.json.getJSONArray("store");
				// -9999 marks an absent key, so the saved points change only when the reply
				// carries them.
				int leaf = response.json.optInt("myleafpoints", -9999);
				if (leaf != -9999) {
					AppSettings.leafPoints = leaf;
					AppDatabase.updateSetting(host.activity, "leafpoints",
							"" + AppSettings.leafPoints);
				}
				for (int x = 0; x < data.length(); ++x) {
					JSONObject storeData = data.getJSONObject(x);
					int id = storeData.getInt("id");
					if (storeId == id) {
						host.applyStoreJson(storeData.toString());
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when no entry matches the id or parsing fails, so the screen closes rather
			// than staying empty.
			host.finish();
		} else {
			response.showToastError(host.activity);
			host.__showCenterButton(new RetryRunnable(this));
		}
	}
}
