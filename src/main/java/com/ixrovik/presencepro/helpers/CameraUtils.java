/*
 * Builds and reads the {"name", "value"} objects that describe this phone's camera settings.
 * getDefaultParameters gives the starting settings and getParametersWithValue changes one of them.
 * buildDeviceParameters and toPropertyArray turn a PPDeviceCommand into such objects, and
 * applyDeviceParameters and applyDeviceProperties read the same names back into a command. Every
 * object comes from parameter, so the keys "name" and "value" are the same on both sides. The
 * names in each writer and its reader must be kept in step, or a setting is dropped without
 * notice.
 */
package com.ixrovik.presencepro.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.models.PPDeviceCommand;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.PPDevicePropertyModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that turn this phone's camera settings into the {name, value} pairs sent to the
 * server.
 */
public class CameraUtils {

    /**
     * The settings this phone's camera starts with, one {name, value} object each. The flash is
     * reported as -1 on a phone without one.
     */
    public static List<JSONObject> getDefaultParameters(Context context) {
        // The flash feature decides whether flashOn starts at "0" (off) or at "-1" (the phone has
        // no flash).
        boolean hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // A new list and new objects are built on each call, so callers such as
        // getParametersWithValue can change them without touching any other caller's copy.
        List<JSONObject> parameters = new ArrayList<JSONObject>();
        parameters.add(parameter("streamStatus", "0"));
        parameters.add(parameter("selectedCamera", "1"));
        parameters.add(parameter("flashOn", hasFlash ? "0" : "-1"));
        parameters.add(parameter("motionStatus", "0"));
        parameters.add(parameter("motionCountDownTime", "30"));
        parameters.add(parameter("motionActivatedAlarm", "0"));
        parameters.add(parameter("motionSensitivity", "20"));
        parameters.add(parameter("motionRecordSeconds", "30"));
        parameters.add(parameter("audioStreaming", "1"));
        parameters.add(parameter("videoStreaming", "1"));
        parameters.add(parameter("accessCameraSettings", "1"));
        // The camera's name starts as the phone's model string, not as a fixed text.
        parameters.add(parameter("cameraName", Build.MODEL));
        parameters.add(parameter("robotConnectionStatus", "0"));
        parameters.add(parameter("privacyWarningText", context.getString(R.string.text_default_privacy_warning_text)));
        return parameters;
    }

    /**
     * The default settings with one of them set to the given value (added when it is not among
     * them).
     */
    public static List<JSONObject> getParametersWithValue(Context context, String name, String value) {
        // Works on a fresh default list, so only the named setting differs from what
        // getDefaultParameters returns.
        List<JSONObject> parameters = getDefaultParameters(context);
        for (JSONObject parameter : parameters) {
            // Every default object has a "name", so getString never gives null here, and each name
            // appears only once among the defaults.
            if (parameter.getString("name").equals(name)) {
                parameter.put("value", value);
                // Returns at the first match, so the list keeps its 14 entries. For example,
                // ("motionSensitivity", "40") gives the defaults with motionSensitivity set to
                // "40".
                return parameters;
            }
        }
        // Reached only for a name outside the defaults. For example, ("speakerVolume", "5") gives
        // 15 entries, with speakerVolume last.
        parameters.add(parameter(name, value));
        return parameters;
    }

    /**
     * The command's stored properties (the sharing settings), one {name, value} object each.
     */
    public static Object[] toPropertyArray(PPDeviceCommand command) {
        // The two status numbers are written as decimal text so that applyDeviceProperties can
        // parse them back. The description is passed on as it is.
        return new Object[] {
                parameter("twitterWarningStatus", String.valueOf(command.getTwitterWarningStatus())),
                parameter("twitterAutoShare", String.valueOf(command.getTwitterAutoShare())),
                parameter("twitterDescription", command.getTwitterDescription())
        };
    }

    /**
     * The only place where the "name" and "value" keys are written, and the readers in this class
     * look values up under the same keys.
     */
    private static JSONObject parameter(String name, String value) {
        JSONObject parameter = new JSONObject();
        parameter.put("name", name);
        parameter.put("value", value);
        return parameter;
    }

    /**
     * Each entry of the object as one {name, value} object, in the object's order.
     */
    public static ArrayList<JSONObject> toParamsList(JSONObject values) {
        ArrayList<JSONObject> parameters = new ArrayList<JSONObject>();
        // An empty object gives an empty list. Each value is read with getString, so the value
        // objects always hold a string form of it.
        for (String name : values.keySet()) {
            parameters.add(parameter(name, values.getString(name)));
        }
        return parameters;
    }

    /**
     * The command's camera settings, one {name, value} object each, as the camera reports them.
     */
    public static Object[] buildDeviceParameters(PPDeviceCommand command) {
        // Writes 18 settings, exactly the names applyDeviceParameters reads. It also includes four
        // that the defaults lack: rapidMotionStatus, alwaysRecordMaxStatus, audioDetectionStatus
        // and speakerVolume.
        return new Object[] {
                parameter("streamStatus", String.valueOf(command.getStreamStatus())),
                parameter("selectedCamera", String.valueOf(command.getSelectedCamera())),
                parameter("flashOn", String.valueOf(command.getFlashOn())),
                parameter("motionStatus", String.valueOf(command.getMotionStatus())),
                parameter("motionCountDownTime", String.valueOf(command.getMotionCountDownTime())),
                parameter("motionActivatedAlarm", String.valueOf(command.getMotionActivatedAlarm())),
                parameter("motionSensitivity", String.valueOf(command.getMotionSensitivity())),
                parameter("motionRecordSeconds", String.valueOf(command.getMotionRecordSeconds())),
                parameter("rapidMotionStatus", String.valueOf(command.getRapidMotionStatus())),
                parameter("alwaysRecordMaxStatus", String.valueOf(command.getAlwaysRecordMaxStatus())),
                parameter("audioStreaming", String.valueOf(command.getAudioStreaming())),
                parameter("videoStreaming", String.valueOf(command.getVideoStreaming())),
                parameter("audioDetectionStatus", String.valueOf(command.getAudioDetectionStatus())),
                parameter("accessCameraSettings", String.valueOf(command.getAccessCameraSettings())),
                parameter("speakerVolume", String.valueOf(command.getSpeakerVolume())),
                parameter("robotConnectionStatus", String.valueOf(command.getRobotConnectionStatus())),
                parameter("cameraName", command.getCameraName()),
                parameter("privacyWarningText", command.getPrivacyWarningText())
        };
    }

    /**
     * Takes the camera settings among the devices' parameters (170) into the command, without
     * telling its listener. Values that are no number are left out.
     */
    public static void applyDeviceParameters(List<PPDeviceParameterModel> devices, PPDeviceCommand command) {
        // Goes through every parameter of every device in order, so when a name appears more than
        // once the last value read stays in the command.
        for (PPDeviceParameterModel device : devices) {
            for (PPDeviceParameterInfoModel parameter : device.getDeviceParametersInfoModel()) {
                String name = parameter.getName();
                String value = parameter.getValue();
                // The two text settings are checked before the number test, so they are taken as
                // they are, even when the value is null or looks like a number.
                if ("cameraName".equals(name)) {
                    command.setCameraName(value);
                } else if ("privacyWarningText".equals(name)) {
                    command.setPrivacyWarningText(value);
                } else if (value != null && value.trim().matches("-?\\d+")) {
                    // A digit string outside the int range passes the test, and parseInt then
                    // throws NumberFormatException out of this method.
                    int iValue = Integer.parseInt(value.trim());
                    if ("streamStatus".equals(name)) command.setStreamStatus(iValue);
                    else if ("selectedCamera".equals(name)) command.setSelectedCamera(iValue);
                    else if ("flashOn".equals(name)) command.setFlashOn(iValue);
                    else if ("motionStatus".equals(name)) command.setMotionStatus(iValue);
                    else if ("motionCountDownTime".equals(name)) command.setMotionCountDownTime(iValue);
                    else if ("motionActivatedAlarm".equals(name)) command.setMotionActivatedAlarm(iValue);
                    else if ("motionSensitivity".equals(name)) command.setMotionSensitivity(iValue);
                    else if ("motionRecordSeconds".equals(name)) command.setMotionRecordSeconds(iValue);
                    else if ("rapidMotionStatus".equals(name)) command.setRapidMotionStatus(iValue);
                    else if ("alwaysRecordMaxStatus".equals(name)) command.setAlwaysRecordMaxStatus(iValue);
                    else if ("audioStreaming".equals(name)) command.setAudioStreaming(iValue);
                    else if ("videoStreaming".equals(name)) command.setVideoStreaming(iValue);
                    else if ("audioDetectionStatus".equals(name)) command.setAudioDetectionStatus(iValue);
                    else if ("accessCameraSettings".equals(name)) command.setAccessCameraSettings(iValue);
                    else if ("speakerVolume".equals(name)) command.setSpeakerVolume(iValue);
                    else if ("robotConnectionStatus".equals(name)) command.setRobotConnectionStatus(iValue);
                }
            }
        }
    }

    /**
     * Takes the sharing settings among the device's properties (162, as toPropertyArray writes
     * them) into the command.
     */
    public static void applyDeviceProperties(List<PPDevicePropertyModel> properties, PPDeviceCommand command) {
        // As in applyDeviceParameters, a later property with the same name overwrites an earlier
        // one, and names not handled here are ignored.
        for (PPDevicePropertyModel property : properties) {
            String name = property.getName();
            String value = property.getValue();
            // The description is text, so it is taken as it is, including null, before the number
            // test.
            if ("twitterDescription".equals(name)) {
                command.setTwitterDescription(value);
            } else if (value != null && value.trim().matches("-?\\d+")) {
                // Only the two status names are parsed, using the same trimmed number test as
                // applyDeviceParameters.
                if ("twitterWarningStatus".equals(name)) command.setTwitterWarningStatus(Integer.parseInt(value.trim()));
                else if ("twitterAutoShare".equals(name)) command.setTwitterAutoShare(Integer.parseInt(value.trim()));
            }
        }
    }
}
