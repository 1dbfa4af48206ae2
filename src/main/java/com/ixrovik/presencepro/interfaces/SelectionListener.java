/*
 * Reports preset list events: one item changed at a position, the full list loaded, or one preset
 * selected within the list.
 */
package com.ixrovik.presencepro.interfaces;

import com.ixrovik.presencepro.adapter.PresetList;

import java.util.ArrayList;

public interface SelectionListener {
    void onItemChanged(int position, PresetList.Preset preset);

    void onItemsLoaded(ArrayList<PresetList.Preset> presets);

    void onItemSelected(ArrayList<PresetList.Preset> presets, PresetList.Preset preset);
}
