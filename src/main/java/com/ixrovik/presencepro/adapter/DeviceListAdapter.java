/*
 * Binds a mixed list of device rows and separator rows to a ListView, using one of two row layouts
 * per entry and filling each row from the device's type, category, connection flag and parameter
 * list. getView keeps child views in a ViewHolder and branches on nDeviceType. The branches turn
 * power, temperature, humidity, door, leak, lint and health readings into status text, and the
 * bind* helpers set visibility and icon opacity. Toggles, seek bars and delete buttons get
 * listeners that send parameter updates or removal requests through the shared PPDeviceManager
 * under managerTag, usually after setting the data store's pending-command flag. Row clicks start
 * camera, gateway, option or device screens with extras taken from the model. editMode,
 * temperatureUnit, currencySymbol and items are read only when a row is bound, so a change to any
 * of them shows only after rows are bound again.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.remotecontrol.PPDevicesFragment;
import com.ixrovik.presencepro.robot.KubiController;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceOptionActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceLocalViewActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayScreenActivity;
import com.ixrovik.presencepro.views.devices.PPPresenceGatewayInformationActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAmtkIPCameraViewerActivity;
import com.ixrovik.presencepro.views.ipcamera.PPIPCameraViewerActivity;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends the raw ArrayAdapter but keeps its own items reference. getCount, getItem,
 * getItemViewType, isEnabled and every bind helper read that field rather than the superclass
 * list, so the field is the one source for the list contents.
 */
public class DeviceListAdapter extends ArrayAdapter {

    /**
     * The context must be a PresenceActivity, because its message handler is fetched through a
     * cast here; any other Context throws ClassCastException during construction. The list goes to
     * the superclass and is also kept in the items field, which the overridden methods use. The
     * currency symbol is read once from VirtuosoUtils and can be replaced later through
     * setCurrencySymbol.
     */
    public DeviceListAdapter(Context context, int textViewResourceId, List<PPDeviceInfoModel> items, String tag) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.dialog = new ImageLoader(this.context);
        this.editCount = 1;
        // The handler is the target of the message that openGatewayScreen posts after it starts
        // the gateway screen.
        this.handler = ((PresenceActivity) this.context).getMessageHandler();

        // Captured once. The row click handler compares it with 15 when it picks the base URL for
        // device type 15.
        this.sdkVersion = android.os.Build.VERSION.SDK_INT;

        this.items = items;
        this.managerTag = tag;

        currencySymbol = VirtuosoUtils.getCurrencySymbol();
    }

    /**
     * Returns the model from the adapter's own list through getDevice, so an index outside items
     * throws IndexOutOfBoundsException instead of reaching the superclass lookup.
     */
    @Override
    public Object getItem(int index) {
        return getDevice(index);
    }

    /**
     * Only stored. Rows bound after the change read it to decide whether they are clickable,
     * whether toggles stay hidden and whether delete buttons show.
     */
    public void setEditMode(boolean isEditMode) {
        editMode = isEditMode;
    }

    public void setCurrencySymbol(String aCurrencySymbol) {
        this.currencySymbol = aCurrencySymbol;
    }

    /**
     * Most sensor branches compare this with "C", and one sensor family compares it
     * case-insensitively. Any other non-empty value is treated as Fahrenheit. A null or empty
     * value skips the temperature text for sensors, while the thermostat setpoint code checks only
     * for null.
     */
    public void setTemperatureUnit(String aTemperatureSymbol) {
        this.temperatureUnit = aTemperatureSymbol;
    }

    /**
     * Called from the catch block of getView whenever binding a row throws, for example a
     * NumberFormatException from a malformed parameter value.
     */
    public void setErrorListener(ErrorListener error) {
        this.errorListener = error;
    }

    /**
     * Replaces only the adapter's own reference. Row count and binding follow the new list from
     * the next time the ListView asks for rows.
     */
    public void setItems(List<PPDeviceInfoModel> items) {
        this.items = items;
    }

    /**
     * Inflates a layout for the row's view type on first use, and afterwards reuses the ViewHolder
     * stored as the view's tag. Because getViewTypeCount returns 2, a recycled view always matches
     * the type. Device rows have their seek bar and thermostat panel reset and are then bound by a
     * branch on nDeviceType, or on category for thermostats; finally click handling and visibility
     * of toggles and delete buttons are set from editMode. Views are recycled, so any widget a
     * branch leaves alone keeps the previous device's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Filled either from a new inflation or from the recycled view's tag, and used by every
        // branch below.
        ViewHolder viewHolder = null;

        PPDeviceInfoModel item;

        // The type decides both which layout is inflated and which half of the binding code runs,
        // so it must come from the same getItemViewType the ListView uses.
        int type = getItemViewType(position);
        item = getDevice(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Only the fields for the chosen layout are filled, so a device-row holder has null
            // separator fields and a separator holder has null device fields. The binding code
            // below touches only the fields that match the row's type.
            switch (type) {
            case 0:
                LayoutInflater li_type_item = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the layout parameters of the root element are
                // not applied against the ListView.
                v = li_type_item.inflate(R.layout.device_list_row, null);

                // Recorded only when the row is first created, so a recycled row keeps its first
                // position. The binding code below uses the position argument instead.
                viewHolder.position = position;
                viewHolder.location = (TextView) v.findViewById(R.id.tv_location);
                viewHolder.status = (TextView) v.findViewById(R.id.tv_status);
                viewHolder.sensorStatus = (TextView) v.findViewById(R.id.tv_sensor_status);
                viewHolder.icon = (TextView) v.findViewById(R.id.iv_cam_thumbnail);
                // The icon is a TextView drawn with the app's icon font, so icons are set as
                // characters with setText rather than as images, and dimming is done with
                // setAlpha.
                viewHolder.icon.setTypeface(PPApp.iconTypeface);
                viewHolder.arrow = (ImageView) v.findViewById(R.id.iv_arrow);
                viewHolder.deleteButton = (Button) v.findViewById(R.id.btn_delete);
                viewHolder.toggle = (ToggleButton) v.findViewById(R.id.tb_on_off);

                viewHolder.deviceSeekBar = (SeekBar) v.findViewById(R.id.sb_device);

                viewHolder.thermostatLayout = (RelativeLayout) v.findViewById(R.id.rl_thermostat);
                viewHolder.targetDegree = (TextView) v.findViewById(R.id.tv_target_degree);
                viewHolder.targetMode = (TextView) v.findViewById(R.id.tv_target_mode);
                viewHolder.targetSeekBar = (SeekBar) v.findViewById(R.id.sb_target_control);

                break;
            case 1:
                LayoutInflater li_type_separator = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li_type_separator.inflate(R.layout.common_list_seperator, null);

                viewHolder.separatorTitle = (TextView) v.findViewById(R.id.tv_separator_title);
                viewHolder.lastConnected = (TextView) v.findViewById(R.id.tv_last_connected);
                viewHolder.gatewayDesc = (TextView) v.findViewById(R.id.tv_gateway_desc);
                viewHolder.gatewayLayout = (RelativeLayout) v.findViewById(R.id.ll_gateway_list);
                viewHolder.gatewayTimeLayout = (RelativeLayout) v.findViewById(R.id.ll_gateway_connected_time);
                viewHolder.deleteDeviceButton = (Button) v.findViewById(R.id.btn_delete_device);
                // Separator rows look up the same iv_cam_thumbnail id inside their own layout and
                // keep it in iconAlt, which bindGatewayConnection fills and dims.
                viewHolder.iconAlt = (TextView) v.findViewById(R.id.iv_cam_thumbnail);
                viewHolder.iconAlt.setTypeface(PPApp.iconTypeface);

                break;
            default:
                break;
            }

            // Storing the holder as the tag is what lets the else branch below skip every
            // findViewById call for recycled rows.
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        try {
            if (type == 0) {
                // Hidden first because only the dimmer branch shows the seek bar; a view recycled
                // from a dimmer row would otherwise keep it.
                viewHolder.deviceSeekBar.setVisibility(View.GONE);

                // This lookup runs on every bind because the holder does not cache the row
                // background layout.
                RelativeLayout rlBackground = (RelativeLayout) v.findViewById(R.id.rl_row_layout);

                // The last row, or a row directly followed by a separator, gets the bottom-rounded
                // background. With rows [separator, device, device, separator, device], positions
                // 2 and 4 take list_bg_bottom and position 1 takes list_bg. The bounds test runs
                // before getItemViewType(position + 1), so that lookup stays inside the list.
                if ((position == getCount() - 1) || ((position < getCount() - 1) && (getItemViewType(position + 1) == 1))) {
                    rlBackground.setBackgroundResource(R.drawable.list_bg_bottom);
                } else {
                    rlBackground.setBackgroundResource(R.drawable.list_bg);
                }

                // Hidden by default. Only the thermostat branch shows the panel again, and only
                // when systemMode is 3 or 4.
                setThermostatVisible(viewHolder, false);

                if (items.size() > 0) {

                    // Rows with device type 0 skip every type-specific step and keep whatever text
                    // and icon the layout or a recycled view already shows. They still go through
                    // the delete-button and visibility handling further down.
                    if (item.nDeviceType != 0)
                    {
                        // While the devices fragment's static isRefreshing flag is set, toggles
                        // are disabled and dimmed to half opacity, so no new command can be
                        // started during a refresh.
                        if (PPDevicesFragment.isRefreshing) {
                            viewHolder.toggle.setEnabled(false);
                            viewHolder.toggle.setAlpha(0.5f);
                        } else {
                            viewHolder.toggle.setEnabled(true);
                            viewHolder.toggle.setAlpha(1.0f);
                        }

                        // The location line is shown again here because one gateway type below
                        // hides it, and a recycled view could carry that hidden state into another
                        // device.
                        viewHolder.location.setVisibility(View.VISIBLE);
                        // The status line is cleared and hidden before the branch runs, and each
                        // branch shows and fills it again. The outlet branch relies on this empty
                        // text to hide the status when no parameter set it.
                        viewHolder.status.setVisibility(View.GONE);
                        viewHolder.status.setText(null);

                        // Device types 21, 23 and 24 go to the camera branch at the end; every
                        // other non-zero type is handled by the chain below.
                        if (item.nDeviceType != 21 && item.nDeviceType != 24 && item.nDeviceType != 23) {
                            // Shows the unnamed_device string unless the description is non-null
                            // and non-empty, in which case the description replaces it.
                            if (viewHolder.location != null) {
                                viewHolder.location.setText(context.getString(R.string.unnamed_device));
                                if (item.sDescription != null && !item.sDescription.equals("")) {
                                    viewHolder.location.setText(item.sDescription);
                                }
                            }

                            // The manager is asked first for the icon matching the model's
                            // sDeviceListIcon key and then, when that gives null, for the icon of
                            // the device type.
                            String icon = deviceManager.getIconUnicode(item.sDeviceListIcon);
                            if (icon == null)
                                icon = deviceManager.getIconUnicodeForType(item.nDeviceType);

                            viewHolder.icon.setText(icon);

                            // Outlet rows: outletStatus drives the toggle, power drives the cost
                            // line, and firmware is copied into the data store. Type 10035 uses
                            // "1" and "0" as its outlet values, while 2012, 2013 and 15 use "ON"
                            // and "OFF"; the click listener below keeps the same split.
                            if (item.nDeviceType == 2012 || item.nDeviceType == 2013 || item.nDeviceType == 15
                                    || item.nDeviceType == 10035) {
                                if (item.bConnected) {
                                    String sOutlet = "";
                                    AppLogger.logDebug(TAG, "sDeviceId = " + item.sDeviceId);

                                    // Each matching parameter sets text and visibility on its own,
                                    // so the last matching parameter in the list decides the final
                                    // visibility of the status line and toggle.
                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            String sName = currDPIModel.getName();

                                            // equals is called on the parameter name and then on
                                            // the value itself, so a null name or value throws
                                            // here and the row ends in the catch block at the
                                            // bottom of getView.
                                            if (sName.equals("outletStatus")) {
                                                sOutlet = currDPIModel.getValue();
                                                AppLogger.logDebug(TAG,
                                                        "    name = " + currDPIModel.getName() + "value = " + sOutlet);
                                                if (item.nDeviceType == 10035) {
                                                    if (sOutlet.equals("1")) {
                                                        viewHolder.toggle.setChecked(true);
                                                    } else {
                                                        viewHolder.toggle.setChecked(false);
                                                    }
                                                } else if (sOutlet.equals("ON")) {
                                                    viewHolder.toggle.setChecked(true);
                                                } else {
                                                    viewHolder.toggle.setChecked(false);
                                                }
                                                // Shows the status line and the toggle at full icon
                                                // opacity, with the sensor line hidden.
                                                bindStatusVisibility(viewHolder, true, true, false);
                                            }

                                            // bOn comes from the outletStatus value already seen
                                            // in this loop. If power appears before outletStatus
                                            // in the parameter list, sOutlet is still empty and
                                            // the row is priced as off.
                                            if (sName.equals("power")) {
                                                boolean bOn;
                                                if (item.nDeviceType == 10035) {
                                                    bOn = sOutlet.equals("1");
                                                } else {
                                                    bOn = sOutlet.equals("ON");
                                                }

                                                String sWatt = currDPIModel.getValue();
                                                // A non-numeric power value throws
                                                // NumberFormatException here, which stops binding
                                                // and calls the error listener.
                                                Float fWatt = Float.parseFloat(sWatt);

                                                if (bOn) {
                                                    AppLogger.logDebug(TAG, "On status device Id = " + item.sDeviceId
                                                            + " sWatt = " + sWatt);
                                                } else {
                                                    AppLogger.logDebug(TAG, "Off status device Id = " + item.sDeviceId
                                                            + " sWatt = " + sWatt);
                                                }

                                                // Cost is the billing rate × 730.484 × watts / 1000,
                                                // printed with at most two decimals. For a rate of
                                                // 0.2 and 100 W: 0.2 × 730.484 × 0.1 = 14.60968,
                                                // shown as the currency symbol followed by 14.61.
                                                // The rate string is parsed on every bind, so a
                                                // non-numeric rate also ends in the catch block.
                                                if (deviceManager.getBillingInfo().getBillingRateValue() != null) {
                                                    Float fKwattHoursPerMonth = (float) ((Float.valueOf(Float
                                                            .parseFloat(deviceManager.getBillingInfo().getBillingRateValue()))) * 730.484 * (fWatt / 1000.0));
                                                    // The pattern "###.##" drops trailing zeros, so 14.5
                                                    // prints as 14.5 and 14.0 as 14.
                                                    DecimalFormat df = new DecimalFormat("###.##");
                                                    if (bOn) {
                                                        String energyValue = context.getString(
                                                                R.string.status_energy_value,
                                                                (currencySymbol + df.format(fKwattHoursPerMonth)), sWatt);
                                                        viewHolder.status.setText(energyValue);
                                                        AppLogger.logDebug(TAG, "device ON");
                                                    } else {
                                                        // When the outlet is off, zero cost and zero watts
                                                        // are shown whatever power the device reports.
                                                        String energyValue = context.getString(
                                                                R.string.status_energy_value, currencySymbol + "0", "0");
                                                        viewHolder.status.setText(energyValue);
                                                        AppLogger.logDebug(TAG, "device OFF");
                                                    }
                                                } else {
                                                    // Without a billing rate, the same zero line is
                                                    // shown whether the outlet is on or off.
                                                    String energyValue = context.getString(
                                                            R.string.status_energy_value, currencySymbol + "0", "0");
                                                    viewHolder.status.setText(energyValue);
                                                }
                                                bindStatusVisibility(viewHolder, true, true, false);
                                            }

                                            if (sName.equals("firmware")) {
                                                String sFirmware = currDPIModel.getValue();
                                                // Drawing the row also stores the firmware in the
                                                // shared data store under the device id, so this
                                                // side effect happens on every bind.
                                                PPApp.dataStore.setDeviceFirmware(item.sDeviceId, sFirmware);
                                                AppLogger.logDebug(TAG, "Firmware=" + sFirmware);
                                                // A firmware parameter alone hides the toggle. If it
                                                // comes after outletStatus or power in the list, the
                                                // toggle they showed is hidden again.
                                                bindStatusVisibility(viewHolder, true, false, false);
                                            }
                                        }
                                    }

                                    if (PPDevicesFragment.isRefreshing) {
                                        viewHolder.toggle.setEnabled(false);
                                        viewHolder.toggle.setAlpha(0.5f);
                                    } else {
                                        viewHolder.toggle.setEnabled(true);
                                        viewHolder.toggle.setAlpha(1.0f);
                                    }

                                    // The holder is copied into a final local so the anonymous
                                    // listener can reach it. On a recycled view the listener set
                                    // here replaces the previous one on the same toggle, and it
                                    // captures this binding's item.
                                    final ViewHolder vWatcher = viewHolder;
                                    viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppLogger.logDebug(TAG,
                                                    "swithching m_isNetworking = " + PPDevicesFragment.isRefreshing);

                                            // The toggle stays disabled after a click. It is
                                            // enabled again only when the row is bound anew while
                                            // isRefreshing is false.
                                            vWatcher.toggle.setEnabled(false);
                                            vWatcher.toggle.setAlpha(0.5f);

                                            // isChecked already reflects the new state when
                                            // onClick runs, so a checked toggle means the user
                                            // switched the device on.
                                            if (vWatcher.toggle.isChecked()) {
                                                if (items.size() > 0) {
                                                    // Marks a command as pending in the data store
                                                    // before the request is sent, so other code reading
                                                    // that flag sees the change as in flight.
                                                    PPApp.dataStore.setCommandPending(true);

                                                    vWatcher.status.setText(context.getString(R.string.status_switch_on));

                                                    if (item.nDeviceType == 10035) {
                                                        deviceManager.requestParameterUpdate(managerTag, "outletStatus", "1",
                                                                item.sDeviceId);
                                                    } else {
                                                        deviceManager.requestParameterUpdate(managerTag, "outletStatus", "ON",
                                                                item.sDeviceId);
                                                    }

                                                    // The timestamp for outletStatus is read from the
                                                    // data store right after sending and kept in
                                                    // lastSwitchStamp.
                                                    lastSwitchStamp = PPApp.dataStore.getParameterTimestamp("outletStatus");
                                                    AppLogger.logDebug(TAG, "Previous time stamp = " + lastSwitchStamp);
                                                }
                                            } else if (items.size() > 0) {
                                                PPApp.dataStore.setCommandPending(true);

                                                vWatcher.status.setText(context.getString(R.string.status_switch_off));

                                                if (item.nDeviceType == 10035) {
                                                    deviceManager.requestParameterUpdate(managerTag, "outletStatus", "0",
                                                            item.sDeviceId);
                                                } else {
                                                    deviceManager.requestParameterUpdate(managerTag, "outletStatus", "OFF",
                                                            item.sDeviceId);
                                                }

                                                lastSwitchStamp = PPApp.dataStore.getParameterTimestamp("outletStatus");
                                                AppLogger.logDebug(TAG, "Previous time stamp = " + lastSwitchStamp);
                                            }
                                        }
                                    });

                                    // If no parameter set any status text, the status line stays
                                    // hidden instead of showing an empty line.
                                    CharSequence status = viewHolder.status.getText();
                                    if (status == null || TextUtils.isEmpty(status.toString())) {
                                        viewHolder.status.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Disconnected outlets still record their firmware. The
                                    // disconnected text is set both inside the loop and once after
                                    // it, so it shows whether or not a firmware parameter exists.
                                    if (item.getDeviceParameters() != null) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("firmware")) {
                                                String sFirmware = currDPIModel.getValue();
                                                PPApp.dataStore.setDeviceFirmware(item.sDeviceId, sFirmware);
                                                AppLogger.logDebug(TAG, "Firmware=" + sFirmware);
                                                bindStatusVisibility(viewHolder, false, false, false);
                                                bindDisconnectedStatus(viewHolder, position, context);
                                            }
                                        }
                                    }
                                    // Dims the icon, hides the toggle and shows the status line,
                                    // which bindDisconnectedStatus then fills with the
                                    // last-connected or disconnected text.
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 200) {
                                // Type 200 shows only a connected or disconnected status and never
                                // a toggle.
                                if (item.bConnected) {
                                    viewHolder.status.setText(context.getString(R.string.connected));
                                    bindStatusVisibility(viewHolder, true, false, false);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 10031) {
                                viewHolder.location.setVisibility(View.GONE);
                                if (item.bConnected) {
                                    viewHolder.status.setText(context.getString(R.string.green_gateway_connected));
                                    bindStatusVisibility(viewHolder, true, false, false);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if ((item.nDeviceType >= 1000 && item.nDeviceType <= 1005)
                                    || item.nDeviceType == 1100) {
                                if (item.bConnected) {
                                    if (item.getDeviceParameters() != null) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("power")) {
                                                String sWatt = currDPIModel.getValue();
                                                Float fWatt = Float.parseFloat(sWatt);
                                                AppLogger.logDebug("PPDeviceListActivity",
                                                        " device Id = " + item.sDeviceId + " sWatt = " + sWatt);

                                                if (deviceManager.getBillingInfo().getBillingRateValue() != null) {
                                                    Float fKwattHoursPerMonth = (float) ((Float.valueOf(Float
                                                            .parseFloat(deviceManager.getBillingInfo().getBillingRateValue()))) * 730.484 * (fWatt / 1000.0));
                                                    DecimalFormat df = new DecimalFormat("###.##");
                                                    String energyValue = context.getString(
                                                            R.string.status_energy_value,
                                                            (currencySymbol + df.format(fKwattHoursPerMonth)), sWatt);
                                                    viewHolder.status.setText(energyValue);
                                                } else {
                                                    String energyValue = context.getString(
                                                            R.string.status_energy_value, currencySymbol + "0", "0");
                                                    viewHolder.status.setText(energyValue);
                                                }
                                            }
                                        }
                                    } else {
                                        // Reached only when the parameter list is null, not when
                                        // it is empty.
                                        viewHolder.status.setText(context.getString(R.string.connected));
                                    }
                                    bindStatusVisibility(viewHolder, true, false, false);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 10017) {
                                // The default text is the wet string, so a connected leak sensor
                                // with no waterLeak parameter shows wet. Once the parameter
                                // exists, only the value "true" shows wet and any other value
                                // shows dry.
                                if (item.bConnected) {
                                    String status = context.getString(R.string.status_water_leak_wet);

                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("waterLeak")) {
                                                String sIsLeak = currDPIModel.getValue();
                                                // Switches the row to the sensor line as soon as a
                                                // waterLeak parameter is found.
                                                bindSensorStatus(viewHolder, true);
                                                if (sIsLeak.equals("true"))
                                                    status = context.getString(R.string.status_water_leak_wet);
                                                else
                                                    status = context.getString(R.string.status_water_leak_dry);
                                            }
                                        }
                                    }

                                    // Set after the loop, so the last waterLeak parameter in the
                                    // list wins.
                                    viewHolder.sensorStatus.setText(status);
                                    bindStatusVisibility(viewHolder, true, false, true);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 10014) {
                                if (item.bConnected) {
                                    // Defaults to closed. Only "true" in doorStatus selects the
                                    // open string; any other value, or no doorStatus parameter at
                                    // all, shows closed.
                                    int statusResId = R.string.status_entry_closed;

                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("doorStatus")) {
                                                String sIsOpen = currDPIModel.getValue();
                                                bindSensorStatus(viewHolder, true);
                                                if (sIsOpen.equals("true"))
                                                    statusResId = R.string.status_entry_open;
                                                else
                                                    statusResId = R.string.status_entry_closed;
                                            }
                                        }
                                    }

                                    // setText with a resource id looks up the string through the
                                    // TextView's own resources.
                                    viewHolder.sensorStatus.setText(statusResId);
                                    bindStatusVisibility(viewHolder, true, false, true);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 10032 || item.nDeviceType == 10033) {
                                if (item.bConnected) {
                                    // The connecting string stays when no degC parameter exists or
                                    // the unit is empty.
                                    String status = context.getString(R.string.connecting);

                                    if (item.getDeviceParameters() != null) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("degC") && !TextUtils.isEmpty(temperatureUnit)) {
                                                if (temperatureUnit.toLowerCase().equals("c")) {
                                                    bindSensorStatus(viewHolder, true);
                                                    // String.format uses the default locale, so the
                                                    // comma replacement turns a locale form such as 21,5
                                                    // into 21.5. A reading of 21.46 prints as 21.5.
                                                    Float fDegC = Float.parseFloat(currDPIModel.getValue());
                                                    String strDegC = String.format("%.1f", fDegC);
                                                    strDegC = strDegC.replace(",", ".");
                                                    status = strDegC + (char) 0x00B0 + "C";
                                                } else {
                                                    bindSensorStatus(viewHolder, true);
                                                    Float fDegF = (float) (Float.valueOf(Float.parseFloat(currDPIModel
                                                            .getValue())) * 9.0 / 5.0 + 32.0);
                                                    String strDegF = String.format("%.1f", fDegF);
                                                    strDegF = strDegF.replace(",", ".");
                                                    status = strDegF + (char) 0x00B0 + "F";
                                                }
                                            }
                                        }
                                    }

                                    // Set once after the loop, so the last degC parameter decides
                                    // the text.
                                    viewHolder.sensorStatus.setText(status);
                                    bindStatusVisibility(viewHolder, true, false, true);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 10019 || item.nDeviceType == 10038) {
                                // These two types show neither the status nor the sensor line when
                                // connected, only the icon at full opacity with no toggle.
                                if (item.bConnected) {
                                    bindStatusVisibility(viewHolder, true, false, false);
                                    viewHolder.status.setVisibility(View.GONE);
                                    viewHolder.sensorStatus.setVisibility(View.GONE);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 10034 || item.nDeviceType == 9003
                                    || item.nDeviceType == 9004 || item.nDeviceType == 4201) {
                                if (item.bConnected) {
                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        StringBuilder sb = new StringBuilder();
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("degC")) {
                                                if (!TextUtils.isEmpty(temperatureUnit)) {
                                                    if (temperatureUnit.equals("C")) {
                                                        bindSensorStatus(viewHolder, true);
                                                        Float fDegC = Float.parseFloat(currDPIModel.getValue());
                                                        // intValue truncates toward zero, so 22.9 prints as
                                                        // 22 and -0.5 prints as 0.
                                                        String strDegC = String.format("%d", fDegC.intValue());
                                                        sb.append(strDegC).append((char) 0x00B0).append("C");
                                                    } else {
                                                        bindSensorStatus(viewHolder, true);
                                                        Float fDegF = (float) (Float.valueOf(Float.parseFloat(currDPIModel
                                                                .getValue())) * 9.0 / 5.0 + 32.0);
                                                        // Fahrenheit is truncated after conversion: 22.7 °C
                                                        // gives 72.86, printed as 72.
                                                        String strDegF = String.format("%d", fDegF.intValue());
                                                        sb.append(strDegF).append((char) 0x00B0).append("F");
                                                    }
                                                }
                                            } else if (currDPIModel.getName().equals("relativeHumidity")) {
                                                bindSensorStatus(viewHolder, true);

                                                Float fHumidity = Float.parseFloat(currDPIModel.getValue());
                                                if (!StringUtils.isEmpty(sb.toString())) {
                                                    sb.append(" / ");
                                                }
                                                String strHumidity = String.format("%d", fHumidity.intValue());
                                                sb.append(strHumidity).append("%");
                                            }

                                            // Setting the text inside the loop means parameters
                                            // that are neither degC nor relativeHumidity still
                                            // rewrite the line with what has been built so far.
                                            viewHolder.sensorStatus.setText(sb.toString());
                                            bindStatusVisibility(viewHolder, true, false, true);
                                        }
                                    } else {
                                        // With no parameters the sensor line is shown as it
                                        // stands, which after a recycled bind may still hold
                                        // another device's text.
                                        bindStatusVisibility(viewHolder, true, false, true);
                                    }
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if ((item.nDeviceType >= 3) && (item.nDeviceType <= 7)) {
                                if (item.bConnected) {
                                    // Only the icon opacity is set here; the toggle keeps whatever
                                    // visibility a recycled view had until the edit-mode handling
                                    // below.
                                    viewHolder.icon.setAlpha(1f);

                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("power")) {
                                                String sOutlet = currDPIModel.getValue();

                                                viewHolder.status.setText(context
                                                        .getString(R.string.status_online_energy_value));
                                                bindStatusVisibility(viewHolder, true, false, false);
                                            }
                                        }
                                    }
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            }

                            else if ((item.nDeviceType == 10036)) {
                                if (item.bConnected) {
                                    // Makes the icon visible, hides the status line and shows the
                                    // toggle and seek bar with a maximum of 100.
                                    bindDimmerState(viewHolder, true);
                                    viewHolder.deviceSeekBar.setEnabled(true);
                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel parameter : item.getDeviceParameters()) {
                                            if ("currentLevel".equals(parameter.getName())) {
                                                int level = 0;
                                                if (StringUtils.isNumeric(parameter.getValue())) {
                                                    level = Integer.parseInt(parameter.getValue());
                                                }
                                                // Comparing with the model's nLastLevel avoids
                                                // resetting the bar when the level reported matches
                                                // the value the model already holds.
                                                if (level != item.nLastLevel) {
                                                    viewHolder.deviceSeekBar.setProgress(level);
                                                }
                                            }

                                            // Only the exact string "true" checks the toggle; any
                                            // other value unchecks it.
                                            if ("state".equals(parameter.getName())) {
                                                if ("true".equals(parameter.getValue())) {
                                                    viewHolder.toggle.setChecked(true);
                                                } else {
                                                    viewHolder.toggle.setChecked(false);
                                                }
                                            }
                                        }
                                    }

                                    final ViewHolder vWatcher = viewHolder;
                                    viewHolder.deviceSeekBar
                                            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                                                }

                                                public void onStartTrackingTouch(SeekBar seekBar) {
                                                }

                                                // On release the level is raised to at least 1, so
                                                // dragging to 0 sends "1". The bar stays disabled
                                                // until the row is bound again, because binding
                                                // re-enables it in the connected branch.
                                                public void onStopTrackingTouch(SeekBar seekBar) {
                                                    vWatcher.deviceSeekBar.setEnabled(false);

                                                    int adjustedValue = seekBar.getProgress();
                                                    if (adjustedValue < 1) {
                                                        adjustedValue = 1;
                                                    }

                                                    // Marked pending before the command is built and
                                                    // sent.
                                                    PPApp.dataStore.setCommandPending(true);

                                                    // The command is a one-element list of name/value
                                                    // JSON objects. If building the object threw, the
                                                    // empty list is still sent.
                                                    List<JSONObject> params = new ArrayList<JSONObject>();

                                                    try {
                                                        JSONObject jsonObjCmd = new JSONObject();
                                                        jsonObjCmd.put("name", "currentLevel");
                                                        jsonObjCmd.put("value", Integer.toString(adjustedValue));
                                                        params.add(jsonObjCmd);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // A progress dialog is shown before sending unless
                                                    // one is already visible; it is not closed in this
                                                    // listener.
                                                    if (!CommonDialogs.isProgressShowing()) {
                                                        CommonDialogs.showProgressDialog(context, false);
                                                    }

                                                    deviceManager.sendParamsCommand(managerTag, item.sDeviceId, params);

                                                    // Reads the timestamp kept under setOnOff, the same
                                                    // key the dimmer's toggle listener reads.
                                                    lastSwitchStamp = PPApp.dataStore.getParameterTimestamp("setOnOff");
                                                    AppLogger.logDebug(TAG, "Previous time stamp = " + lastSwitchStamp);
                                                }
                                            });

                                    // The toggle sends the state parameter as the string "true" or
                                    // "false" from the new checked state, in the same list format
                                    // as the level command but without a progress dialog.
                                    viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppLogger.logDebug(TAG,
                                                    "swithching m_isNetworking = " + PPDevicesFragment.isRefreshing);

                                            // Disabled and dimmed right away, and left so until
                                            // the row is bound again.
                                            vWatcher.toggle.setEnabled(false);
                                            vWatcher.toggle.setAlpha(0.5f);

                                            PPApp.dataStore.setCommandPending(true);
                                            List<JSONObject> params = new ArrayList<JSONObject>();

                                            try {
                                                JSONObject jsonObjCmd = new JSONObject();
                                                jsonObjCmd.put("name", "state");

                                                if (vWatcher.toggle.isChecked()) {
                                                    jsonObjCmd.put("value", "true");
                                                } else {
                                                    jsonObjCmd.put("value", "false");
                                                }

                                                params.add(jsonObjCmd);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Sent under the same managerTag and device id as the
                                            // level command.
                                            deviceManager.sendParamsCommand(managerTag, item.sDeviceId, params);

                                            lastSwitchStamp = PPApp.dataStore.getParameterTimestamp("setOnOff");
                                            AppLogger.logDebug(TAG, "Previous time stamp = " + lastSwitchStamp);
                                        }
                                    });

                                } else {
                                    // Shows the status line, hides the toggle and seek bar and
                                    // dims the icon before the disconnected text is filled in.
                                    bindDimmerState(viewHolder, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if ((item.nDeviceType == 9001)) {
                                if (item.bConnected) {
                                    // Shows the status line and the toggle at full opacity; sensor
                                    // text is hidden.
                                    bindSwitchState(viewHolder, true);

                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            String sName = currDPIModel.getName();
                                            // The generic connected text is set on every loop
                                            // pass; only its last setting matters.
                                            viewHolder.status.setText(context
                                                    .getString(R.string.status_deivce_connected));

                                            if (sName.equals("outletStatus")) {
                                                String sOutlet = currDPIModel.getValue();
                                                AppLogger.logDebug(TAG,
                                                        "name = " + currDPIModel.getName() + "value = " + sOutlet);
                                                // Only "1" and "0" change the toggle; any other
                                                // outletStatus value leaves it as the recycled view
                                                // had it.
                                                if (sOutlet.equals("1")) {
                                                    viewHolder.toggle.setChecked(true);
                                                } else if (sOutlet.equals("0")) {
                                                    viewHolder.toggle.setChecked(false);
                                                }
                                            }
                                        }
                                    }

                                    // Applied after the loop so a refresh in progress disables the
                                    // toggle whatever the parameters said.
                                    if (PPDevicesFragment.isRefreshing) {
                                        viewHolder.toggle.setEnabled(false);
                                        viewHolder.toggle.setAlpha(0.5f);
                                    } else {
                                        viewHolder.toggle.setEnabled(true);
                                        viewHolder.toggle.setAlpha(1.0f);
                                    }

                                    final ViewHolder vWatcher = viewHolder;
                                    viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppLogger.logDebug(TAG,
                                                    "swithching m_isNetworking = " + PPDevicesFragment.isRefreshing);

                                            vWatcher.toggle.setEnabled(false);
                                            vWatcher.toggle.setAlpha(0.5f);

                                            PPApp.dataStore.setCommandPending(true);

                                            if (vWatcher.toggle.isChecked()) {
                                                vWatcher.status.setText(context.getString(R.string.status_switch_on));

                                                // Type 9001 sends "1" and "0" like type 10035, not
                                                // the "ON" and "OFF" strings of the other outlets.
                                                deviceManager.requestParameterUpdate(managerTag, "outletStatus", "1", item.sDeviceId);
                                            } else {
                                                vWatcher.status
                                                        .setText(context.getString(R.string.status_switch_off));

                                                deviceManager.requestParameterUpdate(managerTag, "outletStatus", "0", item.sDeviceId);
                                            }

                                            lastSwitchStamp = PPApp.dataStore.getParameterTimestamp("outletStatus");
                                            AppLogger.logDebug(TAG, "Previous time stamp = " + lastSwitchStamp);
                                        }
                                    });

                                } else {
                                    bindSwitchState(viewHolder, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 130) {
                                if (item.bConnected) {
                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("sig.status")) {
                                                String status = currDPIModel.getValue();
                                                // A null status skips the text, but the visibility
                                                // call after it still runs on that pass.
                                                if (status != null) {
                                                    viewHolder.sensorStatus.setVisibility(View.VISIBLE);
                                                    if (status.equals("1")) {
                                                        viewHolder.sensorStatus.setText(context
                                                                .getString(R.string.lint_alert_device_dryer_on));
                                                        for (PPDeviceParameterInfoModel curDPModel : item
                                                                .getDeviceParameters()) {
                                                            if (curDPModel.getName().equals("sig.curMaxLed")) {
                                                                int imaxLed = Integer.parseInt(curDPModel.getValue());
                                                                if (imaxLed < 4) {
                                                                    viewHolder.sensorStatus.setText(context
                                                                            .getString(R.string.lint_alert_device_status_ok));
                                                                } else if (imaxLed == 4) {
                                                                    viewHolder.sensorStatus.setText(context
                                                                            .getString(R.string.lint_alert_device_status_warning));
                                                                } else if (imaxLed == 5) {
                                                                    viewHolder.sensorStatus.setText(context
                                                                            .getString(R.string.lint_alert_device_status_blocked));
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        viewHolder.sensorStatus.setText(context
                                                                .getString(R.string.lint_alert_device_dryer_off));
                                                    }
                                                }
                                            }
                                            // Runs on every loop pass, so a connected device with
                                            // any parameters ends with the sensor line shown. An
                                            // empty list leaves visibility as the reset above set
                                            // it.
                                            bindStatusVisibility(viewHolder, true, false, true);
                                        }
                                    }
                                } else {
                                    // Unlike other disconnected rows, the status line is forced
                                    // visible after the sensor-style visibility call, so the
                                    // last-connected text shows next to the sensor line.
                                    bindStatusVisibility(viewHolder, false, false, true);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                    viewHolder.status.setVisibility(View.VISIBLE);
                                }
                            } else if (item.nDeviceCategory > 6999 && item.nDeviceCategory < 7999) {
                                if (item.bConnected) {
                                    thermostatMode = null;
                                    if (item.getDeviceParameters() != null) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("degC")) {
                                                if (!TextUtils.isEmpty(temperatureUnit)) {
                                                    if (temperatureUnit.equals("C")) {
                                                        bindSensorStatus(viewHolder, true);
                                                        // In Celsius the raw degC string is shown unchanged,
                                                        // without rounding.
                                                        viewHolder.sensorStatus.setText(currDPIModel.getValue()
                                                                + (char) 0x00B0 + "C");
                                                    } else {
                                                        bindSensorStatus(viewHolder, true);
                                                        Float fDegF = (float) (Float.valueOf(Float
                                                                .parseFloat(currDPIModel.getValue())) * 1.8 + 32.0);
                                                        // Fahrenheit uses × 1.8 + 32 with one decimal, for
                                                        // example 20 gives 68.0. The comma replacement used
                                                        // by other sensors is not applied here.
                                                        String strDegF = String.format("%.1f", fDegF);
                                                        viewHolder.sensorStatus.setText(strDegF + (char) 0x00B0 + "F");
                                                    }
                                                }

                                                bindStatusVisibility(viewHolder, true, false, true);
                                            }

                                            // systemMode "3" shows the cooling setpoint and "4"
                                            // the heating setpoint in the thermostat panel; any
                                            // other value hides the panel.
                                            if (currDPIModel.getName().equals("systemMode")) {
                                                if (currDPIModel.getValue().equals("3")) {
                                                    setThermostatVisible(viewHolder, true);

                                                    // The mode label is set before the setpoint search,
                                                    // so it shows even when no matching setpoint
                                                    // parameter exists.
                                                    viewHolder.targetMode
                                                            .setText(context.getString(R.string.target_cool));
                                                    for (PPDeviceParameterInfoModel curThermostatModel : item
                                                            .getDeviceParameters()) {
                                                        if (curThermostatModel.getName().equals("coolingSetpoint")) {
                                                            if (temperatureUnit != null) {
                                                                if (temperatureUnit.equals("C")) {
                                                                    bindSensorStatus(viewHolder, true);
                                                                    viewHolder.targetDegree
                                                                            .setText(curThermostatModel.getValue()
                                                                                    + (char) 0x00B0 + "C");
                                                                    // The bar ranges match the offsets in the listener
                                                                    // below: in Celsius, 0 to 23 plus 7 covers 7 to 30;
                                                                    // in Fahrenheit, 0 to 41 plus 45 covers 45 to 86.
                                                                    viewHolder.targetSeekBar.setMax(23);
                                                                    bindThermostatSeekBar(viewHolder, true, false,
                                                                            curThermostatModel.getValue());
                                                                } else {
                                                                    Float fDegF = (float) (Float.valueOf(Float
                                                                            .parseFloat(curThermostatModel.getValue())) * 1.8 + 32.0);
                                                                    String strDegF = String.format("%.1f", fDegF);
                                                                    viewHolder.targetDegree.setText(strDegF
                                                                            + (char) 0x00B0 + "F");
                                                                    viewHolder.targetSeekBar.setMax(41);
                                                                    // The Fahrenheit setpoint is passed as the formatted
                                                                    // string, so bindThermostatSeekBar places the bar in
                                                                    // Fahrenheit units against the 45 offset.
                                                                    bindThermostatSeekBar(viewHolder, true, true, strDegF);

                                                                }
                                                            }
                                                            // The name of the setpoint bound for this row is kept in
                                                            // thermostatMode and copied for this row's listener, which
                                                            // uses it as the parameter name when the bar is released.
                                                            thermostatMode = "coolingSetpoint";
                                                        }
                                                    }

                                                    // When the panel shows, the row itself takes the
                                                    // plain background and the panel under it takes the
                                                    // bottom background if this is the last row before a
                                                    // separator or the list end.
                                                    if ((position == getCount() - 1)
                                                            || ((position < getCount() - 1) && (getItemViewType(position + 1) == 1))) {
                                                        rlBackground.setBackgroundResource(R.drawable.list_bg);
                                                        viewHolder.thermostatLayout
                                                                .setBackgroundResource(R.drawable.list_bg_bottom);
                                                    } else {
                                                        rlBackground.setBackgroundResource(R.drawable.list_bg);
                                                        viewHolder.thermostatLayout.setBackgroundResource(R.drawable.list_bg);
                                                    }
                                                } else if (currDPIModel.getValue().equals("4")) {
                                                    setThermostatVisible(viewHolder, true);

                                                    viewHolder.targetMode.setText(context.getString(R.string.target_heat));
                                                    for (PPDeviceParameterInfoModel curThermostatModel : item
                                                            .getDeviceParameters()) {
                                                        if (curThermostatModel.getName().equals("heatingSetpoint")) {
                                                            if (temperatureUnit != null) {
                                                                if (temperatureUnit.equals("C")) {
                                                                    bindSensorStatus(viewHolder, true);
                                                                    viewHolder.targetDegree
                                                                            .setText(curThermostatModel.getValue()
                                                                                    + (char) 0x00B0 + "C");
                                                                    viewHolder.targetSeekBar.setMax(23);
                                                                    bindThermostatSeekBar(viewHolder, false, false,
                                                                            curThermostatModel.getValue());
                                                                } else {
                                                                    Float fDegF = (float) (Float.valueOf(Float
                                                                            .parseFloat(curThermostatModel.getValue())) * 1.8 + 32.0);
                                                                    String strDegF = String.format("%.1f", fDegF);
                                                                    viewHolder.targetDegree.setText(strDegF
                                                                            + (char) 0x00B0 + "F");
                                                                    viewHolder.targetSeekBar.setMax(41);
                                                                    bindThermostatSeekBar(viewHolder, false, true, strDegF);
                                                                }
                                                            }
                                                            thermostatMode = "heatingSetpoint";
                                                        }
                                                    }
                                                    if ((position == getCount() - 1)
                                                            || ((position < getCount() - 1) && (getItemViewType(position + 1) == 1))) {
                                                        rlBackground.setBackgroundResource(R.drawable.list_bg);
                                                        viewHolder.thermostatLayout
                                                                .setBackgroundResource(R.drawable.list_bg_bottom);
                                                    } else {
                                                        rlBackground.setBackgroundResource(R.drawable.list_bg);
                                                        viewHolder.thermostatLayout.setBackgroundResource(R.drawable.list_bg);
                                                    }

                                                } else {
                                                    // Hides the panel for modes other than 3 and 4, even
                                                    // if an earlier parameter in the list had shown it.
                                                    setThermostatVisible(viewHolder, false);
                                                }
                                            }
                                        }
                                    }
                                    // When neither mode 3 nor mode 4 with a matching setpoint was
                                    // found, this copy is null, and the panel holding the bar is
                                    // hidden.
                                    final String rowThermostatMode = thermostatMode;
                                    final ViewHolder vWatcher = viewHolder;
                                    viewHolder.targetSeekBar
                                            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                                                    // While dragging, the label shows progress plus the
                                                    // unit offset; progress 14 in Celsius shows 21.0,
                                                    // because Float.toString always prints a decimal.
                                                    if (temperatureUnit != null) {
                                                        if (temperatureUnit.equals("C")) {
                                                            Float fProgress = (float) (progress + 7);
                                                            vWatcher.targetDegree.setText(fProgress.toString()
                                                                    + (char) 0x00B0 + "C");

                                                        } else {
                                                            Float fProgress = (float) (progress + 45);
                                                            vWatcher.targetDegree.setText(fProgress.toString()
                                                                    + (char) 0x00B0 + "F");
                                                        }
                                                    }
                                                }

                                                public void onStartTrackingTouch(SeekBar seekBar) {
                                                }

                                                // On release the value is turned back into whole
                                                // degrees Celsius before sending. In Celsius,
                                                // progress 14 gives 21. In Fahrenheit, progress 20
                                                // gives 65, then (65 − 32) × 5 / 9 = 18.33,
                                                // formatted by "%.0f" as 18. With a null unit the
                                                // raw progress is sent as it is.
                                                public void onStopTrackingTouch(SeekBar seekBar) {
                                                    int progressValue = seekBar.getProgress();

                                                    if (temperatureUnit != null) {
                                                        if (temperatureUnit.equals("C")) {
                                                            progressValue += 7;
                                                        } else {
                                                            progressValue += 45;

                                                            String sDegF = Integer.toString(progressValue);
                                                            Float fDegF = Float.parseFloat(sDegF);

                                                            // Whole Fahrenheit steps map onto rounded Celsius
                                                            // values, so neighbouring positions can send the
                                                            // same number: 64 and 65 both give 18.
                                                            Float fDegC = (float) ((fDegF - 32) * 5.0 / 9.0);
                                                            String strDegC = String.format("%.0f", fDegC);
                                                            progressValue = Integer.parseInt(strDegC);
                                                        }
                                                    }

                                                    Float fParamValue = 0.0f;

                                                    fParamValue = (float) (progressValue);
                                                    AppLogger.logDebug(TAG, "Thermostat systemMode = "
                                                            + thermostatMode);
                                                    AppLogger.logDebug(TAG, "Thermostat progressValue = "
                                                            + progressValue);
                                                    AppLogger.logDebug(TAG, "Thermostat fParamValue = "
                                                            + fParamValue.intValue());

                                                    List<JSONObject> params = new ArrayList<JSONObject>();

                                                    try {
                                                        JSONObject jsonObjCmd = new JSONObject();
                                                        // The value goes under the key content, while the
                                                        // dimmer commands above use value.
                                                        jsonObjCmd.put("name", rowThermostatMode);
                                                        jsonObjCmd.put("content", Integer.toString(fParamValue
                                                                .intValue()));
                                                        params.add(jsonObjCmd);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // No pending flag is set and no progress dialog is
                                                    // shown for thermostat commands.
                                                    deviceManager.sendParamsCommand(managerTag, item.sDeviceId, params);

                                                }
                                            });
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 4200)
                            {
                                if (item.bConnected) {
                                    // Full opacity is set before the parameters are read.
                                    // Visibility is set only when nam.healthIdx is present;
                                    // otherwise the reset above stands.
                                    viewHolder.icon.setAlpha(1f);

                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("nam.healthIdx")) {
                                                String statusStr = currDPIModel.getValue();
                                                int status = 0;
                                                if (!StringUtils.isEmpty(statusStr))
                                                    status = Integer.parseInt(statusStr);

                                                String level = context.getString(R.string.netatmo_status_healthy);
                                                switch (status) {
                                                case 1:
                                                    level = context.getString(R.string.netatmo_status_fine);
                                                    break;
                                                case 2:
                                                    level = context.getString(R.string.netatmo_status_fair);
                                                    break;
                                                case 3:
                                                    level = context.getString(R.string.netatmo_status_poor);
                                                    break;
                                                case 4:
                                                    level = context.getString(R.string.netatmo_status_unhealthy);
                                                    break;
                                                default:
                                                    break;
                                                }

                                                viewHolder.sensorStatus.setText(level);
                                                bindStatusVisibility(viewHolder, true, false, true);
                                            }
                                        }
                                    }
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else if (item.nDeviceType == 25)
                            {
                                // Connected rows of type 25 show the generic connected string.
                                // Disconnected rows go through bindDeviceIcon, which replaces the
                                // icon looked up above with the type 25 camera-row icon, dims it
                                // and hides the toggle.
                                if (item.bConnected) {
                                    viewHolder.status.setText(context.getString(R.string.status_deivce_connected));
                                    bindStatusVisibility(viewHolder, true, false, false);
                                } else {
                                    bindDeviceIcon(viewHolder, false, item, 0);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            } else {
                                // Every remaining non-zero type starts from the status line and
                                // gets only the generic connected or disconnected text, with no
                                // toggle.
                                bindSensorStatus(viewHolder, false);

                                if (item.bConnected) {
                                    viewHolder.status.setText(context.getString(R.string.status_deivce_connected));
                                    bindStatusVisibility(viewHolder, true, false, false);
                                } else {
                                    bindStatusVisibility(viewHolder, false, false, false);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            }
                        } else // Camera and Robot
                        {
                            if (viewHolder.location != null) {
                                viewHolder.location.setText(context.getString(R.string.unnamed_device));
                                if (item.sDescription != null && !item.sDescription.equals("")) {
                                    viewHolder.location.setText(item.sDescription);
                                }

                            }

                            // The row whose id matches this user's own device id, looked up
                            // through the current user id, gets the local camera treatment and the
                            // use_video_camera text whether or not it is marked connected.
                            if (item.sDeviceId.equals(PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId()))) {
                                // When stateHolder reports state 4, the row shows a fixed icon and
                                // hides the toggle. Otherwise, and whenever stateHolder is null,
                                // bindCameraIcon replaces the icon that bindDeviceIcon has just
                                // set.
                                if (stateHolder != null) {
                                    int state = stateHolder.getState();

                                    if ((state == 4)) {
                                        viewHolder.icon.setVisibility(View.VISIBLE);
                                        viewHolder.toggle.setVisibility(View.GONE);
                                        viewHolder.icon.setText("\uea7c");
                                    } else {
                                        bindDeviceIcon(viewHolder, true, item, 0);
                                        bindCameraIcon(viewHolder);
                                    }
                                } else {
                                    bindDeviceIcon(viewHolder, true, item, 0);
                                    bindCameraIcon(viewHolder);
                                }

                                // Overwrites the status text on every bind; bindDeviceIcon has
                                // already made the status line visible on the non-state-4 path.
                                viewHolder.status.setText(context.getString(R.string.use_video_camera));
                            } else {
                                if (item.bConnected) {
                                    // ppc.robotConnected is parsed as an int and passed to
                                    // bindDeviceIcon to choose the robot icon. A missing, null or
                                    // non-numeric value gives 0, which keeps the icon for the
                                    // device type.
                                    int iRobotValue = 0;

                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            if (currDPIModel.getName().equals("ppc.robotConnected")) {
                                                String sRobotConnected = currDPIModel.getValue();

                                                if (sRobotConnected != null) {
                                                    try {
                                                        iRobotValue = Integer.parseInt(sRobotConnected);
                                                    } catch (Exception e) {
                                                        iRobotValue = 0;
                                                        AppLogger.logError(TAG, "Unable to parse ROBOT value.");
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Called once before the motion loop so the icon and toggle
                                    // are set even when no parameters exist.
                                    bindDeviceIcon(viewHolder, true, item, iRobotValue);

                                    AppLogger.logDebug(TAG, "sDeviceId = " + item.sDeviceId);
                                    if (item.getDeviceParameters() != null && !item.getDeviceParameters().isEmpty()) {
                                        boolean isMotionStatus = false;
                                        for (PPDeviceParameterInfoModel currDPIModel : item.getDeviceParameters()) {
                                            AppLogger.logDebug(TAG, "currDPIModel.getName() = "
                                                    + currDPIModel.getName());

                                            // motionStatus "1" or "2" checks the toggle and shows
                                            // recording on; "0" or "-1" unchecks it and shows
                                            // recording off. Other values leave the toggle and
                                            // text as they were on the recycled view.
                                            if (currDPIModel.getName().equals("motionStatus")) {

                                                isMotionStatus = true;

                                                String sValue = currDPIModel.getValue();
                                                AppLogger.logDebug(TAG, "device Id = " + item.sDeviceId + "value = "
                                                        + sValue);

                                                if (sValue != null) {
                                                    if (sValue.equals("1") || sValue.equals("2")) {
                                                        viewHolder.toggle.setChecked(true);
                                                        viewHolder.status
                                                                .setText(context.getString(R.string.status_motion_recording_on));
                                                    } else if (sValue.equals("0") || sValue.equals("-1")) {
                                                        viewHolder.toggle.setChecked(false);
                                                        viewHolder.status
                                                                .setText(context.getString(R.string.status_motion_recording_off));
                                                    }
                                                }

                                                // Called again for each motionStatus parameter with
                                                // the same arguments, so the icon does not change.
                                                bindDeviceIcon(viewHolder, true, item, iRobotValue);
                                            }
                                        }

                                        // A connected camera whose non-empty parameter list has no
                                        // motionStatus is shown as not recording. With a null or
                                        // empty list this fallback does not run.
                                        if (!isMotionStatus) {
                                            AppLogger.logError(TAG, "No motionStatus parameter found!");
                                            viewHolder.toggle.setChecked(false);
                                            viewHolder.status
                                                    .setText(context.getString(R.string.status_motion_recording_off));
                                        }
                                    }

                                    final ViewHolder vWatcher = viewHolder;
                                    // Sends motionStatus "1" or "0". The target id is read from
                                    // items by position when the click happens, so it follows the
                                    // list the adapter holds at that time, while the outlet
                                    // listeners use the item captured at bind time.
                                    viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            vWatcher.toggle.setEnabled(false);
                                            vWatcher.toggle.setAlpha(0.5f);

                                            if (vWatcher.toggle.isChecked()) {
                                                if (items.size() > 0) {
                                                    PPApp.dataStore.setCommandPending(true);

                                                    vWatcher.status
                                                            .setText(context
                                                                    .getString(R.string.status_switch_recording_on));

                                                    deviceManager.requestParameterUpdate(managerTag, "motionStatus", "1",
                                                            items.get(position).sDeviceId);

                                                    // Kept separately from the switch timestamp in
                                                    // lastMotionStamp.
                                                    lastMotionStamp = PPApp.dataStore.getParameterTimestamp("motionStatus");
                                                    AppLogger.logDebug(TAG, "Previous time stamp = " + lastMotionStamp);
                                                }
                                            } else {
                                                if (items.size() > 0) {
                                                    PPApp.dataStore.setCommandPending(true);

                                                    vWatcher.status
                                                            .setText(context
                                                                    .getString(R.string.status_switch_recording_off));

                                                    deviceManager.requestParameterUpdate(managerTag, "motionStatus", "0",
                                                            items.get(position).sDeviceId);

                                                    lastMotionStamp = PPApp.dataStore.getParameterTimestamp("motionStatus");
                                                    AppLogger.logDebug(TAG, "Previous time stamp = " + lastMotionStamp);
                                                }
                                            }

                                        }
                                    });

                                } else // not on line
                                {
                                    // Offline cameras get the dimmed type icon, no toggle and the
                                    // last-connected text.
                                    bindDeviceIcon(viewHolder, false, item, 0);
                                    bindDisconnectedStatus(viewHolder, position, context);
                                }
                            }
                        }
                    }

                    // Each bind sets a new listener on the delete button, capturing this row's
                    // position and item.
                    if (viewHolder.deleteButton != null) {
                        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String yes = context.getString(R.string.positive);
                                String no = context.getString(R.string.negative);
                                // Confirmation uses dialog id 40 with the shared
                                // onDeleteClickListener. selectedPosition is assigned after the
                                // dialog is requested, which still comes before the user's answer,
                                // because both run on the UI thread. The listener then reads it to
                                // pick the row to remove.
                                CommonDialogs.showCustomButtonDialog(context, 40, onDeleteClickListener, new String[] {
                                        yes, no });

                                selectedPosition = position;

                                if (item.nDeviceType >= 1000 && item.nDeviceType <= 1005) {
                                    AppLogger.logDebug("TED_delete",
                                            "Delete ted with gateway device type = " + item.nDeviceType);
                                }

                            }
                        });
                    }

                    // Rows are clickable only outside edit mode; in edit mode the row is made
                    // non-clickable instead.
                    if (!editMode) {
                        v.setClickable(true);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Navigation happens only when PPApp.isActivityOnTop reports false
                                // for PPDeviceWebViewActivity, the list is non-empty and the
                                // device type is not 0.
                                if (!PPApp.isActivityOnTop("PPDeviceWebViewActivity", false, -1) && items.size() > 0
                                        && item.nDeviceType != 0) {
                                    switch (item.nDeviceType) {
                                    case 21:
                                    case 24:
                                    case 23:
                                    case 7001: // IP Camera
                                    case 7002: // Amtk Camera
                                    {

                                        AppLogger.logDebug("devicelistclick", "device id = " + item.sDeviceId);
                                        AppLogger.logDebug("devicelistclick", "UUID = "
                                                + PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId()));

                                        // The own device opens PPLocalCameraActivity with STATE 1
                                        // and its description. Other cameras open only when
                                        // connected, with STATE 2 plus the device id, description,
                                        // type and robot type. Both paths first clear isRefreshing
                                        // and record the current device id, name and type in the
                                        // data store.
                                        if (item.sDeviceId.equals(PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId()))) {
                                            // Cleared before the screen starts, so the devices
                                            // fragment does not treat the list as mid-refresh
                                            // while the camera runs.
                                            PPDevicesFragment.isRefreshing = false;
                                            PPApp.dataStore.setCurrentDeviceId(item.sDeviceId);
                                            PPApp.dataStore.setLocalCameraName(item.sDescription);
                                            PPApp.dataStore.setCurrentDeviceType(item.nDeviceType);

                                            // Local camera
                                            Intent localCameraIntent = new Intent(context, PPLocalCameraActivity.class);
                                            Bundle m_DataBundle = new Bundle();
                                            m_DataBundle.putInt("STATE", 1);
                                            m_DataBundle.putString("desc", item.sDescription);
                                            localCameraIntent.putExtras(m_DataBundle);

                                            context.startActivity(localCameraIntent);

                                        } else {
                                            if (item.bConnected) {
                                                PPDevicesFragment.isRefreshing = false;

                                                PPApp.dataStore.setCurrentDeviceId(item.sDeviceId);
                                                PPApp.dataStore.setRemoteCameraName(item.sDescription);
                                                PPApp.dataStore.setCurrentDeviceType(item.nDeviceType);

                                                Intent localCameraIntent = null;

                                                // 7001 and 7002 each have a viewer class of their
                                                // own; 21, 23 and 24 use PPLocalViewerActivity.
                                                if (item.nDeviceType == 7001)
                                                    localCameraIntent = new Intent(context, PPIPCameraViewerActivity.class);
                                                else if (item.nDeviceType == 7002)
                                                    localCameraIntent = new Intent(context, PPAmtkIPCameraViewerActivity.class);
                                                else
                                                    localCameraIntent = new Intent(context, PPLocalViewerActivity.class);

                                                Bundle m_DataBundle = new Bundle();

                                                m_DataBundle.putInt("STATE", 2);
                                                m_DataBundle.putString("DEVICE_ID", item.sDeviceId);
                                                m_DataBundle.putString("desc", item.sDescription);
                                                m_DataBundle.putInt("type", item.nDeviceType);
                                                m_DataBundle.putInt("robotType", item.iRobotType);
                                                localCameraIntent.putExtras(m_DataBundle);
                                                context.startActivity(localCameraIntent);
                                            }
                                        }

                                        break;
                                    }
                                    default: {
                                        // Type 10031 opens the gateway screen whether connected or
                                        // not, and only the resource id passed differs between the
                                        // two states.
                                        if (item.nDeviceType == 10031) {
                                            if (item.bConnected) {
                                                openGatewayScreen(R.raw.new_sensor, item.sDeviceId);
                                            } else {
                                                openGatewayScreen(R.raw.new_gateway, item.sDeviceId);
                                            }
                                        } else if (item.nDeviceType == 25)
                                        {
                                            Intent intent = new Intent(context, PPDeviceOptionActivity.class);
                                            intent.putExtra("DEVICEID", item.sDeviceId);
                                            intent.putExtra("TITLE", item.sDescription);
                                            intent.putExtra("DEVICETYPE", Integer.toString(item.nDeviceType));

                                            if (item.nGoalId != 0) {
                                                intent.putExtra("GOALID", item.nGoalId);
                                            }
                                            context.startActivity(intent);
                                        } else {
                                            // The four sensor types have their own local screen (it reads lastMeasureDateMs).
                                            boolean isLocalSensor = item.nDeviceType == 10014 || item.nDeviceType == 10017 || item.nDeviceType == 10019 || item.nDeviceType == 10038;
                                            // Every other type opens one of the two device screens
                                            // with the same bundle, so both receive deviceType,
                                            // locationId, deviceId, goalId, lastMeasureDateMs and
                                            // deviceTitle.
                                            Intent intent = new Intent(context, isLocalSensor ? PPDeviceLocalViewActivity.class : PPDeviceWebViewActivity.class);
                                            Bundle urlBundleInfoLocal = new Bundle();

                                            // Type 15 loads its page from the bundled asset folder
                                            // when the SDK level is above 15 and the data store's
                                            // product UI flag is off. Every other case uses the
                                            // server URL from the data store.
                                            if (item.nDeviceType == 15 && sdkVersion > 15 && !PPApp.dataStore.isProductUiEnabled()) {
                                                urlBundleInfoLocal.putString("baseUrl", "file:///android_asset/html/products/");
                                            }
                                            else
                                                urlBundleInfoLocal.putString("baseUrl", PPApp.dataStore.getServerUrl());

                                            urlBundleInfoLocal.putString("deviceType", Integer.toString(item.nDeviceType));
                                            // locationId is sent as a string by concatenation,
                                            // while goalId and lastMeasureDateMs keep their
                                            // numeric types.
                                            urlBundleInfoLocal.putString("locationId", "" + item.nLocationId);
                                            urlBundleInfoLocal.putString("deviceId", item.sDeviceId);
                                            urlBundleInfoLocal.putInt("goalId", item.nGoalId);
                                            urlBundleInfoLocal.putLong("lastMeasureDateMs", item.lastMeasureDateMs);

                                            // A null description falls back to unnamed_device; an
                                            // empty description is passed through as it is.
                                            if (item.sDescription != null)
                                                urlBundleInfoLocal.putString("deviceTitle", item.sDescription);
                                            else
                                                urlBundleInfoLocal.putString("deviceTitle",
                                                        context.getString(R.string.unnamed_device));

                                            intent.putExtras(urlBundleInfoLocal);

                                            AppLogger.logDebug("pullToUpate", "onclick::::onRefreshComplete");
                                            context.startActivity(intent);
                                        }

                                        break;
                                    }
                                    }
                                }
                            }
                        });
                    }
                    else {
                        v.setClickable(false);
                    }

                    // Edit mode skips position 0. The toggle is hidden first and shown again only
                    // for connected outlet, dimmer or camera rows other than this device. The
                    // delete button shows only for disconnected rows that are not type 99999, not
                    // type 1100 and not this device.
                    if (editMode && position > 0) {
                        AppLogger.logError(TAG, "CURRENT EDIT COUNT IS: " + editCount++
                                + " Current POSITION IS: " + position);

                        // Hidden here whatever the type branch decided; only the rules below can
                        // show it again.
                        viewHolder.toggle.setVisibility(View.GONE);

                        if (item.nDeviceType == 99999
                                || item.nDeviceType == 1100
                                || item.sDeviceId.equals(PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId()))) {
                            // These rows can never be deleted in edit mode, so their button is
                            // hidden but keeps its space, since INVISIBLE still takes up room in
                            // the layout.
                            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                        } else {
                            if (item.bConnected) {
                                // Connected devices cannot be deleted from the list; only
                                // disconnected ones offer the button.
                                viewHolder.deleteButton.setVisibility(View.INVISIBLE);

                                if (item.nDeviceType == 2012 || item.nDeviceType == 2013 || item.nDeviceType == 15
                                        || item.nDeviceType == 10035 || item.nDeviceType == 10036) {
                                    if (!item.sDeviceId.equals(PPApp.dataStore
                                            .getDeviceId(PPApp.dataStore.getUserId()))) {
                                        viewHolder.toggle.setVisibility(View.VISIBLE);
                                    }
                                } else if (item.nDeviceType == 21 || item.nDeviceType == 24
                                        || item.nDeviceType == 23) {
                                    // Camera toggles also require isCameraAccessEnabled to return
                                    // true for the device's parameters; otherwise the toggle stays
                                    // gone.
                                    if (!deviceManager.isCameraAccessEnabled(item.getDeviceParameters()))
                                        viewHolder.toggle.setVisibility(View.GONE);
                                    else {
                                        if (!item.sDeviceId.equals(PPApp.dataStore.getDeviceId(PPApp.dataStore
                                                .getUserId()))) {
                                            viewHolder.toggle.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } else {
                                // Only disconnected, deletable rows reach this line in edit mode.
                                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    else {
                        // Reached outside edit mode, or in edit mode at position 0. The inner
                        // check means position 0 in edit mode keeps whatever toggle and delete
                        // visibility its type branch left.
                        if (!editMode) {
                            // All three branches here hide the delete button, so outside edit mode
                            // it is never shown.
                            if (item.nDeviceType == 99999 || item.nDeviceType == 1100)
                            {
                                if (item.sDeviceId.equals(PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId()))) {
                                    if (viewHolder.deleteButton != null) {
                                        viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    if (viewHolder.deleteButton != null) {
                                        viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } else {
                                if (viewHolder.deleteButton != null) {
                                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                                }
                            }

                            // Outside edit mode, connected outlet, dimmer and camera rows repeat
                            // the toggle rule from edit mode, and every disconnected row hides its
                            // toggle, overriding the branches above. Connected rows of other types
                            // keep the visibility their branch chose.
                            if (item.bConnected) {
                                if (item.nDeviceType == 2012 || item.nDeviceType == 2013 || item.nDeviceType == 15
                                        || item.nDeviceType == 10035 || item.nDeviceType == 10036) {
                                    if (!item.sDeviceId.equals(PPApp.dataStore
                                            .getDeviceId(PPApp.dataStore.getUserId()))) {
                                        viewHolder.toggle.setVisibility(View.VISIBLE);
                                    }
                                } else if (item.nDeviceType == 21 || item.nDeviceType == 24
                                        || item.nDeviceType == 23) {
                                    if (!deviceManager.isCameraAccessEnabled(item.getDeviceParameters()))
                                        viewHolder.toggle.setVisibility(View.GONE);
                                    else {
                                        if (!item.sDeviceId.equals(PPApp.dataStore.getDeviceId(PPApp.dataStore
                                                .getUserId()))) {
                                            viewHolder.toggle.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } else {
                                viewHolder.toggle.setVisibility(View.GONE);
                            }
                        }
                    }
                }

            } else if (type == 1) {
                // Separator rows also carry a model. Their delete button shows only for
                // disconnected entries in edit mode. A title equal to the this_camera string keeps
                // the plain title; types 10031, 32, 31 and 1020 show a gateway header with
                // description and connection state; anything else shows sListTitle alone.
                if (items.size() > 0) {

                    if (item.bConnected) {
                        viewHolder.deleteDeviceButton.setVisibility(View.INVISIBLE);
                    } else {
                        if (editMode) {
                            viewHolder.deleteDeviceButton.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.deleteDeviceButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (item.sListTitle != null) {
                        AppLogger.logDebug(TAG, "TYPE_SEPARATOR = " + item.sListTitle);

                        // The comparison is with the localized this_camera string, so it matches
                        // only titles built from the same resource.
                        if (item.sListTitle.equals(context.getString(R.string.this_camera))) {
                            viewHolder.separatorTitle.setText(context.getString(R.string.this_camera));
                        } else if (item.nDeviceType == 10031 || item.nDeviceType == 32 || item.nDeviceType == 31) {
                            viewHolder.gatewayLayout.setVisibility(View.VISIBLE);
                            viewHolder.separatorTitle.setVisibility(View.GONE);
                            viewHolder.gatewayDesc.setText(item.sDescription);

                            // Sets the gateway icon and, for a disconnected gateway, shows the
                            // last-connected line and dims the icon.
                            bindGatewayConnection(viewHolder, position, context);

                            // The header takes the fully rounded background when another separator
                            // or the list end follows, and the top-only background otherwise. The
                            // first condition short-circuits on the last row, so position + 1 is
                            // always in range.
                            if (position == getCount() - 1 || getItemViewType(position + 1) == 1) {
                                viewHolder.gatewayLayout.setBackgroundResource(R.drawable.bg_round_dark_rect_top);
                            } else {
                                viewHolder.gatewayLayout.setBackgroundResource(R.drawable.list_bg_top_separator);
                            }
                        } else if (item.nDeviceType == 1020) {
                            viewHolder.gatewayLayout.setVisibility(View.VISIBLE);
                            viewHolder.separatorTitle.setVisibility(View.GONE);
                            viewHolder.gatewayDesc.setText(item.sDescription);

                            bindGatewayConnection(viewHolder, position, context);

                            if (position == getCount() - 1 || getItemViewType(position + 1) == 1) {
                                viewHolder.gatewayLayout.setBackgroundResource(R.drawable.bg_round_dark_rect_top);
                            } else {
                                viewHolder.gatewayLayout.setBackgroundResource(R.drawable.list_bg_top_separator);
                            }
                        } else {
                            // Plain section titles hide both gateway areas, so a recycled gateway
                            // header does not show through.
                            viewHolder.gatewayLayout.setVisibility(View.GONE);
                            viewHolder.gatewayTimeLayout.setVisibility(View.GONE);
                            viewHolder.separatorTitle.setVisibility(View.VISIBLE);
                            viewHolder.separatorTitle.setText(item.sListTitle);
                        }
                    }

                    // Both gateway areas open PPPresenceGatewayInformationActivity with the device
                    // id, title and connection flag; only the header also passes the device type.
                    // The listeners are set even when those areas are hidden.
                    viewHolder.gatewayLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.logDebug(TAG, "Entering gateway details");
                            Intent it = new Intent(context, PPPresenceGatewayInformationActivity.class);
                            it.putExtra("deviceId", item.sDeviceId);
                            it.putExtra("deviceType", Integer.toString(item.nDeviceType));
                            it.putExtra("title", item.sDescription);
                            it.putExtra("connection", item.bConnected);
                            context.startActivity(it);
                        }
                    });

                    viewHolder.gatewayTimeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.logDebug(TAG, "Entering gateway details");
                            Intent it = new Intent(context, PPPresenceGatewayInformationActivity.class);
                            it.putExtra("deviceId", item.sDeviceId);
                            it.putExtra("title", item.sDescription);
                            it.putExtra("connection", item.bConnected);
                            context.startActivity(it);
                        }
                    });

                    if (viewHolder.deleteDeviceButton != null) {
                        viewHolder.deleteDeviceButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Separator deletion uses dialog id 42 with the description as its
                                // message and the same listener as device rows.
                                CommonDialogs
                                        .showMessageDialog(context, 42, item.sDescription, onDeleteClickListener,
                                                new String[] { context.getString(R.string.positive),
                                                        context.getString(R.string.negative) });
                                // Set after the dialog is requested; the user's answer is handled
                                // later on the UI thread and reads this value.
                                selectedPosition = position;
                                AppLogger.logDebug(TAG, "Delete ted with smart plug gateway device type = "
                                        + item.nDeviceType);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any runtime exception while binding, including parse errors from parameter values,
            // is printed and reported. The partly bound view is still returned, so the list keeps
            // drawing the other rows.
            e.printStackTrace();
            if (errorListener != null)
                errorListener.onError();
        }

        return v;
    }

    /**
     * Sets the fixed gateway icon on the separator's iconAlt. A connected gateway hides the time
     * line at full opacity; a disconnected one shows the text from getLastConnectedText and is
     * dimmed to half opacity.
     */
    private void bindGatewayConnection(ViewHolder holder, int position, Context context) {
        holder.iconAlt.setText("\uea2d");

        // Reads the model by position from items, so position must be the same index the row was
        // bound with.
        if (items.get(position).bConnected) {
            holder.gatewayTimeLayout.setVisibility(View.GONE);
            holder.iconAlt.setAlpha(1.0f);
        } else {
            holder.gatewayTimeLayout.setVisibility(View.VISIBLE);
            String sLastConnected = getLastConnectedText(position, context);
            holder.lastConnected.setText(sLastConnected);
            holder.iconAlt.setAlpha(0.5f);
        }
    }

    /**
     * Chooses the camera-row icon: a default that device types 23, 24 and 25 override, then
     * robotType 1, 2, 4 or 5 override again, while 3 or any value outside 1 to 5 keeps the type
     * icon. Type 24 with robotType 2 ends with the robotType 2 icon. It also shows the status
     * line, hides the sensor line, and shows the toggle only when connected, with the icon at full
     * or half opacity.
     */
    private void bindDeviceIcon(ViewHolder holder, boolean isConnected, PPDeviceInfoModel deviceInfoModel,
            int robotType) {
        String imageID = "\uea16";

        switch (deviceInfoModel.nDeviceType) {
        case 23: {
            imageID = "\uea11";
            break;
        }
        case 24: {
            imageID = "\uea13";
            break;
        }
        case 25: {
            imageID = "\uea90";
            break;
        }
        default: {
            break;
        }
        }

        // The range test keeps 0 and negative values from the failed parse path away from the
        // robot icons.
        if (robotType > 0 && robotType < 6) {
            switch (robotType) {
            case 1:
            case 4:
                imageID = "\uea12";
                break;
            case 2:
                imageID = "\uea14";
                break;
            case 5:
                imageID = "\uea7c";
                break;
            default:
                break;
            }
        }

        holder.icon.setText(imageID);

        // When disconnected, the icon's visibility is left as it was and only its opacity drops.
        if (isConnected) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.toggle.setVisibility(View.VISIBLE);
            holder.icon.setAlpha(1f);
        } else {
            holder.icon.setAlpha(0.5f);
            holder.toggle.setVisibility(View.GONE);
        }

        holder.sensorStatus.setVisibility(View.GONE);
        holder.status.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the manager's camera icon, with a fixed fallback when it returns null, shows it at full
     * opacity and hides the toggle and sensor line. The status line is left for the caller to
     * fill.
     */
    private void bindCameraIcon(ViewHolder holder) {
        String icon = deviceManager.getIconUnicode("camera");

        if (icon == null) {
            icon = "\uea16";
        }

        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setText(icon);
        holder.icon.setAlpha(1.0f);
        holder.toggle.setVisibility(View.GONE);

        holder.sensorStatus.setVisibility(View.GONE);
    }

    /**
     * The visibility switch used by most branches: isSensor chooses between the status and sensor
     * lines, isListenSwitch shows or hides the toggle, and isDeviceConnected sets icon opacity to
     * 1 or 0.5. Callers that need a different layout adjust single views right after calling it.
     */
    private void bindStatusVisibility(ViewHolder holder, boolean isDeviceConnected, boolean isListenSwitch,
            boolean isSensor) {
        if (!isSensor) {
            holder.status.setVisibility(View.VISIBLE);
            holder.sensorStatus.setVisibility(View.GONE);
        } else {
            holder.status.setVisibility(View.GONE);
            holder.sensorStatus.setVisibility(View.VISIBLE);
        }

        // The icon is shown for every row that goes through this helper, even when disconnected.
        if (holder.icon != null)
            holder.icon.setVisibility(View.VISIBLE);

        if (isListenSwitch) {
            holder.toggle.setVisibility(View.VISIBLE);
        } else {
            holder.toggle.setVisibility(View.GONE);
        }

        if (isDeviceConnected) {
            holder.icon.setAlpha(1.0f);
        } else {
            holder.icon.setAlpha(0.5f);
        }
    }

    /**
     * Starts PPGateWayScreenActivity with the device id as the DeviceID extra, then posts message
     * what = 1 to the PresenceActivity handler obtained in the constructor.
     */
    public void openGatewayScreen(int imageId, String deviceId) {
        Intent intent = new Intent(context, PPGateWayScreenActivity.class);
        intent.putExtra("DeviceID", deviceId);
        context.startActivity(intent);

        // obtainMessage ties the message to the handler, so sendToTarget delivers it to that
        // activity's message loop after the start request.
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    /**
     * Ends with the icon visible. Connected dimmers hide the status line and show the toggle and a
     * seek bar with a maximum of 100; disconnected ones show the status line, hide the toggle and
     * seek bar and dim the icon.
     */
    private void bindDimmerState(ViewHolder holder, boolean isConnected) {
        holder.icon.setVisibility(View.GONE);
        holder.sensorStatus.setVisibility(View.GONE);

        if (holder.icon != null)
            holder.icon.setVisibility(View.VISIBLE);

        if (isConnected) {
            holder.status.setVisibility(View.GONE);
            holder.toggle.setVisibility(View.VISIBLE);
            holder.icon.setAlpha(1f);
            holder.deviceSeekBar.setVisibility(View.VISIBLE);
            // The maximum matches the 0–100 currentLevel values read in getView.
            holder.deviceSeekBar.setMax(100);
        } else {
            holder.status.setVisibility(View.VISIBLE);
            holder.toggle.setVisibility(View.GONE);
            holder.icon.setAlpha(0.5f);
            holder.deviceSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Always shows the status line and hides the sensor line. The toggle and full icon opacity are
     * given only to connected switches.
     */
    private void bindSwitchState(ViewHolder holder, boolean isConnected) {
        holder.status.setVisibility(View.VISIBLE);
        holder.sensorStatus.setVisibility(View.GONE);

        if (isConnected) {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.icon.setAlpha(1f);
        } else {
            holder.toggle.setVisibility(View.GONE);
            holder.icon.setAlpha(0.5f);
        }
    }

    /**
     * Turns a setpoint string into a bar position by subtracting the range floor, 7 for Celsius or
     * 45 for Fahrenheit. The mode argument changes only which log line is written. Values below
     * the floor give 0, and fractions are truncated: Celsius "21.5" gives 14 and Fahrenheit "70.7"
     * gives 25. A non-numeric value throws from parseFloat.
     */
    private void bindThermostatSeekBar(ViewHolder viewHolder, boolean isCoolMode, boolean isFahrenheit, String value) {
        Float fMin;

        if (isCoolMode) {
            if (isFahrenheit) {
                fMin = 45.0f;
                AppLogger.logDebug(TAG, "thermostatSeekBar CoolMode Fahrenheit value = " + value);
            } else {
                fMin = 7.0f;
                AppLogger.logDebug(TAG, "thermostatSeekBar CoolMode Celsius value = " + value);
            }
        } // heat
        else {
            if (isFahrenheit) {
                fMin = 45.0f;
                AppLogger.logDebug(TAG, "thermostatSeekBar Heat Mode Fahrenheit value = " + value);
            } else {
                fMin = 7.0f;
                AppLogger.logDebug(TAG, "thermostatSeekBar Heat Mode Celsius value = " + value);

            }
        }

        // Clamps low values to 0. High values go to SeekBar.setProgress, which limits progress to
        // the maximum set by the caller.
        if (Float.parseFloat(value) < fMin) {
            viewHolder.targetSeekBar.setProgress(0);
            AppLogger.logDebug(TAG, "thermostatSeekBar position = " + 0);
        } else {
            Float fAdjustedValue = Float.parseFloat(value) - fMin;

            viewHolder.targetSeekBar.setProgress(fAdjustedValue.intValue());
            AppLogger.logDebug(TAG, "thermostatSeekBar position = " + fAdjustedValue.intValue());

        }

    }

    private void setThermostatVisible(ViewHolder viewHolder, boolean isVisible) {
        if (isVisible) {
            viewHolder.thermostatLayout.setVisibility(View.VISIBLE);
        } else
            viewHolder.thermostatLayout.setVisibility(View.GONE);

    }

    /**
     * Prefers lastConnectedDateMs and falls back to lastMeasureDateMs when it is 0; when both are
     * 0 it shows the plain disconnected string. A non-zero time is formatted by
     * VirtuosoUtils.formatDate after the status_last_connected string. The sensor line is hidden,
     * and the status line's visibility is left to the caller.
     */
    private void bindDisconnectedStatus(ViewHolder viewHolder, int nPosition, Context context) {
        long lastConnected = items.get(nPosition).lastConnectedDateMs;

        if (lastConnected == 0) {
            long lastMeasured = items.get(nPosition).lastMeasureDateMs;

            if (lastMeasured == 0) {
                viewHolder.status.setText(this.context.getString(R.string.disconnected));
            } else {
                Date date = new Date(lastMeasured);
                viewHolder.status.setText(this.context.getString(R.string.status_last_connected) + " "
                        + VirtuosoUtils.formatDate(date, context));
            }

        } else {
            Date date = new Date(lastConnected);
            viewHolder.status.setText(this.context.getString(R.string.status_last_connected) + " "
                    + VirtuosoUtils.formatDate(date, context));
        }

        viewHolder.sensorStatus.setVisibility(View.GONE);
    }

    /**
     * Follows the same order as bindDisconnectedStatus but returns the text, for the separator's
     * lastConnected view, instead of setting it on a device row.
     */
    private String getLastConnectedText(int position, Context context) {
        String string = "";

        long lastConnected = items.get(position).lastConnectedDateMs;

        if (lastConnected == 0) {
            long lastMeasured = items.get(position).lastMeasureDateMs;

            if (lastMeasured == 0) {
                string = this.context.getString(R.string.disconnected);
            } else {
                Date date = new Date(lastMeasured);
                string = this.context.getString(R.string.status_last_connected) + " "
                        + VirtuosoUtils.formatDate(date, context);
            }

        } else {
            Date date = new Date(lastConnected);
            string = this.context.getString(R.string.status_last_connected) + " " + VirtuosoUtils.formatDate(date, context);
        }

        return string;
    }

    /**
     * Shows exactly one of the two lines. The sensor branches call it with true inside their
     * loops, so a matching parameter switches the row to the sensor line.
     */
    private void bindSensorStatus(ViewHolder viewHolder, boolean isSensorConnected) {
        if (isSensorConnected) {
            viewHolder.status.setVisibility(View.GONE);
            viewHolder.sensorStatus.setVisibility(View.VISIBLE);
        } else {
            viewHolder.status.setVisibility(View.VISIBLE);
            viewHolder.sensorStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the adapter's own items list, so the list given to setItems decides how many rows the
     * ListView asks for.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    public PPDeviceInfoModel getDevice(int index) {
        return items.get(index);
    }

    /**
     * Uses the position as the id, so ids change when rows are inserted or removed.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Holds the child views of one inflated row. Device rows fill location, status, sensorStatus,
     * icon, arrow, deleteButton, toggle, both seek bars and the thermostat views. Separator rows
     * fill separatorTitle, lastConnected, gatewayDesc, both gateway layouts, deleteDeviceButton
     * and iconAlt. Fields belonging to the other layout stay null.
     */
    public class ViewHolder {
        public TextView location = null;
        public TextView separatorTitle = null;
        public RelativeLayout gatewayLayout = null;
        public RelativeLayout gatewayTimeLayout = null;
        public RelativeLayout thermostatLayout = null;
        public TextView gatewayDesc = null;
        public TextView status = null;
        public TextView sensorStatus = null;
        public TextView lastConnected = null;
        public int position = 0;
        public TextView icon = null;
        public TextView iconAlt = null;
        public ImageView arrow = null;
        public ToggleButton toggle = null;
        public Button deleteButton = null;
        public Button deleteDeviceButton = null;
        public TextView targetDegree;
        public TextView targetMode;
        public SeekBar targetSeekBar;
        public SeekBar deviceSeekBar;
    }

    /**
     * Separator rows report as disabled, so the ListView does not treat them as selectable or
     * clickable items.
     */
    @Override
    public boolean isEnabled(int position) {
        PPDeviceInfoModel model = items.get(position);

        if (model.bSeparator) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, so the ListView keeps
        // one recycle pool per layout.
        return 2;
    }

    /**
     * Maps bSeparator to type 1 and everything else to 0. These values must stay below
     * getViewTypeCount and match the layout switch in getView.
     */
    @Override
    public int getItemViewType(int position) {
        PPDeviceInfoModel model = items.get(position);

        if (model.bSeparator) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Delegates to ArrayAdapter.clear, which empties the list the superclass holds.
     */
    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Optional; getView checks for null before reporting an error.
     */
    private ErrorListener errorListener = null;
    /**
     * Queried for its state only while binding the row of this device; when null, the camera icon
     * path is used.
     */
    private KubiController stateHolder = null;
    /**
     * Shared singleton used for icons, billing info and camera access checks, and for every
     * command the listeners send.
     */
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private final SettingsManager settingsManager = SettingsManager.getInstance();
    private Context context = null;
    /**
     * The list all overridden adapter methods read. The delete listener removes entries from it in
     * place.
     */
    private List<PPDeviceInfoModel> items = null;
    private String currencySymbol = null;
    private String temperatureUnit = null;
    /**
     * Written while a thermostat row is bound. Each listener keeps its own copy, so the field
     * holds only the value from the most recent thermostat row.
     */
    private String thermostatMode = null;
    private boolean editMode = false;
    private Handler handler = null;
    /**
     * Tag passed with every PPDeviceManager request this adapter makes.
     */
    private String managerTag = null;
    /**
     * Index of the row whose delete button was pressed last; the confirm listener reads it when
     * the user accepts.
     */
    private int selectedPosition = 0;
    private int sdkVersion = 0;
    public ImageLoader dialog;
    /**
     * Starts at 1 and only increases inside a log call made while binding rows in edit mode.
     */
    private int editCount;

    /**
     * Parameter timestamps read from the data store right after a switch or motion command is
     * sent.
     */
    private String lastSwitchStamp = null;
    private String lastMotionStamp = null;

    /**
     * Implemented by the host to react when binding a row throws.
     */
    public interface ErrorListener {
        public void onError();
    }

    private static final String TAG = DeviceListAdapter.class.getSimpleName();

    /**
     * On the positive button it shows a progress dialog, removes the model at selectedPosition
     * from items, redraws the list and asks PPDeviceManager to remove the device. Any other button
     * returns without action and without dismissing.
     */
    DialogInterface.OnClickListener onDeleteClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // With an empty list there is nothing to remove, and the dialog is still dismissed
                // below.
                if (items.size() > 0) {
                    // delete device
                    int destIndex = selectedPosition;
                    CommonDialogs.showProgressDialog(context, false);
                    // The row is removed from the local list before the request goes out, so the
                    // list shrinks at once whatever the request's outcome.
                    PPDeviceInfoModel deleteModel = items.get(destIndex);

                    items.remove(deleteModel);
                    // Redraws right away so row positions match the shortened list before any
                    // further click uses them.
                    DeviceListAdapter.this.notifyDataSetChanged();
                    deviceManager.requestDeviceRemove(managerTag, deleteModel.sDeviceId);

                    if (deleteModel.nDeviceType >= 1000 && deleteModel.nDeviceType <= 1005) {
                        AppLogger.logDebug("TED_delete", "BUTTON_POSITIVE Delete ted with gateway device type = "
                                + deleteModel.nDeviceType);
                    }

                    AppLogger.logDebug("PPDeviceListAdapter", "m_nItem= " + selectedPosition);

                }
                // dialog here is the DialogInterface parameter, which shadows the ImageLoader
                // field of the same name.
                dialog.dismiss();
                break;
            default:
                break;
            }
            return;
        }
    };
}
