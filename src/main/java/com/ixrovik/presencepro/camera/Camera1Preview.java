/*
 * Drives a camera through the legacy Camera API. openCamera picks the camera and preview size,
 * startPreview shows it in a CameraPreview added to the container, and each preview frame is kept
 * as the latest and passed to the FrameListener. startRecording hands the camera to a
 * MediaRecorder that writes an MPEG-4 clip to a time-stamped file on external storage;
 * stopRecording takes the camera back and reports the clip. captureThumbnail needs both a frame
 * and a started recording. release stops any recording before it frees the camera and removes the
 * preview.
 */
package com.ixrovik.presencepro.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.ViewGroup;

import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.CameraController;
import com.ixrovik.presencepro.views.devices.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Camera implementation based on the legacy Camera API, for phones where the Camera 2 path cannot
 * run. The preview shows in a CameraPreview, each NV21 preview frame goes to the FrameListener,
 * clips are recorded with MediaRecorder and the thumbnail is a JPEG of the latest frame.
 */
public class Camera1Preview implements CameraController, Camera.PreviewCallback, Camera.AutoFocusCallback {
    private static final String TAG = Camera1Preview.class.getSimpleName();

    private final Context context;
    private final ViewGroup container;
    private final FrameListener frameListener;
    /**
     * Kept apart from width and height, which become the camera's real preview size on open.
     */
    private final int requestedWidth;
    private final int requestedHeight;

    private Camera camera;
    /**
     * Stays -1 until a camera opens.
     */
    private int cameraId = -1;
    private CameraPreview preview;
    private CameraStateListener stateListener;
    private MediaRecorder recorder;
    /**
     * The newest preview frame, kept for captureThumbnail; null until the first frame arrives.
     */
    private byte[] lastFrame;
    private int width;
    private int height;

    private File mediaDir;
    private File videoFile;
    /**
     * Named per recording by prepareOutputFiles. It stays null until a recording has started, and
     * until then captureThumbnail does nothing.
     */
    private File thumbFile;
    private String videoPath;
    private String thumbPath;

    /**
     * @param container the view the preview is added to
     */
    public Camera1Preview(Context context, ViewGroup container, int width, int height, FrameListener cb) {
        this.context = context;
        this.container = container;
        this.requestedWidth = width;
        this.requestedHeight = height;
        this.width = width;
        this.height = height;
        this.frameListener = cb;
        PlatformUtils.setCamera2Enabled(false);

        mediaDir = new File(Environment.getExternalStorageDirectory(), "MyPlace");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
    }

    /**
     * 1 opens the back camera and any other id the front one, falling back to the camera there
     * is. The preview size is the requested one when the camera offers it.
     */
    @Override
    public int openCamera(int ppCameraId) {
        int wanted = (ppCameraId == 1) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Example with camera 0 facing back and camera 1 facing front: if front is wanted, 0 is
        // taken as the first camera seen, then 1 replaces it. If back is wanted, 0 matches and 1
        // doesn't, so 0 stays. With no camera facing the wanted way, camera 0 is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted || id == -1) {
                id = i;
            }
        }

        try {
            // -1 means the phone listed no cameras. Camera.open() then tries the default back
            // camera and returns null when there is none.
            camera = (id == -1) ? Camera.open() : Camera.open(id);
        } catch (RuntimeException e) {
            AppLogger.logError(TAG, "Unable to open camera: " + e);
            camera = null;
        }

        // A failed open leaves no camera, so each later call that checks for the camera returns at
        // once.
        if (camera == null) {
            return -1;
        }

        cameraId = (id == -1) ? 0 : id;
        Camera.Parameters params = camera.getParameters();
        // Only an exact size match is applied; otherwise the camera keeps its default preview
        // size.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == requestedWidth && size.height == requestedHeight) {
                params.setPreviewSize(size.width, size.height);
                camera.setParameters(params);
                break;
            }
        }
        // Read back from the camera rather than taken from the request, so frames, recording and
        // thumbnail all use the size the camera really delivers.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        width = previewSize.width;
        height = previewSize.height;

        // The listener hears of the frame start at open, before any preview frame arrives.
        frameListener.onFrameStart();
        return 0;
    }

    /**
     * The first call adds the preview view, which starts the preview once its surface exists;
     * later calls restart the preview. Frames are asked for at once either way.
     */
    @Override
    public void startPreview() {
        if (camera == null) {
            return;
        }

        // Set before either branch, so frames flow on the first start and on a restart alike.
        camera.setPreviewCallback(this);

        if (preview == null) {
            preview = new CameraPreview(context, camera, this, this);
            container.addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            camera.stopPreview();
            camera.startPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Kept by reference; captureThumbnail reads whichever frame came last.
        lastFrame = data;
        frameListener.onPreviewFrame(data);
    }

    @Override
    public void onAutoFocus(boolean success, Camera cam) {
        AppLogger.logDebug(TAG, "Auto focus: " + success);
    }

    @Override
    public void setCallback(CameraStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void resume() {
        // Needs startPreview to have run once; before that there is no preview view, and nothing
        // restarts.
        if (camera != null && preview != null) {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    @Override
    public void pause() {
        if (camera != null) {
            // The callback is cleared before the preview stops, so no frame reaches the listener
            // while paused.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * The preview view draws each frame itself.
     */
    @Override
    public void requestRedraw() {
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public CameraDevice getCameraDevice() {
        // The legacy API has no CameraDevice, so callers get null here.
        return null;
    }

    @Override
    public void setPreviewTexture(SurfaceTexture texture) {
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    /**
     * Writes the latest preview frame as a JPEG and tells the state listener (onOpened).
     */
    @Override
    public void captureThumbnail() {
        // Both are needed: a frame from the preview and a file name from startRecording.
        if (lastFrame == null || thumbFile == null) {
            return;
        }

        int[] pixels = com.a.a.b.a_2.a(lastFrame, width, height);
        // Uses the preview size read in openCamera, which is the size of every preview frame.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(thumbFile);
            // JPEG at quality 80. thumbPath is set only after compression has written to the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            thumbPath = thumbFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // The bitmap is freed whether or not the write worked. On failure the method returns
            // before telling the listener.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (stateListener != null) {
            stateListener.onOpened();
        }
    }

    @Override
    public String getThumbPath() {
        return thumbPath;
    }

    @Override
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * The JPEG goes to the FrameListener's onRawFrame; the preview then starts again.
     */
    @Override
    public void takePicture() {
        if (camera == null) {
            return;
        }

        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                frameListener.onRawFrame(data);
                // The legacy camera stops its preview after a picture, so the preview is started
                // again here.
                cam.startPreview();
            }
        });
    }

    @Override
    public void startRecording() {
        // One recording at a time: a second call while recording does nothing.
        if (camera == null || recorder != null) {
            return;
        }

        prepareOutputFiles();
        recorder = new MediaRecorder();
        // The camera must be unlocked for MediaRecorder to use it; releaseRecorder locks it again.
        camera.unlock();
        recorder.setCamera(camera);
        // The setters follow the order MediaRecorder requires: source, then output format, then
        // encoder, size and file.
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The clip uses the preview size read in openCamera.
        recorder.setVideoSize(width, height);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        if (preview != null) {
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
        }

        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            AppLogger.logError(TAG, "Unable to start recording: " + e);
            // A failed start frees the recorder and gives the camera back, so a later
            // startRecording can try again.
            releaseRecorder();
        }
    }

    @Override
    public boolean isCameraClosed() {
        return camera == null;
    }

    /**
     * A clip that was recorded is reported to the state listener (onClosed).
     */
    @Override
    public void stopRecording() {
        if (recorder == null) {
            return;
        }

        videoPath = videoFile.getAbsolutePath();
        boolean recorded = false;

        try {
            // stop throws when no valid clip was recorded, for example when it comes too soon
            // after start. The empty file is then deleted and no clip is reported.
            recorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            AppLogger.logError(TAG, "No clip was recorded: " + e);
            videoFile.delete();
        }
        // Runs on both paths, so the camera is locked back to this class either way.
        releaseRecorder();

        if (recorded && stateListener != null) {
            stateListener.onClosed();
        }
    }

    /**
     * The platform mirrors a front camera's preview itself.
     */
    @Override
    public void flipCamera() {
    }

    /**
     * The legacy camera calls back on the thread that opened it; there is no thread to run.
     */
    @Override
    public void stopBackgroundThread() {
    }

    @Override
    public void startBackgroundThread() {
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setTorch(boolean onoff) {
        if (camera == null) {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        String mode = onoff ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;

        // The mode is set only when the camera lists it. A phone without flash modes returns a
        // null list and is left as it is.
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    @Override
    public void triggerAutoFocus() {
        if (camera != null) {
            // The result comes back to onAutoFocus, which only logs it.
            camera.autoFocus(this);
        }
    }

    @Override
    public void release() {
        // Recording is stopped first, because the recorder holds the unlocked camera and
        // releaseRecorder needs the camera still open.
        stopRecording();

        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        if (preview != null) {
            container.removeView(preview);
            preview = null;
        }
    }

    private void releaseRecorder() {
        recorder.reset();
        recorder.release();
        recorder = null;
        // Takes back the camera access that unlock gave the recorder.
        camera.lock();
        // The recorder may have taken the preview callback over.
        camera.setPreviewCallback(this);
    }

    private void prepareOutputFiles() {
        // One time stamp names both files, so a clip and its thumbnail share it. Two recordings
        // started in the same second get the same names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        videoFile = new File(mediaDir, "myplace_" + timeStamp + ".mp4");
        thumbFile = new File(mediaDir, "thumb_myplace_" + timeStamp + ".jpg");
    }
}
