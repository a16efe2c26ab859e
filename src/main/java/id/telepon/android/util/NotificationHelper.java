/*
 * Cuts a round image out of a bitmap by painting a circle onto a new square canvas, with the
 * bitmap as the paint's shader.
 */
package id.telepon.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class NotificationHelper {

    /**
     * Returns the largest circle centred in the bitmap, with transparent corners.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Shifts the canvas so the source's centre lands on the output's centre. A 200×100 bitmap
        // gives size 100 and an x shift of -50, and the circle at (100, 50) with radius 50 then
        // fills the output.
        canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
        return output;
    }
}
