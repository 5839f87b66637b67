package com.zalnodex.server;

import android.net.Uri;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.pngames.ResidentMaster.LandingActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConversionListener implements AppsFlyerConversionListener
{
	private static final String TAG = ConversionListener.class.getCanonicalName();
    public static String CA = "none";
    public static String MR = "none";
    private static Map<String, String> data = new HashMap<String, String>();
    /**
     * Insertion order fixes the order of the segments GetUserInfo emits: ucnt_, ucmp_, aid_, lid_,
     * uts_.
     */
    private static Map<String, String[]> mergeData = new LinkedHashMap<String, String[]>() {{
        put("ucnt_", new String[]{"af_adset", "adset", "af_channel", "adset_id"});
        put("ucmp_", new String[]{"campaign"});
        put("aid_", new String[]{"adgroup", "af_ad"});
        put("lid_", new String[]{"af_siteid"});
        put("uts_", new String[]{"media_source"});
    }};
    /**
     * For these attributes, GetUserInfo writes the label and a "|" before the value.
     */
    private static Map<String, String> additionalId = new HashMap<String, String>() {{
        put("adset", "aid");
        put("af_channel", "source");
        put("adset_id", "as.id");
    }};
    /**
     * For these prefixes, the first attribute wins if present. If it is absent, the remaining
     * attributes are written instead.
     */
    private static Map<String, Boolean> multiData = new HashMap<String, Boolean>() {{
        put("aid_", true);
        put("ucnt_", true);
    }};

    public static String InstallConversionData = "";
    private String _pendingMS = "";
    private String _pendingCA = "";

    @Override
	public void onConversionDataSuccess(Map<String, Object> conversionData)
	{
		Log.d(TAG, "onInstallConversionDataLoaded");
		// This local map is separate from the static data field, which only ParseData fills.
		Map<String, String> data = new HashMap<String, String>();
		for(String attrName : conversionData.keySet()) 
		{
			String attrValue = String.valueOf(conversionData.get(attrName));
			Log.d(TAG, "attribute: " + attrName + " = " + attrValue);
			data.put(attrName, attrValue);
		}
        setInstallData(data);
	}

	@Override
	public void onConversionDataFail(String errorMessage)
	{
		Log.d(TAG, "error getting conversion data: " + errorMessage);
	}

	@Override
	public void onAppOpenAttribution(Map<String, String> conversionData)
	{
		Log.d(TAG, "onAppOpenAttribution");
		for(String attrName : conversionData.keySet()) 
		{
			Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
		}
	}

	@Override
	public void onAttributionFailure(String errorMessage)
	{
		Log.d("AppsFlyerLib", "error onAttributionFailure : " + errorMessage);
	}

		
	public static int sessionCount = 0;
    /**
     * Only the first call does the full path, because sessionCount blocks repeats. Later calls
     * only log and release the "acquisition" lock. Globals.context must be a LandingActivity.
     */
    public void setInstallData(Map<String, String> dataMap)
    {
        if ( sessionCount == 0 )
        {
            InstallConversionData += "Install Type: " + dataMap.get("af_status") + "\n";
            InstallConversionData += "Media Source: " + dataMap.get("media_source") + "\n";
            InstallConversionData += "Install Time(GMT): " + dataMap.get("install_time") + "\n";
            InstallConversionData += "Click Time(GMT): " + dataMap.get("click_time") + "\n";
            InstallConversionData += "Is First Launch: " + dataMap.get("is_first_launch") + "\n";
            ++sessionCount;
            Log.d(TAG, "setInstallData: " + InstallConversionData);

            ParseData(dataMap);

            CA = dataMap.get("campaign");
            MR = dataMap.get("media_source");

            if ( CA == null )
                CA = "none";
            if ( MR == null )
                MR = "none";

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("status", CA);
            params.put("media_source", MR);

            String referrer = ConversionManager.UTM_SOURCE + "=" + Uri.encode(MR) + "&" + ConversionManager.UTM_CAMPAIGN + "=" + Uri.encode(CA);
            // Stored at HIGHT trust. If HIGHT was already saved, the older stored values are kept.
            ConversionManager.obtainReferrerString(Globals.context, referrer, ConversionManager.TRUST_LEVEL.HIGHT);

            // sessionCount is already 1 here, so setLowTrustedData inside updateData does nothing.
            // Only MR is replaced by the stored utm_source.
            Globals.conversionManager.updateData(Globals.context);

            if (Globals.startLocksHashSet.size() > 0)
                ((LandingActivity) Globals.context).releaseLockForLoading("acquisition");
            else
                Globals.webController.setRedirectTarget(GetUserInfo());

            AppsFlyerLib.getInstance().trackEvent(Globals.context, "info", params);
        }
        else
        {
            for (Map.Entry<String, String> entry : dataMap.entrySet())
            {
                Log.d(TAG, ">>>setInstallData: " + entry.getKey() + "=" + entry.getValue());
            }
            ((LandingActivity) Globals.context).releaseLockForLoading("acquisition");
        }
    }

    /**
     * Takes effect only before the first setInstallData call.
     */
    public void setLowTrustedData(String mediaSource, String medium, String term, String content, String campaign)
    {
        if ( sessionCount == 0 )
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("media_source", mediaSource);
            if(medium != null) params.put("medium", medium);
            if(term != null) params.put("term", term);
            if(content != null) params.put("content", content);
            if(campaign != null) params.put("campaign", campaign);
            ParseData(params);
            ((LandingActivity) Globals.context).releaseLockForLoading("acquisition");
        }
    }

    private Map<String, Object> getParamsForSource(String MR)
    {
        // MR must be non-null. The first matching substring wins.
        String source = MR.toLowerCase();
        Map<String, Object> eventValue = new HashMap<String, Object>();
        if (source.contains("facebook"))
            eventValue.put("af_registration_method", "Facebook");
        else if (source.contains("googlead"))
            eventValue.put("af_registration_method", "Google Ads");
        else if (source.contains("appsflyer_test"))
            eventValue.put("af_registration_method", "AppsFlyer_Test");

        return  eventValue;
    }

    public static void setMRValue(String MRValue)
    {
        MR = MRValue;
    }

    private void ParseData(Map<String, String> attrs)
    {
        // The static data map holds only the most recent parse, and GetUserInfo reads it.
        data.clear();
        for (Map.Entry<String, String[]> entry : mergeData.entrySet())
            for (String param : entry.getValue())
                if (attrs.containsKey(param))
                    data.put(param, attrs.get(param));
    }

    /**
     * Example: with af_adset=x, campaign=sale and media_source=fb, the result is
     * "ucnt_x_ucmp_sale_aid_0_lid_0_uts_fb". Missing attributes of single-value prefixes become
     * "0". Spaces and "%20" become "_".
     */
    public static String GetUserInfo()
    {
        String result = "";

        for (Map.Entry<String, String[]> entry : mergeData.entrySet())
        {
            String key = entry.getKey();
            String[] attrs = entry.getValue();

            result += key;

            boolean isMulti = multiData.containsKey(key);
            for (String attr: attrs)
            {
                boolean contains = data.containsKey(attr);
                if (contains && isMulti)
                {
                    // Here a prefixed value looks like "aid|a".
                    result += (additionalId.containsKey(attr) ? additionalId.get(attr)+"|" : "") + data.get(attr) + "|";
                    break;
                }
                else if (isMulti)
                    isMulti = false;
                else
                    result += contains ? (additionalId.containsKey(attr) ? additionalId.get(attr)+"|" : "") + data.get(attr) + "|" : "0|";
            }

            // Drops the trailing "|" and closes the segment with "_".
            result = result.replaceAll("\\|$", "") + "_";
        }
        result = result.replaceAll("_$", "").replaceAll("%20| ", "_");
        Log.d(TAG, ">>>GetUserInfo: " + result);
        return result;
    }
}
