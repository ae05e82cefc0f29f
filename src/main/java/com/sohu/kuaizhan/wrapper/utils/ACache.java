/*
 * Stores each string value in its own file, named by its key, in a directory under the app cache
 * dir. Errors are swallowed: put prints the stack trace and getAsString returns null, so the key
 * must be a usable file name.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 简单的文件缓存：每个key一个文件，放在缓存目录下
 */
public class ACache {
    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public static ACache get(Context context, String cacheName) {
        File dir = new File(context.getCacheDir(), cacheName);
        // The result of mkdirs is ignored, since the directory may already exist.
        dir.mkdirs();
        return new ACache(dir);
    }

    public void put(String key, String value) {
        // Opening the sink replaces the whole file, so put overwrites any earlier value for the
        // key.
        try (BufferedSink sink = Okio.buffer(Okio.sink(new File(mCacheDir, key)))) {
            sink.writeUtf8(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getAsString(String key) {
        File file = new File(mCacheDir, key);
        if (!file.exists()) {
            return null;
        }
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readUtf8();
        } catch (IOException e) {
            return null;
        }
    }
}
