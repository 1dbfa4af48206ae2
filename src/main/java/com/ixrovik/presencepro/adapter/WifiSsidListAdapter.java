/*
 * Shows scanned Wi-Fi SSIDs during camera setup and tracks a single checked row in
 * checkedPosition. Until the user makes a choice, the row whose SSID equals the connected one is
 * checked and reported through the TextCallback each time it is bound. Tapping a row reports the
 * SSID, or an empty string when the row was already checked, then clicks its check box. The check
 * box listener updates checkedPosition, sets selectionMade and redraws. The last entry has no
 * visible check box; tapping it starts PPAddIPCameraStep3Activity with the OTHER flag and the
 * device type.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.interfaces.TextCallback;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep3Activity;

import java.util.List;

/**
 *
 * Adapter displays a wifi ssid list from which the user chooses one to connect.
 */
public class WifiSsidListAdapter extends BaseAdapter {

    private static final String logTag = WifiSsidListAdapter.class.getSimpleName();
    private LayoutInflater inflater = null;
    private Context context = null;
    private String deviceType = null;
    private TextCallback ipCameraCallback;
    private String connectedSsid = null;
    private List<String> scanResults = null;
    /**
     * -1 means no row is checked; any other value is an index into scanResults.
     */
    private int checkedPosition = -1;
    /**
     * Once the user has clicked a check box, the connected SSID is no longer checked
     * automatically.
     */
    private boolean selectionMade = false;

    public WifiSsidListAdapter(Context context, String devicetype, String connectedSSID, List<String> scanResult, TextCallback ipIPcameraInfo) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.deviceType = devicetype;
        this.scanResults = scanResult;
        this.connectedSsid = connectedSSID;
        this.ipCameraCallback = ipIPcameraInfo;
    }

    @Override
    public int getCount() {
        return scanResults.size();
    }

    @Override
    public Object getItem(int position) {
        return scanResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup  viewGroup) {

        View vw = v;
        WifiRowHolder viewholder;

        if(vw == null) {
            viewholder = new WifiRowHolder();
            // With a null root, the layout's own root layout parameters are ignored.
            vw = inflater.inflate(R.layout.layout_wifi_list_row, null);
            viewholder.ssidText = (TextView) vw.findViewById(R.id.tv_ssid);
            viewholder.checkBox = (CheckBox) vw.findViewById(R.id.cb_check_ssid);
            viewholder.rowLayout = (RelativeLayout) vw.findViewById(R.id.rl_connected_ssid);

            vw.setTag(viewholder);
        }else {
            viewholder = (WifiRowHolder) vw.getTag();
        }

        viewholder.ssidText.setText(scanResults.get(position));
        viewholder.checkBox.setTag(position);

        // connectedSsid must be non-null because equals is called on it. The callback fires on
        // every bind of the matching row, so scrolling can report the same SSID more than once.
        if ((connectedSsid.equals(scanResults.get(position))) && !selectionMade){
            checkedPosition = position;
            ipCameraCallback.onText(connectedSsid);
        }else {
            viewholder.checkBox.setChecked(false);
        }

        AppLogger.logDebug(logTag, "SSID = " + scanResults.get(position) + " Position = " + position);

        // This decides the final checked state, overriding the reset in the branch above.
        if (position == checkedPosition) {
            viewholder.checkBox.setChecked(true);
        } else {
            viewholder.checkBox.setChecked(false);
        }

        // Example: with a single entry, position 0 is also the last, so it gets the top background
        // and a visible check box, yet tapping it opens the other camera setup.
        if (position == 0) {
            viewholder.rowLayout.setBackgroundResource(R.drawable.list_bg_top);
            viewholder.checkBox.setVisibility(View.VISIBLE);
        } else if (position == (scanResults.size() - 1)) {
            viewholder.rowLayout.setBackgroundResource(R.drawable.list_bg_bottom);
            viewholder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            viewholder.rowLayout.setBackgroundResource(R.drawable.list_bg);
            viewholder.checkBox.setVisibility(View.VISIBLE);
        }

        // A new listener is built on every bind so it captures this row's current position and
        // check box.
        viewholder.checkBox.setOnClickListener(createCheckListener(viewholder.checkBox, position));

        final WifiRowHolder rowHolder = viewholder;
        viewholder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The last row never changes the selection; it leads to the other setup screen.
                if (position == (scanResults.size() - 1)){
                    openOtherCameraSetup();
                }else {
                    String sSelectedSSID = scanResults.get(position);
                    // Clicking the checked row clears the selection, so no network is reported then.
                    ipCameraCallback.onText(rowHolder.checkBox.isChecked() ? "" : sSelectedSSID);
                    // performClick toggles the check box and then runs the listener from
                    // createCheckListener, which updates the shared selection.
                    rowHolder.checkBox.performClick();
                }

            }
        });

        return vw;
    }

    private View.OnClickListener createCheckListener(final CheckBox checkBox, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check box has already toggled here, so this reads the state after the click.
                if (checkBox.isChecked()) {
                    checkedPosition = position;
                } else {
                    checkedPosition = -1;
                }
                selectionMade = true;
                // Redrawing all rows unchecks the previously checked one, since only
                // checkedPosition decides which box is shown checked.
                notifyDataSetChanged();
            }
        };
    }

    public class WifiRowHolder{

        public TextView ssidText = null;
        public CheckBox checkBox = null;
        public RelativeLayout rowLayout = null;

        public WifiRowHolder() {
        }
    }

    /**
     * The receiving activity gets the OTHER flag and the device type given to this adapter.
     */
    private void openOtherCameraSetup(){

        Intent itOther = new Intent(context, PPAddIPCameraStep3Activity.class);
        itOther.putExtra("OTHER", true);
        itOther.putExtra("DEVICETYPE", deviceType);

        context.startActivity(itOther);
    }
}
