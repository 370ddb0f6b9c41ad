/*
 * Builds one form row with a title, an optional subtitle and a checkbox, inflating it once and
 * caching it in rowView. The public flags useAltLayout and checkboxClickable are read only during
 * that first inflate, so they must be set before inflate() or getCheckBox() is first called. The
 * supplied listener receives every checked change, whether it comes from the checkbox itself or
 * from a click on the row.
 */
package app.form;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LayoutIds;
import app.util.ResIds;

/**
 * 创建表单的工具类，提供创建复选框行的方法
 */
public class CheckBoxRow {

    private Activity activity;
    private ViewGroup parent;
    private RelativeLayout rowView;
    private String title, subtitle;
    private boolean checked, hideSecondary;
    private CompoundButton.OnCheckedChangeListener listener;

    /**
     * true selects the checkBoxRowAlt layout and false selects checkBoxRow; either way the same
     * child ids are looked up.
     */
    public boolean useAltLayout = true;
    public boolean checkboxClickable = false;

    public CheckBoxRow(final Activity activity, final ViewGroup parent, final String title, final String subtitle, final boolean checked,
                       final CompoundButton.OnCheckedChangeListener listener) {
        this.activity = activity;
        this.parent = parent;
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.listener = listener;
    }

    /**
     * Forces inflation if needed, so calling it early freezes the current flag values.
     */
    public CheckBox getCheckBox() {
        if (null == rowView) inflate();
        return (CheckBox) rowView.findViewById(ResIds.checkbox);
    }

    public RelativeLayout inflate() {
        if (null != rowView) return rowView;

        int resource;
        if (useAltLayout) {
            resource = LayoutIds.checkBoxRowAlt;
        } else {
            resource = LayoutIds.checkBoxRow;
        }
        rowView = (RelativeLayout) LayoutInflater.from(activity.getBaseContext()).inflate(resource, parent, false);

        TextView label1 = (TextView) rowView.findViewById(ResIds.title);
        label1.setText(title);

        // A null or empty subtitle sets the subtitle view to GONE, so it takes no space in the
        // row.
        if (null != subtitle && subtitle.length() > 0) {
            ((TextView) rowView.findViewById(ResIds.subtitle)).setText(subtitle);
            rowView.findViewById(ResIds.subtitle).setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(ResIds.subtitle).setVisibility(View.GONE);
        }

        final CheckBox checkBox = (CheckBox) rowView.findViewById(ResIds.checkbox);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
        // With the checkbox not clickable, touches reach the row, whose click calls toggle().
        // toggle flips the state through setChecked, so the listener still fires.
        if (checkboxClickable == false) {
            // 复选框本身不可点击时，点击整行来切换
            checkBox.setClickable(false);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
        } else {
            checkBox.setClickable(true);
        }

        if (hideSecondary) {
            // findViewById returns null when the inflated layout has no view with that id, and
            // this check skips the hiding in that case.
            if (rowView.findViewById(ResIds.divider) != null) {
                rowView.findViewById(ResIds.divider).setVisibility(View.GONE);
            }
        }

        return rowView;
    }

}
