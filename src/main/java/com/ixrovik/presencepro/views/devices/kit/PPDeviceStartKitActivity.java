/*
 * Starts kit setup by fetching supported device types, scanning a kit QR code, asking the device
 * manager to set up the scanned device, and then handing off to pairing. The scan button shows a
 * progress dialog and requests device types. The 260 success picks type 10031 and opens
 * PPCameraScanActivity for a result under request code 257. onActivityResult passes the scanned
 * text to processQrResult, which sends requestDeviceSetup. A 166 success whose registered id
 * contains "LCGW" opens PPAddKitParingActivity with the store URL kept from the 260 step.
 * Responses reach this activity through requestHandler only between onResume and onPause.
 */
package com.ixrovik.presencepro.views.devices.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorContactActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorInputCodeActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorLocationActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorSettingActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorVerbalPwdActivity;
import com.ixrovik.presencepro.views.monitor.PPMonitorWelcomeActivity;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPAddDeviceAttributeModel;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;

public class PPDeviceStartKitActivity extends Activity implements ResponseListener {

	private static final String TAG = PPDeviceStartKitActivity.class.getSimpleName();
	private PPDeviceManager deviceService = PPDeviceManager.getInstance();
	private ResponseHandler requestHandler = new ResponseHandler(this);
	/**
	 * Raw text returned by the camera screen; set in onActivityResult and reset to null once
	 * processQrResult has used it.
	 */
	private String qrResult = null;
	private String qrCode = null;
	private String[] qrParts = null;
	/**
	 * Set by isValidQrCode to the second '-' segment of the scanned code; sent with the setup
	 * request only when the checksum matches.
	 */
	private String productId = null;
	private Context context = null;
	/**
	 * Store URL taken from the chosen device type's attributes in the 260 response, kept until
	 * openPairing passes it on; null if the type had no such attribute.
	 */
	private String storeUrl = null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_start_kit);
		context = this;
	}

	@Override protected void onResume() {
		super.onResume();
		// Registered under TAG so the manager delivers responses here; the same TAG unregisters it
		// in onPause.
		deviceService.registerHandler(requestHandler, TAG);
	}

	@Override protected void onPause() {
		super.onPause();
		// Stops callbacks while another screen, such as the camera scan, is in front.
		deviceService.unregisterHandler(TAG);
	}

	public void onMonitorKitBackClicked(View v) {
		finish();
	}

	/**
	 * The activity closes either way; the setup screens open first only when the session has one
	 * of the two services.
	 */
	public void onMonitorKitSetupLaterClicked(View v) {
		if (UserSession.getInstance().hasFplService() || UserSession.getInstance().hasMyPlaceService()) {
			openSetupStep();
		}
		finish();
	}

	private void openSetupStep() {

		Intent intent = new Intent();
		// The saved step picks the screen: 0 welcome, 1 location, 2 contacts starting at index 0,
		// 3, 4 or 6 verbal password, 7 input code, and any other value, such as 5, the settings
		// screen.
		int step = AppConfig.getInstance().getPrefs().getSetupStep();
		switch (step) {
			case 1:
				intent.setClass(this, PPMonitorLocationActivity.class);
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				break;
			case 2:
				intent.setClass(this, PPMonitorContactActivity.class);
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				intent.putExtra("PLACE_KEY_INDEX_CONTACT", 0);
				break;
			case 3:
			case 4:
			case 6:
				intent.setClass(this, PPMonitorVerbalPwdActivity.class);
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				break;
			case 7:
				intent.setClass(this, PPMonitorInputCodeActivity.class);
				intent.putExtra("PLACE_KEY_INPUT_CODE", 1);
				intent.putExtra("PLACE_KEY_IS_SETUP", true);
				break;
			case 0:
				intent.setClass(this, PPMonitorWelcomeActivity.class);
				intent.putExtra("Need_Skip_Setup", false);
				break;
			default:
				intent.setClass(this, PPMonitorSettingActivity.class);
		}
		startActivity(intent);
	}

	public void onStartKitScanClicked(View v) {
		// The progress dialog stays up until the 260 response, success or failure, calls
		// hideProgress.
		startScan();
		sendAvailableStatus();
	}

	@Override public void onRequestSuccess(final int reqid, final int arg1, final int arg2, final Object result, String sessionID) {
		PPAddDeviceModel product = null;

		switch (reqid) {
			case 150:
				AppLogger.logDebug(TAG, "REQ_DEVICE_REGISTRATION RES_SUCCESS");
				// Both success and failure of request 150 refresh the pending device list; failure
				// also sets a flag in the data store.
				deviceService.requestPendingDevices(TAG);
				break;
			case 165:
				CommonDialogs.hideProgressDialog ();
				AppLogger.logDebug(TAG, "REQ_GET_DEVICE_SEPARATE_INFO SUCCESS");
				break;
			case 166:
				AppLogger.logDebug(TAG, "REQ_DEVICE_REGISTRATION RES_SUCCESS");
				// Only ids containing "LCGW" move on to pairing; any other registered id leaves
				// this screen open.
				String regGatewayId = deviceService.getRegisterDeviceId();
				if (regGatewayId.contains("LCGW")) {
					openPairing(regGatewayId);
				}
				break;
			case 260:
				hideProgress();
				// Takes the first supported type whose id is 10031; if the list is null or has
				// none, no scan screen opens and only the progress dialog is closed.
				List<PPAddDeviceModel> addDeviceModelArrayList = deviceService.getAddDeviceTypes();
				if (addDeviceModelArrayList != null) {
					for (PPAddDeviceModel item : addDeviceModelArrayList) {
						if (item.getDeviceTypeId() == 10031) {
							product = item;
							break;
						}
					}
				}

				if (product != null) {
					Intent intent = new Intent(this, PPCameraScanActivity.class);
					// Kept in the field because openPairing needs it after the later 166 response,
					// long after this callback returns.
					storeUrl = getStoreUrl(product);
					intent.putExtra("StoreURL", storeUrl);
					intent.putExtra("DeviceName", product.getName());
					intent.putExtra("NeedAddResult", true);
					// The scanned text comes back through onActivityResult under request code 257.
					startActivityForResult(intent, 257);
				}

				AppLogger.logDebug(TAG, "REQ_GET_SUPPORTED_PRODUCTS SUCCESS");
				break;
		}
	}

	@Override public void onRequestFailure(final int reqid, final int arg1, final int arg2, final Object result, String sessionID) {

		switch (reqid) {
			case 150:
				AppLogger.logError(TAG, "REQ_DEVICE_REGISTRATION FAILURE");
				deviceService.requestPendingDevices(TAG);
				PPApp.dataStore.setDeviceRegistrationFailed(true);
				break;
			case 165:
				AppLogger.logError(TAG, "REQ_GET_DEVICE_SEPARATE_INFO FAILURE");
				break;
			case 166:
				AppLogger.logError(TAG, "REQ_DEVICE_REGISTRATION FAILURE");
				break;
			case 260:
				hideProgress();
				AppLogger.logError(TAG, "REQ_GET_SUPPORTED_PRODUCTS FAILURE");
				break;
		}

		// Checked after the switch, so a failure for any request id with arg2 equal to 22 shows
		// the dialog, with the result's text as message and a fixed string as title.
		if (arg2 == 22) {
			showDialog(result.toString(), getString(R.string.err_msg_device_belong_other));
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled scans, other request codes and a null intent are ignored, and qrResult stays
		// null.
		if (requestCode == 257 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				qrResult = data.getStringExtra("QR_RESULT");
				processQrResult();
			}
		}
	}

	/**
	 * Returns the value of the first attribute named "myplaceStoreUrl", skipping attributes with a
	 * null name; returns null when the list is null or nothing matches.
	 */
	private String getStoreUrl(PPAddDeviceModel item) {

		if (item.getAttrbuteList() != null) {
			for (PPAddDeviceAttributeModel attributeModel : item.getAttrbuteList()) {
				if (attributeModel.getAttrName() != null) {
					if (attributeModel.getAttrName().equals("myplaceStoreUrl")) {
						String sStoreUrl = attributeModel.getAttrValue();
						AppLogger.logDebug(TAG, "store url = " + sStoreUrl);
						return sStoreUrl;
					}
				}
			}
		}
		return null;
	}

	private void sendAvailableStatus() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("attrName", "available");
		// The JSON body only names the attribute to filter on; the answer comes back as request
		// 260.
		deviceService.requestAddDeviceTypes(TAG, jsonObj, null, false);
	}

	private void startScan() {

		// Closing any open dialog first keeps only one progress dialog on screen.
		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog ();

		CommonDialogs.showProgressDialog(this, false);
	}

	private void hideProgress() {

		if (CommonDialogs.isProgressShowing()) {
			CommonDialogs.hideProgressDialog ();
		}
	}

	private void processQrResult() {
		// 일부는 URL안에 QR시드를 포함한다. 따라서 이시드를 스크랩 해내는 작업이 필요하다.
		if (qrResult.contains("s=")) {
			// Everything after the first "s=" is the code, so text ending in "?s=AB-12-140" yields
			// "AB-12-140"; text without "s=" is used whole.
			qrCode = qrResult.substring(qrResult.indexOf("s=") + 2);
			AppLogger.logDebug(TAG, "This include URL in QRCODE = " + qrCode);
		} else {
			qrCode = qrResult;
			AppLogger.logDebug(TAG, "This doesnt include URL in QRCODE = " + qrCode);
		}

		// '-'가 포함된 코드만 장치 설정을 요청한다. 체크섬이 맞으면 제품 ID도 함께 보낸다.
		if (qrCode.contains("-")) {
			qrParts = qrCode.split("-");
			if (isValidQrCode(qrCode)) {
				deviceService.requestDeviceSetup(TAG, qrCode, productId);
			} else {
				deviceService.requestDeviceSetup(TAG, qrCode, (String) null);
			}
		}
		// Cleared so the next scan result is read fresh.
		qrResult = null;
	}

	/**
	 * Needs at least three '-' segments: the first is the MAC seed, the second becomes productId,
	 * and the third is the given checksum.
	 */
	public boolean isValidQrCode(String sQRCode) {

		String[] sSplitScandId = sQRCode.split("-");
		if (sSplitScandId.length < 3) {
			return false;
		}

		String sMac = sSplitScandId[0];
		// Overwritten before the checksum is known, so productId holds this code's second segment
		// even when false is returned; with fewer than three segments it keeps its earlier value.
		productId = sSplitScandId[1];
		String sCheckSum = sSplitScandId[2];

		//변환을 위해 시드를 처리한다.
		String sMacPid = sQRCode;
		// Keeps the code up to and including the last '-', so "AB-12-140" becomes "AB-12-".
		sMacPid = sMacPid.substring(0, sMacPid.lastIndexOf("-") + 1);

		AppLogger.logDebug(TAG, "Scanned this Device ID: " + sQRCode);
		AppLogger.logDebug(TAG, "Unique Seed (i.e. MAC) = " + sMac);

		if (productId != null) {
			try {
				// The parse result is only logged; a non-numeric product id does not make the code
				// invalid.
				Integer.parseInt(productId);
				AppLogger.logDebug(TAG, "The Product ID is numeric, so it looks ok.");
			} catch (Exception e) {
				AppLogger.logDebug(TAG, "The Product ID is not numeric, which is incorrect.");
			}
		}
		AppLogger.logDebug(TAG, "Product ID = " + productId);
		AppLogger.logDebug(TAG, "Checksum = " + sCheckSum);

		//체크섬을 제외한 부분의 문자 값 합계를 계산한다.
		char[] chCode = new char[sMacPid.length()];
		String[] sCode = new String[sMacPid.length()];
		String[] xCode = new String[sMacPid.length()];
		int nSum = 0;
		for (int i = 0; i < sMacPid.length(); i++) {
			chCode[i] = sMacPid.charAt(i);
			xCode[i] = String.format("0x%02x", (int) chCode[i]);
			sCode[i] = Character.toString(chCode[i]);
			// For "AB-12-" the running sum is 65+66+45+49+50+45 = 320.
			nSum += chCode[i];
			AppLogger.logDebug(TAG, (sCode[i] + " " + xCode[i] + " " + (int) chCode[i] + " " + nSum));
		}

		// %02x pads to two digits but never truncates, so 320 becomes "140". The comparison below
		// is exact and case-sensitive against lowercase hex, so only a given checksum of "140"
		// passes.
		String sCalCheckSum = String.format("%02x", nSum);
		AppLogger.logDebug(TAG, "SUM = " + sCalCheckSum);
		AppLogger.logDebug(TAG, "Checksum we were given was " + sCheckSum);

		if (sCalCheckSum.equals(sCheckSum)) {
			AppLogger.logDebug(TAG, "Checksum is correct ");
			return true;
		} else {
			AppLogger.logDebug(TAG, "Checksum is Not correct ");
			return false;
		}
	}

	public void openPairing(String deviceid) {
		// Sends the storeUrl saved from the 260 response and the same device type 10031 chosen
		// there; finish() drops this screen so back skips past it.
		Intent i = new Intent(context, PPAddKitParingActivity.class);
		i.putExtra("DeviceID", deviceid);
		i.putExtra("StoreURL", storeUrl);
		i.putExtra("DeviceType", 10031);
		startActivity(i);
		finish();
	}

	private void showDialog(String message, String title) {

		// Parameters arrive as message first, title second; both are placed into the
		// dialog_another_location_device layout.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_another_location_device, null);

		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		tvTitle.setText(title);

		TextView tvMessage = (TextView) view.findViewById(R.id.message);
		tvMessage.setText(message);

		DialogHelper.showViewDialog(this, R.string.dismiss, view);
	}
}
