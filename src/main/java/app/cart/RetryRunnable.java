/*
 * Runs the store fetch again with the id held by a failed StoreFetchCallback.
 */
package app.cart;

class RetryRunnable implements Runnable {
	private final StoreFetchCallback callback;

	RetryRunnable(StoreFetchCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.host.fetchStoreById(callback.storeId);
	}
}
