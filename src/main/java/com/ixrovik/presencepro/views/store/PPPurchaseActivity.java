/*
 * Shows two purchase rows, one for the device named in the extras and one for the gateway. Tapping
 * a row whose store URL is non-empty opens PPMarketWebViewActivity with that URL. initViews reads
 * the extras once in onCreate, and the row labels, sensor icon and arrow visibility all depend on
 * them. A missing extras bundle leaves both URLs and the device name null.
 */
package com.ixrovik.presencepro.views.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.device.PPDeviceManager;

public class PPPurchaseActivity extends Activity {
	private RelativeLayout sensorLayout = null;

	private RelativeLayout gatewayLayout = null;
	private Button backButton = null;
	
	private TextView sensorIconView = null;
	private TextView gatewayIconView = null;
	private TextView sensorDeviceView = null;
	private TextView gatewayView = null;
	private TextView deviceNameView = null;
	
	private String sensorStoreUrl = null;
	
	private String gatewayStoreUrl = null;
	
	private String sensorIconUrl = null;
	private String gatewayIconUrl = null;
	
	private int deviceType = 0;
	private String deviceName = null;
	
	private Context context = null;
	
	/**
	 * Used only to look up icon glyph text by device type; the glyph is drawn with
	 * PPApp.iconTypeface.
	 */
	private final PPDeviceManager strings = PPDeviceManager.getInstance();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_purchase);
		// Kept for the getString call in initViews.
		context = this;
		initViews();
	}

	private void initViews() {
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		
		sensorLayout = (RelativeLayout)findViewById(R.id.layout_purchase_sensor);
		gatewayLayout = (RelativeLayout)findViewById(R.id.layout_purchase_gateway);
		
		// The arrow inside the sensor row is shown only when that row has a store URL.
		ImageView arrowView = (ImageView)sensorLayout.findViewById(R.id.img_arrow);
		
		sensorIconView = (TextView)findViewById(R.id.tv_sensor_icon);
		
		gatewayIconView = (TextView)findViewById(R.id.tv_gateway_icon);
		
		sensorIconView.setTypeface(PPApp.iconTypeface);
		gatewayIconView.setTypeface(PPApp.iconTypeface);
		// The gateway icon always uses a fixed type code; the sensor icon uses the deviceType
		// extra, which defaults to 0.
		gatewayIconView.setText(strings.getIconUnicodeForType(10031));
		
		sensorDeviceView = (TextView)findViewById(R.id.tv_sensor_device);
		
		gatewayView = (TextView)findViewById(R.id.tv_gateway);
		
		deviceNameView = (TextView)findViewById(R.id.tv_device_name);
		
		sensorLayout.setOnClickListener(clickListener);
		gatewayLayout.setOnClickListener(clickListener);
		
		// Without extras both URLs stay null, so neither row opens the store, and the sensor icon
		// keeps its layout text.
		if (getIntent().getExtras() != null) {
			sensorStoreUrl = getIntent().getStringExtra("StoreURL");
			gatewayStoreUrl = getIntent().getStringExtra("GwStoreURL");
			
			sensorIconUrl = getIntent().getStringExtra("iconSensorUrl");
			gatewayIconUrl = getIntent().getStringExtra("iconGwUrl");
			
			deviceType = getIntent().getIntExtra("deviceType", 0);
			deviceName = getIntent().getStringExtra("deviceName");
			
			sensorIconView.setText(strings.getIconUnicodeForType(deviceType));

		}
		
		// isEmpty treats null and "" alike, so a blank extra hides the arrow too.
		arrowView.setVisibility(TextUtils.isEmpty(sensorStoreUrl) ? View.GONE : View.VISIBLE);
		sensorDeviceView.setText(deviceName);
		gatewayView.setText(context.getString(R.string.device_name_presence_gateway));
		// A null deviceName is shown as an empty name.
		deviceNameView.setText(getString(R.string.to_add_device) + " " + (deviceName == null ? "" : deviceName) + " " + getString(R.string.to_your_account));
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.layout_purchase_sensor:
				// A row with no store URL ignores taps instead of opening an empty page.
				if(!TextUtils.isEmpty(sensorStoreUrl)) {
					Intent intent = new Intent(PPPurchaseActivity.this, PPMarketWebViewActivity.class);
					intent.putExtra("URL", sensorStoreUrl);
					startActivity(intent);
				}
				break;
			case R.id.layout_purchase_gateway:
				// Same rule as the sensor row, applied to the gateway store URL.
				if(!TextUtils.isEmpty(gatewayStoreUrl)) {
					Intent intent = new Intent(PPPurchaseActivity.this, PPMarketWebViewActivity.class);
					intent.putExtra("URL", gatewayStoreUrl);
					startActivity(intent);
				}
				break;
			case R.id.btn_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
}
