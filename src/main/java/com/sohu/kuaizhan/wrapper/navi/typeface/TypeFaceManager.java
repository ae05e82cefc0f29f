/*
 * Downloads the site's icon font into the app cache directory on a background thread and builds a
 * Typeface from it on demand. download writes to a temporary file, then, holding the instance
 * lock, renames it over the cached font and clears the cached Typeface, so the next getTypeface,
 * also locked, reloads from the new file. getTypeface keeps returning null until a font file
 * exists.
 */
package com.sohu.kuaizhan.wrapper.navi.typeface;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.utils.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 下载站点的图标字体，导航用它显示图标
 */
public class TypeFaceManager {
    private static final String FONT_FILE = "navi_icon_font.ttf";

    private static TypeFaceManager mInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private Typeface mTypeface;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized TypeFaceManager getInstance() {
        if (mInstance == null) {
            mInstance = new TypeFaceManager();
        }
        return mInstance;
    }

    /**
     * Each call starts its own thread and returns at once; the caller learns of completion only
     * through later getTypeface calls.
     */
    public void startDownload(final String fontUrl) {
        if (TextUtils.isEmpty(fontUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(fontUrl);
            }
        }).start();
    }

    private void download(String fontUrl) {
        File file = getFontFile();
        // Temporary sibling in the same cache directory, so renameTo moves within one file system.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            Response response = mClient.newCall(new Request.Builder().url(fontUrl).build()).execute();
            try {
                // A non-2xx response leaves the existing font untouched; the finally below still
                // closes the body.
                if (!response.isSuccessful()) {
                    return;
                }
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.body().close();
            }
            // 写完再替换，读的一方不会读到一半的文件
            synchronized (this) {
                // If the rename fails, the old font and cached Typeface stay in use; on success,
                // nulling the cache makes getTypeface read the new file.
                if (tmp.renameTo(file)) {
                    mTypeface = null;
                }
            }
        } catch (IOException e) {
            // Network and write errors are only logged; the previous font, if any, remains.
            LogUtils.d("font download failed: " + e);
        }
    }

    /**
     * 字体文件下载好之前返回null
     */
    public synchronized Typeface getTypeface() {
        if (mTypeface == null) {
            File file = getFontFile();
            if (file.exists()) {
                mTypeface = Typeface.createFromFile(file);
            }
        }
        return mTypeface;
    }

    private File getFontFile() {
        // Depends on KZApplication.getInstance being set, i.e. on the application's onCreate
        // having run.
        return new File(KZApplication.getInstance().getCacheDir(), FONT_FILE);
    }
}
