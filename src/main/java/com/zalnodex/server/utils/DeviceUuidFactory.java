/*
 * Reads the device's ANDROID_ID through the context held in Globals, which must be set first.
 */
package com.zalnodex.server.utils;

import android.provider.Settings;

import com.zalnodex.server.Globals;

public class DeviceUuidFactory {

    public static String getDeviceAndroidID() {
        return Settings.Secure.getString(Globals.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
