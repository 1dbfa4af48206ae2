/*
 * Feeds a list view with device access rows taken from the AppAccessManager singleton, each
 * showing an icon glyph, a description, a reason and an on/off toggle. Row views are recycled
 * through a DeviceRowHolder kept in the view tag, so views are looked up only when a row is first
 * inflated. Tapping a row flips its toggle first. When the manager finds the access model for the
 * row's device id and a listener is set, the row's position, the new toggle state and that model
 * go to the listener. reloadAccesses fetches the list again and redraws.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.appaccess.AppAccessManager;
import com.ixrovik.presencepro.views.monitor.access.MonitorAccessItem;
import com.ixrovik.virtuoso.models.appinfo.PPAppAccessesModel;

import java.util.List;

/**
 * Adapter displays device access permissions with on/off toggles.
 *
 */
public class DevicePermissionAdapter extends BaseAdapter
{
    private final static String logTag = DevicePermissionAdapter.class.getSimpleName();
    private final AppAccessManager accessManager;
    private PermissionChangeListener listener;
    private Context context;
    private List<MonitorAccessItem> accessList;

    public DevicePermissionAdapter(Context context)
    {
        this.accessManager = AppAccessManager.getInstance();
        this.context = context;
        // The list is fetched only here and in reloadAccesses, so call reloadAccesses after the
        // manager's devices change.
        this.accessList = accessManager.getDevices();
    }

    @Override
    public int getCount()
    {
        return accessList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getAccess(position);
    }

    public MonitorAccessItem getAccess(int position)
    {
        return accessList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions serve as ids, so an id names a row slot rather than a device and can point to
        // another device after a reload.
        return position;
    }

    public void setListener(PermissionChangeListener l)
    {
        this.listener = l;
    }

    public void reloadAccesses()
    {
        this.accessList = accessManager.getDevices();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final MonitorAccessItem item = getAccess(position);

        final DeviceRowHolder holder;

        if (convertView == null)
        {
            holder = new DeviceRowHolder();

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_permission_device_list, parent, false);

            holder.iconText =  convertView.findViewById(R.id.iv_permission_icon);
            holder.nameText =  convertView.findViewById(R.id.tv_device_name);
            holder.tipText =  convertView.findViewById(R.id.tv_device_tip);
            holder.toggle =  convertView.findViewById(R.id.tb_device_on_off);

            // The typeface is set once at inflation because it is the same for every row; it makes
            // the iconUnicode text draw as a glyph.
            holder.iconText.setTypeface(PPApp.iconTypeface);

            convertView.setTag(holder);
        }
        else
        {
            holder = (DeviceRowHolder) convertView.getTag();
        }

        holder.iconText.setText(item.iconUnicode);
        holder.nameText.setText(item.description);
        holder.tipText.setText(item.reason);

        // rows of type 25 get no toggle and no click handling
        if(item.deviceType != 25)
        {
            // The toggle is made visible again on every bind because a recycled view may come from
            // a type 25 row where it was set to GONE.
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setChecked(item.hasAccess);

            final DeviceRowHolder rowHolder = holder;

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle flips before the lookup, so when findAccess returns null or no
                    // listener is set, the toggle still shows the new state but nobody is told.
                    rowHolder.toggle.setChecked(!rowHolder.toggle.isChecked());

                    PPAppAccessesModel accessModel = accessManager.findAccess(item.deviceId);

                    if (accessModel != null && listener != null)
                    {
                        listener.onPermissionChanged(position, rowHolder.toggle.isChecked(), accessModel);
                    }
                }
            });
        }
        else
        {
            holder.toggle.setVisibility(View.GONE);
            // The handler is cleared because a recycled view could still carry the click listener
            // of the row it showed before.
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Implemented by the screen hosting the list, which receives the new checked state together
     * with the matching access model.
     */
    public interface PermissionChangeListener
    {
        void onPermissionChanged(int position, boolean isChecked, PPAppAccessesModel accessModel);
    }

    /**
     * Caches the row's child views so getView avoids a findViewById call on every bind.
     */
    private class DeviceRowHolder {
        public TextView iconText = null;
        public TextView nameText = null;
        public TextView tipText = null;
        public ToggleButton toggle = null;
    }
}
