/*
 * Binds the two ButterKnife fields of PPMonitorPermissionActivity: the constructor looks each view
 * up by id in the source view and casts it, and unbind clears the fields again.
 */
package com.ixrovik.presencepro.views.monitor;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class PPMonitorPermissionActivity_ViewBinding implements Unbinder {
  private com.ixrovik.presencepro.views.monitor.PPMonitorPermissionActivity target;

  public PPMonitorPermissionActivity_ViewBinding(
      com.ixrovik.presencepro.views.monitor.PPMonitorPermissionActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or of another type, and uses the quoted
    // field name in its message.
    target.m_lvDevices = Utils.findRequiredViewAsType(source, R.id.lv_devices, "field 'm_lvDevices'", ListView.class);
    target.m_svLayout = Utils.findRequiredViewAsType(source, R.id.sr_devices, "field 'm_svLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    com.ixrovik.presencepro.views.monitor.PPMonitorPermissionActivity boundTarget = this.target;
    // The first unbind clears target, so a second call returns here.
    if (boundTarget == null) {
      return;
    }
    this.target = null;

    boundTarget.m_lvDevices = null;
    boundTarget.m_svLayout = null;
  }
}
