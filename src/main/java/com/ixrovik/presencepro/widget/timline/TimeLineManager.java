/*
 * Builds a list of days, each split into equal time slots sized so that one day fits the screen
 * width, and then drops files into those slots by their creation timestamp. The constructor must
 * finish before any file method runs, because buildTimeSlots sets timeSlotSeconds and fills
 * dayModels, which the rest of the class searches. Files are placed by parsing sCreationDate with
 * one SimpleDateFormat, chosen once and then reused for every parse. Removal and update find
 * entries by sId across all slots and then invalidate the slot views on screen. The scroll and
 * nearest-file methods read the list view's current day and slot position and match it against
 * dayModels.
 */
package com.ixrovik.presencepro.widget.timline;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeLineManager {

    Context context = null;
    private PPHorizontalListView timeLineView = null;
    /**
     * Pads month and day numbers in the day labels to two digits, e.g. 3 becomes "03".
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private ArrayList<TimelineDay> dayModels = new ArrayList<>();
    /**
     * Seconds covered by one slot, set by buildTimeSlots; addFile divides by it, so it must be set
     * before any file is added.
     */
    private int timeSlotSeconds = 0;
    /**
     * Chosen from the first timestamp seen, either the oldest file's or the first one parsed, and
     * reused for every later string.
     */
    private SimpleDateFormat dateFormat;
    private int lastIndex = 0;
    /**
     * Position in the caller's list from which the next addFiles call resumes.
     */
    private int nextIndex = 0;

    public TimeLineManager(Context context,
                           PPHorizontalListView m_TimeLineView, PPDeviceFileDetailsModel m_OldestFile) {
        this.timeLineView = m_TimeLineView;
        this.context = context;
        Calendar m_FirstDateStart;
        // With an oldest file, the timeline starts at midnight of the day before that file's
        // creationTime, and the file's date string fixes the parse pattern.
        if (m_OldestFile != null) {
            dateFormat = createDateFormat(m_OldestFile.sCreationDate);
            m_FirstDateStart = calendarForTime(m_OldestFile.creationTime);
        } else {
            m_FirstDateStart = getDefaultStartCalendar();
        }
        // Ends at 23:59:59 tomorrow, so the slot loop also produces a day for tomorrow.
        Calendar m_LastDateEnd = getEndCalendar();

        buildTimeSlots(m_FirstDateStart, m_LastDateEnd);

    }

    private SimpleDateFormat createDateFormat(String creationDate) {
        // A "Z" in the text selects a pattern with a literal Z read as UTC; otherwise the z
        // pattern letter reads the zone from the text itself.
        if (creationDate.contains("Z")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    }

    /**
     * Converts epoch milliseconds into midnight of the previous day in the device's default zone.
     */
    private Calendar calendarForTime(long time) {
        try {
            Date m_Date = new Date(time);
            Calendar instance = Calendar.getInstance();
            instance.setTime(m_Date);
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 0);
            instance.add(Calendar.DATE, -1);
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private Calendar getEndCalendar() {
        Calendar m_Calendar = Calendar.getInstance();
        m_Calendar.set(Calendar.HOUR_OF_DAY, 23);
        m_Calendar.set(Calendar.MINUTE, 59);
        m_Calendar.set(Calendar.SECOND, 59);
        m_Calendar.add(Calendar.DATE, 1);
        return m_Calendar;
    }

    /**
     * Fallback start at midnight yesterday, used when there is no oldest file.
     */
    private Calendar getDefaultStartCalendar() {
        Calendar m_Calendar = Calendar.getInstance();
        m_Calendar.set(Calendar.HOUR_OF_DAY, 0);
        m_Calendar.set(Calendar.MINUTE, 0);
        m_Calendar.set(Calendar.SECOND, 0);
        m_Calendar.add(Calendar.DATE, -1);
        return m_Calendar;
    }

    /**
     * Scales by screen density, e.g. 12dp at density 3.0 gives 36px.
     */
    private float dpToPx(float dp) {
        return (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * This function will be called to generate time slots.
     */
    private void buildTimeSlots(Calendar m_firstDateCalendar,
                                Calendar m_lastDateCalendar) {
        // Requires the context to be an Activity, because of the cast, in order to read the
        // display width.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;

        // Slots per day equals screen width divided by a 12dp slot, e.g. 1080px at 36px per slot
        // gives 30.
        int mChildCount = width / (int) dpToPx(12);
        TimeSlotLayout.setSlotWidth(mChildCount);
        int m_CurrentDate = -1;
        TimelineDay m_dayModel = null;
        TimeSlot m_Group;
        // Ceiling division makes the slots span the whole day, e.g. 30 slots give 2880s each and 7
        // slots give 12343s each.
        timeSlotSeconds = (86400 + mChildCount - 1) / mChildCount;
        // 24*60*60 = 86400 Seconds in a day
        while (m_firstDateCalendar.before(m_lastDateCalendar)) {
            m_Group = new TimeSlot();
            // On each date change the calendar snaps back to midnight, so every day's slots start
            // at 00:00 even if the last step overshot.
            if (m_CurrentDate != m_firstDateCalendar.get(Calendar.DATE)) {
                m_CurrentDate = m_firstDateCalendar.get(Calendar.DATE);
                m_firstDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
                m_firstDateCalendar.set(Calendar.MINUTE, 0);
                m_firstDateCalendar.set(Calendar.SECOND, 0);
                if (m_dayModel != null) {
                    // The slot created at a date change goes to the day just finished. With 30
                    // slots, each finished day ends with 30 slots and the final day with 29.
                    m_dayModel.timeSlots.add(m_Group);
                    dayModels.add(m_dayModel);
                }
                m_dayModel = new TimelineDay();
                m_dayModel.timeSlots = new ArrayList<TimeSlot>();
                // Label of year, month and day joined by dots; Calendar months count from 0, hence
                // the +1.
                m_dayModel.dayLabel = m_firstDateCalendar.get(Calendar.YEAR)
                        + "."
                        + twoDigitFormat.format(m_firstDateCalendar.get(Calendar.MONTH) + 1) + "."
                        + twoDigitFormat.format(m_firstDateCalendar.get(Calendar.DATE));

                // This separate midnight calendar is what addFile and shouldLoadMore compare
                // against, and it stays fixed while the loop calendar advances.
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.set(Calendar.YEAR, m_firstDateCalendar.get(Calendar.YEAR));
                mCalendar.set(Calendar.MONTH, m_firstDateCalendar.get(Calendar.MONTH));
                mCalendar.set(Calendar.DATE, m_firstDateCalendar.get(Calendar.DATE));
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                m_dayModel.calendar = mCalendar;
            } else {
                m_dayModel.timeSlots.add(m_Group);
            }
            // Mutates the caller's calendar; this is the loop's only advancing step.
            m_firstDateCalendar.add(Calendar.SECOND, timeSlotSeconds);
        }

        // Adds the last day, which no later date change would add.
        dayModels.add(m_dayModel);
    }

    /**
     * Returns null when the text doesn't parse, and callers skip such files.
     */
    private Calendar parseTimeStamp(String str_timeStamp) {
        Calendar m_Calendar = Calendar.getInstance();
        if (dateFormat == null) {
            dateFormat = createDateFormat(str_timeStamp);
        }
        try {
            Date m_Date = dateFormat.parse(str_timeStamp);
            m_Calendar.setTime(m_Date);
        } catch (ParseException e) {
            e.printStackTrace();
            m_Calendar = null;
        }
        return m_Calendar;
    }

    public ArrayList<TimelineDay> getDayModels() {
        return dayModels;
    }

    /**
     * Scans every day and slot for the id. The break leaves only the innermost loop, so the last
     * match wins, and with no match the target stays at day 0, slot 0.
     */
    public void scrollToFile(String sID) {

        ArrayList<TimelineDay> m_DayList = getDayModels();
        int pos_day = 0;
        int pos_timeSlot = 0;
        for (int i = 0; i < m_DayList.size(); i++) {
            ArrayList<TimeSlot> m_SingleDayVideoModel = m_DayList.get(i).timeSlots;
            for (int j = 0; j < m_SingleDayVideoModel.size(); j++) {
                ArrayList<PPDeviceFileDetailsModel> m_FileList = m_SingleDayVideoModel
                        .get(j).getFiles();
                for (int k = 0; k < m_FileList.size(); k++) {
                    if (m_FileList.get(k).sId.equals(sID)) {
                        pos_day = i;
                        pos_timeSlot = j;
                        break;
                    }
                }
            }
        }
        int[] para = timeLineView.getCurrentPosition();
        // Scrolls only when the view is not already at the target day and slot.
        if (para[0] != pos_day || para[1] != pos_timeSlot) {
            timeLineView.scrollToPosition(pos_day, pos_timeSlot);
        }
    }

    /**
     * Iteration resumes after the last file added by the previous call. lastIndex then becomes the
     * list's last index and is returned. A null or empty list leaves it unchanged.
     */
    public int addFiles(List<PPDeviceFileDetailsModel> m_fileList) {
        // The example assumes one list that grows between calls: 10 files add indices 0 to 9 and
        // return 9, and a later call with 15 adds 10 to 14 and returns 14.
        if (m_fileList != null && m_fileList.size() > 0) {
            for (int i = nextIndex; i < m_fileList.size(); i++) {
                addFile(m_fileList.get(i));
            }

            nextIndex = m_fileList.size();
            lastIndex = m_fileList.size() - 1;
        }
        return lastIndex;
    }


    public void addFile(PPDeviceFileDetailsModel m_File) {
        Calendar m_Calendar = parseTimeStamp(m_File.sCreationDate);
        if (m_Calendar != null) {
            // Slot index is seconds since midnight divided by the slot length, e.g. 13:30:00 is
            // 48600s, and 48600 / 2880 gives 16.
            int m_TimeSlot = ((m_Calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60)
                    + (m_Calendar.get(Calendar.MINUTE) * 60) + (m_Calendar
                    .get(Calendar.SECOND))) / timeSlotSeconds;
            // Only the first day with the same year, month and date takes the file. A file
            // matching no day is dropped without a log.
            for (int i = 0; i < getDayModels().size(); i++) {
                TimelineDay mSingleDayVideoModel = getDayModels().get(i);
                if (mSingleDayVideoModel != null) {
                    Calendar mCurrentCalendar = mSingleDayVideoModel.calendar;

                    if (mCurrentCalendar != null
                            && (m_Calendar.get(Calendar.DATE) == mCurrentCalendar
                            .get(Calendar.DATE))
                            && (m_Calendar.get(Calendar.MONTH) == mCurrentCalendar
                            .get(Calendar.MONTH))
                            && (m_Calendar.get(Calendar.YEAR) == mCurrentCalendar
                            .get(Calendar.YEAR))) {

                        int listSize = mSingleDayVideoModel.timeSlots.size();
                        // An index past the day's slot list is logged instead of added.
                        if (m_TimeSlot < listSize) {
                            TimeSlot m_VideoGroupModel = mSingleDayVideoModel.timeSlots
                                    .get(m_TimeSlot);
                            m_VideoGroupModel.getFiles().add(m_File);
                            m_VideoGroupModel.refresh();
                        } else {
                            AppLogger.logError("PP_TLBL", "Error Index: " + m_TimeSlot + " TSLS: " + listSize);
                        }
                        // The day refreshes even when the index was out of range.
                        mSingleDayVideoModel.refresh();
                        return;
                    }
                }
            }
        }
    }


    public void removeFile(PPDeviceFileDetailsModel m_File) {
        for (int i = 0; i < getDayModels().size(); i++) {
            TimelineDay mSingleDayVideoModel = getDayModels().get(i);
            ArrayList<TimeSlot> m_timeSlotList = mSingleDayVideoModel.timeSlots;
            for (int j = 0; j < m_timeSlotList.size(); j++) {
                TimeSlot m_PPVideoGroupModel = m_timeSlotList.get(j);
                ArrayList<PPDeviceFileDetailsModel> m_FileList = m_PPVideoGroupModel
                        .getFiles();
                // Removes the first match in each slot but keeps scanning the other slots, so
                // copies with the same sId elsewhere are removed too.
                for (int k = 0; k < m_FileList.size(); k++) {
                    if (m_FileList.get(k).sId.equals(m_File.sId)) {
                        m_FileList.remove(k);
                        m_PPVideoGroupModel.refresh();
                        mSingleDayVideoModel.refresh();
                        break;
                    }
                }
            }
        }
        // Redraws the visible slots after the model changes.
        refreshViews();
    }

    /**
     * Copies only isFavourite and isViewed onto the stored entry. Returns the day index of the
     * last match, or 0 when nothing matched.
     */
    public int updateFile(PPDeviceFileDetailsModel m_File) {
        int index = 0;
        for (int i = 0; i < getDayModels().size(); i++) {
            TimelineDay mSingleDayVideoModel = getDayModels().get(i);
            ArrayList<TimeSlot> m_timeSlotList = mSingleDayVideoModel.timeSlots;
            for (int j = 0; j < m_timeSlotList.size(); j++) {
                TimeSlot m_PPVideoGroupModel = m_timeSlotList.get(j);
                ArrayList<PPDeviceFileDetailsModel> m_FileList = m_PPVideoGroupModel
                        .getFiles();
                for (int k = 0; k < m_FileList.size(); k++) {
                    if (m_FileList.get(k).sId.equals(m_File.sId)) {
                        m_FileList.get(k).isFavourite = m_File.isFavourite;
                        m_FileList.get(k).isViewed = m_File.isViewed;
                        m_PPVideoGroupModel.refresh();
                        mSingleDayVideoModel.refresh();
                        index = i;
                        break;
                    }
                }
            }
        }
        refreshViews();
        return index;
    }

    /**
     * Expects each list child to hold, at child 0, a group whose child 1 contains the slot views.
     * Only views currently attached to the list are invalidated.
     */
    public void refreshViews() {
        for (int i = 0; i < timeLineView.getChildCount(); i++) {
            ViewGroup mChildLayout = (ViewGroup) timeLineView.getChildAt(i);
            ViewGroup mGroupeLayout = (ViewGroup) mChildLayout.getChildAt(0);
            ViewGroup mSlotContainer = (ViewGroup) mGroupeLayout.getChildAt(1);
            for (int k = 0; k < mSlotContainer.getChildCount(); k++) {
                mSlotContainer.getChildAt(k).invalidate();
            }
        }
    }

    /**
     * Returns false when the last downloaded file predates the given day's midnight or is the
     * oldest file. It returns true when the timestamp can't be parsed or the day is null.
     */
    public boolean shouldLoadMore(PPDeviceFileDetailsModel m_OldestFile, PPDeviceFileDetailsModel mLastDownloadedFile, TimelineDay mSingleDayVideoModel) {
        Calendar mLastCalendar = parseTimeStamp(mLastDownloadedFile.sCreationDate);
        if (mLastCalendar != null && mSingleDayVideoModel != null) {
            AppLogger.logDebug("TimeLine", "Last Calender before = " + mLastCalendar.before(mSingleDayVideoModel.calendar));
            AppLogger.logDebug("TimeLine", "id equal oldest file id = " + mLastCalendar.before(mSingleDayVideoModel.calendar));
            if (mLastCalendar.before(mSingleDayVideoModel.calendar) || m_OldestFile.sId.equals(mLastDownloadedFile.sId)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Uses the view's current day and slot, returning null when either is out of range, and
     * returns a slot label, not a file object.
     */
    public synchronized String findNearestFileId(AdapterView<?> view, int mDirection) {

        PPHorizontalListView m_View = (PPHorizontalListView) view;
        int[] para = m_View.getCurrentPosition();
        if (para[0] < 0 || para[0] >= getDayModels().size())
            return null;
        if (para[1] < 0 || para[1] >= getDayModels().get(para[0]).timeSlots.size())
            return null;

        ArrayList<TimelineDay> m_DayList = getDayModels();
        TimelineDay m_SingleDayVideoModel = m_DayList.get(para[0]);
        TimeSlot m_VideoGroupModel = m_SingleDayVideoModel.timeSlots
                .get(para[1]);
        // A current slot that holds files answers at once with its own label.
        if (m_VideoGroupModel.getFiles().size() > 0)
            return m_VideoGroupModel.label;
        else {
            int day = para[0];
            int timeSlot = para[1];
            // Direction 1 walks backward slot by slot into earlier days, starting each day from
            // its last slot.
            if (mDirection == 1) {
                while (day > 0) {
                    TimelineDay m_DayVideoModel = m_DayList.get(day);

                    for (int i = timeSlot; i >= 0; i--) {
                        TimeSlot m_GroupModel = m_DayVideoModel.timeSlots.get(i);
                        if (m_GroupModel.getFiles().size() > 0)
                            return m_GroupModel.label;
                    }
                    day--;
                    if (day >= 0) {
                        timeSlot = m_DayList.get(day).timeSlots.size() - 1;
                    }
                }
            } else if (mDirection == 0) {
                while (day < m_DayList.size()) {
                    TimelineDay m_DayVideoModel = m_DayList.get(day);
                    for (int i = timeSlot; i < m_DayVideoModel.timeSlots.size(); i++) {
                        TimeSlot m_GroupModel = m_DayVideoModel.timeSlots.get(i);
                        if (m_GroupModel.getFiles().size() > 0)
                            return m_GroupModel.label;
                    }
                    timeSlot = 0;
                    day++;
                }
            }
            // No slot with files found, or a direction other than 0 or 1.
            return null;
        }
    }

}
