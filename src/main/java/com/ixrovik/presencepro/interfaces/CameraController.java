/*
 * Declares the contract for a camera wrapper that opens a camera by id, drives preview, still
 * capture, video recording, torch and autofocus, and reports opening and closing through
 * CameraStateListener. It exposes both the legacy Camera and the camera2 CameraDevice handles,
 * plus a pair of calls to start and stop a background thread. FrameListener is a separate callback
 * for per-frame texture, byte and pixel data.
 */
package com.ixrovik.presencepro.interfaces;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;

/**
 * Camera Interface Callbacks
 */
public interface CameraController {
    void startPreview();

    void setCallback(CameraStateListener listener);

    void resume();

    void pause();

    void requestRedraw();

    int getCameraId();

    CameraDevice getCameraDevice();

    void setPreviewTexture(SurfaceTexture texture);

    Camera getCamera();

    void captureThumbnail();

    String getThumbPath();

    String getVideoPath();

    void takePicture();

    void startRecording();

    boolean isCameraClosed();

    void stopRecording();

    void flipCamera();

    void stopBackgroundThread();

    void startBackgroundThread();

    int getWidth();

    int getHeight();

    void setTorch(boolean onoff);

    void release();

    int openCamera(int id);

    void triggerAutoFocus();

    interface CameraStateListener {
        void onOpened();

        void onClosed();
    }

    interface FrameListener {
        void onFrameStart();

        void onTextureUpdated(SurfaceTexture surface);

        void onPreviewFrame(byte[] data);

        void onPixelsReady(int[] pixels);

        void onRawFrame(byte[] data);
    }
}
