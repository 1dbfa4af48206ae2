package com.ixrovik.presencepro.views.camera;

import android.content.Context;
import android.media.AudioManager;

import com.ixrovik.presencepro.interfaces.DialogListener;

/**
 * The viewer's side of a two-way call with the camera: submit opens the phone's audio for the
 * call (communication mode, speaker on, microphone open), confirm puts it back.
 */
public class VideoCallController implements DialogListener {
    private final AudioManager audioManager;

    public VideoCallController(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onSubmit(String error) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMicrophoneMute(false);
    }

    @Override
    public void onConfirm() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
