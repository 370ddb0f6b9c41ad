/*
 * Turns an existing LinearLayout into a titled panel whose header opens and closes a hidden body,
 * animating its height and rotating an arrow. create binds the panel to the layout, sets the title
 * and calls reset, which leaves both body views hidden. The body is either a web view filled with
 * HTML by showDetails or a content layout filled by setContent. The web view's enabled flag
 * decides which of the two the header click toggles. The click handler is installed only by
 * showDetails (setContent calls it too), and showError removes it and shows an error text instead.
 */
package app.form;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;

import com.leaf.common.view.MyImageView;
import com.leaf.common.view.WrapHeightWebView;

public class CollapsiblePanel {
    /**
     * The layout passed to create. Every lookup by id goes through it, so it must contain the
     * header, arrow, title, error, web view, content and actions views.
     */
    public LinearLayout root;

    /**
     * Current arrow angle in degrees. Each toggle animates from this value to 180 less, e.g. 0 to
     * -180, then -180 to -360.
     */
    private float rotation;

    /**
     * Whether the body is open. Flipped on each header click and cleared by reset.
     */
    private boolean expanded = false;

    /**
     * Shrinks v from its current measured height to zero. On the final frame it sets v to GONE
     * instead, so the view stops taking layout space.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // The height falls linearly, e.g. a 300 px view at interpolatedTime 0.25 gets
                    // 300 - 75 = 225.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));

        // With the speed of 1 dp per ms, a 300 px view at density 2 animates for 150 ms, and a
        // zero height gives zero duration.
        v.startAnimation(a);
    }

    /**
     * Measures v at the parent's current width with unbounded height to learn its natural height,
     * then grows it from 1 px to that height.
     */
    public static void expand(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int targetHeight = v.getMeasuredHeight();

        // The view becomes visible at 1 px rather than at its wrap-content size, so it does not
        // show at full height before the first frame.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Before the end the height grows linearly, e.g. a target of 400 at 0.5 gives 200.
                // The last frame restores WRAP_CONTENT, so later content changes can resize the
                // view.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * parent is cast to LinearLayout, so any other ViewGroup fails with ClassCastException.
     */
    public static CollapsiblePanel create(final Activity activity, ViewGroup parent,
                                      String title) {
        CollapsiblePanel panel = new CollapsiblePanel();
        panel.root = (LinearLayout) parent;
        panel.setTitle(title);
        panel.reset();
        return panel;
    }

    /**
     * Returns the panel to its collapsed state: both bodies hidden, arrow animation cleared and
     * angle zeroed, so the next click expands.
     */
    private void reset() {
        expanded = false;
        root.findViewById(R.id.details_web_view).setVisibility(View.GONE);
        root.findViewById(R.id.content_layout).setVisibility(View.GONE);
        root.findViewById(R.id.expand_arrow).clearAnimation();
        rotation = 0f;
    }

    /**
     * Calls showDetails with empty HTML only to install the click handler and show the arrow. It
     * then disables the web view so clicks toggle the content layout instead. Views are appended
     * to earlier content until clearContent removes them.
     */
    public void setContent(View contentView) {
        showDetails("");
        root.findViewById(R.id.details_web_view).setVisibility(View.GONE);
        root.findViewById(R.id.details_web_view).setEnabled(false);
        ((LinearLayout)root.findViewById(R.id.content_layout)).addView(contentView);
    }

    public void clearContent() {
        ((LinearLayout)root.findViewById(R.id.content_layout)).removeAllViews();
    }

    public void hide() { root.setVisibility(View.GONE); }

    public void hideActions() {
        root.findViewById(R.id.actions).setVisibility(View.GONE);
    }

    /**
     * Shows the arrow, installs the header toggle, hides any error text and enables the web view
     * so it becomes the body that clicks toggle. Finally it loads details as HTML.
     */
    public void showDetails(final String details) {
        root.findViewById(R.id.expand_arrow).setVisibility(View.VISIBLE);
        root.findViewById(R.id.header)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The enabled flag switches between the two bodies: setContent disables
                        // the web view and showDetails enables it.
                        final View viewToToggle = (root.findViewById(R.id.details_web_view)
                                .isEnabled())
                                ? root.findViewById(R.id.details_web_view)
                                : root.findViewById(R.id.content_layout);
                        if (!expanded)
                            expand(viewToToggle);
                        else
                            collapse(viewToToggle);
                        // The state flips at once, not when the height animation ends.
                        expanded = !expanded;

                        final MyImageView imgView = (MyImageView) root
                                .findViewById(R.id.expand_arrow);
                        // Rotates about the arrow's centre from the stored angle by -180 degrees.
                        final RotateAnimation anim = new RotateAnimation(
                                rotation, rotation - 180,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation anim) {
                                // The new angle is committed only when the 100 ms rotation ends.
                                rotation = rotation - 180;
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {}

                            @Override
                            public void onAnimationStart(Animation arg0) {}
                        });
                        anim.setRepeatCount(0);
                        anim.setDuration(100);
                        // fillAfter keeps the arrow drawn at its end angle, since only the
                        // animation rotates it, not the view itself.
                        anim.setFillAfter(true);
                        imgView.startAnimation(anim);
                    }
                });
        root.findViewById(R.id.error_text).setVisibility(View.GONE);
        root.findViewById(R.id.details_web_view).setEnabled(true);
        ((WrapHeightWebView)root.findViewById(R.id.details_web_view))
                .setHtml(details);
    }

    public void setTitle(String title) {
        ((TextView) root.findViewById(R.id.panel_title)).setText(title);
    }

    /**
     * Disables the header, hides the body views and the arrow, resets to the collapsed state and
     * shows the error text. A later showDetails or setContent makes the panel toggleable again.
     */
    public void showError(String error) {
        root.findViewById(R.id.header).setOnClickListener(null);
        root.findViewById(R.id.header).setClickable(false);
        root.findViewById(R.id.details_web_view).setVisibility(View.GONE);
        root.findViewById(R.id.content_layout).setVisibility(View.GONE);
        root.findViewById(R.id.expand_arrow).setVisibility(View.GONE);
        reset();
        root.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
        ((TextView)root.findViewById(R.id.error_text))
                .setText(error);
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
    }
}
