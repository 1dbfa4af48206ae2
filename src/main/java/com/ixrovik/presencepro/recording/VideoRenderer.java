/*
 * Runs on the GLSurfaceView's GL thread. onSurfaceCreated makes the drawer, the external texture
 * and a SurfaceTexture on it, and passes the SurfaceTexture to the FrameHandler. Each onDrawFrame
 * latches the newest image, sends the texture id and frame to the encoder while recording, draws
 * the preview and, when a readback callback is set, copies the drawn pixels out.
 * changeRecordingState hands the encoder this thread's current EGL context, so the encoder's
 * shared context can sample the same texture. The mirror flag is applied to the preview only.
 */
package com.ixrovik.presencepro.recording;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.PreviewCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera's preview texture on the GLSurfaceView and, while recording, hands each frame
 * to the TextureMovieEncoder. Its public methods other than the Renderer callbacks are run on the
 * GL thread through queueEvent.
 */
public class VideoRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = VideoRenderer.class.getSimpleName();

    private final FrameHandler handler;
    private final TextureMovieEncoder encoder;
    private final PreviewCallback readbackCallback;

    private TextureDrawer drawer;
    private SurfaceTexture surfaceTexture;
    /**
     * -1 means no texture; it is reset by stopPreview and set again when the surface is created.
     */
    private int textureId = -1;
    private final float[] transform = new float[16];

    /**
     * Used only if startPreview is never called before recording starts.
     */
    private int recordWidth = 320;
    private int recordHeight = 240;
    private int viewWidth;
    private int viewHeight;
    private boolean mirrored = false;
    private File videoFile;
    private File thumbFile;
    /**
     * Reused while the view size stays the same, and reallocated when it changes.
     */
    private ByteBuffer pixelBuffer;

    /**
     * @param readback when not null, gets each drawn frame's RGBA pixels
     */
    public VideoRenderer(FrameHandler handler, TextureMovieEncoder encoder, PreviewCallback readback) {
        this.handler = handler;
        this.encoder = encoder;
        this.readbackCallback = readback;
    }

    /**
     * Sets the size recordings are made at.
     */
    public void startPreview(int width, int height) {
        recordWidth = width;
        recordHeight = height;
    }

    /**
     * Frees the preview texture before the GL context goes away.
     */
    public void stopPreview() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        // surfaceTexture is null now, so onDrawFrame returns without drawing until
        // onSurfaceCreated runs again.
        textureId = -1;
    }

    public void setOutputFiles(File video, File thumb) {
        videoFile = video;
        thumbFile = thumb;
    }

    /**
     * Starts the encoder on this GL context's frames, or stops it.
     */
    public void changeRecordingState(boolean isRecording) {
        // Each branch checks the encoder's state first, so asking twice for the same state does
        // nothing.
        if (isRecording && !encoder.isRecording()) {
            // eglGetCurrentContext gives the right context only on the GL thread; the files are
            // the ones set last by setOutputFiles, or null if it was never called.
            encoder.startRecording(videoFile, thumbFile, recordWidth, recordHeight, EGL14.eglGetCurrentContext());
        } else if (!isRecording && encoder.isRecording()) {
            encoder.stopRecording();
        }
    }

    /**
     * The other camera faces the other way: the preview is drawn mirrored or no longer mirrored.
     */
    public void switchCamera() {
        // Only the preview uses this flag; the encoder always draws unmirrored.
        mirrored = !mirrored;
    }

    /**
     * The recording's thumbnail clip ends with the next frame.
     */
    public void captureThumbnail() {
        encoder.setThumbMode(true);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The drawer must exist before the texture, since createTexture is one of its methods;
        // both belong to the new context.
        drawer = new TextureDrawer();
        textureId = drawer.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);

        // A recording that outlived the previous context now shares this one.
        if (encoder.isRecording()) {
            // The old context is gone, so the encoder rebuilds its EGL objects shared with the
            // current one.
            encoder.updateSharedContext(EGL14.eglGetCurrentContext());
        }

        // The new SurfaceTexture goes to the FrameHandler as the object of a MSG_TEXTURE message.
        handler.sendMessage(handler.obtainMessage(FrameHandler.MSG_TEXTURE, surfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // onDrawFrame sets the viewport again from these saved sizes before each draw.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (surfaceTexture == null) {
            return;
        }

        // Latches the newest image into the texture; the transform read next belongs to that
        // image.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);

        if (encoder.isRecording()) {
            // Sent before the frame so that the encoder thread, which handles messages in order,
            // has the id when the frame arrives.
            encoder.setTextureId(textureId);
            encoder.frameAvailable(surfaceTexture);
        }

        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        drawer.draw(textureId, transform, mirrored);

        // Skipped until onSurfaceChanged has given a nonzero size.
        if (readbackCallback != null && viewWidth > 0 && viewHeight > 0) {
            // Four bytes per RGBA pixel, e.g. 640 by 480 gives 1,228,800 bytes.
            int size = viewWidth * viewHeight * 4;
            if (pixelBuffer == null || pixelBuffer.capacity() != size) {
                pixelBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            }
            pixelBuffer.rewind();
            // Reads the frame just drawn; GL returns rows starting from the bottom of the view.
            GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            // A fresh array is made for each frame, so the callback can keep it while pixelBuffer
            // is overwritten by the next frame.
            byte[] pixels = new byte[size];
            pixelBuffer.rewind();
            pixelBuffer.get(pixels);
            readbackCallback.onFrame(pixels);
        }
    }

    /**
     * Draws an external (camera) texture over the whole viewport with its transform, optionally
     * mirrored left to right. Made and used on one GL context.
     */
    static class TextureDrawer {
        private static final String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";

        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";

        /**
         * Two triangles in a strip cover the whole clip space from -1 to 1, with texture
         * coordinates 0 to 1 matching corner for corner.
         */
        private static final float[] RECTANGLE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

        private final FloatBuffer vertices = floatBuffer(RECTANGLE);
        private final FloatBuffer texCoords = floatBuffer(TEXTURE_COORDS);
        /**
         * Identity for a plain draw; with mirror, x is scaled by -1, which flips the rectangle
         * left to right.
         */
        private final float[] mvpMatrix = new float[16];
        private int program;
        private int mvpLocation;
        private int texMatrixLocation;
        private int positionLocation;
        private int texCoordLocation;

        TextureDrawer() {
            // Needs a current GL context; the locations are looked up once and used on every draw.
            program = createProgram();
            mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        }

        int createTexture() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // External textures allow only clamp-to-edge wrapping.
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            return textures[0];
        }

        /**
         * texMatrix is the SurfaceTexture's transform, applied to the texture coordinates in the
         * vertex shader.
         */
        void draw(int textureId, float[] texMatrix, boolean mirror) {
            Matrix.setIdentityM(mvpMatrix, 0);
            if (mirror) {
                Matrix.scaleM(mvpMatrix, 0, -1f, 1f, 1f);
            }

            // The target is cleared to opaque black before each draw.
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
            GLES20.glEnableVertexAttribArray(positionLocation);
            // Two floats per vertex with an 8-byte stride, the same layout as texCoords.
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            // The texture and program are unbound, so no GL state from this draw leaks into later
            // GL calls on the same context.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glUseProgram(0);
        }

        /**
         * Must run on the context that made the drawer; the program is deleted and its handle set
         * to 0.
         */
        void release() {
            GLES20.glDeleteProgram(program);
            program = 0;
        }

        private static int createProgram() {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);

            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            // A failed link is only logged; the program handle is still returned and used.
            if (status[0] != GLES20.GL_TRUE) {
                AppLogger.logError(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            }
            return program;
        }

        private static int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);

            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            // A failed compile is logged with its info log and the shader handle is still
            // returned.
            if (status[0] == 0) {
                AppLogger.logError(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }

        private static FloatBuffer floatBuffer(float[] values) {
            // Four bytes per float, in native order as GL expects; rewinding to position 0 lets GL
            // read from the first value.
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
