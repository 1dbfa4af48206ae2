// Stand-in for Google Play services (absent here): only the members the app calls.
// No tiles are drawn; the map keeps its camera position and the circles put on it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A map's camera and circles. */
public final class GoogleMap {
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);
	private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
	private OnCameraIdleListener cameraIdleListener;

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	GoogleMap() {
	}

	/** Moves the camera at once; the idle listener is told when it has stopped. */
	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		if (cameraIdleListener != null) {
			cameraIdleListener.onCameraIdle();
		}
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void addCircle(CircleOptions options) {
		circles.add(options);
	}

	/** The circles drawn so far, for a run or test to read back (no such call in Play services). */
	public List<CircleOptions> getCircles() {
		return Collections.unmodifiableList(circles);
	}
}
