/*
 * Connects the camera activity to uploads. VideoUploader sends the current clip or still right
 * away, and this controller's listener decides what follows. onSuccess queues the clip's
 * thumbnail, video and duration on an UploadTask for background upload and restarts the activity's
 * motion countdown. onFailure restarts the activity's player, then the countdown. The activity is
 * held weakly, so both callbacks skip it once it is gone.
 */
package com.ixrovik.presencepro.views.camera.upload;

import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;

import java.lang.ref.WeakReference;

public class UploadController {

    private VideoUploader videoUploader;
    private UploadTask taskQueue;

    /**
     * Weak, so the controller does not keep the activity alive; each callback checks that it is
     * still there before touching it.
     */
    private WeakReference<PPLocalCameraActivity> activityRef;

    /**
     * Its callbacks read videoUploader and taskQueue, which the constructor assigns after this
     * field is built.
     */
    private UploadListener listener = new UploadListener() {

        @Override
        public void onSuccess() {
            // The getters return the clip prepareUpload last stored, so this queues whichever clip
            // is current when the callback fires.
            taskQueue.enqueueUpload(videoUploader.getThumbPath(), videoUploader.getVideoPath(), videoUploader.getDuration());

            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().startMotionCountDown();
            }
        }

        @Override
        public void onFailure() {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().restartPlayer();
                activityRef.get().startMotionCountDown();
            }
        }
    };

    public UploadController(PPLocalCameraActivity context) {
        this.activityRef = new WeakReference<>(context);
        this.videoUploader = new VideoUploader(listener);
        this.taskQueue = new UploadTask();
    }

    /**
     * Replaces only the stored thumbnail path that the next onSuccess queues and that is deleted
     * after the last chunk.
     */
    public void setThumbPath(String thumbPath) {
        videoUploader.setThumbPath(thumbPath);
    }

    public void startUpload(String thumbPath, String videoPath, int seconds) {
        videoUploader.prepareUpload(thumbPath, videoPath, seconds);
    }

    public void uploadPicture(byte[] data) {
        videoUploader.uploadPicture(data);
    }

    public void startMotionUpload(boolean isCaptureImage, String refFilId) {
        videoUploader.startMotionUpload(isCaptureImage, refFilId);
    }

    /**
     * Stops only UploadTask's worker thread; VideoUploader has no stop of its own.
     */
    public void stop() {
        taskQueue.stop();
    }

}
