/*
 * Gives the accounts code static logging calls. Each call passes its tag, its message and, for the
 * three-argument e, its throwable straight to the matching method of the app's Log.
 */
package com.lanvino.common.controller.accounts.core.utils;

import com.lanvino.common.util.Log;

/**
 * Log of the accounts component; it writes to the app log.
 */
public class AccountsLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
