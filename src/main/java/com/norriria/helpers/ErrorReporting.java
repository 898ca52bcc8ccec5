package com.norriria.helpers;

import android.util.Log;

public class ErrorReporting {

    static final String TAG = "ErrorReporting";

    /** Writes the error, where it happened and the user to the log, with its stack trace. */
    public static void reportError(Exception e, String where, String user) {
        Log.e(TAG, "Error in " + where + " for user '" + user + "': " + e, e);
    }
}
