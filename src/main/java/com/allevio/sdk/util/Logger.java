/*
 * Gates android.util.Log behind a static minimum level and a default tag. configure either opens
 * every priority or shuts all output off. The info and error helpers all funnel into the two
 * println overloads, and the tagless helpers use the configured tag.
 */
package com.allevio.sdk.util;

import android.util.Log;

public final class Logger {

    private static String tag = "default";
    /**
     * Messages with a priority below this value are dropped. VERBOSE, the lowest Log priority,
     * lets everything through until configure is called.
     */
    private static int level = Log.VERBOSE;

    public static void configure(String tag, boolean enable) {
        Logger.tag = tag;
        // Integer.MAX_VALUE is above every Log priority, so disabling makes every println return
        // -1 without writing anything.
        Logger.level = enable ? Log.VERBOSE : Integer.MAX_VALUE;
    }

    public static int println(int priority, String tag, String msg) {
        // Example: with level VERBOSE (2) and priority INFO (4), 2 > 4 is false, so the message is
        // written. Once logging is disabled, MAX_VALUE > 4 drops it.
        if (level > priority) return -1; // ignored

        switch (priority) {
            case Log.VERBOSE:
                return Log.v(tag, msg);
            case Log.DEBUG:
                return Log.d(tag, msg);
            case Log.INFO:
                return Log.i(tag, msg);
            case Log.WARN:
                return Log.w(tag, msg);
            case Log.ERROR:
                return Log.e(tag, msg);
            case Log.ASSERT:
                return Log.wtf(tag, msg);
        }

        return -1; // unknown priority
    }

    public static int println(int priority, String tag, String msg, Throwable tr) {
        if (level > priority) return -1; // ignored

        switch (priority) {
            case Log.VERBOSE:
                return Log.v(tag, msg, tr);
            case Log.DEBUG:
                return Log.d(tag, msg, tr);
            case Log.INFO:
                return Log.i(tag, msg, tr);
            case Log.WARN:
                return Log.w(tag, msg, tr);
            case Log.ERROR:
                return Log.e(tag, msg, tr);
            case Log.ASSERT:
                return Log.wtf(tag, msg, tr);
        }

        return -1; // unknown priority
    }

    public static int info(String tag, String msg, Throwable tr) {
        return println(Log.INFO, tag, msg, tr);
    }

    public static int info(String tag, String msg) {
        return println(Log.INFO, tag, msg);
    }

    /**
     * Uses the tag set by configure, or "default" if configure was never called.
     */
    public static int info(String msg) {
        return println(Log.INFO, tag, msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return println(Log.ERROR, tag, msg, tr);
    }

    /**
     * Logs under the configured tag and treats the first argument as the message text.
     */
    public static int error(String msg, Throwable tr) {
        return println(Log.ERROR, tag, msg, tr);
    }
}
