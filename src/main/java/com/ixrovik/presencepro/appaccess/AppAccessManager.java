/*
 * Builds the list of monitor access rows for one app instance and sends access changes back, using
 * the shared AppManager and PPDeviceManager singletons. Callers register a handler and request app
 * instances and the app list by tag. Once results arrive, loadAppInstance selects the instance
 * whose bundle contains a fixed substring, attaches the device types to it and rebuilds the device
 * list from the device manager's devices. findAccess and updateAccess work on the access models of
 * that selected instance, so loadAppInstance must have found one first.
 */
package com.ixrovik.presencepro.appaccess;

import android.os.Handler;
import android.text.TextUtils;

import com.ixrovik.presencepro.views.monitor.access.MonitorAccessItem;
import com.ixrovik.virtuoso.device.AppManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppAccessesModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppDeviceTypesModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppInstanceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppAccessManager
{
    /**
     * Created lazily on first getInstance call and then reused for the life of the process.
     */
    private static AppAccessManager instance = null;

    private AppManager appService = null;
    private PPDeviceManager deviceService = null;
    private PPAppInstanceModel appInstance;
    /**
     * Rows for the selected instance; the list is cleared and refilled in place, so a reference
     * obtained from getDevices sees each rebuild.
     */
    private List<MonitorAccessItem> devices;

    private AppAccessManager() {
        appService = AppManager.getInstance();
        deviceService = PPDeviceManager.getInstance();

        devices = new ArrayList<>();
    }

    public static AppAccessManager getInstance() {
        // Locking on the class makes the null check and the construction one step, so two threads
        // cannot each create a manager.
        synchronized (AppAccessManager.class) {
            if (instance == null) {
                instance = new AppAccessManager();
            }
        }

        return instance;
    }

    public void registerHandler(Handler handlerToRegister, String sTag) {
        appService.registerHandler(handlerToRegister, sTag);
    }

    public void requestAppInstance(String sTag) {
        appService.requestAppInstances(sTag);
    }

    /**
     * Cancelling only unregisters the handler stored under sTag.
     */
    public void cancelRequest(String sTag) {
        appService.unregisterHandler(sTag);
    }

    public void requestDevices(String sTag) {
        appService.requestAppList(sTag);
    }

    /**
     * Takes the first instance whose bundle contains the fixed substring and skips entries with a
     * null bundle. If none matches, appInstance stays null and the device list is emptied, so
     * getDevices returns an empty list and updateAccess cannot be used.
     */
    public void loadAppInstance() {
        List<PPAppInstanceModel> appInstances = appService.getAppInstances();
        appInstance = null;
        for (PPAppInstanceModel app : appInstances) {
            if (app.bundle != null && app.bundle.contains("com.fplss.MyPlaceSecurity")) {
                appInstance = app;
                break;
            }
        }
        if (appInstance == null) {
            devices.clear();
            return;
        }
        appInstance.deviceTypeModels = appService.getDeviceTypes();
        // A null type list is replaced with an empty one so isSupportedDeviceType can iterate;
        // with no types, no device qualifies and the rebuilt list is empty.
        if (appInstance.deviceTypeModels == null) {
            appInstance.deviceTypeModels = new ArrayList<>();
        }

        buildDeviceList();
    }

    private void buildDeviceList() {
        List<PPDeviceInfoModel> deviceModels = deviceService.getDevices();
        devices.clear();
        for (PPDeviceInfoModel device : deviceModels) {
            // A device becomes a row only if its type id is among the instance's device types and
            // its description is non-empty and not the literal text "null"; e.g. a listed type
            // with description "Front door" is kept, one with "null" is skipped.
            if (isSupportedDeviceType(device.nDeviceType)) {
                if (!TextUtils.isEmpty(device.sDescription) && !device.sDescription.equals("null")) {
                    MonitorAccessItem item = new MonitorAccessItem();
                    item.deviceId = device.sDeviceId;
                    item.deviceType = device.nDeviceType;
                    item.iconUnicode = deviceService.getDeviceIconUnicode(device.sDeviceId);
                    item.deviceCategory = device.nDeviceCategory;
                    item.description = device.sDescription;

                    // When the app manager knows no matching type, reason keeps the item's default
                    // value.
                    PPAppDeviceTypesModel deviceType = appService.findDeviceTypeById(device.nDeviceType);
                    if (deviceType != null) {
                        item.reason = deviceType.reason;
                    }
                    item.hasAccess = hasAccess(device.sDeviceId);

                    devices.add(item);
                }
            }
        }
    }

    /**
     * The first access model with a matching device id decides: access is granted when that model
     * is not excluded. No loaded instance, no models or no match all give false.
     */
    private boolean hasAccess(String deviceId) {
        boolean hasAccess = false;
        if (appInstance != null && appInstance.models != null) {
            for (PPAppAccessesModel app : appInstance.models) {
                if (app.deviceId.equals(deviceId)) {
                    hasAccess = !app.excluded;
                    break;
                }
            }
        }

        return hasAccess;
    }

    /**
     * Returns the first access model for the device, or null when no instance is loaded, its
     * models are null or no id matches.
     */
    public PPAppAccessesModel findAccess(String deviceId) {
        if (appInstance != null && appInstance.models != null) {
            for (PPAppAccessesModel app : appInstance.models) {
                if (app.deviceId.equals(deviceId)) {
                    return app;
                }
            }
        }

        return null;
    }

    /**
     * Linear scan over the loaded instance's device types; requires loadAppInstance to have
     * selected an instance.
     */
    public boolean isSupportedDeviceType(int deviceType) {
        boolean isSupported = false;
        for (PPAppDeviceTypesModel appDeviceType : appInstance.deviceTypeModels) {
            if (deviceType == appDeviceType.id) {
                isSupported = true;
                break;
            }
        }

        return isSupported;
    }

    /**
     * isChecked is inverted into the excluded flag, so checking a row grants access. The payload
     * wraps a single entry in the app.access array and passes -1 as the third argument.
     */
    public void updateAccess(String sTag, PPAppAccessesModel access, boolean isChecked) {
        StringBuilder data = new StringBuilder();
        data.append(String.format("{\"app\": {\"access\": [%s]}}", buildAccessJson(access, !isChecked)));

        appService.updateAppInstance(sTag, appInstance.appInstanceId, -1, data.toString());
    }

    public List<MonitorAccessItem> getDevices() {
        return devices;
    }

    /**
     * Builds one JSON object by hand; e.g. category 3, deviceId "abc" and excluded true give
     * {"category":"3","deviceId":"abc","excluded":"true"}. Category and excluded are written as
     * quoted strings, deviceId is left out when empty, and Locale.US keeps the category digits in
     * ASCII.
     */
    private String buildAccessJson(PPAppAccessesModel access, boolean excluded) {
        StringBuilder accessJson = new StringBuilder();
        accessJson.append(String.format(Locale.US, "{\"category\":\"%d\"", access.category));
        accessJson.append(",");
        if (!TextUtils.isEmpty(access.deviceId)) {
            accessJson.append(String.format("\"deviceId\":\"%s\"", access.deviceId));
            accessJson.append(",");
        }
        accessJson.append("\"excluded\":\"").append(excluded);
        accessJson.append("\"}");

        return accessJson.toString();
    }
}
