/*
 * Plays the keypad's voice prompts, beeps, alarm sounds and countdown from app assets or URIs.
 * Sounds posted through playNow, playDelayed and playQueuedAsync are prepared and started on one
 * urgent-audio worker thread. sendSoundEvent and sendAlarmRecreate send events to handlers, which
 * report alarm and countdown state to a single SoundListener and start or stop the countdown
 * chain. Two playback paths share state: playFile starts a sound at once, over anything else,
 * while queueFile plays one sound at a time through currentPlayer and pendingPlayers. The instance
 * is a lazily built singleton whose constructor sets the static handlers.
 */
package com.ixrovik.presencepro.appaccess;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.WeakOwnerHandler;
import com.ixrovik.virtuoso.device.UserSession;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class KeypadSoundManager {
    private static final String TAG = KeypadSoundManager.class.getSimpleName();

    /**
     * Worker thread whose looper backs workerHandler. The post methods do nothing until it exists.
     */
    private HandlerThread handlerThread;
    private static Handler workerHandler;
    private static Handler soundHandler;
    private static Handler alarmHandler;
    /**
     * Queued player now sounding, or null when the queue is idle. queueFile starts a new sound at
     * once only when this is null, and playFile lowers its own volume while it is set.
     */
    private MediaPlayer currentPlayer;
    /**
     * Last player whose file name contains alarm, kept so stopAlarmPlayer can stop it.
     */
    private MediaPlayer alarmPlayer;
    /**
     * Prepared queued players waiting for currentPlayer to finish. playNextQueued starts them in
     * arrival order.
     */
    private Queue<MediaPlayer> pendingPlayers = new LinkedList<>();
    private boolean playing = false;
    /**
     * While true, stopAlarmPlayer leaves the alarm playing. silenceAlarm and stopAlarmTask clear
     * it first.
     */
    private boolean alarmActive = false;
    private SoundListener listener;
    private static KeypadSoundManager instance = null;
    /**
     * When true, both play paths skip any file whose name contains beep.
     */
    private static boolean beepsMuted = false;
    /**
     * Master switch: when false, neither playFile nor queueFile creates a player.
     */
    private static boolean soundEnabled = true;
    private int alarmType = 0;
    private int lastCount = 0;

    /**
     * Seconds left in the countdown, read and decremented by countdownTask.
     */
    private int countdownSeconds;
    private long pendingTime = 0;
    /**
     * Checked at every tick. Clearing it lets the already posted tick run once and then stop
     * rescheduling.
     */
    private boolean countdownActive = false;
    /**
     * Set from the user session's stay mode on each sound event. In playFile it drops beeps to 0.2
     * volume.
     */
    private boolean quietMode = false;
    /**
     * When true, the countdown skips the 30-second voice. markActivity clears it, and a countdown
     * started more than 5 s after the last activity sets it.
     */
    private boolean warningPlayed = false;
    private long lastActivityTime = 0;
    private AudioManager audioManager;

    private Runnable lowerVolumeTask = new Runnable() {
        @Override
        public void run() {
            lowerVolume();
        }
    };

    private Runnable restoreVolumeTask = new Runnable() {
        @Override
        public void run() {
            restoreVolume();
        }
    };

    /**
     * Public task with the same effect as silenceAlarm: clears the alarm flag, then stops the
     * alarm player.
     */
    public Runnable stopAlarmTask = new Runnable() {
        @Override
        public void run() {
            alarmActive = false;
            silenceAlarm();
        }
    };

    /**
     * Plays one alarm sound immediately, chosen by alarmType: 2 gives the double beep, 3 the
     * triple, anything else the plain alarm. Each file name contains alarm, so playFile keeps the
     * player in alarmPlayer.
     */
    public Runnable alarmSoundTask = new Runnable() {
        @Override
        public void run() {
            switch(alarmType) {
                case 2:
                    playNow("voices/moss_alarm_beep_twice.mp3");
                    break;
                case 3:
                    playNow("voices/moss_alarm_beep_thrice.mp3");
                    break;
                default:
                    playNow("voices/moss_alarm.mp3");
                    break;
            }
        }
    };


    /**
     * One countdown tick per second on the worker thread. Each tick reschedules itself before
     * playing, so ticks stay a second apart. Above 10 a tick gives one low beep; from 9 down to 1
     * it gives four short beeps 250 ms apart; at 30 and 10 a spoken warning is queued instead, the
     * 30 one only when warningPlayed is false. At 0 the listener gets onCountdownFinished and no
     * new tick is posted. Example: a 12-second start beeps low at 12 and 11, speaks at 10 and
     * beeps four times at each of 9 through 1.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if(countdownActive) {
                switch (countdownSeconds) {
                    case 0:
                        if(listener != null) {
                            listener.onCountdownFinished();
                        }
                        break;
                    case 10:
                        workerHandler.postDelayed(countdownTask, 1000);
                        playQueuedAsync("voices/10seconds_en.mp3");
                        countdownSeconds--;
                        break;
                    case 30:
                        workerHandler.postDelayed(countdownTask, 1000);
                        if(!warningPlayed)
                            playQueuedAsync("voices/30seconds_en.mp3");
                        countdownSeconds--;
                        break;
                    default:
                        workerHandler.postDelayed(countdownTask, 1000);
                        if(countdownSeconds > 10)
                            playNow("voices/low_beep.mp3");
                        else {
                            playNow("voices/beep_07.mp3");
                            playDelayed("voices/beep_07.mp3", 250);
                            playDelayed("voices/beep_07.mp3", 500);
                            playDelayed("voices/beep_07.mp3", 750);
                        }
                        countdownSeconds--;
                        break;
                }
            }
        }
    };

    /**
     * AlarmHandler runs this 5 s after message 3. playCompliment must come before markPlayed,
     * because markPlayed advances the count that playCompliment tests.
     */
    private Runnable complimentTask = new Runnable() {
        @Override
        public void run() {
            ComplimentScheduler.getInstance().playCompliment();
            ComplimentScheduler.getInstance().markPlayed();
        }
    };


    private KeypadSoundManager() {
        initHandlers();
    }

    /**
     * Lazily builds the single instance under a class lock. The first call also starts the worker
     * thread and handlers, and needs PPApp.appContext to be set for the audio service lookup.
     */
    public static KeypadSoundManager getInstance() {
        synchronized (KeypadSoundManager.class) {
            if (instance == null) {
                instance = new KeypadSoundManager();
            }
        }
        return instance;
    }

    private void initHandlers() {
        soundHandler = new SoundHandler(this);
        alarmHandler = new AlarmHandler(this);
        audioManager = (AudioManager) PPApp.appContext.getSystemService(Context.AUDIO_SERVICE);
        startHandlerThread();
    }

    /**
     * Sets the music and alarm streams to one step below their maximum, e.g. 14 of 15. Flag 0
     * shows no volume UI.
     */
    private void lowerVolume() {
        if(audioManager != null) {
            int iMaxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int iMaxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (iMaxMusicVolume -1), 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (iMaxAlarmVolume -1), 0);
        }
    }

    /**
     * Sets both streams to half their maximum, rounded down: a maximum of 15 gives 7.
     */
    private void restoreVolume() {
        if(audioManager != null) {
            int iMidVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int iAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            iMidVolume /= 2;
            iAlarmVolume /= 2;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iMidVolume, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, iAlarmVolume, 0);
        }
    }


    public void setListener(SoundListener n) {
        listener = n;
    }


    /**
     * Only the first call creates the thread and its handler. The urgent-audio priority favours
     * sound work over ordinary background threads.
     */
    private void startHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("PPKeypadSoundManager", Process.THREAD_PRIORITY_URGENT_AUDIO);
            handlerThread.start();
            workerHandler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Call on user input. It re-enables the 30-second warning and restarts the 5-second window
     * that SoundHandler compares against.
     */
    public void markActivity() {
        lastActivityTime = System.currentTimeMillis();
        warningPlayed = false;
    }

    /**
     * Takes comma-separated names relative to voices/ and queues each in order, calling queueFile
     * on the caller's thread rather than through the worker. Example: a,b queues voices/a, then
     * voices/b.
     */
    public void playSounds(String sounds) {
        String[] files = sounds.split(",");
        for(String file: files) {
            queueFile("voices/" + file);
        }
    }

    /**
     * Releases the alarm player only when no alarm is active. Exceptions from the player are
     * logged, not thrown.
     */
    private void stopAlarmPlayer() {
        try {
            if(!alarmActive) {
                if (alarmPlayer != null) {
                    alarmPlayer.stop();
                    alarmPlayer.reset();
                    alarmPlayer.release();
                    alarmPlayer = null;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            AppLogger.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Runs from a queued player's completion. It starts the next waiting player, or clears
     * currentPlayer so the next queueFile starts at once.
     */
    private void playNextQueued() {
        if(pendingPlayers.size() > 0) {
            currentPlayer = pendingPlayers.poll();
            currentPlayer.start();
        }
        else {
            currentPlayer = null;
        }
    }

    /**
     * Starts a sound immediately, alongside anything already sounding. Names containing // are
     * opened as URIs on the music stream; any other name is read as an asset path.
     */
    private void playFile(final String soundfile) {
        try {
            if(soundEnabled) {
                if(beepsMuted && soundfile.contains("beep"))
                    return;

                float flVolume;

                // Beeps drop to 0.2 only in quiet mode; every other sound uses 0.8.
                if(soundfile.contains("beep") && quietMode)
                    flVolume = 0.2f;
                else
                    flVolume = 0.8f;


                AssetFileDescriptor afd = null;
                boolean isLocal = true;

                if (soundfile.contains("//")) {
                    isLocal = false;
                } else {
                    afd = PPApp.appContext.getAssets().openFd(soundfile);
                }

                MediaPlayer mp = new MediaPlayer();
                try {

                if (isLocal) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    mp.setDataSource(PPApp.appContext, Uri.parse(soundfile));
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }

                // The player releases itself on completion. Only an alarm sound's player is kept, in
                // alarmPlayer, so that silenceAlarm can stop it.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.reset();
                        mp.release();
                    }
                });
                mp.prepare();
                } catch (IOException ioe) {
                    // On a setup failure, the new player and the descriptor are released before
                    // the error goes to the outer catch, which logs it.
                    mp.release();
                    if (afd != null) {
                        try { afd.close(); } catch (IOException ignored) { }
                    }
                    throw ioe;
                }

                // While a queued sound plays, this sound is held at 0.2 whatever flVolume chose,
                // so the queued voice stays in front.
                if (currentPlayer != null) {
                    mp.setVolume(0.2f, 0.2f);
                } else {
                    mp.setVolume(flVolume, flVolume);
                }

                mp.setLooping(false);
                mp.start();
                if (soundfile.contains("alarm"))
                    alarmPlayer = mp;
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Plays sounds one at a time. A new sound starts only when no queued sound is playing;
     * otherwise it waits, prepared, in pendingPlayers. Unlike playFile, it has no quiet-mode
     * volume and no alarm tracking.
     */
    private void queueFile(final String soundfile) {
        try {
            if (soundEnabled) {
                if(beepsMuted && soundfile.contains("beep"))
                    return;

                float flVolume = 0.8f;

                AssetFileDescriptor afd = null;
                boolean isLocal = true;

                if (soundfile.contains("//")) {
                    isLocal = false;
                } else {
                    afd = PPApp.appContext.getAssets().openFd(soundfile);
                }

                MediaPlayer mp = new MediaPlayer();
                try {

                if (isLocal) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    mp.setDataSource(PPApp.appContext, Uri.parse(soundfile));
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }

                // MediaPlayer delivers completion on the looper of the thread that created it, so
                // players made through playQueuedAsync chain on the worker thread. The next player
                // starts before this one is released.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playNextQueued();
                        mp.stop();
                        mp.reset();
                        mp.release();
                    }
                });

                mp.prepare();
                } catch (IOException ioe) {
                    mp.release();
                    if (afd != null) {
                        try { afd.close(); } catch (IOException ignored) { }
                    }
                    throw ioe;
                }
                mp.setVolume(flVolume, flVolume);
                mp.setLooping(false);

                if (currentPlayer != null) {
                    pendingPlayers.add(mp);
                } else {
                    currentPlayer = mp;
                    mp.start();
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
            AppLogger.logError(TAG, e.getLocalizedMessage());
        }
    }

    // Sound File
    public void playQueuedAsync(final String soundfile) {
        // Posts the work to the worker, so preparation and queue changes stay off the caller's
        // thread.
        if (handlerThread != null) {
            Runnable m_MediaRunnable = new Runnable() {
                @Override
                public void run() {
                    queueFile(soundfile);
                }
            };
            workerHandler.post(m_MediaRunnable);
        }
    }

    // Sound File
    public void playNow(final String soundfile) {
        if (handlerThread != null) {
            Runnable m_MediaRunnable = new Runnable() {
                @Override
                public void run() {
                    playFile(soundfile);
                }
            };
            workerHandler.post(m_MediaRunnable);
        }
    }

    /**
     * Like playNow, but runs after delay milliseconds. countdownTask uses it to space its short
     * beeps 250 ms apart.
     */
    public void playDelayed(final String soundfile, int delay) {
        if (handlerThread != null) {
            Runnable m_MediaRunnable = new Runnable() {
                @Override
                public void run() {
                    playFile(soundfile);
                }
            };
            workerHandler.postDelayed(m_MediaRunnable, delay);
        }
    }

    /**
     * Clears the flag before stopping, so stopAlarmPlayer always releases the alarm player.
     */
    public void silenceAlarm() {
        alarmActive = false;
        stopAlarmPlayer();
    }

    /**
     * Sends value as both what and arg1 to SoundHandler. -1 cancels the countdown and reports the
     * alarm off, 0 ends it and reports it finished, and any other value restarts it from that many
     * seconds. Stay mode is read again on every call.
     */
    public void sendSoundEvent(int value) {
        if(soundHandler != null) {
            Message msg = soundHandler.obtainMessage(value, value, value);
            soundHandler.sendMessage(msg);
            quietMode = UserSession.getInstance().isStayMode();
        }
    }

    /**
     * Passes the alarm state to the listener as AlarmHandler message 2, with arg1 set to 1 for on
     * and 0 for off.
     */
    public void sendAlarmRecreate(boolean on) {
        if(alarmHandler != null) {
            int flag = on ? 1 : 0;
            Message msg = alarmHandler.obtainMessage(2, flag, 0);
            alarmHandler.sendMessage(msg);
        }
    }

    /**
     * Receives alarm-state changes and the end of the countdown. There is one listener at a time,
     * replaced by setListener.
     */
    public interface SoundListener{
        void onAlarmStateChanged(boolean alarm);
        void onCountdownFinished();
    }

    private final class SoundHandler extends WeakOwnerHandler<KeypadSoundManager> {
        public SoundHandler(KeypadSoundManager owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            KeypadSoundManager wkRef = getOwner();
            if (wkRef != null) {

                switch(msg.what) {
                    // Stops the tick chain and reports the alarm off. The tick already pending
                    // still runs but does nothing.
                    case -1:
                        wkRef.countdownActive = false;
                        if(listener != null)
                            listener.onAlarmStateChanged(false);
                        break;
                    case 0: //End 'countdown'
                        wkRef.countdownActive = false;
                        if(listener != null)
                            listener.onCountdownFinished();
                        break;
                    default:
                        if(listener != null)
                            listener.onAlarmStateChanged(false);

                        //Restore the media volume
                        workerHandler.post(restoreVolumeTask);

                        // The pending tick is removed first, on the worker thread, so that a
                        // restart never runs two countdown chains at once.
                        final int seconds;

                        // sendSoundEvent puts the same value in what and arg1, so either gives the
                        // seconds; e.g. 45 starts a 45-second countdown.
                        if(msg.arg1 > 0) {
                            seconds = msg.arg1;
                        } else {
                            seconds = msg.what;
                        }

                        wkRef.countdownActive = true;

                        workerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                workerHandler.removeCallbacks(countdownTask);
                                countdownSeconds = seconds;
                                workerHandler.post(countdownTask);
                            }
                        });

                        // A countdown that starts more than 5 s after markActivity skips the
                        // 30-second voice.
                        if((System.currentTimeMillis() - wkRef.lastActivityTime) > 5000) {
                            wkRef.warningPlayed = true;
                        }
                        break;
                }

            }
        }
    }

    private final class AlarmHandler extends WeakOwnerHandler<KeypadSoundManager> {
        public AlarmHandler(KeypadSoundManager owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            KeypadSoundManager wkRef = getOwner();
            if (wkRef != null) {
                // Message 2 forwards the alarm state and message 3 schedules a compliment 5 s
                // later; other codes are ignored.
                switch(msg.what) {
                    case 2:

                        if(listener != null) {
                            boolean active = msg.arg1 == 1 ? true : false;
                            listener.onAlarmStateChanged(active);
                        }

                        break;
                    case 3:
                        workerHandler.postDelayed(complimentTask,5000);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
