/*
 * Turns RobotMoveListener direction codes into short string commands, which go out through the
 * shared PPDeviceManager as updates of the "ipc.ptz" parameter on one device. Codes 0 and 1 send
 * "sr" and "reset" once. Every other code sends its direction command, if it has one, and
 * schedules "sr" on the handler 1000 ms later, replacing any stop still pending, so each move ends
 * on a timer. The same handler is registered with the manager under LOG_TAG at construction and
 * unregistered in finalize. It receives the asynchronous replies, which are only logged.
 */
package com.ixrovik.presencepro.ptz;

import android.os.Message;

import com.ixrovik.presencepro.interfaces.RobotMoveListener;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.WeakOwnerHandler;
import com.ixrovik.virtuoso.device.PPDeviceManager;

public class FoscamPtzController
        implements RobotMoveListener
{
    public static final String LOG_TAG = FoscamPtzController.class.getSimpleName();

    /**
     * Serves two roles: the device manager delivers replies to it, and onMoveRequested posts the
     * delayed stop on it.
     */
    private final CommandHandler handler = new CommandHandler(this);
    /**
     * The stop currently scheduled, kept so the next directional move can cancel it. It is null
     * until the first such move and stays set after it runs; removeCallbacks then simply finds
     * nothing to remove.
     */
    private Runnable pendingStop = null;

    private PPDeviceManager connectionManager = null;
    private String deviceId = null;
    private String deviceDesc = null;
    private int deviceType = 0;

    public FoscamPtzController(final String deviceId, final String deviceDesc, final int deviceTypeId)
    {
        connectionManager = PPDeviceManager.getInstance();

        this.deviceId = deviceId;
        this.deviceDesc = deviceDesc;

        this.deviceType = deviceTypeId;

        // Registered under LOG_TAG, the same key that finalize unregisters and that sendPtzCommand
        // passes as the request tag.
        connectionManager.registerHandler(handler, LOG_TAG);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        connectionManager.unregisterHandler(LOG_TAG);
    }

    /* ************************************************
     *
     * ACTION FUNCTIONS:
     *
     ************************************************ */
    @Override
    public void onMoveRequested(int direction, float magnitude) {
        // Only the immediate codes 0 and 1 clear this flag; any other value, including one the
        // switch does not list, still schedules a stop.
        boolean bSendStop = true;
        // How long a directional move runs before the scheduled "sr" is sent.
        long lMovementTimeMS = 1000;

        switch (direction) {
            case 0:
                sendPtzCommand("sr");
                // "sr" is the same command the delayed stop sends, so no further stop is scheduled
                // here.
                bSendStop = false;
                break;
            case 1:
                sendPtzCommand("reset");
                // A reset is sent once, with no follow-up stop.
                bSendStop = false;
                break;
            case 10:
                // Example: code 10 sends "r" now and "sr" 1000 ms later, unless another move comes
                // first.
                sendPtzCommand("r");
                AppLogger.logDebug(LOG_TAG, "Moving RIGHT with angle of: %.1f", magnitude);
                break;
            case 20:
                sendPtzCommand("l");
                AppLogger.logDebug(LOG_TAG, "Moving LEFT with angle of: %.1f", magnitude);
                break;
            case 30:
                sendPtzCommand("d");
                AppLogger.logDebug(LOG_TAG, "Moving DOWN with angle of: %.1f", magnitude);
                break;
            case 40:
                sendPtzCommand("u");
                AppLogger.logDebug(LOG_TAG, "Moving UP with angle of: %.1f", magnitude);
                break;
            case 50:
                sendPtzCommand("tr");
                AppLogger.logDebug(LOG_TAG, "Moving TOP RIGHT with angle of: %.1f", magnitude);
                break;
            case 60:
                sendPtzCommand("tl");
                AppLogger.logDebug(LOG_TAG, "Moving TOP LEFT with angle of: %.1f", magnitude);
                break;
            case 70:
                sendPtzCommand("br");
                AppLogger.logDebug(LOG_TAG, "Moving BOTTOM RIGHT with angle of: %.1f", magnitude);
                break;
            case 80:
                sendPtzCommand("bl");
                AppLogger.logDebug(LOG_TAG, "Moving BOTTOM LEFT with angle of: %.1f", magnitude);
                break;
        }

        /* Send a stop move request once the movement time has passed */
        if (bSendStop) {
            // Each move posts its own stop and cancels the stop still pending from an earlier
            // move, so the latest move runs for the full lMovementTimeMS.
            if (pendingStop != null) {
                handler.removeCallbacks(pendingStop);
            }
            pendingStop = new Runnable() {
                @Override
                public void run() {
                    sendPtzCommand("sr");
                }
            };
            // Example: a move at 0 ms and another at 400 ms leave a single stop, sent at 1400 ms.
            handler.postDelayed(pendingStop, lMovementTimeMS);
        }
    }

    public void sendPtzCommand(String cmd) {
        // Each command becomes the new value of the "ipc.ptz" parameter for deviceId, with LOG_TAG
        // as the requester's tag.
        connectionManager.requestParameterUpdate(LOG_TAG, "ipc.ptz", cmd, deviceId);
    }

    /* *******************************************************************
     *
     * HANDLER CLASS TO RECEIVE ALL ASYNC RESPONSES
     *
     ******************************************************************* */
    private static class CommandHandler
            extends WeakOwnerHandler<FoscamPtzController>
    {
        public CommandHandler(FoscamPtzController owner)
        {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FoscamPtzController owner = this.getOwner();

            switch (msg.what)
            {
                /* ************************
                 *
                 * DEVICE CONTROLS:
                 *
                 ************************ */
                case 171:
                    // For message 171, any arg1 other than 1 is logged as a failed command; an
                    // arg1 of 1 passes silently.
                    if (msg.arg1 != 1)
                    {
                        /* There was some sort of failure with the request or server */
                        AppLogger.logError(LOG_TAG, "Error sending command to camera!");
                    }
                    break;

                default:
                    // Any other message code ends up here and is only logged.
                    AppLogger.logError(LOG_TAG, "Unknown message in FOSCAM server communications handler.");
                    break;
            }
        }
    }
}
