package com.ixrovik.presencepro.views.devices;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixrovik.presencepro.helpers.AppLogger;

import java.io.IOException;

/**
 * SurfaceView that attaches a caller-owned Camera to its surface and restarts the preview on each
 * surface change.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder holder = null;
	private Camera camera = null;
	private PreviewCallback previewCallback = null;
	private AutoFocusCallback autoFocusCallback = null;
	
	
	public CameraPreview(Context context, Camera camera,
			PreviewCallback previewCb,
			AutoFocusCallback autoFocusCb) {
	super(context);
	this.camera = camera;
	this.previewCallback = previewCb;
	this.autoFocusCallback = autoFocusCb;
	
	// Install a SurfaceHolder.Callback so we get notified when the
	// underlying surface is created and destroyed.
	holder = getHolder();
	holder.addCallback(this);
	// deprecated setting, but required on Android versions prior to 3.0
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
	}
	
	/**
	 * A failure here is only logged. surfaceChanged sets the preview display again before starting
	 * the preview.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw the preview.
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			AppLogger.logDebug("DBG", "Error setting camera preview: " + e.getMessage());
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// empty. Take care of releasing the Camera preview in your activity.
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Make sure to stop the preview before restarting it.
	
		if (this.holder.getSurface() == null){
			// preview surface does not exist
			return;
		}
	
		// stop preview before making changes			
		try {
			camera.stopPreview();
		} catch (Exception e){
		// ignore: tried to stop a non-existent preview
		}
	
		// start preview with new settings
		try {
			camera.setPreviewDisplay(this.holder);
			// The frame callback and the focus request are set again on every restart, so they
			// follow each surface change.
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			// autoFocus is only valid while a preview is running, so it must stay after
			// startPreview. Otherwise it throws into the catch below.
			camera.autoFocus(autoFocusCallback);
	
		} catch (Exception e){
			AppLogger.logDebug("DBG", "Error starting camera preview: " + e.getMessage());
		}
	}
}
