/*
 * Finds a nearby robot over Bluetooth LE and records it for the caller. Start-up checks run in
 * order: BLE support (else a dialog that closes the screen), then Bluetooth on (else a system
 * request whose refusal closes the screen), then a location prompt. From that prompt the scan
 * starts either directly or after the location settings screen. The controller's completion
 * callback stores matching devices, sets result 3210 and exits. robotManager holds the live
 * controller, and stopScanAndExit or onDestroy releases it, whichever runs first.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.robot.KubiController;
import com.ixrovik.presencepro.robot.RobotDevice;
import com.ixrovik.presencepro.robot.RobotScanCallback;
import com.ixrovik.virtuoso.VirtuosoUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PPRobotListActivity extends Activity
{
	private static final String TAG = PPRobotListActivity.class.getSimpleName();
	private Button backButton;
	private Context context = null;
	/**
	 * Set once a matching device is seen and never cleared. It decides both the result and whether
	 * the pairing flag is saved on exit.
	 */
	private boolean robotFound = false;
	private List<RobotDevice> scannedDevices = null;

	private KubiController robotManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_p360_device);
		context = this;
		this.setupBluetooth();
	}

	@Override
	protected void onDestroy()
	{
		if(robotManager != null)
		{
			// stopScanAndExit nulls robotManager, so this release runs only when the screen is
			// destroyed without going through it.
			robotManager.setScanning(Boolean.valueOf(false));
			robotManager.release();
			robotManager = null;
		}
		super.onDestroy();
	}

	private void setupBluetooth()
	{
		initIcon();
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopScanAndExit();
			}
		});

		scannedDevices = new ArrayList<RobotDevice>();

		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			showBleNotSupported();
		} else if(!isBluetoothEnabled())
		{
			final Intent m_enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The result arrives in onActivityResult under 3113.
			startActivityForResult(m_enableBtIntent, 3113);
		} else
		{
			showLocationPrompt();
		}
	}

	public static void removeRobotBonds()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter != null)
		{
			Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
			for(BluetoothDevice btd : bondedDevices)
			{
				// Devices with no name are skipped, and every bonded device whose name contains
				// "PP RobotARM" is unpaired.
				if(btd.getName() != null && btd.getName().contains("PP RobotARM"))
				{
					try
					{
						// removeBond is not part of the public SDK, so it is looked up and called
						// by reflection. A failure is logged and the loop moves on to the next
						// device.
						Method method = btd.getClass().getMethod("removeBond", (Class[])null);
						method.invoke(btd, (Object[])null);
					} catch(Exception e)
					{
						e.printStackTrace();
						AppLogger.logError(TAG, "Unable to remove ROBOT bond.");
					}
				}
			}
		}
	}

	RobotScanCallback robotScanCallback = new RobotScanCallback()
	{
		@Override
		public void robotScanComplete(KubiController manager, List<RobotDevice> devices)
		{
			AppLogger.logDebug(TAG, "robotScanComplete :: size is:" + devices.size());

			if(!scannedDevices.contains(devices))
			{
				// Replaces the contents with this scan's results, keeping the same list object.
				scannedDevices.clear();
				scannedDevices.addAll(devices);
			}
			try
			{
				// The threshold stays at -100, so every device above it with a device handle and a
				// matching name is stored, in list order. For example, matches at -60 and then -80
				// are both passed to setRobotDevice, the -80 one last. Devices at -100 or below
				// are skipped.
				int iLastRSSI = -100;
				for(RobotDevice result : scannedDevices)
				{
					if(result.getRssi() > iLastRSSI)
					{
						if(result.getDevice() != null)
						{
							String name = result.getName();
							if(name.contains("PP RobotARM"))
							{
								PPApp.dataStore.setRobotDevice(result.getDevice());
												robotFound = true;
							}
						}
					}
				}

				// robotFound can still be true from an earlier scan even when this one matched
				// nothing.
				if(robotFound)
				{
					// Custom result code for the caller; stopScanAndExit then finishes the screen.
					setResult(3210);
					Toast.makeText(context,getString(R.string.connecting_to_presence_360), Toast.LENGTH_SHORT).show();
					stopScanAndExit();
				} else
				{
					Toast.makeText(context,getString(R.string.failed_to_find_presence_360), Toast.LENGTH_SHORT).show();
				}
			} catch(IllegalStateException e)
			{
				Toast.makeText(context,getString(R.string.failed_to_find_presence_360), Toast.LENGTH_SHORT).show();
						 e.printStackTrace();
			}
		}

		@Override
		public void robotManagerStatusChanged(KubiController manager, int oldStatus, int newStatus)
		{
			AppLogger.logDebug(TAG, "robotManagerStatusChanged : status :" + newStatus);
		}

		@Override
		public void robotManagerFailed(KubiController manager, int reason)
		{
			AppLogger.logDebug(TAG, "robotManagerFailed :reason" + reason);
		}

		@Override
		public void robotDeviceFound(KubiController manager, RobotDevice device)
		{
			AppLogger.logDebug(TAG, "robotDeviceFound : device name" + device.getName());
		}
	};

	private void startRobotScan()
	{
		// Existing robot bonds are dropped before every scan.
		removeRobotBonds();
		robotManager = KubiController.getInstance(true);
		robotManager.setCallback(robotScanCallback);
		AppLogger.logDebug(TAG, "findRobot");
		robotManager.findRobot();

		if(CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		// Any showing progress dialog is hidden first, so only one is up during the scan.
		CommonDialogs.showProgressDialog(context, true);
	}

	private void showLocationPrompt()
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(context).setMessage(R.string.turn_on_location_for_ble_service).setPositiveButton(R.string.setting_title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				openLocationSettings(); // 설정
			}
		}).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startRobotScan(); //Presence 360 디바이스 검색 시작(블루투스 검색)
			}
		});
		AlertDialog ad = ab.create();
		ad.show();
	}

	private void initIcon()
	{
		TextView iconPresence360 = (TextView)findViewById(R.id.iv_presence_360);
		iconPresence360.setTypeface(PPApp.iconTypeface);
		iconPresence360.setText("\uea7c");
	}

	private void openLocationSettings()
	{
		// If location is already on, scanning starts at once. Otherwise the settings screen opens
		// under 3211.
		if(!VirtuosoUtils.isLocationEnabled(context))
		{
			final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivityForResult(intent, 3211);
		} else
		{
			startRobotScan(); // Presence 360 디바이스 검색 시작(블루투스 검색)
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			case 3113:

				if(resultCode == RESULT_OK)
				{// APP 기동시 Bluetooth 사용여부 확인(startActivityForResult 사용)
					// User chose to enable BT
					showLocationPrompt();
				} else
				{
					finish();
				}
				break;
			case 3211:
				// Scanning starts on return from settings, whatever the user chose there.
				startRobotScan();
				break;
			default:
				break;
		}
	}

	private static boolean isBluetoothEnabled()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Reached only after the BLE feature check passes.
		return bluetoothAdapter.isEnabled();
	}

	private void showBleNotSupported()
	{
		DialogHelper.createTextDialog(this, R.string.dismiss, getString(R.string.ble_not_support), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
	}

	private void stopScanAndExit()
	{
		if(CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		if(robotManager != null)
		{
			robotManager.setScanning(Boolean.valueOf(false));
			robotManager.release();
		}
		robotManager = null;

		if(robotFound)
		{
			// Pairing is recorded only if a robot was found. Backing out before then just closes
			// the screen.
			PPApp.dataStore.setRobotPaired(true);
		}

		finish();
	}
}
