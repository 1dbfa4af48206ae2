/*
 * Shows each device a friend shares with the user and lets the user mute it. The check box writes
 * straight into the shared device model, and the sharing-with-me screen is flagged as changed so
 * it knows there is something to send.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices a friend shares with the user, each with a mute check box; a change marks the
 * sharing-with-me screen as changed, which sends it on Done.
 */
public class SharedDeviceAdapter extends ArrayAdapter<PPSharedDeviceModel> {
	private final Context context;
	private final int resource;

	public SharedDeviceAdapter(Context context, int resource, List<PPSharedDeviceModel> devices, PPFriendsInfoModel friend) {
		// A null list becomes an empty one, so the adapter shows no rows instead of failing on its
		// first count.
		super(context, resource, devices == null ? new ArrayList<PPSharedDeviceModel>() : devices);
		this.context = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(resource, parent, false);
		}

		final PPSharedDeviceModel device = getItem(position);
		TextView nameText = (TextView) row.findViewById(R.id.tv_device_name);
		final CheckBox muteBox = (CheckBox) row.findViewById(R.id.cb_device_mute);
		nameText.setText(device.sDesc);
		muteBox.setChecked(device.isMute());
		// A click listener is used rather than a change listener, so setting the box for a
		// recycled row above doesn't count as the user's change.
		muteBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time the click arrives, the box has already toggled, so its state is the
				// new mute value.
				device.bMute = muteBox.isChecked();
				if (context instanceof PPFriendSharingWithMeActivity)
					((PPFriendSharingWithMeActivity) context).hasChanges = true;
			}
		});
		return row;
	}
}
