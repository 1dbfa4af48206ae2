/*
 * Lists the names of the devices selected in FriendsManager for its selected friend and, on Share,
 * sends one friendship update that makes those devices the ones the friend sees. Both the friend
 * and the device selection are read from FriendsManager when the screen is created. Replies reach
 * this activity only while it is resumed, because it registers under TAG in onResume and
 * unregisters in onPause. A success for request 292 clears the selection and closes the screen; a
 * failure hides the progress dialog and logs.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the devices picked on the selected friend's page; Share makes them the devices the friend
 * sees (292), and the screen closes.
 */
public class PPFriendInfoSharingActivity extends Activity implements ResponseListener {
	private static final String TAG = PPFriendInfoSharingActivity.class.getSimpleName();

	private final FriendsManager friendManager = FriendsManager.getInstance();
	private final ResponseHandler requestHandler = new ResponseHandler(this);

	private PPFriendsInfoModel friendInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_info_sharing);

		friendInfo = friendManager.getSelectedFriend();
		// A friend without a full name is titled by email instead.
		String name = TextUtils.isEmpty(friendInfo.getFullName()) ? friendInfo.getEmail() : friendInfo.getFullName();
		((TextView) findViewById(R.id.tv_sharing_title)).setText(getString(R.string.friends_sharing_title, name));

		List<String> names = new ArrayList<String>();
		for (PPDeviceInfoModel device : friendManager.getSelectedDevices()) {
			names.add(device.sDescription);
		}
		ListView deviceList = (ListView) findViewById(R.id.lv_sharing_devices);
		deviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDevices();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered under TAG so the reply to updateFriendship(TAG, ...) in shareDevices reaches
		// onRequestSuccess or onRequestFailure here.
		friendManager.registerHandler(requestHandler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog shown by shareDevices would otherwise stay up while the screen is away and no
		// longer listening for the reply.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		friendManager.unregisterHandler(TAG);
	}

	// friendshipId and friendObj.friend.ownDevices: the id of each device the friend is to see
	private void shareDevices() {
		// Builds {"friendshipId": id, "friendObj": {"friend": {"ownDevices": [{"id": d1}, {"id":
		// d2}]}}}; with nothing selected, ownDevices is an empty array.
		JSONArray ownDevices = new JSONArray();
		for (PPDeviceInfoModel device : friendManager.getSelectedDevices()) {
			JSONObject sharedJSON = new JSONObject();
			sharedJSON.put("id", device.sDeviceId);
			ownDevices.add(sharedJSON);
		}
		JSONObject friendJSON = new JSONObject();
		friendJSON.put("ownDevices", ownDevices);
		JSONObject friendObj = new JSONObject();
		friendObj.put("friend", friendJSON);
		JSONObject request = new JSONObject();
		request.put("friendshipId", friendInfo.getFriendshipID());
		request.put("friendObj", friendObj);

		// The progress dialog stays up until one of the response callbacks hides it.
		CommonDialogs.showProgressDialog(this, false);
		friendManager.updateFriendship(TAG, request);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
			case 292:
				if (CommonDialogs.isProgressShowing()) {
					CommonDialogs.hideProgressDialog();
				}
				// Clearing the selection only after the server accepted it means the next sharing
				// screen starts with no devices picked.
				friendManager.clearSelectedDevices();
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// On failure the screen stays open with the same selection, so Share can be pressed again.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		AppLogger.logError(TAG, "REQ_PUT_UPDATE_FRIENDSHIP ERROR " + arg2);
	}
}
