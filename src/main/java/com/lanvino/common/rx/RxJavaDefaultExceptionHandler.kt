package com.lanvino.common.rx

import com.lanvino.common.util.CrashInDebug
import io.reactivex.plugins.RxJavaPlugins

private const val TAG = "RxJavaDefaultExceptionHandler"

/**
 * Sets the handler for errors that Rx cannot deliver (e.g. after a stream was disposed):
 * they are reported through [CrashInDebug] instead of ending the process.
 */
fun set() {
    RxJavaPlugins.setErrorHandler { throwable -> CrashInDebug.with(TAG, throwable) }
}
