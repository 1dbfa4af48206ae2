/*
 * Lists rule devices to pick from in a rule. Each rule_item_row shows the device's icon glyph,
 * drawn in the app's icon typeface, beside the device's name, and the row's plus mark is hidden.
 * The list is held by reference, and getDevice gives the screen the typed model at a tapped
 * position.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.models.rules.PPRuleDevicePhrasesModel;

import java.util.List;

/**
 * The device picker of the rule screen: each device's icon and name.
 */
public class DevicePhrasesAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<PPRuleDevicePhrasesModel> devices = null;

    public DevicePhrasesAdapter(Context context, List<PPRuleDevicePhrasesModel> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    public PPRuleDevicePhrasesModel getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is: every field is set again below, so nothing from an
        // earlier device stays.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rule_item_row, parent, false);
        }
        PPRuleDevicePhrasesModel device = devices.get(position);
        TextView iconView = (TextView) convertView.findViewById(R.id.tv_rule_item_icon);
        // The icon is text, so it only shows as a picture once the icon typeface is set.
        iconView.setTypeface(PPApp.iconTypeface);
        iconView.setText(device.getDeviceIcon());
        ((TextView) convertView.findViewById(R.id.tv_rule_item_text)).setText(device.getDeviceName());
        convertView.findViewById(R.id.tv_rule_item_plus).setVisibility(View.GONE);
        return convertView;
    }
}
