package com.peldavia.common.utils;

import android.content.Context;

import com.peldavia.common.logging.Logs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a file from the app's files dir (or an absolute path) into location
 * (relative to the app's files dir; "" = the files dir itself).
 */
public class Decompress {

    private final String zipFile;
    private final String location;
    private final Context context;

    public Decompress(String zipFile, String location, Context context) {
        this.zipFile = zipFile;
        this.location = location == null ? "" : location;
        this.context = context;
    }

    /**
     * @return the name of the last file extracted (location + entry name), or null if nothing was extracted.
     */
    public String unzip() throws IOException {
        File source = new File(zipFile).isAbsolute() ? new File(zipFile) : context.getFileStreamPath(zipFile);
        File targetDir = location.isEmpty() ? context.getFilesDir()
                : (new File(location).isAbsolute() ? new File(location) : new File(context.getFilesDir(), location));
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        String extracted = null;

        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(source))) {
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(targetPath))
                    throw new IOException("Zip entry outside target dir: " + entry.getName());

                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists())
                        parent.mkdirs();
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                        copy(zin, os, buffer);
                    }
                    extracted = location + entry.getName();
                    Logs.getInstance().createLog("Unzipped " + entry.getName(), TimeUtils.getNow());
                }
                zin.closeEntry();
            }
        }
        return extracted;
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
