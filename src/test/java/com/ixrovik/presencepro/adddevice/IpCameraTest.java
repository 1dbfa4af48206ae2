/*
 * Follows the IP camera wizard from the add list through its seven steps. The Wi-Fi scan fills in
 * step 2's network. The password typed at step 3 and the activation key fetched during step 4 both
 * end up in the QR code that step 5 draws. shownCode decodes that code with ZXing. The server is
 * then given the code as a camera would give it. Once step 5 moves on by itself, the name typed at
 * step 7 is checked on the server.
 */
package com.ixrovik.presencepro.adddevice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.ipcamera.PPAddIPCamera;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep1Activity;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep2Activity;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep3Activity;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep4Activity;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep5Activity;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep6Activity;
import com.ixrovik.presencepro.views.videocamera.PPAddIPCameraStep7Activity;
import com.ixrovik.server.NewDevices;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.jupiter.myplace.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An IP camera joins the place's Wi-Fi from the QR code the app shows, and is named. */
public class IpCameraTest extends AddDeviceTestBase {

	/** The text of the QR code the screen shows. */
	private static String shownCode(ImageView image) throws Exception {
		// The bitmap's pixels are copied into an ARGB int array with the width as stride, the form
		// RGBLuminanceSource expects.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// the image is the code alone, without a quiet zone: read as such (a photo-style search misses some codes)
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	@Test
	public void cameraReadsShownCodeJoinsAndIsNamed() throws Exception {
		createAccount(false);
		// The next scan will report these networks; Home is the one step 2 is expected to show.
		wifiFinds("Home", "Neighbour");
		signInToDevices();
		PPAddDeviceActivity add = openAddList();
		addRow(add, "IP Camera").performClick();
		PPAddIPCamera entry = next(add, PPAddIPCamera.class);
		PPAddIPCameraStep1Activity step1 = next(entry, PPAddIPCameraStep1Activity.class);
		step1.findViewById(R.id.btn_next).performClick();
		PPAddIPCameraStep2Activity step2 = next(step1, PPAddIPCameraStep2Activity.class);
		// Broadcasting that scan results are ready and idling the main looper delivers them to
		// step 2 before its SSID text is read.
		context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Home", ((TextView) step2.findViewById(R.id.tv_ssid)).getText().toString());

		step2.findViewById(R.id.btn_next).performClick();
		PPAddIPCameraStep3Activity step3 = next(step2, PPAddIPCameraStep3Activity.class);
		((TextView) step3.findViewById(R.id.et_network_password)).setText("wifi-secret");
		step3.findViewById(R.id.btn_next).performClick();
		PPAddIPCameraStep4Activity step4 = next(step3, PPAddIPCameraStep4Activity.class);
		// The wait ends once the device manager holds an activation key, which the QR code on step
		// 5 must carry.
		waitFor(() -> PPDeviceManager.getInstance().getDeviceActivate().getActivationKey() != null);
		Thread.sleep(200); // the answer's message follows its model
		// Idling runs whatever the answer posted to the main thread, so Next acts on the finished
		// step.
		shadowOf(Looper.getMainLooper()).idle();
		step4.findViewById(R.id.btn_next).performClick();

		final PPAddIPCameraStep5Activity step5 = next(step4, PPAddIPCameraStep5Activity.class);
		String code = shownCode((ImageView) step5.findViewById(R.id.iv_qr_code));
		String key = PPDeviceManager.getInstance().getDeviceActivate().getActivationKey();
		// Only prefix and suffix are pinned because the cloud value between them is not fixed by
		// the test; the code is passed as the assertion message so a failure prints it.
		assertTrue(code, code.startsWith("ssid=Home&pw=wifi-secret&auth=[WPA2-PSK-CCMP][ESS]&cloud="));
		// key must be the one step 4 received, and loc the account's first location id.
		assertTrue(code, code.endsWith("&key=" + key + "&loc=" + account.locations.get(0).id));
		// activateFromQrCode gives the decoded code to the server under the id CAM-7001-1, as the
		// camera would after reading it.
		NewDevices.activateFromQrCode(server, code, "CAM-7001-1", "IP Camera");
		// Peeking, unlike getNextStartedActivity, leaves the started intent in place, so next()
		// below can still take step 6.
		waitFor(() -> shadowOf(step5).peekNextStartedActivity() != null, 45000); // its first look is 30 s on

		PPAddIPCameraStep6Activity step6 = next(step5, PPAddIPCameraStep6Activity.class);
		step6.findViewById(R.id.btn_next).performClick();
		PPAddIPCameraStep7Activity step7 = next(step6, PPAddIPCameraStep7Activity.class);
		((TextView) step7.findViewById(R.id.et_enter_name)).setText("Porch");
		step7.findViewById(R.id.btn_done).performClick();
		// The name reaches the server asynchronously, so desc is polled rather than read once.
		waitFor(() -> "Porch".equals(deviceField("CAM-7001-1", "desc")));
		assertEquals("7001", deviceField("CAM-7001-1", "type"));
	}
}
