package app.util.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

/**
 * The views of one list row (layout image_view_holder_row, which list_item_chat and
 * visitorRowLayout include), looked up once and kept as the row's tag. Several field names refer
 * to the same view: the callers use both vocabularies.
 */
public class NewsViewHolder {

    /** The row itself. */
    public View root, rowView;
    /** Holds the row content; hidden rows keep only the divider. */
    public View panel;
    /** First text line. */
    public TextView label1, title, titleText, titleView, valueView;
    /** Second text line. */
    public TextView label2, subtitle, subtitleText, subtitleView, bodyText;
    /** Third text line. */
    public TextView label3, descriptionView, detailText, detailTextView;
    /** Shown instead of the three lines by ResultViewHelper.showErrorMessage. */
    public TextView message;
    /** Right-hand value, e.g. points or the date of the last chat message. */
    public TextView header, subtitle2;
    /** Right-hand status text. */
    public TextView status, statusView;
    /** Small coloured label. */
    public TextView tagText, labelView;
    /** Unread counter. */
    public TextView badge;
    public CheckBox checkBox;
    /** Left bar: highlight is shown on demand, indicatorView is a plain coloured bar. */
    public View highlight, indicatorView;
    public View activeIndicator, unreadIndicator, arrow, divider;
    public MyImageView highlightImage;
    /** Thumbnail at the left, icon and large image at the right. */
    public MyImageView primaryImage, secondaryImage, tertiaryImage;

    public NewsViewHolder(View v) {
        root = rowView = v;
        panel = v.findViewById(R.id.row_panel);
        label1 = title = titleText = titleView = valueView = (TextView) v.findViewById(R.id.title_text);
        label2 = subtitle = subtitleText = subtitleView = bodyText = (TextView) v.findViewById(R.id.subtitle_text);
        label3 = descriptionView = detailText = detailTextView = (TextView) v.findViewById(R.id.item_description);
        message = (TextView) v.findViewById(R.id.message_text);
        header = subtitle2 = (TextView) v.findViewById(R.id.row_header);
        status = statusView = (TextView) v.findViewById(R.id.status_text);
        tagText = labelView = (TextView) v.findViewById(R.id.row_tag);
        badge = (TextView) v.findViewById(R.id.f0);
        checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        highlight = v.findViewById(R.id.row_highlight);
        indicatorView = v.findViewById(R.id.row_indicator);
        activeIndicator = v.findViewById(R.id.activeIndicator);
        unreadIndicator = v.findViewById(R.id.unreadIndicator);
        arrow = v.findViewById(R.id.row_arrow);
        divider = v.findViewById(R.id.row_divider);
        highlightImage = (MyImageView) v.findViewById(R.id.row_highlight_image);
        primaryImage = (MyImageView) v.findViewById(R.id.rowImage);
        secondaryImage = (MyImageView) v.findViewById(R.id.row_icon);
        tertiaryImage = (MyImageView) v.findViewById(R.id.Q4);
    }
}
