/*
 * Catches uncaught exceptions process-wide and writes each stack-trace chain to a private
 * crash-<millis>.cr file. It uploads stored reports when DeviceCompat reports Wi-Fi. register must
 * run first, as it installs the singleton as the default handler. uncaughtException and
 * handleException both save and then send; sendCrashReportsToServer passes every .cr file, in name
 * order, to postReport and deletes it afterwards. postReport turns a file into an ErrorLog and
 * sends it only while all logging is off, and uncaughtException ends by killing the process.
 */
package com.norbelia.android.player.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.index.ErrorLog;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.service.network.ErrorLogRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

public final class CrashReporter implements UncaughtExceptionHandler {
	// System default uncaught exception handler
	private UncaughtExceptionHandler defaultHandler;
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static CrashReporter instance;

	private CrashReporter() {
	}

	/**
	 * Gets a reference of CrashReporter
	 * 
	 * @return Instance of CrashReporter
	 */
	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	/**
	 * Registers this CrashReporter class
	 */
	public void register() {
		// get system defaultHandler
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// use this handler
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Loads crash info from specified file
	 * 
	 * @param file
	 */
	private static String loadCrashInfo(File file) {
		// Returns null when there is no context or any read fails, and postReport treats null as
		// nothing to send.
		String crashInfo = null;

		TLog.info("<CrashHandler>", "loadCrashInfo()... ");
		if (PlayerLauncher.appContext == null) {
			TLog.warn("<CrashHandler>", "mContext is null");

			return crashInfo;
		}
		try {
			// Only the name is used: openFileInput looks it up in the app's private files
			// directory, the same directory that saveCrashInfoToFile writes to and that
			// sendCrashReportsToServer lists.
			FileInputStream fis = PlayerLauncher.appContext.openFileInput(file.getName());
			try {
				int len = fis.available();
				TLog.debug("<CrashHandler>", "size: " + len);
				byte[] content = new byte[len];
				fis.read(content);
				crashInfo = (new String(content));
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			TLog.error("<CrashHandler>", "an error occured while reading crash file..." + e.toString());
			crashInfo = null;
		}

		return crashInfo;
	}

	/**
	 * Saves the crash info to the file
	 * 
	 * @param ex
	 * @return The file name
	 */
	private static String saveCrashInfoToFile(Throwable ex) {
		String fileName = null;

		TLog.info("<CrashHandler>", "saveCrashInfoToFile()...");
		if (PlayerLauncher.appContext == null) {
			TLog.warn("<CrashHandler>", "mContext is null");

			return fileName;
		}
		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		Throwable cause = ex;
		// Prints ex and then each cause in turn, so the traces of wrapped exceptions are kept too;
		// ex must not be null.
		do {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		} while (cause != null);
		String result = info.toString();
		printWriter.close();

		// An empty trace writes no file, and null is returned.
		if ((result == null) || (result.length() == 0)) {
			fileName = null;
		} else {
			try {
				long timestamp = System.currentTimeMillis();
				// The name comes from the millisecond time; while timestamps have the same number
				// of digits, the name order used by sendCrashReportsToServer is also time order.
				String name = "crash-" + timestamp + ".cr";
				FileOutputStream fos = PlayerLauncher.appContext.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					fos.write(result.getBytes());
					fos.flush();
				} finally {
					fos.close();
				}
				TLog.warn("<CrashHandler>", "Write to file: " + name + ", CrashInfo: " + result);
				fileName = name;
			} catch (Exception e) {
				TLog.error("<CrashHandler>", "an error occured while writing report file..." + e.toString());
			}
		}

		return fileName;
	}

	/**
	 * Follows the same save-then-send path as uncaughtException, but shows no toast and leaves the
	 * process running.
	 */
	public final void handleException(Throwable ex) {
		saveCrashInfoToFile(ex);
		// Sending waits for Wi-Fi; otherwise the .cr file stays on disk and goes out on a later
		// call of sendCrashReportsToServer.
		boolean mdmCode = DeviceCompat.isWifiNetwork();
		if (mdmCode) {
			sendCrashReportsToServer();
		} else {
			TLog.debug("<CrashHandler>", "no active network, sendCrashReportsToServer() next time");
		}
	}

	/**
	 * Sends the crash reports to sever side
	 * 
	 * @param file
	 */
	private void postReport(File file) {
		TLog.info("<CrashHandler>", "postReport()...");
		if (PlayerLauncher.appContext == null) {
			TLog.warn("<CrashHandler>", "mContext is null");

			return;
		}

		// Reports are only sent to the server while logging is disabled
		final boolean toServer = !TLog.isAnyEnabled();
		// Checks that the path is a regular file before reading, so a name that disappeared or
		// became a directory is skipped.
		if (!file.isFile()) {
			TLog.warn("<CrashHandler>", "crash file not exists");

			return;
		}

		// Retrieve error infomation
		String crashInfo = loadCrashInfo(file);
		if (crashInfo == null) {
			TLog.warn("<CrashHandler>", "crashInfo is null");

			return;
		}

		TLog.warn("<CrashHandler>", "postReport()/" + file.getName());

		ErrorLog errorLog = new ErrorLog();
		// The report time is the file's modification time, which is when the crash was written,
		// not when it is sent.
		errorLog.time = file.lastModified();
		errorLog.model = Build.MODEL; // For example:"HTC Desire"
		errorLog.osVersion = "adr";
		// versionname and dc are read from the properties that FileHelper loads for the app
		// context.
		errorLog.appVersion = (String) FileHelper.loadProperties(PlayerLauncher.appContext).get("versionname");
		errorLog.error = crashInfo;

		String deviceCode = (String) FileHelper.loadProperties(PlayerLauncher.appContext).get("dc");
		errorLog.deviceCode = deviceCode;

		ConnectivityManager connectivity = (ConnectivityManager) PlayerLauncher.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The active network's type name decides mdmCode: 1 for WIFI, otherwise 0.
		boolean mdmCode = "WIFI".equals(connectivity.getActiveNetworkInfo().getTypeName());

		errorLog.mdmCode = (mdmCode ? 1 : 0);
		errorLog.apiLevel = String.valueOf(Build.VERSION.SDK_INT);
		if (toServer) {
			TLog.info("<CrashHandler>", "connErrorLogRequest()...");
			new ErrorLogRequest(errorLog).sendErrorLog();
		}

		// CR and LF become spaces so the report logs as one line; it is logged whether or not it
		// was sent.
		String errorData = errorLog.toString();
		if (errorData != null) {
			errorData = errorData.replace('\n', ' ');
			errorData = errorData.replace('\r', ' ');
		}
		TLog.error("<CrashHandler>", "postReport()/" + errorData);
	}

	public final void sendCrashReportsToServer() {
		TLog.info("<CrashHandler>", "sendCrashReportsToServer()...");

		File file = null;
		if (PlayerLauncher.appContext != null)
			file = PlayerLauncher.appContext.getFilesDir();
		String[] crFiles = (file != null) && (file.isDirectory()) ? file.list(new CrashReportFilter(this)) : null;
		if ((crFiles != null) && (crFiles.length > 0)) {
			TLog.warn("<CrashHandler>", crFiles.length + " crash reports found");

			// The TreeSet sorts the names lexically and drops duplicates before posting.
			TreeSet sortedFiles = new TreeSet();
			sortedFiles.addAll(Arrays.asList(crFiles));
			File crFileDir = null;
			if (PlayerLauncher.appContext != null)
				crFileDir = PlayerLauncher.appContext.getFilesDir();
			for (Iterator iter = sortedFiles.iterator(); iter.hasNext();) {
				String fileName = (String) iter.next();
				if (crFileDir != null) {
					File cr = new File(crFileDir, fileName);
					// The file is deleted after postReport returns, even when postReport returned
					// early without sending anything.
					postReport(cr);
					cr.delete();
				}
			}
		} else
			TLog.verbose("<CrashHandler>", "No crash report found");
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		if ((ex != null)) {
			String message = ex.toString();
			TLog.error("<CrashHandler>", message);

			// Show the error message via a toast
			if (TLog.isAnyEnabled()) {
				if (message != null) {
					// The toast runs on its own thread with its own Looper, since this handler can
					// run on any thread.
					new CrashToastThread(this, message).start();
				}
			}

			saveCrashInfoToFile(ex);

			boolean mdmCode = DeviceCompat.isWifiNetwork();
			if (mdmCode) {
				sendCrashReportsToServer();
			} else
				TLog.debug("<CrashHandler>", "no active network, sendCrashReportsToServer() next time");
		}

		// Wait briefly before killing the process
		try {
			// The 500 ms pause gives the toast thread time to show before the kill; an interrupt
			// only shortens the pause.
			Thread.sleep(500);
		} catch (InterruptedException ex1) {
		}

		// Kill current process
		int pid = Process.myPid();
		TLog.verbose("<CrashHandler>", "killProcess(" + pid + ")");
		Process.killProcess(pid);
		// Exits with status 10 if the process is still running after killProcess.
		System.exit(10);
	}
}
