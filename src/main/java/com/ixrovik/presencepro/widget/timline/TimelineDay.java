package com.ixrovik.presencepro.widget.timline;

import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One day of the timeline: its label (yyyy.MM.dd), its midnight, its slots, and how many of its
 * files there are and how many are not viewed yet.
 */
public class TimelineDay {
    public String dayLabel = null;
    public Calendar calendar = null;
    public ArrayList<TimeSlot> timeSlots = null;
    public int videoCount = 0;
    public int newVideoCount = 0;

    public void refresh() {
        videoCount = 0;
        newVideoCount = 0;
        for (TimeSlot slot : timeSlots) {
            for (PPDeviceFileDetailsModel file : slot.getFiles()) {
                videoCount++;
                if (!file.isViewed) {
                    newVideoCount++;
                }
            }
        }
    }
}
