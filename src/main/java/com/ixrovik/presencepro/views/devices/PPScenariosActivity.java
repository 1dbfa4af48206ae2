/*
 * Lets the user pick one goal from the goals the device service returns for a device type, then
 * sends that pick as a device setting and either opens an installation guide or closes. onResume
 * registers the response handler and requests the goals; response 275 fills the list, response 154
 * leads to a goal update request, and response 276 decides whether to finish, close the whole flow
 * or open the guide. The picked row index is kept in PPApp.dataStore keyed by deviceId and shared
 * by the adapter's rows and the lifecycle methods. Drawing or clicking a row fills goal and
 * goalId, which the outgoing requests read.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.widget.PPMyListView;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;

public class PPScenariosActivity extends Activity implements ResponseListener{

	private static final String TAG = PPScenariosActivity.class.getSimpleName();
	private PPMyListView listView = null;
	private ScenarioAdapter adapter = null;
	private Button backButton = null;
	private Button helpButton = null;
	private Button nextButton = null;
	private TextView deviceNameView = null;
	private final PPDeviceManager deviceService = PPDeviceManager.getInstance();
	private final PresenceManager loadingOverlay = PresenceManager.getInstance();
	/**
	 * Receives device service responses for onRequestSuccess and onRequestFailure; it is
	 * registered under TAG in onResume and unregistered in onPause.
	 */
	private final ResponseHandler activityHandler = new ResponseHandler(this);
	private String deviceType = null;
	private String title = null;
	/**
	 * goal and goalId hold the chosen goal's name and id. They are set when the stored-selection
	 * row is drawn or a row is clicked. goalId stays 0 until then, and sendGoalUpdate sends it.
	 */
	private String goal = null;
	private String deviceId = null;
	private boolean isOobe = false;
	/**
	 * Set when the user leaves through back or the back button. It makes response 276 finish
	 * instead of opening the guide, and it makes onDestroy restore the opening index.
	 */
	private boolean exiting = false;
	private int goalId = 0;
	/**
	 * selectedIndex is the index stored when the screen opened and is written back on leaving.
	 * clickedIndex is the latest pick and is stored on every pause.
	 */
	private int selectedIndex = 0;
	private int clickedIndex = 0;
	private View footerView = null;
	private View headerView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_senarios);
		initViews();
	}

	private void initViews() {
		this.backButton = (Button)findViewById(R.id.btn_back);
		this.helpButton = (Button)findViewById(R.id.btn_help);
		this.backButton.setOnClickListener(clickListener);
		this.helpButton.setOnClickListener(clickListener);
		this.listView = (PPMyListView)findViewById(R.id.lv_scenario);
		this.footerView = (View)getLayoutInflater().inflate(R.layout.scenario_button_footer, null, false);
		this.headerView = (View)getLayoutInflater().inflate(R.layout.scenario_tv_header, null, false);

		// Header and footer are added only when none are attached.
		if(listView.getFooterViewsCount() == 0){
			listView.addFooterView(footerView);
		}

		if(listView.getHeaderViewsCount() == 0){
			listView.addHeaderView(headerView);
		}

		this.deviceNameView = (TextView)findViewById(R.id.tv_device_name);
		this.nextButton = (Button)findViewById(R.id.btnnext);
		this.nextButton.setOnClickListener(clickListener);
		this.nextButton.setText(getText(R.string.option_camera_btn_done));

		if(getIntent().getExtras()!= null)
		{
			this.deviceType = getIntent().getExtras().getString("DEVICETYPE");
			this.title = getIntent().getExtras().getString("TITLE");

			if(getIntent().getExtras().getString("DEVICEID") != null) {
				this.deviceId = getIntent().getExtras().getString("DEVICEID");
			}

			// A missing isOOBE extra reads as false; when it is true, the done button is
			// relabelled as next.
			this.isOobe = getIntent().getExtras().getBoolean("isOOBE");

			if(this.isOobe == true) {
				this.nextButton.setText(getText(R.string.btn_next));
			}
		}

		// A null or empty title falls back to the generic device string, so the heading never
		// shows just "?".
		if(TextUtils.isEmpty(title))
		{
			title = getResources().getString(R.string.device);
		}

		this.deviceNameView.setText(title + "?");
		this.loadingOverlay.registerActivity(this);

		// Both indices start from the stored value, so a visit with no click writes the same index
		// back on pause.
		this.selectedIndex = PPApp.dataStore.getSelectedGoalIndex(this.deviceId);
		this.clickedIndex = this.selectedIndex;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister handler
		deviceService.unregisterHandler(TAG);
		// Every pause stores the latest pick, including the pause that follows a back press.
		PPApp.dataStore.setSelectedGoalIndex(this.deviceId, clickedIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Restore the selection that was stored when the screen opened
		if(this.exiting == true) {
			PPApp.dataStore.setSelectedGoalIndex(this.deviceId, selectedIndex);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		//Register handler
		deviceService.registerHandler(activityHandler, TAG);
		// Goals are requested on every resume, so returning from the FAQ or guide screen reloads
		// the list.
		deviceService.requestDeviceGoals(TAG, deviceType);
		CommonDialogs.showProgressDialog(this, false);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		this.exiting = true;
		PPApp.dataStore.setSelectedGoalIndex(this.deviceId, selectedIndex);

	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

		// Hide Progress Dialog
		if (CommonDialogs.isProgressShowing()) {

			CommonDialogs.hideProgressDialog();
		}

		switch (reqid) {

		case 275:

			// The adapter keeps the manager's goal list as given, and getCount and getScenario
			// read that list.
			this.adapter = new ScenarioAdapter(this, R.layout.device_scenario_row, deviceService.getDeviceGoals());

			this.listView.setAdapter(this.adapter);

			this.listView.setTextFilterEnabled(true);

			this.adapter.notifyDataSetChanged();

			AppLogger.logDebug(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");

			break;

		case 154:

			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");

			// A successful settings update is followed by a goal update request for the same
			// goalId.
			deviceService.requestGoalUpdate(TAG, Integer.toString(goalId));

			break;

		case 276:

			AppLogger.logDebug(TAG, "REQ_GET_DEVICE_INSTALLATION_INSTRUCTIONS SUCCESS");
			// When leaving, the screen just closes; otherwise an empty installation detail closes
			// the flow through the presence manager, and any other result opens the guide.
			if(exiting == true) {
				finish();
			}
			else {

				if(deviceService.getInstallation().getInstallationDetail().isEmpty())
				{
					loadingOverlay.finishAllActivities();
				}else
				{
					openInstallationGuide();
				}
			}

			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");

			break;

		default:

			break;
		}

	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {

		Message msg = activityHandler.obtainMessage(reqid, arg1, arg2, result);

		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}

		switch (reqid) {

		case 275:

			AppLogger.logError(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE Failure");
			break;

		case 154:

			AppLogger.logError(TAG, "REQ_PUT_UPDATE_DEVICE Failure");
			break;

		case 276:

			AppLogger.logError(TAG, "REQ_GET_DEVICE_INSTALLATION_INSTRUCTIONS Failure");
			// On failure, the guide still opens when not leaving, with no empty-detail check.
			if(exiting == true) {
				finish();
			}
			else {
				openInstallationGuide();
			}
			AppLogger.logError(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE Failure");
			break;

		default:

			break;
		}
		msg.recycle();
	}

	private class ScenarioAdapter extends ArrayAdapter
	{
		private Context context = null;
		private LayoutInflater inflater = null;
		private List<PPDeviceGoalsModel> scenarios = null;
		int layoutResId;

		@Override
		public Object getItem(int i)
		{
			return getScenario(i);
		}

		public ScenarioAdapter(Context context ,int ResourceId, List<PPDeviceGoalsModel> scenarioArrayList)
		{
			super(context, ResourceId, scenarioArrayList);
			this.context = context;
			this.scenarios = scenarioArrayList;
			this.inflater = LayoutInflater.from(this.context);
			this.layoutResId = ResourceId;
		}

		@Override
		public int getCount()
		{
			return this.scenarios.size();
		}

		public PPDeviceGoalsModel getScenario(int position)
		{
			return this.scenarios.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View m_View = convertView;
			PPDeviceGoalsModel item = getScenario(position);
			final int nIndex = position;
			ScenarioViewHolder m_ViewHolder;

			// Recycled rows reuse the holder stored in the tag, which avoids repeated findViewById
			// calls.
			if (m_View == null)
			{
				m_View = this.inflater.inflate(R.layout.device_scenario_row, null);
				m_ViewHolder = new ScenarioViewHolder();
				m_ViewHolder.nameView = (TextView) m_View.findViewById(R.id.tv_scenario);
				m_ViewHolder.detailView = (TextView) m_View.findViewById(R.id.tv_scenario_detail);
				m_ViewHolder.categoryView = (TextView)m_View.findViewById(R.id.tv_category);
				m_ViewHolder.checkBox = (RadioButton) m_View.findViewById(R.id.rb_scenario);
				// The inflated row's own background is saved so that middle rows can return to it
				// after a reused view carried a rounded shape.
				m_ViewHolder.background = m_View.getBackground();
				m_View.setTag(m_ViewHolder);
			}
			else
			{
				m_ViewHolder = (ScenarioViewHolder) m_View.getTag();
			}
			m_ViewHolder.nameView.setText(item.getName());

			if(item.getCategory() != null && !item.getCategory().equals("")) {
				m_ViewHolder.categoryView.setVisibility(View.VISIBLE);
				m_ViewHolder.categoryView.setText(item.getCategory());
			} else {
				m_ViewHolder.categoryView.setVisibility(View.GONE);
			}
			m_ViewHolder.detailView.setText(item.getDesc());

			// The last row gets a rounded bottom and the first row a rounded top. A one-row list
			// takes the bottom shape because that test comes first; with three rows, row 0 is top,
			// row 1 keeps the saved background and row 2 is bottom.
			if (getCount() == position + 1){
				// this aligns the bottom part of row to list items
				m_View.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
			}
			else if (position == 0){
				//this aligns the top part of row to list view
				m_View.setBackgroundResource(R.drawable.bg_round_light_rect_top);
			}
			else {
				m_View.setBackgroundDrawable(m_ViewHolder.background);
			}

			// The check state comes from the stored index, not from the recycled view. Drawing the
			// matching row also sets goal and goalId, so a goal is known without any click.
			if (position == PPApp.dataStore.getSelectedGoalIndex(deviceId))
			{
				m_ViewHolder.checkBox.setChecked(true);
				m_ViewHolder.detailView.setVisibility(View.VISIBLE);
				goal = item.getName();
				goalId = item.getId();
			}
			else
			{
				m_ViewHolder.checkBox.setChecked(false);
				m_ViewHolder.detailView.setVisibility(View.GONE);
			}

			final ScenarioViewHolder b1 = m_ViewHolder;


			m_ViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					AppLogger.logDebug(TAG, "radio button click nIndex ====== " + nIndex);
					// The radio and the row click record the same pick: clickedIndex for onPause,
					// the stored index that getView reads, and the goal fields for the outgoing
					// request.
					clickedIndex = nIndex;
					PPApp.dataStore.setSelectedGoalIndex(deviceId, nIndex);
					highlightSelected(b1, getCount(), nIndex);
					goal = item.getName();
					goalId = item.getId();

				}
			});

			m_View.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickedIndex = nIndex;
					PPApp.dataStore.setSelectedGoalIndex(deviceId, nIndex);
					highlightSelected(b1, getCount(), nIndex);
					goal = item.getName();
					goalId = item.getId();
				}
			});
			return m_View;
		}

		/**
		 * Each pass sets the same holder and calls notifyDataSetChanged, so the list redraws.
		 * getView then sets every row's check from the stored index written just before this call.
		 */
		public void highlightSelected(ScenarioViewHolder hHoloder, int size, int position)
		{
			for (int i = 0; i < size; i++)
			{
				if (position == i)
				{
					hHoloder.checkBox.setChecked(true);
					hHoloder.detailView.setVisibility(View.VISIBLE);
					notifyDataSetChanged();
				}
				else
				{
					hHoloder.checkBox.setChecked(false);
					hHoloder.detailView.setVisibility(View.GONE);
					notifyDataSetChanged();
				}
			}
		}
	}

	public class ScenarioViewHolder
	{
		public TextView nameView = null;
		public TextView detailView = null;
		public TextView categoryView = null;
		public RadioButton checkBox = null;
		public Drawable background = null;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			Intent itFaq;

			switch (id) {

			case R.id.btn_back:
				exiting = true;
				// Restores the opening index, then still sends the goal update; because exiting is
				// set, response 276 finishes the screen.
				PPApp.dataStore.setSelectedGoalIndex(deviceId, selectedIndex);
				sendGoalUpdate();
				break;

			case R.id.btn_help:
				itFaq = new Intent(PPScenariosActivity.this, PPDeviceFaqActivity.class);
				// The FAQ screen receives the device type under the DEVICEID key.
				itFaq.putExtra("DEVICEID", deviceType);
				itFaq.putExtra("PRODUCT_FAQ", true);
				startActivity(itFaq);
				break;

			case R.id.btnnext:
				// Clears exiting so that response 276 goes on to the installation guide or closes
				// the flow.
				exiting = false;
				sendGoalUpdate();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The guide is started with request code 3115; a result code of 3115 from it closes this
		// screen as well.
		if(resultCode == 3115) {
			finish();
		}
	}

	private void sendGoalUpdate() {

		JSONObject jsonObjDesc = new JSONObject();
		try {
			// The body carries only the goal id and newDevice false; goalId is 0 if no row was
			// drawn as selected or clicked.
			jsonObjDesc.put("goalId", goalId);
			jsonObjDesc.put("newDevice", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		deviceService.requestDeviceSettings(TAG, deviceId, jsonObjDesc);
	}

	private void openInstallationGuide() {

		Intent it = new Intent(PPScenariosActivity.this, PPDeviceHowToInstallActivity.class);
		it.putExtra("goalId", goalId);
		it.putExtra("deviceName", title);
		it.putExtra("deviceType", deviceType);
		it.putExtra("goal", goal);
		// The device id extra, under the key deviceID, is added only when a DEVICEID extra
		// arrived.
		if(deviceId != null)
			it.putExtra("deviceID", deviceId);

		it.putExtra("isOOBE", isOobe);

		// Started for result so that onActivityResult can close this screen when the guide returns
		// 3115.
		startActivityForResult(it, 3115);
	}

}
