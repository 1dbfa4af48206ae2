package com.ixrovik.virtuoso.models;

/**
 * A device whose alerts go to the call center (CallCenterManager keeps a list; nothing reads it yet).
 */
public class PPCallCenterAlertsDeviceModel {
}
