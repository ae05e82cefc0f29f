/*
 * Shrinks an image file by power-of-two sampling until its longest side fits MAX_SIZE, then writes
 * it to dst as JPEG.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static final int MAX_SIZE = 1280;

    /**
     * 把图片缩到最长边不超过MAX_SIZE，存为JPEG
     */
    public static void getThumbnail(String src, String dst) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; if the file
        // cannot be decoded the loop ends at once and the null check below throws.
        BitmapFactory.decodeFile(src, options);
        int sample = 1;
        // Example: a 4000 by 3000 image tests 4000, 2000, then 1000, so sample becomes 4 and the
        // result is about 1000 by 750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            throw new IOException("not an image: " + src);
        }
        try (FileOutputStream out = new FileOutputStream(dst)) {
            // Quality 80 out of 100; an existing dst file is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }
}
