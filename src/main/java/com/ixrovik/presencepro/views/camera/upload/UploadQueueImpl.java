/*
 * Keeps pending uploads in two maps: thumbnail path to video path in insertion order, and video
 * path to duration. Because the first map keeps insertion order, its first key is the oldest
 * entry. An entry is fully gone only once both removeThumb and removeVideo have been called for
 * it.
 */
package com.ixrovik.presencepro.views.camera.upload;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class UploadQueueImpl implements UploadQueue {

    /**
     * A repeated thumbnail key keeps its original position and takes the new video path.
     */
    private LinkedHashMap<String, String> thumbToVideo;
    private HashMap<String, Integer> videoToDuration;

    public UploadQueueImpl() {
        thumbToVideo = new LinkedHashMap<>();
        videoToDuration = new HashMap<>();
    }

    @Override
    public void enqueue(String thumbPath, String videoPath) {
        this.thumbToVideo.put(thumbPath, videoPath);
    }

    @Override
    public void putDuration(String videoPath, int duration) {
        this.videoToDuration.put(videoPath, duration);
    }

    @Override
    public void removeThumb(String thumbPath) {
        if (this.thumbToVideo.containsKey(thumbPath)) {
            this.thumbToVideo.remove(thumbPath);
        }
    }

    @Override
    public void removeVideo(String videoPath) {
        if (this.videoToDuration.containsKey(videoPath)) {
            this.videoToDuration.remove(videoPath);
        }
    }

    @Override
    public String peekThumbPath() {
        // Returns the first key in insertion order, which is the oldest pending thumbnail, or null
        // when nothing is queued.
        return !this.thumbToVideo.isEmpty() ? this.thumbToVideo.entrySet().iterator().next().getKey() : null;
    }

    @Override
    public String getVideoPath(String thumbPath) {
        return this.thumbToVideo.containsKey(thumbPath) ? this.thumbToVideo.get(thumbPath) : null;
    }

    @Override
    public int getDuration(String videoPath) {
        // An unknown video path yields 0, not an exception.
        return this.videoToDuration.containsKey(videoPath) ? this.videoToDuration.get(videoPath) : 0;
    }

    @Override
    public boolean isEmpty() {
        // Only the thumbnail map decides emptiness; a leftover duration does not count.
        return this.thumbToVideo.isEmpty();
    }
}
