/*
 * Shows one friend's name and email above a list of this user's devices from the device manager,
 * and lets the user pick devices to share, block the friend or delete the friendship. The friend
 * comes from the intent's email when present, otherwise from the manager's selected friend, and
 * its friendship id is given to the device list adapter. Responses from both managers arrive
 * through one ResponseHandler registered in onResume and unregistered in onPause. Entering or
 * leaving edit mode clears the manager's device selection, and Next opens the sharing screen only
 * when something is selected. Block and delete go through a confirmation dialog whose choice is
 * held in pendingAction.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.adapter.FriendDevicesAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

// 친구 정보 화면
public class PPFriendInfoActivity extends Activity implements ResponseListener {

	private static final String TAG = PPFriendInfoActivity.class.getSimpleName();

	public ImageLoader sharedDevicesAdapter;
	private FriendDevicesAdapter friendDevicesAdapter;

	/**
	 * 0 means no action; set to 1 for block or 2 for delete just before the confirmation dialog
	 * opens, and read when its positive button is pressed.
	 */
	private int pendingAction = 0;

	private final FriendsManager friendManager = FriendsManager.getInstance();
	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();

	/**
	 * Must be non-null by the end of initViews, because the adapter is built with its friendship
	 * id.
	 */
	PPFriendsInfoModel friendInfo = null;

	private Context context;
	private final ResponseHandler requestHandler = new ResponseHandler(this);

	private TextView nameView;
	private TextView emailView;
	private Button editButton;
	private Button nextButton;
	private Button blockButton;
	private Button deleteButton;
	private Button backButton;

	AlertDialog.Builder dialogBuilder;

	/**
	 * Toggled by the edit button; Next is shown when this turns true and hidden when it turns
	 * false.
	 */
	public boolean editMode = false;
	public boolean sharingEnabled = false;

	private ListView deviceListView;
	private SwipeRefreshLayout refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_info);
		context = this;
		initViews();
	}

	public void initViews() {

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_friend_info);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The refresh spinner stops on the 151 success.
				deviceManager.requestDevices(TAG);
			}
		});

		deviceListView = (ListView) findViewById(R.id.lv_share_devices_info);
		View header = getLayoutInflater().inflate(R.layout.friends_info_header, null);
		View footer = getLayoutInflater().inflate(R.layout.friends_info_footer, null);
		header.findViewById(R.id.btn_shared_with_me).setOnClickListener(clickListener);

		// The guards keep the header and footer from being added twice; they are added here,
		// before any setAdapter call in the 151 response, which older Android versions require.
		if (deviceListView.getHeaderViewsCount() == 0) {
			deviceListView.addHeaderView(header);
		}

		if (deviceListView.getFooterViewsCount() == 0) {
			deviceListView.addFooterView(footer);
		}

		nameView = (TextView) findViewById(R.id.tv_friend_name);
		emailView = (TextView) findViewById(R.id.tv_friend_email);

		editButton = (Button) findViewById(R.id.btn_edit);
		editButton.setOnClickListener(clickListener);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(clickListener);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		blockButton = (Button) findViewById(R.id.btn_block_friend);
		blockButton.setOnClickListener(clickListener);
		deleteButton = (Button) findViewById(R.id.btn_delete_friend);
		deleteButton.setOnClickListener(clickListener);

		Bundle bundle = getIntent().getExtras();
		friendInfo = friendManager.getSelectedFriend();
		// With extras, the name comes from the intent, and the email, when present, replaces the
		// selected friend with the one found by email. With no extras, the manager's selected
		// friend fills both fields.
		if (bundle != null) {
			if (getIntent().getStringExtra("name") != null) {
				nameView.setText(getIntent().getStringExtra("name"));
			}

			String email = getIntent().getStringExtra("email");
			if (email != null) {
				emailView.setText(email);
				friendInfo = friendManager.getFriendByEmail(email);
				friendManager.setSelectedFriend(friendInfo);
			}

		} else {
			nameView.setText(friendInfo.getFullName());
			emailView.setText(friendInfo.getEmail());
		}

		friendManager.initSelectedDevices();

		sharedDevicesAdapter = new ImageLoader(this);
		// The adapter starts with whatever devices the manager holds now; the list view gets it
		// only when the 151 response arrives.
		friendDevicesAdapter = new FriendDevicesAdapter(context, R.layout.friends_info_row, deviceManager.getDevices(), friendInfo.getFriendshipID());
	}

	@Override
	protected void onResume() {
		super.onResume();
		friendManager.registerHandler(requestHandler, TAG);
		deviceManager.registerHandler(requestHandler, TAG);

		friendManager.requestFriendList(TAG, "true");
		deviceManager.requestDevices(TAG);
		// This progress dialog is closed by the 151 success or by any failure; a 291 success alone
		// leaves it up.
		CommonDialogs.showProgressDialog(this, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hidden here because no further responses reach this screen once the handlers are
		// unregistered below.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		friendManager.unregisterHandler(TAG);
		deviceManager.unregisterHandler(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to this screen, for example from the sharing screen, drops any devices
		// picked before.
		if (friendManager.getSelectedDevices() != null && !friendManager.getSelectedDevices().isEmpty()) {
			friendManager.clearSelectedDevices();
		}
	}

	//버튼 클릭 리스너
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {

				// 화면을 닫는다.
				case R.id.btn_back:
					finish();
					break;

				case R.id.btn_edit:

					// Both entering and leaving edit mode start with an empty selection.
					if (friendManager.getSelectedDevices() != null && !friendManager.getSelectedDevices().isEmpty()) {
						friendManager.clearSelectedDevices();
					}

					if (editMode) {
						editMode = false;
						editButton.setText(getString(R.string.edit));
						nextButton.setVisibility(View.GONE);

					} else {
						editMode = true;
						editButton.setText(getString(R.string.cancel));
						nextButton.setVisibility(View.VISIBLE);
					}

					// Redraws the rows after the mode change.
					friendDevicesAdapter.notifyDataSetChanged();
					break;

				// 친구가 나와 공유하는 기기
				case R.id.btn_shared_with_me:
					startActivity(new Intent(context, PPFriendSharingWithMeActivity.class));
					break;

				// 친구 차단
				case R.id.btn_block_friend:

					pendingAction = 1;
					dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setIcon(R.drawable.ic_friends);
					dialogBuilder.setTitle(getString(R.string.friends_block_friend) + "?");
					dialogBuilder.setMessage(getString(R.string.friends_block_confirmation_message));
					dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
					dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);
					AlertDialog blockDiag = dialogBuilder.create();
					blockDiag.show();
					AppLogger.logDebug(TAG, "block friend dialogue");
					break;

				// 친구 삭제
				case R.id.btn_delete_friend:

					pendingAction = 2;
					dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setIcon(R.drawable.ic_friends);
					dialogBuilder.setTitle(getString(R.string.friends_delete_friend) + "?");
					dialogBuilder.setMessage(getString(R.string.friends_delete_confirmation_message));
					dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
					dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);
					AlertDialog deleteDiag = dialogBuilder.create();
					deleteDiag.show();
					AppLogger.logDebug(TAG, "delete friend dialogue");
					break;

				case R.id.btn_next:

					// A null selection set does nothing; an empty one shows an OK dialog asking
					// for a device to be picked.
					if (friendManager.getSelectedDevices() != null) {

						if (friendManager.getSelectedDevices().isEmpty()) {
							dialogBuilder = new AlertDialog.Builder(context);
							dialogBuilder.setTitle(getString(R.string.friends_select_device_title));
							dialogBuilder.setMessage(getString(R.string.friends_select_device));
							dialogBuilder.setPositiveButton(R.string.alert_common_okay, dialogClickListener);
							AlertDialog selectDeviceDiag = dialogBuilder.create();
							selectDeviceDiag.show();
							AppLogger.logDebug(TAG, "select device to share dialogue");
						} else {
							// With devices chosen, the sharing screen opens and this screen leaves
							// edit mode; the selection is kept until onRestart clears it.
							Intent i = new Intent(context, PPFriendInfoSharingActivity.class);
							PPFriendInfoActivity.this.context.startActivity(i);
							if (editMode) {
								editMode = false;
								editButton.setText(getString(R.string.edit));
								nextButton.setVisibility(View.GONE);
							}
						}
					}
					break;

				default:
					break;
			}
		}
	};

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Only the positive button acts; the negative button or a dismissal leaves
			// pendingAction as it was.
			if (DialogInterface.BUTTON_POSITIVE == which) {

				switch (pendingAction) {
					case 1:
						// Own devices stop being shared first (294 deletes each share), one request
						// per device, and only then is the block request sent.
						shareOwnDevices();
						//친구를 차단한다.
						friendManager.requestBlockFriend(TAG, friendInfo.getFriendshipID(), true);
						// The block success (296) closes the screen without hiding this dialog,
						// which onPause then hides.
						CommonDialogs.showProgressDialog(context, true);
						break;
					case 2:
						//친구 삭제
						if (friendInfo != null) {
							// Skipped entirely when friendInfo is null, so no progress dialog
							// appears.
							friendManager.requestDeleteFriendship(TAG, friendInfo.getFriendshipID());
							CommonDialogs.showProgressDialog(context, true);
						}
						break;
				}
			}
		}
	};

	// 친구 정보에 있는 자신의 기기마다 공유 기기 요청을 보낸다.
	private void shareOwnDevices() {

		// Sends one request per own device without waiting for replies; with no friend or no
		// device list nothing is sent.
		if (friendInfo != null && friendInfo.m_OwnDevices != null) {
			for (PPSharedDeviceModel device : friendInfo.m_OwnDevices) {
				friendManager.requestShareDevice(TAG, friendInfo.getFriendshipID(), device.getDeviceID());
			}
		}
	}

	@Override
	public void onRequestSuccess(final int reqid, final int arg1, final int arg2, final Object result, String sessionID) {
		switch (reqid) {

			case 151:
				if (CommonDialogs.isProgressShowing()) {
					CommonDialogs.hideProgressDialog();
				}

				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}

				// Refills the adapter with the manager's latest devices and attaches it to the
				// list, after the header and footer added in initViews.
				friendDevicesAdapter.setDevices(deviceManager.getDevices());
				deviceListView.setAdapter(friendDevicesAdapter);
				friendDevicesAdapter.notifyDataSetChanged();
				break;

			// Successes for friendship update (292) and delete (293) both hide progress and close
			// the screen.
			case 292:
				if (CommonDialogs.isProgressShowing()) {
					CommonDialogs.hideProgressDialog();
				}
				finish();
				break;

			case 293:
				if (CommonDialogs.isProgressShowing()) {
					CommonDialogs.hideProgressDialog();
				}
				finish();
				break;

			// The block success closes the screen; its progress dialog is hidden by onPause.
			case 296:
				finish();
				break;

			// Successes for the friend list and shared-device requests need no screen change.
			case 291:
			case 294:
				break;

			default:
				AppLogger.logError(TAG, "Unknown message in FRIENDS INFO server communications handler.");
				break;
		}
	}

	@Override
	public void onRequestFailure(final int reqid, final int arg1, final int arg2, final Object result, String sessionID) {

		// Every failure hides the progress dialog first, then only logs which request failed; the
		// screen stays open.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}

		switch (reqid) {

			case 151:
				AppLogger.logError(TAG, "REQ_GET_DEVICE_LIST ERROR");
				break;
			case 291:
				AppLogger.logError(TAG, "REQ_GET_FRIENDS ERROR");
				break;
			case 292:
				AppLogger.logError(TAG, "REQ_PUT_UPDATE_FRIENDSHIP ERROR");
				break;
			case 293:
				AppLogger.logError(TAG, "REQ_DELETE_FRIENDSHIP ERROR");
				break;
			case 296:
				AppLogger.logError(TAG, "REQ_BLOCK_FRIEND ERROR");
				break;
			case 294:
				AppLogger.logError(TAG, "REQ_DELETE_SHARED_DEVICE ERROR");
				break;
			default:
				AppLogger.logError(TAG, "Unknown message in FRIENDS INFO server communications handler.");
				break;
		}
	}

}
