/*
 * Process-wide state that LandingActivity fills in onCreate and that the browser, conversion and
 * user code read. Nothing here resets itself, so a value set by one activity or test stays until
 * it is overwritten.
 */
package com.zalnodex.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public class Globals {

    public static Context context;
    /**
     * Empty until the advertising-id request fills it. It is appended as the cid value in links.
     */
    public static String advertId = "";

    public static Browser browser;
    public static WebController webController;
    /**
     * Taken from the singleton when the class loads, so it is the same object that getInstance()
     * returns.
     */
    public static ConversionManager conversionManager = ConversionManager.getInstance();
    public static IGameDelegate gameDelegate;
    public static User user;

    /** Names of what must be ready before the landing link is loaded. */
    public static final Set<String> startLocksHashSet = new HashSet<String>();

    /** Names of the cookies that tell a logged-in user. */
    public static final String[] L_COOKIE = { "suid" };
    /**
     * Prefix of the trackCode value that autologin links are rewritten to, joined to the user info
     * by an underscore.
     */
    public static final String cTrackCode = "resmaster";

    /**
     * Needs context to be set. It is true only when an active network exists and reports itself
     * connected.
     */
    public static boolean hasConnection() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public enum FRAGMENTS {
        BROWSER
    }

    public interface IFragmentAttachListener {
        void onFragmentAttached(FRAGMENTS fragment);
        void onViewCreated(FRAGMENTS fragment);
    }
}
