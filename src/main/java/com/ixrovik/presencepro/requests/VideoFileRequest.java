package com.ixrovik.presencepro.requests;

import com.ixrovik.presencepro.interfaces.PtzView;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

/**
 * Marks a file viewed on the server (request 215); the answer goes to the handler registered
 * under the tag.
 */
public class VideoFileRequest {

    public VideoFileRequest(String tag, int position, PPDeviceFileDetailsModel file) {
        this(tag, position, file, null);
    }

    public VideoFileRequest(String tag, int position, PPDeviceFileDetailsModel file, PtzView listOperation) {
        DataUploader.getInstance().setFavourite(tag, true, file.sId, 6);
    }
}
