package com.qualeto.android.util;

import android.util.Log;

/**
 * Writes to the Android log under the simple name of the class it was made for.
 */
public class Logger {
    private final String tag;

    public Logger(Class<?> clazz) {
        this.tag = clazz.getSimpleName();
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void w(Throwable e) {
        Log.w(tag, e);
    }

    public void w(String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public void e(Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public void e(String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
