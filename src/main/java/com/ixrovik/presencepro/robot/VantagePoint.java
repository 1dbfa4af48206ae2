package com.ixrovik.presencepro.robot;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;

/**
 * One stored position of the robot mount: its name, how long the camera stays there (seconds) and
 * where the robot points (horizontal and vertical motor steps, zoom).
 */
public class VantagePoint {
    private final int index;
    private String name;
    private int timer;
    private int horizontal = 0;
    private int vertical = 0;
    private int zoom = 0;

    public VantagePoint(int index, String name, int timer) {
        this.index = index;
        this.name = name;
        this.timer = timer;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public int getVertical() {
        return vertical;
    }

    public int getZoom() {
        return zoom;
    }

    public void setCoordinates(int horizontal, int vertical, int zoom) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.zoom = zoom;
    }

    /**
     * The stay time as the vantage list shows it: "45 sec", "2 min", "1 min 30 sec".
     */
    public String getTimeStatus() {
        String sec = PPApp.appContext.getString(R.string.time_sec);
        String min = PPApp.appContext.getString(R.string.time_min);
        if (timer < 60) {
            return timer + " " + sec;
        }
        String text = (timer / 60) + " " + min;
        if (timer % 60 > 0) {
            text = text + " " + (timer % 60) + " " + sec;
        }
        return text;
    }
}
