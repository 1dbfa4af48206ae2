/*
 * Decides when a spoken compliment plays and which one. A caller runs playCompliment and then
 * markPlayed. playCompliment reads the shared play count and the last mark time, and on a hit
 * queues the next compliment file through KeypadSoundManager. markPlayed records the time and
 * advances the count.
 */
package com.ixrovik.presencepro.appaccess;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ComplimentScheduler {
    private static final String TAG = ComplimentScheduler.class.getSimpleName();
    private static ComplimentScheduler instance = null;
    /**
     * Number of the next compliment file. It wraps from 25 back to 0, so files 0 to 25 play in
     * turn.
     */
    private static int voiceIndex = 0;
    /**
     * Counts markPlayed calls and stays in 1..5 after the first. From 0, with lastPlayTime at 0,
     * the first playCompliment plays because days is huge. The count then moves 1, 2, 3, 4, 5, and
     * the sixth call plays on 5 before markPlayed wraps the count to 1.
     */
    private static int playCount = 0;
    public static long lastPlayTime = 0;

    private ComplimentScheduler() {
        init();
    }



    public static ComplimentScheduler getInstance() {
        synchronized (ComplimentScheduler.class) {
            if (instance == null) {
                instance = new ComplimentScheduler();
            }
        }
        return instance;
    }

    private void init() {

    }

    /**
     * Records the time on every call, whether or not a compliment played, so playCompliment counts
     * days from the latest call.
     */
    public void markPlayed() {
        lastPlayTime = System.currentTimeMillis();

        playCount++;

        if(playCount > 5)
            playCount = 1;
    }

    /**
     * Counts calendar days between two instants in the local time zone by moving both to midnight.
     * Rounding absorbs daylight-saving days: a 23-hour gap gives 0.96, which rounds to 1.
     */
    private long daysBetween(long currentTime, long startTime) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(currentTime);
        calendar1.set(Calendar.HOUR_OF_DAY, 0);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MILLISECOND, 0);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(startTime);
        calendar2.set(Calendar.HOUR_OF_DAY, 0);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);

        long milliseconds1 = calendar1.getTimeInMillis();
        long milliseconds2 = calendar2.getTimeInMillis();
        long diff = milliseconds1 - milliseconds2;
        long dayCount = Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));

        return dayCount;
    }

    public void playCompliment() {
        long time = System.currentTimeMillis();
        long days = daysBetween(time, lastPlayTime);

        // Plays when the count has reached 5, or when five or more calendar days have passed since
        // the last markPlayed.
        if(playCount ==5 || days >= 5) {
            StringBuilder sfb = new StringBuilder();
            sfb.append("voices/compliment_").append(voiceIndex).append("_en.mp3");
            KeypadSoundManager.getInstance().playQueuedAsync(sfb.toString());
            voiceIndex++;
            if(voiceIndex >= 26)
                voiceIndex = 0;
        }

    }
}
