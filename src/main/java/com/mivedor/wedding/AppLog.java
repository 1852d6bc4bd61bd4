/*
 * Static pass-throughs to android.util.Log: verbose goes to v; debug, d and log to d; info to i;
 * warn and logWarning to w; error, e and logError to e, each with the same tag and message.
 */
package com.mivedor.wedding;

import android.util.Log;

/**
 * The app's logger: every level name the screens use, each written to android.util.Log.
 */
public final class AppLog {

    /**
     * Private, so the class, which holds only static methods, cannot be instantiated.
     */
    private AppLog() {
    }

    public static void verbose(String tag, String message) { Log.v(tag, message); }

    public static void debug(String tag, String message) { Log.d(tag, message); }

    public static void d(String tag, String message) { Log.d(tag, message); }

    public static void log(String tag, String message) { Log.d(tag, message); }

    public static void info(String tag, String message) { Log.i(tag, message); }

    public static void warn(String tag, String message) { Log.w(tag, message); }

    /**
     * The overloads taking a Throwable hand it to Log, which appends its stack trace to the
     * message.
     */
    public static void warn(String tag, String message, Throwable throwable) { Log.w(tag, message, throwable); }

    public static void logWarning(String tag, String message) { Log.w(tag, message); }

    public static void error(String tag, String message) { Log.e(tag, message); }

    public static void error(String tag, String message, Throwable throwable) { Log.e(tag, message, throwable); }

    public static void e(String tag, String message, Throwable throwable) { Log.e(tag, message, throwable); }

    public static void logError(String tag, String message, Throwable throwable) { Log.e(tag, message, throwable); }
}
