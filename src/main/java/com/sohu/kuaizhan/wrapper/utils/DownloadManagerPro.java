/*
 * Wraps a DownloadManager to look up a single download's status by id.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.app.DownloadManager;
import android.database.Cursor;

public class DownloadManagerPro {
    private final DownloadManager mDownloadManager;

    public DownloadManagerPro(DownloadManager downloadManager) {
        mDownloadManager = downloadManager;
    }

    // 下载状态，找不到时为-1
    public int getStatusById(long downloadId) {
        // Filtered by one id, so at most one row comes back; the finally closes the cursor on
        // every path.
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // One of the DownloadManager STATUS_ constants, e.g. STATUS_SUCCESSFUL.
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
