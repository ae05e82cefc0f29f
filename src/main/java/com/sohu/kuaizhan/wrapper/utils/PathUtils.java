/*
 * Turns a picked Uri into a local file path. A file Uri gives its own path, and any other Uri
 * gives its DATA column if one is there. Failing both, the content is copied into the cache dir
 * and the copy's path is returned, or null if copying fails.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;

/**
 * 选择结果的Uri转成本地文件路径
 */
public class PathUtils {
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // Needs the column to exist, a first row and a non-null value; otherwise the
                // method falls through to copying.
                if (index >= 0 && cursor.moveToFirst() && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
        }
        // 没有路径的内容：复制到缓存目录
        File copy = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             BufferedSink sink = Okio.buffer(Okio.sink(copy))) {
            sink.writeAll(Okio.source(in));
            return copy.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, including a missing input stream, deletes the partial copy.
            copy.delete();
            return null;
        }
    }
}
