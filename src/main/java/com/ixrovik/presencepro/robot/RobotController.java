/*
 * Drives a two-axis robot mount over Bluetooth LE and takes it through a calibration sequence
 * before it accepts moves. The constructor opens the GATT link. Connection and service discovery
 * cache the arm, motor and reset characteristics and switch on six motor notifications, whose
 * values flow through onCharacteristicChanged into the status, position and maximum fields.
 * initState then goes from -1 through 1, 2 and 3 to 0 as calibration, step-size capture and a
 * series of positioning moves finish; each stage is scheduled on delayedHandler and resumed by
 * continueInitialization once notifications go quiet. Moves, from a direction code or a vantage
 * point, become two-byte command pairs written to one command characteristic, and a 30-second
 * watchdog reboots the motor or resets its queue unless a later stage check replaces it.
 */
package com.ixrovik.presencepro.robot;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.ixrovik.presencepro.bluetooth.BaseGattClient;
import com.ixrovik.presencepro.bluetooth.CameraStateListener;
import com.ixrovik.presencepro.helpers.AppLogger;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Acts as its own GATT callback, since it is passed to connectGatt. Until setListener supplies
 * another, it is also its own CameraStateListener, whose callbacks here only log.
 */
public class RobotController extends BaseGattClient implements SensorEventListener, CameraStateListener {

    private static final String TAG = RobotController.class.getSimpleName();

    /**
     * Descriptor that enableNotification fills with ENABLE_NOTIFICATION_VALUE so the robot starts
     * sending notifications for a characteristic.
     */
    protected static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Looked up once in onServicesDiscovered. The arm service is one of the three services that
     * must all be present before the manager is notified.
     */
    private interface ArmServiceUuids {
        UUID armServiceUuid = UUID.fromString("00001016-d102-11e1-9b23-00025b00a5a5");
        UUID armCharacteristicUuidB = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
        UUID armCharacteristicUuidC = UUID.fromString("00001018-d102-11e1-9b23-00025b00a5a5");
        UUID armCharacteristicUuidD = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
        UUID armCharacteristicUuidE = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
        UUID armCharacteristicUuidF = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
    }
    /**
     * The status, position and max entries are the six characteristics that deliver notifications.
     * commandUuid is the single characteristic that receives every movement, calibrate, reboot,
     * reset and stop byte.
     */
    private interface MotorServiceUuids {
        UUID motorServiceUuid = UUID.fromString("0000d000-d102-11e1-9b23-00025b00a5a5");
        UUID horizontalStatusUuid = UUID.fromString("0000d001-d102-11e1-9b23-00025b00a5a5");
        UUID horizontalPositionUuid = UUID.fromString("0000d002-d102-11e1-9b23-00025b00a5a5");
        UUID verticalStatusUuid = UUID.fromString("0000d003-d102-11e1-9b23-00025b00a5a5");
        UUID verticalPositionUuid = UUID.fromString("0000d004-d102-11e1-9b23-00025b00a5a5");
        UUID commandUuid = UUID.fromString("0000d005-d102-11e1-9b23-00025b00a5a5");
        UUID auxUuidG = UUID.fromString("0000d006-d102-11e1-9b23-00025b00a5a5");
        UUID auxUuidH = UUID.fromString("0000d007-d102-11e1-9b23-00025b00a5a5");
        UUID horizontalMaxUuid = UUID.fromString("0000d008-d102-11e1-9b23-00025b00a5a5");
        UUID verticalMaxUuid = UUID.fromString("0000d009-d102-11e1-9b23-00025b00a5a5");
    }
    /**
     * Separate service whose one characteristic receives the byte written by sendResetCommand
     * during disconnect.
     */
    private interface ResetServiceUuids {
        UUID serviceUuid = UUID.fromString("0000ab14-d102-11e1-9b23-00025b00a5a5");
        UUID resetCharacteristicUuid = UUID.fromString("0000ab15-d102-11e1-9b23-00025b00a5a5");
    }

    BluetoothDevice device;
    KubiController manager;
    /**
     * Last RSSI value read with GATT_SUCCESS, refreshed by the 10-second poll in onReadRemoteRssi.
     */
    int rssi;

    /**
     * Runs manager notification, RSSI polling and the delayed second half of startStepCapture.
     * clearPendingCallbacks touches only delayedHandler, so these tasks survive state-machine
     * resets.
     */
    private Handler handler;
    /**
     * Carries every initialization and watchdog task. Each post to it is preceded by
     * clearPendingCallbacks, so at most one such task is pending and a newer schedule always
     * replaces the older one.
     */
    private Handler delayedHandler;

    private BluetoothGattService armService;
    private BluetoothGattService motorService;
    private BluetoothGattService resetService;

    private BluetoothGattCharacteristic armCharacteristic1;
    private BluetoothGattCharacteristic armCharacteristic2;
    private BluetoothGattCharacteristic armCharacteristic3;
    private BluetoothGattCharacteristic armCharacteristic4;
    private BluetoothGattCharacteristic armCharacteristic5;

    /**
     * Each reference stays null until onServicesDiscovered finds its service.
     * commandCharacteristic is null-checked before the single-byte writes, while moveToVantage and
     * getLocationString rely on their try blocks.
     */
    private BluetoothGattCharacteristic motorHorizontalStatus;
    private BluetoothGattCharacteristic horizontalPosition;
    private BluetoothGattCharacteristic verticalStatus;
    private BluetoothGattCharacteristic verticalPosition;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic auxCharacteristicI;
    private BluetoothGattCharacteristic auxCharacteristicJ;
    private BluetoothGattCharacteristic horizontalMax;
    private BluetoothGattCharacteristic verticalMax;

    private BluetoothGattCharacteristic resetCharacteristic;

    /**
     * Calibration stage: -1 needs calibrating, 1 captures step sizes, 2 follows the first
     * positioning move, 3 follows bowing down, and 0 is ready. moveByDirection and moveToVantage
     * act only at 0.
     */
    private int initState = -1;
    /**
     * Last horizontal motor status: -1 until the first status notification after initialization, 0
     * stopped, 1 or 2 rotating, 8 calibrating. Unknown codes are stored as 0.
     */
    private int horizontalStatus = -1;
    /**
     * Same encoding as horizontalStatus, for the vertical motor.
     */
    private int verticalStatus2 = -1;
    /**
     * Latest positions in motor steps, -1 until a position notification arrives. startCalibration
     * sets both to 0, and step capture starts only while both still read 0.
     */
    private int currentHorizontal = -1;
    private int currentVertical = -1;
    private int unusedState = -1;
    private int unusedIndex = -1;
    /**
     * Full travel of each axis in steps. Only max notifications above 0 set it, and reboot clears
     * it. While either is 0, continueInitialization keeps rescheduling calibration.
     */
    private int maxHorizontalSteps;
    private int maxVerticalSteps;
    /**
     * Measured by startStepCapture: the position after one small vertical step and one large
     * horizontal step from 0. Both are written only while still 0, so later calibrations keep the
     * first measured values. Both must be above 0 for moveToTarget to run.
     */
    private int smallStepSize;
    private int largeStepSize;
    /**
     * Goal position for moveToTarget, in the same step units as the current position.
     */
    private int targetHorizontal = 0;
    private int targetVertical = 0;
    private Context context;
    /**
     * True from startStepCapture until the stop notifications have filled both step sizes.
     */
    boolean capturingStepSize = false;
    boolean calibrating;
    /**
     * Set once the ready stage has notified the manager. reboot clears it, so the next ready stage
     * checks again that the horizontal position returned to 0 and notifies again.
     */
    boolean initDone = false;
    /**
     * Defaults to this instance, and setListener ignores null, so listener is never null.
     */
    CameraStateListener listener = this;
    /**
     * Time of the last startCalibration, used by isCalibrationExpired; stays 0 until the first
     * call.
     */
    private long initTimestamp = 0;

    /**
     * Each flag records that its motor characteristic has sent at least one notification. All six
     * must be set before initialized becomes true.
     */
    boolean gotHorizontalStatus = false;
    boolean gotHorizontalPosition = false;
    boolean gotHorizontalMax = false;
    boolean gotVerticalStatus = false;
    boolean gotVerticalPosition = false;
    boolean gotVerticalMax = false;
    boolean initialized = false;

    private float panAngle = 0;
    private float tiltAngle = 0;
    private float unusedSpeedA = 0;
    private float unusedSpeedB = 0;
    /**
     * Speed passed by setArmPosition.
     */
    private final float defaultSpeed = 0.89f;
    private boolean unusedFlag = false;

    /**
     * Both handlers bind to the looper of the thread that runs this constructor, so that thread
     * must have one. The tasks they carry run there.
     */
    public RobotController(KubiController manager, BluetoothDevice device) {
        this.device = device;
        this.manager = manager;
        handler = new Handler();
        delayedHandler = new Handler();
        // Direct connection attempt (autoConnect false). The base-class field set here is replaced
        // by the gatt passed to onConnectionStateChange on connect.
        bluetoothGatt = device.connectGatt(null, false, this);
    }

    private void setup() {
    }

    public void attachContext(Context ctx) {
    }

    private void clearState() {
    }

    private void markReady() {
    }

    public void start(Context ctx) {
        context = ctx;
        setup();
    }

    /**
     * A null argument keeps the current listener, so listener calls need no null check.
     */
    public void setListener(CameraStateListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Default listener behaviour while no other listener is set: each callback only logs.
     */
    @Override
    public void onRobotMoving() {
        AppLogger.logError(TAG, "Robot is moving...");
    }

    @Override
    public void onRobotStopped() {
        AppLogger.logError(TAG, "Robot stopped moving.");
    }

    @Override
    public void onRemoteCommand() { AppLogger.logError(TAG, "Robot received remote command."); }

    /**
     * Reporting the front camera makes "move up" directions in moveByDirection subtract from the
     * vertical target and "move down" directions add to it.
     */
    @Override
    public boolean isFrontCamera() {
        return true;
    }

    public String getName() {
        return device.getName();
    }

    /**
     * Uses the fixed default speed with smooth movement.
     */
    public void setArmPosition(float pan, float tilt) {
        moveArm(pan, tilt, defaultSpeed, true);
    }

    /**
     * Only logs and stores pan and tilt in panAngle and tiltAngle; no command is written to the
     * robot.
     */
    public void moveArm(float pan, float tilt, float speed, boolean smooth) {
        AppLogger.logDebug(TAG, "Moving Robot ARM: pan %1$f tilt %2$f speed %3$f smooth %4$b", pan, tilt, speed, smooth);
        panAngle = pan;
        tiltAngle = tilt;
    }

    /**
     * Writes the reset byte first and disconnects one second later.
     */
    public void disconnect() {
        AppLogger.logDebug(TAG, "Disconnecting from robot.");
        sendResetCommand();

        // Captures the GATT object held at call time, so the delayed disconnect uses it even if
        // bluetoothGatt is replaced before the task runs.
        final BluetoothGatt superGatt = this.bluetoothGatt;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                superGatt.disconnect();
            }
        }, 1000);
    }

    /**
     * Reposted by onReadRemoteRssi after every read result, which keeps polling going once
     * requestRssi has been called.
     */
    private final Runnable rssiPollTask = new Runnable() {
        @Override
        public void run() {
            requestRssi();
        }
    };

    /**
     * The result arrives asynchronously in onReadRemoteRssi.
     */
    private void requestRssi() {
        bluetoothGatt.readRemoteRssi();
    }

    /**
     * Tells the manager the robot is usable. It runs after service discovery and again when
     * initialization first reaches the ready stage.
     */
    private void notifyManager() {
        if (manager != null) {
            manager.onRobotReady(this);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // On connect, the callback's gatt replaces the stored one and service discovery starts;
        // onServicesDiscovered continues the setup.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            AppLogger.logDebug("Robot", "Robot connected.");
            this.bluetoothGatt = gatt;
            gatt.discoverServices();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Reports the drop to the manager. No local state is cleared, so the fields keep their
            // last values.
            manager.onRobotDisconnected(this);
            AppLogger.logDebug("Robot", "Robot disconnected.");
        }
    }


    /**
     * Asks the robot to send notifications. The caller must also call
     * setCharacteristicNotification so that Android delivers the values to
     * onCharacteristicChanged.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor desc = characteristic.getDescriptor(clientConfigUuid);
        writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Caches each service and characteristic that is present; a missing one stays null.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            armService = gatt.getService(ArmServiceUuids.armServiceUuid);
            motorService = gatt.getService(MotorServiceUuids.motorServiceUuid);
            resetService = gatt.getService(ResetServiceUuids.serviceUuid);

            if (armService != null){

                armCharacteristic1 = armService.getCharacteristic(ArmServiceUuids.armCharacteristicUuidB);
                armCharacteristic2 = armService.getCharacteristic(ArmServiceUuids.armCharacteristicUuidC);
                armCharacteristic3 = armService.getCharacteristic(ArmServiceUuids.armCharacteristicUuidD);
                armCharacteristic4 = armService.getCharacteristic(ArmServiceUuids.armCharacteristicUuidE);
                armCharacteristic5 = armService.getCharacteristic(ArmServiceUuids.armCharacteristicUuidF);
            }
            if (motorService != null){

                // Each of the six notifying characteristics gets both the descriptor write and
                // local notification enabling. Their first values set the got flags in
                // onCharacteristicChanged.
                motorHorizontalStatus = motorService.getCharacteristic(MotorServiceUuids.horizontalStatusUuid);
                enableNotification(motorHorizontalStatus);
                gatt.setCharacteristicNotification(motorHorizontalStatus, true);
                horizontalPosition = motorService.getCharacteristic(MotorServiceUuids.horizontalPositionUuid);
                enableNotification(horizontalPosition);
                gatt.setCharacteristicNotification(horizontalPosition, true);
                verticalStatus = motorService.getCharacteristic(MotorServiceUuids.verticalStatusUuid);
                enableNotification(verticalStatus);
                gatt.setCharacteristicNotification(verticalStatus, true);
                verticalPosition = motorService.getCharacteristic(MotorServiceUuids.verticalPositionUuid);
                enableNotification(verticalPosition);
                gatt.setCharacteristicNotification(verticalPosition, true);

                verticalMax = motorService.getCharacteristic(MotorServiceUuids.verticalMaxUuid);
                enableNotification(verticalMax);
                gatt.setCharacteristicNotification(verticalMax, true);
                horizontalMax = motorService.getCharacteristic(MotorServiceUuids.horizontalMaxUuid);
                enableNotification(horizontalMax);
                gatt.setCharacteristicNotification(horizontalMax, true);
                // Receives writes only, so no notifications are enabled for it.
                commandCharacteristic = motorService.getCharacteristic(MotorServiceUuids.commandUuid);
                auxCharacteristicI = motorService.getCharacteristic(MotorServiceUuids.auxUuidG);
                auxCharacteristicJ = motorService.getCharacteristic(MotorServiceUuids.auxUuidH);
            }
            if (resetService != null) {
                resetCharacteristic = resetService.getCharacteristic(ResetServiceUuids.resetCharacteristicUuid);
            }

            // setup ROBOT config
            if (armService != null && motorService != null && resetService != null) {
                // With all three services present and a manager set, the manager is told on the
                // handler thread and RSSI polling starts. Calibration itself is started later, by
                // notifications, not here.
                if (manager != null) {

                    AppLogger.logDebug(TAG, "ROBOT initialization started...");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyManager();
                            requestRssi();
                        }
                    });
                }
            } else {
                // A missing service is reported instead of starting.
                manager.onServicesMissing();
            }
        }
        else {
            AppLogger.logError("Robot", "Unable to discover services.");
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // A failed read still reschedules the poll, so polling continues every 10 seconds.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.rssi = rssi;
            AppLogger.logDebug("Robot", "Robot RSSI (%d) successfully updated.", rssi);
            manager.onRssiUpdated(this, rssi);
        }
        // Removing the task before reposting keeps only one poll queued, even if reads come back
        // close together.
        handler.removeCallbacks(rssiPollTask);
        handler.postDelayed(rssiPollTask, 10000);
    }

    //////////////////////////////////////////////////////////////////////

    private void writeCommands(byte[] commands) {
        // The buffer holds command pairs, each an opcode followed by its count byte. Every two
        // bytes are written as one separate two-byte value, so the length must be even.
        if (commands != null && commands.length > 0) {
            for (int i = 0; i < commands.length; i += 2) {
                byte[] data = new byte[] { commands[i], commands[i+1] };
                AppLogger.logDebug(TAG, "write data {%s} to characteristic: %s", data, commandCharacteristic);
                super.writeCharacteristic(commandCharacteristic, data);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    public int getState() {
        // Exposes initState: 0 means ready, and any other value means calibration is running or
        // needed.
        return initState;
    }

    //////////////////////////////////////////////////////////////////////


    private void checkCalibration(BluetoothGattCharacteristic characteristic) {
        // The value is only logged. The decision uses the state fields, which
        // onCharacteristicChanged has already updated for this notification. Before initialized is
        // set, the call does nothing.
        UUID currentUUID = characteristic.getUuid();
        int iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

        AppLogger.logDebug(TAG, "UUID: %s, Value: %d", currentUUID.toString(), iValue);

        if (initialized) {
            // Each matching case moves initCheckTask one second further out. While notifications
            // keep arriving the check keeps being pushed back, so it runs only after a one-second
            // quiet spell.
            switch (initState) {
                case 0:
                    scheduleCheck(1000);
                    break;
                // check step sizes
                case 1:
                    // In stage 1 the check waits for both positions to read 0 with no capture
                    // running, which is when continueInitialization starts step capture.
                    if (currentHorizontal == 0 && currentVertical == 0 && capturingStepSize == false) {
                        scheduleCheck(1000);
                    }
                    break;
                case 2:
                case 3:
                    // In stages 2 and 3 the check waits until both motors report stopped, which
                    // marks the end of the positioning move.
                    if (horizontalStatus == 0 && verticalStatus2 == 0) {
                        scheduleCheck(1000);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Synchronized like onVerticalStatus, since both update step-capture fields that the other one
     * reads.
     */
    private synchronized void onHorizontalStatus(int value) {
        switch (value) {
            case 0: // horizontal stop
                AppLogger.logDebug(TAG, "Horizontal Stop");
                this.horizontalStatus = value;
                // During capture, the first stop after the large horizontal step stores
                // currentHorizontal as largeStepSize; for example, a stop at position 45 gives 45.
                // Capture ends here only if smallStepSize is already known.
                if (this.capturingStepSize) {
                    if (this.largeStepSize == 0) {
                        this.largeStepSize = this.currentHorizontal;
                        AppLogger.logDebug(TAG, "Captured LARGE step size of: %d", largeStepSize);
                    }

                    if (this.smallStepSize > 0) {
                        this.capturingStepSize = false;
                        scheduleCheck(1000);
                    }
                }
                break;

            case 1: // horizontal clockwise
                AppLogger.logDebug(TAG, "Rotating Clockwise");
                this.horizontalStatus = value;
                // Any rotation or calibration code tells the listener the robot is moving.
                listener.onRobotMoving();
                break;

            case 2: // horizontal counter clockwise
                AppLogger.logDebug(TAG, "Rotating Counter Clockwise");
                this.horizontalStatus = value;
                listener.onRobotMoving();
                break;

            case 8: // horizontal calibrating
                AppLogger.logDebug(TAG, "Horizontal Motor Calibrating");
                this.horizontalStatus = value;

                this.listener.onRobotMoving();
                break;
            default:
                // Unknown codes count as stopped and go through checkMotorStatus, which in stage 1
                // starts the first positioning move.
                AppLogger.logDebug(TAG, "Horizontal Motor Status UNKNOWN (%d)", value);
                this.horizontalStatus = 0;
                checkMotorStatus();
                break;
        }
    }

    private synchronized void onVerticalStatus(int value) {
        switch (value) {
            case 0: // vertical stop
                AppLogger.logDebug(TAG, "Vertical Stop");
                this.verticalStatus2 = value;

                // Only the first stop during capture is taken, as smallStepSize from
                // currentVertical. If largeStepSize is already known, capture ends and the next
                // stage check is scheduled.
                if (this.capturingStepSize && this.smallStepSize == 0) {
                    this.smallStepSize = this.currentVertical;
                    AppLogger.logDebug(TAG, "Captured SMALL step size of: %d", smallStepSize);
                    if (this.largeStepSize > 0) {
                        this.capturingStepSize = false;
                        scheduleCheck(1000);

                    }
                }

                break;

            case 1: // vertical up
                AppLogger.logDebug(TAG, "Rotating Upward");
                this.verticalStatus2 = value;
                listener.onRobotMoving();
                break;

            case 2: // vertical down
                AppLogger.logDebug(TAG, "Rotating Downward");
                this.verticalStatus2 = value;
                listener.onRobotMoving();
                break;
            case 8: // vertical calibrating
                AppLogger.logDebug(TAG, "Vertical Motor Calibrating");
                this.verticalStatus2 = value;
                listener.onRobotMoving();
                break;
            default:
                AppLogger.logDebug(TAG, "Vertical Motor Status UNKNOWN (%d)", value);
                // Handled like an unknown horizontal code: the motor counts as stopped, and
                // checkMotorStatus decides whether to advance.
                this.verticalStatus2 = 0;
                checkMotorStatus();
                break;
        }
    }

	/*
	 * UTILITIES
	 */

    @Override
    protected void logReadValue(BluetoothGattCharacteristic characteristic) {
        AppLogger.logDebug(TAG, "Reading value for Robot characteristic: " + characteristic);
    }

    /**
     * Runs the stage check at once, replacing any pending task.
     */
    private void postInitCheck() {
        clearPendingCallbacks();
        delayedHandler.post(initCheckTask);
    }

    /**
     * Replaces any pending delayedHandler task, including a watchdog, with a stage check after
     * delay milliseconds.
     */
    private void scheduleCheck(int delay) {
        clearPendingCallbacks();
        delayedHandler.postDelayed(initCheckTask, delay);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        AppLogger.logDebug(TAG, "Notification from UUID=%s", characteristic.getUuid().toString());

        UUID charUUID = characteristic.getUuid();
        // Read as an unsigned 16-bit little-endian value from offset 0, so it lies between 0 and
        // 65535.
        int iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

        boolean bMotor_H_Sta = charUUID.equals(MotorServiceUuids.horizontalStatusUuid);
        boolean bMotor_V_Sta = charUUID.equals(MotorServiceUuids.verticalStatusUuid);
        boolean bMotor_H_Max = charUUID.equals(MotorServiceUuids.horizontalMaxUuid);
        boolean bMotor_V_Max = charUUID.equals(MotorServiceUuids.verticalMaxUuid);
        boolean bMotor_H_Pos = charUUID.equals(MotorServiceUuids.horizontalPositionUuid);
        boolean bMotor_V_Pos = charUUID.equals(MotorServiceUuids.verticalPositionUuid);

        // Until every motor characteristic has reported once, notifications only set flags;
        // positions and statuses are not stored.
        if (!initialized) {
            if (bMotor_H_Sta)
                // horizontal status
                gotHorizontalStatus = true;
            else if (bMotor_H_Pos)
                // horizontal position
                gotHorizontalPosition = true;
            else if (bMotor_H_Max)
                // horizontal max
                gotHorizontalMax = true;
            else if (bMotor_V_Sta)
                // vertical status
                gotVerticalStatus = true;
            else if (bMotor_V_Pos)
                // vertical position
                gotVerticalPosition = true;
            else if (bMotor_V_Max)
                // vertical max
                gotVerticalMax = true;
            else {
                AppLogger.logError(TAG, "Strange notification during init: " + characteristic.toString());
            }
            checkCalibration(characteristic);
            // Once all six have arrived, initialized is set and calibration starts from scratch
            // five seconds later through reboot(false). That call sends no reboot byte and waits
            // only one more second.
            if (gotHorizontalStatus &&
                    gotHorizontalPosition &&
                    gotHorizontalMax &&
                    gotVerticalStatus &&
                    gotVerticalPosition &&
                    gotVerticalMax) {
                initialized = true;
                clearPendingCallbacks();
                delayedHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reboot(false);
                    }
                }, 5000);
            }

        }
        else {
            // After initialization, each value updates its field. Max values of 0 are ignored, so
            // moveToTarget's requirement of maxima above 0 keeps holding.
            if (bMotor_H_Sta) {
                // horizontal status
                onHorizontalStatus(iValue);
            } else if (bMotor_H_Pos) {
                // horizontal position
                this.currentHorizontal = iValue;
            } else if (bMotor_H_Max) {
                // horizontal max
                if (iValue > 0) {
                    maxHorizontalSteps = iValue;
                }
            } else if (bMotor_V_Sta) {
                // vertical status
                onVerticalStatus(iValue);
            } else if (bMotor_V_Pos) {
                // vertical position
                if (iValue >= 0) {

                    this.currentVertical = iValue;
                }
            } else if (bMotor_V_Max) {
                // vertical max
                if (iValue > 0) {
                    maxVerticalSteps = iValue;
                }
            } else {
                AppLogger.logError(TAG, "Strange notification during operation: " + characteristic.toString());
            }
            // Runs after the fields are updated, so the stage test sees this notification's value.
            checkCalibration(characteristic);
        }
    }

    //////////////////////////////////////////////////////////////////////

    private void startStepCapture() {
        // Measures step sizes by moving one large step clockwise and, a second later, one small
        // step upward. The stop notifications in onHorizontalStatus and onVerticalStatus turn the
        // resulting positions into largeStepSize and smallStepSize.
        capturingStepSize = true;

        int cUpward = 0x75;
        int cClockwiseBig = 0x43;

        ByteArrayOutputStream commands = new ByteArrayOutputStream( );
        // Count byte for one step: base 0x30 plus 1.
        int continuousStep = 0x31;

        commands.write(cClockwiseBig);
        commands.write(continuousStep);

        // The buffer is sent, cleared and refilled before the delayed task runs, so that task
        // sends only the upward pair.
        writeCommands(commands.toByteArray());
        commands.reset();

        commands.write(cUpward);
        commands.write(continuousStep);

        // Posted on handler, so clearPendingCallbacks cannot cancel this second step.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCommands(commands.toByteArray());
            }
        }, 1000);
    }

    //////////////////////////////////////////////////////////////////////

    private void moveToTarget(int movingDirection) {
        // Runs only once initialization is done and all four size values are known. Otherwise it
        // logs and, at stage 0, posts statusCheckTask; the startCalibration call in that task
        // sends no calibrate byte at stage 0 but zeroes the stored positions and restarts the
        // expiry clock.
        if (this.initialized && this.largeStepSize > 0 && this.smallStepSize > 0 && this.maxHorizontalSteps > 0 && this.maxVerticalSteps > 0) {
            AppLogger.logDebug(TAG, "movingDirection=%d", movingDirection);
            AppLogger.logDebug(TAG, "current={%d,%d} new={%d,%d}", currentHorizontal, currentVertical, targetHorizontal, targetVertical);

            // Nothing is sent while either motor reports status 8 (calibrating).
            if (this.horizontalStatus == 8 || this.verticalStatus2 == 8) {
                AppLogger.logDebug(TAG, "MOTORS CALIBRATING");
            }
            else {

                clearState();

                int cUpward = 0x75;
                int cUpwardBig = 0x55;
                int cDownward = 0x64;
                int cDownwardBig = 0x44;
                int cClockwise = 0x63;
                int cClockwiseBig = 0x43;
                int cCounterClockwise = 0x72;
                int cCounterClockwiseBig = 0x52;

                int maxHorizontalSteps = this.maxHorizontalSteps;
                int maxVerticalSteps = this.maxVerticalSteps;

                ByteArrayOutputStream commandsHorizontal = new ByteArrayOutputStream( );
                ByteArrayOutputStream commandsVertical = new ByteArrayOutputStream( );


                // Horizontal Movement
                if (movingDirection >= 0 && movingDirection < 30) {
                    int steps;
                    boolean moveClockwise = false;

                    // The direction follows the sign of the difference by default, and dx is its
                    // size. The next tests switch to the wrap-around path when the direct distance
                    // exceeds half of maxHorizontalSteps.
                    if (this.targetHorizontal - this.currentHorizontal > 0) {
                        moveClockwise = true;
                    }
                    int dx = Math.abs(this.currentHorizontal - this.targetHorizontal);

                    // Example with max 1000: current 900 and target 100 give a direct distance of
                    // 800, above 500, so the move goes clockwise across the wrap with dx = 100 -
                    // 900 + 1000 = 200.
                    if (this.targetHorizontal < maxHorizontalSteps / 2 && this.currentHorizontal > maxHorizontalSteps / 2 && Math.abs(this.targetHorizontal - this.currentHorizontal) > (maxHorizontalSteps / 2)) {
                        // new horizontal is past 180 to the right of current horizontal position
                        moveClockwise = true;
                        dx = Math.abs(this.targetHorizontal - this.currentHorizontal + maxHorizontalSteps);
                    }
                    else if (this.targetHorizontal > maxHorizontalSteps / 2 && this.currentHorizontal < maxHorizontalSteps / 2 && Math.abs(this.targetHorizontal - this.currentHorizontal) > (maxHorizontalSteps / 2)) {
                        // new horizontal is past 180 to the left of current horizontal position
                        AppLogger.logDebug(TAG, "CounterClockwise (flip)");
                        // Mirror case with the same half-range distance test. With max 1000, current
                        // 100 and target 900, dx = 100 - 900 + 1000 = 200 counter-clockwise.
                        moveClockwise = false;
                        dx = Math.abs(this.currentHorizontal - this.targetHorizontal + maxHorizontalSteps);
                    }
                    if (moveClockwise) {
                        AppLogger.logDebug(TAG, "Clockwise");
                    }
                    else {
                        AppLogger.logDebug(TAG, "CounterClockwise");
                    }

                    AppLogger.logDebug(TAG, "dxScaled=%d", dx);

                    // BIG STEPS
                    steps = dx / this.largeStepSize;
                    // The number of large steps is dx divided by largeStepSize, and the loop emits
                    // them in pairs of at most 9. Example: 20 steps gives (int)(20/9f) = 2, so j
                    // runs from 0 to 2 with counts 9, 9 and 20 % 9 = 2. When steps is a multiple
                    // of 9, the last pair carries count 0.
                    if (steps > 0) {
                        AppLogger.logDebug(TAG, "big steps=%d", steps);

                        int continuousStep = 0x30;
                        int pad = 0x01;
                        int cap = 9;

                        for(int j = 0; j <= (int)(steps / (float)cap); j++) {
                            // The count byte is 0x30 plus the chunk size.
                            int s = pad * (j == (int)(steps / (float)cap) ? (steps % cap) : cap);
                            continuousStep = 0x30 + s;

                            if (moveClockwise) {
                                commandsHorizontal.write(cClockwiseBig);
                            }
                            else {
                                commandsHorizontal.write(cCounterClockwiseBig);
                            }
                            commandsHorizontal.write(continuousStep);
                        }
                    }

                    // LITTLE STEPS
                    steps = (dx - (steps * this.largeStepSize)) / this.smallStepSize;
                    // Small steps cover what the large steps leave over. Example: dx 200,
                    // largeStepSize 45 and smallStepSize 10 give 4 large steps (180) and (200 -
                    // 180) / 10 = 2 small steps, sent as one pair; any rest below one small step
                    // is not sent.
                    if (steps > 0) {
                        AppLogger.logDebug(TAG, "small steps=%d", steps);

                        int continuousStep = 0x30;
                        int pad = 0x01;
                        continuousStep += pad * steps;

                        if (moveClockwise) {
                            commandsHorizontal.write(cClockwise);
                        }
                        else {
                            commandsHorizontal.write(cCounterClockwise);
                        }
                        commandsHorizontal.write(continuousStep);

                    }

                }

                // A written horizontal move arms a 30-second watchdog: rebootTask while initState
                // is -1, resetQueueTask otherwise. A stage check scheduled from a later
                // notification replaces it if that check comes first.
                if (commandsHorizontal.size() > 0) {
                    this.listener.onRobotMoving();

                    writeCommands(commandsHorizontal.toByteArray());

                    if (this.initState == -1) {
                        clearPendingCallbacks();
                        delayedHandler.postDelayed(rebootTask, 30000);
                    }
                    else {
                        clearPendingCallbacks();
                        delayedHandler.postDelayed(resetQueueTask, 30000);
                    }
                }
                else {
                    // With no horizontal movement, the stage check is scheduled instead.
                    scheduleCheck(1000);
                }


                // Vertical Movement
                if ((Math.abs(this.currentVertical - this.targetVertical) / this.smallStepSize) > 0 &&
                        (movingDirection == 0 || movingDirection >= 30)) {
                    boolean moveUp = false;
                    int steps;

                    if (this.targetVertical - this.currentVertical > 0) {
                        moveUp = true;
                    }
                    else {
                        moveUp = false;
                    }

                    int dy = Math.abs(this.currentVertical - this.targetVertical);


                    if (moveUp) {
                        AppLogger.logDebug(TAG, "Upward");
                    } else {
                        AppLogger.logDebug(TAG, "Downward");
                    }
                    AppLogger.logDebug(TAG, "dyScaled=%d", dy);

                    // BIG STEPS
                    steps = dy / this.largeStepSize;

                    // Same chunking as the horizontal axis: pairs of at most 9 large steps, then
                    // one pair for the remaining small steps.
                    if (steps > 0) {
                        AppLogger.logDebug(TAG, "big steps=%d", steps);

                        int continuousStep = 0x30;
                        int pad = 0x01;
                        int moveMax = 9;

                        for(int j = 0; j <= (int)(steps / (float)moveMax); j++) {
                            int s = pad * (j == (int)(steps / (float)moveMax) ? (steps % moveMax) : moveMax);
                            continuousStep = 0x30 + s;

                            if (moveUp) {
                                commandsVertical.write(cUpwardBig);
                            }
                            else {
                                commandsVertical.write(cDownwardBig);
                            }
                            commandsVertical.write(continuousStep);
                        }
                    }

                    // LITTLE STEPS
                    steps = (dy - (steps * this.largeStepSize)) / this.smallStepSize;
                    if (steps > 0) {
                        AppLogger.logDebug(TAG, "small steps=%d", steps);

                        int continuousStep = 0x30;
                        int pad = 0x01;
                        continuousStep += pad * steps;


                        if (moveUp) {
                            commandsVertical.write(cUpward);
                        } else {
                            commandsVertical.write(cDownward);
                        }
                        commandsVertical.write(continuousStep);
                    }

                }

                // Every scheduling call clears delayedHandler first, so the vertical outcome
                // decides what stays pending. Written commands get their own watchdog; otherwise
                // postInitCheck runs an immediate stage check, which also replaces a horizontal
                // watchdog posted above.
                if (commandsVertical.size() > 0) {
                    this.listener.onRobotMoving();

                    writeCommands(commandsVertical.toByteArray());

                    if (this.initState == -1) {
                        clearPendingCallbacks();
                        delayedHandler.postDelayed(rebootTask, 30000);
                    }
                    else {
                        clearPendingCallbacks();
                        delayedHandler.postDelayed(resetQueueTask, 30000);
                    }
                }
                else {
                    postInitCheck();
                }
            }

        }
        else {
            AppLogger.logError(TAG, "ROBOT CANNOT MOVE: MISSING IMPORTANT VALUES!!!");
            if (this.initState == 0) {
                AppLogger.logError(TAG, "...restarting CALIBRATION...");
                clearPendingCallbacks();
                delayedHandler.post(this.statusCheckTask);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    public void moveByDirection(int movingDirection) {

        // Direction codes are acted on only after initialization, at stage 0, and while
        // calibrating is false; all other calls are logged and dropped.
        if (initialized) {
            if (this.initState != 0) {
                AppLogger.logDebug(TAG, "Ignoring movingDirection=%d due to calibration.", movingDirection);
            }
            else {
                AppLogger.logDebug(TAG, "movingDirection=%d", movingDirection);

                if (calibrating) {
                    AppLogger.logDebug(TAG, "calibrating...", movingDirection);
                } else {
                    listener.onRemoteCommand();
                    boolean isConnected = true;

                    if (isConnected) {
                        AppLogger.logDebug(TAG, "currentPosition={%d, %d} movePosition={%d, %d}",
                                currentHorizontal, currentVertical,
                                targetHorizontal, targetVertical);

                        // Reference level six small steps from 0, the same vertical target that
                        // checkMotorStatus and bowUp use.
                        int iVeritcalLevel = (smallStepSize * 6);

                        // Direction 0 forces a full recalibration by dropping to stage -1 first,
                        // so startCalibration sends the calibrate byte.
                        if (movingDirection == 0) {
                            AppLogger.logError(TAG, "GOT MOVE DIRECTION OF 0!");
                            this.initState = -1;
                            startCalibration();
                        }

                        // sweep across the whole range in one direction
                        else if (movingDirection >= 50 && movingDirection < 90) {
                            // 50 and 60 sweep the horizontal maximum with the clockwise and
                            // counter-clockwise opcodes, and 70 and 80 sweep the vertical maximum
                            // with up and down. Example: max 1000, large 45 and small 10 give 22
                            // large steps as 9, 9 and 4, plus (1000 % 45) / 10 = 1 small step.
                            int stepSmall = 0, stepLarge = 0;
                            int stepsLarge = (movingDirection < 70 ? this.maxHorizontalSteps : this.maxVerticalSteps) / this.largeStepSize;
                            int stepsSmall = ((movingDirection < 70 ? this.maxHorizontalSteps : this.maxVerticalSteps) % this.largeStepSize) / this.smallStepSize;
                            int continuousStep = 0x30;
                            int pad = 0x01;
                            int cap = 9;

                            if (movingDirection == 50) {
                                stepSmall = 0x63;
                                stepLarge = 0x43;
                            }
                            else if (movingDirection == 60) {
                                stepSmall = 0x72;
                                stepLarge = 0x52;
                            }
                            else if (movingDirection == 70) {
                                stepSmall = 0x75;
                                stepLarge = 0x55;
                            }
                            else if (movingDirection == 80) {
                                stepSmall = 0x64;
                                stepLarge = 0x44;
                            }


                            ByteArrayOutputStream commands = new ByteArrayOutputStream( );

                            if (stepsLarge > 0) {
                                AppLogger.logDebug(TAG, "big steps=%d", stepsLarge);

                                for(int j = 0; j <= (int)(stepsLarge / (float)cap); j++) {
                                    int s = pad * (j == (int)(stepsLarge / (float)cap) ? (stepsLarge % cap) : cap);
                                    continuousStep = 0x30 + s;

                                    commands.write(stepLarge);
                                    commands.write(continuousStep);
                                }
                            }

                            if (stepsSmall > 0) {
                                AppLogger.logDebug(TAG, "small steps=%d", stepsSmall);
                                continuousStep = 0x30;
                                pad = 0x01;
                                continuousStep += pad * stepsSmall;
                                commands.write(stepSmall);
                                commands.write(continuousStep);
                            }

                            // Written directly, without changing the targets or arming a watchdog
                            // as moveToTarget does.
                            writeCommands(commands.toByteArray());

                        }

                        ////////////////////////////////////////////
                        // Incremental movement from the current position
                        ////////////////////////////////////////////
                        else {

                            // 10 to 19 lower targetHorizontal from the current position and 20 to
                            // 29 raise it, by 7 steps per unit of movementfactor plus yFactor; a
                            // factor of 0 counts as 1.
                            if (movingDirection >= 10 && movingDirection < 20) {
                                int movementfactor = movingDirection - 10;


                                targetHorizontal = currentHorizontal;

                                if (movementfactor == 0) movementfactor = 1;

                                int xFactor = 7 * movementfactor;

                                // yFactor multiplies four rounded terms, so any term that rounds
                                // to 0 makes it 0, and it uses the stored targetVertical, not
                                // currentVertical. Example: movementfactor 1 gives
                                // round(sin(0.315)) = round(0.31) = 0, so the move is 7 steps;
                                // this sine term rounds to 1 only for factors 2 to 8.
                                long yFactor = Math.round(movementfactor * Math.abs((float) (targetVertical - iVeritcalLevel) / (float) (this.maxVerticalSteps - iVeritcalLevel))) *
                                               Math.round(Math.pow(0.6 + 0.3 * movementfactor, 2)) *
                                               Math.round(Math.sin(0.315 * movementfactor)) *
                                               Math.abs(Math.round(Math.sin((float) targetVertical / ((float) (this.maxVerticalSteps - iVeritcalLevel) / 2.0))));


                                AppLogger.logDebug(TAG, "dx=%d; f(dy)=%d", xFactor, yFactor);

                                // Example: current 500 and factor 1 give 500 - (7 + 0) = 493.
                                targetHorizontal = (int)(targetHorizontal - (xFactor + yFactor));
                            }
                            else if (movingDirection >= 20 && movingDirection < 30) {
                                int movementfactor = movingDirection - 20;


                                targetHorizontal = currentHorizontal;
                                if (movementfactor == 0) movementfactor = 1;

                                int xFactor = 7 * movementfactor;

                                long yFactor = Math.round(movementfactor * Math.abs((float) (targetVertical - iVeritcalLevel) / (float) (this.maxVerticalSteps - iVeritcalLevel))) *
                                               Math.round(Math.pow(0.6 + 0.3 * movementfactor, 2)) *
                                               Math.round(Math.sin(0.315 * movementfactor)) *
                                               Math.abs(Math.round(Math.sin((float) targetVertical / ((float) (this.maxVerticalSteps - iVeritcalLevel) / 2.0))));


                                AppLogger.logDebug(TAG, "dx=%d; f(dy)=%d", xFactor, yFactor);

                                targetHorizontal = (int)(targetHorizontal + (xFactor + yFactor));

                            }
                            else if (movingDirection >= 30 && movingDirection < 40) {
                                // 30 to 39 and 40 and above shift targetVertical by 7 per factor
                                // from the current position. isFrontCamera chooses the sign, and
                                // the result is clamped to the range 0 to maxVerticalSteps.
                                AppLogger.logDebug(TAG, "MOVE UP");


                                targetVertical = currentVertical;
                                int movementfactor = movingDirection - 30;

                                if (movementfactor == 0) movementfactor = 1;
                                if (listener.isFrontCamera()) {
                                    AppLogger.logDebug(TAG, "Front Camera, subtract");
                                    targetVertical -= 7 * movementfactor;
                                    if (targetVertical < 0) {
                                        targetVertical = 0;
                                    }
                                } else {
                                    AppLogger.logDebug(TAG, "Back Camera, add");
                                    targetVertical += 7 * movementfactor;
                                    if (targetVertical > this.maxVerticalSteps) {
                                        targetVertical = this.maxVerticalSteps;
                                    }
                                }
                            }
                            else if (movingDirection >= 40) {
                                AppLogger.logDebug(TAG, "MOVE DOWN");


                                targetVertical = currentVertical;
                                int movementfactor = movingDirection - 40;

                                if (movementfactor == 0) movementfactor = 1;
                                if (listener.isFrontCamera()) {
                                    AppLogger.logDebug(TAG, "Front Camera, add");
                                    targetVertical += 7 * movementfactor;
                                    if (targetVertical > this.maxVerticalSteps) {
                                        targetVertical = this.maxVerticalSteps;
                                    }
                                } else {
                                    AppLogger.logDebug(TAG, "Back Camera, subtract");
                                    targetVertical -= 7 * movementfactor;
                                    if (targetVertical < 0) {
                                        targetVertical = 0;
                                    }
                                }
                            }

                            // Wraps the horizontal target into range. With max 1000, -7 becomes
                            // 993 and 1004 becomes 4; a target exactly equal to max is kept.
                            if (targetHorizontal > maxHorizontalSteps) {
                                targetHorizontal -= maxHorizontalSteps;
                            }
                            else if (targetHorizontal < 0) {
                                targetHorizontal = targetHorizontal + maxHorizontalSteps;
                            }

                            AppLogger.logDebug(TAG, "newMove={%d, %d}", targetHorizontal, targetVertical);


                            // Passing the direction lets moveToTarget move only the affected axis:
                            // horizontal for 10 to 29, vertical for 30 and above.
                            moveToTarget(movingDirection);
                        }


                    }
                }

            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    public void moveToVantage(int horizontal, int vertical, int zoom) {

        try {
            // Acts only at stage 0. It refreshes the current position from the cached
            // characteristic values, stores the target and moves one second later through
            // moveTask, replacing any pending task.
            if (this.initState == 0) {
                currentHorizontal = horizontalPosition.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                currentVertical = verticalPosition.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                targetHorizontal = horizontal;
                targetVertical = vertical;

                clearPendingCallbacks();
                delayedHandler.postDelayed(moveTask, 1000);
            }

        }
        catch (Exception e) {
            // A null position characteristic or missing value throws, and the failure is only
            // logged.
            AppLogger.logError(TAG, "UNABLE TO MOVE ROBOT TO VANTAGE POINT!!!");
        }
    }

    /**
     * Builds "[0,h,v]" from the cached position values and also refreshes currentHorizontal and
     * currentVertical. If a read throws, nothing has been appended yet, so an empty string is
     * returned.
     */
    public String getLocationString() {
        StringBuilder sbLocation = new StringBuilder();
        try {
            currentHorizontal = horizontalPosition.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            currentVertical = verticalPosition.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            sbLocation.append("[0,");
            sbLocation.append("" + currentHorizontal);
            sbLocation.append("," + currentVertical);
            sbLocation.append("]");
        }
        catch (Exception e) {
            AppLogger.logError(TAG, "UNABLE TO GET CURRENT ROBOT LOCATION!!!");
        }

        return sbLocation.toString();
    }

    //////////////////////////////////////////////////////////////////////

    private final Runnable moveTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.logDebug(TAG, "SHOULD MOVE RUNNABLE...");
            // Direction 0 lets moveToTarget move both axes toward the stored target.
            moveToTarget(0);
        }
    };

    private final Runnable stepSizeTask = new Runnable() {
        @Override
        public void run() {
            // Advances stage 1 to stage 2 once capture has moved the motors.
            checkMotorStatus();
        }
    };

    //////////////////////////////////////////////////////////////////////

    private final Runnable statusCheckTask = new Runnable() {
        @Override
        public void run() {
            // Sends the calibrate byte only when initState is already -1.
            startCalibration();
        }
    };

    private final Runnable rebootTask = new Runnable() {
        @Override
        public void run() {
            // Watchdog for moves made while initState is -1: writes the reboot byte and
            // recalibrates after 25 seconds.
            reboot(true);
        }
    };

    private final Runnable resetQueueTask = new Runnable() {
        @Override
        public void run() {
            // Watchdog for moves made at other stages; resetCommandQueue handles it.
            resetCommandQueue();
        }
    };

    /**
     * A -1 status on either motor drops to stage -1 and recalibrates at once. In stage 1 it
     * advances to stage 2 and moves to horizontal 0 and six small steps vertically; for example,
     * smallStepSize 10 gives the target (0, 60). In other stages nothing changes.
     */
    private void checkMotorStatus() {
        if (this.horizontalStatus == -1 || this.verticalStatus2 == -1) {
            AppLogger.logDebug(TAG, "MOTOR STATUS NOT KNOWN YET");
            this.initState = -1;
            clearPendingCallbacks();
            delayedHandler.post(statusCheckTask);
        } else if (this.initState == 1) {
            this.initState = 2;
            this.targetHorizontal = 0;
            int z = 6;

            this.targetVertical = (this.smallStepSize * z);

            clearPendingCallbacks();
            delayedHandler.postDelayed(moveTask, 1000);
        }
    }

    /**
     * Sends the single calibrate byte only on the step from -1 to 1. Every call zeroes the stored
     * positions and restarts the 24-hour expiry clock, which lets stage 1 start step capture when
     * both positions still read 0.
     */
    private void startCalibration() {
        if (this.initState == -1) {
            this.initState = 1;

            this.listener.onRobotMoving();
            if (commandCharacteristic != null) {

                int calibrate = 0x78;
                byte[] command = new byte[] { (byte) calibrate };
                super.writeCharacteristic(commandCharacteristic, command);
            }
        }

        currentHorizontal = 0;
        currentVertical = 0;

        recordInitTime();
    }


    //////////////////////////////////////////////////////////////////////

    private void clearPendingCallbacks() {
        // Removes every pending task and message on delayedHandler, including watchdogs and
        // anonymous stage tasks.
        delayedHandler.removeCallbacksAndMessages(null);
    }

    /**
     * With sendReboot, the reboot byte is written and calibration restarts after 25 seconds;
     * without it, after one second. In both cases the stage, maxima and initDone are reset, so max
     * notifications must arrive again before continueInitialization gets past its first test.
     */
    private void reboot(boolean sendReboot) {
        AppLogger.logError(TAG, "REBOOTING ROBOT MOTOR!!!");

        int delay = 25000;

        if (sendReboot) {
            if (commandCharacteristic != null) {
                int reboot = 0x7a;
                byte[] command = new byte[] { (byte) reboot };
                super.writeCharacteristic(commandCharacteristic, command);
            }
        }
        else {
            delay = 1000;
        }

        this.initState = -1;
        maxHorizontalSteps = 0;
        maxVerticalSteps = 0;
        this.initDone = false;

        clearPendingCallbacks();
        delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCalibration();
            }
        }, delay);
    }

    /**
     * Writes the reset byte, drops to stage -1 and runs moveTask after 5 seconds. If that move
     * writes commands, moveToTarget arms rebootTask because the stage is -1.
     */
    private void resetCommandQueue() {
        AppLogger.logError(TAG, "RESETTING ROBOT COMMAND QUEUE!!!");
        if (commandCharacteristic != null) {
            int reset = 0x71;
            byte[] command = new byte[] { (byte) reset };
            super.writeCharacteristic(commandCharacteristic, command);
        }

        this.initState = -1;
        clearPendingCallbacks();
        delayedHandler.postDelayed(moveTask, 5000);

    }

    //////////////////////////////////////////////////////////////////////

    private final Runnable initCheckTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.logDebug(TAG, "DID FINISH MOVING RUNNABLE...");

            continueInitialization();
        }
    };

    /**
     * Reached from initCheckTask after the one-second quiet spell. The tests run in order: missing
     * maxima retry calibration after 30 seconds, an expired calibration restarts at once, and
     * otherwise the stage decides the next step.
     */
    private void continueInitialization() {
        AppLogger.logDebug(TAG, "initializationState=%d", this.initState);

        if (this.maxHorizontalSteps == 0 || this.maxVerticalSteps == 0) {
            AppLogger.logDebug(TAG, "Wait for max positions");
            this.calibrating = false;
            clearPendingCallbacks();
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCalibration();
                }
            }, 30000);
        }
        else if (isCalibrationExpired()) {
            AppLogger.logDebug(TAG, "Continue Initialization: Recalibrate");
            this.initState = -1;
            startCalibration();
        }
        else if (this.initState == 0) {

            // On the first ready pass, the horizontal position must be back at 0; otherwise
            // calibration restarts one second later.
            if (!this.initDone && this.currentHorizontal != 0) {
                this.initState = -1;
                clearPendingCallbacks();
                delayedHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCalibration();
                    }
                }, 1000);
            }
            else {
                // The manager is notified once per calibration cycle, because initDone stays true
                // until reboot clears it.
                if (!this.initDone) {
                    this.initDone = true;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyManager();
                            requestRssi();
                        }
                    }, 1000);


                }


                // Reaching ready cancels a pending queue-reset watchdog.
                delayedHandler.removeCallbacks(resetQueueTask);

                AppLogger.logDebug(TAG, "Continue Initialization: Ready");
                markReady();
                this.listener.onRobotStopped();
            }

        }
        else if (this.initState == 1) {
            AppLogger.logDebug(TAG, "Continue Initialization: StepSizes");
            // Stage 1: unknown positions restart calibration, positions both at 0 start step
            // capture, and any other positions run checkMotorStatus through stepSizeTask.
            if (this.currentHorizontal == -1 || this.currentVertical == -1) {
                this.initState = -1;
                clearPendingCallbacks();
                delayedHandler.postDelayed(statusCheckTask, 1000);
            }
            else if (this.currentHorizontal == 0 && this.currentVertical == 0) {
                startStepCapture();
            }
            else {
                clearPendingCallbacks();
                delayedHandler.postDelayed(stepSizeTask, 1000);
            }
        }
        else if (this.initState == 2) {
            // Stages 2 and 3 follow the finished move with the next move one second later.
            AppLogger.logDebug(TAG, "Continue Initialization: Bow Down");
            clearPendingCallbacks();
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bowDown();
                }
            }, 1000);
        }
        else if (this.initState == 3) {
            AppLogger.logDebug(TAG, "Continue Initialization: Bow Up");
            clearPendingCallbacks();
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bowUp();
                }
            }, 1000);
        }
    }

    //////////////////////////////////////////////////////////////////////

    public void stopMovement(boolean stopHorizontal, boolean stopVertical) {
        // Writes one-byte stop commands and marks the stopped axes idle locally, without waiting
        // for a notification. Stopping both axes also schedules the stage check.
        int cStopHorizontal = 0x68;
        int cStopVertical = 0x76;

        if (commandCharacteristic != null) {
            byte[] command;

            if (stopHorizontal) {
                horizontalStatus = 0;
                AppLogger.logDebug(TAG, "Stopped Horizontal Movement");

                command = new byte[] { (byte) cStopHorizontal };
                super.writeCharacteristic(commandCharacteristic, command);

            }
            if (stopVertical) {
                verticalStatus2 = 0;
                AppLogger.logDebug(TAG, "Stopped Vertical Movement");
                command = new byte[] { (byte) cStopVertical };
                super.writeCharacteristic(commandCharacteristic, command);
            }
            if (stopHorizontal && stopVertical) {
                scheduleCheck(1000);
            }

        }
    }

    /**
     * Stage 2 to 3: moves both axes to 0.
     */
    private void bowDown() {
        AppLogger.logDebug(TAG, "BOW DOWN...");

        if (this.initState == 2) {
            this.initState = 3;
            this.targetHorizontal = 0;
            this.targetVertical = 0;
            clearPendingCallbacks();
            delayedHandler.postDelayed(moveTask, 1000);
        }
    }

    /**
     * Stage 3 to 0: records vertical 0 as current, then moves back to six small steps. The stage-0
     * checks that follow lead continueInitialization to the ready branch.
     */
    public void bowUp() {
        AppLogger.logDebug(TAG, "BOW UP...");

        if (this.initState == 3) {
            this.initState = 0;
            this.currentVertical = 0;
            this.targetHorizontal = 0;
            this.targetVertical = (smallStepSize * 6);
            clearPendingCallbacks();
            delayedHandler.postDelayed(moveTask, 1000);
        }
    }

    /**
     * Writes one byte to the reset characteristic; disconnect is the only caller.
     */
    private void sendResetCommand() {
        byte[] bytes = new byte[] { 0x01 };
        super.writeCharacteristic(resetCharacteristic, bytes);
        AppLogger.logDebug(TAG, "write data {%s} to characteristic: %s", bytes, resetCharacteristic);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void recordInitTime() {
        initTimestamp = System.currentTimeMillis();
    }

    /**
     * True once 86400 seconds have passed since the last startCalibration. While initTimestamp is
     * still 0, the elapsed time is the whole clock value, far above that limit.
     */
    private boolean isCalibrationExpired() {
        int expireInSeconds = 86400;
        return ((System.currentTimeMillis() - initTimestamp) / 1000) >= expireInSeconds;
    }
}
