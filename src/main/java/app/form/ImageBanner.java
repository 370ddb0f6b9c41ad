/*
 * Shows a list of images as a swipeable pager inside a parent layout, with a bullet page indicator
 * and timed automatic paging. setUrls copies the list, installs or refreshes the fragment adapter,
 * resets to the first page and, for more than one image, starts a background task that checks each
 * later image is on disk or is a resource id. The first image the task reports as ready starts the
 * auto-scroll loop, which posts itself on a main-thread handler and only moves onto pages whose
 * loaded flag is set. The adapter and page fragments read the shared urls list and cache settings.
 */
package app.form;

import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.util.AppUtils;
import app.util.LayoutIds;
import app.util.NetworkHelper;
import app.util.ResIds;
import app.util.UiHelper;

import com.leaf.common.view.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageBanner {
	private String cachePrefix;
	/**
	 * Pager height in pixels, applied only when positive and only when the adapter is first
	 * created in setUrls.
	 */
	public int height = -1;
	/**
	 * Delay between automatic page changes in milliseconds; scheduleAutoScroll overwrites it with
	 * the delay it is given, and a value of zero or less stops scheduling.
	 */
	public int interval = 3000; 
	public ScaleType scaleType = null;
	/**
	 * Passed to each page as its sample size override; -1 lets the page pick its own.
	 */
	public int sampleAdd = -1;
	private ImagePagerAdapter adapter;
	public ViewPager pager;
	public RelativeLayout root; 
	public OnImageClickListener listener;
	private String folderPath;
	private ArrayList<String> thumbnails;
	private ArrayList<String> urls;
	private BaseActivity host;
	/**
	 * One flag per url, set once that image is ready; the auto-scroll only advances onto flagged
	 * pages.
	 */
	private boolean[] loaded;
	private int currentPosition;
	private android.os.Handler handler;
	private Runnable autoScrollRunnable;
	/**
	 * Inflates the banner without attaching it, then adds it to parent at position, or at the end
	 * when position is -1. It stays hidden until setUrls gets a non-empty list.
	 */
	@SuppressWarnings("deprecation")
	public ImageBanner(BaseActivity host, ViewGroup parent, int position) {
		this.host = host;
		root = (RelativeLayout) LayoutInflater.from(host).inflate(LayoutIds.imageBanner, parent, false);
		root.setVisibility(View.GONE);
		if (position == -1) {
			parent.addView(root);
		} else {
			parent.addView(root, position);
		}
	}
	/**
	 * Hides the bullet indicator for zero or one image; otherwise redraws it with the current page
	 * marked.
	 */
	private void updateCounter() {
		if (urls == null || urls.size() <= 1) {
			root.findViewById(ResIds.pageIndicator).setVisibility(View.GONE);
			return;
		}
		root.findViewById(ResIds.pageIndicator).setVisibility(View.VISIBLE);
		((TextView) root.findViewById(ResIds.pageIndicator)).setText(UiHelper.createBulletList(urls.size(), currentPosition));
	}
	/**
	 * Replaces the shown images. A null or empty list hides the banner and clears urls, which also
	 * keeps scheduleAutoScroll from posting anything.
	 */
	public void setUrls(final ArrayList<String> urls) {
		if (handler == null) {
			// Only this method sets urls to a non-null list, so the handler exists by the time
			// scheduleAutoScroll passes its size check.
			handler = new android.os.Handler(android.os.Looper.getMainLooper());
		}
		final ImageBanner tis = this;
		// Cancels any pending advance so the old timer can't move the pager over the new list.
		stopAutoScroll();
		if (urls == null || urls.size() <= 0) {
			tis.urls = null;
			root.setVisibility(View.GONE);
			return;
		}
		root.setVisibility(View.VISIBLE);
		if (tis.urls == null) {
			tis.urls = new ArrayList<String>();
		} else {
			tis.urls = new ArrayList<String>();
		}
		// A copy, so later changes to the caller's list do not reach the adapter.
		tis.urls.addAll(urls);
		tis.loaded = new boolean[tis.urls.size()];
		// The first call wires up the pager; later calls only refresh it, and getItemPosition
		// returning POSITION_NONE makes the adapter rebuild every page.
		if (tis.adapter == null) {
			tis.adapter = new ImagePagerAdapter(host.getSupportFragmentManager());
			pager = (ViewPager) root.findViewById(ResIds.viewPager);
			if (tis.height > 0) {
				pager.getLayoutParams().height = tis.height;
			}
			pager.setAdapter(tis.adapter);
			pager.setOnPageChangeListener(pageListener);
		} else {
			tis.adapter.notifyDataSetChanged();
			pager.setCurrentItem(0);
		}
		currentPosition = 0;
		updateCounter();
		if (tis.urls.size() > 1) {
			// The first page is shown at once, so it counts as ready; the preload task starts
			// checking from index 1.
			tis.loaded[0] = true; 
			PreloadTask preloadTask = tis.new PreloadTask();
			// From API 11 plain execute runs tasks one at a time, so the thread pool executor
			// keeps this task from waiting behind other tasks.
			if (Build.VERSION.SDK_INT >= 11) {
				preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				preloadTask.execute();
			}
		}
	}
	public void release() {
		if (pager != null) {
			pager.setOnPageChangeListener(null);
			pager = null;
		}
		urls = null;
		adapter = null;
	}
	private class PreloadTask extends AsyncTask<Void, Integer, Void> {
		boolean notified = false;
		/**
		 * Captured when the task is created, so a later setUrls hands its new list and flags to a
		 * new task while this one keeps writing to the old ones.
		 */
		private final ArrayList<String> taskUrls = urls;
		private final boolean[] taskLoaded = loaded;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (taskUrls != null) {
					for (int i = 1; i < taskUrls.size(); i++) {
						String url = taskUrls.get(i);
						String fileName = AppUtils.getFileName(url);
						File file;
						// The cache file is the cache dir plus prefix plus file name, matching
						// where the page fragment loads it from.
						if (cachePrefix != null) {
							file = new File(host.getCacheDir(), cachePrefix + fileName); 
						} else if (folderPath != null) {
							file = new File(folderPath, fileName);
						} else {
							// With no cache prefix or folder the url is taken as a resource id: a
							// positive number counts as ready, anything else is never flagged.
							if (AppUtils.parseIntOrZero(url) > 0) {
								taskLoaded[i] = true;
								publishProgress(i);
							}
							continue;
						}
						// A failed download leaves the flag false, so the auto-scroll waits on the
						// page before it and checks again each interval.
						if (!file.exists()) {
							if (NetworkHelper.downloadFile(url, file)) {
								taskLoaded[i] = true;
								publishProgress(i);
							}
						} else {
							taskLoaded[i] = true;
							publishProgress(i);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only the first ready image starts the loop; later ones just set their flags, which
			// the loop reads on each tick.
			if (notified) {
				return;
			}
			notified = true;
			if (host == null) {
				return;
			}
			startAutoScroll();
		}
	}
	public class ImagePagerAdapter extends FragmentStatePagerAdapter {
		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			// Reads the live urls field, so after release or an empty setUrls the pager shows no
			// pages.
			return urls == null ? 0 : urls.size();
		}
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		@Override
		public Fragment getItem(int position) {
			// A thumbnail is passed only when the list has an entry at this index.
			String thumbnail = (thumbnails != null && thumbnails.size() > position) ? thumbnails.get(position) : null;
			return ImagePageFragment.newInstance(position, urls.get(position), cachePrefix, folderPath, thumbnail, listener, scaleType, sampleAdd);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page restored after the activity was recreated did not come through getItem.
			ImagePageFragment page = (ImagePageFragment) super.instantiateItem(container, position);
			page.clickListener = listener;
			return page;
		}
	}
	public interface OnImageClickListener {
		void onImageClick(int position, String url);
	}
	private OnPageChangeListener pageListener = new OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// State 1 is dragging: a user swipe restarts the timer, so the next automatic move
			// comes a full interval later.
			if (state == 1) {
				scheduleAutoScroll(interval);
			}
		}
		@Override
		public void onPageSelected(int position) {
			// Kept in step so the next automatic move counts from the page the user chose.
			currentPosition = position;
			updateCounter();
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	};
	@Deprecated
	public void setPrefixedUrls(ArrayList<String> urls, String cachedFolder) {
		setCachedUrls(urls, cachedFolder);
	}
	public void setCachedUrls(ArrayList<String> urls, String cachedFolder) {
		this.cachePrefix = cachedFolder;
		this.folderPath = null;
		setUrls(urls);
	}
	public void startAutoScroll() {
		scheduleAutoScroll(interval);
	}
	/**
	 * Cancels the pending tick and posts a new one. Each tick picks the next index, wrapping to 0
	 * after the last: with 3 urls and currentPosition 2, 2 + 1 < 3 fails, so the next is 0. It
	 * moves there only if that page is flagged, then posts itself again.
	 */
	public void scheduleAutoScroll(int delayMillis) {
		interval = delayMillis;
		if (urls == null || urls.size() <= 1 || interval <= 0) {
			return;
		}
		if (autoScrollRunnable != null) {
			handler.removeCallbacks(autoScrollRunnable); //stop all previous tasks
		}
		autoScrollRunnable = new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				try {
					if (host == null || host.finished) {
						return;
					}
					int nextPosition = 0;
					if (currentPosition + 1 < urls.size()) {
						nextPosition = currentPosition + 1;
					}
					if (loaded[nextPosition]) {
						currentPosition = nextPosition;
						pager.setCurrentItem(currentPosition, true);
					}
					handler.removeCallbacks(autoScrollRunnable); //stop all previous tasks
					handler.postDelayed(autoScrollRunnable, interval);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		try {
			handler.removeCallbacks(autoScrollRunnable);
			handler.postDelayed(autoScrollRunnable, interval);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stopAutoScroll() {
		if (handler != null && autoScrollRunnable != null) {
			handler.removeCallbacks(autoScrollRunnable);
		}
	}
}
