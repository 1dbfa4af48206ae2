/*
 * Fills a DayOfWeekHolder's fields with its question text, the seven day labels, the row that
 * holds them and the icon, and empties them in unbind. ButterKnife.bind runs this constructor
 * inside the holder's constructor, before the holder registers itself as click listener on each
 * day label. weekLL is bound as well because the adapter reads and selects days by child index in
 * that row, while the click handler tells days apart by view id.
 */
package com.ixrovik.presencepro.views.monitor.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class QuestionsAdapter$DayOfWeekHolder_ViewBinding implements Unbinder {
  private QuestionsAdapter.DayOfWeekHolder target;

  /**
   * Each findRequiredViewAsType call throws if its id is absent or the view is not of the
   * requested class, so the layout must hold all ten ids, including the row weekLL.
   */
  public QuestionsAdapter$DayOfWeekHolder_ViewBinding(QuestionsAdapter.DayOfWeekHolder target,
      View source) {
    this.target = target;

    target.contentTV = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'contentTV'", TextView.class);
    target.sunTV = Utils.findRequiredViewAsType(source, R.id.tv_sun, "field 'sunTV'", TextView.class);
    target.monTV = Utils.findRequiredViewAsType(source, R.id.tv_mon, "field 'monTV'", TextView.class);
    target.tueTV = Utils.findRequiredViewAsType(source, R.id.tv_tue, "field 'tueTV'", TextView.class);
    target.wedTV = Utils.findRequiredViewAsType(source, R.id.tv_wed, "field 'wedTV'", TextView.class);
    target.thuTV = Utils.findRequiredViewAsType(source, R.id.tv_thu, "field 'thuTV'", TextView.class);
    target.friTV = Utils.findRequiredViewAsType(source, R.id.tv_fri, "field 'friTV'", TextView.class);
    target.satTV = Utils.findRequiredViewAsType(source, R.id.tv_sat, "field 'satTV'", TextView.class);
    target.weekLL = Utils.findRequiredViewAsType(source, R.id.weekLL, "field 'weekLL'", LinearLayout.class);
    target.iconTV = Utils.findRequiredViewAsType(source, R.id.tv_icon, "field 'iconTV'", TextView.class);
  }

  @Override
  public void unbind() {
    // The local copy lets this.target be reset before the fields are cleared; calling unbind again
    // throws because target is then null.
    QuestionsAdapter.DayOfWeekHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentTV = null;
    target.sunTV = null;
    target.monTV = null;
    target.tueTV = null;
    target.wedTV = null;
    target.thuTV = null;
    target.friTV = null;
    target.satTV = null;
    target.weekLL = null;
    target.iconTV = null;
  }
}
