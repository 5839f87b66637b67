/*
 * Keeps per-user values in the private "user" preferences. A stored autologin URL is what marks
 * the user as authorized, and other session values share the same file under their own keys.
 */
package com.zalnodex.server;

import android.content.Context;
import android.content.SharedPreferences;

public class User {

    public static final String PREFS = "user";
    private static final String AUTOLOGIN_URL = "autologin_url";

    private final SharedPreferences prefs;

    public User(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void storeAuthorization(String url) {
        // apply() writes in the background, but the new value can be read back at once.
        prefs.edit().putString(AUTOLOGIN_URL, url).apply();
    }

    public String getAutologinURL() {
        return prefs.getString(AUTOLOGIN_URL, "");
    }

    public boolean isAuthorizedUser() {
        // Defaults to an empty string, so a stored empty URL also counts as not authorized.
        return !getAutologinURL().isEmpty();
    }

    public void resetAuthorization() {
        prefs.edit().remove(AUTOLOGIN_URL).apply();
    }

    public void storeSessionValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
