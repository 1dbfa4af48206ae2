package com.ixrovik.presencepro.widget.timline;

import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

import java.util.ArrayList;

/**
 * One slot of a timeline day: the files created in it, newest first. label is the id of the
 * slot's newest file, or null when the slot is empty.
 */
public class TimeSlot {
    public String label = null;
    private ArrayList<PPDeviceFileDetailsModel> files = new ArrayList<PPDeviceFileDetailsModel>();

    public ArrayList<PPDeviceFileDetailsModel> getFiles() {
        return files;
    }

    public void refresh() {
        label = files.isEmpty() ? null : files.get(0).sId;
    }
}
