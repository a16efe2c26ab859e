// Stand-in for the MaterialViewPager library (not served by any registry). The real helper links a
// page's scroll view to the collapsing header; this header doesn't collapse, so it only hands the
// page's own callbacks on to the scroll view.
package com.github.florent37.materialviewpager;

import android.app.Activity;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

public class MaterialViewPagerHelper {
    public static void registerScrollView(Activity activity, ObservableScrollView scrollView, ObservableScrollViewCallbacks callbacks) {
        if (callbacks != null) {
            scrollView.setScrollViewCallbacks(callbacks);
        }
    }
}
