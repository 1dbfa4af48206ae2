/*
 * Lets the user pick or type a server base URL, and saves it only after probing that server.
 * onCreate fills the field from the stored URL or the current one, then starts a ServerCheckTask
 * that downloads the server-list settings. A body that contains "resultCode" makes MessageHandler
 * fill the ListView through loadServerList; any other body, or an exception, shows an error
 * dialog. Saving, through the save button or applyServerUrl, runs a second task held in urlTask
 * against the URL plus "/cloud/json/". When that task succeeds it stores the URL and closes the
 * screen. Both tasks write the shared responseBody field, and MessageHandler handles their results
 * on the main thread.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapter.CloudListAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.virtuoso.devicelist.ServerListParser;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PPDynamicUrlSettingActivity extends Activity {
	private static final String TAG = "PPDynamicUrlSettingActivity";

	// UI member
	private Button cancelButton;
	private Button saveButton;
	private EditText urlEdit;
	private RelativeLayout dynamicUrlLayout;
	private ListView serverList;
	private RelativeLayout cancelLayout = null;

	// Member
	public String serverUrl = PPApp.getServerUrl();

	// variable
	private ServerCheckTask urlTask = null;
	/**
	 * Written on the task's background thread in requestServerUrl and read on the main thread by
	 * loadServerList, so it always holds the body from whichever task finished last.
	 */
	private String responseBody = "";
	/**
	 * It is built during field setup on the main thread, so handleMessage runs there too.
	 */
	private final MessageHandler messageHandler = new MessageHandler(this);
	/**
	 * Static, so it is shared by every instance and reset in onCreate. While false, a success
	 * response loads the list. Once true, later success responses leave the list as it is.
	 */
	private static boolean responseHandled = false; // in order to handle duplicate server list responses

	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dynamic_url_setting);

		cancelButton = (Button)findViewById(R.id.btn_cancel);
		saveButton = (Button)findViewById(R.id.btn_save);
		urlEdit = (EditText)findViewById(R.id.et_url);
		urlEdit.setOnClickListener(clickListener);

		cancelLayout = (RelativeLayout)findViewById(R.id.layout_url_cancel);
		cancelLayout.setOnClickListener(clickListener);

		serverList = (ListView)findViewById(R.id.lv_servers);

		// If dynamic Url set before
		String saveDynamicUrl = PPApp.dataStore.getSavedServerUrl();

		// A saved URL that contains the hard-coded test host text is not shown; serverUrl is shown
		// in its place. Both branches make the clear control visible.
		if(saveDynamicUrl != null && !saveDynamicUrl.contains("app.testcloud.example")) {
			urlEdit.setText(saveDynamicUrl);
			cancelLayout.setVisibility(View.VISIBLE);
		}
		else {
			urlEdit.setText(serverUrl);
			cancelLayout.setVisibility(View.VISIBLE);
		}
		urlEdit.setSelection(urlEdit.length());

		dynamicUrlLayout = (RelativeLayout)findViewById(R.id.layout_dynamic_url);
		dynamicUrlLayout.setBackgroundResource(R.drawable.bg_round_rect);

		cancelButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);

		urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener( ) {
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				// Done only copies the text. Returning false still lets the keyboard's own done
				// behaviour run.
				if (actionId == EditorInfo.IME_ACTION_DONE ) {
					serverUrl = urlEdit.getText().toString();
				}
				return false;
			}
		});

		urlEdit.addTextChangedListener(new TextWatcher( ) {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text falls back to the default host URL, both as serverUrl and as the
				// hint, turns the custom-URL flag off and hides the clear control. The two vendor
				// URLs leave the flag alone. Any other text turns the flag off. The list is shown
				// in every case. setText calls from the clear control and from applyServerUrl also
				// trigger this method.
				serverUrl = urlEdit.getText().toString();

				if(serverUrl.equals("")) {
					serverUrl = "https://app.hostcloud.example";
					urlEdit.setHint("https://app.hostcloud.example");
					PPApp.dataStore.setCustomUrlEnabled(false);
					cancelLayout.setVisibility(View.GONE);
				}
				else if(serverUrl.equals("https://presto.vendorcloud.example") || serverUrl.equals("https://developer.vendorcloud.example")) {
					cancelLayout.setVisibility(View.VISIBLE);
				}
				else {
					PPApp.dataStore.setCustomUrlEnabled(false);
					cancelLayout.setVisibility(View.VISIBLE);
				}

				setServerListVisible(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		// This is reset before the fetch so the first success on this screen loads the list.
		// Because the flag is static, a value left by an earlier instance would otherwise stop the
		// list from loading.
		responseHandled = false;
		fetchServerSettings();
	}

	/**
	 * The parser fills lstServers, which it receives inside the Object array. The adapter is
	 * replaced only when at least one entry was parsed, so an empty or unparseable body leaves the
	 * list as it was.
	 */
	public void loadServerList() {
		List<PPConnectionSettingsModel> lstServers = new ArrayList<PPConnectionSettingsModel>();
		// initiallize parser
		ServerListParser parser = new ServerListParser();

		// Parse Data
		parser.parse(responseBody, new Object[] { lstServers });

		if(lstServers != null && lstServers.size() > 0) {
			CloudListAdapter dula = new CloudListAdapter(PPDynamicUrlSettingActivity.this, R.layout.dynamic_url_row, lstServers);
			// Define the adapter for the server list
			serverList.setAdapter(dula);
		}
	}

	public void applyServerUrl(String name) {
		// The URL is normalized first, so the field and the probe both use the mapped form.
		serverUrl = normalizeUrl(name);

		// Save the dynamic URL
		urlEdit.setText(serverUrl);
		saveServerUrl();
	}

	private String normalizeUrl(String url) {
		String sConvertedURL = url;

		// The "app" test runs first, so a URL that contains "app", "sbox" and ".hostcloud" maps to
		// the app host, not the sandbox host. A URL that contains neither pair comes back
		// unchanged.
		if(sConvertedURL.contains("app") && sConvertedURL.contains(".hostcloud"))
			sConvertedURL = "https://app.hostcloud.example";
		else if(sConvertedURL.contains("sbox") && sConvertedURL.contains(".hostcloud"))
			sConvertedURL = "https://sandbox.hostcloud.example";
		else
			sConvertedURL = url;

		return sConvertedURL;
	}

	// Show/Hide the server list
	private void setServerListVisible(boolean isVisible) {
		if (isVisible) {
			serverList.setVisibility(View.VISIBLE);
		}
		else {
			serverList.setVisibility(View.GONE);
		}
	}

	// Server connect for fetching valid server list
	private void fetchServerSettings() {
		ServerCheckTask infoTask = new ServerCheckTask();
		// The settings address comes from the "serverListUrl" store entry, with a built-in default
		// when it is not set.
		infoTask.execute(PPApp.dataStore.getString("serverListUrl", "https://esp.vendorcloud.example/espapi/cloud/json/settings"));
	}

	// Validate and save the dynamic URL
	private void saveServerUrl() {
		// The task is kept in urlTask before it runs, because requestServerUrl compares identities
		// to tell the save probe apart from the list fetch.
		urlTask = new ServerCheckTask();
		urlTask.execute(serverUrl+"/cloud/json/");
		CommonDialogs.showProgressDialog(this, false);
		// The custom-URL flag is set for the two vendor URLs as soon as the probe starts, before
		// its result is known.
		if(serverUrl.equals("https://presto.vendorcloud.example") || serverUrl.equals("https://developer.vendorcloud.example")) {
			PPApp.dataStore.setCustomUrlEnabled(true);
		}

		AppLogger.logDebug(TAG, "URL = "+serverUrl);
	}

	/**
	 * Activity Event Handler
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.et_url:
					setServerListVisible(true);
					break;

				case R.id.layout_url_cancel:
					// Clearing the text fires onTextChanged, which already sets the default URL
					// and hides the control. The two lines after it repeat that state.
					urlEdit.setText("");
					serverUrl = "https://app.hostcloud.example";

					cancelLayout.setVisibility(View.GONE);
					break;

				case R.id.btn_cancel:
					// A successful save in requestServerUrl sets this same result code, so the
					// result code alone does not show whether the URL was saved.
					setResult(RESULT_FIRST_USER);
					finish();
					break;

				case R.id.btn_save:
					saveServerUrl();
					break;

				default:
					break;
			}
		}
	};

	private void showErrorDialog(int errXXXResId) {
		DialogHelper.showMessageResDialog(PPDynamicUrlSettingActivity.this, R.string.dismiss, errXXXResId);
	}

	/**
	 * Static and holding only a WeakReference, so queued messages do not keep a strong reference
	 * to the Activity.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<PPDynamicUrlSettingActivity> activityRef;

		public MessageHandler(PPDynamicUrlSettingActivity activity) {
			activityRef = new WeakReference<PPDynamicUrlSettingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PPDynamicUrlSettingActivity wkRef = activityRef.get();

			switch (msg.what) {
				case 1: // server response error
					CommonDialogs.hideProgressDialog();
					AppLogger.logDebug(TAG, "SERVER_RESPONSE_ERROR");

					wkRef.showErrorDialog(R.string.err_msg_server_response);
					break;

				case 2: // server response success
					// The save probe's success message also passes through here. If no list
					// success came first, it loads the list from the probe's body.
					if(!responseHandled) {
						responseHandled = true;
						wkRef.loadServerList();
					}
					CommonDialogs.hideProgressDialog();
					AppLogger.logDebug(TAG, "SERVER_RESPONSE_SUCCESS");

					break;

				default:
					break;
			}
		}
	}

	// Requests a server URL in the background and checks its response
	private class ServerCheckTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// The result is always null. All outcomes reach the UI through messageHandler, not
			// through onPostExecute.
			return this.requestServerUrl(params);
		}
		@Override
		protected void onCancelled(Void aVoid) {
			this.handleCancelled(aVoid);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void handleCancelled(Void aVoid) {
			super.onCancelled(aVoid);
		}

		// ServerCheckTask (validate Dynamic URL)
		protected Void requestServerUrl(String... params) {

			AppLogger.logDebug(TAG, "Http connect request for response==============");

			StringBuffer sBuffer = new StringBuffer();

			try {
				// Only the first parameter is used.
				String urlAddr = params[0];

				URL url = new URL( urlAddr );
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				if(conn != null) {
					// Set default connection timeout 10 seconds
					conn.setConnectTimeout(10 * 1000);
					conn.setUseCaches(false);

					// getResponseCode opens the connection, so a failed or timed-out connect
					// throws here and ends in the catch block, which sends the error message.
					int status = conn.getResponseCode();

					// Any status other than 200 leaves the body empty. Then the error message is
					// posted.
					if(status == HttpURLConnection.HTTP_OK){
						InputStreamReader isr = new InputStreamReader(conn.getInputStream());
						BufferedReader br = new BufferedReader(isr);

						String line = null;

						// readLine drops the line breaks, so the body is the lines joined with no
						// separator.
						while ((line = br.readLine()) != null) {
							sBuffer.append(line);
						}
						br.close();

						conn.disconnect();
					}
				}

				// This is stored even when empty, which replaces the body an earlier task left.
				responseBody = sBuffer.toString();

				// Get response data
				if(responseBody.contains("resultCode")) {
					// A response from urlTask is the URL probe. The URL is stored and the screen
					// closes.
					if(this == urlTask) { // for handling duplicate responses
						PPApp.setServerUrl(serverUrl, this);
						PPApp.dataStore.saveServerUrl(serverUrl);
						messageHandler.sendEmptyMessage(2);
						setResult(RESULT_FIRST_USER);
						finish();
					}
					else
						messageHandler.sendEmptyMessage(2); // send success just on first response
				}
				else
					messageHandler.sendEmptyMessage(1);

				AppLogger.logDebug(TAG, "url== " + url);
				AppLogger.logDebug(TAG, "Response== " + responseBody);

			} catch (Exception e) {
				// Every exception, including a malformed address from new URL, ends here and shows
				// the server error dialog.
				AppLogger.logError(TAG, "Server URL Exception = " + e.getMessage());
				messageHandler.sendEmptyMessage(1);
			}

			return null;
		}
	}

}
