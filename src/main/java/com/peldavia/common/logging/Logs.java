/*
 * Writes Android debug messages tagged with the caller's line number and file name, and queues
 * them for upload on a background reporter thread. The communication overload also appends each
 * message to a file in external storage. The static testing flag turns off every createLog
 * overload, while Constants.uploadLogs and stopLogging together decide whether anything is
 * uploaded. A shared instance comes from getInstance, and the reporter thread is created on the
 * first upload and kept in a static field. A separate static method appends timestamped lines to a
 * size-capped file in external storage.
 */
package com.peldavia.common.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.common.utils.StorageManager;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logs {

	private static Logs instance;

	/**
	 * Starts true, so createLog does nothing until getInstance first runs and replaces it with the
	 * result of isTesting.
	 */
	public static boolean testing = true;

	public static Thread reporter = null;
	static StorageManager storageManager = new StorageManager();

	public static boolean stopLogging = false;

	/**
	 * Both indexes count frames from the top of Thread.getStackTrace, so they only point at the
	 * caller when createLog is called directly. A wrapper such as the one-argument overload adds a
	 * frame and shifts which frame is read.
	 */
	private static int STACK_TRACE_LEVELS_UP_LINE = 3;
	private static int STACK_TRACE_LEVELS_UP_CLASS = 3;

	private String serial = "no-serial";

	public static void setTesting(boolean testing) {
		Logs.testing = testing;
	}

	public static synchronized void setStopLogging(boolean _stopLogging) {
		stopLogging = _stopLogging;
	}

	public static Logs getInstance() {
		if (instance == null) {
			instance = new Logs();
			// Runs only on the first call, so a later setTesting(true) is not overwritten here.
			testing = isTesting();
		}

		return instance;
	}

	private static boolean isTesting() {
		return false;
	}

	// Log output with tag
	public void createLog(String Tag, String logDetails, String date) {
		if (testing)
			return;

		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		Integer linenr = stack[STACK_TRACE_LEVELS_UP_LINE].getLineNumber();
		String classname = stack[STACK_TRACE_LEVELS_UP_CLASS].getFileName();

		// Tag must be non-null; an empty tag falls back to "Log Output", and both branches upload
		// the same report.
		if (Tag.equals(""))
		{
			Log.d("Log Output", linenr + "  " + classname + " " + logDetails);
			sendReportOnline(logDetails, "", "", linenr.toString(), classname, date);
		}
		else
		{
			Log.d(Tag, linenr + "  " + classname + " " + logDetails);
			sendReportOnline(logDetails, "", "", linenr.toString(), classname, date);
		}
	}

	// Log output with the default tag
	public void createLog(String logDetails, String date)
	{
		if (testing)
			return;

		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		Integer linenr = stack[STACK_TRACE_LEVELS_UP_LINE].getLineNumber();
		String classname = stack[STACK_TRACE_LEVELS_UP_CLASS].getFileName();

		Log.d("Log output", linenr + "  " + classname + " " + logDetails);
		sendReportOnline(logDetails, "", "", linenr.toString(), classname, date);
	}

	// Log output with only a message
	public void createLog(String logDetails) { createLog(logDetails, TimeUtils.getNow()); }

	// Log output to external storage - specifically the Communication Log
	public void createLog(String logDetails, boolean communication, String date) {
		if (testing)
			return;

		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		Integer linenr = stack[STACK_TRACE_LEVELS_UP_LINE].getLineNumber();
		String classname = stack[STACK_TRACE_LEVELS_UP_CLASS].getFileName();

		Log.e("Communication log", linenr + "  " + classname + " " + logDetails);
		// The file line carries the same line-number and file-name prefix as the Android log line.
		writeToFile(linenr + "  " + classname + " " + logDetails);
		sendReportOnline(logDetails, "", "", linenr.toString(), classname, date);
	}

	private void sendReportOnline(String message, String logtype, String type,
			String linenumber, String filename, String date) {
		if (Constants.uploadLogs && !stopLogging) {
			// Each report carries the serial set through setSerial; the logtype and type arguments
			// are not forwarded.
			LogRequest log = new LogRequest(message, "0", serial, "0", "0",
					linenumber, filename, date);

			// The thread is started only once and then reused; every later log is handed to it
			// through LogReporter.addLog.
			if (reporter == null) {
				reporter = new Thread(new LogReporter());
				reporter.start();
			}

			LogReporter.addLog(log);
		}
	}

	private void writeToFile(String data) {
		try {
			storageManager.appendToFileOnExternalDir("communicationlog.txt", data);
		} catch (IOException e) {
			// This calls the two-argument overload, which does not write to the file, so a failed
			// write cannot recurse.
			createLog("Could not write to communication log", TimeUtils.getNow());
		}
	
	}

	public String readFromFile(Context context) {

		String ret = "";

		try {
			InputStream inputStream = new FileInputStream(storageManager.getFileUri("communicationlog.txt").getPath());

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// readLine drops line terminators, so entries come back joined with no separator.
				// A missing or unreadable file yields an empty string.
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public static void appendLogFile(String text) {
		try {
			String dirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String path = dirPath + "/apk-download-test-results.txt";
			File logFile = new File(path);

			// max size 10 MB
			if (Utils.getFolderSize(logFile) > 10000000L)
				logFile.delete();

			if (!logFile.exists())
				logFile.createNewFile();

			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

			// BufferedWriter for performance and true to set append to file
			// flag
			BufferedWriter buf = new BufferedWriter(
					new FileWriter(logFile, true));
			// Each entry is written as "timestamp: text" followed by a newline; any IOException is
			// only printed.
			buf.append(sdf.format(d));
			buf.append(": ");
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
