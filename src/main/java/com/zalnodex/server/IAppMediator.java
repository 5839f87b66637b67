package com.zalnodex.server;

import android.content.Intent;

public interface IAppMediator {
    String getPushToken();
    /** Asks for the permissions not yet granted, then starts the intent for result. */
    void startIntentWithPermission(Intent intent, int requestCode, String[] permissions);
}
