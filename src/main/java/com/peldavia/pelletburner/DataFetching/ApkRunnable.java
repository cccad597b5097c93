/*
 * Runs as an endless background loop that polls the controller for a newer APK, downloads it in
 * chunks and reports when it is ready to install. Each cycle first polls the controller and local
 * front data every few seconds until a version greater than the built-in one is offered. It then
 * waits for the user to be idle and fetches the file over ControllerConnection, appending each
 * chunk to a file on external storage. The byte offset is saved in SecurePreferences so an
 * interrupted download resumes where it stopped. A finished file is checked with PackageManager,
 * and results reach the Handler as messages 202 (ready) or 201 (error), while progress and state
 * codes are posted on EventBus.
 */
package com.peldavia.pelletburner.DataFetching;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.common.events.ApkDownloadPercentUpdatedEvent;
import com.peldavia.common.events.ApkDownloadSizeChangedEvent;
import com.peldavia.common.events.ApkDownloadStateUpdatedEvent;
import com.peldavia.common.events.ApkDownloadVersionChanged;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ChecksumException;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.exception.VersionNotFoundException;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.LocalDataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Only run reads and writes the flags below, apart from dispatchNewAppReady and dispatchError,
 * which run is the only shown caller of.
 */
public class ApkRunnable implements Runnable, IApkRunnable {
    private static final String TAG = ApkRunnable.class.getSimpleName();

    /**
     * Both pauses are in milliseconds (10 s); the download-busy value is only used in log text,
     * because the busy branch relies on the sleep at the top of the poll loop.
     */
    private final int SCAN_PAUSE_TIME = 10000;
    private final int SCAN_PAUSE_TIME_DOWNLOAD_BUSY = 10000;
    /**
     * Four minutes without a touch must pass before a download starts.
     */
    private final int TOUCHED_PAUSE_TIME = 240000;

    /**
     * Bytes asked for per read; the offset also moves by this amount per iteration, whatever
     * length was actually requested.
     */
    private final int CHUNK_SIZE = 1400;
    private final int CHUNK_AMOUNT = 1;
    /**
     * RETRY_COUNT starts at 0 and is compared with <=, so eleven checksum retries are allowed and
     * the twelfth checksum failure ends the download.
     */
    private final int RETRY_LIMIT = 10;

    private final String FOLDER = "/NBE/";
    private final String FILE_NAME_PREFIX = "NBE-V13-";
    private final String FILE_NAME_EXTENSION = ".apk";
    /**
     * Evaluated once when the instance is built, from the external storage root plus FOLDER.
     */
    private final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + FOLDER;

    protected Handler handler;

    /**
     * Set when a newer version is found; cleared by both dispatch methods and at the end of every
     * download attempt.
     */
    private boolean isDownloading = false;
    /**
     * True when the chunk loop stopped for disconnection or touch, so the completion check is
     * skipped and the saved offset is kept for resuming.
     */
    private boolean shouldBlockFinish = false;
    private boolean isWaiting = true;

    /**
     * Limits the version-0 debug log and event to the first five occurrences; reset once a newer
     * version is seen.
     */
    private int versionZeroLogs = 0;

    public ApkRunnable(Handler handler) {
        this.handler = handler;
    }

    final private boolean TESTING_MODE = false;

    @Override
    public synchronized void run() {
        // -1 marks "size not yet read"; it stays so if the poll loop is left through a missing
        // busy flag.
        int apkSize = -1;

        // Get the version of the app
        String version = "1.757";
        version = version.replace(".", "");
        // "1.757" becomes "1757" and then 1757, the number the controller's apk_version is
        // compared against.
        int localAppVersion = Integer.parseInt(version);
        String requestedVersion = "";

        isWaiting = true;

        while(true) {
            // Each pass of this outer loop is one poll-wait-download cycle, so the per-cycle
            // values are reset here.
            EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(0));

            apkSize = -1;
            requestedVersion = "";
            isWaiting = true;

            // Left by break only when a newer version is found or a busy flag is missing; every
            // other path continues polling.
            while (true) {
                try {
                    Thread.sleep(SCAN_PAUSE_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // On the app relay an extra pause is added, so each pass waits 20 s in total.
                if (ControllerConnection.getInstance().connectedOnAppRelay()) {
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(22));
                    try {
                        Thread.sleep(SCAN_PAUSE_TIME);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                String downloadBusyFlag = (String)ControllerDataModel.getInstance().getFrontData().get("download_busy");
                if (downloadBusyFlag == null) {
                    String log = "Download Busy flag is null";
                    Logs.appendLogFile(log);
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(2));
                    // A missing flag skips the remaining checks and goes straight to the download step
                    break;
                }
                // Only the exact string "1" counts as busy; any other value lets the checks go on.
                boolean downloadBusy = downloadBusyFlag.equals("1");
                if (downloadBusy){
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(1));
                    Log.d(TAG, "Download Busy flag is set, sleeping for " + SCAN_PAUSE_TIME_DOWNLOAD_BUSY +"ms");
                    String logBuilder = "Download Busy flag is set, sleeping for " + SCAN_PAUSE_TIME_DOWNLOAD_BUSY + "ms";
                    Logs.appendLogFile(logBuilder);
                    continue;
                }
                // Unlike the download flag, the upload flag is read from LocalDataModel.
                String uploadBusyFlag = (String)LocalDataModel.getInstance().getFrontData().get("upload_busy");
                if (uploadBusyFlag == null) {
                    String log = "Upload Busy flag is null";
                    Logs.appendLogFile(log);
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(4));
                    // A missing flag skips the remaining checks and goes straight to the download step
                    break;
                }

                boolean uploadBusy = uploadBusyFlag.equals("1");
                if (uploadBusy) {
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(3));
                    Log.d(TAG, "Upload Busy flag is set, sleeping for" + SCAN_PAUSE_TIME + "ms");
                    String logBuilder = "Upload Busy flag is set, sleeping for " + SCAN_PAUSE_TIME + "ms";
                    Logs.appendLogFile(logBuilder);
                    continue;
                }

                // If the sleep below is interrupted, the catch falls through and polling carries
                // on to the version check although the state is not CONNECTED.
                if (ControllerConnection.getInstance().getState() != State.CONNECTED) {
                    try {
                        Log.d(TAG, "Not connected, Sleeping update downloader");
                        String logBuilder = "Not connected, sleeping for: " + SCAN_PAUSE_TIME;
                        Logs.appendLogFile(logBuilder);
                        EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(5));
                        Thread.sleep(SCAN_PAUSE_TIME);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Read APK version and Apk size
                Map<String, String> frontData = ControllerDataModel.getInstance().getFrontData();
                // Both keys must be present; otherwise the poll repeats without reading either.
                if(!frontData.containsKey("apk_version") || !frontData.containsKey("apk_filesize")) {
                    continue;
                }
                requestedVersion = frontData.get("apk_version");
                String logBuilder2 = "Controller reporting APK version " + requestedVersion;
                Logs.appendLogFile(logBuilder2);
                EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(6));

                // A version of "0" is skipped before any number parsing.
                if (requestedVersion.equals("0")) {
                    if (versionZeroLogs++ < 5) {
                        Log.d(TAG, "Controller reporting APK version 0, sleeping");
                        EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(7));
                    }
                    continue;
                }

                String apk_size_string = frontData.get("apk_filesize");
                int requestedVersionInt = Integer.parseInt(requestedVersion);
                apkSize = Integer.parseInt(apk_size_string);
                String message2 = "APK Size: " + apk_size_string;
                Logs.appendLogFile(message2);
                EventBus.getDefault().post(new ApkDownloadSizeChangedEvent(apkSize));
                EventBus.getDefault().post(new ApkDownloadVersionChanged(requestedVersionInt));

                // Only a strictly greater version proceeds; for example "1758" > 1757 starts the
                // file check, while "1757" leaves isDownloading false and the poll repeats.
                if (requestedVersionInt > localAppVersion) {
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(8));
                    versionZeroLogs = 0;
                    // If a complete, valid copy of this version is already on disk, skip the download
                    try {
                        // getFileName creates an empty file when none exists, so exists() is then
                        // true and the length comparison does the real check: a new empty file has
                        // length 0.
                        File file = getFileName(requestedVersion);
                        if (file.exists()) {
                            EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(9));
                            int size = Integer.parseInt(String.valueOf(file.length()));
                            // A partial file fails this comparison and falls through to the
                            // download, which appends from the saved offset.
                            if (size == apkSize) {
                                EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(10));
                                PackageManager pm = App.getAppContext().getPackageManager();
                                PackageInfo packageArchiveInfo;

                                // Returns null when the file cannot be read as an APK archive.
                                packageArchiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                                if (packageArchiveInfo == null) {
                                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(12));
                                    String logMessage = "Package download but was not a valid APK, deleting and retrying";
                                    Logs.appendLogFile(logMessage);
                                    Log.i(TAG, "Package download failed, retrying");
                                    // After deletion the code falls through to the download step,
                                    // where getFileName recreates an empty file.
                                    file.delete();
                                } else {
                                    String logMessage = "Package: " + packageArchiveInfo.packageName + " Version: " + packageArchiveInfo.versionName + " is ready to install";
                                    Logs.appendLogFile(logMessage);
                                    Log.i(TAG, "Package: " + packageArchiveInfo.packageName + " Version: " + packageArchiveInfo.versionName + " is ready to install");
                                    // The archive's own versionCode must exceed 757 before the
                                    // ready message is sent; otherwise the file is only logged.
                                    if (packageArchiveInfo.versionCode > 757) {
                                        EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(11));
                                        dispatchNewAppReady(file.getAbsolutePath());
                                    }
                                    try {
                                        Logs.appendLogFile("Sleeping for: " + SCAN_PAUSE_TIME + "ms");
                                        Thread.sleep(SCAN_PAUSE_TIME);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Goes back to polling without downloading, so while the
                                    // controller offers this version the ready path repeats on
                                    // each poll.
                                    continue;
                                }
                            }
                        }
                    } catch (IOException e) {
                        EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(13));
                        e.printStackTrace();
                        Logs.appendLogFile("Error: " + e.getMessage());
                        dispatchError(301, e.getMessage());
                    }
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(21));
                    Log.e(TAG, "New Version Found " + requestedVersion + ", Downloading...");
                    String log = "New Version Found " + requestedVersion + ", Downloading...";
                    Logs.appendLogFile(log);
                    isDownloading = true;

                }


                // Only the newer-version branch sets isDownloading, so only it leaves the poll
                // loop this way.
                if (!isDownloading) {
                    continue;
                }
                break;
            }

            // Error 300 is reported but the flow continues; with a size of zero or less the chunk
            // loop below does not run.
            if (apkSize <= 0) {
                String message = "Invalid APK size ( size <= 0 )";
                EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(14));
                Logs.appendLogFile("Error: " + message);
                dispatchError(300, "Invalid Apk Size");
            }

            // Wait for the touch pause to expire
            while(true) {
                // Constants.lastTouched is compared with Date.getTime(), so both are epoch
                // milliseconds.
                Date d = new Date();
                EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(15));
                long diffUserInactivity = d.getTime() - Constants.lastTouched;
                isWaiting = diffUserInactivity < TOUCHED_PAUSE_TIME;

                try {
                    // The 3 s sleep comes before the idle test, so this wait lasts at least 3 s
                    // even when the user is already idle.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isWaiting) {
                    break;
                }
            }

            /**
             * Download the APK
             */

            if (requestedVersion.equals(""))
                requestedVersion = (String)LocalDataModel.getInstance().getFrontData().get("apk_version");
            // Counts checksum retries across the whole download, not per chunk.
            int RETRY_COUNT = 0;
            shouldBlockFinish = false;
            String message;

            try {
                message = "Starting download...";
                File file = getFileName(requestedVersion);
                // Opened in append mode, so new bytes follow the existing content; the file and
                // the saved offset stay in step only through the offset preference.
                FileOutputStream fos = new FileOutputStream(file, true);
                int offset = 0;
                // No saved offset means a fresh download from 0.
                if (SecurePreferences.contains(App.getContext(), "apk_download_offset")) {
                    offset = SecurePreferences.getIntPreference(App.getContext(), "apk_download_offset");
                }
                EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(16));
                Logs.appendLogFile(message);

                while (offset < apkSize) {
                    try {
                        Log.d(TAG, "Offset: " + offset);
                        EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(20));
                        // The request carries version, offset, the constant 1 and a length capped
                        // at the bytes left; for apkSize 3000 the offsets are 0, 1400 and 2800,
                        // with lengths 1400, 1400 and 200.
                        String CUR_CMD = "misc.app=" + requestedVersion + ","
                                + offset + "," + 1 + "," + (apkSize - offset < CHUNK_SIZE ? (apkSize - offset) : CHUNK_SIZE);
                        if (ControllerConnection.getInstance().getState() != State.CONNECTED) {
                            // Saving the current offset before breaking lets the next cycle
                            // request this same chunk again.
                            SecurePreferences.savePreferences(App.getContext(), "apk_download_offset", offset);
                            message = "Breaking & saving @ Offset: " + offset;
                            Log.d(TAG, message);
                            Logs.appendLogFile(message);
                            shouldBlockFinish = true;
                            break;
                        }

                        Date date = new Date();
                        // A touch in the last 30 s pauses the download the same way as a
                        // disconnect.
                        if (date.getTime() - Constants.lastTouched < 30000L) {
                            SecurePreferences.savePreferences(App.getContext(), "apk_download_offset", offset);
                            message = "Breaking & saving @ Offset: " + offset + "  due to user interaction";
                            Log.d(TAG, message);
                            Logs.appendLogFile(message);
                            shouldBlockFinish = true;
                            break;
                        }


                        byte[] data = ControllerConnection.getInstance().requestByteRead(CUR_CMD);

                        // Computed before this chunk is written, so it shows the share already
                        // stored; offset 1400 of 2800 reports 50%.
                        float progressAPK = offset * 100.0F / apkSize;
                        Log.i(TAG, "Downloading APK: " + progressAPK + "%");
                        EventBus.getDefault().post(new ApkDownloadPercentUpdatedEvent(progressAPK));
                        fos.write(data);
                        fos.flush();
                        // Saved only after the write succeeds, so a resume begins with the next
                        // chunk.
                        SecurePreferences.savePreferences(App.getContext(), "apk_download_offset", offset + CHUNK_SIZE);
                        Log.d(TAG, "Saving: " + (offset + CHUNK_SIZE));
                    } catch (ChecksumException cex) {
                        EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(19));
                        // Subtracting here cancels the increment at the end of the loop, so the
                        // same offset is requested again.
                        offset -= CHUNK_SIZE;

                        Logs.appendLogFile("Error (retry: " + RETRY_COUNT + "): " + cex.getMessage());

                        if (RETRY_COUNT <= RETRY_LIMIT) {
                            RETRY_COUNT++;
                        } else {
                            Logs.appendLogFile("Error (retry limit reached): " + cex.getMessage());
                            break;
                        }
                    } catch (VersionNotFoundException e) {
                        e.printStackTrace();
                        Logs.appendLogFile("Error: " + e.getMessage());
                        break;
                    } catch (ParseException | IOException e) {
                        Logs.appendLogFile(e.getMessage());
                        for(int z =0; z < e.getStackTrace().length; z++) {
                            Logs.appendLogFile(e.getStackTrace()[z].getFileName() + ":" + e.getStackTrace()[z].getLineNumber());
                        }
                        e.printStackTrace();
                        offset -= CHUNK_SIZE;
                        Logs.appendLogFile("Error: " + e.getMessage());
                    }

                    offset += CHUNK_SIZE;
                }
                // Reached when the loop ran to the end or stopped on the retry limit or a missing
                // version, but not after a disconnect or touch break.
                if (!shouldBlockFinish) {
                    EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(17));
                    Logs.appendLogFile("Download complete, checking package");
                    // Cleared so the next download of any version starts at offset 0.
                    SecurePreferences.savePreferences(App.getContext(), "apk_download_offset", 0);
                    fos.close();

                    PackageManager pm = App.getAppContext().getPackageManager();

                    PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);

                    if (packageArchiveInfo != null) {
                        message = "Valid package: " + packageArchiveInfo.packageName + " " + packageArchiveInfo.versionName + " " + packageArchiveInfo.versionCode;
                        Logs.appendLogFile(message);
                        // Same 757 threshold as the check on an already-present file.
                        if (packageArchiveInfo.versionCode > 757) {
                            dispatchNewAppReady(file.getAbsolutePath());
                        }
                    } else {
                        EventBus.getDefault().post(new ApkDownloadStateUpdatedEvent(18));
                        Log.i(TAG, "Package download failed, retrying");
                        String logMessage = "Package was unable to be opened, deleting apk and retrying";
                        Logs.appendLogFile(logMessage);
                        file.delete();
                        isDownloading = false;
                        // Restarts the outer loop, which polls again and downloads the deleted
                        // file afresh.
                        continue;
                    }
                }
                isDownloading = false;
            } catch (IOException e) {
                e.printStackTrace();
                isDownloading = false;
            }
        }
    }

    /**
     * Builds the path "NBE-V13-<version>.apk" under PATH, so version "1758" gives
     * ".../NBE/NBE-V13-1758.apk", and creates an empty file if it is absent; createNewFile throws
     * IOException when the folder does not exist.
     */
    private File getFileName(final String requestedVersion) throws IOException {
        final String name = (FILE_NAME_PREFIX + requestedVersion + FILE_NAME_EXTENSION);
        final File f = new File(PATH + name);

        if(!f.exists()) {
            f.createNewFile();
        }

        return f;
    }

    /**
     * Sends what-code 202 with the file path in the bundle; dispatchMessage runs the Handler's
     * handling at once on the calling thread rather than queuing it on the Handler's looper.
     */
    void dispatchNewAppReady(String filePath) {
        Bundle b = new Bundle();
        b.putInt("message", 202);
        b.putString("path", filePath);

        Message m = Message.obtain(handler, 202, null);
        m.setData(b);
        handler.dispatchMessage(m);
        String message = "Dispatching new app ready: " + filePath;
        Logs.appendLogFile(message);

        // Cleared here so the poll loop does not treat the cycle as still downloading.
        isDownloading = false;
    }

    /**
     * Sends what-code 201 with the numeric error and its text in the bundle, handled at once on
     * the calling thread like the ready message.
     */
    void dispatchError(int errorCode, String errorMessage) {
        Bundle b = new Bundle();
        b.putInt("message", 201);
        b.putInt("error", errorCode);
        b.putString("error-message", errorMessage);

        Message m = Message.obtain(handler, 201, null);
        m.setData(b);
        handler.dispatchMessage(m);
        String message = "Dispatching error: " + errorCode + " message: " + errorMessage;
        Logs.appendLogFile(message);
        // Clearing the flag means any caller that still wants to download must set it again
        // afterwards, as the file-check error path does.
        isDownloading = false;
    }
}
