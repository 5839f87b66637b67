/*
 * Robolectric tests that launch LandingActivity and take the Browser it publishes in
 * Globals.browser. They then call that browser's WebViewClient and WebChromeClient callbacks
 * directly instead of loading real pages. Results are checked through the WebView shadow (last
 * loaded URL, history, goBack count), the activity shadow (permission requests, started intents),
 * toasts and dialogs, and the shared state in Globals.user and the user's SharedPreferences. Every
 * test depends on the clients captured in the @Before method, so it must run after activity setup.
 */
package com.zalnodex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.appsflyer.AppsFlyerLib;
import com.pngames.ResidentMaster.LandingActivity;
import com.pngames.ResidentMaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private LandingActivity activity;
    private Browser browser;
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * Records handler callbacks in the order they arrive, so a test can compare the whole sequence
     * as one string such as "[ready url, error]".
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Passed to browser.loadUrl so the tests can see which of the two page outcomes the browser
     * reports for that load.
     */
    private final Browser.IPageHandler handler = new Browser.IPageHandler() {
        public void onPageReady(String url) { events.add("ready " + url); }
        public void onPageError() { events.add("error"); }
    };

    /**
     * setupActivity runs the activity up to resumed, and by then Globals.browser holds the
     * browser. The clients are read back from the shadow because the tests invoke their callbacks
     * by hand.
     */
    @Before
    public void launch() {
        activity = Robolectric.setupActivity(LandingActivity.class);
        browser = Globals.browser;
        client = shadowOf(browser).getWebViewClient();
        chrome = shadowOf(browser).getWebChromeClient();
    }

    /**
     * Same preferences file the browser writes session values into, such as the pid and uyd
     * cookies and the s2suid token checked below.
     */
    private SharedPreferences userPrefs() {
        return activity.getSharedPreferences(User.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Expected landing URL, as reloaded after logout: start_url, then the conversion user info,
     * then "_tid=" with the AppsFlyer UID and "_cid=" with the advertising id.
     */
    private String landingLink() {
        return activity.getString(R.string.start_url) + ConversionListener.GetUserInfo()
                + "_tid=" + AppsFlyerLib.getInstance().getAppsFlyerUID(activity) + "_cid=" + Globals.advertId;
    }

    @Test
    public void linkRules() {
        // Returning false leaves a data: URL for the WebView to load itself.
        assertFalse(client.shouldOverrideUrlLoading(browser, "data:text/html,hi"));

        // Fixes the advertising id and ANDROID_ID so the appended query is predictable. The URL
        // already has a query, so app_name, an empty app_token, app_gaid and app_uuid are joined
        // with '&' and the result is reloaded.
        Globals.advertId = "gaid-1";
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        String tracked = "http://localhost:8080/play?trackCode=abc";
        assertTrue(client.shouldOverrideUrlLoading(browser, tracked));
        assertEquals(tracked + "&app_name=com.pngames.ResidentMaster&app_token=&app_gaid=gaid-1&app_uuid=android-1",
                shadowOf(browser).getLastLoadedUrl());

        // A pid cookie and a stored authorization are set first, so the logout case can show it
        // clears both. It also clears history and reloads the landing link.
        CookieManager.getInstance().setCookie("http://localhost:8080/", "pid=p1");
        Globals.user.storeAuthorization("http://localhost/al?autologin=1");
        assertTrue(client.shouldOverrideUrlLoading(browser, "http://localhost:8080/logout"));
        assertNull(CookieManager.getInstance().getCookie("http://localhost:8080/"));
        assertTrue(shadowOf(browser).wasClearHistoryCalled());
        assertFalse(Globals.user.isAuthorizedUser());
        assertEquals(landingLink(), shadowOf(browser).getLastLoadedUrl());

        // The next parameter holds an encoded trackCode=old. The autologin=1 link is still loaded
        // by the WebView, but the stored autologin URL is rewritten: with p=vp its host becomes
        // vp.localhost, the encoded trackCode value becomes cTrackCode_userinfo, and token t1 is
        // saved as s2suid.
        String encodedTrack = "next=%2Fplay%3FtrackCode%3Dold%26x%3D1";
        assertFalse(client.shouldOverrideUrlLoading(browser,
                "http://game.test/login?autologin=1&token=t1&p=vp&" + encodedTrack));
        assertEquals("http://vp.localhost/login?autologin=1&token=t1&p=vp&next=%2Fplay%3FtrackCode%3D"
                + Globals.cTrackCode + "_" + ConversionListener.GetUserInfo() + "%26x%3D1", Globals.user.getAutologinURL());
        assertEquals("t1", userPrefs().getString("s2suid", null));

        // Without a p parameter, the stored autologin URL keeps the plain localhost host.
        assertFalse(client.shouldOverrideUrlLoading(browser, "http://game.test/login?autologin=2&" + encodedTrack));
        assertTrue(Globals.user.getAutologinURL().startsWith("http://localhost/login?autologin=2"));
    }

    @Test
    public void pageReadyShowsBrowserTellsHandlerAndKeepsSessionCookies() {
        String url = "http://localhost:8080/game";
        CookieManager.getInstance().setCookie(url, "pid=p1");
        CookieManager.getInstance().setCookie(url, "uyd=u1");
        // Hidden first, so the assertion below proves that onPageFinished is what makes it
        // visible.
        browser.setVisibility(View.INVISIBLE);
        browser.loadUrl(url, handler);

        client.onPageFinished(browser, url);

        assertEquals(View.VISIBLE, browser.getVisibility());
        assertEquals("[ready " + url + "]", events.toString());
        assertEquals("p1", userPrefs().getString("pid", null));
        assertEquals("u1", userPrefs().getString("uyd", null));
    }

    /**
     * A host lookup error hides the page without a toast, and the next finish shows it and reports
     * ready. A timeout with no active network shows the no-connection toast, reports error, and
     * keeps the next finish from showing the page or reporting ready again.
     */
    @Test
    public void pageErrorHidesBrowserAndTimeoutSkipsNextPageReady() {
        String url = "http://localhost:8080/game";
        browser.loadUrl(url, handler);

        client.onReceivedError(browser, WebViewClient.ERROR_HOST_LOOKUP, "lookup", url);
        assertEquals(View.INVISIBLE, browser.getVisibility());
        assertNull(ShadowToast.getLatestToast());
        client.onPageFinished(browser, url);
        assertEquals(View.VISIBLE, browser.getVisibility());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        client.onReceivedError(browser, WebViewClient.ERROR_TIMEOUT, "timeout", url);
        assertEquals(activity.getString(R.string.no_connection_toast), ShadowToast.getTextOfLatestToast());
        client.onPageFinished(browser, url);
        assertEquals(View.INVISIBLE, browser.getVisibility());
        assertEquals("[ready " + url + ", error]", events.toString());
    }

    /**
     * Fixed chooser parameters asking to open images. Only the permission and intent flow around
     * it is under test.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return "Pick"; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    /**
     * The ValueCallback collects every delivery, so the test can count how often the browser hands
     * a result to the page.
     */
    @Test
    public void fileUploadAsksPermissionsAndHandsPickedFileToPage() {
        final List<Uri[]> picked = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { picked.add(value); }
        };
        ShadowActivity shadow = shadowOf(activity);

        // With no permissions granted, the browser first requests CAMERA and
        // WRITE_EXTERNAL_STORAGE. A grant result of 0 (PERMISSION_GRANTED for both) then starts an
        // ACTION_CHOOSER for result under INPUT_FILE_REQUEST_CODE.
        assertTrue(chrome.onShowFileChooser(browser, callback, new Chooser()));
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, shadow.getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(Browser.INPUT_FILE_REQUEST_CODE, permissions, new int[]{0, 0});
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Browser.INPUT_FILE_REQUEST_CODE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The picked content URI reaches the page as a one-element array. A second result for the
        // same request code delivers nothing, so the size stays 1.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, picked.get(0));
        browser.handleActivityResult(Browser.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(1, picked.size());

        // With the permissions already granted, the chooser starts at once. A cancelled result
        // hands null to the page.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        chrome.onShowFileChooser(browser, callback, new Chooser());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));

        // Once the user is authorized, the browser declines the chooser (returns false) and opens
        // the stored autologin URL in an external ACTION_VIEW intent.
        Globals.user.storeAuthorization("http://localhost/al?autologin=1");
        assertFalse(chrome.onShowFileChooser(browser, callback, new Chooser()));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/al?autologin=1", view.getDataString());
    }

    @Test
    public void backKeyGoesBackInBrowserElseActivityHandlesIt() {
        // Two entries give exactly one step back. The first back press uses it, and the second,
        // with no history left, lets the activity finish without another goBack.
        shadowOf(browser).pushEntryToHistory("http://localhost:8080/a");
        shadowOf(browser).pushEntryToHistory("http://localhost:8080/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Each HttpAuthHandler call is recorded, so the test can check both answers in order.
     */
    @Test
    public void httpAuthDialogProceedsWithCredentialsOrCancels() {
        final List<String> answers = new ArrayList<String>();
        HttpAuthHandler auth = new HttpAuthHandler() {
            public void proceed(String username, String password) { answers.add(username + ":" + password); }
            public void cancel() { answers.add("cancel"); }
        };

        // The dialog's custom view wraps a layout whose first two children are the username and
        // password fields. Idling the main looper runs the handling of the button click.
        client.onReceivedHttpAuthRequest(browser, auth, "localhost", "realm");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("user");
        ((EditText) fields.getChildAt(1)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The same request answered with the negative button must cancel instead of proceeding.
        client.onReceivedHttpAuthRequest(browser, auth, "localhost", "realm");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[user:secret, cancel]", answers.toString());
    }

    /**
     * Permission request stub with a chosen origin that always asks for video capture and records
     * whether it was granted or denied.
     */
    private static class Request extends PermissionRequest {
        private final String origin;
        String answer;
        Request(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { answer = "granted " + resources[0]; }
        public void deny() { answer = "denied"; }
    }

    @Test
    public void newWindowAndPermissionRequests() {
        // onCreateWindow returns true after adding a new WebView as the browser's last child and
        // handing it to the transport.
        WebView.WebViewTransport transport = browser.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(browser, false, true, message));
        assertSame(browser.getChildAt(browser.getChildCount() - 1), transport.getWebView());

        Request local = new Request("file:///");
        Request remote = new Request("http://localhost:8080/");
        chrome.onPermissionRequest(local);
        chrome.onPermissionRequest(remote);
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, local.answer);
        assertEquals("denied", remote.answer);
    }

    @Test
    public void loadDataUsesAssetBaseAndEmptyUrlLoadsNothing() {
        browser.loadData("<p>hi</p>", "text/html", "UTF-8");
        assertEquals("file:///android_asset/", shadowOf(browser).getLastLoadDataWithBaseURL().baseUrl);

        browser.loadUrl("http://localhost:8080/a");
        // An empty URL is ignored, so the last loaded URL stays the previous one.
        browser.loadUrl("");
        assertEquals("http://localhost:8080/a", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void patchAutologinTrackAndLinkForS2S() {
        // The trackCode value is replaced in place with cTrackCode_userinfo. A skipTrackCode
        // parameter is itself rewritten to trackCode=track, leaving trackCode=old after it. A
        // trackCode at the very end, with no '&' after it, is left as is.
        String track = Globals.cTrackCode + "_" + ConversionListener.GetUserInfo();
        assertEquals("http://h/?a=1&trackCode=" + track + "&b=2",
                Browser.patchAutologinTrack("http://h/?a=1&trackCode=old&b=2", false));
        assertEquals("http://h/?trackCode=" + track + "&trackCode=old&",
                Browser.patchAutologinTrack("http://h/?skipTrackCode=s&trackCode=old&", false));
        assertEquals("http://h/?trackCode=old", Browser.patchAutologinTrack("http://h/?trackCode=old", false));

        // patchLinkForS2S adds "tid=…_cid=gaid-1" after a single underscore and does not double
        // one the link already ends with.
        Globals.advertId = "gaid-1";
        String tid = "tid=" + AppsFlyerLib.getInstance().getAppsFlyerUID(activity) + "_cid=gaid-1";
        assertEquals("x_" + tid, Browser.patchLinkForS2S("x"));
        assertEquals("x_" + tid, Browser.patchLinkForS2S("x_"));
    }
}
