/*
 * Contract for the browser: it receives forwarded activity results and takes a redirector for its
 * page callbacks.
 */
package com.zalnodex.server;

import android.content.Intent;

public interface IBrowser {
    void handleActivityResult(int requestCode, int resultCode, Intent data);
    void setRedirector(IBrowserRedirector redirector);
}
