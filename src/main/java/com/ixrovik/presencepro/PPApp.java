/*
 * Application subclass that sets up process-wide state in onCreate and exposes it through static
 * fields: the application context, preference store, core configuration, web-view settings and
 * icon typefaces. A registered lifecycle tracker counts started activities to tell whether the app
 * is in the foreground, has just come back to it, or is in the background. It also records when
 * the app last went to the background, so isSessionExpired can apply a five-minute limit. Static
 * helpers start and stop the manager singletons, check the top activity or fragment, relaunch the
 * app and read or write the server URL in preferences.
 */
package com.ixrovik.presencepro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.helpers.WebViewController;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.RuleManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.util.PreferenceStore;

import java.util.List;

public class PPApp extends Application
{
    /*----------------------------------------------------------------------------
     * Variables
	-----------------------------------------------------------------------------*/
    public static Context appContext = null;
    /**
     * Preferences from virtuosoCore; getServerUrl, setServerUrl and the boot receiver read it, so
     * they depend on onCreate having run.
     */
    public static PreferenceStore dataStore = null;
    public static Typeface iconTypeface;
    public static Typeface iconLightTypeface;
    public static WebViewController appSettings = null;

    public static final Object lock = new Object();

    public static boolean loggingEnabled = false;
    public static boolean isInitialized = false;
    public static boolean isRestarting = false;

    private static boolean isConfigured = false;

    public static AppConfig virtuosoCore = null;
    /**
     * Holds FOREGROUND until the first activity starts, then the tracker overwrites it.
     */
    private AppState appState = AppState.FOREGROUND;
    /**
     * Time in ms of the last move to the background; it stays 0 until the first one, which keeps
     * isSessionExpired false.
     */
    private long lastStoppedTime = 0;

    /**
     * Order matters: isForeground compares ordinals and treats every value after BACKGROUND as
     * foreground.
     */
    public static enum AppState {
        BACKGROUND, RETURNED_TO_FOREGROUND, FOREGROUND
    }

    /*----------------------------------------------------------------------------
     * Application Lifecycle Events
	-----------------------------------------------------------------------------*/
    @Override
    public void onCreate()
    {
        super.onCreate();

        /*----------------------------------------------------------------------------
         * Configure default setting for the application
		-----------------------------------------------------------------------------*/
        AppLogger.setEnabled(PPApp.loggingEnabled);
        // Assigned early because CommonDialogs, isActivityOnTop and restartApp read this static
        // context.
        appContext = getApplicationContext();
        appSettings = new WebViewController(appContext);

        virtuosoCore = AppConfig.getInstance(appContext);
        // Must follow AppConfig.getInstance, since the store comes from that instance.
        dataStore = virtuosoCore.getPrefs();

        virtuosoCore.setDeviceModel(VirtuosoUtils.getDeviceModel());
        virtuosoCore.setUniqueId(VirtuosoUtils.getDeviceUuid(appContext));
        virtuosoCore.setUserAgent(VirtuosoUtils.getUserAgent(appContext));

        PPApp.initImageLoader(getApplicationContext());
        PPApp.iconTypeface = Typeface.createFromAsset(appContext.getAssets(), "PPCIcons.ttf");
        PPApp.iconLightTypeface = Typeface.createFromAsset(appContext.getAssets(), "PPCIOTIconsLight.ttf");

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    /**
     * Counts activities between onActivityStarted and onActivityStopped. Example: A starts (1,
     * RETURNED_TO_FOREGROUND), B starts (2, FOREGROUND), A stops (1, state stays FOREGROUND), B
     * stops (0, BACKGROUND and time recorded).
     */
    public class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        private int startedActivityCount = 0;

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
            // A count of 1 after an increment means the app has just gone from no started
            // activities to one.
            if(startedActivityCount == 1){
                PPApp.this.appState = AppState.RETURNED_TO_FOREGROUND;
            } else if(startedActivityCount > 1){
                PPApp.this.appState = AppState.FOREGROUND;
            }
        }
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
            // The last started activity has stopped, so the app counts as backgrounded from this
            // moment.
            if(startedActivityCount == 0){
                PPApp.this.appState = AppState.BACKGROUND;
                PPApp.this.lastStoppedTime = System.currentTimeMillis();
            }
        }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * True for RETURNED_TO_FOREGROUND and FOREGROUND.
     */
    public boolean isForeground(){
        return this.appState.ordinal() > AppState.BACKGROUND.ordinal();
    }

    /**
     * True only while exactly one activity has started since the last background and more than
     * 300000 ms have passed since that stop. Example: stopped at time t, first activity started at
     * t+301000 gives true; once a second activity starts the state becomes FOREGROUND and this
     * returns false.
     */
    public boolean isSessionExpired(){
        if(this.appState == AppState.RETURNED_TO_FOREGROUND){
            if(this.lastStoppedTime > 0) {
                long currentTime = System.currentTimeMillis();
                if(currentTime - this.lastStoppedTime > 60000L * 5L){   //5min
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    @Override
    public Context getApplicationContext()
    {
        return super.getApplicationContext();
    }

    /*----------------------------------------------------------------------------
     * Helpers
	-----------------------------------------------------------------------------*/
    /**
     * Setup up and initialize the ImageLoader API
     *
     * @param context Application context
     */
    public static void initImageLoader(Context context)
    {
        // LIFO runs the most recently queued loads first; cache files get MD5-based names and only
        // one size per image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);
    }

    /*----------------------------------------------------------------------------
     * Service Control Methods
	-----------------------------------------------------------------------------*/
    public static void startServices()
    {
        UserSession.getInstance();
        FriendsManager.getInstance();
        PPDeviceManager.getInstance();
        RuleManager.getInstance();
        DataUploader.getInstance();
        SettingsManager.getInstance();

        PresenceManager.start();
    }

    /**
     * UserSession is reset while the other managers are destroyed; PresenceManager is stopped
     * last.
     */
    public static void stopServices()
    {
        FriendsManager.destroy();
        UserSession.reset();
        PPDeviceManager.destroy();
        RuleManager.destroy();
        MonitorService.destroy();
        SettingsManager.destroy();
        PresenceManager.stop();
    }

    /*----------------------------------------------------------------------------
   * Application Level Methods
 	-----------------------------------------------------------------------------*/
    public static boolean isActivityOnTop(String sName, boolean fragment, int fragmentPosition)

    {
        // In fragment mode only PresenceActivity.currentFragmentPosition is compared and sName is
        // ignored; otherwise the top activity of the most recent task is checked.
        if(fragment)
        {
            if(PresenceActivity.currentFragmentPosition == fragmentPosition)
                return true;
            else
                return false;
        }
        else
        {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);

            for(ActivityManager.RunningTaskInfo runningTaskInfo : info)
            {
                // Substring match: sName "Main" matches any class name containing it, such as one
                // ending in MainActivity.
                if(runningTaskInfo.topActivity.getClassName().contains(sName))
                {
                    AppLogger.logDebug("PPApp", "Top activity is " + sName);
                    return true;
                }
            }

            return false;
        }
    }

    public static void restartApp(String className)
    {
        // Services are stopped before relaunch only when className contains "badkey"; otherwise
        // they keep running.
        boolean isBadKey = className.contains("badkey");

        if(PresenceActivity.activityContext != null){
            ((Activity)PresenceActivity.activityContext).finish();
        }

        if(isBadKey){
            PPApp.stopServices();
        }

        AppLogger.logError("PPAPP","RESTARTING PRESENCE!!!");
        AppLogger.logError("PPAPP","RESTARTING PRESENCE!!!");
        AppLogger.logError("PPAPP","RESTARTING PRESENCE!!!");
        AppLogger.logError("PPAPP","RESTARTING PRESENCE!!!");
        AppLogger.logError("PPAPP","RESTARTING PRESENCE!!!");
        AppLogger.logError("PPAPP","RESTARTING PRESENCE!!!");
        AppLogger.logError("PPAPP","RESTARTING PRESENCE!!!");
        Intent mStartActivity = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity; CLEAR_TOP removes activities above the launcher activity if it is already in
        // the task.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        appContext.startActivity(mStartActivity);
    }

    public static String getServerUrl(){

        // The null is only logged; callers still receive it and must handle it.
        if( PPApp.dataStore.getServerUrl() == null){
            AppLogger.logDebug("PPApp", "getServerUrl: Somebody called me and I am null!");
        }

        return PPApp.dataStore.getServerUrl();

    }

    public static void setServerUrl(String url, Object obj){
        // obj must not be null, since its class name is read first; it serves only for the log
        // text.
        String callingClass = obj.getClass().getName();
        // A null url leaves the stored value unchanged.
        if(url != null) {
            PPApp.dataStore.setServerUrl(url);
            AppLogger.logDebug("PPApp", "Setting Server URL: (" + callingClass + ") is setting me to: " + url);
        }else{
            AppLogger.logDebug("PPApp", "WARNING!!! Setting Server URL: (" + callingClass + ") tried to set  me to  null!");
        }
    }

    public static PPApp getInstance(Context context) {
        // The cast succeeds only when the manifest names PPApp as the Application class.
        return (PPApp) context.getApplicationContext();
    }
}
