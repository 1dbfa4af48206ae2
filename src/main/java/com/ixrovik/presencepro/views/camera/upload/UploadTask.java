/*
 * Uploads queued clips one at a time in the background, each as a thumbnail followed by the video
 * in chunks. A worker thread started by the constructor waits until the queue has an entry, peeks
 * the oldest thumbnail, marks itself paused and sends that thumbnail. Everything after that runs
 * in ThumbnailHandler and UploadChunkHandler as replies arrive. Those handlers send the next
 * chunk, drop a finished or unreadable entry and resume the worker, or resume it on failure so the
 * same entry restarts from its thumbnail. thumbPath, videoPath, duration, fileRef, chunkIndex and
 * chunkReader describe the entry in progress and are shared by the worker and the handlers.
 */
package com.ixrovik.presencepro.views.camera.upload;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.FileChunker;
import com.ixrovik.presencepro.helpers.WeakOwnerHandler;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UploadTask {

    private static final String LOG_TAG = UploadTask.class.getSimpleName();

    /**
     * postVideo resets this to 0 and postChunk pre-increments it, so the chunks after the first
     * carry index 1, 2, 3 and so on.
     */
    private int chunkIndex = 0;
    /**
     * fileRef is copied from thumbModel when the first chunk is sent and identifies every later
     * chunk; duration is the queued length of the current video.
     */
    private int fileRef, duration;
    private FileChunker chunkReader;
    private String thumbPath, videoPath;

    /**
     * Field initializers run before the constructor body, so both handlers exist when the
     * RequestSenders are built around them.
     */
    private final Handler thumbHandler = new ThumbnailHandler(this);
    private final Handler chunkHandler = new UploadChunkHandler(this);

    private RequestSender thumbUploader;
    private RequestSender videoUploader;

    private PPDeviceUploadFileModel thumbModel, videoModel;
    private UploadQueue queue;
    private UploadWorker worker;
    private Thread workerThread;

    public UploadTask() {
        thumbUploader = new RequestSender(thumbHandler);
        videoUploader = new RequestSender(chunkHandler);

        thumbModel = new PPDeviceUploadFileModel();
        videoModel = new PPDeviceUploadFileModel();

        queue = new UploadQueueImpl();
        worker = new UploadWorker();
        workerThread = new Thread(worker);

        // The worker starts at once but blocks in waitWhilePaused until the first enqueueUpload.
        workerThread.start();
    }

    /**
     * The interrupt wakes a worker blocked in wait(); the exception is swallowed there, and run
     * then sees stopped and exits.
     */
    public void stop() {
        worker.setStopped(true);
        workerThread.interrupt();
    }

    /**
     * The empty check runs before enqueue, so the worker is woken only when it may be idle:
     * waiting on an empty queue, or parked by a handler after repeated failures. Otherwise the new
     * entry simply waits its turn behind the current one.
     */
    public void enqueueUpload(String thumbPath, String videoPath, int duration) {
        boolean isEmpty = queue.isEmpty();
        queue.enqueue(thumbPath, videoPath);
        queue.putDuration(videoPath, duration);
        if (isEmpty || worker.isAwaitingResponse()) {
            worker.resume();
        }
    }

    /**
     * Stores the entry's paths and duration on the task, because the handlers need them once the
     * response arrives. If the read fails, the entry is dropped from the queue and the worker resumes.
     */
    private void generateThumbnail(String path) {
        byte[] thumbData;
        try {
            thumbData = readFile(path);
            thumbPath = path;
            videoPath = queue.getVideoPath(thumbPath);
            duration = queue.getDuration(videoPath);

            postThumbnail(thumbData);

        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.logError(LOG_TAG, "Thumbnail Error: " + e.getLocalizedMessage());
            // The video path must be looked up before removeThumb runs, because removing the
            // thumbnail first would lose the key to it.
            queue.removeVideo(queue.getVideoPath(path));
            queue.removeThumb(path);
            worker.resume();
        }
    }

    /**
     * Called from ThumbnailHandler on success. If the video file is missing, the current entry is
     * dropped using the paths generateThumbnail stored, and the worker moves on to the next entry.
     */
    private void prepareVideo(String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                chunkReader = new FileChunker(path);
            }
            postVideo();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            queue.removeThumb(thumbPath);
            queue.removeVideo(videoPath);
            worker.resume();
        }
    }

    // thumbnail upload

    private void postThumbnail(byte[] m_data) {

        String m_sDeviceId = PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId());
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("EspToken", PPApp.dataStore.getEspToken());
            jsonObj.put("proxyId", m_sDeviceId);
            jsonObj.put("deviceId", m_sDeviceId);
            jsonObj.put("duration", "60");
            jsonObj.put("ext", "mp4");
            jsonObj.put("incomplete", true);
            jsonObj.put("thumbnail", true);
            jsonObj.put("TAG", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // thumbModel goes with the request, and postVideo later reads its fileRef as the id of the
        // new file; the reply reaches ThumbnailHandler under code 800.
        thumbUploader.postRequest(800, jsonObj.fluentPut("data", m_data), thumbModel);
    }

    // video upload

    private void postVideo() {
        // Sends the first chunk, which opens the server file through newFileId and carries the
        // clip's duration; postChunk sends the rest.
        chunkIndex = 0;
        String deviceId = PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId());
        try {
            fileRef = thumbModel.fileRef;

            // incomplete is sent as the negation of isLastChunk(), taken before this chunk is
            // read.
            boolean last = !chunkReader.isLastChunk();
            byte[] datas = chunkReader.readChunk();

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("EspToken", PPApp.dataStore.getEspToken());
            jsonObj.put("proxyId", deviceId);
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("duration", "" + duration);
            jsonObj.put("rotate", "0");
            jsonObj.put("ext", "mp4");
            jsonObj.put("incomplete", last);
            jsonObj.put("thumbnail", false);
            jsonObj.put("newFileId", fileRef);
            jsonObj.put("TAG", LOG_TAG);

            videoUploader.postRequest(801, jsonObj.fluentPut("data", datas), videoModel);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A read error is reported to UploadChunkHandler as an 801 message with arg1 0, so it
            // follows the same retry path as a failed reply.
            chunkHandler.obtainMessage(801, 0, 0).sendToTarget();
        }
    }

    /**
     * Called by UploadChunkHandler after each accepted chunk while getChunkCount() is not 0. Later
     * chunks name the file by fileId and carry an index.
     */
    public void postChunk() {

        String deviceId = PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId());

        try {
            boolean last = !chunkReader.isLastChunk();
            byte[] datas = chunkReader.readChunk();

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("EspToken", PPApp.dataStore.getEspToken());
            jsonObj.put("fileId", fileRef);
            jsonObj.put("proxyId", deviceId);
            jsonObj.put("index", ++chunkIndex);
            jsonObj.put("incomplete", last);
            jsonObj.put("thumbnail", false);
            jsonObj.put("TAG", LOG_TAG);

            videoUploader.postRequest(801, jsonObj.fluentPut("data", datas), videoModel);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            chunkHandler.obtainMessage(801, 0, 0).sendToTarget();
        }
    }

    /**
     * Loads the whole file into memory in 1024-byte blocks. Only thumbnails are read this way,
     * here and by VideoUploader.
     */
    static byte[] readFile(String path) throws IOException {
        FileInputStream fisFile;
        fisFile = new FileInputStream(path);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];

            int read;
            // read can fill fewer than 1024 bytes, so only the count it returns is copied; -1 ends
            // the loop.
            while ((read = fisFile.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, read);
            }

            byte[] toReturn = buffer.toByteArray();

            buffer.flush();
            buffer.close();

            return toReturn;
        } finally {
            // The finally closes the input stream even when a read throws.
            fisFile.close();
        }
    }

    private void deleteFile(String path) {
        File deleteFile = new File(path);

        if (deleteFile.exists()) {
            deleteFile.delete();
        }
    }

    /**
     * Handles replies to thumbnail posts for the current entry, treating arg1 of 1 as success.
     */
    private static class ThumbnailHandler extends WeakOwnerHandler<UploadTask> {

        /**
         * Counts failures since the last success and is reset only by a success.
         */
        private int thumbRetries = 0;

        public ThumbnailHandler(UploadTask owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            UploadTask wkRef = getOwner();

            switch (msg.what) {
                case 800:

                    if (msg.arg1 == 1) {
                        thumbRetries = 0;
                        // The video path is looked up again from the queue by the thumbPath
                        // generateThumbnail stored.
                        wkRef.prepareVideo(wkRef.queue.getVideoPath(wkRef.thumbPath));
                        AppLogger.logDebug(LOG_TAG, "REQ_POST_DEVICE_FILE_THUMBNAIL_UPLOADED");
                    } else {
                        // Below 5, resuming makes the worker re-peek the same head entry and
                        // resend its thumbnail. From 5 on, the worker stays paused until
                        // enqueueUpload finds it awaiting a response, and every further failure
                        // parks it again until a success.
                        ++thumbRetries;
                        if (thumbRetries < 5) {
                            wkRef.worker.resume();
                        } else {
                            wkRef.worker.markAwaitingResponse();
                        }
                        AppLogger.logError(LOG_TAG, "REQ_POST_DEVICE_FILE_THUMBNAIL_ERROR");
                    }

                    break;
            }

        }

    }

    /**
     * Handles replies to every chunk of the current video, including the 801 failure messages that
     * postVideo and postChunk send on read errors.
     */
    private static class UploadChunkHandler extends WeakOwnerHandler<UploadTask> {

        private int chunkRetries = 0;

        public UploadChunkHandler(UploadTask owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            UploadTask wkRef = getOwner();

            switch (msg.what) {
                case 801:

                    if (msg.arg1 == 1) {
                        chunkRetries = 0;

                        // A count other than 0 sends the next chunk. A count of 0 finishes the
                        // entry: both files are deleted, the data store is told, the entry leaves
                        // the queue and the worker takes the next one.
                        int numberOfChunk = wkRef.chunkReader.getChunkCount();

                        if (numberOfChunk != 0) {
                            AppLogger.logDebug(LOG_TAG, "Number of chunk != 0");
                            wkRef.postChunk();
                        }
                        else {
                            wkRef.deleteFile(wkRef.thumbPath);
                            wkRef.chunkReader.deleteFile();
                            PPApp.dataStore.onVideoUploaded();
                            wkRef.queue.removeThumb(wkRef.thumbPath);
                            wkRef.queue.removeVideo(wkRef.videoPath);
                            wkRef.worker.resume();
                        }
                        AppLogger.logDebug(LOG_TAG, "REQ_POST_DEVICE_FILE_UPLOADED");

                    } else {
                        // A success resets this, so after 3 consecutive failures the worker
                        // parks until the next enqueueUpload.
                        ++chunkRetries;
                        // Below 3, resume makes the worker restart the head entry from its
                        // thumbnail, since the queue still holds it.
                        if (chunkRetries < 3) {
                            wkRef.worker.resume();
                        } else {
                            wkRef.worker.markAwaitingResponse();
                        }
                    }

                    break;
            }

        }

    }

    /**
     * Runnable for the background thread. The handlers and enqueueUpload steer it through resume
     * and markAwaitingResponse, while its own loop sets paused.
     */
    private class UploadWorker implements Runnable {

        private boolean stopped = false;
        private boolean paused = false;
        /**
         * Set when a handler parks the worker after too many failures; enqueueUpload checks it,
         * and resume clears it.
         */
        private boolean awaitingResponse = false;

        public void setStopped(boolean isStop) {
            this.stopped = isStop;
        }

        /**
         * Waits on this worker's monitor while paused or while the queue is empty, and resume's
         * notify wakes it. It waits at most once per call, so run re-checks stopped and the queue
         * after every wake.
         */
        public synchronized void waitWhilePaused() {
            if (paused || queue.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException ignored) {}
            }
        }

        /**
         * Clearing paused before notify lets a worker that has not yet reached wait() skip waiting
         * on its next check.
         */
        public synchronized void resume() {
            awaitingResponse = false;
            paused = false;
            notify();
        }

        public void markAwaitingResponse() {
            awaitingResponse = true;
        }
        public boolean isAwaitingResponse() {
            return awaitingResponse;
        }

        @Override
        public void run() {

            while (!stopped) {
                waitWhilePaused();
                if (stopped) {
                    break;
                }
                // Peeking leaves the entry in the queue; only a handler or an error path removes
                // it, so a retry finds the same entry again.
                String data = queue.peekThumbPath();
                if (data != null) {
                    // paused is set before sending, so the next pass blocks until a handler
                    // resumes the worker; a null peek just loops back to wait.
                    paused = true;
                    generateThumbnail(data);
                }
            }

        }
    }

}
