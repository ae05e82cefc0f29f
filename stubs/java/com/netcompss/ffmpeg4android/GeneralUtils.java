// Stand-in for ffmpeg4android (com.netcompss), which no registry serves.
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class GeneralUtils {
    public static void deleteFileUtil(String path) {
        new File(path).delete();
    }

    // The command's words (the commands used have no quoted arguments)
    public static String[] utilConvertToComplex(String command) {
        return command.trim().split("\\s+");
    }

    // The last "Transcoding Status" line of the log
    public static String getReturnCodeFromLog(String logPath) {
        String status = "Transcoding Status: Unknown";
        try {
            List<String> lines = Files.readAllLines(new File(logPath).toPath());
            for (String line : lines) {
                if (line.startsWith("Transcoding Status")) {
                    status = line;
                }
            }
        } catch (IOException e) {
            status = "Transcoding Status: No log";
        }
        return status;
    }
}
