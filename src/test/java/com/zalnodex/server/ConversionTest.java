/*
 * Tests how AppsFlyer conversion data and referrer strings become stored referrer values, listener
 * statics and the landing URL. convert() feeds a map to the listener held by ConversionManager.
 * The tests then read ConversionListener's static fields, the REFERRER and SETTINGS preferences,
 * Globals.startLocksHashSet and the URL last loaded by the global browser. Those statics outlive a
 * test, so @After resets them.
 */
package com.zalnodex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.pngames.ResidentMaster.LandingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * sessionCount gates updates: once one conversion has been handled, later ones change nothing.
     * Resetting it lets the next conversion count as the first.
     */
    @After
    public void resetStatics() {
        ConversionListener.sessionCount = 0;
        ConversionListener.InstallConversionData = "";
        ConversionListener.CA = ConversionListener.MR = "none";
    }

    /**
     * Takes alternating keys and values. An odd count throws on the missing value.
     */
    private static void convert(String... keyValues) {
        Map<String, Object> data = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        ConversionManager.getInstance().getListener().onConversionDataSuccess(data);
    }

    /**
     * Null until the global browser has loaded something.
     */
    private static String loaded() {
        return shadowOf(Globals.browser).getLastLoadedUrl();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * With no stored referrer, updateData returns false, holds the "acquisition" start lock and
     * loads nothing.
     */
    @Test
    public void firstConversionStoresReferrerAndLoadsLandingLaterOnesOnlyReleaseLock() {
        LandingActivity activity = Robolectric.setupActivity(LandingActivity.class);
        assertFalse(Globals.conversionManager.updateData(activity));
        assertEquals(Collections.singleton("acquisition"), Globals.startLocksHashSet);
        assertNull(loaded());

        // The first conversion stores utm_source "none" because there is no media_source, records
        // trust HIGHT, clears the lock and loads the landing URL. Missing segments become 0, and
        // an absent adset gives ucnt 0|0|0.
        convert("af_status", "Non-organic", "campaign", "sale");
        assertTrue(ConversionListener.InstallConversionData.contains("Install Type: Non-organic\n"));
        assertEquals("sale", ConversionListener.CA);
        assertEquals("none", ConversionListener.MR);
        assertEquals("none", prefs(ConversionManager.REFERRER).getString(ConversionManager.UTM_SOURCE, null));
        assertEquals(ConversionManager.TRUST_LEVEL.HIGHT.ordinal(), prefs(ConversionManager.SETTINGS).getInt("source", -1));
        assertTrue(Globals.startLocksHashSet.isEmpty());
        String landing = loaded();
        assertTrue(landing, landing.contains("?sub=ucnt_0|0|0_ucmp_sale_aid_0_lid_0_uts_0_tid="));

        // With sessionCount already advanced, this conversion changes neither CA nor the loaded
        // URL.
        convert("campaign", "other", "media_source", "fb");
        assertEquals("sale", ConversionListener.CA);
        assertEquals(landing, loaded());
    }

    @Test
    public void campaignAndSourceNamesKeepPercentAmpersandAndPlus() {
        Robolectric.setupActivity(LandingActivity.class);
        // Conversion values are stored as given, without URL decoding.
        convert("campaign", "50%+off&more", "media_source", "a+b");
        assertEquals("50%+off&more", prefs(ConversionManager.REFERRER).getString(ConversionManager.UTM_CAMPAIGN, null));
        assertEquals("a+b", ConversionListener.MR);
    }

    @Test
    public void storedReferrerReleasesAcquisitionAtStartAndConversionLoadsAtOnce() {
        // A LOW-trust referrer stored before launch lets startup clear the lock and load at once.
        // The source "old src" appears as old_src, with the space replaced by '_'.
        ConversionManager.obtainReferrerString(app, "utm_source=old+src&utm_campaign=c0", ConversionManager.TRUST_LEVEL.LOW);
        Robolectric.setupActivity(LandingActivity.class);
        assertTrue(Globals.startLocksHashSet.isEmpty());
        assertTrue(loaded(), loaded().contains("?sub=ucnt_0|0|0_ucmp_c0_aid_0_lid_0_uts_old_src_tid="));

        convert("campaign", "sale", "media_source", "fb");
        assertTrue(loaded(), loaded().contains("?sub=ucnt_0|0|0_ucmp_sale_aid_0_lid_0_uts_fb_tid="));
    }

    /**
     * Referrer strings are URL-decoded: '+' becomes a space and %26 becomes '&'. An equal or lower
     * trust level never overwrites a stored value. HIGHT overwrites the source, adds the term and
     * keeps the campaign it lacks.
     */
    @Test
    public void referrerIsOverwrittenOnlyByHigherTrust() {
        SharedPreferences referrer = prefs(ConversionManager.REFERRER);
        ConversionManager.obtainReferrerString(app, "utm_source=a+b&utm_campaign=c%26d", ConversionManager.TRUST_LEVEL.LOW);
        assertEquals("a b", referrer.getString(ConversionManager.UTM_SOURCE, null));
        assertEquals("c&d", referrer.getString(ConversionManager.UTM_CAMPAIGN, null));

        ConversionManager.obtainReferrerString(app, "utm_source=low", ConversionManager.TRUST_LEVEL.LOW);
        assertEquals("a b", referrer.getString(ConversionManager.UTM_SOURCE, null));

        ConversionManager.obtainReferrerString(app, "utm_source=high&utm_term=t", ConversionManager.TRUST_LEVEL.HIGHT);
        assertEquals("high", referrer.getString(ConversionManager.UTM_SOURCE, null));
        assertEquals("t", referrer.getString(ConversionManager.UTM_TERM, null));
        assertEquals("c&d", referrer.getString(ConversionManager.UTM_CAMPAIGN, null));

        ConversionManager.obtainReferrerString(app, "utm_source=medium", ConversionManager.TRUST_LEVEL.MEDIUM);
        assertEquals("high", referrer.getString(ConversionManager.UTM_SOURCE, null));
    }

    @Test
    public void userInfoSegments() {
        Robolectric.setupActivity(LandingActivity.class);
        // The segments come from af_adset (ucnt), campaign (ucmp), adgroup, decoded and then
        // underscored (aid), af_siteid (lid) and media_source (uts).
        convert("af_adset", "x y", "adset", "a", "adgroup", "g%20h", "af_ad", "ad",
                "campaign", "sale", "af_siteid", "s", "media_source", "fb");
        assertEquals("ucnt_x_y_ucmp_sale_aid_g_h_lid_s_uts_fb", ConversionListener.GetUserInfo());

        ConversionListener.sessionCount = 0;
        // Without af_adset, ucnt is built from adset, af_channel and adset_id as labelled
        // pipe-joined pairs. Without adgroup, aid falls back to af_ad.
        convert("adset", "a", "af_channel", "c h", "adset_id", "9", "af_ad", "ad");
        assertEquals("ucnt_aid|a|source|c_h|as.id|9_ucmp_0_aid_ad_lid_0_uts_0", ConversionListener.GetUserInfo());
    }

    @Test
    public void advertisingIdIsEmptyWithoutPlayServices() throws InterruptedException {
        Globals.advertId = "stale";
        Robolectric.setupActivity(LandingActivity.class);
        CountDownLatch done = new CountDownLatch(1);
        // Assumes the id lookup was queued on AsyncTask's serial executor at launch. Waiting for a
        // marker queued behind it, then idling the main looper, lets any result posted back run
        // before the check.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Globals.advertId);
    }
}
