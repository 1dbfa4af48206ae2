package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own devices on a friend's page, each marked when the friend sees it; in the page's
 * edit mode a tap picks or drops a device for sharing.
 */
public class FriendDevicesAdapter extends BaseAdapter {
	private final Context context;
	private final int resource;
	private final int friendshipId;
	private final FriendsManager friendsManager = FriendsManager.getInstance();
	private final List<PPDeviceInfoModel> devices = new ArrayList<PPDeviceInfoModel>();

	public FriendDevicesAdapter(Context context, int resource, List<PPDeviceInfoModel> devices, int friendshipId) {
		this.context = context;
		this.resource = resource;
		this.friendshipId = friendshipId;
		setDevices(devices);
	}

	/** Keeps the user's own devices: list separators, rows without a device and devices others share are left out. */
	public void setDevices(List<PPDeviceInfoModel> list) {
		devices.clear();
		for (PPDeviceInfoModel device : list) {
			if (!device.bSeparator && !TextUtils.isEmpty(device.sDeviceId) && !device.bShared)
				devices.add(device);
		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public PPDeviceInfoModel getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Whether the friend sees the device now, by the friend's latest answer. */
	private boolean isShared(PPDeviceInfoModel device) {
		for (PPFriendsInfoModel friend : friendsManager.getCachedFriends()) {
			if (friend.getFriendshipID() == friendshipId && friend.m_OwnDevices != null) {
				for (PPSharedDeviceModel shared : friend.m_OwnDevices) {
					if (device.sDeviceId.equals(shared.getDeviceID()))
						return true;
				}
			}
		}
		return false;
	}

	/** Where the device stands in the selection, by id (a new device list brings new models), or -1. */
	private static int indexOf(List<PPDeviceInfoModel> selected, PPDeviceInfoModel device) {
		for (int i = 0; selected != null && i < selected.size(); i++) {
			if (selected.get(i).sDeviceId.equals(device.sDeviceId))
				return i;
		}
		return -1;
	}

	private boolean isEditing() {
		return context instanceof PPFriendInfoActivity && ((PPFriendInfoActivity) context).editMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(resource, parent, false);
		}

		final PPDeviceInfoModel device = getItem(position);
		final List<PPDeviceInfoModel> selected = friendsManager.getSelectedDevices();
		TextView nameText = (TextView) row.findViewById(R.id.tv_device_name);
		TextView sharedText = (TextView) row.findViewById(R.id.tv_device_shared);
		final ImageView selectIcon = (ImageView) row.findViewById(R.id.iv_device_select);

		nameText.setText(device.sDescription);
		sharedText.setVisibility(isShared(device) ? View.VISIBLE : View.GONE);
		selectIcon.setVisibility(isEditing() ? View.VISIBLE : View.GONE);
		selectIcon.setSelected(indexOf(selected, device) >= 0);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEditing() || selected == null)
					return;
				int index = indexOf(selected, device);
				if (index >= 0)
					selected.remove(index);
				else
					selected.add(device);
				selectIcon.setSelected(index < 0);
			}
		});
		return row;
	}
}
