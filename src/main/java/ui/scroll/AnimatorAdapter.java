package ui.scroll;

/**
 * Drives a ScaleAnimator as an IndicatorAnimator: start lets the bubble hide after its delay,
 * cancel shows it again. Reset and release both leave it shown with no hide pending.
 */
public class AnimatorAdapter implements IndicatorAnimator {

    private final ScaleAnimator animator;

    public AnimatorAdapter(ScaleAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void reset() {
        animator.cancel();
    }

    @Override
    public void release() {
        animator.cancel();
    }
}
