// Stand-in for Google Play services (absent here): only the members the app calls.
// A server (here the server stand-in) pushes with deliver(); the message reaches the
// GcmListenerService subclass the app's manifest declares.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/** Receives pushed messages in onMessageReceived. */
public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Pushes one message to the app holding token: its GcmListenerService subclass gets
	 * onMessageReceived(from, data) on the main thread. False when the token is not this app's
	 * or the app declares no such service.
	 */
	public static boolean deliver(Context context, String token, final String from, final Bundle data) {
		final Context app = context.getApplicationContext();
		try {
			if (token == null || !token.equals(InstanceID.getInstance(app).getToken(null, "GCM", null))) {
				return false;
			}
			GcmListenerService found = null;
			ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
			for (int i = 0; services != null && i < services.length && found == null; i++) {
				Class<?> type = Class.forName(services[i].name, false, app.getClassLoader());
				if (GcmListenerService.class.isAssignableFrom(type)) {
					found = (GcmListenerService) type.getDeclaredConstructor().newInstance();
				}
			}
			if (found == null) {
				return false;
			}
			final GcmListenerService service = found;
			service.attachBaseContext(app);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.onCreate();
					service.onMessageReceived(from, new Bundle(data));
					service.onDestroy();
				}
			});
			return true;
		} catch (IOException e) {
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}
}
