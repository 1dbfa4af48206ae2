/*
 * Registers the device for push messages. On each intent it fetches a token for the configured
 * sender, stores it, asks the server to record it and subscribes the token to the global topic.
 * The server's reply comes back through onRequestSuccess or onRequestFailure with request code
 * 178, routed by the TAG under which this service registered as a handler.
 */
package com.ixrovik.presencepro.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.device.DeviceManager;
import com.ixrovik.virtuoso.request.ResponseHandler;
import com.ixrovik.virtuoso.listener.ResponseListener;

import java.io.IOException;

public class PPRegistrationIntentService extends IntentService implements ResponseListener {
    private static final String TAG = PPRegistrationIntentService.class.getSimpleName();
    private DeviceManager registrar = DeviceManager.getInstance();
    private static final String[] TOPICS = {"global"};
    private ResponseHandler listener = new ResponseHandler(this);
    public PPRegistrationIntentService() {
        super(TAG);
    }

    /**
     * IntentService runs this on a background thread, so the blocking token and subscribe calls
     * can run here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("RegistrationIntentService", 0);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            PPApp.dataStore.setPushToken(token);

            AppLogger.logDebug(TAG, "GCM Registration Token: " + token);
            // The handler is registered before the request goes out, so the reply can reach this
            // service.
            registrar.registerHandler(listener, TAG);
            registrar.putAppNotificationRegistration(TAG);

            subscribeTopics(token);

            // sentTokenToServer is true only when every step above returned without an exception.
            // Any failure, including in the topic subscription, stores false.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }


    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }


    /**
     * Code 178 is the notification registration request. Success marks push as registered and
     * removes the handler; other codes are ignored.
     */
    @Override
    public void onRequestSuccess(int nReqCode, int nResultCode, int nOverrideCode, Object objUserData, String strRequestName) {
        switch (nReqCode)
        {
            case 178:
                AppLogger.logDebug(TAG, "REQ_PUT_APP_NOTIFICATION_REGISTRATION RES_SUCCESS");
                AppLogger.logDebug(TAG, "Saved GCM Registration Token: " + PPApp.dataStore.getPushToken());
                PPApp.dataStore.setPushRegistered(true);
                registrar.unregisterHandler(TAG);
                break;
        }

    }

    @Override
    public void onRequestFailure(int nReqCode, int nResultCode, int nOverrideCode, Object objUserData, String strRequestName) {
        switch (nReqCode)
        {
            // A failure only logs and removes the handler, so pushRegistered keeps whatever value
            // it had.
            case 178:
                AppLogger.logError(TAG, "REQ_PUT_APP_NOTIFICATION_REGISTRATION FAILURE");
                registrar.unregisterHandler(TAG);
                break;
        }

    }
}
