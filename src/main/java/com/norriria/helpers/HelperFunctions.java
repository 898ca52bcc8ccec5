package com.norriria.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class HelperFunctions {

    /** The preferences where the bank app keeps the signed-in customer's session. */
    static final String SESSION_PREFS = "session";
    static final String CUSTOMER_NAME = "customerName";
    static final String LAST_TOUCH = "lastTouch";
    /** A touch that comes later than this after the last one ends the session. */
    static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;

    private final Context context;
    private final SharedPreferences prefs;

    public HelperFunctions(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    public String getCustomerName() {
        return prefs.getString(CUSTOMER_NAME, "");
    }

    /**
     * Called on every touch. Returns 1 when the session has been idle too long: it is ended and
     * the screen closed. Otherwise records the touch and returns 0.
     */
    public int LogOut() {
        long now = System.currentTimeMillis();
        long lastTouch = prefs.getLong(LAST_TOUCH, now);
        if (now - lastTouch > SESSION_TIMEOUT_MS) {
            prefs.edit().clear().apply();
            ((Activity) context).finish();
            return 1;
        }
        prefs.edit().putLong(LAST_TOUCH, now).apply();
        return 0;
    }
}
