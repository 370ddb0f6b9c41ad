/*
 * Shows equipment items as list rows with a large photo that the base adapter loads asynchronously
 * and that is cached by list position. getView shows a cached bitmap if there is one; otherwise it
 * hides the image and asks the loader, with the tag "bigphoto", for the item's image URL or a
 * placeholder drawable. onBitmapLoaded stores the result under that position and then refreshes
 * the list, so getView runs again and finds the entry. setHighlightedId narrows the list to one
 * group. The context must be an Activity, because both the callback and getView cast it to one.
 */
package app.chat.adapter;

import app.model.EquipmentItem;
import app.util.AppUtils;
import app.util.UiHelper;
import com.leaf.common.adapter.AsyncBitmapAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.ViewResIds;

import java.util.LinkedHashMap;
import java.util.List;

public class FacilityPhotoAdapter extends AsyncBitmapAdapter<EquipmentItem> {
    /**
     * A value of zero or below means no filter; a positive value is compared with each item's
     * idGroup.
     */
    public int highlightedId = 0;
    /**
     * Keyed by adapter position rather than by item, so an entry belongs to whatever item sits at
     * that position when getView next runs.
     */
    public LinkedHashMap<Integer, Bitmap> photoCache = new LinkedHashMap();

    public FacilityPhotoAdapter(Context context, int textViewResourceId, List<EquipmentItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public void onBitmapLoaded(String type, int position, Bitmap b) {
        if (type.equals("bigphoto")) {
            // The field is public and can be set to null from outside, so the map is recreated on
            // demand instead of being assumed to exist.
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

    public void setHighlightedId(int idGroup) {
        highlightedId = idGroup;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EquipmentItem gw = getItem(position);
        // if highlightedId is set then items of other groups get an empty row
        if (highlightedId > 0 && highlightedId != gw.idGroup) {
            return LayoutInflater.from(getContext()).inflate(ViewResIds.list_item_empty, parent, false);
        }
        View v;
        BigPhotoViewHolder holder;
        // A recycled view is reused only if it carries a holder tag; any other view is inflated
        // anew and tagged.
        if (convertView != null && convertView.getTag() != null) {
            holder = (BigPhotoViewHolder) convertView.getTag();
            v = convertView;
        } else {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(ViewResIds.list_item_big_photo, parent, false);
            holder = new BigPhotoViewHolder(v);
            v.setTag(holder);
        }
        Activity a = (Activity) getContext();
        // The photo box is fixed at 210 dp high and the screen width is used as the target width
        // for loading.
        int bigPhotoHeight = UiHelper.dpToPx(a, 210);
        int screenWidth = UiHelper.getScreenWidth(a);

        holder.titleText.setText(gw.eqpName);
        // While a group is highlighted, every visible row shares that group, so the group label is
        // hidden.
        if (highlightedId > 0) {
            holder.dateText.setVisibility(View.GONE);
        } else {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(gw.groupName);
        }
        // The white badge icon, 20 dp square, marks items that charge a deposit or a fee.
        if (gw.deposit > 0 || gw.fee > 0) {
            holder.topLayout.setVisibility(View.VISIBLE);
            holder.iconView2.setVisibility(View.VISIBLE);
            int smallerHeight = UiHelper.dpToPx(a, 20);
            holder.iconView2.colorFilterColor = Color.WHITE;
            holder.iconView2.setResourceSource(DrawableResIds.badge_icon, smallerHeight, smallerHeight);
        } else {
            holder.topLayout.setVisibility(View.GONE);
        }
        final MyImageView bigPicView = holder.bigPhotoView;
        // The height is set before any bitmap arrives, so the row keeps its final size while the
        // image is still invisible.
        bigPicView.getLayoutParams().height = bigPhotoHeight;

        // quality hint passed to the bitmap loader
        int quality = 0;
        if (!AppUtils.isHoneycombOrLater()) {
            quality = 2;
        }
        // Cache hit: the bitmap is applied through post, which queues it on the view's message
        // queue, and only then is the view made visible.
        if (photoCache != null && photoCache.containsKey(position)) {
            bigPicView.post(new Runnable() {
                @Override
                public void run() {
                    bigPicView.setImageBitmap(photoCache.get(position));
                    bigPicView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            boolean hasMedia = false;
            // imageUrl must not be null; an empty string means the item has no photo.
            if (gw.imageUrl.length() > 0) {
                hasMedia = true;
            }
            if (!hasMedia) {
                // The placeholder is loaded under the same tag and position, so it is cached and
                // shown just like a real photo once onBitmapLoaded fires.
                bigPicView.setVisibility(View.INVISIBLE);
                loadResource("bigphoto", position, DrawableResIds.photo_placeholder, screenWidth, bigPhotoHeight, quality);
            } else {
                bigPicView.setVisibility(View.INVISIBLE);
                String filesSubDir = "fac-";
                loadUri("bigphoto", position, gw.imageUrl, filesSubDir, screenWidth, bigPhotoHeight, DrawableResIds.photo_placeholder, quality);
            }
        }
        return v;
    }
}
