package com.ixrovik.presencepro.adapter;

import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

/**
 * Holder of the rows of the recover-videos list.
 */
public class PresetList {

    /** One row: its id in the list and the file it shows. */
    public static class Preset {
        public int id;
        public PPDeviceFileDetailsModel info;

        public Preset(int id, PPDeviceFileDetailsModel info) {
            this.id = id;
            this.info = info;
        }
    }
}
