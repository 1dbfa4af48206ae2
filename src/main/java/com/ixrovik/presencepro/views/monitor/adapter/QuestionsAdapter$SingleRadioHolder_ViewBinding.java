/*
 * Hands a SingleRadioHolder its question text, radio group and icon views, and clears them in
 * unbind. groupRB must exist before the holder's constructor attaches its checked-change listener
 * to it, which holds because ButterKnife.bind runs this constructor first.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$SingleRadioHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.SingleRadioHolder target;

  public QuestionsAdapter$SingleRadioHolder_ViewBinding(
      QuestionsAdapter.SingleRadioHolder target, View source) {
    this.target = target;

    // A missing id or a view of another class throws here.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.groupRB = Utils.findRequiredViewAsType(source, R.id.group_rb, "field 'groupRB'", RadioGroup.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.SingleRadioHolder target = this.target;
    // Only the first unbind clears the fields; later calls throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.groupRB = null;
    target.iconTV = null;
  }
}
