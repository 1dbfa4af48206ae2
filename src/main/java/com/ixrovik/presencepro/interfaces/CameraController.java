package com.ixrovik.presencepro.interfaces;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;

/**
 * Camera Interface Callbacks
 */
public interface CameraController {
    /**
     * Contract for a camera source. It exposes both the legacy Camera and the camera2
     * CameraDevice, along with preview, capture and recording controls.
     */
    void setup();

    void setCallback(CameraStateListener listener);

    void resume();

    void pause();

    void requestRedraw();

    int getOrientation();

    CameraDevice getCameraDevice();

    void setPreviewTexture(SurfaceTexture texture);

    Camera getCamera();

    void captureThumbnail();

    String getThumbPath();

    String getVideoPath();

    void takePicture();

    void startRecording();

    boolean isRecording();

    void stopRecording();

    void flipCamera();

    void pauseCamera();

    void resumeCamera();

    int getWidth();

    int getHeight();

    void setMuted(boolean muted);

    void release();

    int queryParam(int id);

    /**
     * Notified when the camera opens or closes.
     */
    interface CameraStateListener {
        void onOpened();

        void onClosed();
    }

    /**
     * Per-frame callbacks that deliver raw bytes, pixel arrays or a texture update.
     */
    interface FrameListener {
        void onFrameStart();

        void onTextureUpdated(SurfaceTexture surface);

        void onPreviewFrame(byte[] data);

        void onPixelsReady(int[] pixels);

        void onRawFrame(byte[] data);
    }
}
