/*
 * Runs as a started service that queues state values from intents and handles them one at a time,
 * in arrival order, through the app manager and user session. Each state first needs the instance
 * id of the app with bundle "com.ppc.Geofencing": the service requests app instances (reply 901),
 * and if none matches it requests app details, whose 903 reply carries the id. States 4099 and
 * 4100 then send an opt-in or opt-out device event. Other states request the user profile, and the
 * handler for reply 140 sends an enter or exit event with the first user location. Reply 904 and
 * any failure drop the head state and move on.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AppManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.appinfo.PPAppInstanceModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationLocationModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class PPBotGeofencingService extends Service implements ResponseListener {
	private static final String TAG = PPBotGeofencingService.class.getSimpleName();

	/**
	 * 0 means unknown, and processNextState asks for app instances while it stays 0. It is set by
	 * isPurchaseRequired or by a 903 reply, after which later states skip the lookup.
	 */
	private int appInstanceId = 0;
	private UserSession userManager = UserSession.getInstance();
	private AppManager botManager = AppManager.getInstance();
	private final ResponseHandler communicationHandler = new ResponseHandler(this);
	/**
	 * The head is the state being processed; it stays until a 904 reply, a request failure or an
	 * empty location list removes it.
	 */
	private Queue<Integer> pendingStates = new LinkedList<Integer>();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.appInstanceId = 0;
		// Both managers deliver to the same handler under one TAG for the whole service lifetime,
		// so replies from either arrive in the same two methods.
		this.botManager.registerHandler(this.communicationHandler, TAG);
		this.userManager.registerHandler(this.communicationHandler, TAG);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.botManager.unregisterHandler(TAG);
		this.userManager.unregisterHandler(TAG);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// 4096 means no state was passed
			int wantedState = intent.getIntExtra("EXTRA_BOT_GEOFENCING_STATE_NOTIFY", 4096);

			// Enqueue the new event
			if (wantedState != 4096) {
				this.pendingStates.add(wantedState);
			}

			// Start processing this event
			if ((wantedState != 4096) && (this.pendingStates.size() == 1)) {
				this.processNextState();
			}
		}

		// With START_STICKY the system may restart the service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}

	@Override
	public void onRequestSuccess(int reqId, int arg1, int arg2, Object result, String reqTag) {
		switch (reqId) {
			case 901:
				// A found instance stores its id and dispatches at once; a missing one needs app
				// details first, and the id then arrives with reply 903.
				if (this.isPurchaseRequired()) {
					this.botManager.requestAppDetails(TAG, "com.ppc.Geofencing");

				} else {
					this.dispatchCurrentState();
				}
				break;

			case 903:
				// Unboxes the reply's result as the instance id used by later states.
				this.appInstanceId = (Integer) result;
				this.dispatchCurrentState();
				break;

			case 140:
				this.sendEnterExitEvent(this.pendingStates.peek());
				break;

			case 904:
				// Drops the finished head and dispatches the next one directly, reusing the
				// instance id already resolved.
				this.dequeueState();
				this.dispatchCurrentState();
				break;
		}
	}

	@Override
	public void onRequestFailure(int reqId, int arg1, int arg2, Object result, String reqTag) {
		// Only lookup failures give states 4097 and 4098 a fallback, a mode change to HOME or
		// AWAY; every other state and failure gets none.
		if ((reqId == 901) || (reqId == 903)) {
			int wantedState = this.pendingStates.peek();

			if (wantedState == 4097) {
				this.userManager.requestModeChange(TAG, "HOME");

			} else if (wantedState == 4098) {
				this.userManager.requestModeChange(TAG, "AWAY");
			}
		}

		// An error of a queued state's own request drops the head and moves on, so one failure does not block later states.
		if ((reqId == 901) || (reqId == 903) || (reqId == 140) || (reqId == 904)) {
			this.dequeueState();
			this.processNextState();
		}
	}

	/**
	 * Returns true only when no instance has the Geofencing bundle. When one is found, its id is
	 * stored as a side effect.
	 */
	private boolean isPurchaseRequired() {
		boolean purchaseRequired = false;
		PPAppInstanceModel instance = this.botManager.findAppInstanceByBundle("com.ppc.Geofencing");

		if (instance == null) {
			purchaseRequired = true;

		} else {
			this.appInstanceId = instance.appInstanceId;
		}

		return purchaseRequired;
	}

	/**
	 * 4099 maps to opt-in and any other value to opt-out; dispatchCurrentState passes only 4099 or
	 * 4100. With user id 42 the body is {"users": [42],"bots": [],"feed":
	 * {"deviceId":"<uuid>::42"}}, with the user id unquoted in the array.
	 */
	private void sendOptInOutEvent(int state) {
		String eventName = (state == 4099)
				? "geofencing_optin"
				: "geofencing_optout";

		String deviceId = VirtuosoUtils.getDeviceUuid(PPApp.appContext) + "::" + PPApp.dataStore.getUserId();
		String usersInfoString = String.format("\"users\": [%s],", PPApp.dataStore.getUserId());
		String deviceIdInfoString = String.format("\"deviceId\":\"%s\"", deviceId);

		this.botManager.sendDeviceData(TAG, 1, eventName,
				"{" + usersInfoString + "\"bots\": [],\"feed\": {" + deviceIdInfoString + "}}");
	}

	private void sendEnterExitEvent(int state) {
		List<PPUserInformationLocationModel> userLocations = this.userManager.getUserLocations();

		// With no locations, nothing is sent and the state is dropped.
		if ((userLocations != null) && (!userLocations.isEmpty())) {
			int locationId = userLocations.get(0).getId();
			// 4097 maps to enter and every other state reaching here maps to exit. Only the first
			// location's id is sent; Locale.US keeps its digits ASCII.
			String eventName = (state == 4097)
					? "geofencing_enter"
					: "geofencing_exit";

			String deviceId = VirtuosoUtils.getDeviceUuid(PPApp.appContext) + "::" + PPApp.dataStore.getUserId();
			String usersInfoString = String.format("\"users\": [%s],", PPApp.dataStore.getUserId());
			String deviceIdInfoString = String.format("\"deviceId\":\"%s\"", deviceId);
			String locationIdInfoString = String.format(Locale.US, ", \"locationId\":\"%d\"", locationId);

			this.botManager.sendDeviceData(TAG, 1, eventName,
					"{" + usersInfoString + "\"bots\": [],\"feed\": {" + deviceIdInfoString + locationIdInfoString + "}}");
		} else {
			this.dequeueState();
			this.processNextState();
		}
	}

	/**
	 * On an empty queue nothing happens, and processing stops until onStartCommand enqueues again.
	 */
	private void processNextState() {
		if (!this.pendingStates.isEmpty()) {
			if (this.appInstanceId == 0) {
				this.botManager.requestAppInstances(TAG);

			} else {
				this.dispatchCurrentState();
			}
		}
	}

	private void dequeueState() {
		// On an empty queue, poll returns null instead of throwing.
		this.pendingStates.poll();
	}

	private void dispatchCurrentState() {
		if (!this.pendingStates.isEmpty()) {
			int wantedState = this.pendingStates.peek();

			if ((wantedState == 4099)
					|| (wantedState == 4100)) {
				this.sendOptInOutEvent(wantedState);

			} else {
				// Enter and exit states are not sent here; they wait for the profile reply, whose
				// 140 handler reads the session's stored locations.
				this.userManager.requestUserProfile(TAG, null, null);
			}
		}
	}
}
