/*
 * Keeps the app's in-memory device state and turns device operations into JSON requests handed to
 * the inherited dispatcher. A lazily created singleton owns static device lists and per-instance
 * result models. Each request method puts a TAG plus its operation's fields into a JSONObject and
 * passes it under a numeric request id, often together with the list or model meant to receive the
 * reply. Replies arrive in onRequestSuccess and onRequestFailure: for ids 151 and 165 the local
 * state is refreshed first, then every reply is forwarded via dispatchResult. Query helpers scan
 * the devices list, and several methods map icon names or device types to icon-font characters.
 */
package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.CameraUtils;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.util.LogUtil;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.models.PPBillingInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceActivateModel;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceInstallationModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;
import com.ixrovik.virtuoso.models.PPDeviceRegisterModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceFAQModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceMeasurmentHistoryModel;
import com.ixrovik.virtuoso.models.devices.PPFirmwareJobModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseRequestManager, whose dispatcher, context and dispatchResult it uses, and implements
 * ResponseListener through onRequestSuccess and onRequestFailure.
 */
public class PPDeviceManager  extends BaseRequestManager implements ResponseListener{

    private static final String LOG_TAG = PPDeviceManager.class.getSimpleName();

    /**
     * The one shared manager; getInstance creates it and destroy sets it back to null.
     */
    private static PPDeviceManager instance = null;
    /**
     * Static, so every caller sees the same list. It is replaced by a fresh empty list whenever a
     * new instance is constructed, and emptied and nulled by destroy. requestDevices hands this
     * very list to the dispatcher, and applyPendingDevices refills it in place, so a reference
     * taken from getDevices keeps seeing new content across refreshes, but not across destroy.
     */
    private static List<PPDeviceInfoModel> devices = null;
    /**
     * Holding list for request 165: requestPendingDevices creates it fresh, and
     * applyPendingDevices copies it into devices and resets it to null.
     */
    private static List<PPDeviceInfoModel> pendingDevices = null;
    private static List<PPDeviceParameterModel> cachedParameters = null;
    /**
     * Both add-device lists are sent under request id 260, by requestAddDeviceTypes and
     * requestAddDeviceModels; getAddDeviceName looks names up only in addDeviceTypes.
     */
    private static List<PPAddDeviceModel> addDeviceTypes = null;
    private static List<PPAddDeviceModel> addDeviceModels = null;
    private static List<PPDeviceGoalsModel> deviceGoals= null;
    /**
     * Unlike the static lists above, this belongs to the instance; requestFirmwareJobs hands it to
     * the dispatcher under id 169.
     */
    private List<PPFirmwareJobModel> firmwareJobs;

    public static PPDeviceInfoModel selectedDevice = null;
    // Written by DeviceListParser: this phone's camera, listed last (an empty row until a list names it).
    public static PPDeviceInfoModel localCameraDevice = new PPDeviceInfoModel();
    public static boolean localCameraMissing = true;

    /**
     * Per-instance reply targets: each request method passes its model or list to the dispatcher,
     * and the matching getter returns that same object.
     */
    private PPDeviceInfoModel deviceInfo = null;
    private PPDeviceActivateModel deviceActivate = null;
    private PPDeviceRegisterModel deviceRegister = null;
    /**
     * requestDeviceSetupInfo, requestDeviceCreate and requestQrDeviceCreate all pass this one
     * model as the target of request 150.
     */
    private PPDeviceRegistrationInfoModel registrationInfo = null;
    private PPBillingInfoModel billingInfo = null;
    private PPDeviceInstallationModel installation = null;
    private List<PPDevicePropertyModel> devicePropertiesList = null;
    private List<PPDeviceParameterModel> deviceParameters = null;
    private List<PPDeviceMeasurmentHistoryModel> measurementHistory = null;
    private List<PPDeviceFAQModel> faqs = null;

    /**
     * Null until updateGatewayName runs, which happens on a successful request 151.
     * requestDeviceSetup and requestDeviceSetupInfo send it as desc for type 10031 or LCGW
     * devices.
     */
    String gatewayDescription = null;

    public static boolean isSyncing = false;

    /**
     * Zero means not yet read. canAddSlaveDevice fills it once from the type 10031 add-device
     * model's maxSlaves attribute and then keeps it for the life of the instance.
     */
    private int maxSlaves = 0; //used in adding slave devices


    /**
     * Private, so getInstance is the only way to create the manager; initialize builds every list
     * and model, including the static ones.
     */
    private PPDeviceManager() {
        initialize();
    }

    /**
     * Creation is done under the class lock, so two threads cannot both build an instance. After
     * destroy has set the field back to null, the next call constructs a new manager with fresh
     * lists.
     */
    public static PPDeviceManager getInstance() {
        synchronized (PPDeviceManager.class) {
            if (instance == null) {
                instance = new PPDeviceManager();
            }
        }
        return instance;
    }

    /**
     * Order matters here: the base class is initialised with this listener first, and then every
     * model and list is recreated. Because the static lists are reassigned here, constructing a
     * new instance after destroy restores them.
     */
    private void initialize() {

        initialize(this);

        deviceInfo = new PPDeviceInfoModel();
        deviceActivate = new PPDeviceActivateModel();
        deviceRegister = new PPDeviceRegisterModel();
        registrationInfo = new PPDeviceRegistrationInfoModel();
        billingInfo = new PPBillingInfoModel();
        installation = new PPDeviceInstallationModel();

        devicePropertiesList = new ArrayList<PPDevicePropertyModel>();
        deviceParameters = new ArrayList<PPDeviceParameterModel>();
        faqs = new ArrayList<PPDeviceFAQModel>();

        devices = new ArrayList<PPDeviceInfoModel>();

        cachedParameters = new ArrayList<PPDeviceParameterModel>();

        addDeviceTypes = new ArrayList<PPAddDeviceModel>();

        addDeviceModels = new ArrayList<PPAddDeviceModel>();

        deviceGoals = new ArrayList<PPDeviceGoalsModel>();

        firmwareJobs = new ArrayList<PPFirmwareJobModel>();

        measurementHistory = new ArrayList<PPDeviceMeasurmentHistoryModel>();
    }

    /**
     * Tears the singleton down: base-class resources are released first, then the static lists and
     * instance models are emptied and nulled. Callers still holding the old instance then get null
     * from getDevices and the other list getters. measurementHistory, pendingDevices,
     * selectedDevice and the camera fields are left as they are. Calling this with no instance
     * does nothing.
     */
    public static void destroy() {
        if (instance != null) {

            instance.release();

            instance.firmwareJobs.clear();
            instance.firmwareJobs = null;

            devices.clear();
            devices = null;

            cachedParameters.clear();
            cachedParameters = null;

            addDeviceTypes.clear();
            addDeviceTypes = null;

            addDeviceModels.clear();
            addDeviceModels = null;

            deviceGoals.clear();
            deviceGoals = null;

            instance.deviceInfo = null;
            instance.deviceActivate = null;
            instance.deviceRegister = null;
            instance.registrationInfo = null;
            instance.billingInfo = null;
            instance.devicePropertiesList = null;
            instance.deviceParameters = null;
            instance.faqs = null;
            instance.installation = null;

            instance = null;
        }
    }

    public List<PPFirmwareJobModel> getFirmwareJobs() {
        return firmwareJobs;
    }

    public List<PPDeviceInfoModel> getDevices() {
        return devices;
    }

    public List<PPAddDeviceModel> getAddDeviceTypes() {
        return addDeviceTypes;
    }

    public List<PPAddDeviceModel> getAddDeviceModels() {
        return addDeviceModels;
    }

    public List<PPDeviceMeasurmentHistoryModel> getMeasurementHistory() {
        return measurementHistory;
    }

    /**
     * Swaps in the list fetched by requestPendingDevices. devices is cleared and refilled in place
     * with the non-null entries, so [A, null, B] becomes [A, B]. When pendingDevices is null or
     * empty, nothing happens: the current devices stay and pendingDevices is not reset.
     * onRequestSuccess calls this for id 165 before listeners are told.
     */
    public void applyPendingDevices() {
        if ((pendingDevices != null) && (pendingDevices.size() > 0)) {
            if (devices != null) {
                devices.clear();
                for (PPDeviceInfoModel item : pendingDevices) {
                    if (item != null) {
                        devices.add(item);
                    }
                }
            }
            // Reset here, so a later call without a new fetch leaves devices alone.
            pendingDevices = null;
        }
    }

    /**
     * Counts entries that are non-null, not separators, and not of type 21, 23, 24, 7001, 7002 or
     * 7004. Example: types 10031, 23 and 10016 plus one separator give 2. This expects devices to
     * be non-null, that is, an instance not yet destroyed.
     */
    public int countDevices() {
        int deviceCount = 0;
        for (PPDeviceInfoModel device : devices) {
            if (device != null && !device.bSeparator) {

                switch (device.nDeviceType) {
                    case 21:
                    case 24:
                    case 23:
                    case 7001:
                    case 7002:
                    case 7004:

                        break;
                    default:
                        ++deviceCount;
                        break;
                }
            }
        }
        return deviceCount;
    }

    /**
     * Matches sDeviceId case-insensitively and returns the first hit, or null when nothing
     * matches. isDeviceConnected compares case-sensitively instead, so "abc" finds "ABC" here but
     * not there. Every entry's sDeviceId is dereferenced, so entries need a non-null id.
     */
    public PPDeviceInfoModel getDeviceById(String deviceID) {
        PPDeviceInfoModel device = null;
        for (PPDeviceInfoModel model : devices) {
            if (model.sDeviceId.equalsIgnoreCase(deviceID)) {
                device = model;
                return device;
            }
        }
        return null;
    }

    /**
     * Reads the id from the model that requestDeviceSetup passes to request 166. Returns an empty
     * string instead of null when that model or its id is missing.
     */
    public String getRegisterDeviceId() {
        if ((deviceRegister != null) && (deviceRegister.sDeviceId != null)) {
            return deviceRegister.sDeviceId;
        }
        return "";
    }

    /**
     * Returns bConnected of the first entry whose id equals deviceid exactly. The result is false
     * both for a disconnected device and for an unknown id, so a caller cannot tell the two apart.
     */
    public boolean isDeviceConnected(String deviceid) {

        for (PPDeviceInfoModel currModel : devices) {

            if (deviceid.equals(currModel.sDeviceId)) {
                return currModel.bConnected;
            }
        }
        return false;
    }

    public PPDeviceRegistrationInfoModel getRegistrationInfo() {
        return registrationInfo;
    }

    public PPDeviceActivateModel getDeviceActivate() {
        return deviceActivate;
    }

    /**
     * True when any entry is flagged bNewDevice and has one of the fourteen types listed below;
     * new entries of other types are ignored. getNewDevice uses the same type list, so for a
     * non-null list this is true exactly when getNewDevice returns non-null. Changing one list
     * without the other breaks that pairing.
     */
    public boolean hasNewDevice() {

        if (devices != null) {
            for (PPDeviceInfoModel currModel : devices) {

                if (currModel.bNewDevice == true) {

                    switch (currModel.nDeviceType) {

                        case 9001:
                        case 9002:
                        case 9009:
                        case 10014:
                        case 10016:
                        case 10017:
                        case 10019:
                        case 10032:
                        case 10033:
                        case 10034:
                        case 10035:
                        case 10036:
                        case 10037:
                        case 10038:

                            return true;

                        default:
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry, in list order, that is new and has a type from the same set as
     * hasNewDevice; later matches are not returned. Unlike hasNewDevice, this iterates devices
     * without checking it for null.
     */
    public PPDeviceInfoModel getNewDevice() {
        PPDeviceInfoModel device = null;
        for (PPDeviceInfoModel model : devices) {

            if (model.bNewDevice == false) {
                continue;
            } else {
                switch (model.nDeviceType) {

                    case 9001:
                    case 9002:
                    case 9009:
                    case 10014:
                    case 10016:
                    case 10017:
                    case 10019:
                    case 10032:
                    case 10033:
                    case 10034:
                    case 10035:
                    case 10036:
                    case 10037:
                    case 10038:
                        return model;

                    default:
                        continue;
                }
            }
        }
        device = null;
        return device;
    }

    public List<PPDevicePropertyModel> getDeviceProperties() {
        return devicePropertiesList;
    }

    public List<PPDeviceParameterModel> getDeviceParameters() {
        return deviceParameters;
    }

    /**
     * Builds the default name for the next type 10031 or LCGW device and stores it in
     * gatewayDescription. All digits in each such device's description are joined into one number
     * n, and the index becomes at least n+1; a device with no digits only lifts the index from 0
     * to 1. Example: descriptions "MyPlace Gateway 2" and null give index 3, so the result is
     * "MyPlace Gateway 3". One unnamed device gives "MyPlace Gateway 1", and none gives plain
     * "MyPlace Gateway".
     */
    public void updateGatewayName() {
        StringBuilder sReturn = new StringBuilder();
        int iMaxIndex = 0;
        if (devices != null) {
            int iGateway;
            for (PPDeviceInfoModel currModel : devices) {

                // sDeviceId is read on every entry here, and the "LCGW" test is case-sensitive.
                if ((currModel.nDeviceType == 10031) || (currModel.sDeviceId.contains("LCGW"))) {

                    StringBuilder sb = new StringBuilder();

                    if (currModel.sDescription != null) {
                        // Digits are collected from anywhere in the text, so "Hall 1 floor 2"
                        // yields 12 and the next index would be 13. A digit string too long for an
                        // int makes parseInt throw NumberFormatException.
                        for (char c : currModel.sDescription.toCharArray()) {
                            if (Character.isDigit(c)) {
                                sb.append(c);
                            }
                        }
                    } else {
                        // A missing description is written into the device model itself, so the
                        // list entry changes as a side effect.
                        currModel.sDescription = "MyPlace Gateway";
                    }

                    if (sb.length() > 0) {
                        iGateway = Integer.parseInt(sb.toString());
                        // The >= lets a number equal to the current index still push it past: 0
                        // gives 1, and a later 1 then gives 2, whatever order the devices come in.
                        if (iGateway >= iMaxIndex) {
                            iMaxIndex = iGateway + 1;
                        }
                    } else {
                        // must be "MyPlace Gateway"
                        if (iMaxIndex == 0) {
                            ++iMaxIndex;   // Differentiate between having gateway with name, or
                        }                   // Multiple gateways without names
                    }
                }
            }
        }

        if (iMaxIndex > 0) {
            sReturn.append("MyPlace Gateway ");
            sReturn.append(Integer.toString(iMaxIndex));
        } else {
            sReturn.append("MyPlace Gateway");
        }
        gatewayDescription = sReturn.toString();
    }

    /**
     * Same scan as getNewDevice, but for types 7001 to 7004; the first new entry of those types
     * wins. None of these types is in hasNewDevice's set, so hasNewDevice can be false while this
     * returns a device.
     */
    public PPDeviceInfoModel getNewHubDevice() {
        PPDeviceInfoModel device = null;
        for (PPDeviceInfoModel model : devices) {

            if (model.bNewDevice == false) {
                continue;
            } else {
                switch (model.nDeviceType) {

                    case 7001:
                    case 7002:
                    case 7003:
                    case 7004:

                        return model;

                    default:
                        continue;
                }
            }
        }
        device = null;
        return device;
    }

    /**
     * Entries with an empty description are skipped and the search goes on, so a later entry with
     * the same id and some text can still match. Returns an empty string rather than null when
     * nothing is found. An entry whose id matches must have a non-null description, since it is
     * dereferenced.
     */
    public String getDeviceDescription(String deviceId) {
        if (devices != null) {
            for (PPDeviceInfoModel deviceInfoModel : devices) {
                if ((deviceInfoModel.sDeviceId.equals(deviceId)) && (!deviceInfoModel.sDescription.equals(""))) {
                    return deviceInfoModel.sDescription;
                }
            }
        }
        return "";
    }

    /**
     * Looks only in addDeviceTypes, not addDeviceModels; the first entry with the given type id
     * wins. Returns an empty string when none matches, for instance right after
     * requestAddDeviceTypes has cleared the list.
     */
    public String getAddDeviceName(int deviceType) {

        for (PPAddDeviceModel addDeviceModel : addDeviceTypes) {

            if (addDeviceModel.getDeviceTypeId() == deviceType) {

                return addDeviceModel.getName();
            }
        }
        return "";
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        switch (reqid) {

            case 151:

                updateGatewayName();

                break;

            case 165:

                applyPendingDevices();

                break;

            default:

                break;
        }
        dispatchResult(reqid, arg1, arg2, result, tag);
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {

        dispatchResult(reqid, arg1, arg2, result, tag);
    }

    /**
     * Wraps the given name/content objects into {deviceId, TAG,
     * paramsObj:{parameters:{param:[...]}}} and sends it with putRequest id 171.
     * requestParameterUpdate builds the same shape for a single pair. Objects keep the list's
     * order, and an empty list sends an empty param array. The request goes out even if building
     * threw JSONException, carrying whatever was put so far.
     */
    public void sendParamsCommand(String tag, String deviceid, List<JSONObject> params) {
        JSONObject jsonObj = new JSONObject();
        JSONObject jsObjParams = new JSONObject();
        JSONObject jsParameters = new JSONObject();
        try {
            jsonObj.put("deviceId", deviceid);
            jsonObj.put("TAG", tag);
            jsonObj.put("paramsObj", jsObjParams);
            jsObjParams.put("parameters", jsParameters);
            JSONArray jaParam = new JSONArray();
            jsParameters.put("param", jaParam);
            for (JSONObject command : params) {
                jaParam.add(command);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.putRequest(171, jsonObj);
    }

    /**
     * Empties addDeviceTypes, then asks for the list under id 260 with the caller's JSON and the
     * dependency flag. The TAG key is added to the caller's own object, which changes it. Until
     * the list is refilled, getAddDeviceName returns an empty string.
     */
    public void requestAddDeviceTypes(String tag, JSONObject jsonObj, String deviceType, boolean isDeviceDependency) {

        if (addDeviceTypes != null) {
            addDeviceTypes.clear();
        }

        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dispatcher.getRequest(260, jsonObj, addDeviceTypes, deviceType, isDeviceDependency);
    }

    /**
     * Uses the same request id 260 as requestAddDeviceTypes, but targets addDeviceModels and
     * always passes false for the dependency flag; the list is cleared first here too.
     */
    public void requestAddDeviceModels(String tag, JSONObject jsonObj, String deviceType) {

        if (addDeviceModels != null) {
            addDeviceModels.clear();
        }

        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dispatcher.getRequest(260, jsonObj, addDeviceModels, deviceType, false);
    }

    /**
     * Posts request 166 with deviceRegister as the target. desc is filled only for type "10031",
     * or, when no type is given, for an id containing "LCGW". It is gatewayDescription, which
     * stays null until a 151 success has run updateGatewayName. A non-numeric type string makes
     * Integer.parseInt throw NumberFormatException before anything is sent.
     */
    public void requestDeviceSetup(String tag, String strDeviceID, String strDeviceType) {
        JSONObject jsonObj = new JSONObject();
        String desc = null;

        if (strDeviceType != null) {
            if (10031 == Integer.parseInt(strDeviceType)) {
                desc = gatewayDescription;
            }
        } else {
            if (strDeviceID.contains("LCGW")) {
                desc = gatewayDescription;
            }
        }

        try {
            jsonObj.put("deviceId", strDeviceID);
            jsonObj.put("deviceType", strDeviceType);
            jsonObj.put("authToken", "false");
            jsonObj.put("desc", desc);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.postRequest(166, jsonObj, deviceRegister);

    }
    /**
     * gets the device registration info
     **/
    public void requestDeviceSetupInfo(String tag, String strDeviceID, String strDeviceType) {

        // Same desc choice and payload as requestDeviceSetup, but posted as request 150 with
        // registrationInfo as the target, instead of 166 with deviceRegister.
        JSONObject jsonObj = new JSONObject();
        String desc = null;

        if (strDeviceType != null) {
            if (10031 == Integer.parseInt(strDeviceType)) {
                desc = gatewayDescription;
            }
        } else {
            if (strDeviceID.contains("LCGW")) {
                desc = gatewayDescription;
            }
        }
        try {

            jsonObj.put("deviceId", strDeviceID);
            jsonObj.put("deviceType", strDeviceType);
            jsonObj.put("authToken", "false");
            jsonObj.put("desc", desc);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.postRequest(150, jsonObj, registrationInfo);
    }

    /**
     * create a device
     **/
    public void requestDeviceCreate(String tag, String devicetype, String description, String properties) {
        // No deviceId is sent, only the type, description and properties string. It shares request
        // id 150 and the registrationInfo target with requestDeviceSetupInfo and
        // requestQrDeviceCreate. The whole payload, TAG included, is logged before sending.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("deviceType", devicetype);
            jsonObj.put("desc", description);
            jsonObj.put("properties", properties);
            jsonObj.put("authToken", "false");
            jsonObj.put("TAG", tag);

            LogUtil.log(LOG_TAG, "Data Sending to server: " + jsonObj.toJSONString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.postRequest(150, jsonObj, registrationInfo);
    }

    /**
     * The id is this phone's UUID joined to the stored user id with "::", so UUID "u1" and user
     * "u2" give "u1::u2". The two gateway requests build the id the same way, while
     * sendDeviceCommand takes the user id from PPApp.dataStore instead. This request sends the MAC
     * address, the QR flag as given and authToken "true", where the other create and setup
     * requests send "false".
     */
    public void requestQrDeviceCreate(String tag, String strDeviceType, String strIsQRscan, String strDesc) {

        JSONObject jsonObj = new JSONObject();

        String sDeviceId = VirtuosoUtils.getDeviceUuid(context) + "::" +
                AppConfig.getInstance().getPrefs().getUserId();

        LogUtil.log("PPDeviceManager", "sDeviceId ============= " + sDeviceId);

        try {
            jsonObj.put("MAC", VirtuosoUtils.getMacAddress(context));
            jsonObj.put("QRSCAN", strIsQRscan);
            jsonObj.put("deviceId", sDeviceId);
            jsonObj.put("deviceType", strDeviceType);
            jsonObj.put("desc", strDesc);
            jsonObj.put("TAG", tag);
            jsonObj.put("authToken", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.postRequest(150, jsonObj, registrationInfo);
    }

    /**
     * All spaces are removed from the id before sending, so "ab 12" is deleted as "ab12"; a null
     * id throws before any request. The request goes out via deleteRequest with id 155 and no
     * target.
     */
    public void requestDeviceRemove(String tag, String strDevId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("deviceId", strDevId.replace(" ", ""));
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.deleteRequest(155, jsonObj);
    }

    /**
     * The request is sent after the try block, so it goes out even if adding keys failed.
     * requestDeviceParameters is the contrast: it sends inside its try and skips the request on
     * any exception.
     */
    public void requestDeviceProperties(String tag, String deviceId) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(162, jsonObj, devicePropertiesList);
    }


    /**
     * Adds the stored location id. getRequest sits inside the try, so any exception from the prefs
     * lookup or from put skips sending and is only printed. The target is deviceParameters, which
     * getDeviceParameters returns.
     */
    public void requestDeviceParameters(String tag, String deviceId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", tag);
            dispatcher.getRequest(170, jsonObj, deviceParameters);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dates and paramName are sent as the caller's strings, without checks. As in
     * requestDeviceParameters, a failure before the call means no request is sent.
     */
    public void requestMeasurementHistory(String tag, String startDate, String endDate, String deviceId, String paramName) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("startDate", startDate);
            jsonObj.put("endDate", endDate);
            jsonObj.put("paramName", paramName);
            jsonObj.put("TAG", tag);
            dispatcher.getRequest(173, jsonObj, measurementHistory);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the shared static devices list to id 151 as its target; a success runs
     * updateGatewayName before listeners hear of it. After destroy, with no new getInstance call,
     * the target passed is null.
     */
    public void requestDevices(String tag) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("checkPersistent", "true");
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(151, jsonObj, devices);
    }

    /**
     * A new pendingDevices list is made on every call, so a second call before the first reply
     * replaces the list. If the first reply then arrives, applyPendingDevices reads the newer,
     * possibly still empty list. devices stays untouched until a 165 success calls
     * applyPendingDevices.
     */
    public void requestPendingDevices(String tag) {
        pendingDevices = new ArrayList<PPDeviceInfoModel>();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("checkPersistent", "true");
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(165, jsonObj, pendingDevices);
    }

    /**
     * Sends the location and device type via getRequest 159, with deviceActivate as the target;
     * getDeviceActivate returns that model.
     */
    public void requestDeviceActivate(String tag, String sDeviceType) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
            jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
            jsonObj.put("deviceType", sDeviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(159, jsonObj, deviceActivate);
    }

    /**
     * The caller's settings object goes to putRequest 154 as a separate argument beside the id/TAG
     * object; it is not merged into it.
     */
    public void requestDeviceSettings(String tag, String sDeviceId, JSONObject jsonObject) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("deviceId", sDeviceId);
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.putRequest(154, jsonObj, jsonObject);
    }

    /**
     * Single-pair form of sendParamsCommand: sParamName and sValue become {name, content} inside
     * paramsObj.parameters.param and go out with putRequest 171. The value is always sent as a
     * string.
     */
    public void requestParameterUpdate(String tag, String sParamName, String sValue, String sDeviceId) {
        JSONObject jsonObj = new JSONObject();
        JSONObject jsObjParams = new JSONObject();
        JSONObject jsParameters = new JSONObject();
        JSONObject joPair = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
            jsonObj.put("deviceId", sDeviceId);
            jsonObj.put("paramsObj", jsObjParams);
            jsObjParams.put("parameters", jsParameters);
            JSONArray jaParam = new JSONArray();
            jsParameters.put("param", jaParam);
            joPair.put("name", sParamName);
            joPair.put("content", sValue);
            jaParam.add(joPair);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.putRequest(171, jsonObj);
    }

    /**
     * Sends the location id and a fixed filter of "4" via getRequest 255, with billingInfo as the
     * target; getFormattedRate reads that model.
     */
    public void requestBillingInfo(String tag) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
            jsonObj.put("filter", "4");
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(255, jsonObj, billingInfo);
    }

    public PPBillingInfoModel getBillingInfo() {
        return billingInfo;
    }

    /**
     * As in requestDeviceSettings, the billing object is a separate argument to putRequest 256,
     * beside the location/TAG object.
     */
    public void requestBillingUpdate(String tag, JSONObject jsonObjBillInfo) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("locationId", AppConfig.getInstance().getPrefs().getLocationId());
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.putRequest(256, jsonObj, jsonObjBillInfo);
    }


    /**
     * Posts id 500 with host, port, the "::" composed id and the stored ESP token. CameraUtils'
     * default parameter objects go along as an array argument.
     */
    public void requestGatewayConfig(String tag, String strHost, String strPort) {

        JSONObject jsonObj = new JSONObject();
        String sDeviceId = VirtuosoUtils.getDeviceUuid(context) + "::" +
                AppConfig.getInstance().getPrefs().getUserId();

        LogUtil.log(LOG_TAG, "sDeviceId ============= " + sDeviceId);

        List<JSONObject> defaultParameters = null;
        try {
            defaultParameters = CameraUtils.getDefaultParameters(context);
            jsonObj.put("HostName", strHost);
            jsonObj.put("Port", strPort);
            jsonObj.put("deviceId", sDeviceId);
            jsonObj.put("EspToken", AppConfig.getInstance().getPrefs().getEspToken());
            jsonObj.put("TAG", tag);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        dispatcher.postRequest(500, jsonObj, defaultParameters.toArray());
    }

    /**
     * Same payload as requestGatewayConfig, but the parameter array comes from
     * CameraUtils.getParametersWithValue for one parameter and value. A non-null commandId also
     * adds commandId and result "1"; with null, neither key is sent.
     */
    public void requestGatewayParameterUpdate(String tag, String strHost, String strPort, String parameter, String value, String commandId) {

        JSONObject jsonObj = new JSONObject();
        String sDeviceId = VirtuosoUtils.getDeviceUuid(context) + "::" +
                AppConfig.getInstance().getPrefs().getUserId();

        LogUtil.log(LOG_TAG, "sDeviceId ============= " + sDeviceId);

        List<JSONObject> deviceDefaultParameter = null;
        try {
            deviceDefaultParameter = CameraUtils.getParametersWithValue(context, parameter, value);
            jsonObj.put("HostName", strHost);
            jsonObj.put("Port", strPort);
            jsonObj.put("deviceId", sDeviceId);
            jsonObj.put("EspToken", AppConfig.getInstance().getPrefs().getEspToken());
            jsonObj.put("TAG", tag);
            if (commandId != null) {
                jsonObj.put("commandId", commandId);
                jsonObj.put("result", "1");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        dispatcher.postRequest(500, jsonObj, deviceDefaultParameter.toArray());
    }

    /**
     * Clears deviceGoals first, then asks id 275 for one device type's goals, tagged with appName
     * "myplace". getDeviceGoals returns that same list.
     */
    public void requestDeviceGoals(String tag, String deviceType) {

        JSONObject jsonObj = new JSONObject();
        if (deviceGoals != null) {
            deviceGoals.clear();
        }

        try {
            jsonObj.put("deviceTypeId", deviceType);
            jsonObj.put("appName", "myplace");
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dispatcher.getRequest(275, jsonObj, deviceGoals);
    }

    public List<PPDeviceGoalsModel> getDeviceGoals() {
        return deviceGoals;
    }

    /**
     * Goes out as getRequest 276 with installation as the target; getInstallation returns that
     * model.
     */
    public void requestGoalUpdate(String tag, String goalId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
            jsonObj.put("goalId", goalId);
            jsonObj.put("appName", "myplace");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(276, jsonObj, installation);
    }

    public PPDeviceInstallationModel getInstallation() {
        return installation;
    }

    /**
     * Locale and device pass through unchanged. The faqs target is not cleared first, unlike
     * deviceGoals and the add-device lists.
     */
    public void requestFaqs(String tag, String locale, String device) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
            jsonObj.put("locale", locale);
            jsonObj.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(908, jsonObj, faqs);
    }

    public List<PPDeviceFAQModel> getFaqs() {
        return faqs;
    }

    /**
     * CameraUtils turns the command into a property array, posted as request 161. The id is built
     * from this phone's UUID and PPApp.dataStore's user id, not from the AppConfig prefs used by
     * the QR and gateway requests. If building fails with JSONException, nothing is sent.
     */
    public void sendDeviceCommand(String tag, PPDeviceCommand deviceCommand) {

        try {
            Object[] deviceProperties = CameraUtils.toPropertyArray(deviceCommand);
            JSONObject jsonObj = new JSONObject();
            String sDeviceId = VirtuosoUtils.getDeviceUuid(context) + "::" +
                    PPApp.dataStore.getUserId();

            jsonObj.put("TAG", tag);
            jsonObj.put("deviceId", sDeviceId);
            dispatcher.postRequest(161, jsonObj, deviceProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only TAG is sent. The target is the instance's firmwareJobs list, under id 169, and it is
     * not cleared first.
     */
    public void requestFirmwareJobs(String tag) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(169, jsonObj, firmwareJobs);
    }

    /**
     * startDate is added only when status is 2 and startDate is non-zero. (2, 0) sends no
     * startDate, (1, 1234) sends none either, and (2, 1234) sends it. The request goes out as
     * putRequest 168 with no target.
     */
    public void requestDeviceStatus(String tag, String sDeviceId, int status, long startDate) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("TAG", tag);
            jsonObj.put("deviceId", sDeviceId);
            jsonObj.put("status", status);
            if (status == 2) {
                if (startDate != 0) {
                    jsonObj.put("startDate", startDate);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.putRequest(168, jsonObj);
    }

    /**
     *  Returns the icon font character for the icon's unique name.
     *
     * @param iconName icon unique name
     * @return icon unicode, or null when the name is unknown
     */
    public String getIconUnicode(String iconName) {
        // Exact, case-sensitive match against the names below. Null or unknown names give null;
        // "Camera" gives null while "camera" gives U+EA16. Names are tested in order and the first
        // equal one wins.
        String unicodeString = null;

        if (iconName == null) {
            return null;
        } else if (iconName.equals("2way-video")) {
            unicodeString = "\uea01"; // str = "&#xea01;" unicodeReference="ea01"
        } else if (iconName.equals("50mb-storage")) {
            unicodeString = "\uea02"; // str = "&#xea02;" unicodeReference="ea02"
        } else if (iconName.equals("5gb-storage")) {
            unicodeString = "\uea03"; // str = "&#xea03;" unicodeReference="ea03"
        } else if (iconName.equals("account-info")) {
            unicodeString = "\uea04"; // str = "&#xea04;" unicodeReference="ea04"
        } else if (iconName.equals("admin-super")) {
            unicodeString = "\uea05"; // str = "&#xea05;" unicodeReference="ea05"
        } else if (iconName.equals("admin-system")) {
            unicodeString = "\uea06"; // str = "&#xea06;" unicodeReference="ea06"
        } else if (iconName.equals("admin")) {
            unicodeString = "\uea07"; // str = "&#xea07;" unicodeReference="ea07"
        } else if (iconName.equals("alarm")) {
            unicodeString = "\uea08"; // str = "&#xea08;" unicodeReference="ea08"
        } else if (iconName.equals("anonymous")) {
            unicodeString = "\uea09"; // str = "&#xea09;" unicodeReference="ea09"
        } else if (iconName.equals("automate")) {
            unicodeString = "\uea0a"; // str = "&#xea0a;" unicodeReference="ea0a"
        } else if (iconName.equals("back")) {
            unicodeString = "\uea0b"; // str = "&#xea0b;" unicodeReference="ea0b"
        } else if (iconName.equals("blocked")) {
            unicodeString = "\uea0c"; // str = "&#xea0c;" unicodeReference="ea0c"
        } else if (iconName.equals("budget")) {
            unicodeString = "\uea0d"; // str = "&#xea0d;" unicodeReference="ea0d"
        } else if (iconName.equals("bulb")) {
            unicodeString = "\uea0e"; // str = "&#xea0e;" unicodeReference="ea0e"
        } else if (iconName.equals("bullet-active")) {
            unicodeString = "\uea0f"; // str = "&#xea0f;" unicodeReference="ea0f"
        } else if (iconName.equals("bullet")) {
            unicodeString = "\uea10"; // str = "&#xea10;" unicodeReference="ea10"
        } else if (iconName.equals("camera-android")) {
            unicodeString = "\uea11"; // str = "&#xea11;" unicodeReference="ea11"
        } else if (iconName.equals("camera-galileo")) {
            unicodeString = "\uea12"; // str = "&#xea12;" unicodeReference="ea12"
        } else if (iconName.equals("camera-ios")) {
            unicodeString = "\uea13"; // str = "&#xea13;" unicodeReference="ea13"
        } else if (iconName.equals("camera-kubi")) {
            unicodeString = "\uea14"; // str = "&#xea14;" unicodeReference="ea14"
        } else if (iconName.equals("camera-p360")) {
            // Same character that getDeviceIconUnicode returns for iRobotType 5 and
            // getIconUnicodeForType returns for type 3103.
            unicodeString = "\uea7c";
        } else if (iconName.equals("camera-name")) {
            unicodeString = "\uea15"; // str = "&#xea15;" unicodeReference="ea15"
        } else if (iconName.equals("camera")) {
            unicodeString = "\uea16"; // str = "&#xea16;" unicodeReference="ea16"
        } else if (iconName.equals("challenges-alert")) {
            unicodeString = "\uea17"; // str = "&#xea17;" unicodeReference="ea17"
        } else if (iconName.equals("challenges")) {
            unicodeString = "\uea18"; // str = "&#xea18;" unicodeReference="ea18"
        } else if (iconName.equals("checkbox-active")) {
            unicodeString = "\uea19"; // str = "&#xea19;" unicodeReference="ea19"
        } else if (iconName.equals("checkbox")) {
            unicodeString = "\uea1a"; // str = "&#xea1a;" unicodeReference="ea1a"
        } else if (iconName.equals("contacts")) {
            unicodeString = "\uea1b"; // str = "&#xea1b;" unicodeReference="ea1b"
        } else if (iconName.equals("delete")) {
            unicodeString = "\uea1c"; // str = "&#xea1c;" unicodeReference="ea1c"
        } else if (iconName.equals("device-history")) {
            unicodeString = "\uea1d"; // str = "&#xea1d;" unicodeReference="ea1d"
        } else if (iconName.equals("dryer")) {
            unicodeString = "\uea1e"; // str = "&#xea1e;" unicodeReference="ea1e"
        } else if (iconName.equals("call-center")) {
            unicodeString = "\uea1f"; // str = "&#xea1f;" unicodeReference="ea1f"
        } else if (iconName.equals("emergency")) {
            unicodeString = "\uea20"; // str = "&#xea20;" unicodeReference="ea20"
        } else if (iconName.equals("entry")) {
            unicodeString = "\uea21"; // str = "&#xea21;" unicodeReference="ea21"
        } else if (iconName.equals("facebook")) {
            unicodeString = "\uea22"; // str = "&#xea22;" unicodeReference="ea22"
        } else if (iconName.equals("faq")) {
            unicodeString = "\uea23"; // str = "&#xea23;" unicodeReference="ea23"
        } else if (iconName.equals("feedback-bug")) {
            unicodeString = "\uea24"; // str = "&#xea24;" unicodeReference="ea24"
        } else if (iconName.equals("feedback-crowd")) {
            unicodeString = "\uea25"; // str = "&#xea25;" unicodeReference="ea25"
        } else if (iconName.equals("feedback-feature")) {
            unicodeString = "\uea26"; // str = "&#xea26;" unicodeReference="ea26"
        } else if (iconName.equals("feedback-pro")) {
            unicodeString = "\uea27"; // str = "&#xea27;" unicodeReference="ea27"
        } else if (iconName.equals("feedback")) {
            unicodeString = "\uea28"; // str = "&#xea28;" unicodeReference="ea28"
        } else if (iconName.equals("flashlight-off")) {
            unicodeString = "\uea29"; // str = "&#xea29;" unicodeReference="ea29"
        } else if (iconName.equals("flashlight")) {
            unicodeString = "\uea2a"; // str = "&#xea2a;" unicodeReference="ea2a"
        } else if (iconName.equals("flip-camera")) {
            unicodeString = "\uea2b"; // str = "&#xea2b;" unicodeReference="ea2b"
        } else if (iconName.equals("friends")) {
            unicodeString = "\uea2c"; // str = "&#xea2c;" unicodeReference="ea2c"
        } else if (iconName.equals("gateway")) {
            unicodeString = "\uea2d"; // str = "&#xea2d;" unicodeReference="ea2d"
        } else if (iconName.equals("geofencing")) {
            unicodeString = "\uea2e"; // str = "&#xea2e;" unicodeReference="ea2e"
        } else if (iconName.equals("get-pro")) {
            unicodeString = "\uea2f"; // str = "&#xea2f;" unicodeReference="ea2f"
        } else if (iconName.equals("globe")) {
            unicodeString = "\uea30"; // str = "&#xea30;" unicodeReference="ea30"
        } else if (iconName.equals("groups")) {
            unicodeString = "\uea31"; // str = "&#xea31;" unicodeReference="ea31"
        } else if (iconName.equals("help")) {
            unicodeString = "\uea32"; // str = "&#xea32;" unicodeReference="ea32"
        } else if (iconName.equals("humidity")) {
            unicodeString = "\uea33"; // str = "&#xea33;" unicodeReference="ea33"
        } else if (iconName.equals("info")) {
            unicodeString = "\uea34"; // str = "&#xea34;" unicodeReference="ea34"
        } else if (iconName.equals("invalid")) {
            unicodeString = "\uea35"; // str = "&#xea35;" unicodeReference="ea35"
        } else if (iconName.equals("level-1")) {
            unicodeString = "\uea36"; // str = "&#xea36;" unicodeReference="ea36"
        } else if (iconName.equals("level-2")) {
            unicodeString = "\uea37"; // str = "&#xea37;" unicodeReference="ea37"
        } else if (iconName.equals("level-3")) {
            unicodeString = "\uea38"; // str = "&#xea38;" unicodeReference="ea38"
        } else if (iconName.equals("level-4")) {
            unicodeString = "\uea39"; // str = "&#xea39;" unicodeReference="ea39"
        } else if (iconName.equals("level-5")) {
            unicodeString = "\uea3a"; // str = "&#xea3a;" unicodeReference="ea3a"
        } else if (iconName.equals("lock")) {
            unicodeString = "\uea3b"; // str = "&#xea3b;" unicodeReference="ea3b"
        } else if (iconName.equals("messages-alert")) {
            unicodeString = "\uea3c"; // str = "&#xea3c;" unicodeReference="ea3c"
        } else if (iconName.equals("messages")) {
            unicodeString = "\uea3d"; // str = "&#xea3d;" unicodeReference="ea3d"
        } else if (iconName.equals("meter")) {
            unicodeString = "\uea3e"; // str = "&#xea3e;" unicodeReference="ea3e"
        } else if (iconName.equals("mic")) {
            unicodeString = "\uea3f"; // str = "&#xea3f;" unicodeReference="ea3f"
        } else if (iconName.equals("mode")) {
            unicodeString = "\uea40"; // str = "&#xea40;" unicodeReference="ea40"
        } else if (iconName.equals("home")) {
            unicodeString = "\uea76"; // str = "&#xea76;" unicodeReference="ea76"
        } else if (iconName.equals("away")) {
            unicodeString = "\uea75"; // str = "&#xea75;" unicodeReference="ea75"
        } else if (iconName.equals("vacation")) {
            unicodeString = "\uea7b"; // str = "&#xea7b;" unicodeReference="ea7b"
        } else if (iconName.equals("sleep")) {
            unicodeString = "\uea79"; // str = "&#xea79;" unicodeReference="ea79"
        } else if (iconName.equals("test")) {
            unicodeString = "\uea7a"; // str = "&#xea7a;" unicodeReference="ea7a"
        } else if (iconName.equals("motion-recording")) {
            unicodeString = "\uea41"; // str = "&#xea41;" unicodeReference="ea41"
        } else if (iconName.equals("motion")) {
            unicodeString = "\uea42"; // str = "&#xea42;" unicodeReference="ea42"
        } else if (iconName.equals("notification-settings")) {
            unicodeString = "\uea43"; // str = "&#xea43;" unicodeReference="ea43"
        } else if (iconName.equals("password")) {
            unicodeString = "\uea44"; // str = "&#xea44;" unicodeReference="ea44"
        } else if (iconName.equals("phone-alert")) {
            unicodeString = "\uea46"; // str = "&#xea46;" unicodeReference="ea46"
        } else if (iconName.equals("phone")) {
            unicodeString = "\uea47"; // str = "&#xea47;" unicodeReference="ea47"
        } else if (iconName.equals("picture")) {
            unicodeString = "\uea48"; // str = "&#xea48;" unicodeReference="ea48"
        } else if (iconName.equals("pill")) {
            unicodeString = "\uea49"; // str = "&#xea49;" unicodeReference="ea49"
        } else if (iconName.equals("plug")) {
            unicodeString = "\uea4a"; // str = "&#xea4a;" unicodeReference="ea4a"
        } else if (iconName.equals("points")) {
            unicodeString = "\uea4b"; // str = "&#xea4b;" unicodeReference="ea4b"
        } else if (iconName.equals("presence-pro")) {
            unicodeString = "\uea4c"; // str = "&#xea4c;" unicodeReference="ea4c"
        } else if (iconName.equals("presence")) {
            unicodeString = "\uea4d"; // str = "&#xea4d;" unicodeReference="ea4d"
        } else if (iconName.equals("qr-code")) {
            unicodeString = "\uea4e"; // str = "&#xea4e;" unicodeReference="ea4e"
        } else if (iconName.equals("recording-time")) {
            unicodeString = "\uea4f"; // str = "&#xea4f;" unicodeReference="ea4f"
        } else if (iconName.equals("recording")) {
            unicodeString = "\uea50"; // str = "&#xea50;" unicodeReference="ea50"
        } else if (iconName.equals("recover")) {
            unicodeString = "\uea51"; // str = "&#xea51;" unicodeReference="ea51"
        } else if (iconName.equals("remote")) {
            unicodeString = "\uea52"; // str = "&#xea52;" unicodeReference="ea52"
        } else if (iconName.equals("replay")) {
            unicodeString = "\uea53"; // str = "&#xea53;" unicodeReference="ea53"
        } else if (iconName.equals("right-arrow")) {
            unicodeString = "\uea54"; // str = "&#xea54;" unicodeReference="ea54"
        } else if (iconName.equals("rules")) {
            unicodeString = "\uea55"; // str = "&#xea55;" unicodeReference="ea55"
        } else if (iconName.equals("search")) {
            unicodeString = "\uea56"; // str = "&#xea56;" unicodeReference="ea56"
        } else if (iconName.equals("sensitivity")) {
            unicodeString = "\uea57"; // str = "&#xea57;" unicodeReference="ea57"
        } else if (iconName.equals("settings")) {
            unicodeString = "\uea58"; // str = "&#xea58;" unicodeReference="ea58"
        } else if (iconName.equals("share-alerts")) {
            unicodeString = "\uea59"; // str = "&#xea59;" unicodeReference="ea59"
        } else if (iconName.equals("sign-out")) {
            unicodeString = "\uea5a"; // str = "&#xea5a;" unicodeReference="ea5a"
        } else if (iconName.equals("star")) {
            unicodeString = "\uea5b"; // str = "&#xea5b;" unicodeReference="ea5b"
        } else if (iconName.equals("sticker")) {
            unicodeString = "\uea5c"; // str = "&#xea5c;" unicodeReference="ea5c"
        } else if (iconName.equals("store")) {
            unicodeString = "\uea5d"; // str = "&#xea5d;" unicodeReference="ea5d"
        } else if (iconName.equals("temperature")) {
            unicodeString = "\uea5e"; // str = "&#xea5e;" unicodeReference="ea5e"
        } else if (iconName.equals("terms")) {
            unicodeString = "\uea5f"; // str = "&#xea5f;" unicodeReference="ea5f"
        } else if (iconName.equals("thermostat")) {
            unicodeString = "\uea60"; // str = "&#xea60;" unicodeReference="ea60"
        } else if (iconName.equals("time-format")) {
            unicodeString = "\uea61"; // str = "&#xea61;" unicodeReference="ea61"
        } else if (iconName.equals("time")) {
            unicodeString = "\uea62"; // str = "&#xea62;" unicodeReference="ea62"
        } else if (iconName.equals("timer")) {
            unicodeString = "\uea63"; // str = "&#xea63;" unicodeReference="ea63"
        } else if (iconName.equals("timezone")) {
            unicodeString = "\uea64"; // str = "&#xea64;" unicodeReference="ea64"
        } else if (iconName.equals("touch")) {
            unicodeString = "\uea65"; // str = "&#xea65;" unicodeReference="ea65"
        } else if (iconName.equals("twitter")) {
            unicodeString = "\uea66"; // str = "&#xea66;" unicodeReference="ea66"
        } else if (iconName.equals("user-back")) {
            unicodeString = "\uea67"; // str = "&#xea67;" unicodeReference="ea67"
        } else if (iconName.equals("user")) {
            unicodeString = "\uea68"; // str = "&#xea68;" unicodeReference="ea68"
        } else if (iconName.equals("valid")) {
            unicodeString = "\uea69"; // str = "&#xea69;" unicodeReference="ea69"
        } else if (iconName.equals("video-allow")) {
            unicodeString = "\uea6a"; // str = "&#xea6a;" unicodeReference="ea6a"
        } else if (iconName.equals("video-quality")) {
            unicodeString = "\uea6b"; // str = "&#xea6b;" unicodeReference="ea6b"
        } else if (iconName.equals("video-settings")) {
            unicodeString = "\uea6c"; // str = "&#xea6c;" unicodeReference="ea6c"
        } else if (iconName.equals("video")) {
            unicodeString = "\uea6d"; // str = "&#xea6d;" unicodeReference="ea6d"
        } else if (iconName.equals("volume")) {
            unicodeString = "\uea6e"; // str = "&#xea6e;" unicodeReference="ea6e"
        } else if (iconName.equals("water")) {
            unicodeString = "\uea6f"; // str = "&#xea6f;" unicodeReference="ea6f"
        } else if (iconName.equals("youtube")) {
            unicodeString = "\uea70"; // str = "&#xea70;" unicodeReference="ea70"
        } else if (iconName.equals("police")) {
            unicodeString = "\uea71"; // str = "&#xea71;" unicodeReference="ea71"
        } else if (iconName.equals("user-add")) {
            unicodeString = "\uea72"; // str = "&#xea72;" unicodeReference="ea72"
        } else if (iconName.equals("calendar")) {
            unicodeString = "\uea73"; // str = "&#xea73;" unicodeReference="ea73"
        } else if (iconName.equals("camera-ip")) {
            // U+EA45 is also what both type-to-icon methods return for types 7001, 7002, 7003 and
            // 4204.
            unicodeString = "\uea45"; // str = "&#xea45;" unicodeReference="ea45"
        } else if (iconName.equals("switch")){
            unicodeString = "\uea74";
        } else if (iconName.equals("keypad")){
            unicodeString = "\uea77";
        } else if (iconName.equals("siren")){
            unicodeString = "\uea78";

        } else if (iconName.equals("arrow-down")) {
            unicodeString = "\uea7d";
        } else if (iconName.equals("arrow-left")) {
            unicodeString = "\uea7e";
        } else if (iconName.equals("arrow-right")) {
            unicodeString = "\uea7f";
        } else if (iconName.equals("arrow-up")) {
            unicodeString = "\uea80";
        } else if (iconName.equals("fingerprint-circle")) {
            unicodeString = "\uea81";
        } else if (iconName.equals("key-circle")) {
            unicodeString = "\uea82";
        } else if (iconName.equals("keypad-circle")) {
            unicodeString = "\uea83";
        } else if (iconName.equals("mute-circle")) {
            unicodeString = "\uea84";
        } else if (iconName.equals("unmute-circle")) {
            unicodeString = "\uea85";
        } else if (iconName.equals("air")) {
            unicodeString = "\uea86";
        } else if (iconName.equals("weather")) {
            unicodeString = "\uea87";
        } else if (iconName.equals("circle-filled")) {
            unicodeString = "\uea88";
        } else if (iconName.equals("circle-nofill")) {
            unicodeString = "\uea89";
        } else if (iconName.equals("stay")) {
            unicodeString = "\uea8a";
        } else if (iconName.equals("leaf")) {
            unicodeString = "\uea8b";
        } else if (iconName.equals("noise")) {
            unicodeString = "\uea8c";
        } else if (iconName.equals("pressure")) {
            unicodeString = "\uea8d";
        } else if (iconName.equals("ac")) {
            unicodeString = "\uea8e";
        } else if (iconName.equals("condition")) {
            unicodeString = "\uea8f";

        } else if (iconName.equals("touchpad")) {
            unicodeString = "\uea90";
        } else if (iconName.equals("temp-humidity")) {
            unicodeString = "\uea91";
        } else if (iconName.equals("away-new")) {
            unicodeString = "\uea92"; // str = "&#xea92;" unicodeReference="ea92"
        } else if (iconName.equals("home-new")) {
            unicodeString = "\uea93"; // str = "&#xea93;" unicodeReference="ea93"
        } else if (iconName.equals("stay-new")) {
            unicodeString = "\uea94"; // str = "&#xea94;" unicodeReference="ea94"
        } else if (iconName.equals("test-new")) {
            unicodeString = "\uea95"; // str = "&#xea95;" unicodeReference="ea95"
        } else if (iconName.equals("security-settings")) {
            unicodeString = "\uea96"; // str = "&#xea96;" unicodeReference="ea96"
        } else if (iconName.equals("security")) {
            unicodeString = "\uea97"; // str = "&#xea97;" unicodeReference="ea97"
        }

        return unicodeString;
    }

    /**
     * Finds a listed device by exact id, skipping entries with a null id; the first match decides
     * the icon. Types 23 and 24 are settled before the switch, from iRobotType and, for 23, the
     * stored camera id; types 1000 to 1005 fold to 1000. Any other type, or an id not in the list,
     * gives U+EA4D, which getIconUnicode maps to "presence".
     */
    public String getDeviceIconUnicode(String deviceId) {
        PPDeviceInfoModel deviceInfoModel;
        int type = 0;

        if (devices != null) {
            for (PPDeviceInfoModel model : devices) {
                if (model.sDeviceId != null) {
                    if (model.sDeviceId.equals(deviceId)) {
                        deviceInfoModel = model;

                        // Type 24: robot type 5 gives U+EA7C, anything else U+EA13.
                        if (deviceInfoModel.nDeviceType == 24) {

                            if (deviceInfoModel.iRobotType == 5) {

                                return "\uea7c";
                            }

                            return "\uea13";

                        } else if (deviceInfoModel.nDeviceType == 23) {

                            // Type 23 splits on whether the id is the camera device id stored for
                            // the current user. That device gets U+EA16, the "camera" icon; other
                            // type 23 devices get U+EA11. Robot type 5 gives U+EA7C either way, so
                            // the two branches differ only for other robot types.
                            if (deviceId.equals(PPApp.dataStore.getCameraDeviceId(PPApp.dataStore.getUserId()))) {

                                if (deviceInfoModel.iRobotType == 5) {

                                    return "\uea7c"; // &#xea7c;

                                } else {

                                    return "\uea16";   //   str = "&#xea16;" unicodeReference="ea16"
                                }
                            }

                            if (deviceInfoModel.iRobotType == 5) {

                                return "\uea7c"; // &#xea7c;

                            } else {

                                return "\uea11"; // str = "&#xea11;" unicodeReference="ea11"
                            }
                        } else if ((deviceInfoModel.nDeviceType <= 1005) &&
                                (deviceInfoModel.nDeviceType >= 1000) ) {

                            // meter types share one icon
                            type = 1000;

                        } else {
                            type = deviceInfoModel.nDeviceType;
                        }

                        // Example: type 1003 becomes 1000 and returns U+EA3E, as do 1100 and 200.
                        // Type 10034 returns U+EA33 here, whereas getIconUnicodeForType gives it
                        // U+EA8F.
                        switch (type) {

                            case 1100:
                            case 1000:
                                return "\uea3e"; // str = "&#xea3e;" unicodeReference="ea3e"

                            case 10031:
                                return "\uea2d"; // str = "&#xea2d;" unicodeReference="ea2d"

                            case 10014:
                                return "\uea21"; // str = "&#xea21;" unicodeReference="ea21"

                            case 10016:
                                return "\uea42"; // &#xea42;  unicodeReference="ea42"

                            case 10019:
                                return "\uea65"; // ea65; unicodeReference="ea65"

                            case 10038:
                                return "\uea42"; // &#xea42;  unicodeReference="ea42"

                            case 10017:
                                return "\uea6f"; // &#xea6f;  unicodeReference="ea6f"

                            case 10033:
                                return "\uea5e"; // &#xea5e;  unicodeReference="ea5e"

                            case 10034:
                                return "\uea33"; // ea33;  unicodeReference="ea33"

                            case 9003:
                            case 9004:
                                return "\uea8f";

                            case 10036:
                                return "\uea0e"; // &#xea0e;  unicodeReference="ea0e"

                            case 15:
                                return "\uea4a"; // str = "&#xea4a;" unicodeReference="ea4a"

                            case 10035:
                            case 12:
                                return "\uea4a"; // str = "&#xea4a;" unicodeReference="ea4a"

                            case 130:
                                return "\uea1e"; // str = "&#xea1e;" unicodeReference="ea1e"

                            case 10037:
                                return "\uea60"; // str = "&#xea60;" unicodeReference="ea60"

                            case 7001:
                            case 7002:
                            case 4204:
                            case 7003:
                                return "\uea45"; // str = "&#xea45;" unicodeReference="ea45"

                            case 3101:
                                return "\uea12"; // str = "&#xea12;" unicodeReference="ea12"

                            case 200:
                                return "\uea3e"; // str = "&#xea3e;" unicodeReference="ea3e"

                            case 120:
                                return "\uea20";  //  &#xea20; unicodeReference="ea20"

                            case 16:
                                return "\uea2e"; //  str = "&#xea2e;" unicodeReference="ea2e"

                            case 9001:
                                return "\uea74"; // str = "&#xea74;" unicodeReference="ea74"

                            case 9002:
                            case 9009:
                                return "\uea78"; //str = "&#xea78;" unicodeReference="ea78"

                            case 4200:
                                return "\uea86"; // str = "&#xea86;" unicodeReference="ea86"

                            case 4201:
                            case 4202:
                                return "\uea87"; // str = "&#xea87;" unicodeReference="ea87"

                            case 4220:
                                return "\uea8e"; // str = "&#xea8e;" unicodeReference="ea8e"

                            case 25:
                                return "\uea90"; //str = "&#xea90;" unicodeReference="ea90"

                            default:
                                return "\uea4d"; // &#xea4d; Presence
                        }
                    }
                }
            }
        }
        return "\uea4d"; //Presence
    }

    /**
     * Maps a bare type number, so it has no iRobotType or camera-id check: 24 is always U+EA13 and
     * 23 always U+EA11. Its table differs from getDeviceIconUnicode's switch. Only 1004 and 1100
     * of the meter range give U+EA3E here, so 1003 falls to U+EA4D. 9009 is absent, and 10034
     * shares U+EA8F with 9003 and 9004. 4230, 3103, 31 and 32 appear only here.
     */
    public String getIconUnicodeForType(int deviceType) {
        if (deviceType == 24) {
            return "\uea13";  //  str = "&#xea13;" unicodeReference="ea13"
        } else if (deviceType == 23) {
            return "\uea11";  //  str = "&#xea11;" unicodeReference="ea11"
        } else if (deviceType == 1004) {
            return "\uea3e"; // str = "&#xea3e;" unicodeReference="ea3e"
        } else if (deviceType == 1100) {
            return "\uea3e"; // str = "&#xea3e;" unicodeReference="ea3e"
        } else if (deviceType == 10031) {
            return "\uea2d"; // str = "&#xea2d;" unicodeReference="ea2d"
        } else if (deviceType == 10014) {
            return "\uea21"; // str = "&#xea21;" unicodeReference="ea21"
        } else if (deviceType == 10016) {
            return "\uea42"; // &#xea42;  unicodeReference="ea42"
        } else if (deviceType == 10019) {
            return "\uea65"; // ea65; unicodeReference="ea65"
        } else if (deviceType == 10038) {
            return "\uea42"; // &#xea42;  unicodeReference="ea42"
        } else if (deviceType == 10017) {
            return "\uea6f"; // &#xea6f;  unicodeReference="ea6f"
        } else if (deviceType == 10033) {
            return "\uea5e"; // &#xea5e;  unicodeReference="ea5e"
        } else if (deviceType == 10034 || deviceType == 9003 || deviceType == 9004) {
            return "\uea8f";
        } else if (deviceType == 10036) {
            return "\uea0e"; // &#xea0e;  unicodeReference="ea0e"
        } else if (deviceType == 15) {
            return "\uea4a"; // str = "&#xea4a;" unicodeReference="ea4a"
        } else if (deviceType == 10035 || deviceType == 12) {
            return "\uea4a"; // str = "&#xea4a;" unicodeReference="ea4a"
        } else if (deviceType == 130) {
            return "\uea1e"; // str = "&#xea1e;" unicodeReference="ea1e"
        } else if (deviceType == 10037 || deviceType == 4230) {
            return "\uea60"; // str = "&#xea60;" unicodeReference="ea60"
        } else if (deviceType == 7001 || deviceType == 7002 || deviceType == 4204 || deviceType == 7003) {
            return "\uea45"; // str = "&#xea45;" unicodeReference="ea45"
        } else if (deviceType == 3101) {
            return "\uea12"; // str = "&#xea12;" unicodeReference="ea12"
        } else if (deviceType == 200) {
            return "\uea3e"; // str = "&#xea3e;" unicodeReference="ea3e"
        } else if (deviceType == 120) {
            return "\uea20";  //  &#xea20; unicodeReference="ea20"
        } else if (deviceType == 16) {
            return "\uea2e"; //  str = "&#xea2e;" unicodeReference="ea2e"
        } else if (deviceType == 9001) {
            return "\uea74";// str = "&#xea74;" unicodeReference="ea74"
        } else if (deviceType == 9002) {
            return "\uea78"; //str = "&#xea78;" unicodeReference="ea78"
        } else if (deviceType == 3103) {
            return "\uea7c"; //str = "&#xEA7C;" unicodeReference="ea7c"
        } else if (deviceType == 32) {
            return "\uea2d"; // str = "&#xea2d;" unicodeReference="ea2d"
        } else if (deviceType == 31) {
            return "\uea2d"; // str = "&#xea2d;" unicodeReference="ea2d"
        } else if (deviceType == 4200) {
            return "\uea86"; //str = "&#xea86;" unicodeReference="ea86"
        } else if (deviceType == 4201 || deviceType == 4202) {
            return "\uea87"; //str = "&#xea87;" unicodeReference="ea87"
        } else if (deviceType == 4220) {
            return "\uea8e"; //str = "&#xea8e;" unicodeReference="ea8e"
        } else if (deviceType == 25) {
            return "\uea90"; //str = "&#xea90;" unicodeReference="ea90"
        } else {
            return "\uea4d"; // Presence  "&#xea4d;"
        }
    }


    /**
     * Formats the billing rate as the currency symbol, the rate padded to two decimals, then the
     * localised kwatt string. Example: "0.5" becomes "0.50", "3" becomes "3.00", and "0.125" is
     * kept as is, with no rounding. Returns null when the rate is empty or the currency symbol is
     * null.
     */
    public String getFormattedRate() {

        // Reads the model that requestBillingInfo passes to the dispatcher. The local variable
        // shadows the field of the same name but holds the same object.
        PPBillingInfoModel billingInfo = getBillingInfo();
        String symbol = VirtuosoUtils.getCurrencySymbol();
        String rateValue = billingInfo.getBillingRateValue();
        String sReturn = null;
        if (!StringUtils.isEmpty(rateValue)) {

            if (symbol == null) {
                return sReturn;
            }
            if (rateValue.contains(".")) {

                int index = rateValue.indexOf(".");
                String sBillRate = rateValue.substring(index);
                AppLogger.logDebug(LOG_TAG, "IndexOf =  " + index);
                AppLogger.logDebug(LOG_TAG, "sBillRate =  " + sBillRate);
                // The length includes the dot: ".5" is 2 and gets one zero, while ".50" is 3 and
                // is kept.
                if (sBillRate.length() < 3) {
                    sReturn = symbol + " " + rateValue + "0 " + PPApp.appContext.getString(R.string.kwatt);
                } else {
                    sReturn = symbol + " " + rateValue + " " + PPApp.appContext.getString(R.string.kwatt);
                }
            } else {

                sReturn = symbol + " " + rateValue + ".00 " + PPApp.appContext.getString(R.string.kwatt);
            }
        }

        return sReturn;
    }

    /**
     * Finds the first "accessCameraSettings" entry whose value is non-null: "1" gives true, and
     * any other value gives false. Entries with a null value are skipped and the search continues.
     * A null or empty list, or no such entry, gives false. Every entry's name is compared, so each
     * entry needs a non-null name.
     */
    public boolean isCameraAccessEnabled(List<PPDeviceParameterInfoModel> deviceParamModeList) {
        if ((deviceParamModeList == null) || (deviceParamModeList.isEmpty())) {
            return false;
        }

        for (PPDeviceParameterInfoModel currDPIModel: deviceParamModeList) {
            AppLogger.logDebug(LOG_TAG,"currDPIModel.getName() = " + currDPIModel.getName());

            if (currDPIModel.getName().equals("accessCameraSettings")) {
                String sValue = currDPIModel.getValue();
                if (sValue != null) {
                    if (sValue.equals("1")) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Counts listed devices whose sProxyId equals deviceId exactly; canAddSlaveDevice compares
     * this count with maxSlaves.
     */
    public int countProxyDevices(String deviceId) {
        int count = 0;
        for (PPDeviceInfoModel model : devices) {
            if (model.sProxyId != null) {
                if (model.sProxyId.equals(deviceId)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Decides whether another device may be attached under the given proxy id. While maxSlaves is
     * 0, the list is scanned for the type 10031 entry's "maxSlaves" attribute, and the last such
     * entry wins. Example: a limit of "4" with 3 proxied devices gives true, and with 4 gives
     * false. With no limit found, or a limit of 0, the answer is true and the list is scanned
     * again on the next call. A non-numeric attribute makes Integer.valueOf throw
     * NumberFormatException.
     */
    public boolean canAddSlaveDevice(String deviceId, List<PPAddDeviceModel> addDeviceModelList) {
        int count = 0;
        String maxSlaveValue = null;
        boolean canAdd;

        if (maxSlaves == 0) { //means max numbers of slaves is not set yet, get it from addDeviceModelList once only
            for (int i = 0; i != addDeviceModelList.size(); i++) {
                PPAddDeviceModel curDeviceModel = addDeviceModelList.get(i);
                if (curDeviceModel.getDeviceTypeId() == 10031) {
                    maxSlaveValue = curDeviceModel.attributeValue("maxSlaves");
                }
            }
            // Cached in the field, so later calls ignore addDeviceModelList entirely, even one
            // that lists a different limit.
            if (maxSlaveValue != null) maxSlaves = Integer.valueOf(maxSlaveValue);
        }

        //get current number of slaves for specific gateway and compare it with the maximum
        if (maxSlaves > 0 ) {
            count = countProxyDevices(deviceId);
            canAdd = (count >= maxSlaves)?false:true; //can add more slaves?
        } else { //cannot get max_slaves for this gateway
            return true;
        }
        return canAdd;
    }

    /**
     * Returns the id of the last type 10031 entry in list order, or an empty string when there is
     * none. Unlike updateGatewayName, an id containing "LCGW" does not count here.
     */
    public String getGatewayId() {
        String sGatewayId = "";
        for (PPDeviceInfoModel model : devices) {
            if (10031 == model.nDeviceType) {
                sGatewayId = model.sDeviceId;
            }
        }
        return sGatewayId;
    }

    /**
     * Set while this phone is still to be created as a camera device: the devices tab then sends
     * the camera create request (150) instead of refreshing the list.
     */
    public static boolean isQrCreateMode = false;
}
