package com.ixrovik.presencepro.views.monitor.access;

/**
 * One device row of the monitoring permission list: the device, why the security app wants it and
 * whether the app may access it.
 */
public class MonitorAccessItem {
    public String deviceId;
    public int deviceType;
    public int deviceCategory;
    public String iconUnicode;
    public String description;
    public String reason;
    public boolean hasAccess;
}
