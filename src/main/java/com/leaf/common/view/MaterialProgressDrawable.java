/*
 * Draws a 270-degree arc with round caps, centred in its bounds, and turns it while it is started.
 * start() schedules run() through the callback about every 16 ms. Each run moves the start angle
 * forward 12 degrees and invalidates, so draw() repaints at the new angle, then reschedules itself
 * only while running is true. stop() clears that flag and removes any pending frame, so the angle
 * is kept and the next start() continues from it.
 */
package com.leaf.common.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An indeterminate spinner: a three-quarter arc in the given colour and stroke width that turns
 * while started. Its callback (the view drawing it) must be set before start().
 */
public class MaterialProgressDrawable extends Drawable implements Animatable, Runnable {

    private static final long FRAME_MS = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final float strokeWidth;
    private float rotation;
    private boolean running;

    public MaterialProgressDrawable(int color, int strokeWidthPx) {
        strokeWidth = strokeWidthPx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidthPx);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side less a whole stroke width, which keeps the stroke
        // inside the bounds: 48x40 bounds with a 6 px stroke give 20 - 6 = 14. Bounds whose
        // shorter side is at most two strokes draw nothing.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - strokeWidth;
        if (radius <= 0) {
            return;
        }
        arc.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        canvas.drawArc(arc, rotation, 270, false, paint);
    }

    @Override
    public void run() {
        rotation = (rotation + 12) % 360;
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void start() {
        // Without this guard a second start() would queue a second chain of frames, and the arc
        // would turn twice as fast.
        if (!running) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
