/*
 * Reads the phrase and request code from the RULE_BUNDLE extra, shows a time picker and seven day
 * boxes, and on Save writes the chosen time into the phrase's parameters and description. The
 * request code decides which parameter is written and in what form: a cron-style schedule for a
 * trigger, minutes:dayBits for a window's start, plain minutes for its end. Cancel returns
 * RESULT_CANCELED without the phrase.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.TimeFormatUtil;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;

import java.text.DateFormatSymbols;
import java.util.List;

/** Time and days input for a schedule trigger (2123) or a time window's start (2124) and end (2125); returns 2121 with "RULE_INFO". */
public class PPRuleScheduleInputActivity extends Activity {

    /**
     * Sunday first: position i is the box for weekday i and also its bit in dayBits.
     */
    private static final int[] DAY_IDS = {R.id.cb_rule_day_0, R.id.cb_rule_day_1, R.id.cb_rule_day_2, R.id.cb_rule_day_3,
            R.id.cb_rule_day_4, R.id.cb_rule_day_5, R.id.cb_rule_day_6};

    private PPRulePhraseModel phrase = null;
    private int requestCode = 0;
    private TimePicker timePicker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_schedule_input);

        Bundle bundle = getIntent().getBundleExtra("RULE_BUNDLE");
        phrase = (PPRulePhraseModel) bundle.getSerializable("RULE_INFO");
        requestCode = bundle.getInt("requestCode");

        TextView instructionView = (TextView) findViewById(R.id.rule_instruction);
        instructionView.setText(requestCode == 2124 ? R.string.rule_schedule_start
                : requestCode == 2125 ? R.string.rule_schedule_end : R.string.rule_schedule_time);
        timePicker = (TimePicker) findViewById(R.id.tp_rule_time);

        // The end of a time window has the days of its start.
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        // getShortWeekdays is indexed by Calendar's day numbers with Sunday = 1 and an unused
        // index 0, so box 0 takes index 1.
        for (int day = 0; day < DAY_IDS.length; day++) {
            ((CheckBox) findViewById(DAY_IDS[day])).setText(dayNames[day + 1]);
        }
        findViewById(R.id.ll_rule_days).setVisibility(requestCode == 2125 ? View.GONE : View.VISIBLE);

        Button cancelButton = (Button) findViewById(R.id.btn_rule_left1);
        Button saveButton = (Button) findViewById(R.id.btn_rule_right);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSchedule();
            }
        });
    }

    private void submitSchedule() {
        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();
        // Minutes since midnight: 7:30 gives 7 * 60 + 30 = 450.
        int minutes = hour * 60 + minute;
        int dayBits = 0;
        StringBuilder days = new StringBuilder();
        for (int day = 0; day < DAY_IDS.length; day++) {
            if (((CheckBox) findViewById(DAY_IDS[day])).isChecked()) {
                // With Monday (1) and Wednesday (3) checked, dayBits = 2 | 8 = 10, and days holds
                // their two SCHEDULE_DAYS entries joined by a comma.
                dayBits |= 1 << day;
                days.append(days.length() > 0 ? "," : "").append(TimeFormatUtil.SCHEDULE_DAYS[day]);
            }
        }

        List<PPRulePhraseParameterModel> parameters = phrase.getParameters();
        String time = TimeFormatUtil.formatTime(minutes);
        // With no day checked only the time is shown; otherwise the formatted days are added to
        // it.
        String dayText = dayBits == 0 ? time : getString(R.string.schedule_time_day_apm, time, TimeFormatUtil.formatDaysOfWeek(String.valueOf(dayBits)));
        if (requestCode == 2124) {
            // A window's start is stored as minutes:dayBits, e.g. "450:10", and its text replaces
            // the whole description.
            parameters.get(0).setValue(minutes + ":" + dayBits);
            phrase.setDesc(dayText);
        } else if (requestCode == 2125) {
            parameters.get(1).setValue(String.valueOf(minutes));
            // A window's end only stores minutes, e.g. "450", and adds "and <time>" to the
            // description the start wrote.
            phrase.setDesc(phrase.getDesc() + " " + getString(R.string.time_and) + " " + time);
        } else {
            // Six fields: second, minute, hour, day of month, month, weekdays; 7:30 with no day
            // checked gives "0 30 7 * * *", every day.
            String schedule = "0 " + minute + " " + hour + " * * " + (dayBits == 0 ? "*" : days.toString());
            parameters.get(0).setValue(schedule);
            phrase.setDesc(TimeFormatUtil.formatSchedule(schedule));
        }

        Intent intent = new Intent();
        intent.putExtra("RULE_INFO", phrase);
        // The same result code 2121 is returned for all three request codes.
        setResult(2121, intent);
        finish();
    }
}
