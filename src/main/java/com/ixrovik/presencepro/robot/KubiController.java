package com.ixrovik.presencepro.robot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.ixrovik.presencepro.helpers.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches for robots over Bluetooth LE. findRobot scans for SCAN_PERIOD ms, reporting each new
 * device and then the whole list to the callback; getState tells where the controller stands.
 */
public class KubiController {

    private static final String TAG = KubiController.class.getSimpleName();

    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_CONNECTED = 4;

    /** robotManagerFailed reason: the phone has no Bluetooth LE or it is off. */
    public static final int FAIL_NO_BLUETOOTH = 1;

    public static final long SCAN_PERIOD = 10000L;

    private static KubiController instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RobotDevice> foundDevices = new ArrayList<RobotDevice>();
    private RobotScanCallback callback = null;
    private BluetoothLeScanner scanner = null;
    private int state = STATE_IDLE;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            for (RobotDevice known : foundDevices) {
                if (known.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                    return;
                }
            }
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) {
                name = result.getDevice().getName();
            }
            RobotDevice device = new RobotDevice(result.getDevice(), name, result.getRssi());
            foundDevices.add(device);
            if (callback != null) {
                callback.robotDeviceFound(KubiController.this, device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            AppLogger.logError(TAG, "scan failed: " + errorCode);
            handler.removeCallbacks(scanTimeout);
            stopScan();
            if (callback != null) {
                callback.robotManagerFailed(KubiController.this, errorCode);
            }
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (callback != null) {
                callback.robotScanComplete(KubiController.this, new ArrayList<RobotDevice>(foundDevices));
            }
        }
    };

    private KubiController() {
    }

    /** The running controller; with create, one is made when there is none. */
    public static synchronized KubiController getInstance(boolean create) {
        if (instance == null && create) {
            instance = new KubiController();
        }
        return instance;
    }

    public void setCallback(RobotScanCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    /** Starts a search; the callback hears of each device and, after SCAN_PERIOD, of all of them. */
    public void findRobot() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            if (callback != null) {
                callback.robotManagerFailed(this, FAIL_NO_BLUETOOTH);
            }
            return;
        }
        foundDevices.clear();
        setState(STATE_SCANNING);
        scanner.startScan(scanCallback);
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    /** false stops a search under way without reporting it complete. */
    public void setScanning(Boolean scanning) {
        if (!scanning && state == STATE_SCANNING) {
            handler.removeCallbacks(scanTimeout);
            stopScan();
        }
    }

    /** Stops any search and drops the controller; the next getInstance(true) makes a new one. */
    public void release() {
        setScanning(false);
        callback = null;
        synchronized (KubiController.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        if (state == STATE_SCANNING) {
            setState(STATE_IDLE);
        }
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        if (callback != null && oldState != newState) {
            callback.robotManagerStatusChanged(this, oldState, newState);
        }
    }

    /** robotManagerFailed reason: the robot lacks the arm, motor or reset service. */
    public static final int FAIL_NO_ROBOT_SERVICES = 2;

    /** The robot's GATT services are found (and again once it is calibrated): it is connected. */
    public void onRobotReady(RobotController robot) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_CONNECTED);
            }
        });
    }

    public void onRobotDisconnected(RobotController robot) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_DISCONNECTED);
            }
        });
    }

    public void onServicesMissing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_DISCONNECTED);
                if (callback != null) {
                    callback.robotManagerFailed(KubiController.this, FAIL_NO_ROBOT_SERVICES);
                }
            }
        });
    }

    public void onRssiUpdated(RobotController robot, int rssi) {
        AppLogger.logDebug(TAG, "robot %s rssi %d", robot.getName(), rssi);
    }
}
