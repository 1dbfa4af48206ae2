package com.ixrovik.presencepro.helpers;

import android.app.Activity;

import com.ixrovik.virtuoso.device.PPDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the signed-in session's shared state; PPApp starts it with the services
 * and stops it with them.
 */
public class PresenceManager {
	private static PresenceManager instance = null;

	private PresenceManager() {
	}

	public static synchronized PresenceManager getInstance() {
		if (instance == null) {
			instance = new PresenceManager();
		}
		return instance;
	}

	public static void start() {
		getInstance();
	}

	public static synchronized void stop() {
		instance = null;
	}

	/** The screens of the setup flow under way, in the order they registered. */
	private final List<Activity> activities = new ArrayList<Activity>();

	/** Adds a setup screen to the flow that finishAllActivities ends together. */
	public synchronized void registerActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public synchronized void unregister(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes every registered screen that is still open and empties the registry. */
	public synchronized void finishAllActivities() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/** Reads the shared device list again; screens see it the next time they read the manager. */
	public void refresh() {
		PPDeviceManager.getInstance().requestDevices(PresenceManager.class.getSimpleName());
	}
}
