/*
 * Lists the region time zones known to the runtime with their current GMT offsets, checks the zone
 * passed in or else the phone's own, and returns the tapped zone's id. The labels list and
 * timezoneIds share positions, which is how a tapped row maps back to its id.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.jupiter.myplace.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Time zone picker: starts at "timezoneId" (or the phone's zone) and returns 2124 with the picked id as "TIMEZONE". */
public class PPRuleTimeZoneActivity extends Activity {

    private ListView timezoneListView = null;
    private List<String> timezoneIds = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_timezone);

        // Region zones only ("America/Los_Angeles"), not the "Etc/GMT+8" style or three-letter ids.
        timezoneIds = new ArrayList<String>();
        for (String id : TimeZone.getAvailableIDs()) {
            // SystemV/ ids are left out as well.
            if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                timezoneIds.add(id);
            }
        }
        List<String> labels = new ArrayList<String>();
        for (String id : timezoneIds) {
            labels.add(label(TimeZone.getTimeZone(id)));
        }

        timezoneListView = (ListView) findViewById(R.id.lv_rule_timezones);
        timezoneListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        timezoneListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));

        String current = getIntent().getStringExtra("timezoneId");
        // A zone not in the list, such as a three-letter id, gives -1, and then no row is checked
        // and the list starts at the top.
        int index = timezoneIds.indexOf(current == null ? TimeZone.getDefault().getID() : current);
        if (index >= 0) {
            timezoneListView.setItemChecked(index, true);
            // Scrolls so the checked zone is in view.
            timezoneListView.setSelection(index);
        }

        timezoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("TIMEZONE", timezoneIds.get(position));
                setResult(2124, intent);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_rule_left1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** "(GMT-08:00) America/Los_Angeles", with the zone's offset now. */
    private static String label(TimeZone zone) {
        // The offset at the current time includes daylight saving, so a label can change with the
        // season: -28800000 ms gives -480 minutes.
        int minutes = zone.getOffset(System.currentTimeMillis()) / 60000;
        // The sign is taken before abs, so -480 gives "-08:00", 330 gives "+05:30" and -210 gives
        // "-03:30".
        return String.format(Locale.US, "(GMT%s%02d:%02d) %s", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60, zone.getID());
    }
}
