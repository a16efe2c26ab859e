// Stand-in for the MaterialViewPager library (not served by any registry): how a page's header looks.
package com.github.florent37.materialviewpager.header;

import android.graphics.drawable.Drawable;

public class HeaderDesign {
    final int color;
    final int colorRes;
    final Drawable drawable;
    final String imageUrl;

    private HeaderDesign(int color, int colorRes, Drawable drawable, String imageUrl) {
        this.color = color;
        this.colorRes = colorRes;
        this.drawable = drawable;
        this.imageUrl = imageUrl;
    }

    /**
     * Only two of the library's factories are here; it also builds a design from a colour with a
     * URL and from a colour resource with a drawable.
     */
    public static HeaderDesign fromColorAndDrawable(int color, Drawable drawable) {
        return new HeaderDesign(color, 0, drawable, null);
    }

    public static HeaderDesign fromColorResAndUrl(int colorRes, String url) {
        return new HeaderDesign(0, colorRes, null, url);
    }

    public int getColor() {
        return color;
    }

    public int getColorRes() {
        return colorRes;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
