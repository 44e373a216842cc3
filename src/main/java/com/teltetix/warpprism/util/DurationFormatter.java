/*
 * Formats durations as clock text; formatFixedWidth trims longer output to the width of the
 * reference duration given to the constructor.
 */
package com.teltetix.warpprism.util;

import java.util.concurrent.TimeUnit;

public class DurationFormatter {

    private int width = 0;

    public DurationFormatter(long ms) {
        // width is the length of format(ms), so 65,000 ms gives "1:05" and a width of 4.
        width = format(ms).length();
    }

    public String formatFixedWidth(long ms) {
        String formattedTime = StringUtils.formatDuration(ms);
        // formatDuration always yields HH:MM:SS or longer, so leading characters are cut to keep
        // the last width characters: with width 4, 65,000 ms gives "00:01:05" and then "1:05".
        if (width > 0 && formattedTime.length() - width > 0) {
            formattedTime = formattedTime.substring(formattedTime.length() - width, formattedTime.length());
        }
        return formattedTime;
    }

    public String format(long ms) {
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms));
        String formattedTime = "";

        if (hours > 0) {
            formattedTime += String.format("%d:", hours);
        }
        if (hours > 0) {
            formattedTime += String.format("%02d:", minutes);
        } else if (hours == 0) {
            formattedTime += String.format("%d:", minutes);
        }
        formattedTime += String.format("%02d", seconds);
        return formattedTime;
    }
}
