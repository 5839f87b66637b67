package com.zalnodex.server;

import android.util.Log;

import com.pngames.ResidentMaster.R;

public class WebController implements IBrowserRedirector {

    private static final String TAG = WebController.class.getSimpleName();

    private Browser browser;

    public void setBrowser(Browser browser) {
        this.browser = browser;
        browser.setRedirector(this);
    }

    /** Loads the landing link for the target: the start_url setting + target, patched for S2S. */
    public void setRedirectTarget(String target) {
        browser.loadUrl(Browser.patchLinkForS2S(Globals.context.getString(R.string.start_url) + target));
    }

    @Override
    public void onPageReady(String url) {
        Log.d(TAG, ">>>onPageReady: " + url);
    }
}
