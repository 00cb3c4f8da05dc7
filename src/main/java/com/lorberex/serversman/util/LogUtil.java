/*
 * Forwards debug, error, warning, info and verbose messages to android.util.Log only when
 * ServersManApplication.isDebuggable() returns true, checking it on every call. Callers build the
 * message before the check, so string concatenation still costs time when logging is off.
 */
package com.lorberex.serversman.util;

import android.util.Log;

import com.lorberex.serversman.ServersManApplication;

public class LogUtil {

    public static final void d(String tag, String msg) {
        if(ServersManApplication.isDebuggable()) {
            Log.d(tag, msg);
        }
    }

    public static final void e(String tag, String msg) {
        if(ServersManApplication.isDebuggable()) {
            Log.e(tag, msg);
        }
    }

    public static final void w(String tag, String msg) {
        if(ServersManApplication.isDebuggable()) {
            Log.w(tag, msg);
        }
    }

    public static final void i(String tag, String msg) {
        if(ServersManApplication.isDebuggable()) {
            Log.i(tag, msg);
        }
    }

    public static final void v(String tag, String msg) {
        if(ServersManApplication.isDebuggable()) {
            Log.v(tag, msg);
        }
    }
}
