// Stand-in for Text Fairy's document classes (not served by any registry): draws its start bitmap,
// then fades its end bitmap in over it once a transition starts.
package com.renard.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class CrossFadeDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Bitmap start;
    private Bitmap end;
    private long startTime = -1;
    private int duration;

    public CrossFadeDrawable(Bitmap start, Bitmap end) {
        this.start = start;
        this.end = end;
    }

    public void setEnd(Bitmap end) {
        this.end = end;
    }

    public void startTransition(int durationMillis) {
        duration = durationMillis;
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int endAlpha = 0;
        if (startTime >= 0) {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            endAlpha = duration <= 0 || elapsed >= duration ? 255 : (int) (255 * elapsed / duration);
        }
        if (start != null && endAlpha < 255) {
            paint.setAlpha(255);
            canvas.drawBitmap(start, null, getBounds(), paint);
        }
        if (end != null && endAlpha > 0) {
            paint.setAlpha(endAlpha);
            canvas.drawBitmap(end, null, getBounds(), paint);
        }
        if (endAlpha > 0 && endAlpha < 255) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = end != null ? end : start;
        return b != null ? b.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = end != null ? end : start;
        return b != null ? b.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
