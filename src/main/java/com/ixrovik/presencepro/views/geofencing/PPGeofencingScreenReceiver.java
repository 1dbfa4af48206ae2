package com.ixrovik.presencepro.views.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrovik.presencepro.PPApp;

public class PPGeofencingScreenReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Screen is woken up 
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) == true)
		{
			// And If the current user has enabled the geofencing settings let the service start
			if (PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId()) == true)
			{
				Intent notifyIntent = new Intent(context, PPGeofencingService.class);
				notifyIntent.putExtra("EXTRA_LOCATION_STATE_NOTIFY", 4097);	// start geofencing
				context.startService(notifyIntent);
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) == true)
		{
			// Notify to stop monitoring user.
			Intent notifyIntent = new Intent(context, PPGeofencingService.class);
			notifyIntent.putExtra("EXTRA_LOCATION_STATE_NOTIFY", 4098);	// pause geofencing
			context.startService(notifyIntent);
		}
	}
}
