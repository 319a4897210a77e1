package com.lanvino.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.modules.BriaGraph;

/**
 * The application's handler of uncaught exceptions: it hands the exception to the crash reporting,
 * records that the application crashed (read at the next start) and then hands the exception on
 * to the handler that was installed before it.
 */
public class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CpcExceptionHandler";
	private static final String PREFS_NAME = "CpcExceptionHandler";
	private static final String KEY_CRASHED = "crashed";

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private CpcExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
		mContext = context;
		mPrevious = previous;
	}

	public static void register(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CpcExceptionHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler(context.getApplicationContext(), current));
	}

	/** Whether the previous session ended in a crash; the record is kept. */
	public static boolean checkIfCrashed(Context context) {
		boolean crashed = prefs(context).getBoolean(KEY_CRASHED, false);
		if (crashed) {
			Log.w(TAG, "The previous session ended in a crash");
		}
		return crashed;
	}

	/** Whether the previous session ended in a crash; the record is cleared. */
	public static boolean checkIfCrashedAndResetStatus(Context context) {
		boolean crashed = checkIfCrashed(context);
		prefs(context).edit().remove(KEY_CRASHED).apply();
		return crashed;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			BriaGraph.INSTANCE.getCrashlytics().recordCrash(thread, throwable);
			prefs(mContext).edit().putBoolean(KEY_CRASHED, true).commit();
		} catch (Throwable t) {
			// The crash is handed on below in any case.
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, throwable);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
