/*
 * Fetches the list of third-party applications and opens the page of the one chosen. onResume
 * registers with the service and sends request 280 behind a progress dialog. The reply copies the
 * service's list into apps and shows their names. Both the adapter's names and the click handler's
 * lookup use apps, so a row's position maps to the same model. onPause unregisters and hides the
 * dialog, and every resume fetches the list again.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.device.CurrencyManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding a type-200 device (energy data from the utility): lists the third-party applications the
 * server offers (280); a tap opens the chosen one's authorization page.
 */
public class PPGreenButtonListActivity extends Activity implements ResponseListener {

	private static final String TAG = PPGreenButtonListActivity.class.getSimpleName();

	private final CurrencyManager appService = CurrencyManager.getInstance();
	private final ResponseHandler handler = new ResponseHandler(this);
	/**
	 * Same order as the rows, since the adapter's names are built from it; it is refilled on each
	 * reply.
	 */
	private final List<PPThirdpartyApplicationsModel> apps = new ArrayList<PPThirdpartyApplicationsModel>();

	private ListView appList = null;
	private TextView emptyView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_green_button_list);

		appList = (ListView) findViewById(R.id.lv_apps);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes apps directly because the names were added to the adapter in
				// the same order.
				PPThirdpartyApplicationsModel app = apps.get(position);
				Intent intent = new Intent(PPGreenButtonListActivity.this, PPThirdpartyApplicationsWebViewActivity.class);
				intent.putExtra("id", app.sId);
				intent.putExtra("title", app.sName);
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		appService.registerHandler(handler, TAG);
		CommonDialogs.showProgressDialog(this, true);
		appService.requestThirdPartyApps(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appService.unregisterHandler(TAG);
		// Hides the dialog in case the reply has not arrived before the screen leaves the
		// foreground.
		CommonDialogs.hideProgressDialog();
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 280) {
			CommonDialogs.hideProgressDialog();
			// Cleared first so that repeated resumes replace the list rather than append to it.
			apps.clear();
			apps.addAll(appService.getThirdPartyApps());
			List<String> names = new ArrayList<String>();
			for (PPThirdpartyApplicationsModel app : apps) {
				names.add(app.sName);
			}
			// A fresh adapter replaces the old one on each successful reply.
			appList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			emptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
			AppLogger.logDebug(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS SUCCESS");
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 280) {
			CommonDialogs.hideProgressDialog();
			// On failure the adapter is left as it was, so any earlier list stays visible under
			// the empty text.
			emptyView.setVisibility(View.VISIBLE);
			AppLogger.logError(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS FAILURE");
		}
	}
}
