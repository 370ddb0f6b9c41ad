/*
 * Finishes a favorite toggle started by FavoriteClickListener, reading the state from before the
 * tap through that listener.
 */
package app.cart;

import app.model.Store;
import app.net.SyncApi;
import app.util.AppUtils;

import com.leaf.appsdk.R;

class FavoriteResponseCallback implements SyncApi.ResponseListener {
	private final FavoriteClickListener listener;

	FavoriteResponseCallback(FavoriteClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResponse(SyncApi.ApiResponse response) {
		// Does nothing once the host has no activity, because the reply can arrive after the
		// screen has gone.
		if (listener.host.activity == null) return;
		if (response.isSuccess()) {
			// The pre-tap state is false only when the tap turned favorite on, so only adding
			// shows a toast.
			if (!listener.favorite) AppUtils.showToastFromResource(
					listener.host.activity, R.string.added_to_favorites);
		} else {
			// revert to previous state
			Store.setFavorite(listener.host.store.id, listener.favorite);
			try {
				listener.host.updateFavoriteButton(listener.favorite);
			} catch (Exception ignored) {}
		}
	}
}
