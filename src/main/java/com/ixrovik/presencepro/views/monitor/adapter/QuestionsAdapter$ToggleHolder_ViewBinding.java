/*
 * Binds the question text, toggle button and icon of a ToggleHolder and nulls them in unbind.
 * toggleBtn must be set here because the holder's constructor attaches its checked-change listener
 * to it right after ButterKnife.bind returns.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$ToggleHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.ToggleHolder target;

  public QuestionsAdapter$ToggleHolder_ViewBinding(QuestionsAdapter.ToggleHolder target,
      View source) {
    this.target = target;

    // Each lookup throws on a missing id or a view of another class.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.toggleBtn = Utils.findRequiredViewAsType(source, R.id.btn_toggle, "field 'toggleBtn'", ToggleButton.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.ToggleHolder target = this.target;
    // Only the first unbind succeeds; a later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.toggleBtn = null;
    target.iconTV = null;
  }
}
