/*
 * Runs motion detection on camera preview frames, shows the moving frame over a container view,
 * and drives recording and an alarm through a CameraController. Each onPreviewFrame passes its
 * data to detectMotion, which hands the threshold and the frame to the detector object, shows or
 * hides the overlay image and, on first motion with recording enabled, starts a record timer, the
 * controller recording and an idle timer. A recording ends once the max record time is passed or,
 * with the record limit disabled, after 5 seconds without motion. The controller's onOpened and
 * onClosed then forward the thumbnail and video paths to the PlaybackListener. The state flags are
 * read and written from the frame thread, the UI thread and Timer threads, and only the
 * start-recording check is synchronized.
 */
package com.ixrovik.presencepro.motion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixrovik.presencepro.AlarmSoundPlayer;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.interfaces.BooleanStateListener;
import com.ixrovik.presencepro.interfaces.CameraController;
import com.ixrovik.presencepro.interfaces.PlaybackListener;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;

import java.util.Timer;
import java.util.TimerTask;

public class MotionDetector extends MotionParams implements CameraController.CameraStateListener {
    /**
     * Passed to the detector before every frame; set by setSensitivity, with a default of 100.
     */
    private int motionThreshold = 100;
    private Context appContext = null;
    private Activity activity = null;
    private int imageWidth = 320;
    private int imageHeight = 240;
    /**
     * Gates onPreviewFrame; it is cleared briefly while the controller starts or stops recording,
     * so frames arriving in that window are ignored.
     */
    private boolean enabled = false;
    private boolean frontCamera = false;
    private int audioState = 0;

    private MotionImageView motionImageView = null;

    private Bitmap bitmap = null;
    Handler handler = null;
    private RelativeLayout container = null;
    /**
     * True from a successful startRecording until stopRecording; while it is true, detectMotion
     * checks the max record time and onPreviewFrame may capture the thumbnail.
     */
    private boolean running = false;
    /**
     * Set by finishRecording after the thumbnail is captured and reset by startRecording, so each
     * recording captures at most one thumbnail.
     */
    private boolean recordingStarted = false;
    /**
     * Result of the latest detection; reset to false at the start of every frame and read by the
     * idle, record and alarm timer tasks.
     */
    private boolean motionInFrame = false;

    private PlaybackListener callback = null;
    /**
     * Set by onClosed after the event is handed to the callback; while it is true, motion stops
     * the alarm sound instead of starting it.
     */
    private boolean uploading = false;
    /**
     * Set by triggerAlarm and cleared by the alarm task after it acts, so each trigger is handled
     * once.
     */
    private boolean alarmDone = false;
    private boolean alarmLocked = false;

    /**
     * Non-zero while a recording started from the current motion run; the zero check prevents a
     * second start, and both stopRecording and a failed start reset it.
     */
    private long firstMotionTime = 0L;
    private long firstMotionTimeCopy = 0L;
    /**
     * Updated on motion frames only when the record limit is disabled; compared with lastCheckTime
     * by the 5-second idle rule.
     */
    private long lastMotionTime = 0L;
    private long lastCheckTime = 0L;

    private Timer recordTimer = null;
    private TimerTask recordTimerTask = null;
    private Timer alarmTimer = null;
    private TimerTask alarmTimerTask = null;
    private AlarmSoundPlayer alarm = null;
    private BooleanStateListener alarmCallback = null;

    private Timer idleTimer = null;
    private TimerTask idleTimerTask = null;

    private long recordStartTime = 0L;
    private long recordStopTime = 0L;

    private long lastStartTime = 0L;
    private long pendingTime = 0L;

    /**
     * Every per-frame detection call goes through this object, and its answer for each frame
     * becomes motionInFrame.
     */
    private com.a.a.a.a_2 motionDetector = new com.a.a.a.b();
    /**
     * Whether the detector's b() returned non-null at the start of the current frame; the
     * start-recording and idle checks act only while it is true.
     */
    private boolean hasReference = false;

    /**
     * Posted to the UI thread by stopDetection; removing all children also removes the overlay,
     * which detectMotion adds back when the container is empty.
     */
    final Runnable clearMotionRunnable = new Runnable() {
        public void run() {
            try {
                container.removeAllViews();
                AppLogger.logDebug("PPMotionDetectionProcess", "CLEARING SCREEN OF MOTION RECTANGLES!");
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.logError("PPMotionDetectionProcess", "ERROR CLEARING SCREEN OF MOTION RECTANGLES!");
            }
        }
    };

    private CameraController controller;

    /**
     * The context must be an Activity because it is cast for runOnUiThread. Registering as the
     * controller's callback routes onOpened and onClosed here.
     */
    public MotionDetector(Context context, RelativeLayout container, PlaybackListener callback, CameraController controller) {
        this.appContext = context;
        this.activity = (Activity) context;
        this.container = container;
        this.callback = callback;
        this.handler = new Handler();
        this.motionImageView = new MotionImageView(this.appContext);

        this.controller = controller;
        this.controller.setCallback(this);
    }

    public void setImageWidth(int width) {
        this.imageWidth = width;
    }

    public void setImageHeight(int height) {
        this.imageHeight = height;
    }

    /**
     * Disabling also calls a() on the detector object.
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
        if (!this.enabled) {
            this.motionDetector.a();
        }
    }

    /**
     * Levels 10, 20, 30 and 40 map to thresholds 3090, 6080, 9070 and 12060, and any other level,
     * e.g. 0 or 25, gives 100. Calling this also turns detection on.
     */
    public void setSensitivity(int level, int audioStatus) {
        this.enabled = true;
        this.audioState = audioStatus;

        switch (level) {
            case 10:
                this.motionThreshold = 3090;
                break;
            case 20:
                this.motionThreshold = 6080;
                break;
            case 30:
                this.motionThreshold = 9070;
                break;
            case 40:
                this.motionThreshold = 12060;
                break;
            default:
                this.motionThreshold = 100;
                break;
        }
    }

    /**
     * Clears the overlay on the UI thread, stops any running recording, turns off detection and
     * recording, and cancels the record and idle timers; the alarm timer is not touched here.
     */
    public void stopDetection() {
        activity.runOnUiThread(clearMotionRunnable);

        stopRecording();
        enabled = false;
        this.recordingEnabled = false;

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }

        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }

        stopIdleTimer();
    }

    public void setAlarmDone(boolean bDone) {
        this.alarmDone = bDone;
    }

    public void setAlarmLocked(boolean bLock) {
        this.alarmLocked = bLock;
    }

    /**
     * Arms the alarm and starts the one-second alarm check; the sound starts only on a tick where
     * motion is in frame and no upload is in progress.
     */
    public void triggerAlarm() {
        this.alarmDone = true;
        startAlarmTimer();
    }

    public void setFrontCamera(boolean bFrontCamera) {
        this.frontCamera = bFrontCamera;
    }

    /**
     * Stops the checks and the sound but keeps the player object; releaseAlarm frees it.
     */
    public void stopAlarm() {
        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }

        if (alarmTimerTask != null) {
            alarmTimerTask.cancel();
            alarmTimerTask = null;
        }

        if (alarm != null) {
            alarm.stopSound();
        }
    }

    public void cancelAlarmTimers() {
        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }

        if (alarmTimerTask != null) {
            alarmTimerTask.cancel();
            alarmTimerTask = null;
        }
        AppLogger.logDebug("PPMotionDetectionProcess", "ALARM: stop Timer");
    }

    public void setUploading(boolean bUplodaing) {
        this.uploading = bUplodaing;
    }

    public boolean isUploading() {
        return this.uploading;
    }

    /**
     * After detection, once a running recording is 1500 ms old, finishRecording captures the
     * thumbnail, and its own guard limits this to once per recording.
     */
    public void onPreviewFrame(byte[] data) {
        motionInFrame = false;
        if (enabled) {
            detectMotion(data);
            long timeDiff = System.currentTimeMillis() - this.lastStartTime;

            if (running) {
                if (timeDiff >= 1500L) {
                    finishRecording();
                }
            }
        }
    }

    /**
     * Same flow as the byte variant, for frames already delivered as int pixels.
     */
    public void onPreviewFrame(int[] data) {
        motionInFrame = false;
        if (enabled) {
            detectMotion(data);
            long timeDiff = System.currentTimeMillis() - this.lastStartTime;

            if (running) {
                if (timeDiff >= 1500L) {
                    finishRecording();
                }
            }
        }
    }

    /**
     * Flips the image horizontally with a -1 x scale; used only when frontCamera is set.
     */
    private Bitmap mirrorBitmap(Bitmap bmp) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        Bitmap reverseBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        return reverseBmp;
    }

    /**
     * If a running recording has passed its max time, this frame only stops the recording and no
     * detection is done.
     */
    private void detectMotion(byte[] data) {
        if (running && isMaxRecordExceeded()) {
            stopRecording();
        } else {
            motionInFrame = false;
            hasReference = (motionDetector.b() != null);

            int w = controller.getWidth();
            int h = controller.getHeight();

            // The returned int array serves both for detection and as the overlay pixels, so
            // setPixels needs it to hold at least w*h values.
            int[] currentImg = com.a.a.b.a_2.a(data, w, h);
            motionDetector.a(motionThreshold);
            motionInFrame = motionDetector.a(currentImg, w, h);

            if (motionInFrame) {
                if(recordLimitDisabled) { // record without limit
                    lastMotionTime = System.currentTimeMillis();
                }

                // A new bitmap is needed when none exists or the current one is immutable. The
                // matrix form of createBitmap used by mirrorBitmap returns an immutable bitmap, so
                // with the front camera a new one is allocated on each motion frame.
                if (bitmap == null || !bitmap.isMutable()) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }

                bitmap.setPixels(currentImg, 0, w, 0, 0, w, h);

                if (frontCamera) {
                    bitmap = mirrorBitmap(bitmap);
                }

                motionImageView.setImageBitmap(bitmap);
                motionImageView.setVisibility(View.VISIBLE);
            } else {
                // With no motion, the bitmap is recycled and dropped, so the next motion frame
                // allocates a new one.
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                motionImageView.setVisibility(View.GONE);
            }

            // The overlay is added only when the container is empty, e.g. after
            // clearMotionRunnable ran. It is sized to frameSize and centered, so setFrameSize must
            // have been called first.
            if (container.getChildCount() == 0) {
                RelativeLayout.LayoutParams m_LayoutParams =
                        new RelativeLayout.LayoutParams(frameSize.x, frameSize.y);
                m_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                motionImageView.setLayoutParams(m_LayoutParams);

                container.addView(motionImageView);
            }

            // Holding the lock makes the check and set of firstMotionTime one step, so one motion
            // run starts at most one recording. This needs a reference, no recording running,
            // motion in this frame and recording enabled.
            synchronized (this) {
                if (hasReference) {
                    if (!running && motionInFrame && recordingEnabled) {
                        if (firstMotionTime == 0L) {
                            firstMotionTime = System.currentTimeMillis();

                            startRecordTimer();
                            startRecording();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the byte variant, this one posts every view change to the UI thread through the
     * container's Activity.
     */
    private void detectMotion(int[] data) {
        if (running && isMaxRecordExceeded()) {
            stopRecording();
        } else {

            motionInFrame = false;
            hasReference = (motionDetector.b() != null);

            int w = controller.getWidth();
            int h = controller.getHeight();

            motionDetector.a(motionThreshold);
            motionInFrame = motionDetector.a(data, w, h);

            if (motionInFrame) {
                if(recordLimitDisabled) { // record without limit
                    lastMotionTime = System.currentTimeMillis();
                }

                if (data == null)
                    throw new NullPointerException();

                if (bitmap == null || !bitmap.isMutable()) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }

                bitmap.setPixels(data, 0, w, 0, 0, w, h);

                if (frontCamera) {
                    bitmap = mirrorBitmap(bitmap);
                }

                ((Activity) container.getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        motionImageView.setImageBitmap(bitmap);
                        motionImageView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                if (bitmap != null) {
                    bitmap = null;
                }
                ((Activity) container.getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        motionImageView.setVisibility(View.GONE);
                    }
                });
            }

            ((Activity) container.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    if (container.getChildCount() == 0) {
                        RelativeLayout.LayoutParams m_LayoutParams =
                                new RelativeLayout.LayoutParams(frameSize.x, frameSize.y);
                        m_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                        motionImageView.setLayoutParams(m_LayoutParams);
                        container.addView(motionImageView);
                    }
                }
            });

            synchronized (this) {
                if (hasReference) {
                    if (!running && motionInFrame && recordingEnabled) {
                        if (firstMotionTime == 0L) {
                            firstMotionTime = System.currentTimeMillis();

                            startRecordTimer();
                            startRecording();
                        }
                    }
                }
            }
        }
    }


    /**
     * Idle when at least 5000 ms separate the last motion from the last check; e.g. motion at
     * 10000 and a check at 15200 count as idle.
     */
    private boolean isMotionIdle() {
        boolean isIdle = false;
        if ((lastCheckTime - lastMotionTime) >= 5000) {
            isIdle = true;
        }

        return isIdle;
    }

    /**
     * Whole seconds between start and stop, truncated; e.g. 12900 ms gives 12.
     */
    private int getRecordedSeconds() {
        int recordedSeconds = (int) ((recordStopTime - recordStartTime) / 1000L);

        return recordedSeconds;
    }

    /**
     * With maxRecordTime 30, a running recording is cut at 30500 ms after recordStartTime; with 0,
     * it is cut at 500 ms.
     */
    private boolean isMaxRecordExceeded() {
        long timeDiff = System.currentTimeMillis() - recordStartTime;

        // allows a 500 ms margin beyond the maximum record time
        if (timeDiff >= this.maxRecordTime * 1000 + 500) {
            return true;
        }

        return false;
    }

    /**
     * Detection is switched off while the controller starts so frames cannot re-enter. If the
     * start throws, detection is re-enabled and firstMotionTime is reset so a later motion frame
     * can try again. On success, onReady is posted to the UI thread and the idle timer starts.
     */
    private void startRecording() {
        try {
            enabled = false;
            controller.startRecording();

            this.lastStartTime = System.currentTimeMillis();
            recordStartTime = System.currentTimeMillis();
            running = true;
            recordingStarted = false;
            enabled = true;

        } catch (Exception e) {
            e.printStackTrace();
            enabled = true;
            firstMotionTime = 0L;
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onReady();
            }
        });

        startIdleTimer();
    }

    /**
     * Runs now and then every 500 ms. When there is a reference, no motion in the current frame
     * and the limit is disabled, it records the check time and stops recording after 5 s without
     * motion. With the limit enabled the task does nothing, and only isMaxRecordExceeded ends the
     * recording.
     */
    private void startIdleTimer() {
        this.idleTimer = new Timer();
        idleTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (hasReference) {
                    if (!motionInFrame && recordLimitDisabled) {
                        lastCheckTime = System.currentTimeMillis();

                        if (isMotionIdle()) {
                            stopRecording();
                        }
                    }
                }
            }
        };

        this.idleTimer.schedule(idleTimerTask, 0, 500L);
    }

    private void stopIdleTimer() {
        if (this.idleTimer != null) {
            this.idleTimer.cancel();
            this.idleTimer = null;
        }

        if (this.idleTimerTask != null) {
            this.idleTimerTask.cancel();
            this.idleTimerTask = null;
        }
    }


    /**
     * Captures the thumbnail once per recording; recordingStarted blocks repeats until the next
     * startRecording.
     */
    private void finishRecording() {
        if (running && !recordingStarted) {

            controller.captureThumbnail();

            recordingStarted = true;
        }
    }

    /**
     * Does nothing unless a recording is running. It resets the motion timestamps so the next
     * motion run can start a new recording, and it clears recordingEnabled, so
     * setRecordingEnabled(true) must be called again first. Detection is paused while the
     * controller stops.
     */
    private void stopRecording() {
        if (running) {
            running = false;
            recordingEnabled = false;

            firstMotionTime = 0L;
            firstMotionTimeCopy = 0L;
            lastMotionTime = 0L;
            lastCheckTime = 0L;
            recordStopTime = System.currentTimeMillis();

            enabled = false;
            stopIdleTimer();

            controller.stopRecording();

            enabled = true;
        }
    }


    /**
     * Replaces any previous timer and posts onPause. Then, on an immediate first tick and every
     * getRecordCheckInterval() seconds after, it posts onStop while motion is in frame, or
     * onComplete and cancels itself otherwise. An interval of 0 makes schedule throw
     * IllegalArgumentException.
     */
    private void startRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        recordTimer = new Timer();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onPause();
            }
        });

        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (motionInFrame) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStop();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });

                    this.cancel();
                    if (recordTimer != null)

                    {
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                }
            }
        };

        recordTimer.schedule(recordTimerTask, 0, PPApp.dataStore.getRecordCheckInterval() * 1000);
    }

    /**
     * Checks every second. Motion with no upload, an armed alarm and no lock either, for setting
     * 1, replaces the player, calls onSeek and ends the checks, or, for other values, creates the
     * player once and applies that value as the repeat count. Motion during an upload stops the
     * sound.
     */
    private void startAlarmTimer() {
        if (alarmTimer != null) {
            alarmTimer.cancel();
        }
        alarmTimer = new Timer();
        alarmTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (motionInFrame && !uploading) {
                    AppLogger.logDebug("PPMotionDetectionProcess", "CHECK ALARM = " + alarmDone);

                    if (alarmDone && !alarmLocked) {
                        if (PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm() == 1) {
                            releaseAlarm();
                            alarm = new AlarmSoundPlayer(appContext, PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm(), alarmCallback);
                            callback.onSeek();
                            cancelAlarmTimers();
                        } else {
                            if (alarm == null)
                                alarm = new AlarmSoundPlayer(appContext, PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm(), alarmCallback);
                            else
                                alarm.applyRepeatTimes(PPLocalCameraActivity.deviceCommand.getMotionActivatedAlarm());
                        }

                        alarmDone = false;
                    }
                } else if (motionInFrame && uploading) {
                    if (alarm != null) {
                        alarm.stopSound();
                    }
                }
            }
        };

        alarmTimer.schedule(alarmTimerTask, 0, 1000L);
    }

    /**
     * Stops and releases the player and drops it, so the next alarm creates a new one.
     */
    public void releaseAlarm() {
        if (alarm != null) {
            alarm.stopSound();
            alarm.releaseSound();
            alarm = null;
        }
    }

    public void halt() {
        stopDetection();
    }

    /**
     * When the controller reports it is opened, the thumbnail path is passed to callback.onError
     * on the UI thread.
     */
    @Override
    public void onOpened() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(controller.getThumbPath());
            }
        });
    }

    /**
     * On a new background thread, reports the thumbnail path, the video path and the recorded
     * whole seconds, then sets uploading, which stops the alarm sound on later motion ticks.
     */
    @Override
    public void onClosed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int recordedSeconds = getRecordedSeconds();

                callback.onEvent(controller.getThumbPath(), controller.getVideoPath(), recordedSeconds);
                uploading = true;
            }
        }).start();
    }

    public void setAlarmCallback(BooleanStateListener alarmActionCallback) {
        this.alarmCallback = alarmActionCallback;
    }
}
