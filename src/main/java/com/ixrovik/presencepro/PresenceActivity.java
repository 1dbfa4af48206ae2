package com.ixrovik.presencepro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.remotecontrol.PPDevicesFragment;
import com.ixrovik.presencepro.remotecontrol.RemoteControlFragment;
import com.ixrovik.presencepro.remotecontrol.SettingsFragment;
import com.ixrovik.presencepro.remotecontrol.StoreFragment;
import com.ixrovik.presencepro.remotecontrol.VideoPicFragment;
import com.ixrovik.presencepro.views.rules.PPEditRulesInModeActivity;
import com.jupiter.myplace.R;

/**
 * The main screen: five tabs (dashboard, devices, videos, settings, store). A message to its
 * handler whose what is 0, 1 or 2 shows that tab; 3, from the dashboard's rules row, opens the
 * rule groups. The "position" extra picks the first tab.
 */
public class PresenceActivity extends Activity {
	/** The running main screen, or null. */
	public static Context activityContext = null;
	/** The tab shown now. */
	public static int currentFragmentPosition = 0;
	/** Which device list the devices tab shows. */
	public static int deviceListType = 0;

	/** The last activity result, kept for the videos tab, which replays it when it shows. */
	public static int requestCode = 0;
	public static int resultCode = 0;
	public static Intent resultData = null;

	private static final int[] TAB_BUTTONS = { R.id.tab_remote, R.id.tab_devices, R.id.tab_videos, R.id.tab_settings, R.id.tab_store };

	private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) startActivity(new Intent(PresenceActivity.this, PPEditRulesInModeActivity.class));
			else if (msg.what >= 0 && msg.what < TAB_BUTTONS.length) showTab(msg.what);
		}
	};

	public static void clearPendingResult() {
		requestCode = 0;
		resultCode = 0;
		resultData = null;
	}

	/** The handler through which the tabs ask this screen to switch tabs. */
	public Handler getMessageHandler() {
		return messageHandler;
	}

	public void hideProgress() {
		CommonDialogs.hideProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presence);
		activityContext = this;
		startService(new Intent(this, PPRegistrationIntentService.class));

		ActionBar bar = getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(R.layout.action_bar_edit_done);

		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			final int position = i;
			findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(position);
				}
			});
		}
		showTab(getIntent().getIntExtra("position", 0));
	}

	private void showTab(int position) {
		Fragment tab;
		switch (position) {
			case 1: tab = new PPDevicesFragment(); break;
			case 2: tab = new VideoPicFragment(); break;
			case 3: tab = new SettingsFragment(); break;
			case 4: tab = new StoreFragment(); break;
			default: tab = new RemoteControlFragment(); break;
		}
		currentFragmentPosition = position;
		for (int i = 0; i < TAB_BUTTONS.length; i++) findViewById(TAB_BUTTONS[i]).setSelected(i == position);
		getFragmentManager().beginTransaction().replace(R.id.fl_presence_content, tab).commit();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		requestCode = request;
		resultCode = result;
		resultData = data;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activityContext == this) activityContext = null;
	}
}
