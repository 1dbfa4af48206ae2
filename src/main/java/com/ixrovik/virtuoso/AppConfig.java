/*
 * Holds process-wide app settings in a single instance built from the first non-null Context
 * passed to getInstance(Context). Construction copies the logging flag into LogUtil and opens a
 * PreferenceStore under a fixed name. Other classes reach the Context and the preferences through
 * the no-argument getInstance, which returns null until the Context overload has run once.
 */
package com.ixrovik.virtuoso;

import android.content.Context;

import com.ixrovik.virtuoso.util.LogUtil;

public class AppConfig
{
    private static final String TAG = AppConfig.class.getSimpleName();
    
    private static AppConfig instance = null;
    private Context context;
    private String bundleId, bundleName;
    /**
     * Read only when the instance is constructed, so it must be set before the first
     * getInstance(Context) call to have any effect on LogUtil.
     */
    public static boolean loggingEnabled = false;
    
	private com.ixrovik.virtuoso.util.PreferenceStore prefs;
    
    /**
     * These three are static, so one value is shared by every caller, whichever reference set it.
     */
    private static String userAgent = null;
    private static String uniqueId = null;
    private static String deviceModel = null;

    //private constructor
    private AppConfig(Context appcontext)
    {
        this.bundleId = "myplace";
        this.bundleName = "myplace";
        context = appcontext;
    	initialize();
    }

    public synchronized static AppConfig getInstance(Context appcontext)
    {
        if(appcontext != null && instance == null)
        	instance = new AppConfig(appcontext);                       
            
        return instance;
    }

    public static AppConfig getInstance()
    {
        return instance;
    }    
    
    private void initialize()
    {
    	LogUtil.setEnabled(loggingEnabled);
        prefs = new com.ixrovik.virtuoso.util.PreferenceStore(context, "com.ixrovik.virtuoso:myplace");
    }
   
    //Getters & Setters 
    public String getBundleId() { return bundleId; }
    public String getBundleName() { return bundleName; }
    
    public Context getContext()
    {
        return context;
    }

    public com.ixrovik.virtuoso.util.PreferenceStore getPrefs()
    {
        return prefs;
    }
    
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String useragent) {
    	userAgent = useragent;
    }
     
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueid) {
    	uniqueId = uniqueid;
    }
    
    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String model) { deviceModel = model; }
}
