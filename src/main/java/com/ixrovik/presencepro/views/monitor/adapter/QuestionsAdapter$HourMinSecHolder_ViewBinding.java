/*
 * Binds the question text, the hour, minute, second and am/pm wheel pickers and the icon of an
 * HourMinSecHolder, and nulls them in unbind. ButterKnife.bind runs this constructor at the start
 * of the holder's constructor, which then loads the shared time lists into the pickers and
 * registers itself on each of them.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.aigestudio.wheelpicker.WheelPicker;
import com.jupiter.myplace.R;

public class QuestionsAdapter$HourMinSecHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.HourMinSecHolder target;

  public QuestionsAdapter$HourMinSecHolder_ViewBinding(QuestionsAdapter.HourMinSecHolder target,
      View source) {
    this.target = target;

    // Lookups throw when an id is missing or its view is not of the requested class, so every one
    // of the six ids must exist in the hour-minute-second layout.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.hourWP = Utils.findRequiredViewAsType(source, R.id.wp_hour, "field 'hourWP'", WheelPicker.class);
    target.minWP = Utils.findRequiredViewAsType(source, R.id.wp_min, "field 'minWP'", WheelPicker.class);
    target.secWP = Utils.findRequiredViewAsType(source, R.id.wp_sec, "field 'secWP'", WheelPicker.class);
    target.amWP = Utils.findRequiredViewAsType(source, R.id.wp_am, "field 'amWP'", WheelPicker.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.HourMinSecHolder target = this.target;
    // A repeated unbind throws rather than clearing an already cleared holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.hourWP = null;
    target.minWP = null;
    target.secWP = null;
    target.amWP = null;
    target.iconTV = null;
  }
}
