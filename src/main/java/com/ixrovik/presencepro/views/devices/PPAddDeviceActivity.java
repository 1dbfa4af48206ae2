/*
 * Shows the device types the user can add, filters them by search text, and opens the setup screen
 * that fits the tapped type. Loading runs as a chain of manager requests. The device list (request
 * 151) yields the connected gateways. Request 260 then succeeds twice: first to decide whether the
 * selected gateway can take more devices, then to fill the list adapter. Request 280 loads
 * third-party apps and ends the progress display. selectedDeviceId, gatewayList, gatewayCount and
 * canAddDevice are shared between that chain and the row click handlers, which route by device
 * type id, category attribute and gateway state.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAddAmtkIPCameraActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAddIPCamera;
import com.ixrovik.presencepro.views.lintalert.PPAddLintAlertStep1Activity;
import com.ixrovik.presencepro.views.store.PPPurchaseActivity;
import com.ixrovik.presencepro.views.thermostat.PPAddThermostatActivity;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.CurrencyManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.virtuoso.models.PPAddDeviceAttributeModel;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPGatewayInformationModel;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PPAddDeviceActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, ResponseListener {

	private static final String TAG = "PPAddDeviceActivity";

	private ListView deviceListView = null;
	private DeviceListAdapter adapter = null;
	private Button backButton = null;
	private EditText searchEditText = null;
	private RelativeLayout searchLayout = null;

	/**
	 * The three singleton managers get the same handler under TAG in onResume and lose it in
	 * onPause.
	 */
	private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
	private final CurrencyManager thirdPartyManager = CurrencyManager.getInstance();
	/**
	 * Built with this activity, which receives the results as a ResponseListener through
	 * onRequestSuccess and onRequestFailure.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	private final UserSession ipCameraManager = UserSession.getInstance();
	private SwipeRefreshLayout swipeRefreshLayout = null;

	/**
	 * Gateway the new device is added to. It comes from the "deviceId" extra, from the only
	 * connected gateway when exactly one exists, or from checkGatewayState when it is still empty.
	 */
	private String selectedDeviceId = null;
	private String deviceType = null;
	private String storedDeviceName = null;
	private ArrayList<PPGatewayInformationModel> gatewayList = new ArrayList<PPGatewayInformationModel>();
	private ArrayList<PPThirdpartyApplicationsModel> thirdPartyApps = null;

	/**
	 * Number of connected gateways. Above one, and without typeDependency, clicks open the gateway
	 * picker instead of using selectedDeviceId.
	 */
	private int gatewayCount = 0;
	/**
	 * Parallel arrays rebuilt by showGatewayPicker, so the dialog's chosen index also indexes
	 * gatewayIds.
	 */
	private String[] gatewayDescriptions = null;
	private String[] gatewayIds = null;

	/**
	 * When false, destroying this activity also finishes every activity registered with
	 * requestManager.
	 */
	private boolean typeDependency = false;
	/**
	 * Starts true and is recomputed from the add-device models against a gateway. When false,
	 * adding to that gateway shows the out-of-gateway error.
	 */
	private boolean canAddDevice = true;
	/**
	 * Splits request 260 handling: the first success checks capacity and reloads, later successes
	 * build the adapter.
	 */
	private boolean supportedProductsLoaded = false;
	private RelativeLayout clearButtonLayout = null;
	private TextView cannotFindText = null;

	private View spaceView = null;
	private final PresenceManager requestManager = PresenceManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_device);

		initViews();
		// Registers this activity so that onDestroy can finish the registered set through
		// finishAllActivities.
		requestManager.registerActivity(this);
	}

	private void initViews() {
		deviceListView = (ListView) findViewById(R.id.lv_add_device);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);

		searchEditText = (EditText) findViewById(R.id.et_search);

		cannotFindText = (TextView) findViewById(R.id.tv_cannot_find_devices);

		searchLayout = (RelativeLayout) findViewById(R.id.layout_search_device);

		clearButtonLayout = (RelativeLayout) findViewById(R.id.layout_cancel);

		spaceView = (View) findViewById(R.id.view_space);

		clearButtonLayout.setOnClickListener(clickListener);

		thirdPartyApps = new ArrayList<PPThirdpartyApplicationsModel>();

		// Filtering reads the adapter's current filteredList, so typing narrows the previous
		// result. When characters are removed (count < before), the source is reset to the full
		// list first. For example, going from "mo" back to "m" searches every type again instead
		// of only the "mo" matches.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (adapter != null && count < before) {
					adapter.resetFilterSource();
				}
				if (adapter != null && adapter.getFilter() != null) {
					adapter.getFilter().filter(s.toString());
				}

				if (searchEditText.getText().toString().equals("")) {
					clearButtonLayout.setVisibility(View.GONE);
				} else {
					clearButtonLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_add_device);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshDevices();
			}

		});

		// All three extras are optional. Without them selectedDeviceId stays null, typeDependency
		// false and deviceType null.
		if (getIntent().getExtras() != null) {
			selectedDeviceId = getIntent().getStringExtra("deviceId");
			typeDependency = getIntent().getBooleanExtra("deviceTypeDependency", false);
			deviceType = getIntent().getStringExtra("deviceType");
		}

		// The progress dialog stays up until request 280 succeeds or any request fails.
		CommonDialogs.showProgressDialog(this, false);

		// Starts the load chain; its success arrives as request 151 in onRequestSuccess.
		deviceManager.requestDevices(TAG);
	}

	/**
	 * Empties the visible list and asks for addable device types. Once supportedProductsLoaded is
	 * set, the resulting 260 success rebuilds the adapter.
	 */
	private void reloadDevices() {
		if (adapter != null) {
			adapter.clear();
		}
		requestAddableDevices();
	}

	/**
	 * The pull-to-refresh path also shows the progress dialog. The spinner is stopped by request
	 * 280 success or by any failure.
	 */
	private void refreshDevices() {
		swipeRefreshLayout.setRefreshing(true);
		CommonDialogs.showProgressDialog(this, false);
		reloadDevices();
	}

	/**
	 * The swipe layout uses its own anonymous listener, so this interface method does nothing.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	protected void onResume() {
		super.onResume();

		deviceManager.registerHandler(handler, TAG);
		thirdPartyManager.registerHandler(handler, TAG);
		ipCameraManager.registerHandler(handler, TAG);

		// Lets a stored exit flag close this screen whenever it returns to the foreground.
		if (PPApp.dataStore.isExitRequested()) {
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		deviceManager.unregisterHandler(TAG);
		thirdPartyManager.unregisterHandler(TAG);
		ipCameraManager.unregisterHandler(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen opened with a type dependency closes alone. Otherwise the whole registered
		// activity stack is finished with it.
		if (!typeDependency) {
			requestManager.finishAllActivities();
			AppLogger.logDebug(TAG, "finish Activity List");
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

		switch (reqid) {
			// Keeps only connected gateways. With exactly one, it becomes the target without
			// asking, then the add-device models are requested.
			case 151:
				if (gatewayList != null) {
					gatewayList.clear();
				}
				gatewayList = getConnectedGateways();
				gatewayCount = gatewayList.size();
				if (gatewayCount == 1) {
					PPGatewayInformationModel model = gatewayList.get(0);
					selectedDeviceId = model.getDeviceId();
				}
				AppLogger.logDebug(TAG, "REQ_GET_DEVICE_LIST SUCCESS");
				requestGatewayDevices();
				break;
			// The first 260 success checks gateway capacity and then calls reloadDevices, which
			// triggers the second 260 success. That one binds the types to a new adapter and
			// requests third-party apps.
			case 260:
				if (!supportedProductsLoaded) {
					//Check whether the devices can be added to the gateway
					if (!TextUtils.isEmpty(selectedDeviceId)) {
						canAddDevice = deviceManager.canAddSlaveDevice(selectedDeviceId, deviceManager.getAddDeviceModels());
					}

					supportedProductsLoaded = true;
					reloadDevices();
					AppLogger.logDebug(TAG, "DEVICE CAN BE ADDED 1 = " + canAddDevice);
				} else {
					adapter = new DeviceListAdapter(this, R.layout.add_device_row, deviceManager.getAddDeviceTypes());
					deviceListView.setAdapter(adapter);
					deviceListView.setTextFilterEnabled(true);
					adapter.notifyDataSetChanged();
					thirdPartyManager.requestThirdPartyApps(TAG);
				}
				AppLogger.logDebug(TAG, "REQ_GET_SUPPORTED_PRODUCTS SUCCESS");
				break;

			// Last link of the chain: stores the third-party apps and ends both progress
			// indicators.
			case 280:
				if (CommonDialogs.isProgressShowing()) {
					CommonDialogs.hideProgressDialog();
				}
				thirdPartyApps = thirdPartyManager.getThirdPartyApps();
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				AppLogger.logDebug(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS SUCCESS");
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// Any failure closes the progress dialog and stops the swipe spinner.
		Message msg = handler.obtainMessage(reqid, arg1, arg2, result);
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
		switch (reqid) {
			case 151:
				AppLogger.logError(TAG, "REQ_GET_DEVICE_LIST FAILURE");
				break;
			case 260:
				AppLogger.logError(TAG, "REQ_GET_SUPPORTED_PRODUCTS FAILURE");
				break;
			case 280:
				AppLogger.logError(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS FAILURE");
				break;
			default:
				break;
		}
		msg.recycle();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.btn_back:
					hideKeyboard(searchEditText);
					// The keyboard is hidden first and the finish is delayed by 300 ms on the
					// handler, giving the keyboard time to close before the screen goes.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();
						}
					}, 300);
					break;
				case R.id.layout_cancel:
					// Clearing the text also fires onTextChanged, which resets and refilters the
					// list.
					searchEditText.setText("");
					clearButtonLayout.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Both requests send the same attribute-name filter and deviceType. This one also passes
	 * typeDependency and produces the list the adapter shows.
	 */
	private void requestAddableDevices() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("attrName", "myplaceAvailable");
		deviceManager.requestAddDeviceTypes(TAG, jsonObj, deviceType, typeDependency);
	}

	private void requestGatewayDevices() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("attrName", "myplaceAvailable");
		deviceManager.requestAddDeviceModels(TAG, jsonObj, deviceType);
	}

	/**
	 * Holds two references: originalList, the full list from the manager, and filteredList, what
	 * is shown. Both start as the same list object, and count, items and clicks all read
	 * filteredList.
	 */
	private class DeviceListAdapter extends ArrayAdapter {

		public DeviceListAdapter(Context context, int ResourceId, List<PPAddDeviceModel> addDeviceModelArrayList) {
			super(context, ResourceId, addDeviceModelArrayList);
			this.context = context;
			this.filteredList = addDeviceModelArrayList;
			this.originalList = addDeviceModelArrayList;
			inflater = LayoutInflater.from(this.context);
			iconHelper = new ImageLoader(this.context);
		}

		private Context context = null;
		private LayoutInflater inflater = null;
		private List<PPAddDeviceModel> filteredList = null;
		private List<PPAddDeviceModel> originalList = null;
		private Filter filter = null;
		public ImageLoader iconHelper = null;

		/**
		 * Called before refiltering after a deletion so the next search starts from the full list.
		 */
		public void resetFilterSource() {
			filteredList = this.originalList;
		}

		@Override
		public int getCount() {
			return this.filteredList.size();
		}

		public PPAddDeviceModel getModel(int position) {
			return filteredList.get(position);
		}

		@Override
		public Object getItem(int i) {
			return getModel(i);

		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PPAddDeviceModel item = getModel(position);
			View m_View = null;
			boolean isLastItem = false;
			// A row counts as last of its group when it ends the list or is followed by a
			// separator. This decides its background.
			if (position == getCount() - 1) {
				isLastItem = true;
			}

			// If the next item is a separator, then consider the current one as the last item for the appropriate ui layout
			if (!isLastItem) {
				final PPAddDeviceModel nextItem = getModel(position + 1);
				if (nextItem.isSeparator()) {
					isLastItem = true;
				}
			}

			// if it is a separator then get the layout for separator and fill in the separator name
			if (item.isSeparator()) {
				// Rows are inflated fresh on every call; convertView is not reused.
				m_View = inflater.inflate(R.layout.common_list_seperator, null);
				TextView tv_separatorName = (TextView) m_View.findViewById(R.id.tv_separator_title);
				tv_separatorName.setText(item.getSeparatorName());
				// A separator at the very end of the list has no group below it, so its title is
				// hidden.
				if (isLastItem) {
					tv_separatorName.setVisibility(View.GONE);
				}
			}

			else {
				m_View = inflater.inflate(R.layout.add_device_row, null);
				TextView tv_deviceName = (TextView) m_View.findViewById(R.id.tv_device_name);
				TextView iv_deviceIcon = (TextView) m_View.findViewById(R.id.iv_device_icon);
				iv_deviceIcon.setTypeface(PPApp.iconTypeface);

				// Bind data to rowview
				if (getDefaultDescription(item) != null) {
					String description = getDefaultDescription(item).toLowerCase();
					if (description.isEmpty()) {
						description = item.getName();
						tv_deviceName.setText(description);
					} else {
						tv_deviceName.setText(getDefaultDescription(item));
					}
				}

				String icon = null;

				// The icon comes from the "deviceListIcon" attribute first. If that maps to no
				// glyph, the type-based icon is used.
				icon = deviceManager.getIconUnicode(item.attributeValue("deviceListIcon"));

				if (icon == null) {
					icon = deviceManager.getIconUnicodeForType(item.getDeviceTypeId());
				}

				iv_deviceIcon.setText(icon);

				// Show a bottom border if it is the last item of the category
				if (isLastItem) {
					m_View.setBackgroundResource(R.drawable.list_bg_bottom);
					// A gateway-type (10031) row ending its group also reveals the spacer view and
					// gets a top-and-bottom border.
					if (item.getDeviceTypeId() == 10031) {
						spaceView.setVisibility(View.VISIBLE);
						m_View.setBackgroundResource(R.drawable.list_bg_top_bottom);
					}
				} else {
					m_View.setBackgroundResource(R.drawable.list_bg);
				}
			}

			m_View.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rows with type id 0, including separators that report 0, do nothing on
					// click. Branch order matters. Type 23 is checked first. Any item whose
					// "category" attribute is "20000" (except type 10031) is then handled by the
					// gateway flow before the later type-specific branches. So such an item with,
					// for example, type 10036 never reaches those branches.
					if (item.getDeviceTypeId() != 0) {
						if (item.getDeviceTypeId() == 23) {
							Intent localCameraActivity = new Intent(PPAddDeviceActivity.this, PPLocalCameraActivity.class);
							Bundle dataBundle = new Bundle();
							dataBundle.putInt("STATE", 1);
							localCameraActivity.putExtras(dataBundle);
							startActivity(localCameraActivity);
							// Only this branch closes the add-device screen after starting its
							// target.
							finish();
						} else if (isSpecialCategory(item) && (item.getDeviceTypeId() != 10031)) {
							if (gatewayCount > 1 && !typeDependency) {
								showGatewayPicker(gatewayList, item);
							} else {
								// checkGatewayState is evaluated again for the second comparison.
								// Its first call may already have filled selectedDeviceId. -1
								// leads to the store, 0 to the gateway screen, and 1 to device
								// setup when the gateway has room.
								if (checkGatewayState() == -1) {
									Intent i = new Intent(PPAddDeviceActivity.this, PPPurchaseActivity.class);
									i.putExtra("StoreURL", getStoreUrl(item));
									i.putExtra("GwStoreURL", getGatewayStoreUrl());
									i.putExtra("iconGwUrl", PPApp.getServerUrl() + "/img/icons/icon-gateway.png");
									i.putExtra("deviceType", item.getDeviceTypeId());
									i.putExtra("deviceName", item.getName());
									startActivity(i);
								} else if (checkGatewayState() == 0) {
									Intent i = new Intent(context, PPGateWayScreenActivity.class);
									i.putExtra("DeviceID", selectedDeviceId);
									i.putExtra("DeviceType", 10031);
									startActivity(i);
								} else {
									if (canAddDevice) {
										Intent i = new Intent(PPAddDeviceActivity.this, PPDeviceAddStartActivity.class);
										i.putExtra("DeviceType", item.getDeviceTypeId());
										i.putExtra("DeviceName", item.getName());
										i.putExtra("DeviceID", selectedDeviceId);
										startActivity(i);
									} else {
										DialogHelper.showTitledMessageDialog(context, R.string.title_error, R.string.out_of_gateway_error, null);
									}
								}
							}
						} else if (item.getDeviceTypeId() == 1004) {
							Intent i = new Intent(PPAddDeviceActivity.this, PPTedDeviceSetupActivity.class);
							startActivity(i);
						} else if (item.getDeviceTypeId() == 1100) {// blue line

							Intent i = new Intent(PPAddDeviceActivity.this, PPDevicesGuideWebViewActivity.class);
							i.putExtra("URL", "http://www.shop.example/blue-line-computer");
							i.putExtra("DeviceName", item.getName());
							startActivity(i);

						} else if (item.getDeviceTypeId() == 200) {
							Intent i = new Intent(PPAddDeviceActivity.this, PPGreenButtonListActivity.class);
							startActivity(i);
						} else if (item.getDeviceTypeId() == 2014) {
							Intent i = new Intent(PPAddDeviceActivity.this, PPCameraScanActivity.class);
							i.putExtra("DeviceName", item.getName());
							startActivity(i);
						} else if (item.getDeviceTypeId() == 10036
								|| item.getDeviceTypeId() == 10035
								|| item.getDeviceTypeId() == 9001
								|| item.getDeviceTypeId() == 9002) {
							// if it is eligible device category or the device which doesn't support dependency and the gateway count is more than one, then show the gateway selection ui
							if (gatewayCount > 1 && !typeDependency) {
								showGatewayPicker(gatewayList, item);
							} else {
								if (checkGatewayState() == -1) {
									Intent i = new Intent(PPAddDeviceActivity.this, PPPurchaseActivity.class);
									i.putExtra("StoreURL", getStoreUrl(item));
									i.putExtra("GwStoreURL", getGatewayStoreUrl());
									i.putExtra("iconGwUrl", PPApp.getServerUrl() + "/img/icons/icon-gateway.png");
									i.putExtra("deviceType", item.getDeviceTypeId());
									i.putExtra("deviceName", item.getName());
									startActivity(i);
								} else if (checkGatewayState() == 0) {
									Intent i = new Intent(context, PPGateWayScreenActivity.class);
									i.putExtra("DeviceID", selectedDeviceId);
									i.putExtra("DeviceType", 10031);
									startActivity(i);
								} else {
									if (canAddDevice) {
										Intent i = new Intent(PPAddDeviceActivity.this, PPDeviceAddStartActivity.class);
										i.putExtra("DeviceType", item.getDeviceTypeId());
										i.putExtra("DeviceListIcon", item.attributeValue("deviceListIcon"));
										i.putExtra("DeviceName", item.getName());
										i.putExtra("DeviceID", selectedDeviceId);
										startActivity(i);
									} else {
										DialogHelper.showTitledMessageDialog(context, R.string.title_error, R.string.out_of_gateway_error, null);
									}
								}
							}
						} else if (item.getDeviceTypeId() == 10031 || item.getDeviceTypeId() == 32) {
							// Without either service the tap does nothing and shows no message.
							if (ipCameraManager.hasMyPlaceService() || ipCameraManager.hasFplService()) {
								Intent i = new Intent(PPAddDeviceActivity.this, PPCameraScanActivity.class);
								String storeURL = getStoreUrl(item);
								i.putExtra("StoreURL", storeURL);
								i.putExtra("DeviceName", item.getName());
								startActivity(i);
							}
						} else if (item.getDeviceTypeId() == 130) {
							Intent i = new Intent(PPAddDeviceActivity.this, PPAddLintAlertStep1Activity.class);
							startActivity(i);
						} else if (item.getDeviceTypeId() == 10037) {
							if (gatewayCount > 1 && !typeDependency) {
								showGatewayPicker(gatewayList, item);
							} else {
								if (canAddDevice) {
									// The return value is ignored. The call is used so that an
									// empty selectedDeviceId picks up the first gateway in the
									// device list.
									checkGatewayState();
									String storeURL = getStoreUrl(item);
									Intent i = new Intent(PPAddDeviceActivity.this, PPAddThermostatActivity.class);
									i.putExtra("GatewayId", selectedDeviceId);
									i.putExtra("StoreURL", storeURL);
									startActivity(i);
								} else {
									DialogHelper.showTitledMessageDialog(context, R.string.title_error, R.string.out_of_gateway_error, null);
								}
							}

						} else if (item.getDeviceTypeId() == 7001) {

							Intent i = new Intent(PPAddDeviceActivity.this, PPAddIPCamera.class);
							startActivity(i);
						} else if (item.getDeviceTypeId() == 7002) {
							Intent i = new Intent(PPAddDeviceActivity.this, PPAddAmtkIPCameraActivity.class);
							// The title fills the add_sensor_an format with the row's default
							// description.
							String title = String.format(context.getString(R.string.add_sensor_an), getDefaultDescription(item));
							i.putExtra("title", title);
							startActivity(i);
						} else if (item.getDeviceTypeId() == 3103) {
							Intent i = new Intent(PPAddDeviceActivity.this, PPRobotListActivity.class);
							startActivity(i);
						} else if (item.getDeviceTypeId() == 4220
								|| item.getDeviceTypeId() == 4200
								|| item.getDeviceTypeId() == 4201
								|| item.getDeviceTypeId() == 4202
								|| item.getDeviceTypeId() == 4203
								|| item.getDeviceTypeId() == 4204
								|| item.getDeviceTypeId() == 4230) {

							// The "authApplication" attribute selects the web flow. A missing
							// attribute sends an empty id.
							String applicationId = getAuthApplication(item);
							Intent intent = new Intent(PPAddDeviceActivity.this, PPThirdpartyApplicationsWebViewActivity.class);
							intent.putExtra("id", applicationId);
							startActivity(intent);
						}
					}
				}
			});
			return m_View;
		}

		@Override
		public Filter getFilter() {
			// Created once and reused, so every search goes through the same DeviceFilter.
			if (filter == null) {
				filter = new DeviceFilter();
			}
			return filter;
		}

		/**
		 * Looks for a row named exactly "Gateway" in filteredList, not originalList. While a
		 * search hides that row, the result is null and the purchase screen gets no gateway store
		 * URL.
		 */
		private String getGatewayStoreUrl() {
			for (int i = 0; i < filteredList.size(); i++) {
				if (filteredList.get(i).getName() != null && filteredList.get(i).getName().equals("Gateway")) {
					for (PPAddDeviceAttributeModel currentItem : filteredList.get(i).getAttrbuteList()) {
						if (currentItem.getAttrName().equals("myplaceStoreUrl")) {
							AppLogger.logDebug(TAG, "GATEWAY STORE URL = " + currentItem.getAttrValue());
							return currentItem.getAttrValue();
						}
					}
				}
			}
			return null;
		}

		private class DeviceFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				// Matching is a case-insensitive substring test on the name; rows with a null name
				// never match. An empty or null constraint returns the full originalList.
				if (constraint != null && constraint.length() != 0) {
					ArrayList<PPAddDeviceModel> filterDataList = new ArrayList<PPAddDeviceModel>();
					filterDataList.clear();
					for (PPAddDeviceModel data : filteredList) {
						if (data.getName() != null) {
							AppLogger.logDebug(TAG, "Search name = " + data.getName());

							if (data.getName().toUpperCase().startsWith(constraint.toString().toUpperCase())
									|| data.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
								filterDataList.add(data);
							}
						}
					}
					results.values = filterDataList;
					results.count = filterDataList.size();
				} else {
					results.values = originalList;
					results.count = originalList.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// An empty result leaves filteredList as it was but hides the list and shows the
				// "cannot find" text. A non-empty result replaces filteredList and shows the list
				// again.
				if (results.count == 0) {
					notifyDataSetInvalidated();
					cannotFindText.setVisibility(View.VISIBLE);
					deviceListView.setVisibility(View.GONE);
				} else {
					filteredList = (ArrayList<PPAddDeviceModel>) results.values;
					cannotFindText.setVisibility(View.GONE);
					deviceListView.setVisibility(View.VISIBLE);
					notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Only connected gateways with a description are copied, and the counter i packs them to the
	 * front of both arrays. The dialog shows gatewayDescriptions, and whichButton indexes
	 * gatewayIds.
	 */
	private void showGatewayPicker(final ArrayList<PPGatewayInformationModel> gatewayInfoList, final PPAddDeviceModel item) {

		int i = 0;
		if (gatewayInfoList.size() > 0) {
			gatewayDescriptions = new String[gatewayInfoList.size()];
			gatewayIds = new String[gatewayInfoList.size()];
			for (PPGatewayInformationModel currentGatewayInfo : gatewayInfoList) {
				if (currentGatewayInfo.getIsConnected()) {
					if (currentGatewayInfo.getDescription() != null) {
						gatewayDescriptions[i] = currentGatewayInfo.getDescription();
						gatewayIds[i] = currentGatewayInfo.getDeviceId();
						i++;
					}
				}
			}
		}

		DialogHelper.showItemChoiceDialog(this, gatewayDescriptions, R.string.select_gateway, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Thermostats go straight to their setup with the chosen gateway. Other types
				// first recheck capacity against that gateway, and the result is stored in
				// canAddDevice for later clicks.
				if (item.getDeviceTypeId() == 10037) {
					checkGatewayState();
					String storeURL = getStoreUrl(item);
					Intent i = new Intent(PPAddDeviceActivity.this, PPAddThermostatActivity.class);
					i.putExtra("GatewayId", gatewayIds[whichButton]);
					i.putExtra("StoreURL", storeURL);
					startActivity(i);
				} else {
					canAddDevice = deviceManager.canAddSlaveDevice(gatewayIds[whichButton], deviceManager.getAddDeviceModels());
					if (canAddDevice) {
						Intent i = new Intent(PPAddDeviceActivity.this, PPDeviceAddStartActivity.class);
						i.putExtra("DeviceType", item.getDeviceTypeId());
						i.putExtra("DeviceName", item.getName());
						i.putExtra("DeviceID", gatewayIds[whichButton]);
						startActivity(i);
					} else {
						DialogHelper.showTitledMessageDialog(PPAddDeviceActivity.this, R.string.title_error, R.string.out_of_gateway_error, null);
					}
				}
			}
		});

	}

	/**
	 * Only the first "category" attribute is read, because the loop stops there whether or not it
	 * equals "20000". A list without that attribute, or a null attribute list, gives false.
	 */
	private boolean isSpecialCategory(PPAddDeviceModel item) {
		boolean result = false;
		if (item.getAttrbuteList() != null) {
			for (PPAddDeviceAttributeModel currentItem : item.getAttrbuteList()) {
				if (currentItem.getAttrName() != null && currentItem.getAttrName().equals("category")) {
					String sCategory = currentItem.getAttrValue();
					AppLogger.logDebug(TAG, "category = " + sCategory);
					if (sCategory.equals("20000"))
						result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first "myplaceStoreUrl" attribute value, or null when there is none or the
	 * attribute list is null.
	 */
	private String getStoreUrl(PPAddDeviceModel item) {
		String sStoreURL = null;
		if (item.getAttrbuteList() != null) {
			for (PPAddDeviceAttributeModel currentItem : item.getAttrbuteList()) {
				if (currentItem.getAttrName() != null && currentItem.getAttrName().equals("myplaceStoreUrl")) {
					sStoreURL = currentItem.getAttrValue();
					AppLogger.logDebug(TAG, "store url = " + sStoreURL);
					break;
				}

			}
		}
		return sStoreURL;
	}

	// Returns -1 when there is no gateway, 0 when it is disconnected and 1 when it is connected
	private int checkGatewayState() {
		int gwexist = -1;

		List<PPDeviceInfoModel> currentList;
		currentList = deviceManager.getDevices();

		if (currentList != null) {
			for (PPDeviceInfoModel curItem : currentList) {
				if (curItem.nDeviceType == 10031 && (StringUtils.isEmpty(selectedDeviceId) || selectedDeviceId.equals(curItem.sDeviceId))) {
					if (StringUtils.isEmpty(selectedDeviceId)) {
						selectedDeviceId = curItem.sDeviceId;
					}
					if (curItem.bConnected) {
						gwexist = 1;
						AppLogger.logDebug(TAG, "GATEWAY_CONNECTED, device ID = " + selectedDeviceId);
					} else {
						gwexist = 0;
						AppLogger.logDebug(TAG, "GATEWAY_DISCONNECTED");
					}
					return gwexist;
				}
			}
		}

		AppLogger.logDebug(TAG, "GATEWAY_NONE");

		return gwexist;
	}

	/**
	 * Builds models for connected type-10031 devices only. It returns an empty list when none are
	 * connected and null when the manager has no device list.
	 */
	private ArrayList<PPGatewayInformationModel> getConnectedGateways() {
		ArrayList<PPGatewayInformationModel> gatewayInfoList = new ArrayList<PPGatewayInformationModel>();
		if (deviceManager.getDevices() != null) {
			for (PPDeviceInfoModel curItem : deviceManager.getDevices()) {
				if (curItem.nDeviceType == 10031) {
					PPGatewayInformationModel gatewayInformationModel = new PPGatewayInformationModel();
					if (curItem.bConnected) {
						gatewayInformationModel.setDeviceId(curItem.sDeviceId);
						gatewayInformationModel.setIsConnected(curItem.bConnected);
						gatewayInformationModel.setDescription(curItem.sDescription);
						gatewayInfoList.add(gatewayInformationModel);
					}
				}
			}
		} else {
			gatewayInfoList = null;
		}
		return gatewayInfoList;
	}

	/**
	 * First "defaultDescription" attribute with a non-null value, else "". The row binding and the
	 * 7002 title both rely on the "" fallback.
	 */
	private String getDefaultDescription(PPAddDeviceModel item) {
		for (PPAddDeviceAttributeModel curAttrItem : item.getAttrbuteList()) {
			if (curAttrItem.getAttrName() != null && curAttrItem.getAttrName().equals("defaultDescription")) {
				if (curAttrItem.getAttrValue() != null) {
					return curAttrItem.getAttrValue();
				}
			}
		}
		return "";
	}

	/**
	 * Same lookup for "authApplication", used as the id passed to the third-party web flow.
	 */
	private String getAuthApplication(PPAddDeviceModel item) {
		for (PPAddDeviceAttributeModel curAttrItem : item.getAttrbuteList()) {
			if (curAttrItem.getAttrName() != null && curAttrItem.getAttrName().equals("authApplication")) {
				if (curAttrItem.getAttrValue() != null) {
					return curAttrItem.getAttrValue();
				}
			}
		}
		return "";
	}

	/**
	 * Uses the given view's window token, so the search field must still be attached when the back
	 * button calls this.
	 */
	private void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
