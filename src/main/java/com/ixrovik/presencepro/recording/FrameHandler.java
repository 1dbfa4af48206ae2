package com.ixrovik.presencepro.recording;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixrovik.presencepro.interfaces.CameraController.FrameListener;

import java.lang.ref.WeakReference;

/**
 * Hands what the camera and renderer threads produce to the FrameListener on the main thread:
 * message 1 carries a still picture's bytes, message 2 the preview's new SurfaceTexture.
 */
public class FrameHandler extends Handler {
    public static final int MSG_RAW_FRAME = 1;
    public static final int MSG_TEXTURE = 2;

    private final WeakReference<FrameListener> listenerRef;

    public FrameHandler(FrameListener listener) {
        super(Looper.getMainLooper());
        listenerRef = new WeakReference<FrameListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        FrameListener listener = listenerRef.get();

        if (listener == null) {
            return;
        }

        switch (msg.what) {
            case MSG_RAW_FRAME:
                listener.onRawFrame((byte[]) msg.obj);
                break;
            case MSG_TEXTURE:
                listener.onTextureUpdated((SurfaceTexture) msg.obj);
                break;
        }
    }
}
