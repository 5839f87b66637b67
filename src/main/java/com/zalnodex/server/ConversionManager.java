package com.zalnodex.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConversionManager
{
    private static final String TAG = ConversionManager.class.getSimpleName();
	
	/**
	 * Priority is the ordinal, LOW=0 < MEDIUM=1 < HIGHT=2, stored as an int. Reordering these
	 * changes the meaning of saved values.
	 */
	public enum TRUST_LEVEL
	{
		LOW,
		MEDIUM,
		HIGHT
	}

    /**
     * The UTM names are compile-time constants, so referring to them before their declaration
     * still yields their values.
     */
    private static final String [] sources  =
            { ConversionManager.UTM_CAMPAIGN, ConversionManager.UTM_SOURCE, ConversionManager.UTM_MEDIUM, ConversionManager.UTM_TERM, ConversionManager.UTM_CONTENT };

	private static ConversionManager _inst = null;
	
	public static ConversionManager getInstance()
	{
		if ( _inst == null )
			_inst = new ConversionManager();
		return _inst;
	}
	
	private final ConversionListener _listener;

	private ConversionManager()
	{
		_listener = new ConversionListener();
	}
	
	public ConversionListener getListener()
	{
		return _listener;
	}
	
	public boolean updateData(Context with)
	{
		Log.d(TAG, "updateData...");
		SharedPreferences prefs = with.getSharedPreferences(ConversionManager.SETTINGS, Context.MODE_PRIVATE);
	    int savedPriority = prefs.getInt("source", -1);
	    
	    // -1 means no referrer has been stored at any trust level.
	    if ( savedPriority < 0 )
	    	return false;
	    
		Map<String, String> data = new LinkedHashMap<String, String>();
		SharedPreferences pref = with.getSharedPreferences(REFERRER, Context.MODE_PRIVATE);
	    for (String source : sources )
	    {
	    	// Missing keys read as "", so no value passed on is null.
	    	data.put(source, pref.getString(source, ""));
	    }
	    
	    _listener.setLowTrustedData(data.get(UTM_SOURCE), data.get(UTM_MEDIUM), data.get(UTM_TERM), data.get(UTM_CONTENT), data.get(UTM_CAMPAIGN));
        Log.d(TAG, "ConversionListener.setMRValue :" + data.get(UTM_SOURCE));
        ConversionListener.setMRValue(data.get(UTM_SOURCE));
	    return true;
	}

	
	public	static void obtainReferrerString(Context ctx, String referrerString, TRUST_LEVEL priority)
	{
		Log.d(TAG, "obtainReferrerString: " + referrerString);
		SharedPreferences prefs = ctx.getSharedPreferences(ConversionManager.SETTINGS, Context.MODE_PRIVATE);
	    // The default -1 lets any level, including LOW, write the first time.
	    int savedPriority = prefs.getInt("source", -1);
	    
	    // only a strictly higher trust level overwrites the stored referrer
	    if ( savedPriority < priority.ordinal() )
	    {
		    try
			{
				Map<String, String> map = getHashMapFromQuery(referrerString);
				SharedPreferences pref = ctx.getSharedPreferences(REFERRER, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = pref.edit();
			    for (String source : sources )
			    {
			    	String val = map.get(source);
			    	// Keys absent from the query keep their previously stored values.
			    	if ( val != null )
			    		editor.putString(source, val);
			    }
			    editor.commit();
			} 
		    catch (UnsupportedEncodingException e)
			{
		    	Log.e("Referrer Error", e.getMessage());
			}
		    
				// The level is recorded even if decoding threw.
				Log.d(TAG, "obtainReferrerString save with prior:" + priority);
		    prefs.edit().putInt("source", priority.ordinal()).commit();
	    }
	}

	/**
	 * Every pair must contain "=". Keys and values are URL-decoded as UTF-8, so "+" becomes a
	 * space. On duplicate keys the last one wins.
	 */
	private static Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException
	{
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String[] pairs = query.split("&");
		for (String pair : pairs)
		{
			int idx = pair.indexOf("=");
			String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
			String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
			query_pairs.put(key, value);
		}
		return query_pairs;
	}

    /**
     * SETTINGS holds the stored trust ordinal under "source". REFERRER holds the UTM values.
     */
    public static final String SETTINGS = "refferal_lvl";
    public static final String REFERRER = "REF";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_TERM = "utm_term";
}
