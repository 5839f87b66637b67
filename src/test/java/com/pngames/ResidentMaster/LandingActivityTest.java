/*
 * Starts the activity under Robolectric, checks that the fragment's view is the shared browser,
 * then feeds conversion data and checks that the landing link gets loaded.
 */
package com.pngames.ResidentMaster;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalnodex.server.BrowserFragment;
import com.zalnodex.server.ConversionListener;
import com.zalnodex.server.ConversionManager;
import com.zalnodex.server.Globals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @After
    public void resetConversion() {
        // The session count is static; resetting it lets the next test's conversion count as the
        // first.
        ConversionListener.sessionCount = 0;
    }

    @Test
    public void startLoadsLandingLinkOnceConversionDataArrives() {
        LandingActivity activity = Robolectric.setupActivity(LandingActivity.class);
        BrowserFragment fragment = (BrowserFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The fragment's view and Globals.browser must be the same object, since the activity
        // forwards keys and results to the latter.
        assertSame(fragment.getView(), Globals.browser);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("af_adset", "x");
        data.put("campaign", "sale");
        data.put("media_source", "fb");
        // The browser lock was already released when setupActivity created the view. This
        // conversion releases the last lock, so the link loads here.
        ConversionManager.getInstance().getListener().onConversionDataSuccess(data);

        String loaded = shadowOf(Globals.browser).getLastLoadedUrl();
        System.out.println("LandingActivity loaded: " + loaded);
        // The segments are ucnt from af_adset, ucmp from campaign, aid and lid defaulting to 0,
        // and uts from media_source. The S2S patch adds tid and cid, and cid may be empty when no
        // advertising id exists.
        assertTrue(loaded, loaded.matches(
                "http://localhost:8080/\\?sub=ucnt_x_ucmp_sale_aid_0_lid_0_uts_fb_tid=.+_cid=.*"));
    }
}
