/*
 * Shows an indeterminate progress animation by drawing a drawable over the view. On API 14 and
 * above this is a MaterialProgressDrawable given the app colour and a 3 dp size value; on older
 * versions it is a CompatProgressDrawable. The animation is started while the view is visible and
 * stopped when it is hidden.
 */
package com.leaf.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.util.ColorRes;
import app.util.UiHelper;

public class MaterialProgressBar extends View {

    private boolean nativeProgress;
    private Drawable progressDrawable;

    public MaterialProgressBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MaterialProgressBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        nativeProgress = android.os.Build.VERSION.SDK_INT >= 14;
        progressDrawable = (nativeProgress) ? new MaterialProgressDrawable(getResources().getColor(ColorRes.colorId), UiHelper.dpToPx(context, 3)) : new CompatProgressDrawable(context, this);
        // Registering the view as callback, together with verifyDrawable, lets the drawable's
        // invalidations redraw this view.
        progressDrawable.setCallback(this);
        if (getVisibility() == VISIBLE) {
            if (nativeProgress) {
                ((MaterialProgressDrawable) this.progressDrawable).start();
            } else {
                ((CompatProgressDrawable) this.progressDrawable).start();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super so the indicator sits on top of any background.
        super.draw(canvas);
        progressDrawable.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable always fills the whole view.
        progressDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The drawable is assigned only after the super constructor returns, so this callback can
        // run while it is still null.
        if (progressDrawable != null) {
            if (visibility == VISIBLE) {
                if (nativeProgress) {
                    ((MaterialProgressDrawable) this.progressDrawable).start();
                } else {
                    ((CompatProgressDrawable) this.progressDrawable).start();
                }
            } else {
                if (nativeProgress) {
                    ((MaterialProgressDrawable) this.progressDrawable).stop();
                } else {
                    ((CompatProgressDrawable) this.progressDrawable).stop();
                }
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == progressDrawable || super.verifyDrawable(who);
    }
}
