/*
 * Static logging front end: each level method (e, w, i, d, v, with or without a Throwable)
 * forwards to whatever IImplement is installed, and returns 0 without logging while none is. The
 * installed implementation is process-wide shared state, so the backend must be set before any
 * message is meant to appear.
 */
package com.renvetro.jkpptools;

public class AppLog {
    /**
     * Null until setImplement is called; every forwarding method checks it on each call, so
     * swapping or clearing it takes effect from the next message.
     */
    private static IImplement _Implement = null;

    /**
     * Returns the previous implementation so a caller can restore it later; passing null turns
     * logging off.
     */
    public static IImplement setImplement(IImplement impl) {
        IImplement old = _Implement;
        _Implement = impl;
        return old;
    }
    public static IImplement getImplement() { return _Implement; }

    public static int e(String tag, String msg) {
        return (_Implement == null) ? 0 : _Implement.e(tag, msg);
    }
    public static int w(String tag, String msg) {
        return (_Implement == null) ? 0 : _Implement.w(tag, msg);
    }
    public static int i(String tag, String msg) {
        return (_Implement == null) ? 0 : _Implement.i(tag, msg);
    }
    public static int d(String tag, String msg) {
        return (_Implement == null) ? 0 : _Implement.d(tag, msg);
    }
    public static int v(String tag, String msg) {
        return (_Implement == null) ? 0 : _Implement.v(tag, msg);
    }

    public static int e(String tag, String msg, Throwable err) {
        return (_Implement == null) ? 0 : _Implement.e(tag, msg, err);
    }
    public static int w(String tag, String msg, Throwable err) {
        return (_Implement == null) ? 0 : _Implement.w(tag, msg, err);
    }
    public static int i(String tag, String msg, Throwable err) {
        return (_Implement == null) ? 0 : _Implement.i(tag, msg, err);
    }
    public static int d(String tag, String msg, Throwable err) {
        return (_Implement == null) ? 0 : _Implement.d(tag, msg, err);
    }
    public static int v(String tag, String msg, Throwable err) {
        return (_Implement == null) ? 0 : _Implement.v(tag, msg, err);
    }

    /**
     * Return values are whatever the backend reports; the facade adds nothing of its own.
     */
    public interface IImplement {
        int e(String tag, String msg);
        int w(String tag, String msg);
        int i(String tag, String msg);
        int d(String tag, String msg);
        int v(String tag, String msg);

        int e(String tag, String msg, Throwable err);
        int w(String tag, String msg, Throwable err);
        int i(String tag, String msg, Throwable err);
        int d(String tag, String msg, Throwable err);
        int v(String tag, String msg, Throwable err);
    }
}
