package com.norriria.helpers;

import android.content.Context;
import android.provider.Settings;

public class HelperIMPS {

    private final Context context;

    public HelperIMPS(Context context) {
        this.context = context;
    }

    /**
     * The device's id that every complaint carries as macID. Android no longer lets an app read
     * its MAC address, so this is the ANDROID_ID.
     */
    public String getMacID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
