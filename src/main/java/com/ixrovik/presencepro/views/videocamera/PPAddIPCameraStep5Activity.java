/*
 * Builds a QR code from the network details passed by the previous step plus the stored server,
 * port and location, and shows it on screen. It then waits for the new device to appear and opens
 * step six when one does. initViews reads the Intent extras, assembles the query-style payload
 * into qrCodeInfo and renders it once into a cached bitmap. A single one-shot Timer, rebuilt by
 * scheduleTimeout and torn down by cancelTimers, calls requestPendingDevices after a delay.
 * onResume starts a 30-second wait and registers the response handler, and onPause cancels both.
 * onRequestSuccess either waits 10 more seconds or forwards the found device id.
 */
package com.ixrovik.presencepro.views.videocamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.request.ResponseHandler;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;

import java.util.EnumMap;
import java.util.Timer;
import java.util.TimerTask;

public class PPAddIPCameraStep5Activity extends Activity implements ResponseListener {
	private static final String TAG = PPAddIPCameraStep5Activity.class.getSimpleName();

	private Context context;
	private final PresenceManager presenceManager = PresenceManager.getInstance();
	private final PPDeviceManager virtuosoService = PPDeviceManager.getInstance();
	/**
	 * Connects this activity's ResponseListener callbacks to the device manager; it is registered
	 * under TAG only between onResume and onPause.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);

	private Button backButton;
	private Button tryAgainButton;
	private TextView didntWorkText;
	private TextView supportText;
	private TextView infoIcon;

	private ScrollView tryAgainScrollView;
	private RelativeLayout qrCodeLayout;
	private ImageView qrCodeImage;
	/**
	 * Cached render of qrCodeInfo; generateQrCode builds it only while it is null, so later calls
	 * reuse the same image.
	 */
	private Bitmap qrBitmap = null;

	/**
	 * Together with timeoutTimer this describes the one pending poll; both are read and written
	 * under this activity's monitor through the synchronized scheduleTimeout and cancelTimers.
	 */
	private TimerTask timeoutTask = null;
	private Timer timeoutTimer = null;

	private String ssid;
	private String password;
	private String tempKey;
	private String authType;
	private String qrCodeInfo;
	private boolean isOther;

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_add_ipcamera_step5);
		context = this;
		presenceManager.registerActivity(this);
		initViews();
	}

	@Override protected void onResume() {
		super.onResume();
		virtuosoService.registerHandler(responseHandler, TAG);
		// Restarts the first poll each time the screen returns; scheduleTimeout cancels whatever
		// timer initViews left, so at most one poll is pending.
		scheduleTimeout(30000);
	}

	@Override protected void onPause() {
		super.onPause();
		virtuosoService.unregisterHandler(TAG);
		// Stops the pending poll so no request is fired while the screen is not in front; onResume
		// schedules a new one.
		cancelTimers();
	}

	// /////////////////////////////////////////////////////////////////
	// //////////////////// ----------- Helpers -----------------------
	// /////////////////////////////////////////////////////////////////

	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);

		tryAgainButton = (Button) findViewById(R.id.btn_try_again);
		tryAgainButton.setOnClickListener(clickListener);

		didntWorkText = (TextView) findViewById(R.id.tv_didnt_work);
		didntWorkText.setOnClickListener(clickListener);

		tryAgainScrollView = (ScrollView) findViewById(R.id.sv_try_again);

		supportText  = (TextView) findViewById(R.id.tv_support);
		supportText.setOnClickListener(clickListener);

		infoIcon = (TextView) findViewById(R.id.tv_info_Icon);
		infoIcon.setTypeface(PPApp.iconTypeface);
		infoIcon.setText("\uEA34"); //info
		infoIcon.setOnClickListener(clickListener);

		qrCodeImage = (ImageView) findViewById(R.id.iv_qr_code);
		qrCodeLayout = (RelativeLayout) findViewById(R.id.rl_qr_code);
		qrCodeLayout.setOnClickListener(clickListener);

		// String extras that were not supplied come back null, and string concatenation below then
		// writes them as the text null.
		isOther 	= getIntent().getBooleanExtra("OTHER", false);
		ssid		= getIntent().getStringExtra("SSID");
		password	= getIntent().getStringExtra("PASSWORD");
		tempKey		= getIntent().getStringExtra("TEMPKEY");
		authType	= getIntent().getStringExtra("SECURITYTYPE");
		String sPort = PPApp.dataStore.getServerPort();
		String sLocationId = PPApp.dataStore.getLocationId();

		/*
		 * Format of QR Code Information
		 * ssid=<ssid>&pw=<password>[&auth=<auth>]&cloud=<server>:<port>&key=<temp key>&loc=<location id>
		 */
		StringBuilder sbQRCODEinfo = new StringBuilder();
		sbQRCODEinfo.append("ssid="+ssid);
		sbQRCODEinfo.append("&pw="+password);
		// auth is the only optional field: it is left out both when the extra is missing and when
		// it is empty.
		if(authType != null) {
			if(!authType.isEmpty()) sbQRCODEinfo.append("&auth="+authType);
		}
		sbQRCODEinfo.append("&cloud="+PPApp.getServerUrl()+":"+sPort);
		sbQRCODEinfo.append("&key="+tempKey);
		sbQRCODEinfo.append("&loc="+sLocationId);

		AppLogger.logDebug(TAG, "Information for QR Code prepared");

		// With ssid Home, password abc and an empty auth type, the text starts
		// ssid=Home&pw=abc&cloud= followed by the server URL, a colon and the port, then &key= and
		// &loc=.
		qrCodeInfo = sbQRCODEinfo.toString();
		generateQrCode();

		// Schedules the first 30-second wait right after creation; the onResume call that follows
		// replaces it with a fresh one.
		scheduleTimeout(30000);
	}

	// /////////////////////////////////////////////////////////////////
	// ///////////// ----------- Click Listeners -----------------------
	// /////////////////////////////////////////////////////////////////
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_try_again:
				Intent it = new Intent(context, PPAddIPCameraStep6Activity.class);
				startActivity(it);
				break;
			case R.id.tv_info_Icon:
				Intent i = new Intent(context,PPSettingFaqActivity.class);
				startActivity(i);
				break;
			case R.id.tv_support:
				String sURL = "mailto:support@vendor.example";
				Intent itSupport = new Intent(Intent.ACTION_SENDTO, Uri.parse(sURL));
				startActivity(itSupport);
				break;
			// Swaps the QR panel for the help panel and shows the try-again button, which opens
			// step six without a DEVICEID extra.
			case R.id.tv_didnt_work:
				qrCodeLayout.setVisibility(View.GONE);
				tryAgainScrollView.setVisibility(View.VISIBLE);
				tryAgainButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	// /////////////////////////////////////////////////////////////////
	// ///////////// ----------- Responses -----------------------------
	// /////////////////////////////////////////////////////////////////
	@Override public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch(reqid) {
		case 165:
			
			// No new device yet, so ask again in 10 seconds; this repeats on every such response
			// until a device is found or the screen pauses.
			if(virtuosoService.getNewHubDevice() == null) {			
				AppLogger.logDebug(TAG, "CHECKING NEW IP CAMERA");
				scheduleTimeout(10000);
			} else {
				// A device was found: its id goes to step six, and no further poll is scheduled
				// from this branch.
				PPDeviceInfoModel deviceModel = virtuosoService.getNewHubDevice();
				String deviceId = deviceModel.sDeviceId;
				Intent it = new Intent(context, PPAddIPCameraStep6Activity.class);
				it.putExtra("DEVICEID", deviceId);
				startActivity(it);
			}
			AppLogger.logDebug(TAG, "REQ_GET_DEVICE_SEPARATE_INFO SUCCESS");
			break;
		}
	}

	@Override public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		switch(reqid) {
		case 165:
			AppLogger.logError(TAG, "REQ_GET_DEVICE_SEPARATE_INFO FAILURE");
			break;
		}
	}


	/*
	 * Method to generate QR Code
	 */
	public void generateQrCode() {
		try {
			if(qrBitmap == null) {
				QRCodeWriter writer = new QRCodeWriter();
				java.util.EnumMap<EncodeHintType, Object> hints = new java.util.EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hints.put(EncodeHintType.MARGIN, 0);
				// Requests 480 by 480 pixels with no quiet-zone margin; the loops below read the
				// size from the result instead of assuming 480.
				BitMatrix result = writer.encode(qrCodeInfo, BarcodeFormat.QR_CODE, 480, 480, hints);
				int width = result.getWidth();
				int height = result.getHeight();
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					int offset = y * width;
					for (int x = 0; x < width; x++) {
						// Set modules become opaque black and unset ones opaque white, stored row
						// by row so setPixels can use width as the stride.
						pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
					}
				}

				qrBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
				qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}

			qrCodeImage.setImageBitmap(qrBitmap);

		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any pending poll with a new one-shot timer that calls requestPendingDevices after
	 * delay milliseconds; the task captures its own timer in the local variable so it can tell
	 * whether it is still the current one.
	 */
	private synchronized void scheduleTimeout(long delay) {
		cancelTimers();
		final Timer timer = new Timer();
		timeoutTimer = timer;
		timeoutTask = new TimerTask() {
			@Override public void run() {
				// After the request the task cancels its own timer and clears both timer fields
				// if they still refer to it, so a further poll needs a new scheduleTimeout call.
				virtuosoService.requestPendingDevices(TAG);
				timer.cancel();
				synchronized (PPAddIPCameraStep5Activity.this) {
					if (timeoutTimer == timer) {
						timeoutTimer = null;
						timeoutTask = null;
					}
				}
			}
		};
		timer.schedule(timeoutTask, delay);
	}

	/**
	 * With both fields already null this does nothing, which is why scheduleTimeout and onPause
	 * can call it unconditionally.
	 */
	private synchronized void cancelTimers() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}
}
