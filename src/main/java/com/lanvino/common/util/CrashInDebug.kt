package com.lanvino.common.util

import android.content.Context
import com.lanvino.common.BuildConfig
import com.lanvino.common.crashlytics.ICrashlytics

/**
 * Reports a condition that should not happen: in debug builds it crashes (throws), so the
 * problem is seen at once; in release builds it is logged as an error and, once [init] has
 * been called, added as context to the next crash report.
 */
object CrashInDebug {

    @Volatile
    private var crashlytics: ICrashlytics? = null

    /** Adds the crash reporting that release builds report to. */
    fun init(context: Context, crashlytics: ICrashlytics) {
        this.crashlytics = crashlytics
    }

    @JvmStatic
    fun with(tag: String, message: String?) {
        report(tag, message, null)
    }

    @JvmStatic
    fun with(tag: String, throwable: Throwable?) {
        report(tag, throwable?.toString(), throwable)
    }

    @JvmStatic
    fun with(tag: String, message: String?, throwable: Throwable?) {
        report(tag, message, throwable)
    }

    private fun report(tag: String, message: String?, throwable: Throwable?) {
        if (BuildConfig.DEBUG) {
            throw RuntimeException("$tag: $message", throwable)
        }
        Log.e(tag, message ?: "", throwable)
        crashlytics?.logContextInfo(tag, if (throwable != null) "$message\n${android.util.Log.getStackTraceString(throwable)}" else message ?: "")
    }
}
