/*
 * Plays the bundled alarm clip through a SoundPool on the notification stream and reports
 * completion through a BooleanStateListener. The constructor raises the notification volume to its
 * maximum and starts loading the clip. Playback begins only when the load-complete listener fires
 * and calls applyRepeatTimes with the requested count. That count chooses between stopping,
 * looping without end and a fixed number of loops. Each play also schedules a one-shot Timer whose
 * task signals the listener with true after a delay chosen from the same count, and releaseSound
 * frees the pool, after which play and stop do nothing.
 */
package com.ixrovik.presencepro;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.BooleanStateListener;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmSoundPlayer {

    private static final String logTag = AlarmSoundPlayer.class.getSimpleName();

    /**
     * Null after releaseSound; every public method checks it, so calls made after release are
     * ignored.
     */
    private SoundPool soundPool = null;
    /**
     * ID returned by load; play needs it to start this clip.
     */
    private int soundId = 0;
    private Context context = null;
    private BooleanStateListener alarmCallback = null;
    private Timer repeatTimer = null;
    private TimerTask repeatTask = null;
    private int repeatTimes = 0;
    /**
     * ID of the most recent play call; stopSound stops only this stream, so an earlier stream from
     * a previous play is not touched.
     */
    private int streamId = 0;


    public AlarmSoundPlayer(Context context, int times, BooleanStateListener alarmActionCallback){
        this.alarmCallback = alarmActionCallback; // ALARM ACTION LISTENER
        this.context = context;
        // The load listener gets times as a parameter, so playback does not depend on repeatTimes
        // being assigned after this call.
        this.initSoundPool(times);
        this.repeatTimes = times;
    }

    /**
     * A count of 0 stops the current stream and 1 loops without end; larger counts become a
     * SoundPool loop value, where 0 means play once and n means n extra repeats. On Lollipop and
     * later the loop is times minus 2, so times 3 gives loop 1 (two plays); on older versions it
     * is times minus 1, so times 3 gives loop 2 (three plays).
     */
    public void applyRepeatTimes(int times) {
        this.repeatTimes = times;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            if(repeatTimes == 0){ // Stop Sound
                stopSound();
            }else{ //  Others
                if(repeatTimes == 1) playSound(-1); // Play Sound Indefinitely
                else playSound(repeatTimes - 2);
            }
        }else{
            if(repeatTimes == 0){ // Stop Sound
                stopSound();
            }else{
                if(repeatTimes == 1) playSound(-1); // Play Sound Indefinitely
                else playSound(repeatTimes - 1);
            }
        }
    }

    private void initSoundPool(final int times){

        // SET MAX VOLUME
        AudioManager mAudioManager = (AudioManager)  context.getSystemService(context.AUDIO_SERVICE);
        // Flag 0 changes the level without showing volume UI; nothing here restores the previous
        // level afterwards.
        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // Allows up to 10 simultaneous streams; the pre-Lollipop constructor below allows 2.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();
            soundId = soundPool.load(context, R.raw.alarm, 1);
        }
        else
        {
            soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 1);
            soundId = soundPool.load(context, R.raw.alarm, 1);
        }


        // Playback starts from here rather than from the constructor, because play on a sample
        // that has not finished loading produces no sound.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                AppLogger.logDebug(logTag, "ALARM ALARM: SoundPool initialize complete set ALARM");
                applyRepeatTimes(times);
            }
        });
    }

    public void playSound(int loop){
        if(soundPool != null) {
            // Full volume on both channels, priority 1 and normal rate; the returned stream ID
            // replaces the previous one.
            streamId = soundPool.play(soundId, 1, 1, 1, loop, 1f);
            // The delay comes from repeatTimes, not from loop, and each play replaces any callback
            // still pending.
            scheduleRelease(calcDelayForTimes(repeatTimes));
            AppLogger.logDebug(logTag, "ALARM: Play Sound");
        }
    }

    public void stopSound(){
        if(soundPool != null) {
            soundPool.stop(streamId);
            AppLogger.logDebug(logTag, "ALARM: Play Stop");
        }
    }

    /**
     * Notifies the callback with true once; a second call finds the pool null and does nothing.
     */
    public void releaseSound(){
        if(soundPool != null) {
            soundPool.release();
            soundPool = null;

            if(this.alarmCallback != null){
                this.alarmCallback.onStateChanged(true);
                AppLogger.logDebug(logTag, "ALARM ACTION DONE");
            }
            AppLogger.logDebug(logTag, "ALARM: Release Sound");
        }
    }

    /**
     * Each call cancels any previous Timer and creates a new one. The task cancels the timer once
     * it has run.
     */
    private void scheduleRelease(long delay){
        // Cancelling first keeps at most one pending callback at a time.
        cancelTimer();
        repeatTimer = new Timer();
        repeatTask = new TimerTask() {
            @Override
            public void run() {

                if(alarmCallback != null){
                    alarmCallback.onStateChanged(true);
                    AppLogger.logDebug(logTag, "ALARM ACTION DONE");
                }
                // Timer allows cancel from inside its own task; this ends the timer's background
                // thread once the callback has run.
                cancelTimer();

            }
        };

        repeatTimer.schedule(repeatTask, delay);
    }

    private void cancelTimer(){
        if(repeatTimer != null){
            repeatTimer.cancel();
            repeatTimer = null;
        }

        if(repeatTask != null){
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Maps a count to milliseconds: 2 gives 1000, 3 gives 1500, 4 gives 3000. Any other value,
     * including 1 (endless loop), gives 0, so the callback fires at once while the clip keeps
     * playing.
     */
    private long calcDelayForTimes(int times){

        long delay = 0;
        if(times == 2)
            delay = 1000;
        else if(times == 3)
            delay = 1500;
        else if(times == 4)
            delay = 3000;


        AppLogger.logDebug(logTag, "ALARM ACTION DONE = "+ delay);
        return delay;
    }
}
