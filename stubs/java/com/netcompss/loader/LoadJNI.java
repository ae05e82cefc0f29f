// Stand-in for ffmpeg4android (com.netcompss), which no registry serves: the command goes to
// Debian's ffmpeg; its output and a "Transcoding Status" line go to vk.log in the work folder.
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LoadJNI {
    public void run(String[] args, String workFolder, Context context) throws IOException, InterruptedException {
        File log = new File(workFolder, "vk.log");
        Process process = new ProcessBuilder(args)
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        int code = process.waitFor();
        try (PrintWriter writer = new PrintWriter(new FileWriter(log, true))) {
            writer.println(code == 0 ? "Transcoding Status: Finished OK" : "Transcoding Status: Failed");
        }
    }
}
