/*
 * Supplies a fast-scroll indicator whose bubble is inflated from a layout and whose handle is a
 * plain View with an inset drawable, both sized by the scroller's orientation. Only the bubble is
 * animated, scaling from its bottom-right corner; the handle has no animator.
 */
package ui.scroll;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.futuremind.recyclerviewfastscroll.R;
import com.futuremind.recyclerviewfastscroll.Utils;

/**
 * Fast-scroll indicator built from an inflated bubble and a plain handle view. computeOffset and
 * createBubbleAnimator read those views, so createBubble and createHandle must run before them.
 */
public class BubbleIndicator extends IndicatorBase {

  private View bubbleView;
  private View handleView;

  @Override
  public int computeOffset() {
    // Sizes are read along the scroll axis as half the handle minus the whole bubble: a 48 px
    // handle and a 100 px bubble give 24 - 100 = -76. Before layout both sizes are 0, so the
    // offset is 0.
    float tempOffset;
    if (getScroller().isVertical()) {
      tempOffset = (handleView.getHeight() / 2f) - bubbleView.getHeight();
    } else {
      tempOffset = (handleView.getWidth() / 2f) - bubbleView.getWidth();
    }
    return (int)tempOffset;
  }

  @Override protected IndicatorAnimator createBubbleAnimator() {
    // Pivot fractions of 1 put the scale origin at the bubble's right and bottom edges.
    ScaleAnimator.AbstractBuilder<?> builder = new ScaleAnimator.ViewBuilder(bubbleView).setPivotX(1).setPivotY(1);
    return new AnimatorAdapter(builder.build());
  }

  @Override
  public TextView getBubbleView() {
    // The cast requires the root of the fastscroll_bubble layout to be a TextView.
    return (TextView) bubbleView;
  }

  @Override
  public View createBubble(ViewGroup parentView) {
    bubbleView = LayoutInflater.from(getContext()).inflate(R.layout.fastscroll_bubble, parentView, false);
    return bubbleView;
  }

  @Override
  protected IndicatorAnimator createHandleAnimator() {
    return null;
  }

  @Override
  public View createHandle(ViewGroup parentView) {
    handleView = new View(getContext());
    int horizontalInset, verticalInset;

    // The inset applies only across the scroll axis: left and right for a vertical scroller, top
    // and bottom for a horizontal one.
    if (getScroller().isVertical()){
      verticalInset = 0;
    } else {
      verticalInset = getContext().getResources().getDimensionPixelSize(R.dimen.fastscroll_handle_inset);
    }

    if (getScroller().isVertical()){
      horizontalInset = getContext().getResources().getDimensionPixelSize(R.dimen.fastscroll_handle_inset);
    } else {
      horizontalInset = 0;
    }

    Drawable originalDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fastscroll_handle);
    Drawable handleDrawable = new InsetDrawable(originalDrawable, horizontalInset, verticalInset, horizontalInset, verticalInset);

    Utils.setBackground(handleView, handleDrawable);

    // The across and along dimensions swap with orientation, so a vertical handle is across wide
    // and along tall, and a horizontal one the reverse.
    int width = getContext().getResources().getDimensionPixelSize(getScroller().isVertical() ?  R.dimen.fastscroll_handle_across : R.dimen.fastscroll_handle_along);
    int height = getContext().getResources().getDimensionPixelSize(getScroller().isVertical() ?  R.dimen.fastscroll_handle_along : R.dimen.fastscroll_handle_across);

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
    handleView.setLayoutParams(layoutParams);
    return handleView;
  }
}
