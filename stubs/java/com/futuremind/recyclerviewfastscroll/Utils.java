// Stand-in for the recyclerviewfastscroll library, which is not served (see the README).
package com.futuremind.recyclerviewfastscroll;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Stand-in for the fast-scroll library's helper, which is not served. */
public class Utils {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
