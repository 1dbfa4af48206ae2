/*
 * Drives a device camera through the Camera2 API: it picks the front or back camera, sizes a
 * preview texture, a YUV frame reader and a JPEG reader to the requested dimensions, and opens a
 * repeating preview session that feeds the texture and the frame reader. Each YUV frame goes
 * through a queue to a worker thread, which converts it to RGB pixels with a RenderScript kernel
 * and passes them to the frame listener. Still pictures arrive on the JPEG reader, are written to
 * a temporary file and forwarded through sendFrameData. openCamera registers its camera and reader
 * callbacks on the background thread's handler, and startPreview waits until the device has
 * opened. captureState records which session is running and gates torch and autofocus requests.
 */
package com.ixrovik.presencepro.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.ixrovik.presencepro.YuvToRgbScript;
import com.ixrovik.presencepro.interfaces.CameraController;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.BackgroundHandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Camera implementation based on the Camera 2 API
 */
@TargetApi(22)
public class Camera2Preview extends BaseVideoRecorder implements CameraController
{
    private static final String TAG = Camera2Preview.class.getSimpleName();
    /**
     * Set through setPreviewTexture; startPreview needs it non-null, otherwise it defers the
     * preview.
     */
    SurfaceTexture surfaceTexture;
    /**
     * Chosen by configureSizes from the SurfaceTexture output sizes and used as the texture's
     * default buffer size.
     */
    private Size previewSize;
    /**
     * Replaced on every still capture; createImageFile deletes the previous file first, so only
     * the latest capture stays on disk.
     */
    private File imageFile;
    /**
     * Set when startPreview runs before the device or texture is ready;
     * CameraStateCallback.onOpened replays startPreview and clears it.
     */
    private boolean pendingPreview = false;
    private CameraDevice cameraDevice;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so preview session state
     * callbacks run on that thread.
     */
    private Handler backgroundHandler;
    private BackgroundHandlerThread backgroundThread;
    /**
     * Holds at most one JPEG image; its surface is a session output but only still-capture
     * requests target it.
     */
    private ImageReader jpegReader;
    /**
     * Shared by startPreview, setTorch, triggerAutoFocus and the post-capture restore;
     * captureStillPicture replaces it with a still-capture builder, which later torch and focus
     * calls then reuse.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    // 0 once the preview session runs, 2 once the still session runs, 3 until a session is configured
    private int captureState = 3;
    private CameraCaptureSession captureSession;
    private CameraCaptureSession stillSession;
    private Size jpegSize;
    private String backCameraId;
    private String frontCameraId;
    /**
     * Null until configureSizes runs, which is why getWidth and getHeight fall back to the
     * requested size.
     */
    private Size frameSize;
    /**
     * YUV reader holding up to two frames, each consumed by ImageProcessor.
     */
    private ImageReader frameReader;
    private ImageProcessor imageProcessor;
    /**
     * Created once in the constructor; a Java Thread can be started only once, so
     * startBackgroundThread can start it only once per instance.
     */
    private Thread processingThread;
    /**
     * Path ImageSaver writes to; set by createImageFile when a still capture starts.
     */
    private String imagePath;

    /**
     * Session outputs in this order: preview surface, YUV frame surface, JPEG surface; rebuilt on
     * each startPreview.
     */
    private List<Surface> surfaceList = new ArrayList<>(5);
    private FrameListener frameListener;
    private int requestedWidth;
    private int requestedHeight;

    CameraCharacteristics frontCameraCharacteristics;
    CameraCharacteristics backCameraCharacteristics;

    private boolean useFrontCamera = false;
    private boolean isCapturing = false;
    private int displayRotation;
    /**
     * Maps the Surface.ROTATION_* constants to degrees for getJpegOrientation.
     */
    private static SparseIntArray ORIENTATIONS = new SparseIntArray();
    private int jpegOrientation;
    private RenderScript renderScript;
    private Bitmap bitmap;
    /**
     * ARGB pixels of one frame, frame width times height long; the same array is refilled for
     * every frame and handed to the listener.
     */
    private int[] pixels;
    private YuvToRgbScript yuvRenderer;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Callback objects are built once and reused for every open, session and capture.
     */
    CameraDevice.StateCallback cameraStateCallback = new CameraStateCallback();
    CameraCaptureSession.CaptureCallback autoFocusCallback = new AutoFocusCallback();
    CameraCaptureSession.StateCallback previewSessionCallback = new PreviewSessionCallback();
    CameraCaptureSession.CaptureCallback captureCallback = new StillPictureCallback();
    CameraCaptureSession.StateCallback stillSessionCallback = new StillSessionCallback();

    /**
     * Constructor
     *
     * @param parentContext Context argument of the parent
     * @param width Requested preview width
     * @param height Requested preview height
     * @param cb Callback to invoke when a new frame is available
     * @param glView GLSurfaceView used for preview rendering
     */
    public Camera2Preview(Context parentContext, int width,
                          int height, FrameListener cb, GLSurfaceView glView) {

        // The constructor only prepares state; neither background thread is started and no camera
        // is opened.
        super(glView, cb);
        PlatformUtils.setCamera2Enabled(true);
        context = parentContext;
        // The context must be an Activity or this cast throws; the rotation is read once here, so
        // later display rotations are not picked up.
        displayRotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();
        requestedWidth = width;
        requestedHeight = height;
        findCameras();
        frameListener = cb;

        // Needs a Looper on the calling thread, otherwise the Handler constructor throws.
        backgroundHandler = new Handler();
        backgroundThread = new BackgroundHandlerThread();
        imageProcessor = new ImageProcessor();
        processingThread = new Thread(imageProcessor);
    }

    @Override
    public void setPreviewTexture(SurfaceTexture st) {
        surfaceTexture = st;
    }

    @Override
    public CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    @Override
    public Camera getCamera() {
        return null;
    }

    @Override
    public int getWidth() {
        // Reports the chosen YUV frame width once a camera has been opened; for example a
        // requested 720 with a chosen 1280x720 frame yields 1280.
        int width = requestedWidth;

        if(frameSize != null) {
            width = frameSize.getWidth();
        }

        return width;
    }

    @Override
    public int getHeight() {
        int height = requestedHeight;

        if(frameSize != null) {
            height = frameSize.getHeight();
        }

        return height;
    }

    @Override
    public void setTorch(boolean onoff) {

        // Does nothing while no device is open.
        if(cameraDevice != null) {
            int state = captureState;

            try {
                // State 3 means no session is configured, so there is no session to send the
                // request to.
                if (state != 3) {

                    if (onoff) {
                        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    } else {
                        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    }

                    // The flash mode sticks only in a repeating request, so the whole builder is
                    // re-issued as the repeating request on the preview session in state 0 and on
                    // the still session otherwise.
                    if (captureState == 0) {
                        captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundThread.getHandler());

                    } else {
                        stillSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundThread.getHandler());
                    }
                }

            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
    }

    /**
     * Query camera device and find referees to front/back camera if available
     */
    private void findCameras()
    {
        CameraManager cm = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        try {
            // A later camera with the same facing overwrites an earlier one, so the last listed
            // front and back cameras are kept.
            for(String cameraId: cm.getCameraIdList()) {

                CameraCharacteristics cc = cm.getCameraCharacteristics(cameraId);
                int facing = cc.get(CameraCharacteristics.LENS_FACING);

                switch(facing) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        frontCameraId = cameraId;
                        frontCameraCharacteristics = cc;
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                        backCameraId = cameraId;
                        backCameraCharacteristics = cc;
                        break;
                    // Cameras facing neither front nor back are never selectable.
                    default:
                        AppLogger.logDebug(TAG, "Found a camera with external facing!");
                        break;
                }
            }
        }
        catch (CameraAccessException cae) {
            // Ids found before the failure stay set; the rest remain null.
            cae.printStackTrace();
            AppLogger.logError(TAG, "ERROR accessing a camera in the list!");
        }
    }

    /**
     * Determine device orientation and pick optimal sizes for preview and jpeg images
     *
     * @param cc Characteristics pertinimg to camera a retrieved from CameraManager
     */
    private void configureSizes(CameraCharacteristics cc)
    {
        StreamConfigurationMap sm = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        jpegOrientation = getJpegOrientation(cc, displayRotation);
        // At 90 or 270 degrees the sensor axes run across the display, so the requested width and
        // height are swapped before matching; for example 720x1280 becomes a search for 1280x720.
        boolean swapDimensions = (jpegOrientation == 90 || jpegOrientation == 270) ? true : false;
        int width = requestedWidth;
        int height = requestedHeight;

        if(swapDimensions) {
            width = requestedHeight;
            height = requestedWidth;
        }

        // Each stream format is matched independently, so preview, JPEG and frame sizes can
        // differ.
        previewSize = chooseOptimalSize(sm.getOutputSizes(SurfaceTexture.class), width, height);
        jpegSize = chooseOptimalSize(sm.getOutputSizes(ImageFormat.JPEG), width, height);
        frameSize = chooseOptimalSize(sm.getOutputSizes(ImageFormat.YUV_420_888), width, height);

        // On a reopen the previous reader is closed before being replaced.
        if(jpegReader != null) {
            jpegReader.close();
        }
        jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);

        jpegReader.setOnImageAvailableListener(previewImageListener, backgroundThread.getHandler());

        width = frameSize.getWidth();
        height = frameSize.getHeight();
        if(frameReader != null) {
            frameReader.close();
        }
        frameReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        frameReader.setOnImageAvailableListener(captureImageListener, backgroundThread.getHandler());

        // Allocated only when absent, so the bitmap and pixel array keep the first frame size
        // until releaseResources clears them.
        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if(pixels == null) {
            pixels = new int[width * height];
        }

    }

    @Override
    public int openCamera(int ppCameraId) {
        int result = 0;
        // Stays 3 until a new session is configured, blocking torch and autofocus requests
        // meanwhile.
        captureState = 3;

        CameraManager cm = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        try {
            // Any id other than 1 selects the front camera when one exists; the back branch relies
            // on findCameras having found a back camera.
            if(ppCameraId != 1 && frontCameraCharacteristics != null) {
                useFrontCamera = true;
                configureSizes(frontCameraCharacteristics);
                // Opening is asynchronous: a 0 result only means the call did not throw, and the
                // device arrives later in CameraStateCallback.onOpened; -1 reports a
                // CameraAccessException.
                cm.openCamera(frontCameraId, cameraStateCallback, backgroundThread.getHandler());
            } else {
                useFrontCamera = false;
                configureSizes(backCameraCharacteristics);
                cm.openCamera(backCameraId, cameraStateCallback, backgroundThread.getHandler());
            }
        }
        catch(CameraAccessException cae) {
            cae.printStackTrace();
            AppLogger.logError(TAG, "Unable to open camera via Camera 2 API!");
            result = -1;
        }

        return result;
    }

    @Override
    public int getCameraId()
    {
        int id;

        if(useFrontCamera) {
            // Platform camera ids are strings; a non-numeric id makes parseInt throw
            // NumberFormatException.
            id = Integer.parseInt(frontCameraId);
        } else {
            id = Integer.parseInt(backCameraId);
        }

        return id;
    }

    @Override
    public void startPreview()
    {
        // The RenderScript context and kernel are created lazily, so they exist before frames
        // reach convertYuvToRgb.
        if(renderScript == null) {
            renderScript = RenderScript.create(context);
        }
        if(yuvRenderer == null) {
            yuvRenderer = new YuvToRgbScript(renderScript);
        }

        // Without both the device and the texture the preview is deferred to onOpened.
        if(cameraDevice != null && surfaceTexture != null) {

            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            Surface frameSurface = frameReader.getSurface();

            try {
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // In AUTO mode the lens moves only when a trigger is sent, which triggerAutoFocus
                // does.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                // The repeating preview targets only the texture and the frame reader, so the JPEG
                // reader receives images only from still requests.
                captureRequestBuilder.addTarget(previewSurface);
                captureRequestBuilder.addTarget(frameSurface);
                surfaceList.clear();
                surfaceList.add(previewSurface);
                surfaceList.add(frameSurface);
                // The JPEG surface must be a session output for a later still request on this
                // session to target it.
                surfaceList.add(jpegReader.getSurface());

                // Configuration is asynchronous; PreviewSessionCallback.onConfigured starts the
                // repeating request and sets captureState to 0.
                cameraDevice.createCaptureSession(surfaceList, previewSessionCallback, backgroundHandler);
            }
            catch(CameraAccessException cae) {
                cae.printStackTrace();
                AppLogger.logError(TAG, "Unable to start camera preview via Camera 2 api!");
            }
        } else {
            pendingPreview = true;
        }
    }

    /**
     * Captures a still JPEG picture on the preview session
     */
    public void captureStillPicture()
    {
        try {
            // Replaces the shared builder; captureCallback creates the output file when the
            // capture starts, and ImageSaver fills it once the JPEG arrives.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(jpegReader.getSurface());

            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            captureSession.capture(captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    @Override
    public void takePicture()
    {
        try {
            // A local builder leaves the shared preview builder untouched while the still capture
            // runs.
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(jpegReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

            // onCaptureStarted creates the temporary file whose path ImageSaver writes;
            // onCaptureCompleted restores the preview.
            CameraCaptureSession.CaptureCallback stillCb = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp,
                                             long frameNumber ) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);

                    try {
                        createImageFile();
                    }
                    catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                        try {
                            // Keeps the restored repeating request off the JPEG reader, whose
                            // single slot is meant for still images.
                            captureRequestBuilder.removeTarget(jpegReader.getSurface());
                            // Cancels the focus trigger left set by triggerAutoFocus with a single
                            // request, then repeats the preview with an idle trigger. Otherwise every
                            // repeated frame would restart autofocus.
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                            captureSession.capture(captureRequestBuilder.build(), null, backgroundThread.getHandler());
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            // The idle trigger makes the repeating preview stop re-sending the
                            // cancel.
                            captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundThread.getHandler());

                        } catch(CameraAccessException cae) {
                            cae.printStackTrace();
                        }
                }
            };


            // With a null handler the capture callbacks go to the calling thread's Looper.
            captureSession.capture(captureBuilder.build(), stillCb, null);

        } catch(CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    @Override
    public boolean isCameraClosed() {
        // Null before onOpened and after release, disconnection or an error.
        return (cameraDevice == null) ? true : false;
    }

    @Override
    public void release()
    {
        super.release();

        if(cameraDevice != null) {
            // Nulling the field makes isCameraClosed report true and turns setTorch and
            // triggerAutoFocus into no-ops.
            cameraDevice.close();
            cameraDevice = null;
        }

        // The readers are closed but the fields stay set; configureSizes closes and replaces them
        // on the next open.
        if(jpegReader != null) {
            jpegReader.close();
        }

        if(frameReader != null) {
            frameReader.close();
        }

        releaseResources();
    }

    /**
     * Synchronized on this, the same monitor ImageProcessor holds while converting, so the kernel,
     * bitmap and pixels are never freed mid-conversion.
     */
    private synchronized void releaseResources()
    {
        if(yuvRenderer != null) {
            yuvRenderer.destroy();
            yuvRenderer = null;
        }

        if(renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }

        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        // With pixels null, ImageProcessor skips conversion until configureSizes allocates a new
        // array.
        pixels = null;
    }

    @Override
    public void startBackgroundThread()
    {
        backgroundThread.startThread("PPCamera2");
        imageProcessor.setRunning(true);
        processingThread.start();
    }

    @Override
    public void stopBackgroundThread()
    {
        backgroundThread.stopThread();
        // running is cleared before the interrupt, so when the interrupted wait in takeImage
        // returns null the loop sees false and ends.
        imageProcessor.setRunning(false);
        processingThread.interrupt();
    }

    private void deleteTempFile()
    {
        if(imageFile != null) {
            imageFile.delete();
        }
    }

    private void createImageFile() throws  IOException {
        // createTempFile adds random characters to the prefix, so two captures in the same second
        // still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imagePrefix = "presencepro_" + timeStamp;

        deleteTempFile();
        imageFile = File.createTempFile(imagePrefix, ".jpg", mediaDir);
        imagePath = imageFile.getAbsolutePath();
    }

    @Override
    public void triggerAutoFocus()
    {
        // Only during the preview session, because the request goes to captureSession.
        if(cameraDevice != null && captureState == 0) {
            // The start trigger stays on the shared builder; takePicture's completion handler
            // later cancels it and resets it to idle.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

            try {
                captureSession.capture(captureRequestBuilder.build(), null, backgroundThread.getHandler());

            }
            catch(CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
    }

    /**
     * Callbacks ......================================
     */

    /**
     * Called from camera manager. Implements onOpened callback which indicates that camera has been successfully opened
     */
    private class CameraStateCallback extends CameraDevice.StateCallback
    {
        @Override
        public void onOpened(CameraDevice camera) {
            // Runs on the background thread's handler given to openCamera.
            cameraDevice = camera;

            frameListener.onFrameStart();

            // Replays a startPreview call that came before the device was open.
            if(pendingPreview) {
                startPreview();
                pendingPreview = false;
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            closeCamera(camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            closeCamera(camera);
        }

        /**
         * Disconnection and errors are handled alike: the device is closed and the conversion
         * resources are freed.
         */
        private void closeCamera(CameraDevice camera) {
            camera.close();
            releaseResources();
            cameraDevice = null;
        }
    }

    /**
     * Called from CameraCaptureSession after creating the session. The provided SurfaceTexture is used as a target
     * for the preview.
     */
    private class PreviewSessionCallback extends CameraCaptureSession.StateCallback
    {
        @Override
        public void onConfigured(CameraCaptureSession session) {

            try {
                // Builds the repeating request from the builder prepared in startPreview.
                captureSession = session;
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundThread.getHandler());
                // Set only after the repeating request succeeds, so a failure leaves state 3 and
                // setTorch stays inactive.
                captureState = 0;
            }
            catch(CameraAccessException cae) {
                cae.printStackTrace();
                AppLogger.logError(TAG, "Unable to set Repeating Session for Camera 2 api!");
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            AppLogger.logError(TAG, "Unable to configure Camera Capture Session for Camera 2 api!");
        }
    }

    private class StillSessionCallback extends CameraCaptureSession.StateCallback
    {
        @Override
        public void onConfigured(CameraCaptureSession session) {

            try {
                stillSession = session;
                stillSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                // State 2 makes setTorch send its requests to stillSession.
                captureState = 2;
            }
            catch(CameraAccessException cae) {
                cae.printStackTrace();
                AppLogger.logError(TAG, "Unable to set Repeating Session for Camera 2 api!");
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            AppLogger.logError(TAG, "Unable to configure Camera Capture Session for Camera 2 api!");
        }

    }

    /**
     * Called whenever auto focus is triggered to acquire focus lock. Depending on focus result, proceed with
     * still capture call
     */
    private class AutoFocusCallback extends CameraCaptureSession.CaptureCallback
    {

        /**
         * Acts only in state 1; any other state leaves the result unused.
         */
        private void processResult(CaptureResult result) {
            switch(captureState) {
                case 1:
                    // Reset to 0 before checking focus, so one waiting state leads to at most one
                    // still capture.
                    captureState = 0;
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

                    // Both locked states, focused or not, end the focus search and lead to a
                    // capture; still-scanning states do not.
                    if(afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                       afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {

                        captureStillPicture();
                    }
                    break;
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult cr) {
            super.onCaptureCompleted(session, request, cr);
            processResult(cr);
        }

    }

    /**
     * Writes one JPEG image to imagePath and then forwards its bytes.
     */
    private class ImageSaver implements Runnable {

        private final Image image;

        public ImageSaver(Image img) {
            image = img;
        }

        @Override
        public void run() {
            // JPEG images have a single plane whose buffer holds the compressed bytes.
            ByteBuffer bb = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(imagePath);
                fos.write(bytes);

            } catch (IOException ioe) {
                ioe.printStackTrace();

            } finally {
                // Closed in finally so the reader's single slot is freed even when the write
                // fails.
                image.close();

                if(fos != null) {

                    try {
                        fos.close();

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }

            // The bytes were copied before the write, so they are forwarded even if writing the
            // file failed.
            sendFrameData(bytes);
        }
    }

    /**
     * Creates the output file when a capture from captureStillPicture starts, as takePicture's own
     * callback does.
     */
    private class StillPictureCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);

            try {
                createImageFile();
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    private final ImageReader.OnImageAvailableListener previewImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Saving is posted to the background thread rather than done in the listener.
            backgroundThread.post(new ImageSaver(reader.acquireLatestImage()));
        }
    };

    private final ImageReader.OnImageAvailableListener captureImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Queues the reader itself; the worker later calls acquireNextImage once per queued
            // entry.
            imageProcessor.enqueueImage(reader);
        }
    };

    /**
     * END --> Callback functions ..                                                 ================================
     */

    private static int getJpegOrientation(CameraCharacteristics cc, int deviceOrientation) {
        // The result is sensor orientation plus display rotation in degrees, modulo 360; for
        // example a sensor at 90 with ROTATION_90 gives 180.
        int sensorOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
        // Turns a Surface.ROTATION_* constant into 0, 90, 180 or 270.
        deviceOrientation = ORIENTATIONS.get(deviceOrientation);
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }

    /**
     * Pick the smallest among those with equal width and height of the one with desired dimensions or the one just bigger
     *
     * @param choices Array of sizes to choose from
     * @param width Desired image width
     * @param height Desired image height.
     * @return Size of the image that is closest to the desired one by width/height
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height) {

        List<Size> optimalList = new ArrayList<>();
        // The first listed size is returned when nothing matches; choices must be non-empty and
        // width non-zero, since the aspect test divides by it.
        Size choice = choices[0];

        for(Size option: choices) {

            // An exact match wins outright and ends the search.
            if(option.getWidth() == width && option.getHeight() == height) {
                optimalList.clear();
                optimalList.add(option);
                break;
            }

            // Integer math: for a requested 1280x720, 1920x1080 passes (1920*720/1280 = 1080),
            // while 1280x960 fails (expected height 720); candidates must also be at least as
            // large in both dimensions.
            if (option.getHeight() == option.getWidth() * height / width &&
                    option.getWidth() >= width && option.getHeight() >= height) {
                optimalList.add(option);
            }
        }

        if(optimalList.size() > 0) {
            // Among equal-aspect candidates the smallest area wins, for example 1280x720 over
            // 1920x1080.
            choice = Collections.min(optimalList, new SizeComparator());
        }

        return choice;
    }

    /**
     * Compare two image sizes and sort them by their size
     */
    private static class SizeComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {

            return compareSizes(lhs, rhs);
        }

        public int compareSizes(Size lhs, Size rhs) {
            // Areas are multiplied as long to avoid int overflow, and signum turns the difference
            // into -1, 0 or 1.
            return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Copies the three YUV planes, feeds them with their strides to the RenderScript kernel and
     * fills both bitmap and pixels with the RGB result.
     */
    private void convertYuvToRgb(Image image, int width, int height) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer s = planes[0].getBuffer();
        byte[] y = new byte[s.remaining()];
        s.get(y);

        s = planes[1].getBuffer();
        byte[] U = new byte[s.remaining()];
        s.get(U);
        s = planes[2].getBuffer();
        byte[] V = new byte[s.remaining()];
        s.get(V);

        int yRowStride = planes[0].getRowStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();

        // Created again here if releaseResources destroyed them after startPreview.
        if(renderScript == null) {
            renderScript = RenderScript.create(context);
        }
        if(yuvRenderer == null) {
            yuvRenderer = new YuvToRgbScript(renderScript);
        }

        // The Y allocation is a full row stride wide by height rows, so row padding bytes are
        // copied too.
        final Type.Builder typeUcharY = new Type.Builder(renderScript, Element.U8(renderScript));
        typeUcharY.setX(yRowStride).setY(height);
        Type yType = typeUcharY.create();
        Allocation yAlloc = Allocation.createTyped(renderScript, yType);
        yAlloc.copyFrom(y);
        yuvRenderer.setInput(yAlloc);

        final Type.Builder typeUcharUV = new Type.Builder(renderScript, Element.U8(renderScript));
        typeUcharUV.setX(U.length);
        Type uType = typeUcharUV.create();
        Allocation uAlloc = Allocation.createTyped(renderScript, uType);
        uAlloc.copyFrom(U);
        yuvRenderer.setLookup(uAlloc);

        // V reuses U's one-dimensional type, so the copy relies on both chroma planes having the
        // same length.
        Type oType = typeUcharUV.create();
        Allocation vAlloc = Allocation.createTyped(renderScript, oType);
        vAlloc.copyFrom(V);
        yuvRenderer.setOutput(vAlloc);
        // The chroma row stride and pixel stride are passed so the kernel can locate samples
        // within the copied chroma arrays.
        yuvRenderer.setOffset(uRowStride);
        yuvRenderer.setStride(uPixelStride);

        if(renderScript != null) {
            // The output allocation wraps the bitmap; after conversion the bitmap is read into
            // pixels with width as the row stride, so both must hold width times height pixels.
            Allocation out = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            yuvRenderer.convert(out);
            out.copyTo(bitmap);
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Consumer half of a producer/consumer pair: the frame listener enqueues readers and this loop
     * converts one frame per entry.
     */
    private class ImageProcessor implements Runnable {

        private BlockingDeque<ImageReader> imageQueue;
        private boolean running = true;

        public ImageProcessor() {
            imageQueue = new LinkedBlockingDeque<>();
        }

        public synchronized void setRunning(boolean isLaunch) {
            running = isLaunch;
        }

        /**
         * put on the unbounded deque does not block; notify wakes a takeImage waiting on the same
         * monitor.
         */
        public synchronized void enqueueImage(ImageReader image) {
            try {

                imageQueue.put(image);
                notify();

            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        /**
         * wait releases the monitor, letting enqueueImage add an entry and notify.
         */
        private synchronized ImageReader takeImage() {
            ImageReader image = null;

            if(imageQueue.isEmpty()) {
                try {
                    // Waits only when the queue is empty; an interrupt from stopBackgroundThread
                    // returns null.
                    wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    return null; // We are not interested to continue
                }
            }

            try {

                image = imageQueue.take();

            } catch(InterruptedException ie) {
                ie.printStackTrace();
            }

            return image;
        }

        @Override
        public void run() {

            while(running) {
                ImageReader reader = takeImage();

                if(reader != null) {
                    try {
                        Image image = reader.acquireNextImage();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int[] framePixels = null;
                        // Holds the outer instance's lock so releaseResources cannot free the
                        // bitmap or pixels mid-conversion; the null checks skip frames after a
                        // release.
                        synchronized (Camera2Preview.this) {
                            if(bitmap != null && pixels != null) {
                                convertYuvToRgb(image, width, height);
                                // The same array is handed out every frame and overwritten by the
                                // next conversion.
                                framePixels = pixels;
                            }
                        }
                        // Closed before the callback, freeing one of the reader's two buffers for
                        // the camera.
                        image.close();
                        if(framePixels != null) {
                            frameListener.onPixelsReady(framePixels);
                        }

                    } catch(IllegalStateException exception) {
                        exception.printStackTrace();

                        if(!imageQueue.isEmpty()) {
                            imageQueue.clear();
                        }
                    }
                }
            }

            // Entries still queued when the loop ends are discarded.
            if(!imageQueue.isEmpty()) {
                imageQueue.clear();
            }
        }
    }

    public static boolean isCamera2Supported(Context ctx) {
        boolean supported = false;

        try {
            CameraManager cm = (CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
            // Only the first listed camera is inspected, whatever its facing.
            String backCameraId = cm.getCameraIdList()[0];
            CameraCharacteristics backCameraInfo = cm.getCameraCharacteristics(backCameraId);
            int level = backCameraInfo.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // FULL and LEVEL_3 count as supported; LIMITED and LEGACY devices do not.
            supported = (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) ? true  : false;
        }
        catch(CameraAccessException cae) {
            AppLogger.logDebug(TAG, "Device not compatible of camera2 api" + cae);
            supported = false;
        }

        return supported;
    }
}
