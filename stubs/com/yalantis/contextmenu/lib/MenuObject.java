// Stand-in for the Yalantis context-menu library (not served by any registry): one menu entry.
package com.yalantis.contextmenu.lib;

import android.graphics.drawable.Drawable;

public class MenuObject {
    private final String title;
    private Drawable drawable;

    public MenuObject(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
