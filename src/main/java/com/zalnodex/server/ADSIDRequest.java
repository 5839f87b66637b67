/*
 * Fetches the device's advertising ID on a background thread and stores it in Globals.advertId on
 * the UI thread. Globals.context must be set before execute, since doInBackground reads the ID
 * through it.
 */
package com.zalnodex.server;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ADSIDRequest extends AsyncTask<Void, Void, String> {

    private static final String TAG = ADSIDRequest.class.getSimpleName();

    @Override
    protected String doInBackground(Void... params) {
        String strADSID = null;
        AdvertisingIdClient.Info adInfo = null;

        try {

            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Globals.context);

        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If the lookup above threw, adInfo is still null and this call throws, which is
            // caught here so the task returns null.
            strADSID = adInfo.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strADSID;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // A null result becomes an empty string, so Globals.advertId is not left null once this
        // task finishes.
        if (s == null)
            s = "";

        Globals.advertId = s;

        Log.d(TAG, ">>>>>ADSIDRequest: " + s);
    }
}
