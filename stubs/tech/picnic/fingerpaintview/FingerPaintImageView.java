// Stand-in for a finger-painting ImageView library (not served by any registry; b() named as
// called). In edit mode, finger strokes are drawn onto a copy of the image, so getDrawable() holds
// the image with the drawing; b() clears the drawing back to the image last set.
package tech.picnic.fingerpaintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FingerPaintImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean inEditMode;
    private Bitmap original;
    private Bitmap drawing;
    private Canvas canvas;
    private float lastX, lastY;

    public FingerPaintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10f * context.getResources().getDisplayMetrics().density);
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap;
        showCopy();
    }

    /** Clears the drawing. */
    public void b() {
        if (original != null) showCopy();
    }

    private void showCopy() {
        if (original == null) {
            drawing = null;
            canvas = null;
            super.setImageBitmap(null);
            return;
        }
        drawing = original.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(drawing);
        super.setImageBitmap(drawing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inEditMode || canvas == null) return super.onTouchEvent(event);
        // View coordinates to bitmap coordinates: undo the padding and the image matrix.
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix inverse = new Matrix();
        if (getImageMatrix().invert(inverse)) inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                canvas.drawPoint(point[0], point[1], paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                canvas.drawLine(lastX, lastY, point[0], point[1], paint);
                break;
            default:
                return true;
        }
        lastX = point[0];
        lastY = point[1];
        invalidate();
        return true;
    }
}
