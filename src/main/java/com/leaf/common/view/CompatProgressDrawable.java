package com.leaf.common.view;

import android.content.Context;
import android.view.View;

import app.util.ColorRes;
import app.util.UiHelper;

/**
 * The spinner MaterialProgressBar uses below API 14: the same turning arc, in the app colour with
 * a 3dp stroke. The host view draws it and receives its invalidations as its callback.
 */
public class CompatProgressDrawable extends MaterialProgressDrawable {

    public CompatProgressDrawable(Context context, View host) {
        super(context.getResources().getColor(ColorRes.colorId), UiHelper.dpToPx(context, 3));
        setCallback(host);
    }
}
