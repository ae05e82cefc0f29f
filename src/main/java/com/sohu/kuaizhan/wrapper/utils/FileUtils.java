/*
 * Plain-text record files in a shared "kuaizhan" folder on external storage, plus a path generator
 * for recorded video. readLines, appendLine and writeLine all use the charset the caller passes.
 * writeLine treats the first space-separated word as a key and rewrites the whole file, so
 * afterwards exactly one line carries that key.
 */
package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件工具：快站应用共用的安装、活跃记录文件，媒体输出文件
 */
public class FileUtils {

    private static File kuaizhanDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "kuaizhan");
        // Called on every access; mkdirs does nothing when the folder already exists, and if it
        // cannot be created later writes throw IOException.
        dir.mkdirs();
        return dir;
    }

    // 已安装过的站点id，每行一个
    public static File getInstallFile() {
        return new File(kuaizhanDir(), ".install");
    }

    // 各站点最近打开时间，每行"siteId time"
    public static File getActiveFile() {
        return new File(kuaizhanDir(), ".active");
    }

    public static List<String> readLines(File file, String charset) throws IOException {
        List<String> lines = new ArrayList<>();
        // A missing file reads as an empty list rather than an error.
        if (!file.exists()) {
            return lines;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    public static void appendLine(File file, String charset, String line) throws IOException {
        writeLines(file, charset, Collections.singletonList(line), true);
    }

    /**
     * 写入一条记录：替换首个词相同的行，没有则追加
     */
    public static void writeLine(File file, String charset, String line) throws IOException {
        // Example: line "site42 99" has key "site42"; every old line starting with that word is
        // dropped.
        String key = line.split(" ")[0];
        List<String> lines = new ArrayList<>();
        for (String old : readLines(file, charset)) {
            if (!old.split(" ")[0].equals(key)) {
                lines.add(old);
            }
        }
        lines.add(line);
        // The new line always ends up last: lines "a 1" and "b 2" plus "a 3" become "b 2" then "a
        // 3".
        writeLines(file, charset, lines, false);
    }

    private static void writeLines(File file, String charset, List<String> lines, boolean append) throws IOException {
        // append true writes at the end of the file; false truncates it first. Each line ends with
        // "\n" on any platform.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), charset);
        try {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Whatever type is passed, the result is an .mp4 path named by the current milliseconds inside
     * the external cache "video" folder.
     */
    public static File getOutputMediaFile(Context context, int type) {
        File dir = new File(context.getExternalCacheDir(), "video");
        dir.mkdirs();
        return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
    }
}
