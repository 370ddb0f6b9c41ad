package app.chat.adapter;

import app.net.ContactDialogs;
import com.leaf.common.adapter.AsyncBitmapAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds background image loads that are deduplicated by list position.
 */
public class AsyncImageAdapter<T> extends AsyncBitmapAdapter<T> {
	protected ArrayList<Integer> loadingIds;
	
    public AsyncImageAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
    }

	/**
	 * A position already loading is skipped, so repeated getView calls queue only one load. The id
	 * is dropped after onBitmapLoaded, so a later call can load it again.
	 */
	public synchronized void loadImageAsync(final String tag, final int position, final int width, final int height, final int placeholderResId) {
		if(loadingIds == null) {
			loadingIds = new ArrayList<Integer>();
		} else if(loadingIds.contains(position)) {
			return;
		}
			
		loadingIds.add(position);
		
		resourceExecutor.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = ContactDialogs.loadGroupPhotoOrDefault(getContext(), width, height, placeholderResId, false, true, false);
				onBitmapLoaded(tag, position, bitmap);
				synchronized (AsyncImageAdapter.this) {
					if(loadingIds != null && loadingIds.contains(position)) {
						// The cast to Integer selects remove(Object); remove(int) would treat position
						// as an index.
						loadingIds.remove((Integer)position);
					}
				}
			}
	    });
	}
	
    /**
     * Same as loadImageAsync but loads the user photo, so the context must be an Activity.
     */
    public synchronized void loadActivityImageAsync(final String tag, final int position, final int width, final int height, final int placeholderResId) {
		if(loadingIds == null) {
			loadingIds = new ArrayList<Integer>();
		} else if(loadingIds.contains(position)) {
			return;
		}
		
		loadingIds.add(position);
		
		resourceExecutor.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = ContactDialogs.loadUserPhoto((Activity)getContext(), width, height, false);
				onBitmapLoaded(tag, position, bitmap);
				synchronized (AsyncImageAdapter.this) {
					if(loadingIds != null && loadingIds.contains(position)) {
						loadingIds.remove((Integer)position);
					}
				}
			}
		});
	}
}
