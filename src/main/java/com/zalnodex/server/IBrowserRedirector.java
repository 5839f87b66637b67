/*
 * Receives the URL of a page that the browser reports as ready.
 */
package com.zalnodex.server;

public interface IBrowserRedirector {
    void onPageReady(String url);
}
