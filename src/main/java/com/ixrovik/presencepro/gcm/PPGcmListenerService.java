/*
 * Turns push messages into on-screen alerts, notifications and badge counts for the logged-in
 * user. onMessageReceived drops a message when nobody is logged in or the session has expired,
 * then picks a path from the app state. In the foreground with no push alert showing, it opens an
 * alert screen, or a notification for type 10. Otherwise it always shows a notification and also
 * updates the launcher badge. Both paths store the badge total and, when it is non-zero, the
 * per-type counts from the badges array.
 */
package com.ixrovik.presencepro.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity;
import com.ixrovik.presencepro.views.notifications.PPGCMUpgradeActivity;
import com.ixrovik.virtuoso.util.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPGcmListenerService extends GcmListenerService {
    /**
     * Set on each message before any helper runs. showNotification and showAlertActivity build
     * their intents with it.
     */
    private Context appContext;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Checked before anything else, so an expired session discards the message entirely.
        if(!PPApp.dataStore.isLoggedIn() || PPApp.getInstance(getApplicationContext()).isSessionExpired()) {
            return;
        }
        appContext = getApplicationContext();
        if (!data.isEmpty()) {

            boolean isForeground = PPApp.getInstance(appContext).isForeground();
            boolean isNotification = true;

            // Even in the foreground, a push alert already on screen sends the message down the
            // notification path.
            if(isForeground && !PPGCMAlertActivity.isAlertShowing())  {
                isNotification = false;
            }

            if(!isNotification) {
                String sGcmMessage = data.getString("displayText");
                String type =data.getString("type");
                String badge = data.getString("badge");
                // type and badge are read as decimal strings, and parseInt throws
                // NumberFormatException out of this method on anything else. A missing type counts
                // as 0.
                int  iType = 0;
                if (!StringUtils.isEmpty(type))   {
                    iType = Integer.parseInt(type);
                }

                // Type 10 gets a notification and every other type opens an alert screen. Either
                // way, nothing is shown without displayText.
                if(iType == 10){
                    if (!StringUtils.isEmpty(sGcmMessage)) {
                        showNotification(data);
                    }
                }else{
                    if (!StringUtils.isEmpty(sGcmMessage)) {
                        showAlertActivity(data);
                    }
                }
                // The total is saved under the current user. Per-type counts are refreshed only
                // when it is non-zero, so a zero total leaves the stored per-type counts
                // unchanged.
                if (!StringUtils.isEmpty(badge)) {
                    int iBadgeTotal = Integer.parseInt(badge);
                    PPApp.dataStore.setBadgeTotal(iBadgeTotal, PPApp.dataStore.getUserId());
                    if(iBadgeTotal != 0)
                        updateBadges(data);
                }
            }else {
                String type =data.getString("type");
                String badge = data.getString("badge");
                int  iType = 0;
                if (!StringUtils.isEmpty(type))   {
                    iType = Integer.parseInt(type);

                }
                // On this path every type, 16 included, ends in a notification.
                if (!StringUtils.isEmpty(type) && iType == 16) {
                    showNotification(data);
                }else{
                    showNotification(data);
                }
                if (!StringUtils.isEmpty(badge)) {
                    int iBadgeTotal = Integer.parseInt(badge);
                    PPApp.dataStore.setBadgeTotal(iBadgeTotal, PPApp.dataStore.getUserId());
                    // Only this path pushes the total to the launcher icon.
                    setBadgeCount(appContext, iBadgeTotal);
                    if(iBadgeTotal != 0)
                        updateBadges(data);
                }
            }
        }

    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param bundleGCM GCM message received.
     */
    private void showNotification(Bundle bundleGCM) {
        // Shows nothing when displayText is null or empty.
        String sGcmMessage = bundleGCM.getString("displayText");
        if (sGcmMessage != null && !sGcmMessage.isEmpty()) {
            CommonDialogs.showPushNotification(appContext, sGcmMessage, false, bundleGCM);
        }
    }

    /**
     * Create and show a alert popup containing the received GCM message.
     *
     * @param data GCM message received.
     */

    private void showAlertActivity(Bundle data)
    {
        // With parseable info, type 16 opens the upgrade screen with the device id and type 7
        // opens the alert with the file id. Any other type takes the plain alert below.
        try
        {
            // info holds a JSON object string. optString gives an empty string for a missing
            // deviceId or fileId instead of failing.
            String info = data.getString("info");
            String stype =data.getString("type");
            int  type = 0;
            if (!StringUtils.isEmpty(stype))   {
                type = Integer.parseInt(stype);
            }
            if(!StringUtils.isEmpty(info)) {
                JSONObject json = new JSONObject(info);

                if(type == 16) {
                    String deviceId = json.optString("deviceId");

                    String sGcmMessage = data.getString("displayText");
                    Intent itGcmAlert = new Intent(appContext,PPGCMUpgradeActivity.class);
                    itGcmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                    itGcmAlert.putExtra("deviceId",deviceId);
                    itGcmAlert.putExtra("Message",sGcmMessage);
                    startActivity(itGcmAlert);
                    return;
                }
                else if(type == 7) {
                    String fieldID = json.optString("fileId");
                    String sGcmMessage = data.getString("displayText");

                    Intent itGcmAlert = new Intent(appContext,PPGCMAlertActivity.class);
                    itGcmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                    itGcmAlert.putExtra("Message",sGcmMessage);
                    itGcmAlert.putExtra("Type",type);
                    itGcmAlert.putExtra("FieldID",fieldID);
                    startActivity(itGcmAlert);
                    return;
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        // Reached when info is absent or unparseable, or its type is neither 16 nor 7. The plain
        // alert carries only the message, with no type extra.
        String sGcmMessage = data.getString("displayText");
        Intent itGcmAlert = new Intent(appContext,PPGCMAlertActivity.class);
        itGcmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
        itGcmAlert.putExtra("Message",sGcmMessage);
        startActivity(itGcmAlert);
    }

    /**
     * Reads badges as a JSON array of objects with type and count, where a missing or null field
     * counts as 0. Each count is stored under its type, as a string, for the current user.
     * Example: [{"type":3,"count":2}] stores 2 under "3". A parse error stops the loop, and counts
     * already stored are kept.
     */
    private void updateBadges(Bundle data)
    {
        try
        {
            int type;
            int count;
            String jsonBadges = data.getString("badges");
            JSONArray jsonArrayBadges = new JSONArray(jsonBadges);
            if(jsonArrayBadges != null) {
                if(jsonArrayBadges.length() > 0) {
                    for (int i = 0; i < jsonArrayBadges.length(); i++) {
                        JSONObject jsonObjBadge = jsonArrayBadges.getJSONObject(i);
                        if(!jsonObjBadge.isNull("type"))
                            type = jsonObjBadge.getInt("type");
                        else
                            type = 0;

                        if(!jsonObjBadge.isNull("count"))
                            count = jsonObjBadge.getInt("count");
                        else
                            count = 0;

                        AppLogger.logDebug("PPGcmListenerService", "BADGE type = " + type);
                        AppLogger.logDebug("PPGcmListenerService", "BADGE count = " + count);
                        String sType = Integer.toString(type);

                        PPApp.dataStore.setBadgeCount(sType, count, PPApp.dataStore.getUserId());
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the count to the launcher with this package and its launcher activity; a count of
     * 0 or less is sent as a null extra. Nothing is sent when no launcher activity belongs to this
     * package.
     */
    public static void setBadgeCount(Context context, int inCount){

        String launcherClass = getLauncherClassName(context);
        if (launcherClass == null) {
            return;
        }

        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", inCount > 0 ? Integer.valueOf(inCount) : null);
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", launcherClass);
        context.sendBroadcast(badgeIntent);
    }

    /**
     * Returns the first MAIN/LAUNCHER activity whose package matches this one, compared ignoring
     * case, or null when none does.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }
}
