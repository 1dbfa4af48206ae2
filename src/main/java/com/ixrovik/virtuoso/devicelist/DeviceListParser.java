/*
 * Turns a JSON device-list response into one flat list of PPDeviceInfoModel rows for display, with
 * header rows between sections, and writes it into the list the caller passes as obj[0].
 * handleResponse parses the JSON and stores that list in the devices field, then buildDeviceList
 * sorts the raw devices, converts each one and sends it to a bucket: camera, grouped head, orphan
 * waiting for its proxy, category section, old meters, other devices, or the local camera. Orphans
 * are attached to their heads by proxy id before the sections are emitted in a fixed order. Along
 * the way it updates shared state in PPDeviceManager, PPApp.dataStore and the preference store.
 */
package com.ixrovik.virtuoso.devicelist;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.util.PreferenceStore;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceGetListModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceTypeAttributeModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateful handler: handleResponse must run first, because it sets the devices field that
 * buildDeviceList and addIfNamed append to.
 */
public class DeviceListParser implements ResponseHandler {

    /**
     * Preference store captured when the parser is built; it supplies the local device id and
     * receives the hidden device id and the default measure time.
     */
    PreferenceStore store = AppConfig.getInstance().getPrefs();
    /**
     * Output list owned by the caller, taken from obj[0]; rows are appended in display order,
     * header rows included.
     */
    List<PPDeviceInfoModel> devices;

    @Override
    public boolean handleResponse(JSONObject jso, Object[] obj) {
        // Stays false unless parsing and list building both finish without throwing.
        boolean isSuccess = false;

        // obj[0] must be a List<PPDeviceInfoModel>. It is cleared first, so a failed parse leaves
        // it empty or only partly filled, never holding the previous result.
        devices = (List<PPDeviceInfoModel>) obj[0];
        if(devices != null) devices.clear();

        try {
            // fastjson binds the response text to PPDeviceGetListModel; a malformed body throws
            // and is caught below.
            PPDeviceGetListModel response = JSON.parseObject(jso.toString(), PPDeviceGetListModel.class);
            if(response == null) return false;

            List<PPDeviceModel> deviceList = response.getDevices();
            // A null device list makes buildDeviceList return at once, so the call still succeeds
            // with an empty list.
            buildDeviceList(deviceList);

            isSuccess = true;
        } catch (Exception e) {
            // Any exception, including a null output list hit on the first add or a failure inside
            // a sort, ends here and the method returns false.
            e.printStackTrace();
        } catch (OutOfMemoryError e) { Runtime.getRuntime().gc(); }

        return isSuccess;
    }

    /**
     * Nested loop over orphans and heads. An orphan is added to every head whose device id equals
     * its proxy id. An orphan with no matching head appears nowhere in the output.
     */
    private void attachChildren(List<PPDeviceInfoModel> orphans, List<DeviceGroup> heads) {
        for(PPDeviceInfoModel orphan : orphans) {
            for(DeviceGroup head : heads) {
                if(head.head.sDeviceId.equals(orphan.sProxyId)) {
                    // children stays null until the first match; the emission loop in
                    // buildDeviceList uses null to mean "no attached devices".
                    if(head.children == null) head.children= new ArrayList<>();
                    head.children.add(orphan);
                }
            }
        }
    }

    /**
     * Builds the display list in stages: sort, convert and route each device, attach orphans to
     * heads, then emit remote cameras, grouped heads with their children, standalone presence
     * heads, category sections, old meters, other devices and finally the local camera.
     */
    private void buildDeviceList(List<PPDeviceModel> deviceList){
        if(deviceList == null) return;

        List<DeviceGroup> heads = new ArrayList<>();
        List<PPDeviceInfoModel> orphans = new ArrayList<>();
        boolean isLocal = false;
        PPDeviceInfoModel localCameraDevice = null;

        // Collections.sort is stable and the type sort runs last, so it decides the order. The
        // name order survives only among devices that the type comparator leaves equal.
        Collections.sort(deviceList, new DeviceNameComparator());
        Collections.sort(deviceList, new DeviceTypeComparator());

        List<PPDeviceInfoModel> otherDevices = new ArrayList<>();
        List<PPDeviceInfoModel> oldMeters = new ArrayList<>();

        for(PPDeviceModel device : deviceList) {
            PPDeviceInfoModel deviceInfo = new PPDeviceInfoModel();
            deviceInfo.sDeviceId = device.getId();
            deviceInfo.nDeviceType = device.getType();
            deviceInfo.nDeviceCategory = device.getTypeCategory();
            deviceInfo.nGoalId = device.getGoalId();
            deviceInfo.nLocationId = device.getLocationId();
            deviceInfo.sDescription = device.getDesc();
            deviceInfo.sLastDataReceivedDate = device.getLastDataReceivedDate();

            String lastMeasureDate = device.getLastMeasureDate();
            deviceInfo.sLastMeasureDate = device.getLastMeasureDate();
            // With no last measure date, one shared default time is used. The first such device
            // stores the current time in preferences, and every later device, in this parse or a
            // later one, reuses that stored value.
            if (TextUtils.isEmpty(lastMeasureDate)) {
                long defaultDateTime = AppConfig.getInstance().getPrefs().getDefaultDateTime();
                if(0 == defaultDateTime) {
                    long currentDateTime = System.currentTimeMillis();
                    deviceInfo.lastMeasureDateMs = currentDateTime;
                    AppConfig.getInstance().getPrefs().setDefaultDateTime(currentDateTime);
                } else {
                    deviceInfo.lastMeasureDateMs = defaultDateTime;
                }
            } else {
                deviceInfo.lastMeasureDateMs = device.getLastMeasureDateMs();
            }

            // sLastDate and sLastMeasureDate both hold the raw date string.
            deviceInfo.sLastDate = device.getLastMeasureDate();
            deviceInfo.bConnected = device.isConnected();
            deviceInfo.bNewDevice = device.isNewDevice();
            deviceInfo.bShared = device.isShared();
            deviceInfo.sProxyId = device.getProxyId();
            deviceInfo.sDeviceDetailURL = device.getDeviceDetailURL();

            List<PPDeviceTypeAttributeModel> typeAttributes = device.getTypeAttributes();
            if(typeAttributes != null && typeAttributes.size() > 0) {
                // Only the first attribute named "deviceListIcon" is used; the loop stops there.
                for(PPDeviceTypeAttributeModel attr : typeAttributes) {
                    if(attr.getName().equals("deviceListIcon")) {
                        deviceInfo.sDeviceListIcon = attr.getValue();
                        break;
                    }
                }
            }

            // Only new devices are renamed, and only when getDefaultDeviceName knows their type;
            // otherwise the server description stays.
            if(deviceInfo.bNewDevice) {
                String defaultName = getDefaultDeviceName(deviceInfo.nDeviceType);
                if(!StringUtils.isEmpty(defaultName)) {
                    deviceInfo.sDescription = defaultName;
                }
            }

            List<PPDeviceParameterModel> parameters = device.getParameters();
            if(parameters != null && parameters.size() > 0) {
                deviceInfo.addDeviceParameters(parameters);
            }

            // The local device id is stored per user, so it is looked up with the current user id.
            String localDeviceId = store.getDeviceId(store.getUserId());
            // Type 23 with this handset's device id marks the local camera. It updates the static
            // PPDeviceManager fields and the stored camera name, and if several devices match, the
            // last one wins. isLocal keeps this device out of the grouping below.
            if(deviceInfo.nDeviceType == 23 && deviceInfo.sDeviceId.equals(localDeviceId)) {
                isLocal = true;
                localCameraDevice = deviceInfo;
                deviceInfo.bLocalCamera = true;
                PPDeviceManager.localCameraDevice = deviceInfo;
                PPDeviceManager.localCameraMissing = false;
                PPApp.dataStore.setLocalCameraName(deviceInfo.sDescription);
            }

            //Additional special cases regarding "other devices" type categories.
            if(deviceInfo.nDeviceType == 1004) {
                // Type 1004 is never listed; its id is only saved as the hidden device id, and a
                // later match overwrites an earlier one.
                store.setHiddenDeviceId(deviceInfo.sDeviceId);
            } else if(deviceInfo.nDeviceType == 1021) {
                // Type 1021 devices skip grouping and get their own section under category 14999
                // near the end.
                oldMeters.add(deviceInfo);
            } else if(deviceInfo.nDeviceType == 1020) {
                // Types 1020, 4203 and 4204 are collected for the "other devices" section,
                // category 30000.
                otherDevices.add(deviceInfo);
            } else if (deviceInfo.nDeviceType == 4204) {
                otherDevices.add(deviceInfo);
            } else if (deviceInfo.nDeviceType == 4203) {
                otherDevices.add(deviceInfo);
            } else if (deviceInfo.nDeviceType == 4202) {
                //Not listed.
            } else if(!isLocal) {
                // Bridge types 500 to 503 are dropped from the list entirely.
                if(isBridgeType(deviceInfo.nDeviceType)) {
                    //do nothing.
                } else if(deviceInfo.sProxyId != null) {
                    // A proxied device still becomes its own head when it is a type-1000 to
                    // type-1005 device (except 1004) or falls in a lighting, security or lock
                    // category. Every other proxied device waits as an orphan to be shown under
                    // its proxy.
                    if(this.isTedDevice(deviceInfo.nDeviceType)
                            || isLightingCategory(deviceInfo.nDeviceCategory)
                            || isSecurityCategory(deviceInfo.nDeviceCategory)
                            || isLockCategory(deviceInfo.nDeviceCategory)) {
                        heads.add(new DeviceGroup(deviceInfo));
                    } else {
                        orphans.add(deviceInfo);
                    }

                } else {
                    // A device with no proxy id is always a head.
                    heads.add(new DeviceGroup(deviceInfo));
                }
            }

            // Reset per device so the local-camera exclusion applies only to the device that
            // matched.
            isLocal = false;
        }

        // Tells PPDeviceManager that no device in this response is the local camera.
        if(localCameraDevice == null) {
            PPDeviceManager.localCameraMissing = true;
        }

        // Must run before emission, since the loops below branch on whether children is null.
        attachChildren(orphans, heads);

        List<PPDeviceInfoModel> cameraList = new ArrayList<>();

        // Walks backwards so removing by index never skips an entry that has not been visited yet.
        // Heads in category 6 move into the remote-camera section and take no part in the groups
        // below.
        for(int i = heads.size()-1; i >= 0; i--) {
            DeviceGroup head = heads.get(i);

            if(head.head.nDeviceCategory == 6) {
                cameraList.add(head.head);
                heads.remove(i);
            }
        }

        // The section and its header appear only when at least one camera exists; cameras are
        // sorted by type descending, then by description.
        if (cameraList.size() > 0) {
            addSeparator(6, devices);
            Collections.sort(cameraList, new DeviceInfoComparator());
            devices.addAll(cameraList);
        }

        // Backward walk again, so groups come out in reverse of the heads order. For example,
        // heads A then B that both have children give B's block, then A's. A head with children is
        // turned into a header row with an empty title and is added only if it has a description;
        // its children follow, sorted.
        for(int i = heads.size()-1; i >= 0; i--) {
            DeviceGroup head = heads.get(i);
            if(head.children != null) {
                head.head.bSeparator = true;
                head.head.sListTitle = "";
                addIfNamed(head.head, devices);
                Collections.sort(head.children, new DeviceInfoComparator());
                devices.addAll(head.children);
                heads.remove(i);
            }
            else if(head.head.nDeviceType == 10031
                    || head.head.nDeviceType == 32
                    || (head.head.nDeviceType == 31
                    && head.children == null)) {
                head.head.bSeparator = true;
                head.head.sListTitle = "";
                addIfNamed(head.head, devices);
                heads.remove(i);
            }
        }

        // The remaining heads are bucketed by category, keeping their sorted order within each
        // bucket.
        Map<Integer, List<PPDeviceInfoModel>> deviceMap = new HashMap<>();

        for(DeviceGroup head : heads) {
            List<PPDeviceInfoModel> list = deviceMap.get(head.head.nDeviceCategory);
            if(list == null) list = new ArrayList<>();
            list.add(head.head);
            deviceMap.put(head.head.nDeviceCategory, list);
        }

        // HashMap iteration order is not specified, so the category sections are not guaranteed to
        // come out in numeric order.
        for(Map.Entry<Integer, List<PPDeviceInfoModel>> entry : deviceMap.entrySet()) {
            this.addSeparator(entry.getKey(), devices);
            devices.addAll(entry.getValue());
        }

        // The fixed trailing sections follow in this order: old meters under category 14999, other
        // devices under 30000, then the local camera under the special category 1000000, so the
        // local camera is always last.
        if (oldMeters.size() > 0) {
            addSeparator(14999, devices);
            devices.addAll(oldMeters);
        }

        if (otherDevices.size() > 0) {
            addSeparator(30000, devices);
            devices.addAll(otherDevices);
        }

        if (localCameraDevice != null) {
            addSeparator(1000000, devices);
            devices.add(localCameraDevice);
        }
    }

    /**
     * True for types 1000 to 1003 and 1005; type 1004 never reaches this check because it is
     * handled earlier.
     */
    private boolean isTedDevice(int deviceType) {
        boolean isTed = false;

        switch(deviceType) {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1005:
                isTed = true;
                break;
        }

        return isTed;
    }

    /**
     * Types 500 to 503; devices of these types are left out of the list.
     */
    private boolean isBridgeType(int type) {
        boolean isBridgeType = false;

        switch(type) {
            case 500:
            case 501:
            case 502:
            case 503:
                isBridgeType = true;
                break;
        }

        return  isBridgeType;
    }

    /**
     * Inclusive range 11000 to 11999, the same range addSeparator labels lighting.
     */
    private boolean isLightingCategory(int nCategory) {
        return (nCategory >= 11000 && nCategory <= 11999);
    }

    /**
     * Inclusive range 12000 to 12999, written as greater than 11999.
     */
    private boolean isLockCategory(int nCategory) {
        return (nCategory > 11999 && nCategory <= 12999);
    }

    /**
     * Only category 19000 counts; the rest of the 19000 to 19999 range does not.
     */
    private boolean isSecurityCategory(int nCategory) {
        boolean retVal = false;

        switch(nCategory) {
            case 19000:
                retVal = true;
                break;
        }

        return retVal;
    }

    /**
     * One head device plus the devices whose proxy id matched it; children stays null when nothing
     * matched.
     */
    private class DeviceGroup {
        public PPDeviceInfoModel head = null;
        public List<PPDeviceInfoModel> children = null;

        public DeviceGroup(PPDeviceInfoModel device) {head = device;}
    }

    // Adds the section header for the category to the list and returns its title.
    public String addSeparator(int nTypeCategory, List<PPDeviceInfoModel> devices) {
        // Categories 0 to 7 are matched exactly. After that, bounds are tested in ascending
        // thousands, so the first bound at or above the category wins. For example 11500 fails
        // every bound below 11999 and gets the lighting title, and 14999 gets meters. Negative
        // categories fall into the "at most 999" miscellaneous branch.
        String sDeviceTitle;
        // Titles are resolved through PPApp.appContext, so that context must be set before any
        // parse that emits a header.
        Context ctx = PPApp.appContext;
        if (nTypeCategory == 0) {
            // Each header is a PPDeviceInfoModel built with its title and the flag true, placed in
            // the same list as the devices.
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_unknown), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_unknown);
        } else if (nTypeCategory == 1) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_meter), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_meter);
        } else if (nTypeCategory == 2) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_monster), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_monster);
        } else if (nTypeCategory == 3) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_solar), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_solar);
        } else if (nTypeCategory == 4) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_thermostats), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_thermostats);
        } else if (nTypeCategory == 5) {
            // Category 5 and the range 12000 to 12999 both use the locks title.
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_locks), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_locks);
        } else if (nTypeCategory == 6) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_remote_cameras), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_remote_cameras);
        } else if (nTypeCategory == 7) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_videos), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_videos);
        } else if (nTypeCategory <= 999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_miscellaneous), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_miscellaneous);
        } else if (nTypeCategory <= 1999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_admin_tools), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_admin_tools);
        } else if (nTypeCategory <= 2999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_alarms), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_alarms);
        } else if (nTypeCategory <= 3999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_analytics), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_analytics);
        } else if (nTypeCategory <= 4999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_safety), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_safety);
        } else if (nTypeCategory <= 5999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_audio), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_audio);
        } else if (nTypeCategory <= 6999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_cameras), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_cameras);
        } else if (nTypeCategory <= 7999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_climate_control), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_climate_control);
        } else if (nTypeCategory <= 8999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_displays), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_displays);
        } else if (nTypeCategory <= 9999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_environmental), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_environmental);
        } else if (nTypeCategory <= 10999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_health), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_health);
        } else if (nTypeCategory <= 11999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_lighting), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_lighting);
        } else if (nTypeCategory <= 12999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_locks), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_locks);
        } else if (nTypeCategory <= 13999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_media), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_media);
        } else if (nTypeCategory <= 14999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_meters), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_meters);
        } else if (nTypeCategory <= 15999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_perimeter_monitoring), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_perimeter_monitoring);
        } else if (nTypeCategory <= 16999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_remote_control), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_remote_control);
        } else if (nTypeCategory <= 17999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_robotics), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_robotics);
        } else if (nTypeCategory <= 18999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_routers_gateway), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_routers_gateway);
        } else if (nTypeCategory <= 19999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_security), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_security);
        } else if (nTypeCategory <= 20999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_sensors), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_sensors);
        } else if (nTypeCategory <= 21999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_shades), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_shades);
        } else if (nTypeCategory <= 22999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_social), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_social);
        } else if (nTypeCategory <= 23999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_switches), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_switches);
        } else if (nTypeCategory <= 24999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_toys), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_toys);
        } else if (nTypeCategory <= 25999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_transportation), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_transportation);
        } else if (nTypeCategory <= 26999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_videos), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_videos);
        } else if (nTypeCategory <= 18000) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_other_gateway), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_videos);
        } else if (nTypeCategory <= 27999) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_water), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_water);
        } else if (nTypeCategory == 30000) {
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_other_devices), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_other_devices);
        } else if (nTypeCategory == 1000000) { // special case.  Category 1000000 is used for this camera device, added last in the device list
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_this_camera), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_this_camera);
        } else {
            // Categories from 28000 to 29999, from 30001 to 999999, and above 1000000 all get the
            // unknown title, just like category 0.
            PPDeviceInfoModel separator = new PPDeviceInfoModel(ctx.getString(R.string.separator_unknown), true);
            devices.add(separator);
            sDeviceTitle = ctx.getString(R.string.separator_unknown);
        }

        return sDeviceTitle;
    }

    /**
     * A null description drops the row, but an empty string still passes. The row is appended to
     * the devices field.
     */
    public void addIfNamed(PPDeviceInfoModel device, List<PPDeviceInfoModel> devices) {
        if (device.sDescription != null)
            this.devices.add(device);
    }

    /**
     * Raw Comparator that casts both arguments to PPDeviceModel, so it may only sort device
     * models.
     */
    private class DeviceNameComparator implements Comparator {

        @Override
        public int compare(Object o, Object o1) {
            return compareByName((PPDeviceModel) o, (PPDeviceModel) o1);
        }

        /**
         * Devices that differ in category or type are ordered by category, then type; names are
         * compared only when both match. When names differ only in their digits, the digits are compared
         * as numbers, for example "Sensor 2" against "Sensor 10" gives 2 - 10 = -8, so "Sensor 2"
         * sorts first. Any exception is logged and counts as equal.
         */
        public int compareByName(PPDeviceModel lDevice, PPDeviceModel rDevice) {
            // Stays 0 when an exception is caught, so a failed comparison treats the two devices
            // as equal.
            int result = 0;

            try {
                if (lDevice.getTypeCategory() != rDevice.getTypeCategory()) {
                    return Integer.compare(lDevice.getTypeCategory(), rDevice.getTypeCategory());
                }
                if (lDevice.getType() != rDevice.getType()) {
                    return Integer.compare(lDevice.getType(), rDevice.getType());
                }
                if (lDevice.getTypeCategory() == rDevice.getTypeCategory() && lDevice.getType() == rDevice.getType()) {

                    // An empty or missing name on either side makes the pair equal rather than
                    // ordering it.
                    if (StringUtils.isEmpty(lDevice.getDesc()) || StringUtils.isEmpty(rDevice.getDesc())) {
                        return 0;
                    }

                    // The names are compared without their digits, so "Sensor 2" and "sensor 10"
                    // both become "Sensor " and "sensor " and match, ignoring case.
                    String StringPart1 = lDevice.getDesc().replaceAll("\\d", "");
                    String StringPart2 = rDevice.getDesc().replaceAll("\\d", "");

                    if (StringPart1.equalsIgnoreCase(StringPart2)) {
                        // parseTrailingNumber joins every digit in the name, not just the last
                        // run, so "Room 2 Sensor 10" reads as 210. A digit run too long for an int
                        // throws NumberFormatException, which is caught and leaves the pair equal.
                        result = parseTrailingNumber(lDevice.getDesc()) - parseTrailingNumber(rDevice.getDesc());
                    } else {
                        // When the text differs, a plain case-sensitive String comparison decides,
                        // digits included.
                        result = lDevice.getDesc().compareTo(rDevice.getDesc());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Raw Comparator over PPDeviceModel. This is the sort that runs last in buildDeviceList, so it
     * decides the final order of the raw devices.
     */
    private class DeviceTypeComparator implements Comparator {

        @Override
        public int compare(Object o, Object o1) {
            return compareByType((PPDeviceModel) o, (PPDeviceModel) o1);
        }

        /**
         * Types sort in descending order. Presence devices of the same type are compared by their
         * number in descending order, for example "Gateway 10" before "Gateway 2". Other devices
         * of the same type are ordered as in the name sort, and left equal if either name is empty.
         */
        public int compareByType(PPDeviceModel lhs, PPDeviceModel rhs) {
            int result;

            // Only two presence devices of the same type take this path. The arguments are passed
            // swapped to get descending order: "Gateway 10" against "Gateway 2" compares 2 with
            // 10, gets -1, and puts "Gateway 10" first. A null description here throws, and the
            // exception is not caught inside the comparator.
            if (lhs.getType() == rhs.getType() && isPresenceType(lhs.getType())) {
                String s1 = lhs.getDesc();
                String s2 = rhs.getDesc();
                result = compareTrailingNumbers(s2, s1);
            } else {
                // rhs minus lhs gives descending type order. For types 10031 and 32, 32 - 10031 =
                // -9999, so type 10031 sorts first.
                result = rhs.getType() - lhs.getType(); //use type for 1st level of sorting.

                if (result == 0) {
                    if (!StringUtils.isEmpty(lhs.getDesc()) && !StringUtils.isEmpty(rhs.getDesc())) {
                        // A new name comparator is made for each tie. compareByName then orders by
                        // category first when two devices share a type but differ in category.
                        result = new DeviceNameComparator().compareByName(lhs, rhs);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Sorts the converted rows inside the camera section and each group: type descending, then a
     * case-sensitive description comparison, with no number-aware handling.
     */
    private class DeviceInfoComparator implements Comparator {

        @Override
        public int compare(Object o, Object o1) {
            return compareByType((PPDeviceInfoModel) o, (PPDeviceInfoModel) o1);
        }

        public int compareByType(PPDeviceInfoModel lhs, PPDeviceInfoModel rhs) {
            int result = rhs.nDeviceType - lhs.nDeviceType; //use type for 1st level of sorting.

            if (result == 0) {
                // An empty or null description on either side leaves two rows of the same type
                // equal, so the stable sort keeps their existing order.
                if (!StringUtils.isEmpty(lhs.sDescription) && !StringUtils.isEmpty(rhs.sDescription)) {
                    result = lhs.sDescription.compareTo(rhs.sDescription);
                }
            }

            return result;
        }
    }

    private int parseTrailingNumber(String s) {
        // Strips every non-digit, so "A1b2" gives 12 and a name with no digits gives 0; a null
        // string throws.
        String number = s.replaceAll("\\D", "");
        return number.isEmpty() ? 0 : Integer.parseInt(number);
    }

    private int compareTrailingNumbers(String s1, String s2) {
        // The leading "0" keeps a name without digits valid as zero. BigInteger avoids the
        // overflow that parseTrailingNumber can hit on long digit runs.
        BigInteger n1 = new BigInteger("0" + s1.replaceAll("\\D", ""));
        BigInteger n2 = new BigInteger("0" + s2.replaceAll("\\D", ""));
        return n1.compareTo(n2);
    }

    private boolean isPresenceType(int nType) {
        // The same three types are treated as standalone presence headers in the buildDeviceList
        // emission loop.
        if (10031 == nType || 32 == nType || 31 == nType)
            return true;

        else
            return false;
    }

    /**
     * Localized default name for a known device type, or null for any other type, in which case
     * the caller keeps the server description. Types 9003 and 10034 share one name. Strings come
     * from the AppConfig context, not PPApp.appContext as in addSeparator.
     */
    private String getDefaultDeviceName(int nDeviceType) {
        String retVal = null;
        Context ctx = AppConfig.getInstance().getContext();

        switch(nDeviceType) {
            case 9003:
                retVal = ctx.getString(R.string.device_name_humidity_temp_sensor);
                break;
            case 9004:
                retVal = ctx.getString(R.string.device_name_humidity_temp_light_sensor);
                break;
            case 10014:
                retVal = ctx.getString(R.string.device_name_entry_sensor);
                break;
            case 10017:
                retVal = ctx.getString(R.string.device_name_water_sensor);
                break;
            case 10019:
                retVal = ctx.getString(R.string.device_name_touch_sensor);
                break;
            case 10031:
                retVal = ctx.getString(R.string.device_name_presence_gateway);
                break;
            case 10033:
                retVal = ctx.getString(R.string.device_name_temperature_sensor);
                break;
            case 10034:
                retVal = ctx.getString(R.string.device_name_humidity_temp_sensor);
                break;
            case 10035:
                retVal = ctx.getString(R.string.device_name_smart_plug);
                break;
            case 10036:
                retVal = ctx.getString(R.string.device_name_smart_led);
                break;
            case 10038:
                retVal = ctx.getString(R.string.device_name_motion_sensor);
                break;
            default:
                break;
        }

        return retVal;
    }
}
