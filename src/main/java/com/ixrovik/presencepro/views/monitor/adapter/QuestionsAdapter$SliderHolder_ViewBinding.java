/*
 * Assigns the question text, the minimum, maximum and current-value labels, the placeholder text,
 * the seek bar and the icon of a SliderHolder, and clears all seven in unbind. The adapter writes
 * the range ends and the starting value into these labels on each bind, and the holder's seek-bar
 * listener keeps the current-value label in step with the bar.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$SliderHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.SliderHolder target;

  public QuestionsAdapter$SliderHolder_ViewBinding(QuestionsAdapter.SliderHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws if its id is missing or the view has another class, so the
    // slider layout needs all seven ids.
    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.minTV = Utils.findRequiredViewAsType(source, R.id.tv_min, "field 'minTV'", TextView.class);
    target.maxTV = Utils.findRequiredViewAsType(source, R.id.tv_max, "field 'maxTV'", TextView.class);
    target.defaultTV = Utils.findRequiredViewAsType(source, R.id.tv_default, "field 'defaultTV'", TextView.class);
    target.placeHolderTV = Utils.findRequiredViewAsType(source, R.id.tv_holder, "field 'placeHolderTV'", TextView.class);
    target.sliderSB = Utils.findRequiredViewAsType(source, R.id.sb_slider, "field 'sliderSB'", SeekBar.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionsAdapter.SliderHolder target = this.target;
    // A second unbind throws because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.minTV = null;
    target.maxTV = null;
    target.defaultTV = null;
    target.placeHolderTV = null;
    target.sliderSB = null;
    target.iconTV = null;
  }
}
