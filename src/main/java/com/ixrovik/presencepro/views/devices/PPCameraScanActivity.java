package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.remotecontrol.PPDevicesFragment;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;

/**
 * Scans the QR code of a device with the camera, decoding each preview frame with zxing. With
 * NeedAddResult the code goes back to the caller as QR_RESULT; otherwise it is left in
 * PPDevicesFragment.scannedCode, which sets the device up when the device list resumes.
 */
public class PPCameraScanActivity extends Activity {
	private static final String TAG = PPCameraScanActivity.class.getSimpleName();

	private Camera camera = null;
	private CameraPreview cameraPreview = null;
	private FrameLayout previewLayout = null;
	private TextView titleText = null;
	private Button buyButton = null;

	private final Handler focusHandler = new Handler();
	private final QRCodeReader qrReader = new QRCodeReader();

	private String storeUrl = null;
	private String deviceName = null;
	private boolean needAddResult = false;
	private boolean scanned = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera_scan);

		storeUrl = getIntent().getStringExtra("StoreURL");
		deviceName = getIntent().getStringExtra("DeviceName");
		needAddResult = getIntent().getBooleanExtra("NeedAddResult", false);

		titleText = (TextView) findViewById(R.id.tv_title);
		titleText.setText(String.format(getString(R.string.camera_scan_title), deviceName == null ? "" : deviceName));
		previewLayout = (FrameLayout) findViewById(R.id.fl_camera_preview);
		buyButton = (Button) findViewById(R.id.btn_buy);
		buyButton.setVisibility(storeUrl == null || storeUrl.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			AppLogger.logError(TAG, "camera not available: " + e.getMessage());
			camera = null;
		}
		if (camera == null) {
			titleText.setText(R.string.camera_scan_unavailable);
			return;
		}
		// The preview sets the frame callback again each time its surface changes.
		camera.setPreviewCallback(previewCallback);
		cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
		previewLayout.addView(cameraPreview);
	}

	@Override
	protected void onPause() {
		super.onPause();
		focusHandler.removeCallbacks(doAutoFocus);
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (cameraPreview != null) {
			previewLayout.removeView(cameraPreview);
			cameraPreview = null;
		}
	}

	public void onCancelClicked(View v) {
		finish();
	}

	public void onHelpClicked(View v) {
		startActivity(new Intent(this, PPQrScanHelpActivity.class));
	}

	public void onBuyClicked(View v) {
		Intent intent = new Intent(this, PPMarketWebViewActivity.class);
		intent.putExtra("URL", storeUrl);
		startActivity(intent);
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera frameCamera) {
			if (scanned || camera == null) {
				return;
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			String code = decode(data, size.width, size.height);
			if (code != null) {
				scanned = true;
				onScanned(code);
			}
		}
	};

	// Focus is asked for again a second after each focus ends, so the code comes into focus
	// whatever its distance.
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera focusCamera) {
			focusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private final Runnable doAutoFocus = new Runnable() {
		@Override
		public void run() {
			if (camera != null && !scanned) {
				camera.autoFocus(autoFocusCallback);
			}
		}
	};

	/**
	 * The text of the QR code in the luminance (Y) plane of an NV21 preview frame, or null when the
	 * frame holds none.
	 */
	private String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = qrReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			qrReader.reset();
		}
	}

	private void onScanned(String code) {
		AppLogger.logDebug(TAG, "scanned " + code);
		if (needAddResult) {
			Intent result = new Intent();
			result.putExtra("QR_RESULT", code);
			setResult(RESULT_OK, result);
		} else {
			PPDevicesFragment.scannedCode = code;
		}
		finish();
	}
}
