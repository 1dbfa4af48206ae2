/*
 * Contract for the pending-upload store UploadTask drains: ordered pairs of thumbnail and video
 * paths, plus a duration for each video path.
 */
package com.ixrovik.presencepro.views.camera.upload;

public interface UploadQueue {

    void enqueue(String thumbPath, String videoPath);

    void putDuration(String videoPath, int duration);

    void removeThumb(String thumbPath);

    void removeVideo(String videoPath);

    String peekThumbPath();

    String getVideoPath(String thumbPath);

    int getDuration(String videoPath);

    boolean isEmpty();
}
