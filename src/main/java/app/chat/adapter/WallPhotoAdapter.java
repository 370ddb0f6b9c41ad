/*
 * Supplies the cells of a wall post's photo grid. Each cell's bitmap is loaded by the base adapter
 * under the tag "wallphoto", stored by position in photoCache, and the grid is then refreshed so
 * getView can show it. Until its bitmap is cached, a cell stays invisible and triggers a load;
 * once it is cached, the cell also gets a tap handler. The constructor builds, for every URL, a
 * File in the cache directory, and the gallery receives the URL list, that File list and the
 * tapped position. A positive extraCount adds a "+N" label over the cell.
 */
package app.chat.adapter;

import app.util.AppUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Adapter for the photo grid of a wall post. Bitmaps are cached by position. Tapping a loaded
 * photo opens a gallery over all urls.
 */
public class WallPhotoAdapter extends AsyncImageAdapter<WallPhotoItem> {
    /**
     * urls and files are parallel lists: files.get(i) is the cache file built for urls.get(i).
     */
    public ArrayList<String> urls;
    public ArrayList<File> files;
    /**
     * 230 dp, used as both the width and the height requested from the loader.
     */
    public int photoSize;
    public LinkedHashMap <Integer, Bitmap> photoCache = new LinkedHashMap<Integer, Bitmap>();

    /**
     * Kept as the row view's tag so that recycled cells skip the findViewById lookups.
     */
    public class WallPhotoViewHolder {
        public MyImageView photoView;
        public TextView countView;
    }
    /**
     * urls must be non-null, because its size is read while files are built.
     */
    public WallPhotoAdapter(Context context, int textViewResourceId, List<WallPhotoItem> objects, ArrayList<String> urls) {
        super(context, textViewResourceId, objects);
        this.photoSize = UiHelper.dpToPx(context, 230);
        this.urls = urls;
        this.files = new ArrayList<File>();
        // Each name is "wall-" plus AppUtils.getFileName of the URL, the same prefix that getView
        // passes to loadUri.
        for (int i = 0; i < urls.size(); i++) {
            String fileFriendlyName = AppUtils.getFileName(urls.get(i));
            this.files.add(new File(getContext().getCacheDir(), "wall-" + fileFriendlyName));
        }
    }

    @Override
    public void onBitmapLoaded(String type, int position, Bitmap b) {
        if (type.equals("wallphoto")) {
            if (photoCache == null) {
                photoCache = new LinkedHashMap<Integer, Bitmap>();
            }
            photoCache.put(position, b);
        } else {
            AppUtils.logDebug("onBitmapLoaded type " + type);
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WallPhotoItem wi = getItem(position);
        View v;
        final WallPhotoViewHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (WallPhotoViewHolder) convertView.getTag();
            v = convertView;
        } else {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(ViewResIds.grid_item_wall_photo, parent, false);
            holder = new WallPhotoViewHolder();
            holder.photoView = (MyImageView) v.findViewById(ViewIds.photo_view);
            holder.countView = (TextView) v.findViewById(ViewIds.count_text);
            v.setTag(holder);
        }

        if (photoCache != null && photoCache.containsKey(position)) {
            // photoView's own tag holds the URL last shown, so repeated refreshes with the same
            // URL skip setImageBitmap. For example, the first refresh after a load finds a null
            // tag and sets the bitmap, and later refreshes leave it alone.
            if (holder.photoView.getTag() == null || !holder.photoView.getTag().toString().equals(wi.getPhotoUrl())) {
                holder.photoView.setTag(wi.getPhotoUrl());
                holder.photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.photoView.setImageBitmap(photoCache.get(position));
                    }
                });
            }
            // The tap handler is attached only in this branch, when the cell's bitmap is already
            // cached.
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean fileIsReady = false;
                    // With more than one URL the gallery opens at once; with a single URL it opens
                    // only when that URL's cache file exists.
                    if (urls.size() > 1) {
                        fileIsReady = true;
                    }
                    else if (files.get(0).exists()) {
                        fileIsReady = true;
                    }
                    if (fileIsReady) {
                        // position is passed as the gallery's starting index into urls and files.
                        AppUtils.viewPhotoGallery(
                                getContext(),
                                urls,
                                files,
                                position,
                                true
                        );
                    }
                }
            });
        } else {
            // The cell stays invisible until onBitmapLoaded caches the bitmap and the refresh
            // sends getView down the other branch.
            holder.photoView.setVisibility(View.INVISIBLE);
            String url = wi.getPhotoUrl();
            loadUri(
                    "wallphoto",
                    position,
                    url,
                    "wall-",
                    photoSize,
                    photoSize,
                    0,
                    0
            );
        }
        // For example, extraCount 3 shows "+3"; zero or less hides the label.
        if (wi.extraCount > 0) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText("+" + wi.extraCount);
        } else {
            holder.countView.setVisibility(View.GONE);
        }
        return v;
    }
}
