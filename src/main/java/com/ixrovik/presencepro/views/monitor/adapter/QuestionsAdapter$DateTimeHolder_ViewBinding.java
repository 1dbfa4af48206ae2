/*
 * Copies the question text, seven wheel pickers (month, day, year, hour, minute, second and am/pm)
 * and the icon from a DateTimeHolder's layout into its fields, and nulls them in unbind. The
 * holder's constructor reaches this class through ButterKnife.bind and then attaches its listener
 * and list data to every picker. All nine fields therefore have to be assigned here first.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.aigestudio.wheelpicker.WheelPicker;
import com.jupiter.myplace.R;

public class QuestionsAdapter$DateTimeHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder until unbind, where null marks the bindings as already cleared.
   */
  private QuestionsAdapter.DateTimeHolder target;

  public QuestionsAdapter$DateTimeHolder_ViewBinding(QuestionsAdapter.DateTimeHolder target,
      View source) {
    this.target = target;

    // Every lookup is required: a missing id or a view of another class throws, so the date-time
    // layout needs all nine ids.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.monthWP = Utils.findRequiredViewAsType(source, R.id.wp_month, "field 'monthWP'", WheelPicker.class);
    target.dayWP = Utils.findRequiredViewAsType(source, R.id.wp_day, "field 'dayWP'", WheelPicker.class);
    target.yearWP = Utils.findRequiredViewAsType(source, R.id.wp_year, "field 'yearWP'", WheelPicker.class);
    target.hourWP = Utils.findRequiredViewAsType(source, R.id.wp_hour, "field 'hourWP'", WheelPicker.class);
    target.minWP = Utils.findRequiredViewAsType(source, R.id.wp_min, "field 'minWP'", WheelPicker.class);
    target.secWP = Utils.findRequiredViewAsType(source, R.id.wp_sec, "field 'secWP'", WheelPicker.class);
    target.amWP = Utils.findRequiredViewAsType(source, R.id.wp_am, "field 'amWP'", WheelPicker.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.DateTimeHolder target = this.target;
    // A second unbind throws instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.monthWP = null;
    target.dayWP = null;
    target.yearWP = null;
    target.hourWP = null;
    target.minWP = null;
    target.secWP = null;
    target.amWP = null;
    target.iconTV = null;
  }
}
