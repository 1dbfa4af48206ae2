/*
 * Copies the question text, placeholder text, answer box and icon views of a BoxHolder's layout
 * into that holder's fields, and clears those fields again in unbind. ButterKnife.bind, called in
 * the holder's constructor, finds this class by the holder's binary name plus the "_ViewBinding"
 * suffix and runs its constructor, so the fields are set before the holder's own constructor code
 * goes on.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$BoxHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.BoxHolder target;

  /**
   * Each lookup throws if its id is missing from source or the view there has another class, so
   * the box layout must carry all four ids.
   */
  public QuestionsAdapter$BoxHolder_ViewBinding(QuestionsAdapter.BoxHolder target, View source) {
    this.target = target;

    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.placeHolderTV = Utils.findRequiredViewAsType(source, R.id.tv_holder, "field 'placeHolderTV'", TextView.class);
    target.answerET = Utils.findRequiredViewAsType(source, R.id.et_answer, "field 'answerET'", EditText.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.BoxHolder target = this.target;
    // Only the first unbind succeeds; a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.placeHolderTV = null;
    target.answerET = null;
    target.iconTV = null;
  }
}
