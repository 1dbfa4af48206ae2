/*
 * Two callbacks VideoUploader fires to UploadController when a foreground upload ends or cannot
 * continue.
 */
package com.ixrovik.presencepro.views.camera.upload;

public interface UploadListener {

    void onSuccess();
    void onFailure();

}
