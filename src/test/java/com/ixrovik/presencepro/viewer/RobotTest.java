package com.ixrovik.presencepro.viewer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.camera.RelayViewer;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.camera.PPLocalViewerActivity;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.presencepro.views.devices.PPRobotListActivity;
import com.ixrovik.virtuoso.models.PPDeviceCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A robot mount paired on the robot list carries the camera, and the viewer's fling moves it; its vantage points. */
public class RobotTest extends ViewerTestBase {
	private final Map<String, BluetoothGattCharacteristic> motors = new HashMap<String, BluetoothGattCharacteristic>();
	private ShadowBluetoothGatt robotGatt;

	@Test
	public void pairedRobotCalibratesAndFollowsViewerFling() throws Exception {
		PPLocalViewerActivity viewer = viewerOfCalibratedRobot();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the player takes gestures
		byte[] before = robotGatt.getLatestWrittenBytes();
		long t = SystemClock.uptimeMillis();
		viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 305, 0));
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 700, 310, 0));
		waitFor(() -> !Arrays.equals(before, robotGatt.getLatestWrittenBytes()));
	}

	/** Issues 18 and 24: a vantage point placed and named from the viewer keeps the robot's place, name and stay for a viewer opened later; moving to it from the relay turns the robot there. */
	@Test
	public void vantagePointKeepsRobotPlaceAndMovesBackToIt() throws Exception {
		PPLocalViewerActivity viewer = viewerOfCalibratedRobot();
		viewer.vantagePointsOptionLayout.performClick();
		viewer.vantagePointAdditionLayout.performClick();
		waitFor(() -> PPLocalCameraActivity.deviceCommand.getVantageConfigurationStatus() == 1); // the camera is told point 1 is being placed
		report("0000d002", 300); report("0000d004", 60); // the viewer's flings turned the robot here
		viewer.vantagePointNext.performClick();
		PPDeviceCommand heard = (PPDeviceCommand) field(viewer, "deviceCommand");
		waitFor(() -> heard.getVantagePointAtIndex(0).getHorizontal() == 300);
		assertEquals(60, heard.getVantagePointAtIndex(0).getVertical());
		assertEquals("0", PPLocalCameraActivity.deviceCommand.getVantageSequence());

		// named and timed in the editor that Next opened; a viewer opened later lists it so, at its place
		type(viewer.vantagePointNameEdit, "Front window");
		pickNext(viewer.vantagePointTimeLayout); // 10 s -> 15 s
		waitFor(() -> PPLocalCameraActivity.deviceCommand.getVantagePointAtIndex(0).getTimer() == 15);
		closeViewer();
		PPLocalViewerActivity later = openPlayingViewer();
		later.vantagePointsOptionLayout.performClick();
		waitFor(() -> "Front window".equals(later.vantagePointOneName.getText().toString()));
		assertEquals("15 sec", later.vantagePointOneStatus.getText().toString());
		assertEquals(300, ((PPDeviceCommand) field(later, "deviceCommand")).getVantagePointAtIndex(0).getHorizontal());

		report("0000d002", 700); report("0000d004", 20); // turned away since
		RelayViewer other = RelayViewer.join(server, account(), cameraDeviceId);
		other.command("robotVantageMoveToIndex", "0");
		// 8 large steps counter-clockwise (0x52 0x38), then 4 small steps up, the last write
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return Arrays.equals(new byte[] {0x75, 0x34}, robotGatt.getLatestWrittenBytes());
		});
		other.closeBlocking();
	}

	/** Pairs a robot on the robot list, starts the camera it carries, calibrates it and opens the viewer, which offers vantage points. */
	private PPLocalViewerActivity viewerOfCalibratedRobot() throws Exception {
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice arm = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(arm).setName("PP RobotARM 7");

		// pairing: the add list's 360 camera opens the robot list, which finds the robot
		main = startSignedIn(EMAIL, PASSWORD);
		PPAddDeviceActivity add = openAddList();
		addRow(add, 3103).performClick();
		PPRobotListActivity robots = Robolectric.buildActivity(PPRobotListActivity.class, started(add, PPRobotListActivity.class)).setup().get();
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(arm, null, -60, 0));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(robots.isFinishing());
		assertTrue(PPApp.dataStore.isRobotPaired());

		// the camera screen connects to the robot, which calibrates
		startCamera();
		robotComesUp(arm);
		waitFor(() -> "1".equals(parameter("robotConnectionStatus")));
		calibrate();

		PPLocalViewerActivity viewer = openPlayingViewer();
		waitFor(() -> viewer.vantagePointsOptionLayout.getVisibility() == View.VISIBLE);
		return viewer;
	}

	/** The robot's motors are at 0, 0 with ranges 1000 and 200; the robot answers as its firmware does. */
	private void robotComesUp(BluetoothDevice arm) {
		BluetoothGatt gatt = shadowOf(arm).getBluetoothGatts().get(0);
		robotGatt = shadowOf(gatt);
		BluetoothGattService armService = new BluetoothGattService(uuid("00001016"), 0);
		for (String id : new String[] {"00001013", "00001018", "00001014", "00001011"}) characteristic(armService, id);
		BluetoothGattService motor = new BluetoothGattService(uuid("0000d000"), 0);
		for (String id : new String[] {"0000d001", "0000d002", "0000d003", "0000d004", "0000d005", "0000d006", "0000d007", "0000d008", "0000d009"}) {
			motors.put(id, characteristic(motor, id));
			robotGatt.allowCharacteristicNotification(motors.get(id));
		}
		BluetoothGattService reset = new BluetoothGattService(uuid("0000ab14"), 0);
		characteristic(reset, "0000ab15");
		robotGatt.addDiscoverableService(armService);
		robotGatt.addDiscoverableService(motor);
		robotGatt.addDiscoverableService(reset);
		shadowOf(arm).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The motors report while the robot measures its steps and bows, until it is ready. */
	private void calibrate() throws Exception {
		report("0000d001", 0); report("0000d002", 0); report("0000d008", 1000);
		report("0000d003", 0); report("0000d004", 0); report("0000d009", 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		report("0000d008", 1000); report("0000d009", 200); report("0000d001", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		report("0000d002", 50); report("0000d001", 0); // one large step
		report("0000d004", 10); report("0000d003", 0); // one small step
		Object robot = field(camera, "robot");
		for (int i = 0; i < 12 && !(Boolean) field(robot, "initDone"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// the motors reach the positions they were sent to and stop
			report("0000d002", (Integer) field(robot, "targetHorizontal")); report("0000d004", (Integer) field(robot, "targetVertical"));
			report("0000d001", 0); report("0000d003", 0);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, robot.getClass().getMethod("getState").invoke(robot));
	}

	private void report(String id, int value) {
		BluetoothGattCharacteristic c = motors.get(id);
		c.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		robotGatt.getGattCallback().onCharacteristicChanged(null, c);
	}

	private String parameter(String name) {
		com.alibaba.fastjson.JSONArray parameters = storedCamera().getJSONArray("parameters");
		for (int i = 0; i < parameters.size(); i++) {
			if (name.equals(parameters.getJSONObject(i).getString("name"))) return parameters.getJSONObject(i).getString("value");
		}
		return null;
	}

	private static UUID uuid(String prefix) {
		return UUID.fromString(prefix + "-d102-11e1-9b23-00025b00a5a5");
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		return c;
	}
}
