package com.peldavia.common.utils;

import android.content.Context;
import android.net.Uri;

import com.peldavia.networkingrework.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Text files (e.g. communicationlog.txt) in the app's external files dir,
 * or in its internal files dir when no external storage is available.
 */
public class StorageManager {

    public StorageManager() {
    }

    public synchronized void appendToFileOnExternalDir(String fileName, String data) throws IOException {
        File file = getFile(fileName);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            writer.append(TimeUtils.getNow()).append(": ").append(data);
            writer.newLine();
        }
    }

    public synchronized void eraseFileOnExternalDir(String fileName) {
        File file = getFile(fileName);
        if (file.exists())
            file.delete();
    }

    public Uri getFileUri(String fileName) {
        return Uri.fromFile(getFile(fileName));
    }

    private File getFile(String fileName) {
        Context context = App.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        if (!dir.exists())
            dir.mkdirs();
        return new File(dir, fileName);
    }
}
