/*
 * Shows the app version and opens two further screens from its rows. A single listener serves the
 * back button and both rows, telling them apart by the clicked view's id.
 */
package com.ixrovik.presencepro.views.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.PPCommonWebViewActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;

/**
 * The settings' About screen: the app's version, the server's about page and the rate-this-app page.
 */
public class PPSettingAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_about);

		TextView versionText = (TextView) findViewById(R.id.tv_about_version);
		versionText.setText(getString(R.string.about_version, VirtuosoUtils.getAppVersion()));

		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.layout_about_page).setOnClickListener(clickListener);
		findViewById(R.id.layout_about_rate).setOnClickListener(clickListener);
	}

	/**
	 * An instance field initializer, so the listener already exists when onCreate attaches it to
	 * the three views.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_back) {
				finish();
			} else if (v.getId() == R.id.layout_about_page) {
				// Same form as the privacy and terms pages: "<server>/settings/about.html?header=false&...".
				StringBuilder urlBuilder = new StringBuilder(PPApp.dataStore.getServerUrl());
				// The parameters that appendUrlParameters adds go after this fixed query, on the
				// same builder.
				urlBuilder.append("/settings/about.html?header=false&version=4.0.0&deviceOs=Android");
				VirtuosoUtils.appendUrlParameters(urlBuilder);
				Intent intent = new Intent(PPSettingAboutActivity.this, PPCommonWebViewActivity.class);
				// The web view screen gets the built address under "URL" and its heading under
				// "TITLE".
				intent.putExtra("URL", urlBuilder.toString());
				intent.putExtra("TITLE", getString(R.string.about_title));
				startActivity(intent);
			} else if (v.getId() == R.id.layout_about_rate) {
				startActivity(new Intent(PPSettingAboutActivity.this, PPSettingRateThisAppActivity.class));
			}
		}
	};
}
