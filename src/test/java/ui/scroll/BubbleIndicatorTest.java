package ui.scroll;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class BubbleIndicatorTest {

    private final BubbleIndicator indicator = new BubbleIndicator();

    @Before
    public void setUp() {
        // Animation frames follow the clock that the test advances.
        ShadowChoreographer.setPaused(true);
    }

    /** A scroller of that orientation with the indicator set; its bubble is 60 by 60. */
    private FastScroller scroller(int orientation) {
        FastScroller scroller = new FastScroller(RuntimeEnvironment.getApplication());
        scroller.setOrientation(orientation);
        scroller.setIndicator(indicator);
        indicator.getBubbleView().layout(0, 0, 60, 60);
        return scroller;
    }

    /** Advances the clock frame by frame, 10 ms each. */
    private static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(10, MILLISECONDS);
    }

    @Test
    public void handleRunsAlongTheScrollAxisWithTheInsetAcross() {
        // Robolectric's density is 1: the handle is 24 by 48 dp with an 8 dp inset.
        View vertical = scroller(LinearLayout.VERTICAL).getChildAt(1);
        assertEquals(24, vertical.getLayoutParams().width);
        assertEquals(48, vertical.getLayoutParams().height);
        Rect inset = new Rect();
        vertical.getBackground().getPadding(inset);
        assertEquals(new Rect(8, 0, 8, 0), inset);

        View horizontal = scroller(LinearLayout.HORIZONTAL).getChildAt(1);
        assertEquals(48, horizontal.getLayoutParams().width);
        assertEquals(24, horizontal.getLayoutParams().height);
        horizontal.getBackground().getPadding(inset);
        assertEquals(new Rect(0, 8, 0, 8), inset);
    }

    @Test
    public void bubbleInflatesAndItsFarEdgeMeetsTheHandlesCentre() {
        FastScroller scroller = scroller(LinearLayout.VERTICAL);
        assertSame(indicator.getBubbleView(), scroller.getChildAt(0));
        assertTrue(indicator.getBubbleView() instanceof TextView);
        scroller.getChildAt(1).layout(0, 0, 24, 48);
        assertEquals(24 - 60, indicator.computeOffset());

        scroller.setOrientation(LinearLayout.HORIZONTAL);
        scroller.getChildAt(1).layout(0, 0, 41, 24);
        // 20.5 - 60, truncated toward zero
        assertEquals(-39, indicator.computeOffset());
    }

    @Test
    public void bubbleHidesAfterASecondAndScalesBackInOnCancel() {
        scroller(LinearLayout.VERTICAL);
        TextView bubble = indicator.getBubbleView();
        IndicatorAnimator animator = indicator.getBubbleAnimator();
        assertSame(animator, indicator.getBubbleAnimator());

        animator.start();
        idleFor(999);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        assertEquals(0f, bubble.getScaleX(), 0);

        animator.cancel();
        idleFor(500);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(1f, bubble.getScaleX(), 0);
    }

    @Test
    public void cancelledHideLeavesTheBubbleVisible() {
        scroller(LinearLayout.VERTICAL);
        IndicatorAnimator animator = indicator.getBubbleAnimator();
        animator.start();
        idleFor(500);
        animator.cancel();
        idleFor(2000);
        assertEquals(View.VISIBLE, indicator.getBubbleView().getVisibility());
        assertEquals(1f, indicator.getBubbleView().getScaleX(), 0);
    }
}
