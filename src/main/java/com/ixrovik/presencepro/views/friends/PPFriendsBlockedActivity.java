/*
 * Shows the blocked friends from the friends manager in a list, and after the user confirms in a
 * dialog asks the manager to update that friendship with false, closing the screen when the server
 * reports success. The response handler is registered with the manager under TAG in onResume and
 * removed in onPause, so replies reach onRequestSuccess/onRequestFailure only while the screen is
 * in the foreground. showUnblockConfirmation must run before the dialog's positive button is
 * pressed, because it records the friendship id and the pending action that the click listener
 * reads.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.adapter.FriendsListAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.request.ResponseHandler;

/**
 * Lists blocked friends and lets the user unblock one. Server replies reach
 * onRequestSuccess/onRequestFailure through communicationHandler while it is registered.
 */
public class PPFriendsBlockedActivity extends Activity implements ResponseListener {
	private static final String TAG = PPFriendsBlockedActivity.class.getSimpleName();

	private Context context;
	private Button backButton;
	private ListView blockedListView;

	/**
	 * Written by showUnblockConfirmation and read by the dialog listener; it starts at 0, and the
	 * listener acts only on 3, so a positive click with any other value sends nothing.
	 */
	private int pendingAction = 0;

	private final ResponseHandler communicationHandler = new ResponseHandler(this);
	private final FriendsManager friendsManager = FriendsManager.getInstance();
	/**
	 * Friendship id captured when the dialog opens and sent later by the listener; opening a
	 * second dialog before answering the first replaces it.
	 */
	private int pendingFriendshipId = 0;
	private FriendsListAdapter blockedFriendsAdapter = null;
	AlertDialog.Builder dialogBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.friends_blocked);

		this.context = this;
		this.initViews();
	}

	public void initViews() {
		this.backButton = (Button)this.findViewById(R.id.btn_back);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The blocked list is read once, when the activity is created; nothing in this class
		// reloads it on resume.
		this.blockedFriendsAdapter = new FriendsListAdapter(this.context, R.layout.friends_list_row, this.friendsManager.getBlockedFriends());
		this.blockedListView = (ListView)this.findViewById(R.id.lv_blocked_friends);
		this.blockedListView.setAdapter(this.blockedFriendsAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered and unregistered under the same TAG, so the two calls must keep using the
		// same key.
		this.friendsManager.registerHandler(this.communicationHandler, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.friendsManager.unregisterHandler(TAG);
	}

	public void showUnblockConfirmation(int friendshipId) {
		pendingFriendshipId = friendshipId;
		// 3 marks a pending unblock
		pendingAction = 3;

		dialogBuilder = new AlertDialog.Builder(this.context);
		dialogBuilder.setIcon(R.drawable.ic_friends);
		dialogBuilder.setTitle(getString(R.string.friends_unblock_friend));
		dialogBuilder.setMessage(getString(R.string.friends_unblock_message));
		// Both buttons share one listener that checks which button was pressed; a negative click
		// sends nothing and the dialog just closes.
		dialogBuilder.setPositiveButton(R.string.positive,unblockClickListener);
		dialogBuilder.setNegativeButton(R.string.negative,unblockClickListener);

		AlertDialog blockDiag = dialogBuilder.create();
		blockDiag.show();
	}

	DialogInterface.OnClickListener unblockClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				switch (pendingAction) {
					case 3:
						// The request goes out under TAG, and the progress dialog shown next is
						// hidden by whichever reply handler runs.
						friendsManager.updateFriendship(TAG, pendingFriendshipId, false);
						CommonDialogs.showProgressDialog(context, true);
						break;
				}
			}
		}
	};

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object errorobj, String reqTag) {

		// Progress is hidden before looking at the request id, so no failure, known or unknown,
		// leaves the spinner on screen.
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}

		switch (reqid) {
			case 296:
				AppLogger.logError(TAG, "REQ_BLOCK_FRIEND ERROR");
				break;
			case 292:
				AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
				break;
			default:
				AppLogger.logError(TAG, "Unknown message in FRIENDS BLOCKED server communications handler.");
				break;
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object returnedobj, String reqTag) {

		switch (reqid) {
		// Unlike 292, this path finishes without hiding any progress dialog.
		case 296:
			AppLogger.logDebug(TAG, "REQ_BLOCK_FRIEND SUCCESS");
			finish();
			break;
		// A successful friendship update hides the progress dialog and closes the screen,
		// returning the user to the previous one.
		case 292:
			if (CommonDialogs.isProgressShowing()) {
				CommonDialogs.hideProgressDialog();
			}

			finish();

			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
			break;
		default:
			AppLogger.logError(TAG, "Unknown message in FRIENDS BLOCKED server communications handler.");
			break;
		}
	}
}
