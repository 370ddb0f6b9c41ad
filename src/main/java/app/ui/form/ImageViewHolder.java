package app.ui.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.form.ResultViewHelper;
import app.util.holder.NewsViewHolder;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

/**
 * One list row: a thumbnail at the left, up to three text lines, a status or value at the right,
 * and optional icon, image, badge, checkbox and arrow. The images stay hidden until their getter
 * is called. The callers name the same setting in several ways; each name is kept here and leads
 * to the one view it sets.
 */
public class ImageViewHolder extends ResultViewHelper {

    /** The same holder as {@link #views}. */
    public NewsViewHolder holder, viewHolder;

    /**
     * Inflates a new row with parent's layout parameters. The row is not attached: the caller
     * adds getView() to a container.
     */
    public ImageViewHolder(Context context, ViewGroup parent) {
        this(context, new NewsViewHolder(
                LayoutInflater.from(context).inflate(R.layout.image_view_holder_row, parent, false)));
    }

    private ImageViewHolder(Context context, NewsViewHolder v) {
        this(context, v.root, v);
    }

    /** Wraps a row that was inflated before, e.g. a recycled list row and its tag. */
    public ImageViewHolder(Context context, View rowView, NewsViewHolder v) {
        super(context, rowView, v);
        holder = v;
        viewHolder = v;
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static void setText(android.widget.TextView view, String text) {
        if (text == null || text.length() == 0) {
            view.setText("");
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    // ---- views

    public View getView() {
        return root;
    }

    public View getItemView() {
        return root;
    }

    /** The thumbnail at the left; shows it. */
    public MyImageView getThumbView() {
        views.primaryImage.setVisibility(View.VISIBLE);
        return views.primaryImage;
    }

    public MyImageView getPhotoView() {
        return getThumbView();
    }

    public MyImageView getImageView() {
        return getThumbView();
    }

    public MyImageView getAvatarView() {
        return getThumbView();
    }

    /** The small icon at the right; shows it. */
    public MyImageView getIconView() {
        views.secondaryImage.setVisibility(View.VISIBLE);
        return views.secondaryImage;
    }

    /** The large image at the right; shows it. */
    public MyImageView getFullView() {
        views.tertiaryImage.setVisibility(View.VISIBLE);
        return views.tertiaryImage;
    }

    public MyImageView getBadgeView() {
        return getFullView();
    }

    public void showIcon() {
        showSecondaryImage();
    }

    public void showImage() {
        showPrimaryImage();
    }

    public void setShowThumb(boolean show) {
        show(views.primaryImage, show);
    }

    public void setShowPhoto(boolean show) {
        setShowThumb(show);
    }

    public void setThumbMode(boolean thumb) {
        setShowThumb(thumb);
    }

    public void setFullViewEnabled(boolean enabled) {
        show(views.tertiaryImage, enabled);
    }

    /** Shows the thumbnail with a drawable. */
    public void setIcon(int drawableRes) {
        getThumbView().setupResourcePhoto(drawableRes);
    }

    /** Loads the thumbnail from a URL; an empty URL leaves it as it is. */
    public void setPhotoUrl(String url) {
        if (url != null && url.length() > 0) {
            getThumbView().setUrlWhenMeasured(url, 0, "row-");
        }
    }

    /** A row made of a title and the large image, e.g. an action tile. */
    public void setupFullView(int titleRes) {
        setTitleRes(titleRes);
        showTertiaryImage();
    }

    // ---- texts

    public ResultViewHelper setTitle(String title) {
        views.label1.setVisibility(View.VISIBLE);
        views.label1.setText(title);
        return this;
    }

    public ResultViewHelper setTitleRes(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public ResultViewHelper setTitleResource(int titleRes) {
        return setTitleRes(titleRes);
    }

    public ResultViewHelper setName(String name) {
        return setTitle(name);
    }

    public void setTitleVisible(boolean visible) {
        show(views.label1, visible);
    }

    public ResultViewHelper setTexts(String title, String subtitle, String detail) {
        return setLabels(title, subtitle, detail);
    }

    public ResultViewHelper setTitleAndSubtitle(String title, String subtitle, String detail) {
        return setLabels(title, subtitle, detail);
    }

    public ResultViewHelper setTitleAndDetail(String title, String subtitle, String detail) {
        return setLabels(title, subtitle, detail);
    }

    public ResultViewHelper setDetails(String title, String subtitle, String detail) {
        return setLabels(title, subtitle, detail);
    }

    /** Sets the third text line. */
    public void setDescription(int textRes) {
        setText(views.label3, context.getString(textRes));
    }

    /** The small label, e.g. "Owner". */
    public void setLabel(String label) {
        setText(views.tagText, label);
    }

    public void setLabel(int labelRes) {
        setLabel(context.getString(labelRes));
    }

    public ResultViewHelper setStatusText(String status) {
        return setStatus(status);
    }

    public ResultViewHelper setStatusText(int statusRes) {
        return setStatusRes(statusRes);
    }

    /** The value at the right; empty hides it. */
    public void setDateText(String date) {
        setText(views.header, date);
    }

    /** Marks the row as the header of a list: no divider and no click feedback. */
    public void setHeader(boolean header) {
        show(views.divider, !header);
        setRowClickable(!header);
    }

    public void setBadgeText(String text) {
        views.badge.setText(text == null ? "" : text);
        if (text == null) {
            views.badge.setVisibility(View.GONE);
        } else if (text.length() > 0) {
            views.badge.setVisibility(View.VISIBLE);
        }
    }

    public void setBadgeVisible(boolean visible) {
        show(views.badge, visible);
    }

    /** Hides all texts, so the row can be filled again. */
    public void reset() {
        views.label1.setText("");
        views.header.setVisibility(View.GONE);
        views.label2.setVisibility(View.GONE);
        views.label3.setVisibility(View.GONE);
        views.message.setVisibility(View.GONE);
        views.status.setVisibility(View.GONE);
        views.tagText.setVisibility(View.GONE);
        views.badge.setVisibility(View.GONE);
    }

    // ---- markers

    public void setShowArrow(boolean show) {
        show(views.arrow, show);
    }

    public void setShowChevron(boolean show) {
        setShowArrow(show);
    }

    public void setArrowVisible(boolean visible) {
        setShowArrow(visible);
    }

    public void showNavigationArrow() {
        setShowArrow(true);
    }

    public void setShowDivider(boolean show) {
        show(views.divider, show);
    }

    public void setDividerVisible(boolean visible) {
        setShowDivider(visible);
    }

    public void setCheckable(boolean checkable) {
        show(views.checkBox, checkable);
    }

    public void setHighlight(boolean highlight) {
        show(views.highlight, highlight);
    }

    public void setUnread(boolean unread) {
        show(views.unreadIndicator, unread);
    }

    public void setActive(boolean active) {
        show(views.activeIndicator, active);
    }

    /** Less vertical space: the row no longer keeps its minimum height. */
    public void setCompact(boolean compact) {
        views.panel.setMinimumHeight(compact ? 0
                : Math.round(56 * context.getResources().getDisplayMetrics().density));
    }

    // ---- clicks

    public void setOnClickListener(View.OnClickListener listener) {
        setRowClickListener(listener);
    }

    public void setClickListener(View.OnClickListener listener) {
        setRowClickListener(listener);
    }

    public void setOnRowClickListener(View.OnClickListener listener) {
        setRowClickListener(listener);
    }

    public void setItemClickListener(View.OnClickListener listener) {
        setRowClickListener(listener);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        setRowClickListener(listener);
    }

    public void setClickable(boolean clickable) {
        setRowClickable(clickable);
    }

    public void setSelectable(boolean selectable) {
        setRowClickable(selectable);
    }

    // ---- row tag: the click listeners read the id back from the clicked row

    public void setItemTag(Object tag) {
        setTag(tag);
    }

    public void setItemId(int id) {
        setTag(id);
    }

    public void setUserId(int userId) {
        setTag(userId);
    }

    public void setDoorId(int doorId) {
        setTag(doorId);
    }

    public void setEventId(int eventId) {
        setTag(eventId);
    }
}
