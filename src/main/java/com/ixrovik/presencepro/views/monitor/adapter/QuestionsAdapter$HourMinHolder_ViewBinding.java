/*
 * Binds the question text, the hour, minute and am/pm wheel pickers and the icon of an
 * HourMinHolder, and clears them in unbind. The binding must finish inside ButterKnife.bind,
 * because right after it the holder's constructor gives these pickers their lists and its
 * selection listener.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.aigestudio.wheelpicker.WheelPicker;
import com.jupiter.myplace.R;

public class QuestionsAdapter$HourMinHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.HourMinHolder target;

  public QuestionsAdapter$HourMinHolder_ViewBinding(QuestionsAdapter.HourMinHolder target,
      View source) {
    this.target = target;

    // A missing id or a view of another class makes the lookup throw, so the hour-and-minute
    // layout needs all five ids.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.hourWP = Utils.findRequiredViewAsType(source, R.id.wp_hour, "field 'hourWP'", WheelPicker.class);
    target.minWP = Utils.findRequiredViewAsType(source, R.id.wp_min, "field 'minWP'", WheelPicker.class);
    target.amWP = Utils.findRequiredViewAsType(source, R.id.wp_am, "field 'amWP'", WheelPicker.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.HourMinHolder target = this.target;
    // Once cleared, bindings cannot be cleared again; the next call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.hourWP = null;
    target.minWP = null;
    target.amWP = null;
    target.iconTV = null;
  }
}
