package com.sohu.kuaizhan.wrapper.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件工具：快站应用共用的安装、活跃记录文件，媒体输出文件
 */
public class FileUtils {
    public static final int MEDIA_TYPE_VIDEO = 5;

    private static File kuaizhanDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "kuaizhan");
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
        if (!file.exists()) {
            return Collections.emptyList();
        }
        return Files.readAllLines(file.toPath(), Charset.forName(charset));
    }

    public static void appendLine(File file, String charset, String line) throws IOException {
        Files.write(file.toPath(), Collections.singletonList(line), Charset.forName(charset),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * 写入一条记录：替换首个词相同的行，没有则追加
     */
    public static void writeLine(File file, String charset, String line) throws IOException {
        String key = line.split(" ")[0];
        List<String> lines = new ArrayList<>();
        for (String old : readLines(file, charset)) {
            if (!old.split(" ")[0].equals(key)) {
                lines.add(old);
            }
        }
        lines.add(line);
        Files.write(file.toPath(), lines, Charset.forName(charset));
    }

    public static File getOutputMediaFile(Context context, int type) {
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }
        File dir = new File(context.getExternalCacheDir(), "video");
        dir.mkdirs();
        return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
    }
}
