// Stand-in for Text Fairy's document classes (not served by any registry): document thumbnails,
// kept as PNG files named by document id, and the grid's thumbnail size.
package com.renard.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renard.drawable.FastBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import id.telepon.android.AppConsts;

public class Util {
    private static File thumbnailDir;

    public static void init(Context context) {
        thumbnailDir = new File(context.getFilesDir(), AppConsts.CACHE_DIRECTORY);
        thumbnailDir.mkdirs();
    }

    public static File getThumbnailFile(int documentId) {
        return new File(thumbnailDir, documentId + "." + AppConsts.THUMBNAIL_SUFFIX);
    }

    /** Writes a thumbnail of the picture, at most MAX_THUMB_WIDTH x MAX_THUMB_HEIGHT. */
    public static void createThumbnail(int documentId, Bitmap picture) throws IOException {
        float scale = Math.min(1f, Math.min((float) AppConsts.MAX_THUMB_WIDTH / picture.getWidth(),
                (float) AppConsts.MAX_THUMB_HEIGHT / picture.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(picture, Math.max(1, (int) (picture.getWidth() * scale)),
                Math.max(1, (int) (picture.getHeight() * scale)), true);
        try (FileOutputStream out = new FileOutputStream(getThumbnailFile(documentId))) {
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static FastBitmapDrawable getDocumentThumbnail(int documentId) {
        Bitmap bitmap = BitmapFactory.decodeFile(getThumbnailFile(documentId).getPath());
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return new FastBitmapDrawable(bitmap);
    }

    /** Returns the column width and writes how many columns fit the screen into outNum[0]. */
    public static int determineThumbnailSize(Activity activity, int[] outNum) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int columns = Math.max(2, width / AppConsts.MAX_THUMB_WIDTH + 1);
        outNum[0] = columns;
        return width / columns;
    }
}
