/*
 * Displays one banner image and opens it on tap. newInstance packs the settings into arguments,
 * onCreate reads them back, onCreateView keeps the image view weakly, and onActivityCreated picks
 * the image source and sets the tap handling. Later resumes ask the view to load a missing image,
 * and onDestroyView frees the bitmap.
 */
package app.form;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;

import androidx.fragment.app.Fragment;

import app.form.ImageBanner.OnImageClickListener;
import app.util.AppUtils;
import app.util.LayoutIds;
import app.util.ResIds;
import app.util.UiHelper;

import com.leaf.common.view.MyImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Shows one page of the image banner. The Bundle values, position included, are read back in
 * onCreate; the click listener can't go in the Bundle, so the banner's adapter sets it on each
 * page it hands out, restored ones included.
 */
public class ImagePageFragment extends Fragment {
	private String url;
	private String cachePrefix;
	private String folderPath;
	private String filePath;
	private int position;
	private int sampleAdd = -1;
	private ScaleType scaleType = null;
	public OnImageClickListener clickListener;
	/**
	 * Weak so the fragment does not keep a destroyed view alive; set in onCreateView.
	 */
	private WeakReference<MyImageView> imageView; 
	/**
	 * position is set here and also stored in the arguments, from which onCreate reads it back. In
	 * the banner, filePath receives the thumbnail entry.
	 */
	public static Fragment newInstance(int position, String url, String cachePrefix, String folderPath, String filePath, OnImageClickListener clickListener, ScaleType scaleType, int sampleAdd) {
		ImagePageFragment imageFragment = new ImagePageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("theurl", url);
		bundle.putString("cacheprefix", cachePrefix);
		bundle.putString("folderpath", folderPath);
		bundle.putString("filepath", filePath);
		// The scale type is stored by its toString name. onCreate only maps CENTER_INSIDE back, so any
		// other value leaves scaleType null.
		bundle.putString("scaletype", scaleType != null ? scaleType.toString() : null);
		bundle.putInt("sampleadd", sampleAdd);
		bundle.putInt("position", position);
		imageFragment.setArguments(bundle);
		imageFragment.clickListener = clickListener;
		imageFragment.position = position;
		return imageFragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (imageView != null && url != null) {
			imageView.get().setTag(url);
			// Below API 11 the sample size defaults to 2, otherwise 0; a sampleAdd of zero or more
			// overrides both, so the banner's default of -1 keeps the API default.
			int sampleSize = Build.VERSION.SDK_INT < 11 ? 2 : 0;
			sampleSize = sampleAdd >= 0 ? sampleAdd : sampleSize;
			// Images are requested at screen width by 240 dp.
			int height = UiHelper.dpToPx(getActivity(), 240);
			int width = UiHelper.getScreenWidth(getActivity());
			imageView.get().sampleSize = sampleSize;
			imageView.get().async = false;
			if (scaleType != null) {
				imageView.get().setScaleType(scaleType);
			}
			// Source order: folder (an explicit filePath wins over folder plus file name), then
			// cache prefix, then the url as a resource id; a non-positive id loads nothing.
			if (folderPath != null) {
				File file = filePath != null ? new File(filePath) : new File(folderPath, AppUtils.getFileName(url));
				imageView.get().setUrlFileWithSize(url, 0, file, width, height);
			} else if (cachePrefix != null) {
				imageView.get().setUrlWithSize(url, 0, cachePrefix, width, height);
			} else { 
				int resourceId = AppUtils.parseIntOrZero(url);
				if (resourceId > 0) {
					imageView.get().setResourceSource(resourceId, width, height);
				}
			}
			imageView.get().loading = false;
			imageView.get().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A listener takes over the tap entirely; without one the tap opens the local
					// copy if it exists, and resource-id pages, having no file, ignore it.
					if (clickListener != null) {
						clickListener.onImageClick(position, url);
						return;
					}
					String fileName = AppUtils.getFileName(url);
					File file;
					if (cachePrefix != null) {
						file = new File(getActivity().getCacheDir(), cachePrefix + fileName); 
					} else if (filePath != null) {
						file = new File(filePath);
					} else if (folderPath != null) {
						file = new File(folderPath, fileName);
					} else {
						return;
					}
					if (file.exists()) {
						AppUtils.viewPhoto(getActivity(), url, file);
					}
				}
			});
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The empty-string defaults apply only without arguments, which newInstance always sets.
		url = getArguments() != null ? getArguments().getString("theurl") : "";
		cachePrefix = getArguments() != null ? getArguments().getString("cacheprefix") : "";
		folderPath = getArguments() != null ? getArguments().getString("folderpath") : "";
		filePath = getArguments() != null ? getArguments().getString("filepath") : "";
		String scaleTypeStr = getArguments() != null ? getArguments().getString("scaletype") : "";
		if (scaleTypeStr != null && scaleTypeStr.length() > 0) {
			if (scaleTypeStr.equals(ScaleType.CENTER_INSIDE.toString())) {
				scaleType = ScaleType.CENTER_INSIDE;
			}
		}
		sampleAdd = getArguments() != null ? getArguments().getInt("sampleadd") : -1;
		position = getArguments() != null ? getArguments().getInt("position") : 0;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (imageView == null) {
			return;
		}
		imageView.get().loading = false;
		// Clearing the background callback lets the drawable drop its reference to the view.
		if (imageView.get().getBackground() != null) {
			imageView.get().getBackground().setCallback(null);
		}
		// A drawable that is not a BitmapDrawable, or no drawable, throws here and the exception
		// is ignored, so only bitmap drawables get recycled.
		try {
			((BitmapDrawable) imageView.get().getDrawable()).getBitmap().recycle();
		} catch (Exception e) {}
		try {
			imageView.get().setImageDrawable(null);
		} catch (Exception e) {} 
	} 
	int resumeCount = 0;
	@Override
	public void onResume() {
		// The first resume follows onActivityCreated, which already started loading; later ones
		// load the image only if it is missing.
		if (++resumeCount > 1) {
			imageView.get().loadIfMissing();
		}
		super.onResume();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutIds.imagePage, container, false);
		imageView = new WeakReference<MyImageView>((MyImageView) rootView.findViewById(ResIds.pageImage));
		return rootView;
	}
}
