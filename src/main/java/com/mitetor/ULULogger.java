/*
 * Gates Android log calls behind one static level that starts at LEVEL_NONE, so nothing is written
 * until enableVerbose raises it to LEVEL_VERBOSE. Each method logs only when the level is at least
 * its own threshold; for example, debug needs 4 and error needs 1.
 */
package com.mitetor;

import android.util.Log;

public class ULULogger {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;
    public static final int LEVEL_VERBOSE = 5;
    private static ULULogger instance;
    /**
     * Static, so the single instance and every caller share it.
     */
    private static int level = LEVEL_NONE;

    private static String TAG = "ULU";

    private ULULogger() {
    }

    /**
     * The instance is created lazily on the first call.
     */
    public static ULULogger getInstance() {
        if (instance == null)
            instance = new ULULogger();
        return instance;
    }

    /**
     * The tag argument is not used; the call only sets the level.
     */
    public void enableVerbose(String tag) {
        level = LEVEL_VERBOSE;
    }

    public void verbose(String tag, String message) {
        if (level >= LEVEL_VERBOSE)
            Log.v(tag, message);
    }

    public void debug(String tag, String message) {
        if (level >= LEVEL_DEBUG)
            Log.d(tag, message);
    }

    public void info(String tag, String message) {
        if (level >= LEVEL_INFO)
            Log.i(tag, message);
    }

    public void warn(String tag, String message) {
        if (level >= LEVEL_WARN)
            Log.w(tag, message);
    }

    /**
     * Overloads without a tag log under ULU with the throwable's stack trace.
     */
    public void warn(Throwable ex) {
        if (level >= LEVEL_WARN)
            Log.w(TAG, "", ex);
    }

    /**
     * A null message skips logging even when the level allows it.
     */
    public void warn(String message, Throwable ex) {
        if (level >= LEVEL_WARN && message != null)
            Log.w(TAG, message, ex);
    }

    public void error(String tag, String message) {
        if (level >= LEVEL_ERROR)
            Log.e(tag, message);
    }

    public void error(Throwable ex) {
        if (level >= LEVEL_ERROR)
            Log.e(TAG, "", ex);
    }

    public void error(String message, Throwable ex) {
        if (level >= LEVEL_ERROR && message != null)
            Log.e(TAG, message, ex);
    }
}
