/*
 * Keeps one shared instance, which init installs as the process's default uncaught-exception
 * handler. Each exception goes to logcat and, once init has supplied a context, is appended with a
 * timestamp to the crash log. Uncaught exceptions then go on to the handler that was installed
 * before, so the usual crash handling still follows.
 */
package com.syderio.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/** Logs uncaught exceptions and those handed to it, appending each to the crash log in the app's files. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String LOG_FILE = "crash.log";
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler previous;
	private Context context;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping a repeated init keeps previous from pointing at this handler, which would make
		// uncaughtException call itself forever.
		if (current != this) {
			previous = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		logException(ex);
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}

	/**
	 * synchronized so entries from several threads don't interleave in the file.
	 */
	public synchronized void logException(Throwable ex) {
		Log.e(TAG, "exception", ex);
		if (context == null)
			return;
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), LOG_FILE), true))) {
			out.println(new Date());
			ex.printStackTrace(out);
		} catch (Exception e) {
			Log.e(TAG, "cannot write the crash log", e);
		}
	}
}
