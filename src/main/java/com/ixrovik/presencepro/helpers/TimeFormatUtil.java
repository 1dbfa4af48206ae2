package com.ixrovik.presencepro.helpers;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;

import java.text.DateFormatSymbols;
import java.util.Locale;

/** Formats rule times: minutes of the day, day bits (1 Sunday ... 64 Saturday) and "s m h * * days" schedules. */
public class TimeFormatUtil {

    /** The three-letter day names of a schedule, Sunday first, as the day bits count them. */
    public static final String[] SCHEDULE_DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /**
     * @param minutes minutes since midnight, e.g. 1020
     * @return the time on the 12-hour clock, e.g. "5:00 PM"
     */
    public static String formatTime(int minutes) {
        int hour = (minutes / 60) % 24;
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.US, "%d:%02d %s", hour12, minutes % 60, hour < 12 ? "AM" : "PM");
    }

    /**
     * @param daysOfWeek the day bits as text, e.g. "62"
     * @return the days' short names, e.g. "Mon, Tue, Wed, Thu, Fri"; every day for 0
     */
    public static String formatDaysOfWeek(String daysOfWeek) {
        int bits = Integer.parseInt(daysOfWeek);
        if (bits == 0) {
            return PPApp.appContext.getString(R.string.rule_every_day);
        }
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if ((bits & (1 << day)) != 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[day + 1]);
            }
        }
        return sb.toString();
    }

    /**
     * @param schedule e.g. "0 30 8 * * MON,TUE"
     * @return e.g. "8:30 AM on Mon, Tue"; only the time when the schedule runs every day
     */
    public static String formatSchedule(String schedule) {
        String[] fields = schedule.trim().split("\\s+");
        String time = formatTime(Integer.parseInt(fields[2]) * 60 + Integer.parseInt(fields[1]));
        if (fields.length < 6 || fields[5].equals("*")) {
            return time;
        }
        int bits = 0;
        for (String day : fields[5].split(",")) {
            for (int i = 0; i < SCHEDULE_DAYS.length; i++) {
                if (SCHEDULE_DAYS[i].equalsIgnoreCase(day)) {
                    bits |= 1 << i;
                }
            }
        }
        return PPApp.appContext.getString(R.string.schedule_time_day_apm, time, formatDaysOfWeek(String.valueOf(bits)));
    }
}
