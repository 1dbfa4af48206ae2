/*
 * Drives the QR scanner opened from the add list's gateway row. The first test opens the help page
 * and checks that its bundled HTML is packaged. It then shows a checksummed gateway code; back on
 * the devices tab, the server holds the device as new and its gateway screen opens. The second
 * test shows a code with a bad checksum. It expects a timeout toast, no device on the server and
 * no screen started.
 */
package com.ixrovik.presencepro.adddevice;

import android.webkit.WebView;

import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.presencepro.views.devices.PPGateWayScreenActivity;
import com.ixrovik.presencepro.views.devices.PPQrScanHelpActivity;
import com.jupiter.myplace.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device's QR code is scanned from the add list and set up when the devices tab comes back. */
public class QrCodeTest extends AddDeviceTestBase {

	/** Opens the scanner from the add list's gateway row. */
	private PPCameraScanActivity openScanner() throws Exception {
		createAccount(true);
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "Gateway").performClick();
		return next(add, PPCameraScanActivity.class);
	}

	/** Back from the scanner to the add list, and back from there to the devices tab. */
	private void backToDevices(PPCameraScanActivity scan) throws Exception {
		assertTrue(scan.isFinishing());
		leave(scan);
		PPAddDeviceActivity add = comeBackTo(PPAddDeviceActivity.class);
		add.findViewById(R.id.btn_back).performClick();
		// Idling 300 ms of looper time runs work the back tap posts with a delay before the add
		// list is left.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		leave(add);
		comeBack(main);
	}

	@Test
	public void scannedGatewayCodeIsSetUpAndOpensGatewayScreen() throws Exception {
		PPCameraScanActivity scan = openScanner();
		scan.findViewById(R.id.btn_help).performClick();
		PPQrScanHelpActivity help = next(scan, PPQrScanHelpActivity.class);
		WebView page = (WebView) help.findViewById(R.id.webview);
		assertEquals("file:///android_asset/html/zbar_help/zbar-help.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset proves the file the web view loads is packaged; the stream is closed
		// at once since only its presence matters.
		InputStream asset = help.getAssets().open("html/zbar_help/zbar-help.html");
		asset.close();
		help.findViewById(R.id.btndone).performClick();
		leave(help);
		comeBack(scan);

		// withChecksum completes the partial code, and the result is the id later expected as the
		// gateway's DeviceID and server record.
		String code = withChecksum("LCGW00AA11-10031-");
		// The code arrives inside a URL's s parameter, so the scanner has to pull the id out of
		// the query for the check at the end to pass.
		showCode(scan, "https://qr.example/?s=" + code);
		backToDevices(scan);

		waitForStart(main);
		PPGateWayScreenActivity gateway = next(main, PPGateWayScreenActivity.class);
		assertEquals(code, gateway.getIntent().getStringExtra("DeviceID"));
		assertEquals("10031", deviceField(code, "type"));
		assertEquals("true", deviceField(code, "newDevice"));
	}

	@Test
	public void codeWithBadChecksumIsRefused() throws Exception {
		PPCameraScanActivity scan = openScanner();
		// Given as a bare id without the URL wrapper, and with a last part that fails the
		// checksum.
		showCode(scan, "00AA11-10035-ff");
		backToDevices(scan);

		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The refusal shows as the device-timeout message, and the server keeps no record for the
		// id.
		assertEquals(main.getString(R.string.err_msg_device_timeout), ShadowToast.getTextOfLatestToast());
		assertNull(deviceField("00AA11-10035-ff", "type"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
