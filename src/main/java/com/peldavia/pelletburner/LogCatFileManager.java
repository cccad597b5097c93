/*
 * Starts a logcat process that writes to UDPAPPLOGCAT.0.log in external storage. Until its thread
 * is interrupted, it then checks every 10 seconds and shifts files 0 to 4 up one index once file 0
 * is over 2 KB. Any exception ends the loop with a log entry.
 */
package com.peldavia.pelletburner;

import android.os.Environment;
import android.os.SystemClock;

import com.peldavia.common.logging.Logs;

import java.io.File;

/**
 * File adaped for UDP log cat.
 */
public class LogCatFileManager implements Runnable {
    public static final String LOGCATFILENAME = "UDPAPPLOGCAT";
    public File folder;
    public File[] files;
    int i;

    @Override
    public void run() {
            try {
                folder = Environment.getExternalStorageDirectory();
                files = new File[6];
                for (int i = 0; i < 6; i++) {
                    files[i] = new File(folder, LOGCATFILENAME + '.' + i + ".log");
                }
                String cmd = "logcat -v time -f " + files[0].getAbsoluteFile();
                Runtime.getRuntime().exec(cmd);
                while (!Thread.currentThread().isInterrupted()) {
                    long sizeKB = files[0].length() / 1024;
                    long sizeMB = sizeKB / 1024;

                    // Integer division means rotation starts at 3072 bytes (3 KB), not just above
                    // 2048.
                    if (sizeKB > 2) {
                        // Walking down from 4 moves each file only after the slot above it has
                        // been vacated.
                        for (int i = 4; i >= 0; i--) {
                            if (files[i].exists()) {
                                files[i].renameTo(files[i + 1]);
                            }
                        }
                    }
                    SystemClock.sleep(10000);
                }
            } catch (Exception e) {
                Logs.getInstance().createLog("Failed to save logcat in file");
            }
    }
}
