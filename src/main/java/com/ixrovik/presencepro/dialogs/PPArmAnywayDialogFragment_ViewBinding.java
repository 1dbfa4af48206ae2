/*
 * Looks up the three views of the dialog by id in a given root view and stores them in the
 * fragment's fields; unbind clears them again.
 */
package com.ixrovik.presencepro.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class PPArmAnywayDialogFragment_ViewBinding implements Unbinder {
  private PPArmAnywayDialogFragment target;

  public PPArmAnywayDialogFragment_ViewBinding(PPArmAnywayDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view is missing or of another type, so the layout must
    // contain all three ids.
    target.m_tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'm_tvMessage'", TextView.class);
    target.m_tvCancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'm_tvCancel'", TextView.class);
    target.m_tvArm = Utils.findRequiredViewAsType(source, R.id.tv_arm, "field 'm_tvArm'", TextView.class);
  }

  @Override
  public void unbind() {
    PPArmAnywayDialogFragment target = this.target;
    // A second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_tvMessage = null;
    target.m_tvCancel = null;
    target.m_tvArm = null;
  }
}
