// Stand-in for the recyclerviewfastscroll library, which is not served (see the README).
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.widget.LinearLayout;

import ui.scroll.IndicatorBase;

/**
 * Stand-in for the fast-scroll library's scroller, which is not served: the host that hands
 * itself to an indicator and holds its bubble and handle. Its orientation is the scroll axis.
 */
public class FastScroller extends LinearLayout {

    public FastScroller(Context context) {
        super(context);
    }

    public boolean isVertical() {
        return getOrientation() == VERTICAL;
    }

    public void setIndicator(IndicatorBase indicator) {
        removeAllViews();
        indicator.setScroller(this);
        addView(indicator.createBubble(this));
        addView(indicator.createHandle(this));
    }
}
