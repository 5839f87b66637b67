/*
 * Hosts the browser fragment and acts as the game delegate and app mediator that the shared
 * Globals statics point at. Loading the landing link is gated by two named locks. The browser lock
 * is released when the fragment's view is created, and the acquisition lock is released once
 * conversion data is handled. When the last lock goes, doShowDefaultMain asks the WebController to
 * load the start link plus the user-info string. Activity results and the back key are forwarded
 * to Globals.browser, and intents that need runtime permissions are started through
 * startIntentWithPermission.
 */
package com.pngames.ResidentMaster;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.zalnodex.server.ADSIDRequest;
import com.zalnodex.server.BrowserFragment;
import com.zalnodex.server.ConversionListener;
import com.zalnodex.server.ConversionManager;
import com.zalnodex.server.Globals;
import com.zalnodex.server.IAppMediator;
import com.zalnodex.server.IGameDelegate;
import com.zalnodex.server.User;
import com.zalnodex.server.WebController;

import java.util.ArrayList;
import java.util.List;

public class LandingActivity extends AppCompatActivity
        implements Globals.IFragmentAttachListener, IGameDelegate, IAppMediator {

    private static final String TAG = LandingActivity.class.getSimpleName();

    /**
     * Intent held while a permission dialog is open. It is started in onRequestPermissionsResult
     * whatever the grant results are. Only one is kept, so a second request made before the answer
     * replaces the first.
     */
    private Intent mPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The statics are set before tracking starts and the fragment is added, so callbacks from
        // those steps find them filled.
        Globals.context = this;
        Globals.gameDelegate = this;
        Globals.user = new User(this);
        Globals.webController = new WebController();

        // The landing link is loaded once the conversion data and the browser are both there.
        Globals.startLocksHashSet.clear();
        // The set is static and outlives the activity, so clearing it first makes a recreated
        // activity wait for both locks again.
        Globals.startLocksHashSet.add("acquisition");
        Globals.startLocksHashSet.add("browser");

        // Conversion callbacks from AppsFlyer go to the ConversionManager's listener, which is
        // what releases the acquisition lock.
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key),
                ConversionManager.getInstance().getListener(), getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);

        // Fills Globals.advertId in the background. ConversionTest shows it ends up empty when
        // Play Services are absent.
        new ADSIDRequest().execute();
        // If a referrer is already stored, this releases the acquisition lock at start. Otherwise
        // it returns false and the lock waits for conversion data.
        Globals.conversionManager.updateData(this);

        // On recreation the fragment manager restores the fragment itself. Adding it again would
        // stack a second browser.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new BrowserFragment()).commit();
        }
    }

    /**
     * remove() is true only for a name still held, so a repeated or unknown name never loads
     * twice. For example, {acquisition, browser} minus browser leaves one lock and nothing
     * happens. Then minus acquisition empties the set and the link loads. A second acquisition
     * release does nothing.
     */
    public void releaseLockForLoading(String name) {
        Log.d(TAG, ">>>releaseLockForLoading: " + name);
        if (Globals.startLocksHashSet.remove(name) && Globals.startLocksHashSet.isEmpty()) doShowDefaultMain();
    }

    @Override
    public void onFragmentAttached(Globals.FRAGMENTS fragment) {
        Log.d(TAG, ">>>onFragmentAttached: " + fragment);
    }

    @Override
    public void onViewCreated(Globals.FRAGMENTS fragment) {
        if (fragment == Globals.FRAGMENTS.BROWSER) releaseLockForLoading("browser");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on the fragment having set Globals.browser before any result arrives.
        Globals.browser.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // handleBackKey is true when the browser stepped back in its own history; otherwise the
        // activity handles the key and finishes.
        if (!Globals.browser.handleBackKey()) super.onBackPressed();
    }

    // No ad network is carried: every link goes on through the browser's own rules.
    @Override
    public boolean handleADSAction(String url) {
        return false;
    }

    @Override
    public void doShowDefaultMain() {
        // The landing link is start_url followed by the user-info segments, which WebController
        // patches with the tracking ids.
        Globals.webController.setRedirectTarget(ConversionListener.GetUserInfo());
    }

    @Override
    public String getActiveHost() {
        return getString(R.string.active_host);
    }

    @Override
    public String getActiveHost2() {
        return getString(R.string.active_host2);
    }

    @Override
    public IAppMediator getAppMediator() {
        return this;
    }

    // No push service is carried.
    @Override
    public String getPushToken() {
        return "";
    }

    @Override
    public void startIntentWithPermission(Intent intent, int requestCode, String[] permissions) {
        // A null permissions array counts as nothing missing.
        List<String> missing = new ArrayList<String>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            }
        }
        // Everything is granted, so the intent starts at once with no dialog.
        if (missing.isEmpty()) {
            startActivityForResult(intent, requestCode);
            return;
        }
        mPendingIntent = intent;
        // Only the missing permissions are asked for, under the same request code that the intent
        // later uses.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPendingIntent != null) {
            startActivityForResult(mPendingIntent, requestCode);
            mPendingIntent = null;
        }
    }
}
