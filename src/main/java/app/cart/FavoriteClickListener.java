/*
 * Handles a tap on the store's favorite button: it flips the saved state and the button image at
 * once, then posts the change and lets FavoriteResponseCallback undo it if the request fails.
 */
package app.cart;

import app.model.Store;
import app.net.SyncApi;

import android.view.View;

class FavoriteClickListener implements View.OnClickListener {
	final StoreActivity2 host;
	final boolean favorite;

	FavoriteClickListener(StoreActivity2 host, boolean favorite) {
		this.host = host;
		this.favorite = favorite;
	}

	@Override
	public void onClick(View v) {
		host.updateFavoriteButton(!favorite);
		Store.setFavorite(host.store.id, !favorite);
		String params = "storeid=" + host.store.id + "&productid=0&fav="
				+ (!favorite ? 1 : 0);
		SyncApi.requestAsync(host.activity,
				"store/favorite.php", params, new FavoriteResponseCallback(this));
	}
}
