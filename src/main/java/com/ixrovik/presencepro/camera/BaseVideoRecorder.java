/*
 * Runs a camera preview and video recording on a GLSurfaceView by queueing commands to a
 * VideoRenderer, which then runs them on the GL thread. The constructor wires a FrameHandler, the
 * static encoder config and the renderer, then creates the media directory. startRecording must
 * come before stopRecording or captureThumbnail, since it sets the output files those two read.
 */
package com.ixrovik.presencepro.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.ixrovik.presencepro.recording.FrameHandler;
import com.ixrovik.presencepro.recording.TextureMovieEncoder;
import com.ixrovik.presencepro.recording.VideoRenderer;
import com.ixrovik.presencepro.interfaces.CameraController.CameraStateListener;
import com.ixrovik.presencepro.interfaces.CameraController.FrameListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseVideoRecorder {
    protected Context context;
    protected GLSurfaceView surfaceView;
    protected VideoRenderer renderer;
    protected FrameHandler handler;

    // video recording
    protected static TextureMovieEncoder config = new TextureMovieEncoder();
    /**
     * Set on the caller's thread and read later inside queued runnables on the GL thread.
     */
    protected boolean recording = false;
    protected File videoFile;
    protected File thumbFile;
    protected String videoPath;
    protected String thumbPath;
    protected FrameListener callback;

    protected File mediaDir;

    public BaseVideoRecorder(GLSurfaceView view, FrameListener cb) {
        handler = new FrameHandler(cb);

        // config is static and shared by all instances, so a new recorder starts with the
        // recording state an earlier one left in the encoder.
        recording = config.isRecording();

        surfaceView = view;
        // Selects an OpenGL ES 2 context; GLSurfaceView needs this before setRenderer.
        surfaceView.setEGLContextClientVersion(2);
        renderer = new VideoRenderer(handler, config, null);
        surfaceView.setRenderer(renderer);
        // Must follow setRenderer. In this mode a frame is drawn only when requestRedraw asks for
        // one.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setUp();
    }

    private void setUp() {
        createMediaDir();
        config.setThumbMode(false);
    }

    // -------------------------------------------------
    // Camera controls
    // -------------------------------------------------

    /**
     * This method register callbacks
     *
     * @param cb callback
     */
    public void setCallback(CameraStateListener cb) {
        config.setFrameCallback(cb);
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    /**
     * Resumes the surface view and starts the preview on the renderer thread.
     */
    public void resume() {
        surfaceView.onResume();
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Default preview size passed to the renderer: 320 by 240.
                int defaultWidth = 320;
                int defaultHeight = 240;
                renderer.startPreview(defaultWidth, defaultHeight);
            }
        });

    }

    /**
     * Stops the preview on the renderer thread, then pauses the surface view.
     */
    public void pause() {
        // Tell the renderer that it's about to be paused so it can clean up.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.stopPreview();
            }
        });
        // The stop request is queued before onPause, so the renderer receives it ahead of the
        // pause.
        surfaceView.onPause();
    }

    /**
     * Request that the renderer render a frame.
     */
    public void requestRedraw() {
        surfaceView.requestRender();
    }

    public void startRecording() {
        try {
            // An IOException here is only printed, and recording still starts.
            prepareOutputFiles();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        recording = true;

        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The runnable reads the field when it runs, not when it was queued, so a
                // stopRecording in between makes it pass false.
                renderer.changeRecordingState(recording);
            }
        });
    }

    public void stopRecording() {
        // videoFile is set by prepareOutputFiles; calling this before any startRecording throws a
        // NullPointerException.
        videoPath = videoFile.getAbsolutePath();

        recording = false;
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.changeRecordingState(recording);
            }
        });
    }

    /**
     * Stops a recording that is still running, so its files are finished, and tells no callback
     * afterwards.
     */
    public void release() {
        if (recording) {
            stopRecording();
        }
        config.setFrameCallback(null);
    }

    public void flipCamera() {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.switchCamera();
            }
        });
    }

    public void captureThumbnail() {
        // Same precondition as stopRecording: thumbFile is null until prepareOutputFiles has run.
        thumbPath = thumbFile.getAbsolutePath();
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.captureThumbnail();
            }
        });
    }

    private void createMediaDir() {
        // The media folder sits at the root of external storage and is created only if it is
        // absent.
        File rootDir = Environment.getExternalStorageDirectory();
        mediaDir = new File(rootDir, "MyPlace");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
    }

    public void prepareOutputFiles() throws IOException {
        // Video and thumbnail share one second-resolution stamp, so they pair by name, and two
        // calls within the same second produce the same paths.
        String sTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        videoFile = new File(mediaDir.getAbsolutePath() + "/myplace_" + sTimeStamp + ".mp4");
        thumbFile = new File(mediaDir.getAbsolutePath() + "/thumb_myplace_" + sTimeStamp + ".mp4");
        renderer.setOutputFiles(videoFile, thumbFile);
    }

    protected void sendFrameData(byte[] data) {
        // Passes the frame bytes as the message object, with what code 1, to the FrameHandler
        // built from the constructor's listener.
        handler.sendMessage(handler.obtainMessage(1, data));
    }
}
