package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.BuildConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Application log. Every line goes to android.util.Log; while file logging is on
 * (see {@link LogConfigurator}) it is also written to the log file in the app's files dir,
 * and info, warning and error lines to the simplified log file as well.
 */
public final class Log {

	private static final String LOG_FILE_NAME = "log.txt";
	private static final String SIMPLIFIED_LOG_FILE_NAME = "log_simplified.txt";
	private static final String SYSTEM_LOG_FILE_NAME = "system_log.txt";
	private static final String FATAL_MESSAGE_FILE_NAME = "fatal_message.txt";
	private static final String DESCRIPTION_FILE_NAME = "description.txt";

	private static volatile boolean sEnabled = true;
	private static volatile boolean sFileLogging = false;
	private static File sFilesDir;
	private static Writer sFileWriter;
	private static Writer sSimplifiedFileWriter;

	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	private Log() {
	}

	//region Configuration
	// ================================================================================================

	/** Remembers the files dir that the log files are written to. */
	static synchronized void init(Context context) {
		sFilesDir = context.getApplicationContext().getFilesDir();
	}

	/** Turns writing to the log files on or off. */
	static synchronized void setFileLogging(boolean fileLogging) {
		sFileLogging = fileLogging;
		if (!fileLogging) {
			closeFile();
			closeSimplifiedFile();
		}
	}

	/** Turns all logging off or back on (in memory only). */
	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	/** Whether the log is being written to file, so that it can be sent. */
	public static boolean isLoggingEnabled() {
		return sEnabled && sFileLogging;
	}

	//endregion

	//region Logging
	// ================================================================================================

	public static void v(String tag, String msg) {
		log(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable t) {
		log(android.util.Log.VERBOSE, tag, msg, t);
	}

	public static void d(String tag, String msg) {
		log(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		log(android.util.Log.DEBUG, tag, msg, t);
	}

	public static void i(String tag, String msg) {
		log(android.util.Log.INFO, tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable t) {
		log(android.util.Log.INFO, tag, msg, t);
	}

	public static void w(String tag, String msg) {
		log(android.util.Log.WARN, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable t) {
		log(android.util.Log.WARN, tag, msg, t);
	}

	public static void w(String tag, Throwable t) {
		log(android.util.Log.WARN, tag, "", t);
	}

	public static void e(String tag, String msg) {
		log(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(android.util.Log.ERROR, tag, msg, t);
	}

	public static void e(String tag, Throwable t) {
		log(android.util.Log.ERROR, tag, "", t);
	}

	/** Logs at debug level in debug builds only. */
	public static void inDebug(String tag, String msg) {
		if (BuildConfig.DEBUG) d(tag, msg);
	}

	/** Logs at info level in debug builds only. */
	public static void iInDebug(String tag, String msg) {
		if (BuildConfig.DEBUG) i(tag, msg);
	}

	/** Logs at warning level in debug builds only. */
	public static void wInDebug(String tag, String msg) {
		if (BuildConfig.DEBUG) w(tag, msg);
	}

	/** Logs an exception under the name of the class that caught it. */
	public static void ex(Throwable t) {
		StackTraceElement caller = getCaller();
		String tag = caller != null ? simpleClassName(caller.getClassName()) : "Log";
		log(android.util.Log.ERROR, tag, "Exception", t);
	}

	/** Logs the calling method. */
	public static void trace(String tag) {
		StackTraceElement caller = getCaller();
		log(android.util.Log.DEBUG, tag, caller != null ? "trace: " + caller.getMethodName() + " (" + caller.getFileName() + ":" + caller.getLineNumber() + ")" : "trace", null);
	}

	/**
	 * Reports a condition that must not happen: logged as an error with its stack, and kept as
	 * the fatal message that goes with a crash report.
	 */
	public static void fail(String tag, String msg) {
		fail(tag, msg, null);
	}

	public static void fail(String tag, String msg, Throwable t) {
		Throwable failure = t != null ? t : new Throwable("fail: " + msg);
		log(android.util.Log.ERROR, tag, "FAIL: " + msg, failure);
		saveFatalMessage(tag + ": " + msg + (t != null ? " - " + t : ""));
	}

	/** Fails (see {@link #fail(String, String)}) if the condition is false. */
	public static void assertTrue(boolean condition, String tag, String msg) {
		if (!condition) fail(tag, "Assertion failed: " + msg);
	}

	/** The stack of the caller, up to the given number of frames, one frame per line. */
	public static String getCallerStackStr(int depth) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		int start = callerIndex(stack);
		for (int i = start; i < stack.length && i < start + depth; i++) {
			sb.append(stack[i].toString()).append('\n');
		}
		return sb.toString();
	}

	private static void log(int priority, String tag, String msg, Throwable t) {
		if (!sEnabled) return;
		if (tag == null) tag = "";
		if (msg == null) msg = "null";
		String text = t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t);
		android.util.Log.println(priority, tag, text);
		if (sFileLogging) writeToFiles(priority, tag, text);
	}

	private static StackTraceElement getCaller() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int index = callerIndex(stack);
		return index < stack.length ? stack[index] : null;
	}

	/** Index of the first frame outside of this class and Thread.getStackTrace. */
	private static int callerIndex(StackTraceElement[] stack) {
		int i = 0;
		while (i < stack.length && (stack[i].getClassName().equals(Log.class.getName())
				|| stack[i].getClassName().equals(Thread.class.getName())
				|| stack[i].getClassName().startsWith("dalvik.system.VMStack"))) {
			i++;
		}
		return i;
	}

	private static String simpleClassName(String className) {
		int dot = className.lastIndexOf('.');
		return dot >= 0 ? className.substring(dot + 1) : className;
	}

	//endregion

	//region Files
	// ================================================================================================

	private static char levelChar(int priority) {
		switch (priority) {
			case android.util.Log.VERBOSE: return 'V';
			case android.util.Log.DEBUG: return 'D';
			case android.util.Log.INFO: return 'I';
			case android.util.Log.WARN: return 'W';
			default: return 'E';
		}
	}

	private static synchronized void writeToFiles(int priority, String tag, String text) {
		if (sFilesDir == null) return;
		String line;
		synchronized (sDateFormat) {
			line = sDateFormat.format(new Date()) + " " + levelChar(priority) + "/" + tag + "(" + android.os.Process.myTid() + "): " + text + "\n";
		}
		try {
			if (sFileWriter == null) sFileWriter = new FileWriter(new File(sFilesDir, LOG_FILE_NAME), true);
			sFileWriter.write(line);
			sFileWriter.flush();
			if (priority >= android.util.Log.INFO) {
				if (sSimplifiedFileWriter == null) sSimplifiedFileWriter = new FileWriter(new File(sFilesDir, SIMPLIFIED_LOG_FILE_NAME), true);
				sSimplifiedFileWriter.write(line);
				sSimplifiedFileWriter.flush();
			}
		} catch (IOException e) {
			android.util.Log.e("Log", "Writing the log file failed", e);
		}
	}

	/** Closes the log file; the next line opens it again. */
	public static synchronized void closeFile() {
		sFileWriter = close(sFileWriter);
	}

	/** Closes the simplified log file; the next line opens it again. */
	public static synchronized void closeSimplifiedFile() {
		sSimplifiedFileWriter = close(sSimplifiedFileWriter);
	}

	private static Writer close(Writer writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				android.util.Log.e("Log", "Closing the log file failed", e);
			}
		}
		return null;
	}

	/** Deletes the log files. Returns whether no log file is left. */
	public static synchronized boolean deleteFile(Context context) {
		closeFile();
		closeSimplifiedFile();
		File dir = context.getFilesDir();
		boolean result = true;
		for (String name : new String[]{LOG_FILE_NAME, SIMPLIFIED_LOG_FILE_NAME}) {
			File file = new File(dir, name);
			if (file.exists() && !file.delete()) result = false;
		}
		return result;
	}

	/** Saves the user's description of the problem, to go with the sent log. */
	public static boolean saveDescription(Context context, String description) {
		return writeTextFile(new File(context.getFilesDir(), DESCRIPTION_FILE_NAME), description);
	}

	/** Name of the file in the files dir that {@link #saveSystemLog} writes. */
	public static String getSystemFileName() {
		return SYSTEM_LOG_FILE_NAME;
	}

	/** Saves the last lines of the system log (logcat) to {@link #getSystemFileName()}. */
	public static boolean saveSystemLog(Context context, int maxLines) {
		File file = new File(context.getFilesDir(), SYSTEM_LOG_FILE_NAME);
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime", "-t", String.valueOf(maxLines)});
			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) sb.append(line).append('\n');
			}
			return writeTextFile(file, sb.toString());
		} catch (IOException e) {
			e(TAG, "saveSystemLog failed", e);
			return false;
		}
	}

	private static final String TAG = "Log";

	private static synchronized void saveFatalMessage(String message) {
		if (sFilesDir == null) return;
		writeTextFile(new File(sFilesDir, FATAL_MESSAGE_FILE_NAME), message);
	}

	/** Appends the kept fatal message, if there is one, to the given lines. */
	public static synchronized void appendFatalMessageToLines(Context context, List<String> lines) {
		File file = new File(context.getFilesDir(), FATAL_MESSAGE_FILE_NAME);
		if (!file.exists()) return;
		List<String> fatal = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new java.io.FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) fatal.add(line);
		} catch (IOException e) {
			e(TAG, "Reading the fatal message failed", e);
			return;
		}
		lines.add("Fatal message:");
		lines.addAll(fatal);
	}

	/** Deletes the kept fatal message. */
	public static synchronized void deleteFatalMessage(Context context) {
		File file = new File(context.getFilesDir(), FATAL_MESSAGE_FILE_NAME);
		if (file.exists() && !file.delete()) w(TAG, "Could not delete " + file);
	}

	private static boolean writeTextFile(File file, String text) {
		try (Writer writer = new FileWriter(file, false)) {
			writer.write(text != null ? text : "");
			return true;
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			android.util.Log.e(TAG, "Writing " + file + " failed\n" + sw);
			return false;
		}
	}

	//endregion
}
