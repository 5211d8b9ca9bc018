/*
 * Helpers for common view animations: fades, scaling, size changes, an animated image swap, and
 * sliding one view in or out while moving another next to it. Fades and scaling use
 * ViewPropertyAnimator. They cancel whatever is running on the view and force the start value
 * first, so repeated calls always restart from a known state. Their listeners leave visibility
 * matching the end state even after a cancel, and fades report end or cancel through the optional
 * AnimationCallback. The image swap and slides use XML view animations with fixed durations and
 * set layout params from their listeners.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.tm.mms.TeleMessageClientApp.R;

public class AnimUtils {
    /**
     * Passing -1 as the duration keeps the animator's own default; the helpers compare against the
     * literal -1.
     */
    public static final int DEFAULT_DURATION = -1;
    public static final int NO_DELAY = 0;
    /**
     * Cubic Bezier easing curves given as two control points. Scaling in uses EASE_IN and scaling
     * out uses EASE_OUT.
     */
    public static final Interpolator EASE_IN = PathInterpolatorCompat.create(0.0f, 0.0f, 0.2f, 1.0f);
    public static final Interpolator EASE_OUT = PathInterpolatorCompat.create(0.4f, 0.0f, 1.0f, 1.0f);
    public static final Interpolator EASE_OUT_EASE_IN = PathInterpolatorCompat.create(0.4f, 0.0f, 0.2f, 1.0f);

    /**
     * Both fades start together with the same duration; the incoming view has no start delay.
     */
    public static void crossFadeViews(View in, View out, int duration) {
        fadeIn(in, duration);
        fadeOut(out, duration);
    }

    public static void fadeOut(View out, int duration) {
        fadeOut(out, duration, null);
    }

    public static void fadeOut(final View out, int duration, final AnimationCallback callback) {
        // Starting from alpha 1 means the fade always begins fully visible, even if an earlier
        // fade stopped part way.
        out.setAlpha(1.0f);
        ViewPropertyAnimator viewPropertyAnimator = out.animate();
        // Stops any animation still running on this view, so its listener gets a cancel before the
        // new listener replaces it.
        viewPropertyAnimator.cancel();
        viewPropertyAnimator.alpha(0.0f).withLayer().setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Set to GONE at the end so the transparent view takes no layout space and
                // receives no touches.
                out.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            public void onAnimationCancel(Animator animation) {
                // A cancelled fade-out still ends hidden and transparent, the same as a finished
                // one.
                out.setVisibility(View.GONE);
                out.setAlpha(0.0f);
                if (callback != null) {
                    callback.onAnimationCancel();
                }
            }
        });
        if (duration != -1) {
            viewPropertyAnimator.setDuration((long) duration);
        }
        viewPropertyAnimator.start();
    }

    public static void fadeIn(View in, int duration) {
        fadeIn(in, duration, NO_DELAY, null);
    }

    public static void fadeIn(final View in, int duration, int startDelay, final AnimationCallback callback) {
        // Starting from alpha 0 means the view fades up from fully transparent every time.
        in.setAlpha(0.0f);
        ViewPropertyAnimator viewPropertyAnimator = in.animate();
        viewPropertyAnimator.cancel();
        viewPropertyAnimator.setStartDelay((long) startDelay);
        viewPropertyAnimator.alpha(1.0f).withLayer().setListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                // The view is made visible only when the fade starts, so during the start delay it
                // keeps its previous visibility.
                in.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            public void onAnimationCancel(Animator animation) {
                // A cancelled fade-in jumps straight to fully opaque.
                in.setAlpha(1.0f);
                if (callback != null) {
                    callback.onAnimationCancel();
                }
            }
        });
        if (duration != -1) {
            viewPropertyAnimator.setDuration((long) duration);
        }
        viewPropertyAnimator.start();
    }

    /**
     * Grows the view from scale 0 to 1. The view becomes visible when the animation starts, and a
     * cancel snaps it to full size.
     */
    public static void scaleIn(final View in, int duration, int startDelay) {
        scaleInternal(in, 0, 1, duration, startDelay, new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                in.setVisibility(View.VISIBLE);
            }

            public void onAnimationCancel(Animator animation) {
                in.setScaleX(1.0f);
                in.setScaleY(1.0f);
            }
        }, EASE_IN);
    }

    /**
     * Shrinks the view from scale 1 to 0. The view is hidden on end or cancel, and a cancel also
     * leaves its scale at 0.
     */
    public static void scaleOut(final View out, int duration) {
        scaleInternal(out, 1, 0, duration, NO_DELAY, new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                out.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animation) {
                out.setVisibility(View.GONE);
                out.setScaleX(0.0f);
                out.setScaleY(0.0f);
            }
        }, EASE_OUT);
    }

    /**
     * Scale values are ints, so only whole factors such as 0 and 1 can be passed.
     */
    private static void scaleInternal(View target, int fromScale, int toScale, int duration, int startDelay, AnimatorListenerAdapter listener, Interpolator interpolator) {
        target.setScaleX((float) fromScale);
        target.setScaleY((float) fromScale);
        ViewPropertyAnimator viewPropertyAnimator = target.animate();
        viewPropertyAnimator.cancel();
        // withLayer renders the view through a hardware layer only while the animation runs.
        viewPropertyAnimator.setInterpolator(interpolator).scaleX((float) toScale).scaleY((float) toScale).setListener(listener).withLayer();
        if (duration != -1) {
            viewPropertyAnimator.setDuration((long) duration);
        }
        // The delay is always set, so passing 0 clears any delay left on this view's animator.
        viewPropertyAnimator.setStartDelay((long) startDelay);
        viewPropertyAnimator.start();
    }

    /**
     * Animates the layout size from the current size to width by height, driven by a 0-to-1
     * fraction with the default duration. For example, going from 100 to 300 wide, a fraction of
     * 0.25 gives 100 + 200 × 0.25 = 150.
     */
    public static void changeDimensions(final View targetView, final int width, final int height) {
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        // The start size is read once, at the call; a view that has not been laid out yet reports
        // 0.
        final int originalWidth = targetView.getWidth();
        final int originalHeight = targetView.getHeight();
        final int diffWidth = width - originalWidth;
        final int diffHeight = height - originalHeight;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float animatedValue = (Float) valueAnimator.getAnimatedValue();
                targetView.getLayoutParams().width = (int) (((float) originalWidth) + (((float) diffWidth) * animatedValue));
                targetView.getLayoutParams().height = (int) (((float) originalHeight) + (((float) diffHeight) * animatedValue));
                // Changing the LayoutParams fields directly does not relayout the view, so a
                // layout is requested on every frame.
                targetView.requestLayout();
            }
        });
        anim.start();
    }

    /**
     * Swaps the image through two 120 ms animations. The drawable is replaced only when the first
     * animation ends, and then the second one plays.
     */
    public static void ImageViewAnimatedChange(Context c, final ImageView v, @DrawableRes final int new_image_res) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.mic_scale_in);
        final Animation anim_in = AnimationUtils.loadAnimation(c, R.anim.mic_scale_out);
        anim_out.setDuration(120);
        anim_in.setDuration(120);
        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                v.setImageResource(new_image_res);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * Plays two 150 ms animations together: out is hidden when its animation ends, and move gets
     * new params when its animation ends. Mirrored animation resources are used when the layout is
     * right-to-left.
     */
    public static void slideOutAnim(Context c, final View out, final View move, final int id){
        final Animation anim_out  = AnimationUtils.loadAnimation(c,
                CommonUtils.isRTL() ? R.anim.slide_ot_rtl : R.anim.slide_out_right);
        final Animation anim_move = AnimationUtils.loadAnimation(c,
                CommonUtils.isRTL() ? R.anim.slide_right_rtl : R.anim.slid_right);
        anim_out.setDuration(150);
        anim_move.setDuration(150);
        Resources r = c.getResources();
        // Margins are converted from dp to pixels for this display, and the cast truncates; for
        // example, 15 dp at density 1.5 gives 22 px.
        final int dp_15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
        final int dp_12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
        anim_out.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {
                out.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        anim_move.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {
                // The new params replace the old ones completely, so any rules move had before are
                // dropped. move's parent must be a RelativeLayout.
                RelativeLayout.LayoutParams movePrms = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                movePrms.addRule(RelativeLayout.ALIGN_PARENT_END);
                movePrms.setMarginEnd(dp_15);
                // If id is not positive, the bottom alignment is skipped and only the parent-end
                // rule applies.
                if (id > 0) {
                    movePrms.addRule(RelativeLayout.ALIGN_BOTTOM, id);
                }
                movePrms.bottomMargin = dp_12;
                move.setLayoutParams(movePrms);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        out.startAnimation(anim_out);
        move.startAnimation(anim_move);
    }

    /**
     * Counterpart of slideOutAnim with 170 ms animations. in becomes visible as its animation
     * starts. move is placed at the start side of in, with an 11 dp end margin and a 12 dp bottom
     * margin, and aligned to the bottom of view id.
     */
    public static void slideInAnim(Context c, final View in, final View move, final int id){
        final Animation anim_in  = AnimationUtils.loadAnimation(c,
                CommonUtils.isRTL() ? R.anim.slide_in_rtl : R.anim.slid_in_right);
        final Animation anim_move  = AnimationUtils.loadAnimation(c,
                CommonUtils.isRTL() ? R.anim.slide_left_rtl : R.anim.slide_left);
        anim_in.setDuration(170);
        anim_move.setDuration(170);

        Resources r = c.getResources();
        final int dp_12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
        final int dp_11 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, r.getDisplayMetrics());
        anim_in.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationStart(Animation arg0) {
                in.setVisibility(View.VISIBLE);
            }
        });
        anim_move.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationStart(Animation arg0) {
                // Unlike slideOutAnim, the new params are applied when the move animation starts,
                // not when it ends.
                RelativeLayout.LayoutParams movePrms = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                movePrms.addRule(RelativeLayout.START_OF, in.getId());
                movePrms.setMarginEnd(dp_11);
                movePrms.addRule(RelativeLayout.ALIGN_BOTTOM, id);
                movePrms.bottomMargin = dp_12;
                move.setLayoutParams(movePrms);
            }
        });

        in.startAnimation(anim_in);
        move.startAnimation(anim_move);
    }

    /**
     * Fade callback whose methods do nothing by default, so callers override only the events they
     * need.
     */
    public static class AnimationCallback {
        public void onAnimationEnd() {
        }

        public void onAnimationCancel() {
        }
    }

}
