package ui.scroll;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

/**
 * Base of a fast-scroll indicator: the scroller hands itself in with setScroller, then asks for
 * the bubble, the handle and their animators, each animator made once.
 */
public abstract class IndicatorBase {

  private FastScroller scroller;
  private IndicatorAnimator bubbleAnimator;
  private IndicatorAnimator handleAnimator;

  public void setScroller(FastScroller scroller) {
    this.scroller = scroller;
  }

  protected FastScroller getScroller() {
    return scroller;
  }

  protected Context getContext() {
    return scroller.getContext();
  }

  public IndicatorAnimator getBubbleAnimator() {
    if (bubbleAnimator == null) bubbleAnimator = createBubbleAnimator();
    return bubbleAnimator;
  }

  public IndicatorAnimator getHandleAnimator() {
    if (handleAnimator == null) handleAnimator = createHandleAnimator();
    return handleAnimator;
  }

  public abstract View createHandle(ViewGroup parentView);

  public abstract View createBubble(ViewGroup parentView);

  public abstract TextView getBubbleView();

  public abstract int computeOffset();

  protected abstract IndicatorAnimator createBubbleAnimator();

  protected abstract IndicatorAnimator createHandleAnimator();
}
