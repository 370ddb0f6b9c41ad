/*
 * Plays an animated GIF from a file using android.graphics.Movie. The file may be downloaded
 * first, then it is decoded on a new thread that takes a static fair semaphore, so decodes across
 * all instances run one after another. That thread posts requestLayout so onMeasure can size the
 * view to the movie, shrinking it to fit the parent. onDraw picks the frame from the uptime
 * elapsed since startTime modulo the movie duration and, while unpaused, schedules another frame;
 * the loop keeps going only while the visibility flag set by the layout and visibility callbacks
 * is true.
 */
package com.leaf.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;
import app.util.NetworkHelper;
import app.util.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Semaphore;

public class GifMovieView extends View {
    /**
     * Static and fair, so all instances decode one at a time, in request order. The decoder thread
     * takes the permit before decoding and holds it until its decode ends.
     */
    private static final Semaphore decodeSemaphore = new Semaphore(1, true);
    private Context context;
    private final Object lock = new Object();
    /**
     * Null until a decode finishes, and null again after reset; onDraw and onMeasure treat null as
     * nothing to show.
     */
    private Movie movie;
    /**
     * Uptime in ms of movie position 0; a value of 0 makes the next updateMovieTime start the
     * clock.
     */
    private long startTime;
    /**
     * Current position in ms within one loop of the movie.
     */
    private int movieTime = 0;
    /**
     * Measured size including padding, which onLayout uses to centre the movie.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Factor of at most 1 set by onMeasure; drawFrame scales the canvas by it.
     */
    private float scale;
    private float offsetX, offsetY;
    /**
     * Created in init on the constructing thread, so posts from the decode thread run on that
     * thread.
     */
    private Handler handler;

    @SuppressWarnings("FieldCanBeLocal")
    private MyScrollView scrollParent;
    private volatile boolean paused = false;
    /**
     * Set by onLayout and the visibility callbacks; when false, invalidateView does nothing, which
     * stops the animation loop.
     */
    private boolean visible = true;
    public File file;
    public String fileName;
    /**
     * True while a decode thread is running; loadMovie combines it with the file path to skip
     * duplicate requests.
     */
    boolean loading = false;
    /**
     * When set, the view becomes clickable once a decode succeeds.
     */
    boolean clickableOnLoad = false;

    public GifMovieView(Context context) {
        this(context, null);
        this.context = context;
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs, defStyle);
    }

    private void loadMovie(final File file, final String networkFileName) {
        if (file == null) return;

        synchronized (lock) {
            // Proceeds when no file is set yet, the path differs, or no decode is running. A
            // repeat request for the same file during a decode only logs.
            if (this.file == null || !file.getAbsolutePath().equals(this.file.getAbsolutePath()) || !loading) {
                this.file = file;

                // Inside a scroll view, a screen y of 0 is taken as not laid out yet, so the load
                // is retried after layout. A laid-out view that is off screen drops its scroll
                // parent and loads nothing now.
                if (scrollParent != null) {
                    int[] location = new int[]{0, 0};
                    getLocationOnScreen(location);
                    if (location[1] == 0) {
                        UiHelper.whenViewLaidOut(context, this, view1 -> loadMovie(GifMovieView.this.file, fileName));
                        return;
                    } else if (!scrollParent.isChildVisible(this)) {
                        scrollParent = null;
                        return;
                    }
                    // Cleared after the first check so later loads skip the visibility test.
                    scrollParent = null;
                }

                loading = true;
                new Thread(() -> {
                    try {
                        decodeSemaphore.acquire();
                    } catch (InterruptedException e) {
                        AppUtils.logDebug("semaphore interrupted");
                    }

                    try {
                        try (FileInputStream in = new FileInputStream(GifMovieView.this.file)) {
                            movie = Movie.decodeStream(in);
                        }
                        // Posted through the handler because layout is requested on the UI thread;
                        // the new movie changes the measured size.
                        handler.post(GifMovieView.this::requestLayout);
                        if (clickableOnLoad) handler.post(() -> setClickable(true));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The permit is released whether or not the decode succeeded, letting the next
                    // queued view decode.
                    decodeSemaphore.release();
                    loading = false;
                }).start();
            } else {
                AppUtils.logDebug("return");
            }
        }
    }

    private void drawFrame(Canvas canvas) {
        movie.setTime(movieTime);
        // Drawing into a saved layer with a scaled canvas keeps the scale from leaking into later
        // drawing. The offsets are divided by scale because they are in view pixels, while the
        // movie is drawn in scaled units.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.scale(scale, scale);
        movie.draw(canvas, getPaddingLeft() + (offsetX / scale), getPaddingTop() + (offsetY / scale));
        canvas.restore();
    }

    @SuppressLint("NewApi")
    private void invalidateView() {
        // On API 16 and above, the redraw is scheduled for the next animation frame.
        if (visible) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyle) {
        handler = new Handler();
        if (Build.VERSION.SDK_INT >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void updateMovieTime() {
        long time = SystemClock.uptimeMillis();

        // A startTime of 0 starts the clock at the first drawn frame.
        if (startTime == 0) startTime = time;

        int duration = movie.duration();

        // A zero duration is replaced by 1000 ms so the modulo below never divides by zero.
        if (duration == 0) duration = 1000;

        // Example: startTime 10000, now 12500 and duration 1000 give movieTime 500, so playback
        // loops.
        movieTime = (int) ((time - startTime) % duration);
    }

    public void resume() {
        // Reloads the known file only when no movie is held, as after reset, and unpauses first.
        if (file != null && getMovie() == null) {
            setPaused(false);
            loadMovie(file, fileName);
        }
    }

    @SuppressWarnings("unused")
    public Movie getMovie() {
        return movie;
    }

    @SuppressWarnings("unused")
    public boolean isPaused() {
        return paused;
    }

    public void reset() {
        // Clears the movie and its clock. setMovie(null) requests layout, so the view shrinks to
        // its suggested minimum size; resume can reload the same file later.
        loading = false;
        startTime = 0;
        movieTime = 0;
        setMovie(null);
    }

    public void loadFile(final Context context, final File file, final String networkFileName) {
        this.fileName = networkFileName;
        // A file that is missing on disk and has a non-empty network name is downloaded into that
        // file first and loaded from the completion callback. Otherwise loading starts directly,
        // and loadMovie ignores a null file.
        if (file != null && !file.exists() && fileName != null && fileName.length() > 0) {
            Runnable onComplete = () -> loadMovie(file, fileName);
            NetworkHelper.downloadInBackground(context, fileName, file, null, onComplete, null);
        } else {
            loadMovie(file, fileName);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // Unpaused drawing advances the clock and requests the next frame, which forms the
            // animation loop. Paused drawing shows the held frame and requests nothing more.
            if (!paused) {
                updateMovieTime();
                drawFrame(canvas);
                invalidateView();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Centres the scaled movie; when the view gets exactly its measured size, both offsets are
        // 0.
        offsetX = (getWidth() - scaledWidth) / 2f;
        offsetY = (getHeight() - scaledHeight) / 2f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();
        int widthSize;
        int heightSize;

        if (movie != null) {
            int movieWidth = movie.width() + pleft + pright;
            int movieHeight = movie.height() + ptop + pbottom;

            float widthRatio = 1;
            float heightRatio = 1;

            // UNSPECIFIED means no limit, so the ratio stays 1 and that side does not shrink.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maxWidth) widthRatio = (float) movieWidth / (float) maxWidth;
            }

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maxHeight) heightRatio = (float) movieHeight / (float) maxHeight;
            }

            // shrink to fit the more constrained dimension
            scale = 1 / Math.max(widthRatio, heightRatio);

            // Example: a 400x300 movie with no padding and limits of 200x600 gives widthRatio 2,
            // heightRatio 1, scale 0.5 and a 200x150 view. The scale never exceeds 1, so small
            // movies are not enlarged.
            widthSize = (int) (movieWidth * scale);
            scaledWidth = widthSize;
            heightSize = (int) (movieHeight * scale);
            scaledHeight = heightSize;
        } else {
            widthSize = getSuggestedMinimumWidth();
            heightSize = getSuggestedMinimumHeight();
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // The three visibility callbacks and onLayout all overwrite the same flag, so the latest
        // event decides whether frames keep being scheduled; invalidateView restarts the loop if
        // the view became visible.
        visible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        invalidateView();
    }

    public void setClickableOnLoad(boolean clickable) {
        this.clickableOnLoad = clickable;
    }

    @SuppressWarnings("unused")
    public void setMovie(Movie movie) {
        this.movie = movie;
        requestLayout();
    }

    @SuppressWarnings("unused")
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Unpausing moves startTime back by the held position so playback continues from it. For
        // example, pausing at 300 ms and resuming at uptime 10000 gives a startTime of 9700.
        if (!paused) startTime = SystemClock.uptimeMillis() - movieTime;
        invalidate();
    }
}
