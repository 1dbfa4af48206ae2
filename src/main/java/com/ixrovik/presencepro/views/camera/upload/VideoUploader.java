/*
 * Uploads one clip in the foreground: its thumbnail first, then a motion record naming the
 * returned file, then the video in chunks. It also sends stills as a thumbnail followed by a
 * picture record. prepareUpload reads and posts the thumbnail and stores the clip's paths and
 * duration. VideoThumbnailHandler then opens the video and sends the motion request, while
 * VideoChunkHandler walks the remaining chunks through postChunk. When the thumbnail, the video
 * file or a chunk fails, the listener's onSuccess is called; after the last chunk the files are
 * deleted and onFailure is called.
 */
package com.ixrovik.presencepro.views.camera.upload;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.CameraUtils;
import com.ixrovik.presencepro.helpers.FileChunker;
import com.ixrovik.presencepro.helpers.WeakOwnerHandler;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.network.RequestSender;
import com.ixrovik.virtuoso.device.ConnectionManager;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class VideoUploader {

    private static final String TAG = VideoUploader.class.getSimpleName();
    /** The tag of a still's thumbnail upload, whose answer sends the record of a picture. */
    private static final String PICTURE_TAG = TAG + "Picture";

    /**
     * duration holds -1 until prepareUpload stores a clip's length; fileRef is copied from
     * thumbModel when the first chunk is sent.
     */
    private int fileRef, chunkIndex, duration;
    private FileChunker chunkReader;
    private String thumbPath, videoPath;

    /**
     * thumbModel is passed with every 800 request, and its fileRef is read after a successful
     * reply as the file id for motion records and chunks.
     */
    private PPDeviceUploadFileModel videoModel;
    private PPDeviceUploadFileModel thumbModel;

    /**
     * Built in field initializers, so they exist before the constructor wraps them in
     * RequestSenders.
     */
    private final Handler thumbHandler = new VideoThumbnailHandler(this);
    private final Handler chunkHandler = new VideoChunkHandler(this);

    private RequestSender thumbUploader;
    private RequestSender videoUploader;

    /**
     * Receives onSuccess when a step fails and onFailure once the last chunk is accepted;
     * UploadController queues the clip on the first and restarts playback on the second.
     */
    private UploadListener listener;

    public VideoUploader(UploadListener listener) {
        this.chunkIndex = 0;
        this.fileRef = 0;
        this.duration = -1;

        this.listener = listener;

        this.thumbUploader = new RequestSender(thumbHandler);
        this.videoUploader = new RequestSender(chunkHandler);

        videoModel = new PPDeviceUploadFileModel();
        thumbModel = new PPDeviceUploadFileModel();
    }

    // getters and setters

    public String getThumbPath() {
        return thumbPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Changes only the stored path that getThumbPath returns and that is deleted after the last
     * chunk; nothing is resent.
     */
    public void setThumbPath(String path) {
        this.thumbPath = path;
    }

    // upload logic

    public void prepareUpload(String thumbPath, String videoPath, int seconds) {

        // The thumbnail is posted before the clip's fields are stored, and openVideoFile later
        // reads videoPath from them. On a read error nothing is sent, the fields keep the previous
        // clip's values and the listener is not called.
        byte[] thumbData;
        try {
            thumbData = UploadTask.readFile(thumbPath);
            postThumbnail(thumbData, TAG);

            this.thumbPath = thumbPath;
            this.videoPath = videoPath;
            this.duration  = seconds;
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.logError(TAG, "Thumbnail Error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Called by VideoThumbnailHandler on success. A missing file calls listener.onSuccess(), which
     * UploadController uses to queue the clip on UploadTask.
     */
    public void openVideoFile() {
        try {
            if (!TextUtils.isEmpty(videoPath)) {
                chunkReader = new FileChunker(videoPath);
            }
            postVideo();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onSuccess();
        }
    }

    // motion api

    public void startMotionUpload(boolean isCaptureImage, String refFilId) {

        ArrayList<JSONObject> m_MotionParamsList = new ArrayList<>();
        // Connection and token details go in jsonObjForPro, while the record itself goes in
        // jsonObjForParams, which CameraUtils turns into the parameter list sent with it.
        // mediaType is "0" for a still and "1" for a video.
        JSONObject jsonObjForParams = new JSONObject();
        JSONObject jsonObjForPro = new JSONObject();

        String sDeviceId = PPApp.dataStore.getDeviceId(PPApp.dataStore.getUserId());

        try {
            jsonObjForPro.put("HostName", ConnectionManager.getInstance().getHostName());
            jsonObjForPro.put("Port", ConnectionManager.getInstance().getPort());
            jsonObjForPro.put("EspToken", PPApp.dataStore.getEspToken());
            jsonObjForPro.put("DeviceId", sDeviceId);
            jsonObjForPro.put("Type", "motion");
            jsonObjForParams.put("videoCount", PPApp.dataStore.getVideoCount());
            jsonObjForParams.put("deviceModel", "" + VirtuosoUtils.getDeviceModel());
            jsonObjForParams.put("mediaType", isCaptureImage ? "0" : "1");
            jsonObjForParams.put("fileRef", refFilId);

            jsonObjForPro.put("TAG", TAG);

            m_MotionParamsList = CameraUtils.toParamsList(jsonObjForParams);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Sent through thumbUploader as 700, so the reply reaches VideoThumbnailHandler, which
        // acts only on 800. If building the JSON throws before the list is made, an empty
        // parameter array is sent.
        thumbUploader.postRequest(700, jsonObjForPro, m_MotionParamsList.toArray());
    }

    /**
     * A still the camera took goes up as a thumbnail (800); its record (700) then names the file a
     * picture.
     */
    public void uploadPicture(byte[] data) {
        postThumbnail(data, PICTURE_TAG);
    }

    // thumbnail upload

    public void postThumbnail(byte[] m_data, String tag) {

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
            // VideoThumbnailHandler reads this tag back to tell a still's reply from a clip's.
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        thumbUploader.postRequest(800, jsonObj.fluentPut("data", m_data), thumbModel);
    }

    // video upload

    public void postVideo() {
        // Resetting chunkIndex starts numbering afresh for the new file before the first chunk
        // goes out.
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
            jsonObj.put("TAG", TAG);

            videoUploader.postRequest(801, jsonObj.fluentPut("data", datas), videoModel);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A read error here, as in postChunk, calls onSuccess, so the controller queues the
            // clip for UploadTask to upload again from its thumbnail.
            listener.onSuccess();
        }
    }

    /**
     * Sends each chunk after the first, tagged with fileRef and an index pre-incremented from 0,
     * so the first call sends index 1.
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
            jsonObj.put("TAG", TAG);

            videoUploader.postRequest(801, jsonObj.fluentPut("data", datas), videoModel);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onSuccess();
        }
    }

    private void deleteFile(String path) {
        File deleteFile = new File(path);

        if (deleteFile.exists()) {
            deleteFile.delete();
        }
    }

    /**
     * Success opens the video and, when fileRef is not 0, sends the motion request. Failure calls
     * listener.onSuccess(), which queues the clip on UploadTask. A still's success sends only its
     * picture record, and a still that failed is not queued.
     */
    private static class VideoThumbnailHandler extends WeakOwnerHandler<VideoUploader> {

        public VideoThumbnailHandler(VideoUploader owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            VideoUploader wkRef = getOwner();

            switch (msg.what) {
                case 800:

                    if (PICTURE_TAG.equals(msg.getData().getString("TAG"))) {
                        if (msg.arg1 == 1) {
                            wkRef.startMotionUpload(true, String.valueOf(wkRef.thumbModel.fileRef));
                        }
                    } else if (msg.arg1 == 1) {
                        wkRef.openVideoFile();

                        // A fileRef of 0 from the reply skips the motion record, though the video
                        // is still opened.
                        if (wkRef.thumbModel.fileRef != 0) {
                            wkRef.startMotionUpload(false, String.valueOf(wkRef.thumbModel.fileRef));
                        }
                        AppLogger.logDebug(TAG, "REQ_POST_DEVICE_FILE_THUMBNAIL_UPLOADED");

                    } else {
                        wkRef.listener.onSuccess();
                        AppLogger.logError(TAG, "REQ_POST_DEVICE_FILE_THUMBNAIL_ERROR");
                    }

                    break;
            }

        }

    }

    /**
     * Has no retry count. Any failed chunk reply hands the clip to the controller through
     * onSuccess. After an accepted chunk, a count of 0 deletes both files, tells the data store
     * and reports onFailure.
     */
    private static class VideoChunkHandler extends WeakOwnerHandler<VideoUploader> {

        public VideoChunkHandler(VideoUploader owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            VideoUploader wkRef = getOwner();

            switch (msg.what) {
                case 801:

                    if (msg.arg1 == 1) {

                        int numberOfChunk = wkRef.chunkReader.getChunkCount();

                        if (numberOfChunk != 0)
                            wkRef.postChunk();
                        else {
                            wkRef.deleteFile(wkRef.thumbPath);
                            wkRef.chunkReader.deleteFile();
                            PPApp.dataStore.onVideoUploaded();
                            wkRef.listener.onFailure();
                        }
                        AppLogger.logDebug(TAG, "REQ_POST_DEVICE_FILE_UPLOADED");

                    } else {
                        wkRef.listener.onSuccess();
                    }

                    break;
            }

        }

    }
}
