package com.ixrovik.virtuoso.models;

/**
 * One notification of the user; nothing reads its content yet.
 */
public class PPNotificationsModel {
}
