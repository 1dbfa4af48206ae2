package com.ixrovik.presencepro.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;

/**
 * One row of the monitoring screens: an icon glyph, a label with a top and a bottom line of text,
 * and an information text at the end. An alert row shows its bottom line in red.
 */
public class PPMonitorRowView extends LinearLayout {
    private TextView iconText;
    private TextView labelText;
    private TextView topText;
    private TextView bottomText;
    private TextView informationText;

    public PPMonitorRowView(Context context) {
        super(context);
        initRow();
    }

    public PPMonitorRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRow();
    }

    /** Builds the row's views once; later calls keep them. */
    public void initRow() {
        if (labelText != null) {
            return;
        }
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        iconText = new TextView(context);
        iconText.setTypeface(PPApp.iconTypeface);
        iconText.setVisibility(GONE);
        iconText.setPadding(0, 0, padding, 0);
        addView(iconText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        labelText = new TextView(context);
        labelText.setTextColor(Color.BLACK);
        topText = new TextView(context);
        topText.setVisibility(GONE);
        bottomText = new TextView(context);
        bottomText.setVisibility(GONE);
        texts.addView(labelText);
        texts.addView(topText);
        texts.addView(bottomText);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        informationText = new TextView(context);
        informationText.setVisibility(GONE);
        addView(informationText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIconText(String glyph) {
        iconText.setText(glyph);
        iconText.setVisibility(VISIBLE);
    }

    /** The row's label and its top line; an empty top line is hidden. */
    public void setLabels(String label, String top) {
        labelText.setText(label);
        setTopText(top);
    }

    public void setTopText(String text) {
        setLine(topText, text);
    }

    public void setBottomText(String text) {
        setLine(bottomText, text);
    }

    /** A contact row: the name as label, the phone number as top line. */
    public void setNameAndPhone(String name, String phone) {
        labelText.setText(name);
        setTopText(phone);
    }

    public void showInformation() {
        informationText.setVisibility(VISIBLE);
    }

    public void setInformation(String text) {
        informationText.setText(text);
        informationText.setVisibility(VISIBLE);
    }

    public void setAlert(boolean alert) {
        bottomText.setTextColor(alert ? Color.RED : Color.GRAY);
    }

    private void setLine(TextView line, String text) {
        line.setText(text);
        line.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
