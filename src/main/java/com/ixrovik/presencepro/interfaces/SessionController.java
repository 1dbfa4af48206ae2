/*
 * Session contract with an active flag and three connect overloads, from a Handler alone up to
 * full virtual-number, user, agent and app-session identifiers.
 */
package com.ixrovik.presencepro.interfaces;

import android.os.Handler;

public interface SessionController {
    void setActive(boolean active);

    void connect(Handler listener);

    boolean isActive();

    void connect(String deviceId, Handler listener);

    void connect(final String virtualNumber, String userId, String agentId, String appSessionId, Handler listener);
}
