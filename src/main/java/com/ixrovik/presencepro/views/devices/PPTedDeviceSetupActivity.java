package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceActivateModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 새로운 TED(Energy Meter) 디바이스를 세팅하는 화면
 * 
 */
public class PPTedDeviceSetupActivity extends Activity implements ResponseListener {
	/**
	 * 작업 핸들러 
	 */
	private final DeviceHandler handler = new DeviceHandler(this);
	
	/**
	 * 레이아웃 컨트롤들 
	 */
	private Button btnCancel = null;
	private Button btnOkay = null;
	private Button btnErrorOkay = null;
	private TextView tvPlugGateway = null;
	private TextView tvFoundTed = null;
	private TextView tvDoneVerifying = null;
	private TextView tvConnectWifi = null;
	private TextView tvTedSuccess = null;
	private TextView tvTedError = null;
	private TextView tvCheckWifi = null;
	private ImageView ivWifiIcon = null;
	private ImageView ivTedIcon = null;
	private ProgressBar progressBar = null;
	
	/**
	 * 응답처리용 변수들 
	 */
	private String gatewayId = null;
	private String gatewayVersion = null;
	private String activated = null;
	private String host = null;
	private String mtuId = null;
	private String lastDeviceId = null;
	private String deviceIdentifier = null;
	private String activationResult = null;
	
	/**
	 * 처리용 임시 속성들 
	 */
	private int retryCount = 0;
	private PPDeviceActivateModel activationInfo = null;
	private PPDeviceRegistrationInfoModel registrationInfo = null;
	
	/**
	 * 연결 및 세션매니저 
	 */
	private final ResponseHandler connectionListener = new ResponseHandler(this);
	private final PPDeviceManager sessionManager = PPDeviceManager.getInstance();
	
	/**
	 * 임시 변수들 
	 */
	private String ipAddress = null;
	private String subnetPrefix = null;
	private String deviceHost = null;
	
	
	private XmlFetchTask currentRequest = null;
	private Vector<XmlFetchTask> requestTasks = null;
	private final Executor scanExecutor = Executors.newCachedThreadPool();
	private boolean ipScanStarted = false;
	private boolean activateRequested = false;
	private boolean activationPending = false;
	private boolean tedFound = false;
	
	private int progressTicks = 0;
	private final int maxProgress = 400;
	private Thread progressThread = null;

	private int lastStep = 0;
	private int mode = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.ted_setup);
		
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		sessionManager.registerHandler(connectionListener, "PPTedDeviceSetupActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		sessionManager.unregisterHandler("PPTedDeviceSetupActivity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (progressThread != null) {
			progressThread.interrupt();
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String sessionKey) {
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		
		switch (reqid) {
			case 150 :
			{
				AppLogger.logDebug("PPTedDeviceSetupActivity", "REQ_POST_REGISTER_DEVICE SUCCESS");
			}
			break;
			
			case 159 :
			{			
				this.configureDevice();
				AppLogger.logDebug("PPTedDeviceSetupActivity", "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION SUCCESS");
			}
			break;
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String sessionKey) {
		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog();
		}
		
		switch (reqid) {
			case 150 :
			{
				AppLogger.logError("PPTedDeviceSetupActivity", "REQ_POST_REGISTER_DEVICE FAILURE");
			}
			break;
			
			case 159 :
			{
				AppLogger.logError("PPTedDeviceSetupActivity", "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION FAILURE");
			}
			break;
		}
	}

	public void initViews() {
		this.btnCancel = (Button)findViewById(R.id.btncancel);
		this.btnOkay = (Button)findViewById(R.id.btn_okay);
		
		this.btnCancel.setOnClickListener(this.clickListener);
		this.btnOkay.setOnClickListener(this.clickListener);
		
		this.btnErrorOkay = (Button)findViewById(R.id.btn_error_okay);
		this.btnErrorOkay.setOnClickListener(this.clickListener);
		
		this.tvPlugGateway = (TextView)findViewById(R.id.tv_plug_gateway);
		this.tvFoundTed = (TextView)findViewById(R.id.tv_found_ted);
		this.tvDoneVerifying = (TextView)findViewById(R.id.tv_done_verifying);
		this.tvConnectWifi = (TextView)findViewById(R.id.tv_connect_wifi);
		this.tvTedSuccess = (TextView)findViewById(R.id.tv_ted_success);
		this.tvTedError = (TextView)findViewById(R.id.tv_ted_error);
		this.tvCheckWifi = (TextView)findViewById(R.id.tv_check_wifi);
		
		this.ivWifiIcon = (ImageView)findViewById(R.id.iv_icon_wifi);
		this.ivTedIcon = (ImageView)findViewById(R.id.iv_icon_ted);
		this.progressBar = (ProgressBar)findViewById(R.id.pro);
		
		
		this.requestTasks = new Vector<XmlFetchTask>();
		this.activationInfo = sessionManager.getDeviceActivate();
		this.registrationInfo = new PPDeviceRegistrationInfoModel();
		
		this.progressBar.setMax(this.maxProgress);

		this.progressThread = new Thread() {
			@Override
			public void run() {
				try {
					while (progressTicks <= maxProgress) {
						progressBar.setProgress(progressTicks);
						sleep(1000);
						progressTicks++;
						
						if (progressTicks == 100) {
							progressTicks = 0;
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		
		this.progressThread.start();
		
		if (VirtuosoUtils.getNetworkType(this) == '\u0001') {
			LocalIpThread ipThread = new LocalIpThread();
			ipThread.start();
		} else if (VirtuosoUtils.getNetworkType(this) != '\u0001') {
			this.tvPlugGateway.setVisibility(View.INVISIBLE);
			this.tvConnectWifi.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.INVISIBLE);
			this.ivWifiIcon.setVisibility(View.VISIBLE);
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			if (v == btnCancel) {
				finish();
			} else if (v == btnOkay) {
				Intent intent = new Intent(PPTedDeviceSetupActivity.this, PPNameRegisteredDeviceActivity.class);
				
				intent.putExtra("deviceId", deviceIdentifier);
				intent.putExtra("description", "TED Energy Meter");
				intent.putExtra("deviceType", "1002");
				intent.putExtra("locationId", PPApp.dataStore.getLocationId());
				
				startActivityForResult(intent, 3114);
			} else if (v == btnErrorOkay) {
				finish();
			}
		}
	};
	
	private void configureDevice() {
		if (Integer.parseInt(this.gatewayVersion) < 601)
		{
			currentRequest = new XmlFetchTask();
			currentRequest.execute(new String[]{"http://" + deviceHost + "/api/setSystemData.cgi?FIELD=3ACTH&VALUE=" + activationInfo.getHost()});
			AppLogger.logDebug("PPTedDeviceSetupActivity","Request set system data host");
			currentRequest = new XmlFetchTask();
			currentRequest.execute(new String[]{"http://" + deviceHost + "/api/setSystemData.cgi?FIELD=3ACTP&VALUE="+ activationInfo.getUri()});
			AppLogger.logDebug("PPTedDeviceSetupActivity","Request set system data uri");
			currentRequest = new XmlFetchTask();
			
			currentRequest.execute(new String[]{"http://" + deviceHost + "/api/setSystemData.cgi?FIELD=3ACT&P="+  activationInfo.getPort()+ "&S=" + activationInfo.getSsl() + "&C=" + activationInfo.getActivationKey()});
			AppLogger.logDebug("PPTedDeviceSetupActivity","Request set system data port ssl activatekey");
			ivTedIcon.setVisibility(View.VISIBLE);
			tvFoundTed.setVisibility(View.INVISIBLE);
			tvDoneVerifying.setVisibility(View.VISIBLE);

			progressTicks = 0;	
			
			currentRequest = new XmlFetchTask();
			currentRequest.execute(new String[]{"http://" + deviceHost + "/stats.xml"});
			activateRequested = true;
		} 
		else {
			tvFoundTed.setVisibility(View.INVISIBLE);

			currentRequest = new XmlFetchTask();
			currentRequest.execute(new String[]{"http://" + deviceHost + "/api/thirdparty.xml"});

			deviceIdentifier = "MTU" + this.gatewayId + "-" + this.mtuId;
			
			this.sessionManager.requestDeviceSetupInfo("PPTedDeviceSetupActivity", deviceIdentifier, "1002");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == 3114) {
			finish();
		}
	}
	
	private class XmlFetchTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... params) {
			AppLogger.logDebug("PPTedDeviceSetupActivity", "Http connect request for xml");
			
			String line = "";
			StringBuffer sBuffer = new StringBuffer();
			HttpURLConnection conn = null;
			
			try {
				String urlAddr = params[0];
				
				URL url = new URL(urlAddr);
				conn = (HttpURLConnection) url.openConnection();
				
				if (conn != null) {
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (deviceHost != null && deviceHost.equals(url.getAuthority())) {
						conn.setRequestProperty("API_KEY", PPApp.dataStore.getApiKey());
					}
					conn.setUseCaches(false);

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStreamReader isr = new InputStreamReader(conn.getInputStream());
						BufferedReader br = new BufferedReader(isr);
						
						while (true) {
							line = br.readLine();
							
							if (line == null) {
								break;
							}
							
							sBuffer.append(line);
						}
						
						br.close();
						conn.disconnect();
					}
				}
				
				String responseBody = sBuffer.toString();
				
				AppLogger.logDebug("PPTedDeviceSetupActivity", "url== " + url); 
				AppLogger.logDebug("PPTedDeviceSetupActivity", "xml== " + responseBody);
				
				
				if (responseBody.toString().contains("TED")) {
					int index = url.toString().lastIndexOf("/");
					
					deviceHost = url.toString().substring(7, index);
					handler.sendEmptyMessage(1);
					
					AppLogger.logDebug("PPTedDeviceSetupActivity", "TED  ip address = " + deviceHost);
					tedFound = true;
				}
				
				if (responseBody.contains("CalibratorStatus")) {
					responseBody.replace(" ", "");
					parseXmlResponse(responseBody);
					handler.sendEmptyMessage(gatewayVersion != null ? 2 : 7);
				}
				
				if (responseBody.contains("ThirdParty")) {
					responseBody.replace(" ", "");
					parseXmlResponse(responseBody);
					
					AppLogger.logDebug("PPTedDeviceSetupActivity", "m_bActivate = " + activateRequested);
					
					if (activateRequested && activated.equals("1")) {
						handler.sendEmptyMessage(5);
						activateRequested = true;
						AppLogger.logDebug("PPTedDeviceSetupActivity","SENT CHECK_ACTIVATTION1");
					}
				}
			} catch (Exception e) {
				if (e.getMessage() != null) {
					AppLogger.logError("PPTedDeviceSetupActivity", e.getMessage());
					
					if ((e.getMessage().contains("192.168.0.254")) && !activateRequested) {
						handler.sendEmptyMessage(7);
					}
				} else {
					AppLogger.logError("PPTedDeviceSetupActivity", "Exeption");
				}
				
				if (VirtuosoUtils.getNetworkType(PPTedDeviceSetupActivity.this) != '\u0001') {
					handler.sendEmptyMessage(6);
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			return null;
		}

		
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	private void parseXmlResponse(String response) {
		boolean bGatewayID = false, bGatewayVer = false, bActivated = false, bResult = false;
		boolean bHost = false, bMTUID = false;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			StringBuilder sbDeviceId = new StringBuilder();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT : {
						String sTag = parser.getName();
						AppLogger.logDebug("PPTedDeviceSetupActivity", "START_DOCUMENT sTag = " + sTag);
						break;
					}
					
					case XmlPullParser.END_DOCUMENT : {
						AppLogger.logDebug("PPTedDeviceSetupActivity", "END_DOCUMENT");
						break;
					}
					
					case XmlPullParser.START_TAG : {
						String sTag = parser.getName();
						AppLogger.logDebug("PPTedDeviceSetupActivity", "START_TAG sTag = " + sTag);
						
						if (sTag.equals("GatewayID")) {
							bGatewayID = true;
						} else if (sTag.equals("GWVERSION")) {
							bGatewayVer = true;
						} else if (sTag.equals("Activated")) {
							bActivated = true;
						} else if (sTag.equals("Results")) {
							bResult = true;
						} else if (sTag.equals("Host")) {
							bHost = true;
						} else if (sTag.equals("MTUID1")) {
							bMTUID = true;
						}
						
						break;
					}
					
					case XmlPullParser.END_TAG : {
						parser.getName();
						break;
					}
					
					case XmlPullParser.TEXT : {
						if (bGatewayID) {
							AppLogger.logDebug("PPTedDeviceSetupActivity","TEXT, GatewayID Text = " + parser.getText());
							gatewayId = parser.getText();
							sbDeviceId.append("MTU");
							sbDeviceId.append(gatewayId);
							sbDeviceId.append("-");
							bGatewayID = false;
						} else if (bGatewayVer) {
							AppLogger.logDebug("PPTedDeviceSetupActivity","TEXT, GatewayVer Text = " + parser.getText());
							
							if (parser.getText() != null) {
								gatewayVersion = VirtuosoUtils.extractDigits(parser.getText());
								AppLogger.logDebug("PPTedDeviceSetupActivity","extract digit version = "+ gatewayVersion);
							}
							
							bGatewayVer = false;
						} else if (bActivated) {
							AppLogger.logDebug("PPTedDeviceSetupActivity","TEXT, Activated Text = " + parser.getText());
							activated = parser.getText();
							
							if (activated.equals("1")) {
								handler.sendEmptyMessage(5);
							}
							
							bActivated = false;
						} else if (bResult) {
							AppLogger.logDebug("PPTedDeviceSetupActivity","TEXT, Activated Text = " + parser.getText());
							activationResult = parser.getText();
							bResult = false;
						} else if (bHost) {
							AppLogger.logDebug("PPTedDeviceSetupActivity","TEXT, Host Text = " + parser.getText());
							host = parser.getText();
							bHost = false;
						} else if (bMTUID) {
							AppLogger.logDebug("PPTedDeviceSetupActivity","TEXT, MTUID Text = " + parser.getText());
							
							mtuId = parser.getText();
							sbDeviceId.append(mtuId);
							AppLogger.logDebug("PPTedDeviceSetupActivity","TEXT, DEVICEID Text = "+ sbDeviceId.toString());
							
							lastDeviceId = sbDeviceId.toString();
							deviceIdentifier = lastDeviceId;
							bMTUID = false;
						}
						
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			AppLogger.logError("PPTedDeviceSetupActivity", e.toString());
		}

		AppLogger.logDebug("PPTedDeviceSetupActivity", "Device Id = " + lastDeviceId);
	}
	
	private static class DeviceHandler extends Handler {
		private final WeakReference<PPTedDeviceSetupActivity> activityRef;
		
		public DeviceHandler(PPTedDeviceSetupActivity activity) {
			activityRef = new WeakReference<PPTedDeviceSetupActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			PPTedDeviceSetupActivity wkRef = activityRef.get();
			
			if (msg.what == 0) {
				AppLogger.logDebug("PPTedDeviceSetupActivity", "Recicved Ip address is = " + wkRef.ipAddress);
				
				int index = wkRef.ipAddress.lastIndexOf(".");
				
				// for getting only subip addess with ".", else it will return same ip_address
				wkRef.subnetPrefix = wkRef.ipAddress.substring(0, index + 1);

				AppLogger.logDebug("PPTedDeviceSetupActivity", "subIpAddess Ip address is = " + wkRef.subnetPrefix);
				
				if (!wkRef.ipScanStarted) {
					for (int i = 0; i < 255; i++) {
						wkRef.currentRequest = wkRef.new XmlFetchTask();
						wkRef.currentRequest.executeOnExecutor(wkRef.scanExecutor, new String[] { "http://" + wkRef.subnetPrefix + Integer.toString(i) + "/stats.xml" });
						AppLogger.logDebug("PPTedDeviceSetupActivity", wkRef.subnetPrefix + Integer.toString(i) + "/stats.xml");
						wkRef.requestTasks.add(wkRef.currentRequest);
					}
					
					wkRef.ipScanStarted = true;
				}
			} else if (msg.what == 1) {
				do {
					for (int i = 0; i < wkRef.requestTasks.size(); i++) {
						wkRef.requestTasks.get(i).cancel(true);
						wkRef.requestTasks.remove(i);
						AppLogger.logDebug("PPBlueLineSoftwareUpdateActivity5", "m_vector.size = " + wkRef.requestTasks.size());
					}
				} while (wkRef.requestTasks.size() > 0);
				
				AppLogger.logDebug("PPTedDeviceSetupActivity", "FOUND TED!");
				
				wkRef.tvPlugGateway.setVisibility(View.INVISIBLE);
				wkRef.tvFoundTed.setVisibility(View.VISIBLE);

				wkRef.currentRequest = wkRef.new XmlFetchTask();
				wkRef.currentRequest.execute(new String[] { "http://" + wkRef.deviceHost + "/api/CalibratorStatus.xml" });
			} else if (msg.what == 2) {
				wkRef.sessionManager.requestDeviceActivate("PPTedDeviceSetupActivity", "1004");
			} else if (msg.what == 5) {
				if (wkRef.activated.equals("1")) {
					wkRef.tvDoneVerifying.setVisibility(View.INVISIBLE);
					wkRef.tvFoundTed.setVisibility(View.INVISIBLE);
					wkRef.ivTedIcon.setVisibility(View.INVISIBLE);
					wkRef.tvTedSuccess.setVisibility(View.VISIBLE);
					wkRef.btnOkay.setVisibility(View.VISIBLE);
					wkRef.btnErrorOkay.setVisibility(View.INVISIBLE);
					wkRef.tvTedError.setVisibility(View.INVISIBLE);
					wkRef.progressBar.setVisibility(View.INVISIBLE);
					wkRef.activateRequested = true;

					AppLogger.logDebug("PPTedDeviceSetupActivity", "Activation success");
				}
			} else if (msg.what == 7) {
				AppLogger.logError("PPTedDeviceSetupActivity", "ACTIVATTION FAIL");
				wkRef.tvTedError.setVisibility(View.VISIBLE);
				wkRef.tvDoneVerifying.setVisibility(View.INVISIBLE);
				wkRef.tvPlugGateway.setVisibility(View.INVISIBLE);
				wkRef.btnErrorOkay.setVisibility(View.VISIBLE);
				wkRef.progressBar.setVisibility(View.INVISIBLE);
				wkRef.ivTedIcon.setVisibility(View.INVISIBLE);
			} else if (msg.what == 6) {
				wkRef.tvPlugGateway.setVisibility(View.INVISIBLE);
				wkRef.tvConnectWifi.setVisibility(View.VISIBLE);
				wkRef.progressBar.setVisibility(View.INVISIBLE);
				wkRef.ivWifiIcon.setVisibility(View.VISIBLE);
				
				do {
					for (int i = 0; i < wkRef.requestTasks.size(); i++) {
						wkRef.requestTasks.get(i).cancel(true);
						wkRef.requestTasks.remove(i);
						AppLogger.logDebug("PPTedDeviceSetupActivity", "m_vector.size = " + wkRef.requestTasks.size());
					}
				} while (wkRef.requestTasks.size() > 0);
			}
		}
	}
	
	class LocalIpThread extends Thread {
		@Override
		public void run() {
			String scanAddress = PPApp.dataStore.getEnergyMeterScanAddress();
			if (scanAddress != null) {
				ipAddress = scanAddress;
				handler.sendEmptyMessage(0);
				return;
			}
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface interf = en.nextElement();
					
					for (Enumeration<InetAddress> ips = interf.getInetAddresses(); ips.hasMoreElements();) {
						InetAddress inetAddress = ips.nextElement();
						
						if (!inetAddress.isLoopbackAddress()) {
							AppLogger.logDebug("PPTedDeviceSetupActivity","inetAddress.getHostAddress() : "+ inetAddress.getHostAddress().toString());
							
							if (inetAddress.getHostAddress().toString().length() < 16) {
								ipAddress = inetAddress.getHostAddress().toString();
								handler.sendEmptyMessage(0);
							}
						}
					}
				}
			} catch (SocketException e) {
				AppLogger.logError("Testing",e.toString());
			}
		}
	}
}
