// Stand-in for Text Fairy's document classes (not served by any registry): a drawable of one bitmap.
package com.renard.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class FastBitmapDrawable extends BitmapDrawable {
    public FastBitmapDrawable(Bitmap bitmap) {
        super(bitmap);
    }
}
