/*
 * Drives a view's hide and show scale animations loaded from animator resources, with the pivot
 * set as a fraction of the view's measured size. start schedules the delayed hide, which leaves
 * the view invisible unless it is cancelled; cancel stops the hide and, if the view had already
 * vanished, shows it again. Builders supply the resources, pivot and delay, defaulting to the
 * bubble animations, a centred pivot and a 1000 ms delay.
 */
package ui.scroll;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

import com.futuremind.recyclerviewfastscroll.R;

/**
 * Combines two xml animations:
 *
 * - Hide
 *      starts after a delay; when it ends without being cancelled the view is made invisible
 *
 * - Show
 *      played when an invisible view is shown again
 */
public class ScaleAnimator {

    protected AnimatorSet showAnimator, hideAnimator;
    protected final View view;
    private float pivotX, pivotY;

    protected ScaleAnimator(View view, int showAnimatorId, int hideAnimatorId, float pivotX, float pivotY, int delay){

        this.view = view;
        this.pivotX = pivotX;
        this.pivotY = pivotY;

        // Both resources must inflate to an AnimatorSet for these casts; the delay applies only to
        // hiding, so showing starts at once.
        hideAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), hideAnimatorId);
        hideAnimator.setStartDelay(delay);
        hideAnimator.setTarget(view);

        showAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), showAnimatorId);
        showAnimator.setTarget(view);


        // Cancelling an Animator reports onAnimationCancel before onAnimationEnd, so the flag
        // keeps a cancelled hide from making the view invisible; it is cleared at the end for the
        // next run.
        hideAnimator.addListener(new AnimatorListenerAdapter() {

            boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!cancelled){
                    view.setVisibility(View.INVISIBLE);
                }
                cancelled = false;
            }
        });

        updatePivot();
    }

    public void start(){
        // Pivots are recomputed on each start because the measured size is 0 until the view has
        // been laid out.
        updatePivot();
        hideAnimator.start();
    }

    public void cancel(){
        hideAnimator.cancel();
        // Show only plays when an earlier hide had finished and made the view invisible.
        if (view.getVisibility() == View.INVISIBLE){
            view.setVisibility(View.VISIBLE);
            updatePivot();
            showAnimator.start();
        }

    }

    protected void updatePivot(){
        // Example: pivotX 1 with a measured width of 200 puts the pivot at x = 200, the right
        // edge.
        view.setPivotX(pivotX * view.getMeasuredWidth());
        view.setPivotY(pivotY * view.getMeasuredHeight());
    }

    public static class ViewBuilder extends AbstractBuilder<ScaleAnimator> {
        public ViewBuilder(View view) {
            super(view);
        }

        @Override public ScaleAnimator build() {
            return new ScaleAnimator(view, showAnimatorRes, hideAnimatorRes, pivotX, pivotY, hideDelay);
        }
    }

    public abstract static class AbstractBuilder<T extends ScaleAnimator> {
        protected final View view;
        protected int hideAnimatorRes = R.animator.fastscroll_bubble_hide;
        protected int showAnimatorRes = R.animator.fastscroll_bubble_show;
        protected int hideDelay = 1000;

        protected float pivotX = 0.5f, pivotY = 0.5f;

        public AbstractBuilder(View view){
            this.view = view;
        }

        public abstract T build();

        /**
         * Setters return the builder for chaining; the values are fractions of the view's size.
         */
        public AbstractBuilder<T> setPivotX(float pivotX) {
            this.pivotX = pivotX;
            return this;
        }

        public AbstractBuilder<T> setPivotY(float pivotY) {
            this.pivotY = pivotY;
            return this;
        }
    }
}
