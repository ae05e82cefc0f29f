/*
 * Process-wide singleton that logs a throwable to logcat and, on request, appends its stack trace
 * with a millisecond timestamp to crash.log in internal storage and shows a toast. It holds the
 * application context, so no activity is kept alive.
 */
package com.sohu.kuaizhan.wrapper.statistics;

import android.content.Context;
import android.util.Log;

import com.sohu.kuaizhan.wrapper.utils.ToastUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 异常处理：记录到日志，可存到crash.log，可提示用户
 */
public class CrashHandler {
    private static CrashHandler mInstance;
    private final Context mContext;

    private CrashHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance.
     */
    public static synchronized CrashHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CrashHandler(context);
        }
        return mInstance;
    }

    public void handleException(Throwable ex, boolean saveToFile, boolean showToast) {
        if (ex == null) {
            return;
        }
        Log.e("CrashHandler", "exception", ex);
        if (saveToFile) {
            // The true flag opens the FileWriter in append mode, so entries accumulate across
            // crashes; try-with-resources closes the writer.
            try (PrintWriter writer = new PrintWriter(new FileWriter(
                    new File(mContext.getFilesDir(), "crash.log"), true))) {
                writer.println(System.currentTimeMillis());
                ex.printStackTrace(writer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (showToast) {
            // Shown after the file step, even when writing the log failed.
            ToastUtils.showMessage(mContext, "程序出现异常");
        }
    }
}
