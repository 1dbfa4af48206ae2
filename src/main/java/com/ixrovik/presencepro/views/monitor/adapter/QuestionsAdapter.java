/*
 * Shows a list of questions in a RecyclerView, using one row layout per question kind, and records
 * the user's answers in a shared map keyed by question id. getItemViewType joins each question's
 * responseType and displayType into a view type, onCreateViewHolder picks a layout and holder
 * class for it, and onBindViewHolder chooses the answer to show and sets the widgets from it. Each
 * holder's listeners write the new answer as text under the "answer" key of that question's entry.
 * Bit strings, seconds since midnight and date strings are the answer encodings that the bind code
 * and the listeners share.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.aigestudio.wheelpicker.WheelPicker;
import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.presencepro.icons.IconHelper;
import com.ixrovik.virtuoso.models.PPQuestionsModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class QuestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<PPQuestionsModel> items;
    /**
     * Each inner map holds the current answer text under "answer". It is the caller's own object
     * from setItemsAndAnswers, so every write by a holder is visible to the caller, and it stays
     * null until that method runs.
     */
    private HashMap<Integer, HashMap<String, String>> answers; // Question Id key value pair

    /**
     * Wheel data shared by all time holders: hours "1" to "12", where index i means hour i + 1;
     * minutes and seconds "00" to "59", where the index equals the value; and am/pm, where index 1
     * is pm.
     */
    private List<String> hours, minutes, seconds, amPm;
    private LayoutInflater inflater;
    /**
     * Supplies the typeface and glyph text for a question's icon name in every holder that has an
     * icon view.
     */
    private IconHelper iconFont;

    public QuestionsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        hours = new ArrayList<>();
        minutes = new ArrayList<>();
        seconds = new ArrayList<>();
        amPm = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        iconFont = new IconHelper(context);

        int i;
        // Position 11 holds "12", the position the bind code uses for hour 0 and hour 12.
        for (i = 1; i != 13; i++) {
            hours.add(String.valueOf(i));
        }

        for (i = 0; i != 60; i++) {
            // Values below 10 get a leading zero, e.g. 7 becomes "07", so the wheel shows two
            // digits while the index stays equal to the value.
            minutes.add(i < 10 ? String.format("0%d", i) : String.valueOf(i));
            seconds.add(i < 10 ? String.format("0%d", i) : String.valueOf(i));
        }

        // Order matters: index 0 is am and index 1 is pm, which the time listeners read as the
        // flag for adding twelve hours.
        amPm.add("am");
        amPm.add("pm");
    }

    /**
     * Keeps both references without copying them and does not notify the RecyclerView, so the
     * caller has to call a notify method afterwards. answers must be non-null before the first
     * bind, because onBindViewHolder and the holder listeners use it directly.
     */
    public void setItemsAndAnswers(ArrayList<PPQuestionsModel> items, HashMap<Integer, HashMap<String, String>> answers) {
        this.items = items;
        this.answers = answers;
    }

    /**
     * Inflates the row layout for a view type and wraps it in the holder class whose listeners
     * write that kind of answer.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;

        // Each case matches a number produced by getItemViewType. The groups 20/21, 60/61 and
        // 70/71/72 share one layout and holder class, and the bind code tells their members apart
        // by view type or displayType. A number no case matches leaves holder null.
        switch (viewType) {
            // -1 is the value getItemViewType gives to section rows.
            case -1:
                view = inflater.inflate(R.layout.view_question_item_section, parent, false);
                holder = new SectionHolder(view);
                break;

            case 10:
                view = inflater.inflate(R.layout.view_question_item_toggle, parent, false);
                holder = new ToggleHolder(view);
                break;

            case 11:
                view = inflater.inflate(R.layout.view_question_item_yesno, parent, false);
                holder = new YesNoHolder(view);
                break;
            case 12:
                view = inflater.inflate(R.layout.view_question_item_text, parent, false);
                holder = new TextHolder(view);
                break;
            case 20:
                view = inflater.inflate(R.layout.view_question_item_multi_single_radio, parent, false);
                holder = new SingleRadioHolder(view);
                break;
            case 21:
                view = inflater.inflate(R.layout.view_question_item_multi_single_radio, parent, false);
                holder = new SingleRadioHolder(view);
                break;
            case 40: // Multi Select Bitmask
                view = inflater.inflate(R.layout.view_question_item_multi_select, parent, false);
                holder = new MultiSelectHolder(view);
                break;
            case 60: // Days Of Week Bitmask
                view = inflater.inflate(R.layout.view_question_item_dayofweek, parent, false);
                holder = new DayOfWeekHolder(view);
                break;
            case 61: // One Selection Week Day
                view = inflater.inflate(R.layout.view_question_item_dayofweek, parent, false);
                holder = new DayOfWeekHolder(view);
                break;
            case 70: // Slider
                view = inflater.inflate(R.layout.view_question_item_slider, parent, false);
                holder = new SliderHolder(view);
                break;
            case 71:
                view = inflater.inflate(R.layout.view_question_item_slider, parent, false);
                holder = new SliderHolder(view);
                break;
            case 72:
                view = inflater.inflate(R.layout.view_question_item_slider, parent, false);
                holder = new SliderHolder(view);
                break;
            case 80: // Wheel Picker Hour, Minute, Second
                view = inflater.inflate(R.layout.view_question_item_hms, parent, false);
                holder = new HourMinSecHolder(view);
                break;
            case 81: // Wheel Picker Hour, Minute
                view = inflater.inflate(R.layout.view_question_item_hm, parent, false);
                holder = new HourMinHolder(view);
                break;
            case 90: // Wheel Picker Day, Month, Year, Hour, Minute, Second
                view = inflater.inflate(R.layout.view_question_item_datetime, parent, false);
                holder = new DateTimeHolder(view);
                break;
            case 91: // Wheel Picker Day, Month, Year
                view = inflater.inflate(R.layout.view_question_item_date, parent, false);
                holder = new DateHolder(view);
                break;
            case 100: // EditText Box
                view = inflater.inflate(R.layout.view_question_item_box, parent, false);
                holder = new BoxHolder(view);
                break;
            default:
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder gets its question first, because each holder listener reads the question id
        // from that field when it writes an answer; a recycled holder therefore writes to the
        // question it now shows.
        PPQuestionsModel item = items.get(position);
        BaseHolder itemHolder = (BaseHolder) holder;
        itemHolder.bind(item);

        // Recomputed here to separate variants that share one holder class, such as single-day and
        // multi-day rows.
        int itemViewType = getItemViewType(position);
        String answer = null;

        // Check if question was answered if not set the default answer from the question
        if (answers.containsKey(item.id) && answers.get(item.id).containsKey("answer")) {
            // Question was answered
            answer = answers.get(item.id).get("answer");
        }
        else if (!TextUtils.isEmpty(item.defaultAnswer) && item.answerStatus != 4) {
            // Default answer set but do not allow answer back if answer status 4
            answer = item.defaultAnswer;
        }
        else if(item.answerStatus == 4) {
            answer = item.answer;
        }

        // Section rows only set their title; itemView is cast to TextView, so the section layout's
        // root view must be one.
        if (holder instanceof SectionHolder) {
            SectionHolder viewHolder = (SectionHolder) holder;
            ((TextView) viewHolder.itemView).setText(item.sectionTitle);
        }

        else if (holder instanceof ToggleHolder) {
            ToggleHolder viewHolder = (ToggleHolder) holder;

            // The icon block repeats in every branch: an empty icon name hides iconTV, otherwise
            // the helper supplies both the typeface and the glyph text for that name.
            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);
            // The toggle is on only for "1", "yes", "true" or "on"; null, empty or any other text
            // turns it off. Because the checked listener was attached in the constructor,
            // setChecked runs it when the state changes, which stores "true" or "false" for this
            // question.
            viewHolder.toggleBtn.setChecked(!TextUtils.isEmpty(answer) && (answer.equals("1") || answer.equals("yes") || answer.equals("true") || answer.equals("on")));
        }

        else if (holder instanceof YesNoHolder) {
            YesNoHolder viewHolder = (YesNoHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            // Same set of "yes" values as the toggle; a non-empty answer outside it, such as "no"
            // or "false", selects the no button, and an empty answer clears both buttons.
            if(!TextUtils.isEmpty(answer)) {
                if (answer.equals("1") || answer.equals("yes") || answer.equals("true") || answer.equals("on")) {
                    viewHolder.yesBtn.setSelected(true);
                    viewHolder.noBtn.setSelected(false);
                } else {
                    viewHolder.noBtn.setSelected(true);
                    viewHolder.yesBtn.setSelected(false);
                }
            }
            else {
                viewHolder.noBtn.setSelected(false);
                viewHolder.yesBtn.setSelected(false);
            }
        }

        else if (holder instanceof TextHolder) {
            TextHolder viewHolder = (TextHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            // The button label comes from the question's placeholder and falls back to "Yes" when
            // that is empty.
            if (!TextUtils.isEmpty(item.placeholder)) {
                viewHolder.continueBtn.setText(item.placeholder);
            }
            else {
                viewHolder.continueBtn.setText("Yes");
            }

            // The click listener stores "1", which this check reads back as selected; any other
            // non-empty answer shows the button unselected.
            if(!TextUtils.isEmpty(answer)) {
                if (answer.equals("1") || answer.equals("yes") || answer.equals("true") || answer.equals("on")) {
                    viewHolder.continueBtn.setSelected(true);
                } else {
                    viewHolder.continueBtn.setSelected(false);
                }
            }
            else {
                viewHolder.continueBtn.setSelected(false);
            }
        }

        else if (holder instanceof SingleRadioHolder) {
            SingleRadioHolder viewHolder = (SingleRadioHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);
            // Buttons are rebuilt on every bind, since a recycled holder may have shown another
            // question with a different option list.
            viewHolder.groupRB.removeAllViews();

            for (PPQuestionsModel.PPQuestionResponseOption option : item.options) {
                boolean isActive = false;
                RadioButton rb = new RadioButton(context);
                // The option id doubles as the view id, which the group's listener then stores as
                // the answer.
                rb.setId(option.id);

                // A non-empty answer must be a decimal integer, because Integer.valueOf throws
                // NumberFormatException otherwise; an answer equal to no option id leaves every
                // button unchecked.
                if (!TextUtils.isEmpty(answer) && option.id == Integer.valueOf(answer)) {
                    isActive = true;
                }

                rb.setText(option.text);
                rb.setChecked(isActive);
                viewHolder.groupRB.addView(rb, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, VirtuosoUtils.dpToPx(context, 40f)));
            }
        }

        else if (holder instanceof MultiSelectHolder) {
            MultiSelectHolder viewHolder = (MultiSelectHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);
            viewHolder.multiLL.removeAllViews();

            for (PPQuestionsModel.PPQuestionResponseOption option : item.options) {
                boolean isActive = false;
                CheckBox cb = new CheckBox(context);

                // The answer is a bit string read by parseMask, and option id n tests bit n (the
                // shift binds tighter than &). Example: answer "0110" gives mask 6, so the options
                // with ids 1 and 2 are checked.
                if (!TextUtils.isEmpty(answer) && (parseMask(answer) & 1 << option.id) > 0) {
                    isActive = true;
                }

                cb.setId(option.id);
                cb.setText(option.text);
                cb.setChecked(isActive);
                viewHolder.multiLL.addView(cb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, VirtuosoUtils.dpToPx(context, 40f)));
            }

            // Listeners go on only after every box is added and checked, and each new CheckBox has
            // none before this, so setting the initial checks writes no answer.
            viewHolder.setOptionListeners();
        }

        else if (holder instanceof DayOfWeekHolder) {
            DayOfWeekHolder viewHolder = (DayOfWeekHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);
            // maskOption stays 0 for an empty answer, which leaves every day unselected.
            int maskOption = 0;

            if (!TextUtils.isEmpty(answer)) {
                // Type 61 stores a single bit value, e.g. "8" for the day at index 3, while type
                // 60 stores a seven-character bit string that parseMask reparses, so "0100010"
                // becomes 2 + 32 = 34. The first Integer.valueOf still runs for both, so a
                // non-numeric answer throws.
                maskOption = Integer.valueOf(answer);

                if (itemViewType == 60) {
                    maskOption = parseMask(answer);
                }
            }

            boolean selectionSet = false;
            // Child i of weekLL is tested against bit 1 << i, so index 0 checks 1 and index 6
            // checks 64; weekLL must have at least seven TextView children.
            for (int i = 0; i != 7; i++) {
                TextView tv = (TextView) viewHolder.weekLL.getChildAt(i);
                boolean isSelected = false;

                switch (i) {
                    case 0:
                        if ((maskOption & 1) > 0) {
                            isSelected = true;
                        }

                        break;

                    case 1:
                        if ((maskOption & 2) > 0) {
                            isSelected = true;
                        }

                        break;

                    case 2:
                        if ((maskOption & 4) > 0) {
                            isSelected = true;
                        }

                        break;

                    case 3:
                        if ((maskOption & 8) > 0) {
                            isSelected = true;
                        }

                        break;

                    case 4:
                        if ((maskOption & 16) > 0) {
                            isSelected = true;
                        }

                        break;

                    case 5:
                        if ((maskOption & 32) > 0) {
                            isSelected = true;
                        }

                        break;

                    case 6:
                        if ((maskOption & 64) > 0) {
                            isSelected = true;
                        }

                        break;

                    default:
                }

                // For type 61 only the first selected day in child order stays selected, so a mask
                // with several bits, such as 10, shows only the day at index 1.
                if (itemViewType == 61) {
                    if (!selectionSet && isSelected) {
                        selectionSet = true;
                    } else {
                        isSelected = false;
                    }

                    tv.setSelected(isSelected);
                } else if(itemViewType == 60) {
                    tv.setSelected(isSelected);
                }
            }
        }

        else if (holder instanceof SliderHolder) {
            SliderHolder viewHolder = (SliderHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            if (TextUtils.isEmpty(item.placeholder)) {
                viewHolder.placeHolderTV.setVisibility(View.GONE);
            }
            else {
                viewHolder.placeHolderTV.setVisibility(View.VISIBLE);
                viewHolder.placeHolderTV.setText(item.placeholder);
            }

            // Defaults are 0 to 100 in steps of 5, or 0 to 3600 in steps of 15 for type 72, whose
            // values are seconds shown as durations.
            int defaultMin = 0;
            int defaultMax = 100;
            int defaultInc = 5;

            if(itemViewType == 72) {
                defaultMax = 3600;
                defaultInc = 15;
            }

            // Only positive model values replace the defaults. The min and step fallbacks are
            // written back into the item, because the seek-bar listener adds item.sliderMin to the
            // progress; the max fallback is not written back.
            if(item.sliderMin > 0) {
                defaultMin = item.sliderMin;
            }
            else {
                item.sliderMin = defaultMin;
            }

            if(item.sliderMax > 0) {
                defaultMax = item.sliderMax;
            }

            if(item.sliderInc > 0) {
                defaultInc = item.sliderInc;
            }
            else {
                item.sliderInc = defaultInc;
            }

            viewHolder.sliderSB.setOnSeekBarChangeListener(null);
            // The seek bar counts from 0, so its maximum is the width of the range, e.g. 10 to 95
            // gives 85.
            viewHolder.sliderSB.setMax(defaultMax - defaultMin);

            // The start is the middle of the range rounded down to a multiple of the step. The
            // division is on ints before the float conversion: min 10, max 95, step 5 gives 105 /
            // 2 = 52, then 52 - 2 = 50. With type 72 defaults it is 1800, shown as "30:00".
            float currentPosition = (defaultMax + defaultMin) / 2;
            currentPosition = currentPosition - currentPosition % defaultInc;

            // Check answer and set progress
            if (!TextUtils.isEmpty(answer)) {
                // A stored answer replaces the midpoint; Float.valueOf accepts "42" or "42.5", and
                // the cast to int below drops any fraction.
                currentPosition = Float.valueOf(answer);
            }

            // Progress is relative to the slider minimum
            viewHolder.sliderSB.setProgress((int) currentPosition - defaultMin);

            // mm:ss format
            if(itemViewType == 72) {
                // formatDuration takes milliseconds, so the second values are multiplied by 1000;
                // the default maximum 3600 shows as "60:00".
                viewHolder.minTV.setText(formatDuration(defaultMin * 1000));
                viewHolder.maxTV.setText(formatDuration(defaultMax * 1000));
                viewHolder.defaultTV.setText(formatDuration((long) (currentPosition * 1000)));
            }
            else {
                viewHolder.defaultTV.setText(String.valueOf((int) currentPosition));
                viewHolder.minTV.setText(String.valueOf(defaultMin));
                viewHolder.maxTV.setText(String.valueOf(defaultMax));
            }

            // The listener is detached before setMax and attached after setProgress, so the
            // initial position is not written as an answer.
            viewHolder.setSliderListener();
        }

        else if (holder instanceof HourMinSecHolder) {
            HourMinSecHolder viewHolder = (HourMinSecHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            // With no answer the wheels show "12", minute 0, second 0 and pm, which the listener
            // would read as 43200 seconds, i.e. noon.
            if(TextUtils.isEmpty(answer)) {
                viewHolder.hourWP.setSelectedItemPosition(11);
                viewHolder.minWP.setSelectedItemPosition(0);
                viewHolder.secWP.setSelectedItemPosition(0);
                viewHolder.amWP.setSelectedItemPosition(1);
            }
            else {
                // The answer is seconds since midnight and must be numeric. Example: 52230 gives
                // hour 14, minute 30 and second 30; hour 14 then becomes 2 with pm, so the hour
                // wheel moves to index 1.
                int defaultTime = Integer.valueOf(answer);

                int hour = defaultTime / 3600;
                int min = (defaultTime % 3600) / 60;
                int sec = defaultTime % 60;
                int am = 0;

                // Hours 12 to 23 select pm and drop by 12, and hour 0 shows as 12, e.g. 1800
                // seconds becomes 12:30 am.
                if(hour >= 12) {
                    hour = hour - 12;
                    am = 1;
                }

                if(hour == 0) {
                    hour = 12;
                }

                // Hour 12 lands on index 11, which shows "12".
                viewHolder.hourWP.setSelectedItemPosition((hour > 1) ? hour - 1 : 0);
                viewHolder.minWP.setSelectedItemPosition(min);
                viewHolder.secWP.setSelectedItemPosition(sec);
                viewHolder.amWP.setSelectedItemPosition(am);
            }
        }

        else if(holder instanceof HourMinHolder) {
            HourMinHolder viewHolder = (HourMinHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            // No answer selects 12 pm and minute 0, which the listener would store as 43200.
            if(TextUtils.isEmpty(answer)) {
                viewHolder.hourWP.setSelectedItemPosition(11);
                viewHolder.minWP.setSelectedItemPosition(0);
                viewHolder.amWP.setSelectedItemPosition(1);
            }
            else {
                // Same seconds-since-midnight encoding without a second wheel; leftover seconds
                // are ignored, so 3725 shows 1:02 am at hour index 0.
                int defaultTime = Integer.valueOf(answer);

                int hour = defaultTime / 3600;
                int min = (defaultTime % 3600) / 60;
                int am = 0;

                if(hour >= 12) {
                    hour = hour - 12;
                    am = 1;
                }

                if(hour == 0) {
                    hour = 12;
                }

                viewHolder.hourWP.setSelectedItemPosition((hour > 1) ? hour - 1 : 0);
                viewHolder.minWP.setSelectedItemPosition(min);
                viewHolder.amWP.setSelectedItemPosition(am);
            }
        }
        else if (holder instanceof DateHolder) {
            DateHolder viewHolder = (DateHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            if(TextUtils.isEmpty(answer)) {
                // With no answer the wheels show today's month and day and index 0 of the year
                // list, which is the current year. Date.getMonth is 0-based like the month list
                // index, and getDate is 1-based, hence day - 1.
                Date currentDate = new Date(); // Get date and time
                int month = currentDate.getMonth();
                int day = currentDate.getDate();

                viewHolder.yearWP.setSelectedItemPosition(0);
                viewHolder.monthWP.setSelectedItemPosition(month);
                viewHolder.dayWP.setSelectedItemPosition(day - 1);
            }
            else {
                // The listener writes fields without zero padding, e.g. "2030-4-7", and this
                // pattern still reads them. A parse failure is printed and the wheels keep their
                // previous positions.
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date answerDate = format1.parse(answer);
                    // Date.getYear counts from 1900, so a stored 2030 comes back as 130 and is
                    // shifted here to match the year strings.
                    int year = answerDate.getYear() + 1900;
                    int month = answerDate.getMonth();
                    int day = answerDate.getDate();

                    // The year's own position in the wheel's list, which starts at the current year.
                    viewHolder.yearWP.setSelectedItemPosition(viewHolder.years.indexOf(String.valueOf(year)));
                    viewHolder.monthWP.setSelectedItemPosition(month);
                    viewHolder.dayWP.setSelectedItemPosition(day - 1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        else if (holder instanceof DateTimeHolder) {
            DateTimeHolder viewHolder = (DateTimeHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            if(TextUtils.isEmpty(answer)) {
                // With no answer the wheels show the current date and time, with the current year
                // at index 0.
                Date currentDate = new Date(); // Get date and time
                int month = currentDate.getMonth();
                int day = currentDate.getDate();
                int hour = currentDate.getHours();
                int min = currentDate.getMinutes();
                int sec = currentDate.getSeconds();
                int am = 0;

                if(hour >= 12) {
                    hour = hour - 12;
                    am = 1;
                }

                if(hour == 0) {
                    hour = 12;
                }

                viewHolder.yearWP.setSelectedItemPosition(0);
                viewHolder.monthWP.setSelectedItemPosition(month);
                viewHolder.dayWP.setSelectedItemPosition(day - 1);
                viewHolder.hourWP.setSelectedItemPosition((hour > 1) ? hour - 1 : 0);
                viewHolder.minWP.setSelectedItemPosition(min);
                viewHolder.secWP.setSelectedItemPosition(sec);
                viewHolder.amWP.setSelectedItemPosition(am);
            }
            else {
                // The listener writes text such as "2030-4-7T15:5:0Z"; this pattern reads it
                // because parse(String) stops after the seconds and ignores the trailing "Z".
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                try {
                    Date answerDate = format1.parse(answer);
                    int year = answerDate.getYear() + 1900;
                    int month = answerDate.getMonth();
                    int day = answerDate.getDate();
                    int hour = answerDate.getHours();
                    int min = answerDate.getMinutes();
                    int sec = answerDate.getSeconds();
                    int am = 0;

                    // Hours 12 to 23 move to the pm slot, and hour 0 or 12 shows as 12.
                    if(hour >= 12) {
                        hour = hour - 12;
                        am = 1;
                    }

                    if(hour == 0) {
                        hour = 12;
                    }

                    viewHolder.yearWP.setSelectedItemPosition(viewHolder.years.indexOf(String.valueOf(year)));
                    viewHolder.monthWP.setSelectedItemPosition(month);
                    viewHolder.dayWP.setSelectedItemPosition(day - 1);
                    viewHolder.hourWP.setSelectedItemPosition((hour > 1) ? hour - 1 : 0);
                    viewHolder.minWP.setSelectedItemPosition(min);
                    viewHolder.secWP.setSelectedItemPosition(sec);
                    viewHolder.amWP.setSelectedItemPosition(am);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        else if (holder instanceof BoxHolder) {
            BoxHolder viewHolder = (BoxHolder) holder;

            if (TextUtils.isEmpty(item.icon)) {
                viewHolder.iconTV.setVisibility(View.GONE);
            } else {
                viewHolder.iconTV.setVisibility(View.VISIBLE);
                viewHolder.iconTV.setTypeface(iconFont.getIconTypeface(item.icon, -1));
                viewHolder.iconTV.setText(iconFont.getIconUnicode(item.icon, -1));
            }

            viewHolder.contentTV.setText(item.question);

            if (TextUtils.isEmpty(item.placeholder)) {
                viewHolder.placeHolderTV.setVisibility(View.GONE);
            } else {
                viewHolder.placeHolderTV.setVisibility(View.VISIBLE);
                viewHolder.placeHolderTV.setText(item.placeholder);
            }

            viewHolder.answerET.removeTextChangedListener(viewHolder.answerWatcher);
            if(!TextUtils.isEmpty(answer)) {
                viewHolder.answerET.setText(answer);
            }
            else {
                // Clearing the text matters for recycled holders, which would otherwise still show
                // the previous question's answer.
                viewHolder.answerET.setText("");
                viewHolder.answerET.setHint("Answer here");
            }

            // The watcher is detached before setText and attached after it, so showing a stored
            // answer does not rewrite it.
            viewHolder.addAnswerWatcher();
        }
    }

    /**
     * The number returned here both selects the case in onCreateViewHolder and is read again in
     * onBindViewHolder to split variants.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        PPQuestionsModel item = items.get(position);

        // Section rows get -1, which joining two non-negative numbers cannot produce.
        if (item.isSection) {
            viewType = -1;
        } else {
            // The two numbers are joined as decimal text: responseType 7 with displayType 2 gives
            // "72", responseType 1 with displayType 0 gives 10, and responseType 10 with
            // displayType 0 gives 100.
            String value = String.format("%d%d", item.responseType, item.displayType);
            viewType = Integer.valueOf(value);
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Holders
    class BaseHolder extends RecyclerView.ViewHolder {

        /**
         * The question last bound; listeners created once in a constructor read it at event time,
         * so they act on the current question after recycling. It is set in bind, which
         * onBindViewHolder calls before anything else.
         */
        protected PPQuestionsModel item;

        public BaseHolder(View itemView) {
            super(itemView);
        }

        public void bind(PPQuestionsModel item) {
            this.item = item;
        }
    }

    /**
     * Has no fields or listeners; onBindViewHolder writes the section title straight into
     * itemView.
     */
    class SectionHolder extends BaseHolder {

        public SectionHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Stores "true" or "false" on every checked change, whether it comes from a tap or from
     * setChecked during bind.
     */
    class ToggleHolder extends BaseHolder {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.btn_toggle)
        ToggleButton toggleBtn;

        public ToggleHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Get-or-create then put, repeated in each listener: a new inner map is only
                    // reachable after the put, and putting an existing map back leaves answers
                    // unchanged apart from that entry.
                    HashMap<String, String> datas = answers.get(item.id);

                    if(datas == null) {
                        datas = new HashMap<>();
                    }

                    datas.put("answer", (isChecked) ? "true" : "false");
                    answers.put(item.id, datas);
                }
            });
        }
    }

    /**
     * The two buttons act as a pair in which at most one is selected, and the stored answer is
     * "yes" or "no".
     */
    class YesNoHolder extends BaseHolder {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.btn_yes)
        Button yesBtn;

        @BindView(R.id.btn_no)
        Button noBtn;

        public YesNoHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an already selected button does nothing; otherwise "yes" is stored
                    // and the selection flips to this button, which bind reads back as selected.
                    if (!yesBtn.isSelected()) {
                        HashMap<String, String> datas = answers.get(item.id);

                        if(datas == null) {
                            datas = new HashMap<>();
                        }

                        datas.put("answer", "yes");
                        answers.put(item.id, datas);
                        yesBtn.setSelected(true);
                        noBtn.setSelected(false);
                    }
                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!noBtn.isSelected()) {
                        HashMap<String, String> datas = answers.get(item.id);

                        if(datas == null) {
                            datas = new HashMap<>();
                        }

                        datas.put("answer", "no");
                        answers.put(item.id, datas);
                        noBtn.setSelected(true);
                        yesBtn.setSelected(false);
                    }
                }
            });
        }
    }

    /**
     * A single confirm button: the answer becomes "1" on the first tap.
     */
    class TextHolder extends BaseHolder {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.btn_continue)
        Button continueBtn;

        public TextHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button only ever turns on: later taps are ignored and nothing in this
                    // holder stores an unselected state.
                    if (!continueBtn.isSelected()) {
                        continueBtn.setSelected(true);

                        HashMap<String, String> datas = answers.get(item.id);

                        if(datas == null) {
                            datas = new HashMap<>();
                        }

                        datas.put("answer", "1");
                        answers.put(item.id, datas);
                    }
                }
            });
        }
    }

    /**
     * Single choice among options drawn as RadioButtons, whose view ids are the option ids.
     */
    class SingleRadioHolder extends BaseHolder {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.group_rb)
        RadioGroup groupRB;

        public SingleRadioHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // checkedId is the option id that bind gave the chosen RadioButton, so the stored
            // answer is that id as decimal text, which bind parses back with Integer.valueOf.
            groupRB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    HashMap<String, String> datas = answers.get(item.id);

                    if(datas == null) {
                        datas = new HashMap<>();
                    }

                    datas.put("answer", String.valueOf(checkedId)); // Single respond option id
                    answers.put(item.id, datas);
                }
            });
        }
    }

    /**
     * Multiple choice stored as a bit string with one character per option, bit n for option id n.
     */
    class MultiSelectHolder extends BaseHolder {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.ll_multi)
        LinearLayout multiLL;

        public MultiSelectHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Covers only the checkboxes present when it is called, so it must run after they are
         * added; bind calls it each time it rebuilds them.
         */
        public void setOptionListeners() {
            for (int childIndex = 0; childIndex != multiLL.getChildCount(); childIndex++) {
                final CheckBox cb = (CheckBox)multiLL.getChildAt(childIndex);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Starts from the stored answer, then the question's default, then a
                        // string of zeros with one character per option.
                        String currentAnswer = "";

                        HashMap<String, String> datas = answers.get(item.id);

                        if(datas != null && datas.containsKey("answer")) {
                            currentAnswer = datas.get("answer");
                        }
                        else if (!TextUtils.isEmpty(item.defaultAnswer)) {
                            currentAnswer = item.defaultAnswer;
                        } else {
                            for (int i = 0; i != item.options.size(); i++) {
                                currentAnswer = currentAnswer + "0";
                            }
                        }

                        // The checkbox id is the option id, which picks the bit to flip. Example:
                        // current "010" is mask 2; tapping option 2 adds 4 to give 6, stored as
                        // "011".
                        int responseOptionId = cb.getId();
                        int currentAnswerBitmask = parseMask(currentAnswer);

                        // Check if the answer mask has bit at placment already
                        // if bit exists then minus it from current answer
                        // if bit does not exist then add it to the current answer
                        if((1 << responseOptionId & currentAnswerBitmask) > 0) {
                            currentAnswerBitmask = currentAnswerBitmask - (1 << responseOptionId);
                        }
                        else {
                            currentAnswerBitmask = currentAnswerBitmask + (1 << responseOptionId);
                        }

                        if (datas == null) {
                            datas = new HashMap<>();
                        }

                        // Only options.size() characters are written, so an option id at or above
                        // that count drops out of the stored string.
                        datas.put("answer", buildAnswerString(currentAnswerBitmask, item.options, item.responseType));
                        answers.put(item.id, datas);
                    }
                });
            }
        }
    }

    /**
     * One click handler serves all seven day labels and writes either a single bit value or a
     * seven-character bit string, depending on displayType.
     */
    class DayOfWeekHolder extends BaseHolder implements View.OnClickListener {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.weekLL)
        LinearLayout weekLL;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.tv_sun)
        TextView sunTV;

        @BindView(R.id.tv_mon)
        TextView monTV;

        @BindView(R.id.tv_tue)
        TextView tueTV;

        @BindView(R.id.tv_wed)
        TextView wedTV;

        @BindView(R.id.tv_thu)
        TextView thuTV;

        @BindView(R.id.tv_fri)
        TextView friTV;

        @BindView(R.id.tv_sat)
        TextView satTV;

        public DayOfWeekHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            sunTV.setOnClickListener(this);
            monTV.setOnClickListener(this);
            tueTV.setOnClickListener(this);
            wedTV.setOnClickListener(this);
            thuTV.setOnClickListener(this);
            friTV.setOnClickListener(this);
            satTV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int selectedPosition = 0;
            int selectedBit = 0;
            boolean isSingle = false;
            String answerString = "";

            // displayType 1 marks the single-day variant, view type 61; bind makes the same split
            // by view type.
            if(item.displayType == 1) {
                isSingle = true;
            }

            // Label ids map to a child index and bit, Sunday at index 0 with bit 1 through
            // Saturday at index 6 with bit 64. These positions must match the order of the labels
            // inside weekLL, because bind and both branches below address labels by child index.
            switch (v.getId()) {
                case R.id.tv_sun:
                    selectedPosition = 0;
                    selectedBit = 1; // 2 ^ 0
                    break;

                case R.id.tv_mon:
                    selectedPosition = 1;
                    selectedBit = 2; // 2 ^ 1
                    break;

                case R.id.tv_tue:
                    selectedPosition = 2;
                    selectedBit = 4; // 2 ^ 2
                    break;

                case R.id.tv_wed:
                    selectedPosition = 3;
                    selectedBit = 8; // 2 ^ 3
                    break;

                case R.id.tv_thu:
                    selectedPosition = 4;
                    selectedBit = 16; // 2 ^ 4
                    break;

                case R.id.tv_fri:
                    selectedPosition = 5;
                    selectedBit = 32; // 2 ^ 5
                    break;

                case R.id.tv_sat:
                    selectedPosition = 6;
                    selectedBit = 64; // 2 ^ 6
                    break;

                default:
            }

            HashMap<String, String> datas = answers.get(item.id);

            // The single answer is the bit value itself, e.g. "16" for tv_thu, and only the
            // clicked label stays selected.
            if(isSingle) {
                answerString = String.valueOf(selectedBit);

                for (int i = 0; i != weekLL.getChildCount(); i++) {
                    TextView tv = (TextView)weekLL.getChildAt(i);
                    tv.setSelected(i == selectedPosition);
                }
            }
            else {
                TextView tv = (TextView) weekLL.getChildAt(selectedPosition);
                // The clicked label flips its own selection, and the answer below flips the same
                // bit, so the two stay in step.
                tv.setSelected((tv.isSelected()) ? false : true);

                String currentAnswer = "";
                if(datas != null && datas.containsKey("answer")) {
                    currentAnswer = datas.get("answer");
                }
                else if (!TextUtils.isEmpty(item.defaultAnswer)) {
                    currentAnswer = item.defaultAnswer;
                } else {
                    // Fallback of seven zeros when nothing is stored. Example: answer "1000001"
                    // (indexes 0 and 6, mask 65); clicking tv_mon adds 2 to give 67, stored as
                    // "1100001".
                    for (int i = 0; i != 7; i++) {
                        currentAnswer = currentAnswer + "0";
                    }
                }

                int currentAnswerBitmask = parseMask(currentAnswer);

                // Check if the answer mask has bit at placement already
                // if bit exists then minus it from current answer
                // if bit does not exist then add it to the current answer
                if((currentAnswerBitmask & selectedBit) > 0) {
                    currentAnswerBitmask = currentAnswerBitmask - selectedBit;
                }
                else {
                    currentAnswerBitmask = currentAnswerBitmask + selectedBit;
                }

                // View types 60 and 61 only arise from responseType 6, so buildAnswerString writes
                // exactly seven characters here.
                answerString = buildAnswerString(currentAnswerBitmask, item.options, item.responseType);
            }

            if (datas == null) {
                datas = new HashMap<>();
            }

            datas.put("answer", answerString);
            answers.put(item.id, datas);
        }
    }

    /**
     * Slider row; the seek bar's progress is an offset from item.sliderMin, which bind has already
     * set to a usable minimum.
     */
    class SliderHolder extends BaseHolder {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.tv_min)
        TextView minTV;

        @BindView(R.id.tv_max)
        TextView maxTV;

        @BindView(R.id.tv_default)
        TextView defaultTV;

        @BindView(R.id.tv_holder)
        TextView placeHolderTV;

        @BindView(R.id.sb_slider)
        SeekBar sliderSB;

        public SliderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Attached by bind after the initial progress is set. Every later progress change, whether
         * from the user or from code, updates the label and stores progress + item.sliderMin, so
         * min 10 with progress 35 stores "45".
         */
        public void setSliderListener() {
            sliderSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // displayType 2 is the duration variant (view type 72) and shows mm:ss, e.g.
                    // progress 90 with min 0 shows "01:30".
                    if(item.displayType == 2) { // Time Format
                        defaultTV.setText(formatDuration((progress + item.sliderMin) * 1000));
                    }
                    else {
                        defaultTV.setText(String.valueOf(progress + item.sliderMin));
                    }

                    HashMap<String, String> datas = answers.get(item.id);

                    if(datas == null) {
                        datas = new HashMap<>();
                    }

                    datas.put("answer", String.valueOf(progress + item.sliderMin));
                    answers.put(item.id, datas);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
    }

    /**
     * The hour, minute, second and am/pm wheels share one listener, which rebuilds the whole
     * answer from all four positions on any change, whichever wheel moved.
     */
    class HourMinSecHolder extends BaseHolder implements WheelPicker.OnItemSelectedListener {

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.wp_hour)
        WheelPicker hourWP;

        @BindView(R.id.wp_min)
        WheelPicker minWP;

        @BindView(R.id.wp_sec)
        WheelPicker secWP;

        @BindView(R.id.wp_am)
        WheelPicker amWP;

        @BindView(R.id.tv_icon)
        TextView iconTV;

        public HourMinSecHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            hourWP.setData(hours);
            minWP.setData(minutes);
            secWP.setData(seconds);
            amWP.setData(amPm);
            hourWP.setOnItemSelectedListener(this);
            minWP.setOnItemSelectedListener(this);
            secWP.setOnItemSelectedListener(this);
            amWP.setOnItemSelectedListener(this);
        }

        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            HashMap<String, String> datas = answers.get(item.id);

            if(datas == null) {
                datas = new HashMap<>();
            }

            int hourIndex = hourWP.getCurrentItemPosition();
            int minIndex = minWP.getCurrentItemPosition();
            int secIndex = secWP.getCurrentItemPosition();
            int amIndex = amWP.getCurrentItemPosition();

            // Hour index n is hour n + 1, with 12 counted as 0, and pm adds 43200 seconds.
            // Example: index 1, minute 30, pm gives 7200 + 1800 + 43200 = 52200.
            int hour = (hourIndex + 1) % 12 * 3600;
            int min = minIndex * 60;
            int sec = secIndex;

            if(amIndex == 1) {
                hour = hour + 43200; // Add 12 hours
            }

            datas.put("answer", String.valueOf((hour + min + sec)));
            answers.put(item.id, datas);
        }
    }

    /**
     * Same encoding as HourMinSecHolder without seconds. Example: index 11 ("12"), minute 5 and am
     * give 0 + 300 = 300.
     */
    class HourMinHolder extends BaseHolder implements WheelPicker.OnItemSelectedListener {

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.wp_hour)
        WheelPicker hourWP;

        @BindView(R.id.wp_min)
        WheelPicker minWP;

        @BindView(R.id.wp_am)
        WheelPicker amWP;

        @BindView(R.id.tv_icon)
        TextView iconTV;

        public HourMinHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            hourWP.setData(hours);
            minWP.setData(minutes);
            amWP.setData(amPm);
            hourWP.setOnItemSelectedListener(this);
            minWP.setOnItemSelectedListener(this);
            amWP.setOnItemSelectedListener(this);
        }

        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            HashMap<String, String> datas = answers.get(item.id);

            if(datas == null) {
                datas = new HashMap<>();
            }

            int hourIndex = hourWP.getCurrentItemPosition();
            int minIndex = minWP.getCurrentItemPosition();
            int amIndex = amWP.getCurrentItemPosition();

            int hour = (hourIndex + 1) % 12 * 3600;
            int min = minIndex * 60;

            if(amIndex == 1) {
                hour = hour + 43200; // Add 12 hours
            }

            datas.put("answer", String.valueOf((hour + min)));
            answers.put(item.id, datas);
        }
    }

    /**
     * Keeps its own year and month lists so that the listener can turn wheel positions into values
     * and bind can turn values back into positions.
     */
    class DateHolder extends BaseHolder implements WheelPicker.OnItemSelectedListener {

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.wp_month)
        WheelPicker monthWP;

        @BindView(R.id.wp_day)
        WheelPicker dayWP;

        @BindView(R.id.wp_year)
        WheelPicker yearWP;

        @BindView(R.id.tv_icon)
        TextView iconTV;

        private List<String> years, months;

        public DateHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            monthWP.setOnItemSelectedListener(this);
            dayWP.setOnItemSelectedListener(this);
            yearWP.setOnItemSelectedListener(this);

            // The current year and month come from today's date, with the month as 1 to 12; they
            // fix the start of the year list and the first day count, e.g. a 30-day month fills
            // the day wheel with "1" to "30".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String date = sdf.format(new Date());
            String[] split = date.split("-");
            int currentYear = Integer.parseInt(split[0]);
            int currentMonth = Integer.parseInt(split[1]);

            years = buildYears(currentYear);
            months = buildMonths();

            yearWP.setData(years);
            monthWP.setData(months);
            dayWP.setData(buildDayNumbers(daysInMonth(currentYear, currentMonth)));

        }

        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            // The answer is rebuilt from all three wheels, whichever one moved.
            int yearIndex = yearWP.getCurrentItemPosition();
            int monthIndex = monthWP.getCurrentItemPosition();
            int dayIndex = dayWP.getCurrentItemPosition();

            String year = years.get(yearIndex);
            String month = months.get(monthIndex);
            List<String> days = buildDayNumbers(daysInMonth(Integer.valueOf(year), Integer.valueOf(month)));
            String day;

            // Only a month change replaces the day wheel's list; a year change keeps the list
            // already loaded.
            if(picker.getId() == R.id.wp_month) {
                dayWP.setData(days);
            }

            // A day position beyond the chosen month is clamped to its last day, so day 31 with
            // month 4 stores day 30.
            if (dayIndex > days.size() - 1) {
                day = days.get(days.size() - 1);
            } else {
                day = days.get(dayIndex);
            }

            HashMap<String, String> datas = answers.get(item.id);

            if(datas == null) {
                datas = new HashMap<>();
            }

            // Fields are written without zero padding, e.g. "2030-4-7", which bind's "yyyy-MM-dd"
            // pattern still parses.
            datas.put("answer", String.format("%s-%s-%s", year, month, day));
            answers.put(item.id, datas);
        }
    }

    /**
     * Combines DateHolder's date handling with the 12-hour time wheels and writes one date-time
     * string from all seven wheels.
     */
    class DateTimeHolder extends BaseHolder implements WheelPicker.OnItemSelectedListener {

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.wp_month)
        WheelPicker monthWP;

        @BindView(R.id.wp_day)
        WheelPicker dayWP;

        @BindView(R.id.wp_year)
        WheelPicker yearWP;

        @BindView(R.id.wp_hour)
        WheelPicker hourWP;

        @BindView(R.id.wp_min)
        WheelPicker minWP;

        @BindView(R.id.wp_sec)
        WheelPicker secWP;

        @BindView(R.id.wp_am)
        WheelPicker amWP;

        @BindView(R.id.tv_icon)
        TextView iconTV;

        private List<String> years, months;

        public DateTimeHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            monthWP.setOnItemSelectedListener(this);
            dayWP.setOnItemSelectedListener(this);
            yearWP.setOnItemSelectedListener(this);
            hourWP.setOnItemSelectedListener(this);
            minWP.setOnItemSelectedListener(this);
            secWP.setOnItemSelectedListener(this);
            amWP.setOnItemSelectedListener(this);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String date = sdf.format(new Date());
            String[] split = date.split("-");
            int currentYear = Integer.parseInt(split[0]);
            int currentMonth = Integer.parseInt(split[1]);

            years = buildYears(currentYear);
            months = buildMonths();

            yearWP.setData(years);
            monthWP.setData(months);
            dayWP.setData(buildDayNumbers(daysInMonth(currentYear, currentMonth)));
            hourWP.setData(hours);
            minWP.setData(minutes);
            secWP.setData(seconds);
            amWP.setData(amPm);
        }

        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            int yearIndex = yearWP.getCurrentItemPosition();
            int monthIndex = monthWP.getCurrentItemPosition();
            int dayIndex = dayWP.getCurrentItemPosition();

            String year = years.get(yearIndex);
            String month = months.get(monthIndex);
            List<String> days = buildDayNumbers(daysInMonth(Integer.valueOf(year), Integer.valueOf(month)));
            String day;

            if(picker.getId() == R.id.wp_month) {
                dayWP.setData(days);
            }

            if (dayIndex > days.size() - 1) {
                day = days.get(days.size() - 1);
            } else {
                day = days.get(dayIndex);
            }

            int hourIndex = hourWP.getCurrentItemPosition();
            int minIndex = minWP.getCurrentItemPosition();
            int secIndex = secWP.getCurrentItemPosition();
            int amIndex = amWP.getCurrentItemPosition();
            // Hour index n is hour n + 1, with 12 counted as 0 and 12 added for pm, so 3 pm
            // stores 15.
            int hour = (hourIndex + 1) % 12;

            if (amIndex == 1) {
                hour = hour + 12;
            }

            HashMap<String, String> datas = answers.get(item.id);

            if(datas == null) {
                datas = new HashMap<>();
            }

            // Locale.US keeps the %d fields in ASCII digits; nothing is zero-padded, e.g.
            // "2030-4-7T15:5:0Z", and the trailing Z is literal text.
            datas.put("answer", String.format(Locale.US, "%s-%s-%sT%d:%d:%dZ", year, month, day, hour, minIndex, secIndex));
            answers.put(item.id, datas);
        }
    }

    /**
     * Free-text answer box whose watcher copies every edit into answers.
     */
    class BoxHolder extends BaseHolder {

        @BindView(R.id.tv_icon)
        TextView iconTV;

        @BindView(R.id.tv_content)
        TextView contentTV;

        @BindView(R.id.tv_holder)
        TextView placeHolderTV;

        @BindView(R.id.et_answer)
        EditText answerET;

        /**
         * The current watcher, kept so it can be removed before the box is refilled or replaced by
         * a new watcher.
         */
        private TextWatcher answerWatcher;

        public BoxHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void addAnswerWatcher() {
            // Removing the old watcher first keeps exactly one watcher on the box, so each edit is
            // stored once.
            answerET.removeTextChangedListener(answerWatcher);
            answerWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    HashMap<String, String> datas = answers.get(item.id);

                    if(datas == null) {
                        datas = new HashMap<>();
                    }

                    String content = answerET.getText().toString();

                    // Empty text removes the stored answer, so a cleared box keeps no answer.
                    if(!TextUtils.isEmpty(content)) {
                        datas.put("answer", content);
                    }
                    else {
                        datas.remove("answer");
                    }

                    answers.put(item.id, datas);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            };
            answerET.addTextChangedListener(answerWatcher);
        }
    }

    // Bit logic
    private int parseMask(String answer) {
        // Reads a bit string left to right, with character i setting bit i, so "0101" gives 2 + 8
        // = 10. Any character other than "1" counts as 0, and an empty string gives 0.
        int newAnswerInteger = 0;

        for(int i = 0; i < answer.length(); i++ ) {
            if( answer.substring(i, i + 1).equals("1") ) {
                newAnswerInteger = newAnswerInteger + (1 << i);
            }
        }

        return newAnswerInteger;
    }

    /**
     * The inverse of parseMask: one character per option, "1" where bit i is set, so 10 with four
     * options gives "0101". Response type 6 always yields seven characters, one per weekday; a
     * null option list with another type gives an empty string.
     */
    private String buildAnswerString(int answer, ArrayList<PPQuestionsModel.PPQuestionResponseOption> responseOptions, int responseType) {
        int options = 0;
        if(responseOptions != null) {
            options = responseOptions.size();
        }
        if(responseType == 6) {
            options = 7;
        }
        // available options
        StringBuilder newAnswerString = new StringBuilder();

        for (int i = 0; i < options; i++) {
            newAnswerString.append(((1 << i)& answer) > 0 ? "1" : "0");
        }

        return newAnswerString.toString();
    }

    /**
     * Returns "1" to lastDay as strings, so a day's index is day - 1, which is how bind positions
     * the day wheel.
     */
    private ArrayList<String> buildDayNumbers(int lastDay) {
        ArrayList<String> list = new ArrayList<>();

        for (int i = 1; i <= lastDay; i++) {
            list.add(String.valueOf(i));
        }

        return list;
    }

    /**
     * Every fourth year is a leap year, except century years not divisible by 400: 2024 and 2000
     * are leap years, 2100 is not.
     */
    private boolean isLeapYear(int year) {
        return (year % 100 == 0 && year % 400 == 0) || (year % 100 != 0 && year % 4 == 0);
    }

    /**
     * month is 1-based (1 is January). February gives 28 or 29 by year, the seven listed months
     * give 31, and every other number gives 30, out-of-range ones included.
     */
    private int daysInMonth(int year, int month) {
        if (month == 2) {
            return isLeapYear(year) ? 29 : 28;
        }

        if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
            return 31;
        }

        return 30;
    }

    /**
     * From the given year up to and including 2106, so index 0 is the current year and indexOf
     * finds any later year in range.
     */
    private ArrayList<String> buildYears(int currentYear) {
        ArrayList<String> list = new ArrayList<>();

        for (int i = currentYear; i <= 2106; i++) {
            list.add(String.valueOf(i));
        }

        return list;
    }

    /**
     * "1" to "12", so a month's index equals Date.getMonth() and its value is the 1-based month.
     */
    private ArrayList<String> buildMonths() {
        ArrayList<String> list = new ArrayList<>();

        for (int i = 1; i <= 12; i++) {
            list.add(String.valueOf(i));
        }

        return list;
    }

    /**
     * Minutes are padded to two digits but not capped at 59, and leftover milliseconds are rounded
     * to the nearest second: 90000 gives "01:30" and 3600000 gives "60:00".
     */
    public String formatDuration(long duration) {
        // Convert time calculation in milliseconds to human readable format (minutes and seconds)
        String time = "";
        long minute = (duration / 60000);
        long seconds = (duration % 60000);
        long second = Math.round(seconds / 1000f);

        if (minute < 10) {
            time += "0";
        }

        time += minute + ":";

        if (second < 10) {
            time += "0";
        }

        time += second;
        return time;
    }
}
