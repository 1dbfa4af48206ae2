/*
 * Binds the question text, the yes and no buttons and the icon of a YesNoHolder, and clears them
 * in unbind. Both buttons must be assigned before the holder's constructor sets their click
 * listeners, which follows because ButterKnife.bind runs this constructor first.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$YesNoHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.YesNoHolder target;

  public QuestionsAdapter$YesNoHolder_ViewBinding(QuestionsAdapter.YesNoHolder target,
      View source) {
    this.target = target;

    // A missing id or a view of another class makes any of these four lookups throw.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.yesBtn = Utils.findRequiredViewAsType(source, R.id.btn_yes, "field 'yesBtn'", Button.class);
    target.noBtn = Utils.findRequiredViewAsType(source, R.id.btn_no, "field 'noBtn'", Button.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.YesNoHolder target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.yesBtn = null;
    target.noBtn = null;
    target.iconTV = null;
  }
}
