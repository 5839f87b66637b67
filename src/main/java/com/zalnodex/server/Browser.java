/*
 * Wraps an Android WebView that shows the app's pages and steers navigation, login state and file
 * uploads through the app's global objects. Each navigation passes through shouldOverrideURL,
 * which can block it, hand it to the ad delegate, reload it with device parameters appended, log
 * out, or record autologin data before letting the WebView load it. Finished pages go through
 * onPageReady, which moves a small redirect state machine, notifies the page handler and
 * redirector, and saves session values read from cookies. File-chooser requests launch camera or
 * picker intents under INPUT_FILE_REQUEST_CODE, and the hosting activity must pass results back
 * through handleActivityResult.
 */
package com.zalnodex.server;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.TracingConfig;
import android.webkit.TracingController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.util.Strings;
import com.pngames.ResidentMaster.R;
import com.zalnodex.server.utils.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WebView clients set in init call back into this class, so all navigation, page-finish and
 * error events reach the protected hooks below.
 */
public class Browser extends WebView implements  IBrowser{

    /**
     * Request code shared by both file-chooser paths; handleActivityResult ignores any result
     * carrying a different code.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 102;
    private static final String TAG = Browser.class.getSimpleName();
    private IBrowserRedirector mRedirector;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Advanced by checkAutologin and onPageReady, and reset to DISABLED when a failed load is
     * swallowed.
     */
    private REDIRECT_STATE m_redirectState = REDIRECT_STATE.DISABLED;
    /**
     * Holds the last session token found, either in a cookie by checkLoginFromCookie or in an
     * autologin query by checkAutologin; both also store it as "s2suid".
     */
    private String                  m_token = "";

    /**
     * Set only after a timeout in onPageError, so the next onPageReady is swallowed instead of
     * treated as a successful load.
     */
    private boolean isPageFailed = false;

    /**
     * Static, so one call to setBlockALCheckOnce affects whichever instance runs checkAutologin
     * next; that run clears it again.
     */
    private static boolean          mIsALBlocked = false;

    /**
     * Base64-encoded URLs; stopByFirewall decodes each entry and compares it with the whole URL,
     * ignoring case, so only an exact match counts and a prefix does not.
     */
    private final List<String>      m_firewall = new ArrayList<String>(Arrays.asList(
        "aHR0cHM6Ly9nYW1lcy52dWxrYW5wbGF0aW4uY29tLw=="
    ));

    /**
     * Only one page handler is kept; registering a new one through loadUrl(String, IPageHandler)
     * replaces the previous one.
     */
    private IPageHandler m_handler = null;

    /**
     * Kept as a "file:" URI string so handleActivityResult can return it when the camera result
     * arrives with no Intent data.
     */
    private String mCameraPhotoPath;
    /**
     * Used on API 21 and later; mUploadMessage serves the older single-Uri chooser. Each is
     * cleared once answered.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private Uri mCapturedImageURI = null;
    private boolean m_overrideCheck = false;

    public Browser(Context context) {
        super(context);
        init();
    }

    public Browser(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    /**
     * On API 28 and later, starts WebView tracing with the web-developer categories; below that it
     * does nothing.
     */
    public static void preInit()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TracingController controller = TracingController.getInstance();
            TracingConfig config = new TracingConfig.Builder()
                    .addCategories(TracingConfig.CATEGORIES_WEB_DEVELOPER)
                    .build();
            controller.start(config);
        }
    }
    /**
     * Every new instance clears the shared cache and its own history before configuring settings,
     * so no page is served from an earlier session's cache.
     */
    protected void init(){
        setWebViewClient(new ResourceClient());
        setWebChromeClient(new ChromeClient());

        clearCache(true);
        clearHistory();

        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowContentAccess(true);

        // Replaces WebView's own user agent with the VM's http.agent system property.
        settings.setUserAgentString(System.getProperty("http.agent"));

        setupGlobalCookieStorage();

        this.setVisibility(VISIBLE);

        setupGlobalCookieStorage();

    }

    /**
     * Cookies are enabled globally through the CookieManager singleton; third-party cookies are a
     * per-WebView setting, so that call passes this view.
     */
    private void setupGlobalCookieStorage() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    /**
     * Used on logout: wipes cache, back-stack and every stored cookie, so the next page load
     * carries no old session.
     */
    private void doClearHistory() {
        clearCache(true);
        clearHistory();
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Decodes each entry and compares it with the URL, for example returning true only when the
     * full URL equals a decoded entry regardless of letter case.
     */
    private boolean stopByFirewall(String _url) {
        for (String str : m_firewall) {
            if (new String(Base64.decode(str, str.length())).equalsIgnoreCase(_url)) return true;
        }
        return false;
    }

    /**
     * An empty URL is logged but never loaded, so callers may pass "" to mean "nothing to show".
     */
    @Override
    public void loadUrl(String _url){
        Log.d(TAG, ">>>loadUrl: " + _url);
        if(!"".equals(_url)){
            super.loadUrl(_url);
        }

    }

    /**
     * Loads through loadDataWithBaseURL with the asset folder as base, so relative links in the
     * data resolve against the app's assets, and about:blank is recorded as the history URL.
     */
    @Override
    public void loadData(String data, String mimeType, String encoding){
        Log.d(TAG, ">>>loadData: " + data);
        super.loadDataWithBaseURL("file:///android_asset/", data, mimeType, encoding, "about:blank");
    }

    /**
     * Completes whichever chooser request is pending: API 21 and later answer mFilePathCallback
     * with a Uri array, older versions answer mUploadMessage with one Uri. A cancelled result
     * passes null, which closes the request in the page.
     */
    @Override
    public void handleActivityResult(int _requestCode, int _resultCode, Intent _data) {
        if (_requestCode != INPUT_FILE_REQUEST_CODE)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Uri[] results = null;
            if (_resultCode == Activity.RESULT_OK)
            {
                // With RESULT_OK and no Intent, the camera wrote to the file prepared in
                // onShowFileChooser; for example, a stored path of "file:/.../JPEG_x.jpg" becomes
                // a one-element array holding that Uri.
                if (_data == null)
                {
                    // If there is not data, then we may have taken a photo
                    if(mCameraPhotoPath != null)
                        results = new Uri[] {Uri.parse(mCameraPhotoPath)};
                }
                else
                {
                    String dataString = _data.getDataString();
                    if(dataString != null)
                        results = new Uri[] { Uri.parse(dataString) };
                }
            }

            // The callback is answered once and then dropped, so a late or duplicate result is
            // ignored.
            if (null == mFilePathCallback) return;

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

        }
        else
        {
            if (null == mUploadMessage) return;

            Uri result = null;
            if (_resultCode == Activity.RESULT_OK) {
                try {
                    if (null != _data) {
                        result = _data.getData();
                    } else {
                        // The legacy camera path returns no Intent data, so the Uri prepared in
                        // openFileChooser stands in as the picked file.
                        result = mCapturedImageURI;
                    }
                } catch (Exception exc) {
                    Log.e(TAG, exc.getLocalizedMessage());
                }
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public void setRedirector(IBrowserRedirector _redirector) {
        mRedirector = _redirector;
    }

    /**
     * Returns true only when it consumed the back press by moving back in this view's history;
     * false lets the caller handle the key itself.
     */
    public  boolean handleBackKey(){
        if(getVisibility() == View.VISIBLE && canGoBack()) {
            goBack();
            return true;
        }

        return false;
    }

    /**
     * Sets the handler before loading, so onPageReady or onPageError for this load reaches it.
     */
    public void loadUrl(String _url, IPageHandler _handler) {
        Log.d(TAG, ">>>loadUrl: " + _url);
        m_handler = _handler;
        loadUrl(_url);
    }

    public void loadUrlWithCookie(String _url, String _cookie) {
        loadUrl(_url);

    }

    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    public boolean doGoBack(){
        goBack();
        return  true;
    }

    @Override
    public  void goBack() {
        super.goBack();
    }


    /**
     * Counts page finishes after an autologin URL is seen: AUTOLOGIN becomes PENDING on the next
     * finish, and PENDING becomes DISABLED on the one after.
     */
    private enum REDIRECT_STATE{
        DISABLED,
        AUTOLOGIN,
        PENDING
    }

    /**
     * Makes the next checkAutologin call return at once without inspecting its URL.
     */
    public static void setBlockALCheckOnce(boolean _isBlocked){
        mIsALBlocked = _isBlocked;
    }

    public interface IPageHandler {
        public void    onPageReady(String _url);
        public void    onPageError();
    }

    /**
     * Clears the handler only when it is still the one given, so a caller cannot remove a handler
     * registered later by someone else.
     */
    public void removePageHandler(IPageHandler _handler) {
        if (m_handler == _handler)  { m_handler = null; }
    }

    /**
     * Returning true cancels the WebView's own navigation. The checks run in order: data URLs
     * always load, firewall matches are blocked, the ad delegate may take the URL, then tracked
     * links are reloaded with extra parameters.
     */
    protected boolean shouldOverrideURL(WebView view, String url) {
        if(url.startsWith("data:")){
            return false;
        }

        if(stopByFirewall(url)) {
            return true;
        }
        if(Globals.gameDelegate.handleADSAction(url)) return  true;

        CRedirectTarget target = new CRedirectTarget(url);

        // After patching, the link carries app_token, so when it comes back through here
        // doModifyForYS returns false and it is not patched twice.
        if(doModifyForYS(target)){
            loadUrl(target.getLink());

            return true;
        }

        // Any URL containing "logout" anywhere, including in its query, wipes cookies and stored
        // authorization and shows the default main screen instead of loading.
        if(url.contains("logout")){
            Log.d(TAG, ">>logout...");

            doClearHistory();

            Globals.user.resetAuthorization();
            Globals.gameDelegate.doShowDefaultMain();
            return true;
        }

        // URLs that reach this point load normally; checkAutologin only records data from them.
        checkAutologin(url);
        return false;
    }

    /**
     * Called for every finished page. After a timeout it consumes isPageFailed and resets the
     * redirect state without showing the view or notifying listeners.
     */
    protected void onPageReady(String _url){
        if(isPageFailed){
            isPageFailed = false;
            m_redirectState = REDIRECT_STATE.DISABLED;
            return;
        }

        // Firewall URLs keep the view in whatever visibility it already had; every other finished
        // page makes it visible again after onPageError hid it.
        if(!stopByFirewall(_url)) this.setVisibility(VISIBLE);

        if(m_handler != null) m_handler.onPageReady(_url);

        switch (m_redirectState){
            case AUTOLOGIN:
                m_redirectState = REDIRECT_STATE.PENDING;
                break;

            case PENDING:
                m_redirectState = REDIRECT_STATE.DISABLED;
                break;
        }

        if(mRedirector != null)  mRedirector. onPageReady(_url);

        checkSessionCookie(_url);
    }

    protected void onPageCanceled(String _url){
        Log.d(TAG, "page canceled: " + _url);
    }

    /**
     * Every error hides the view, but only a timeout notifies the page handler, stops loading and
     * marks the next onPageReady to be skipped.
     */
    protected void onPageError(String _url, int _errCode){
        this.setVisibility(INVISIBLE);

        if(!Globals.hasConnection()){
            Toast.makeText(Globals.context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }

        if(_errCode == WebViewClient.ERROR_TIMEOUT){
            if(m_handler != null) m_handler.onPageError();
            stopLoading();
            isPageFailed = true;
        }
    }

    /**
     * Does nothing for an authorized user. Otherwise the first key in L_COOKIE found in the cookie
     * string marks the user authorized with this URL and saves the key's text up to the next ";".
     * For example, with a key "k" and the cookie "a=1; k=v; b=2", m_token becomes "k=v".
     */
    protected void checkLoginFromCookie(String _url){
        if(Globals.user.isAuthorizedUser()) return;
        String cookie = CookieManager.getInstance().getCookie(_url);
        if(cookie == null) return;

        int begin = -1;

        for (String key : Globals.L_COOKIE) {
            begin = cookie.indexOf(key); if(begin < 0) continue;
            // indexOf returns -1 when no ";" follows, so Math.min gives -1 and the next line
            // widens the end to the string's length.
            int end = Math.min(cookie.indexOf(";", begin), cookie.length());
            if(end < 0) end = cookie.length();

            Globals.user.storeAuthorization(_url);

            Log.d(TAG, "storeAuthorization for [" + _url + "] by key=" + key);
            m_token = cookie.substring(begin, end);
            Globals.user.storeSessionValue("s2suid", m_token);

            return;
        }
    }

    /**
     * Runs after every finished page and stores pid and uyd only when present and not blank, so a
     * page without them leaves earlier values in place.
     */
    protected void checkSessionCookie(String _url){
        String cookie = CookieManager.getInstance().getCookie(_url);

        String pid = cutCookieString(cookie, "pid");

        if(!Strings.isEmptyOrWhitespace( pid )){
            Log.d(TAG, "checkSessionCookie detect pid: " + pid);
            Globals.user.storeSessionValue("pid", pid);
        }

        String uuid = cutCookieString(cookie, "uyd");
        if(!Strings.isEmptyOrWhitespace( uuid )) {
            Log.d(TAG, "checkSessionCookie detect UYD: " + uuid);
            Globals.user.storeSessionValue("uyd", uuid);
        }
    }

    /**
     * Returns the value after "key=" up to the next ";" or the end of the string. For example,
     * "a=1; pid=42; uyd=x" gives "42" for pid, and "x" for uyd because no ";" follows it; returns
     * null when the cookie is null or the key is absent.
     */
    private String cutCookieString(String _cookie, String key) {
        if(_cookie == null) return null;

        int begin = _cookie.indexOf(key+"="); if(begin < 0) return null;
        int end = Math.min(_cookie.indexOf(";", begin), _cookie.length());
        // the last cookie in the string has no trailing ';'
        if(end < 0) end = _cookie.length();
        return _cookie.substring(begin + key.length()+1, end);
    }

    /**
     * Inspects a URL that is about to load. When its decoded query mentions "autologin" and the
     * URL is not the stored autologin URL, the host is swapped, the track code is patched, and the
     * result is stored as the new autologin URL.
     */
    protected void checkAutologin(String _url){
        if(mIsALBlocked) {
            mIsALBlocked = false;
            return;
        }

        Uri url;
        try {
            // Decoding first lets an encoded query still be recognised; a malformed escape makes
            // decode throw, and the URL is then skipped.
            url = Uri.parse(URLDecoder.decode(_url, "UTF-8"));
        } catch (Exception e) { Log.e(TAG, e.getLocalizedMessage()); return; }

        String query = url.getQuery();

        if(query != null  && query.contains("autologin")) {

            if(!Globals.user.getAutologinURL().equalsIgnoreCase(_url)){

                // The host is taken from the decoded URL but replaced in the raw one; URLs
                // containing "p=vp" get getActiveHost, all others getActiveHost2.
                String _new_url = _url.replace(url.getHost(),
                        (_url.contains("p=vp")) ?  Globals.gameDelegate.getActiveHost() :
                                Globals.gameDelegate.getActiveHost2() );

                // Passes true because the raw URL still holds its percent-encoded query, so the
                // pattern looks for "%3D" and "%26" instead of "=" and "&".
                _new_url = patchAutologinTrack(_new_url, true);
                Globals.user.storeAuthorization(_new_url);
                Set<String> names = url.getQueryParameterNames();
                if(names.contains("token")) {
                    m_token = url.getQueryParameter("token");
                    Globals.user.storeSessionValue("s2suid", m_token);
                }
                // onPageReady moves this to PENDING and then DISABLED over the next two page
                // finishes.
                m_redirectState = REDIRECT_STATE.AUTOLOGIN;
            }
        }

        if(_url.contains("logout")){
            Globals.user.resetAuthorization();
            clearCache(true);
        }
    }

    /**
     * Returns true and rewrites the target's link when the decoded query has trackCode but no
     * app_token; a decode failure returns false and leaves the link unchanged.
     */
    protected boolean doModifyForYS(CRedirectTarget _target){
        Uri url;
        try {
            url = Uri.parse(URLDecoder.decode(_target.getLink(), "UTF-8"));
        } catch (Exception e) { Log.e(TAG, e.getLocalizedMessage()); return false; }

        Set<String> names = url.getQueryParameterNames();
        if(names.contains("trackCode") && !names.contains("app_token")) {
            _target.setLink( patchLinkForFirebase(_target.getLink()) );
            return true;
        }

        return false;
    }

    /**
     * Mutable holder that lets doModifyForYS report whether it changed the link and also hand back
     * the new link.
     */
    private class CRedirectTarget{
        private String link;

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        CRedirectTarget(String _link){
            link = _link;
        }
    }

    /**
     * Rewrites the first skipTrackCode value, or failing that the first trackCode value, to the
     * global track code plus "_" plus the user info from ConversionListener. For example, with
     * _isEncoded true, "skipTrackCode%3Dabc%26x" becomes "trackCode%3D" + cTrackCode + "_" + buid
     * + "%26x". If neither pattern matches, the URL is returned unchanged.
     */
    public static String patchAutologinTrack(String _alUrl, boolean _isEncoded){

        String patched = _alUrl;
        String prefix_skip = (_isEncoded) ? "skipTrackCode%3D(.*?)%26" : "skipTrackCode=(.*?)&";
        String prefix_real = (_isEncoded) ? "trackCode%3D" : "trackCode=";
        String prefix_re = (_isEncoded) ? "trackCode%3D(.*?)%26" : "trackCode=(.*?)&";
        String prefix_out = (_isEncoded) ? "%26" : "&";

        // The lazy "(.*?)" stops at the first separator, so only the value of that one parameter
        // is replaced; a value at the very end of the URL, with no separator after it, does not
        // match.
        Matcher match_skip = Pattern.compile(prefix_skip).matcher("" + _alUrl);
        String buid = ConversionListener.GetUserInfo();
        if(match_skip.find()){
            patched = match_skip.replaceFirst(prefix_real + Globals.cTrackCode + "_" + buid + prefix_out);
        } else {
            Matcher match_real = Pattern.compile(prefix_re).matcher("" + _alUrl);
            if(match_real.find()) {
                patched = match_real.replaceFirst(prefix_real + Globals.cTrackCode + "_" + buid + prefix_out);
            } else {
                Log.d(TAG, ">>>track RE not Found!");
            }
        }

        return patched;
    }

    /**
     * Always appends with "&", so the link must already have a query; shouldOverrideURL calls it
     * only for links whose query contains trackCode.
     */
    public static String patchLinkForFirebase(String _link){
        return _link + "&app_name=" + Globals.context.getPackageName() +
                "&app_token=" + Globals.gameDelegate.getAppMediator().getPushToken() +
                "&app_gaid=" + Globals.advertId +
                "&app_uuid=" + DeviceUuidFactory.getDeviceAndroidID();
    }

    /**
     * Adds "_" only when the link does not already end with one. For example, "abc" becomes
     * "abc_tid=<uid>_cid=<ad id>", and "abc_" becomes "abc_tid=...".
     */
    public static String patchLinkForS2S(String _link){
        return _link + ((_link.endsWith("_"))? "" : "_" )+"tid=" + AppsFlyerLib.getInstance().getAppsFlyerUID(Globals.context) + "_cid=" +Globals.advertId;
    }


    /**
     * Handles popups, permission requests and file choosers, storing pending upload callbacks in
     * the outer Browser so handleActivityResult can answer them.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // Returning false leaves alert display to WebView's default handling.
            return false;
        }

        /**
         * Creates the popup as a child view of the opener and hands it back through the
         * WebViewTransport in resultMsg; sending the message completes the window creation that
         * the page requested.
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(Globals.context);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setSupportZoom(true);
            newWebView.getSettings().setBuiltInZoomControls(true);
            newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            newWebView.getSettings().setSupportMultipleWindows(true);

            view.addView(newWebView);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            ((Activity)Globals.context).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, request.getOrigin().toString());
                        if(request.getOrigin().toString().equals("file:///")) {
                            Log.d(TAG, "GRANTED");
                            request.grant(request.getResources());
                        } else {
                            Log.d(TAG, "DENIED");
                            request.deny();
                        }
                    }
                }
            );


        }

        /**
         * Neither public overload here overrides a WebChromeClient method; all of them funnel into
         * openFileChooser(ValueCallback, String) with the capture argument dropped.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        /**
         * For an authorized user, it opens the autologin URL in an external viewer and answers the
         * upload with null. Otherwise it offers a chooser with a camera entry, and the result
         * comes back through handleActivityResult.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
        {

            if(Globals.user.isAuthorizedUser()){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Globals.user.getAutologinURL()));
                Globals.gameDelegate.getAppMediator().startIntentWithPermission(i, 0, null);
                if(uploadMsg != null) uploadMsg.onReceiveValue(null);

                return;
            }

            mUploadMessage = uploadMsg;

            File mediaFile = null;
            Intent fileSelectionIntent =  null;
            try {
                // If the file cannot be created, Uri.EMPTY is used as the camera output, so the
                // chooser still opens.
                mediaFile = createMediaFile(acceptType.equalsIgnoreCase("image/*"));
                mCapturedImageURI = Uri.fromFile(mediaFile);
            } catch (IOException e) {
                e.printStackTrace();
                mCapturedImageURI = Uri.EMPTY;
            }

            Intent captureIntent = new Intent(getAcceptTypeCameraAction(acceptType));
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileSelectionIntent.setType(acceptType);

            // Create the chooser
            Intent chooserIntent = Intent.createChooser(fileSelectionIntent, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            Globals.gameDelegate.getAppMediator().startIntentWithPermission(chooserIntent, INPUT_FILE_REQUEST_CODE,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        }

        private String getAcceptTypeCameraAction(String _acceptType){

            if("video/*".equals(_acceptType)) return MediaStore.ACTION_VIDEO_CAPTURE;

            return MediaStore.ACTION_IMAGE_CAPTURE;
        }

        public void showFileChooser(ValueCallback<String[]> filePathCallback, String acceptType, boolean captureEnabled) {
            Log.d(TAG, "showFileChooser");
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void showFileChooser(ValueCallback<String[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.d(TAG, "showFileChooser with FileChooserParams");
        }


        /**
         * Builds either a direct camera intent or a chooser offering the picker and the camera,
         * and launches it with INPUT_FILE_REQUEST_CODE. Returning true tells WebView the callback
         * will be answered later in handleActivityResult.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            Intent takePictureIntent = null;
            // Answers any earlier unanswered request with null before a new one replaces it.
            if (mFilePathCallback != null)
            {
                mFilePathCallback.onReceiveValue(null);
            }

            // Authorized users are sent to the autologin URL in an external viewer, and false
            // tells WebView that no chooser was opened.
            if(Globals.user.isAuthorizedUser()){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Globals.user.getAutologinURL()));
                Globals.gameDelegate.getAppMediator().startIntentWithPermission(i, 0, null);
                return false;
            }

            mFilePathCallback = filePathCallback;

            String [] acceptArray={"image/*"};
            String [] permissionArray={Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean isCapture = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "FileChooserParams m:" + fileChooserParams.getMode()+
                        "Types: " + fileChooserParams.getAcceptTypes()+
                        "Capture: " + fileChooserParams.isCaptureEnabled());

                isCapture = fileChooserParams.isCaptureEnabled();
                acceptArray = fileChooserParams.getAcceptTypes();
            }

            String _acceptType = (acceptArray.length > 0)? acceptArray[0] : "image/*";
            _acceptType =("".equals(_acceptType))? "*/*" : _acceptType;

            takePictureIntent = new Intent(getAcceptTypeCameraAction(_acceptType));
            // Ensure that there's a camera activity to handle the intent

            if (takePictureIntent.resolveActivity(Globals.context.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createMediaFile(_acceptType.equalsIgnoreCase("image/*"));
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    takePictureIntent.putExtra("quality", 60);

                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                    // A failed file creation forces the chooser path, and photoFile stays null, so
                    // the camera entry is dropped below.
                    isCapture = false;
                }

                // Continue only if the File was successfully created
                if (photoFile != null)
                {
                    mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                else
                {
                    takePictureIntent = null;
                    isCapture = false;

                }
            }

            Intent finalIntent;

            // Replaces the VM policy with one that has no checks, so passing a file: Uri in
            // EXTRA_OUTPUT to the camera app is not flagged.
            if(isCapture) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                finalIntent = takePictureIntent;
            }
            else {
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType(_acceptType);

                Intent[] intentArray;

                // Without a usable camera intent, only the picker is offered and no permissions
                // are requested.
                if(takePictureIntent != null)  {
                    intentArray = new Intent[]{ contentSelectionIntent, takePictureIntent };
                }
                else {
                    intentArray = new Intent[]{contentSelectionIntent};
                    permissionArray = null;
                }

                finalIntent = new Intent(Intent.ACTION_CHOOSER);
                finalIntent.putExtra (Intent.EXTRA_INTENT, contentSelectionIntent);
                finalIntent.putExtra (Intent.EXTRA_INITIAL_INTENTS, intentArray);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finalIntent.putExtra( Intent.EXTRA_TITLE, fileChooserParams.getTitle() );
                }
            }

            Globals.gameDelegate.getAppMediator().startIntentWithPermission(finalIntent, INPUT_FILE_REQUEST_CODE, permissionArray);
            return true;
        }

    }


    /**
     * Performs a blocking GET in the background and returns the body with its line breaks removed;
     * any failure yields "". onPostExecute only calls the superclass.
     */
    private class YSRequest extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {

            String urlString = strings[0]; // URL to call

            // HTTP Get
            try {
                URL url = new URL(urlString);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();

                InputStreamReader isw = new InputStreamReader(urlConnection.getInputStream());

                BufferedReader rd = new BufferedReader(isw);
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();
                isw.close();

                return sb.toString();

            } catch (Exception e) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
        }
    }

    /**
     * Creates the file in the public Pictures directory with a "JPEG_" + yyyyMMdd_HHmmss prefix;
     * createTempFile adds unique characters, so two calls in the same second still get different
     * files.
     */
    private File createMediaFile(boolean _isImage) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, (_isImage)? ".jpg" :".mp4", storageDir);
    }

    /**
     * Forwards WebView loading events to the outer class's shouldOverrideURL, onPageReady and
     * onPageError hooks.
     */
    private class ResourceClient extends WebViewClient {

        public ResourceClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            // The superclass result is ignored; only shouldOverrideURL decides whether the
            // navigation is cancelled.
            return shouldOverrideURL(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            onPageReady(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            onPageError(failingUrl, errorCode);
        }

        /**
         * Only calls the superclass, so SSL errors keep WebViewClient's default handling.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Asks for credentials in a dialog that cannot be cancelled by tapping outside it, so the
         * user has to press OK, which passes the typed values to proceed, or Cancel, which stops
         * loading and cancels the request.
         */
        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {


            final EditText username = new EditText(Globals.context);
            username.setHint("Username");
            final EditText password = new EditText(Globals.context);
            password.setHint("Password");
            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT);

            LinearLayout layout = new LinearLayout(Globals.context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(username);
            layout.addView(password);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Globals.context);
            alertDialogBuilder
                    .setTitle("Authentication")
                    .setView(layout)
                    .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed(username.getText().toString(), password.getText().toString());
                    dialog.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                    view.stopLoading();
                    handler.cancel();
                }
            });

            if(view != null) {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }

        /**
         * Login requests are only logged; nothing else is done with them.
         */
        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            Log.d(TAG, ">>>onReceivedLoginRequest");
        }
    }
}
