package ui.scroll;

/**
 * Indicators drive their animation through these four calls. createHandleAnimator in
 * BubbleIndicator returns null instead of an instance.
 */
public interface IndicatorAnimator {

    void start();
    void cancel();
    void reset();
    void release();

}
