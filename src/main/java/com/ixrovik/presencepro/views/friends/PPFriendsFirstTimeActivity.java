/*
 * Collects a first and last name, prefilled from the user session on each resume, and submits them
 * through UserSession.updateUser. A successful update (reply 122) stores the names and clears the
 * name-change flag in the local data store, then requests user info; when that request answers
 * with 121, success or failure, finishFlow sets the result and closes. finishFlow returns
 * RESULT_CANCELED for a user the data store marks as new and RESULT_OK otherwise, while the back
 * key always takes the cancel path. The response handler is registered in onResume and removed in
 * onPause and in finishFlow.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.request.ResponseHandler;

public class PPFriendsFirstTimeActivity extends Activity implements ResponseListener {
	private static final String TAG = PPFriendsFirstTimeActivity.class.getSimpleName();
	private Context context;

	private final ResponseHandler communicationHandler = new ResponseHandler(this);
	private UserSession userManager = UserSession.getInstance();

	private TextView firstNameField = null;
	private TextView lastNameField = null;

	private Button nextButton = null;
	private Button backButton = null;

	/**
	 * Hold the cleaned values from the last submit; the 122 success handler saves these fields
	 * rather than rereading the text boxes, which may have changed by the time the reply arrives.
	 */
	String firstName = "";
	String lastName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.friends_first_time);

		this.context = this;

		// Bind the UI views
		this.bindViews();
	}

	public void bindViews() {
		this.firstNameField = (TextView) this.findViewById(R.id.et_first_name);
		this.lastNameField = (TextView) this.findViewById(R.id.et_last_name);

		this.nextButton = (Button) this.findViewById(R.id.btn_next);
		this.backButton = (Button) this.findViewById(R.id.btn_back);

		this.nextButton.setOnClickListener(clickListener);
		this.backButton.setOnClickListener(clickListener);
	}

	/**
	 * A null session name leaves its field untouched. Because this runs on every onResume, text
	 * typed before the activity was paused is replaced by the session's values when it returns.
	 */
	public void fillUserNames() {
		String currentUserFirstName = userManager.getUserInfo().sUserFirstName;
		String currentUserLastName = userManager.getUserInfo().sUserLastName;

		if (currentUserFirstName != null) {
			this.firstNameField.setText(currentUserFirstName);
			this.firstNameField.requestLayout();
		}

		if (currentUserLastName != null) {
			this.lastNameField.setText(currentUserLastName);
			this.lastNameField.requestLayout();
		}
	}

	@Override
	public void onBackPressed() {
		// The back key reports cancel without checking the new-user flag that finishFlow consults.
		super.onBackPressed();
		this.setResultCanceled();

		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Replies are delivered only between here and onPause.
		this.userManager.registerHandler(this.communicationHandler, TAG);
		this.fillUserNames();
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.userManager.unregisterHandler(TAG);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {
			case R.id.btn_next:
				submitUserInfo();
				break;
			case R.id.btn_back:
				finishFlow();
				break;
			}
		}
	};

	private void submitUserInfo() {
		// Every space and newline is removed, not just the ends: " Mary Ann " becomes "MaryAnn".
		// Tabs and other whitespace are kept.
		firstName = firstNameField.getText().toString()
				.replace(" ", "")
				.replace("\n",  "");

		lastName = lastNameField.getText().toString()
				.replace(" ", "")
				.replace("\n",  "");

		// A name made only of spaces is empty after cleaning, so it is rejected here and no
		// request is sent.
		if (firstName.isEmpty() || lastName.isEmpty()) {
			CommonDialogs.showSimpleGcmDialog(this, this.getString(R.string.friends_first_time_bad_entry));

		} else { // Change User Information
			JSONObject userInfoJSON = new JSONObject();

			// If a put fails, only the stack trace is printed and the request still goes out with
			// whatever was already added.
			try {
				userInfoJSON.put("firstName", firstName);
				userInfoJSON.put("lastName", lastName);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Request update SDK user info
			CommonDialogs.showProgressDialog(this, false);

			// The reply arrives in onRequestSuccess or onRequestFailure through the handler
			// registered under TAG.
			this.userManager.updateUser(TAG, null, null, userInfoJSON);
		}
	}

	private void finishFlow() {
		// Unregistering before finish stops further replies from reaching this activity; onPause
		// later unregisters the same TAG again.
		this.userManager.unregisterHandler(TAG);

		// A new user gets RESULT_CANCELED even when the names were just saved successfully.
		if (PPApp.dataStore.isNewUser()) {
			this.setResultCanceled();

		} else {
			this.setResultOk();
		}

		finish();
	}

	private void setResultCanceled() {
		Intent returnIntent = new Intent();
		this.setResult(RESULT_CANCELED, returnIntent);
	}

	private void setResultOk() {
		Intent returnIntent = new Intent();
		this.setResult(RESULT_OK, returnIntent);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
		// Reached at the end of a successful submit: update (122), then user info (121), then
		// finishFlow.
		case 121:
			if (CommonDialogs.isProgressShowing()) {
				CommonDialogs.hideProgressDialog();
			}

			AppLogger.logDebug(TAG, "REQ_USER_INFO SUCCESS");
			this.finishFlow();
			break;

		// The names are stored locally and the name-change flag is cleared before the follow-up
		// request. A new progress dialog is shown, and the flow ends only when that user-info
		// request answers.
		case 122:
			if (CommonDialogs.isProgressShowing()) {
				CommonDialogs.hideProgressDialog();
			}

			AppLogger.logDebug(TAG, "REQ_UPDATE_USER_INFO SUCCESS");

			// Save to local
			PPApp.dataStore.setFirstName(firstName);
			PPApp.dataStore.setLastName(lastName);

			AppLogger.logDebug(TAG, "updated First Name = " + this.firstName);
			AppLogger.logDebug(TAG, "updated Last Name  = " + this.lastName);

			PPApp.dataStore.setNameChangeRequired(false);

			CommonDialogs.showProgressDialog(this, false);
			this.userManager.requestUserInfo(TAG, null, null);
			break;

		default:
			AppLogger.logError(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		switch (reqid) {
		// A user-info failure still closes the flow, after showing the error dialog.
		case 121:
			if (CommonDialogs.isProgressShowing()) {
				CommonDialogs.hideProgressDialog();
			}

			CommonDialogs.showGcmDialog(this, "REQ_USER_INFO ERROR");
			AppLogger.logError(TAG, "REQ_USER_INFO ERROR");
			this.finishFlow();
			break;

		// An update failure keeps the screen open so the user can retry; nothing is saved locally
		// and the name-change flag is unchanged.
		case 122:
			if (CommonDialogs.isProgressShowing()) {
				CommonDialogs.hideProgressDialog();
			}

			CommonDialogs.showGcmDialog(this, "REQ_UPDATE_USER_INFO ERROR");
			AppLogger.logError(TAG, "REQ_UPDATE_USER_INFO ERROR");
			break;

		default:
			AppLogger.logError(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
			break;
		}
	}
}
