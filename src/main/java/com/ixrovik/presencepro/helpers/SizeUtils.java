package com.ixrovik.presencepro.helpers;

/**
 * Byte counts for the storage label: the primary units are megabytes, the secondary units
 * gigabytes from 1 GB up and megabytes below.
 */
public class SizeUtils {
    private static final double MB = 1024 * 1024;
    private static final double GB = 1024 * 1024 * 1024;

    public static double getPrimaryUnits(double bytes) {
        return bytes / MB;
    }

    public static double getSecondaryUnits(double bytes) {
        return bytes >= GB ? bytes / GB : bytes / MB;
    }
}
