package com.ixrovik.presencepro.camera;

/**
 * Which camera API this phone's camera runs on.
 */
public class PlatformUtils {
    private static boolean camera2Enabled = false;

    private PlatformUtils() {
    }

    public static void setCamera2Enabled(boolean enabled) {
        camera2Enabled = enabled;
    }

    public static boolean isCamera2Enabled() {
        return camera2Enabled;
    }
}
