/*
 * Binds the question text, continue button and icon of a TextHolder and clears them in unbind; the
 * holder attaches its click listener to continueBtn right after ButterKnife.bind has run this
 * constructor.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$TextHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.TextHolder target;

  public QuestionsAdapter$TextHolder_ViewBinding(QuestionsAdapter.TextHolder target, View source) {
    this.target = target;

    // Lookups throw if tv_content, btn_continue or tv_icon is missing or of another class.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.continueBtn = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'continueBtn'", Button.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.TextHolder target = this.target;
    // Repeating unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.continueBtn = null;
    target.iconTV = null;
  }
}
