/*
 * Puts the question text, the option container and the icon of a MultiSelectHolder into its fields
 * and nulls them in unbind. multiLL is the container the adapter empties and refills with one
 * checkbox per option on each bind, so the same view object is reused across questions.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$MultiSelectHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.MultiSelectHolder target;

  public QuestionsAdapter$MultiSelectHolder_ViewBinding(
      QuestionsAdapter.MultiSelectHolder target, View source) {
    this.target = target;

    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.multiLL = Utils.findRequiredViewAsType(source, R.id.ll_multi, "field 'multiLL'", LinearLayout.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.MultiSelectHolder target = this.target;
    // After the first unbind the target is null, so any further call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.multiLL = null;
    target.iconTV = null;
  }
}
