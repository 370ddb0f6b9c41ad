/*
 * Builds one form row holding a button from the buttonRow layout, inflating it once and keeping
 * the result in view. A null or empty text hides the button instead of labelling it.
 */
package app.form;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.util.LayoutIds;
import app.util.ResIds;

/**
 * 创建表单的工具类，提供创建按钮行的方法
 */
public class ButtonRow {

    private ViewGroup view;
    private boolean hideLabel = false;
    private Activity activity;
    private ViewGroup parent;
    private String text;

    public ButtonRow(final Activity activity, final ViewGroup parent, final String text) {
        this.activity = activity;
        this.parent = parent;
        this.text = text;
    }

    public Button getButton() {
        if (null == view) inflate();
        return (Button) view.findViewById(ResIds.button);
    }

    /**
     * Text is read only on the first call. Later calls return the cached view as it is, and
     * getButton also goes through this method.
     */
    public ViewGroup inflate() {
        if (null != view) {
            return view;
        }

        int resource = LayoutIds.buttonRow;
        // parent supplies the layout parameters, but attachToRoot is false, so the caller must add
        // the returned row to a container itself.
        view = (ViewGroup) LayoutInflater.from(activity.getBaseContext()).inflate(resource, parent, false);

        if (null != text && text.length() > 0) {
            ((Button) view.findViewById(ResIds.button)).setText(text);
        } else {
            view.findViewById(ResIds.button).setVisibility(View.GONE);
        }

        if (hideLabel) {
            view.findViewById(ResIds.divider).setVisibility(View.GONE);
        }

        return view;
    }

}
