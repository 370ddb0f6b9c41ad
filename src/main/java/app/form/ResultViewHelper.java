/*
 * Drives the visibility and content of one list row through the views held in a NewsViewHolder,
 * with most setters returning this so calls can be chained. Construction disables clicks on the
 * root, shows the panel and hides the status. Later calls switch between a three-label layout and
 * a single message, and show or hide images, header, subtitle, status and a highlight strip. The
 * highlight strip's tag records whether red was applied, which is how clearRedHighlight knows to
 * restore the normal colour.
 */
package app.form;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;

import app.util.ColorRes;
import app.util.holder.NewsViewHolder;
import com.leaf.common.view.MyImageView;

/**
 * 列表的视图工具类，提供更改视图各种信息的方法
 */
public class ResultViewHelper {

    public NewsViewHolder views;
    protected Context context;
    protected View root;

    /**
     * Leaves context, root and views null, and the other methods read them, so they must be
     * assigned before use.
     */
    public ResultViewHelper() {
    }

    public ResultViewHelper(Context ctx, View rootView, NewsViewHolder v) {
        context = ctx;
        views = v;
        root = rootView;
        // Rows start non-clickable. setRowClickListener also makes the row clickable again,
        // because View.setOnClickListener sets clickable.
        root.setClickable(false);
        initLayout();
    }

    public MyImageView showPrimaryImage() {
        views.primaryImage.setVisibility(View.VISIBLE);
        return views.primaryImage;
    }

    public MyImageView showSecondaryImage() {
        views.secondaryImage.setVisibility(View.VISIBLE);
        return views.secondaryImage;
    }

    public MyImageView showTertiaryImage() {
        views.tertiaryImage.setVisibility(View.VISIBLE);
        return views.tertiaryImage;
    }

    public void hidePrimaryImage() {
        views.primaryImage.setVisibility(View.GONE);
    }

    public void hideTertiaryImage() {
        views.tertiaryImage.setVisibility(View.GONE);
    }

    protected void initLayout() {
        views.panel.setVisibility(View.VISIBLE);
        views.status.setVisibility(View.GONE);
    }

    public ResultViewHelper setPanelVisible(boolean visible) {
        views.panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ResultViewHelper setHeader(String header) {
        views.header.setVisibility(View.VISIBLE);
        views.header.setText(header);
        return this;
    }

    public ResultViewHelper setMessageRes(int messageId) {
        return showErrorMessage(context.getString(messageId));
    }

    /**
     * Shows the message in place of the three labels, and setLabels does the reverse, so the later
     * of the two calls decides which set is visible.
     */
    public ResultViewHelper showErrorMessage(String message) {
        views.label1.setVisibility(View.GONE);
        views.label2.setVisibility(View.GONE);
        views.label3.setVisibility(View.GONE);
        views.message.setVisibility(View.VISIBLE);
        views.message.setText(message);
        return this;
    }

    public void setRowClickable(boolean clickable) {
        root.setClickable(clickable);
    }

    public void setRowClickListener(View.OnClickListener listener) {
        root.setOnClickListener(listener);
    }

    public ResultViewHelper setSubtitleRes(int subtitle) {
        return setSubtitle(context.getString(subtitle));
    }

    public ResultViewHelper setSubtitle(String subtitle) {
        if (null == subtitle || subtitle.length() == 0) {
            views.subtitle.setVisibility(View.GONE);
        } else {
            views.subtitle.setVisibility(View.VISIBLE);
            views.subtitle.setText(subtitle);
        }
        return this;
    }

    public void setTag(Object tag) {
        root.setTag(tag);
    }

    /**
     * A null label1 leaves label1's visibility and text untouched, while a null label2 or label3
     * hides that label. For example, after showErrorMessage, setLabels(null, "b", null) shows only
     * label2, because label1 stays GONE.
     */
    public ResultViewHelper setLabels(String label1, String label2, String label3) {
        views.message.setVisibility(View.GONE);

        if (null != label1) {
            views.label1.setVisibility(View.VISIBLE);
            views.label1.setText(label1);
        }

        if (null != label2) {
            views.label2.setText(label2);
            views.label2.setVisibility(View.VISIBLE);
        } else {
            views.label2.setVisibility(View.GONE);
        }

        if (null != label3) {
            views.label3.setVisibility(View.VISIBLE);
            views.label3.setText(label3);
        } else {
            views.label3.setVisibility(View.GONE);
        }

        return this;
    }

    /**
     * Zeroes only the bottom padding of label1 and label2 and keeps their other sides; label3 is
     * not changed.
     */
    public ResultViewHelper removeBottomPadding() {
        views.label1.setPadding(
                views.label1.getPaddingLeft(),
                views.label1.getPaddingTop(),
                views.label1.getPaddingRight(),
                0);
        views.label2.setPadding(
                views.label2.getPaddingLeft(),
                views.label2.getPaddingTop(),
                views.label2.getPaddingRight(),
                0);
        return this;
    }

    public ResultViewHelper setStatusRes(int statusId) {
        return setStatus(context.getString(statusId));
    }

    public ResultViewHelper setStatus(String status) {
        views.status.setVisibility(View.VISIBLE);
        views.status.setText(status);
        return this;
    }

    /**
     * reset true shows the strip and, only when a red tag is present, switches the colour filter
     * to ColorRes.colorId and clears the tag. reset false just hides the strip without touching
     * its colour or tag.
     */
    public ResultViewHelper clearRedHighlight(boolean reset) {
        views.highlight.setVisibility(reset ? View.VISIBLE : View.GONE);

        if (reset) {
            if (null != views.highlight.getTag()) {
                views.highlight.setTag(null);
                try {
                    views.highlight.getBackground().setColorFilter(
                            context.getResources().getColor(ColorRes.colorId),
                            PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    // If the background cannot take a filter, for example because getBackground
                    // returned null and threw, the colour is set directly as a plain background
                    // instead.
                    views.highlight.setBackgroundColor(
                            context.getResources().getColor(ColorRes.colorId));
                }
            }
        }
        return this;
    }

    /**
     * flash true shows the strip tinted opaque red (0xFFFF0000 in ARGB) and tags it so
     * clearRedHighlight(true) can undo it. flash false only hides the strip.
     */
    public ResultViewHelper setRedHighlight(boolean flash) {
        views.highlight.setVisibility(flash ? View.VISIBLE : View.GONE);

        if (flash) {
            try {
                views.highlight.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
            } catch (Exception e) {
                views.highlight.setBackgroundColor(0xFFFF0000);
            }
            views.highlight.setTag("red");
        }
        return this;
    }

    public View getRootView() {
        return root;
    }
    
}
