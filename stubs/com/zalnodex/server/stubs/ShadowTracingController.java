/*
 * Stand-in for the WebView provider's TracingController: Robolectric's WebView has no provider, so
 * TracingController.getInstance() throws there. This Robolectric shadow (named in
 * robolectric.properties) hands out one controller that only keeps whether tracing is on.
 */
package com.zalnodex.server.stubs;

import android.webkit.TracingConfig;
import android.webkit.TracingController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.util.concurrent.Executor;

@Implements(TracingController.class)
public class ShadowTracingController {

    private static final TracingController CONTROLLER = new TracingController() {
        private boolean tracing;

        @Override
        public void start(TracingConfig config) {
            tracing = true;
        }

        @Override
        public boolean stop(OutputStream outputStream, Executor executor) {
            boolean wasTracing = tracing;
            tracing = false;
            return wasTracing;
        }

        @Override
        public boolean isTracing() {
            return tracing;
        }
    };

    @Implementation
    protected static TracingController getInstance() {
        return CONTROLLER;
    }
}
