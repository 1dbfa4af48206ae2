/*
 * Runs recording on its own HandlerThread. The public methods only post messages while holding
 * lock, and handle processes them in posting order on the encoder thread, which alone touches the
 * muxer, VideoEncoder and EGL fields. MSG_START builds the muxer, the encoder and an EGL window
 * surface over the encoder's input surface. Each MSG_FRAME drains the encoder, then draws the
 * shared texture into that surface and swaps it. MSG_STOP finishes or deletes the files and quits
 * the thread.
 */
package com.ixrovik.presencepro.recording;

import android.graphics.SurfaceTexture;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.CameraController.CameraStateListener;

import java.io.File;
import java.io.IOException;

/**
 * Records the preview texture to an MP4 file on its own thread: each frame is drawn, through an
 * EGL context shared with the renderer's, into a VideoEncoder's input surface. The first part of
 * the recording also goes to a thumbnail clip, which ends once thumb mode is set. The frame
 * callback hears onOpened when the thumbnail clip is done and onClosed when the recording is.
 */
public class TextureMovieEncoder {
    private static final String TAG = TextureMovieEncoder.class.getSimpleName();

    /**
     * Message codes that handle switches on; any other code is ignored.
     */
    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_FRAME = 2;
    private static final int MSG_TEXTURE = 3;
    private static final int MSG_SHARED_CONTEXT = 4;

    private static final int BIT_RATE = 1000000;
    /**
     * Config attribute asking for surfaces whose frames can be fed to a video encoder; it is
     * paired with the value 1 in setUpEgl.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Guards running, thread and handler, which the caller's thread and the encoder thread both
     * read and write.
     */
    private final Object lock = new Object();
    private boolean running = false;
    private HandlerThread thread;
    private Handler handler;

    /**
     * Written by the caller's thread and read by the encoder thread on each frame, hence volatile.
     */
    private volatile boolean thumbMode = false;
    private volatile CameraStateListener frameCallback;

    // encoder thread only
    private MediaMuxer muxer;
    private VideoEncoder videoEncoder;
    private File videoFile;
    private File thumbFile;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private VideoRenderer.TextureDrawer drawer;
    private int textureId;
    /**
     * Counts frames drawn in this recording; handleStop uses zero to mean there is no clip and
     * deletes both files.
     */
    private int framesWritten;
    /**
     * Ensures onOpened is sent at most once per recording.
     */
    private boolean thumbReported;

    public boolean isRecording() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * true ends the thumbnail clip with the next frame; a new recording starts with it false.
     */
    public void setThumbMode(boolean thumbMode) {
        this.thumbMode = thumbMode;
    }

    public void setFrameCallback(CameraStateListener callback) {
        this.frameCallback = callback;
    }

    /**
     * Starts recording on a new thread; sharedContext is the renderer's current EGL context.
     */
    public void startRecording(File video, File thumb, int width, int height, EGLContext sharedContext) {
        // A second call while running returns at once, so the first recording's files and size are
        // kept.
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            // Cleared here under lock, before any frame message can be handled, so a flag left
            // over from the last recording cannot end the new thumbnail clip at once.
            thumbMode = false;
            thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    handle(msg);
                    return true;
                }
            });
            // width and height travel in arg1 and arg2, and the files and context in an Object[]
            // that handle unpacks in the same order.
            handler.sendMessage(handler.obtainMessage(MSG_START, width, height, new Object[]{video, thumb, sharedContext}));
        }
    }

    /**
     * Finishes the files and ends the thread; the frame callback then hears onClosed.
     */
    public void stopRecording() {
        synchronized (lock) {
            if (handler != null) {
                // When nothing is recording, handler is null and the call does nothing.
                handler.sendMessage(handler.obtainMessage(MSG_STOP));
            }
        }
    }

    public void setTextureId(int id) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_TEXTURE, id, 0));
            }
        }
    }

    /**
     * A new frame is in the texture: it is drawn with the texture's transform and timestamp.
     */
    public void frameAvailable(SurfaceTexture st) {
        // A new array on each call, because the message is read later on the encoder thread and
        // must not see the next frame's matrix.
        float[] transform = new float[16];
        st.getTransformMatrix(transform);
        long timestamp = st.getTimestamp();

        synchronized (lock) {
            // A frame whose timestamp is 0 is never queued.
            if (handler != null && timestamp != 0) {
                handler.sendMessage(handler.obtainMessage(MSG_FRAME, new Object[]{transform, timestamp}));
            }
        }
    }

    /**
     * The renderer's EGL context was made again (after a pause): draw through one shared with it.
     */
    public void updateSharedContext(EGLContext sharedContext) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_SHARED_CONTEXT, sharedContext));
            }
        }
    }

    private void handle(Message msg) {
        switch (msg.what) {
            case MSG_START: {
                Object[] args = (Object[]) msg.obj;
                handleStart((File) args[0], (File) args[1], msg.arg1, msg.arg2, (EGLContext) args[2]);
                break;
            }
            case MSG_STOP:
                handleStop();
                break;
            case MSG_FRAME: {
                Object[] args = (Object[]) msg.obj;
                handleFrame((float[]) args[0], (Long) args[1]);
                break;
            }
            case MSG_TEXTURE:
                // Stored for later frames; since it is queued ahead of the frame, the frame is
                // drawn with this id.
                textureId = msg.arg1;
                break;
            case MSG_SHARED_CONTEXT:
                // The old surface and context are destroyed and new ones made with the same
                // VideoEncoder input surface, so the recording goes on into the same file.
                releaseEgl();
                setUpEgl((EGLContext) msg.obj);
                break;
        }
    }

    private void handleStart(File video, File thumb, int width, int height, EGLContext sharedContext) {
        videoFile = video;
        thumbFile = thumb;
        framesWritten = 0;
        thumbReported = false;

        try {
            // One track, the video; none is ready yet.
            RecordingState.getInstance().reset(1);
            muxer = new MediaMuxer(video.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoEncoder = new VideoEncoder(width, height, BIT_RATE, muxer, thumb);
            // Must follow the VideoEncoder's creation, since the EGL window surface is made over
            // its input surface.
            setUpEgl(sharedContext);
        } catch (IOException | RuntimeException e) {
            AppLogger.logError(TAG, "Unable to start recording: " + e);
            // On the encoder thread with framesWritten at 0, so handleStop deletes both files,
            // clears running and sends no onClosed.
            handleStop();
        }
    }

    private void handleFrame(float[] transform, long timestamp) {
        if (videoEncoder == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }

        // Read once so that the drain call and the onOpened check see the same value.
        boolean endThumb = thumbMode;
        // Output from earlier frames is pulled before the next frame goes in; the second argument
        // is true only in handleStop, where the stream ends.
        videoEncoder.drainEncoder(endThumb, false);

        // isThumbnailDone may still be false on the first frame after thumb mode is set, so the
        // check repeats on every frame until it passes.
        if (endThumb && !thumbReported && videoEncoder.isThumbnailDone()) {
            thumbReported = true;
            CameraStateListener callback = frameCallback;
            if (callback != null) {
                callback.onOpened();
            }
        }

        // Never mirrored, whatever the preview does; the texture id is only valid here because
        // this context shares objects with the renderer's.
        drawer.draw(textureId, transform, false);
        // Stamps the frame with the SurfaceTexture's nanosecond timestamp, so the encoder sees
        // capture times rather than draw times.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestamp);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        framesWritten++;
    }

    /**
     * A recording that got no frame has no clip: its files are removed and nobody is told.
     */
    private void handleStop() {
        synchronized (lock) {
            // Only runs on this recording's own thread; a second MSG_STOP finds thread null and
            // does nothing.
            if (thread == null || thread.getLooper() != Looper.myLooper()) {
                return;
            }
        }
        boolean hasClip = framesWritten > 0;

        try {
            if (videoEncoder != null) {
                if (hasClip) {
                    // A thumbnail clip still open ends with the recording.
                    videoEncoder.drainEncoder(!videoEncoder.isThumbnailDone(), true);
                }
                videoEncoder.release();
                videoEncoder = null;
            }
            if (muxer != null) {
                if (hasClip) {
                    // stop is called only when at least one frame was drawn; with none, the muxer
                    // is only released.
                    muxer.stop();
                }
                muxer.release();
                muxer = null;
            }
        } catch (RuntimeException e) {
            AppLogger.logError(TAG, "Unable to finish recording: " + e);
            // Any failure while finishing counts as no clip: the files are deleted below and no
            // onClosed is sent.
            hasClip = false;
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
        }
        // Run on both paths, success or failure, so the EGL display is always terminated when the
        // recording ends.
        releaseEgl();

        if (!hasClip) {
            if (videoFile != null) {
                videoFile.delete();
            }
            if (thumbFile != null) {
                thumbFile.delete();
            }
        }

        synchronized (lock) {
            running = false;
            handler = null;
            // Messages already due are still handled after this; by then videoEncoder is null, so
            // handleFrame returns at once.
            thread.quitSafely();
            thread = null;
        }

        CameraStateListener callback = frameCallback;
        // The callback runs on the encoder thread, after running has gone false, so isRecording
        // already reports false.
        if (hasClip && callback != null) {
            callback.onClosed();
        }
    }

    private void setUpEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor EGL versions land in version[0] and version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        // RGB 8 bits each, GLES 2 renderable and recordable, ended by EGL_NONE.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one config is asked for, and the first is taken.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, numConfigs, 0)) {
            throw new RuntimeException("unable to find a recordable EGL config");
        }
        eglConfig = configs[0];

        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing with the renderer's context is what lets this context sample the renderer's
        // texture.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttributes, 0);

        int[] surfaceAttributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, videoEncoder.getInputSurface(), surfaceAttributes, 0);
        // Makes the surface and context current on the encoder thread, so every later GL call
        // there draws into the encoder's input.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        // A new drawer is built for each context, since its program lives only in the context that
        // was current when it was made.
        drawer = new VideoRenderer.TextureDrawer();
    }

    private void releaseEgl() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }

        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        // Resetting the handles lets handleFrame skip frames until EGL is set up again, and turns
        // a second release into a no-op.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
