/*
 * Assigns the question text, the month, day and year wheel pickers and the icon from a
 * DateHolder's layout to that holder's fields, and nulls them in unbind. The holder's
 * ButterKnife.bind call creates this object before the holder gives the pickers listeners and
 * data, so every picker field is set when that code reads it.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.aigestudio.wheelpicker.WheelPicker;
import com.jupiter.myplace.R;

public class QuestionsAdapter$DateHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.DateHolder target;

  public QuestionsAdapter$DateHolder_ViewBinding(QuestionsAdapter.DateHolder target, View source) {
    this.target = target;

    // The holder fields are package-private because this class writes them directly;
    // findRequiredViewAsType throws on a missing id or a view of another type, and the quoted text
    // names the field in that message.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.monthWP = Utils.findRequiredViewAsType(source, R.id.wp_month, "field 'monthWP'", WheelPicker.class);
    target.dayWP = Utils.findRequiredViewAsType(source, R.id.wp_day, "field 'dayWP'", WheelPicker.class);
    target.yearWP = Utils.findRequiredViewAsType(source, R.id.wp_year, "field 'yearWP'", WheelPicker.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.DateHolder target = this.target;
    // Reading target into a local lets the fields be cleared after this.target is reset; a
    // repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.monthWP = null;
    target.dayWP = null;
    target.yearWP = null;
    target.iconTV = null;
  }
}
