/*
 * Binds AppLog to Android's Log: a static initializer installs an anonymous IImplement whose
 * methods pass each call to the matching Log level, so logging works once LogUtils has been
 * loaded.
 */
package com.renvetro.jkpptools;

import android.util.Log;

public class LogUtils {
    // Calling this triggers the static initializer that installs the log implementation
    public static void init() { }

    static {
        // Replaces any implementation installed earlier and discards the previous one that
        // setImplement returns.
        AppLog.setImplement(new AppLog.IImplement() {
            @Override
            public int e(String tag, String msg) {
                return Log.e(tag, msg);
            }
            @Override
            public int w(String tag, String msg) {
                return Log.w(tag, msg);
            }
            @Override
            public int i(String tag, String msg) {
                return Log.i(tag, msg);
            }
            @Override
            public int d(String tag, String msg) {
                // Debug messages also go to standard error as "DEBUG [tag] msg", e.g. tag "Kmi"
                // and msg "start" print "DEBUG [Kmi] start".
                System.err.println(String.format("DEBUG [%s] %s", tag, msg));
                return Log.d(tag, msg);
            }
            @Override
            public int v(String tag, String msg) {
                return Log.v(tag, msg);
            }

            @Override
            public int e(String tag, String msg, Throwable err) {
                // The Throwable is appended after a space as its toString() text, so no stack
                // trace is logged: msg "read failed" with an IOException("timeout") gives "read
                // failed java.io.IOException: timeout".
                return Log.e(tag, String.format("%s %s", msg, err.toString()));
            }
            @Override
            public int w(String tag, String msg, Throwable err) {
                return Log.w(tag, String.format("%s %s", msg, err.toString()));
            }
            @Override
            public int i(String tag, String msg, Throwable err) {
                return Log.i(tag, String.format("%s %s", msg, err.toString()));
            }
            @Override
            public int d(String tag, String msg, Throwable err) {
                return Log.d(tag, String.format("%s %s", msg, err.toString()));
            }
            @Override
            public int v(String tag, String msg, Throwable err) {
                return Log.v(tag, String.format("%s %s", msg, err.toString()));
            }
        });
    }
}
