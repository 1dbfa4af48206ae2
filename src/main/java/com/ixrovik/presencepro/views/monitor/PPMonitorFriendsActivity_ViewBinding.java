/*
 * Binds PPMonitorFriendsActivity's swipe-refresh layout and friend list from an inflated view into
 * its fields, and clears them again on unbind. The constructor looks up each view by id and fails
 * if a view is missing or of the wrong type. unbind nulls both fields and its own target, so a
 * second call returns at once.
 */
package com.ixrovik.presencepro.views.monitor;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class PPMonitorFriendsActivity_ViewBinding implements Unbinder {
    private PPMonitorFriendsActivity target;

    public PPMonitorFriendsActivity_ViewBinding(PPMonitorFriendsActivity target, View source) {
        this.target = target;

        target.m_svLayout = Utils.findRequiredViewAsType(source, R.id.sr_friends, "field 'm_svLayout'", SwipeRefreshLayout.class);
        target.m_lvFriends = Utils.findRequiredViewAsType(source, R.id.lv_friends, "field 'm_lvFriends'", ListView.class);
    }

    @Override
    public void unbind() {
        PPMonitorFriendsActivity target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;

        target.m_svLayout = null;
        target.m_lvFriends = null;
    }
}
