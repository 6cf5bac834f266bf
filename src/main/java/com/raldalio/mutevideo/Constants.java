package com.raldalio.mutevideo;

public class Constants {
    /**
     * The app's folder on storage.
     */
    public static final String rootFolder = "MuteVideo";

    /**
     * A time label such as "01:05", or "1:01:05" from one hour on. A negative time, as a VideoView
     * reports before it is prepared, shows as "00:00".
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }
}
