package com.tornedex.lucidpod;

import android.graphics.Color;

import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens and services: strings and dimensions of the app's
 * resources, dates, sizes and durations for people, and colours made from text.
 */
public class DateUtils
{
    private static final String[] sizeUnits = new String[] { "KB", "MB", "GB", "TB" };

    public static String getString(int resId)
    {
        return App.context.getString(resId);
    }

    public static int getDimension(int resId)
    {
        return App.context.getResources().getDimensionPixelSize(resId);
    }

    public static boolean equalStrings(String a, String b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Throws NumberFormatException when the text is not a whole number of bytes.
     */
    public static long parseSize(String text)
    {
        return Long.parseLong(text.trim());
    }

    /**
     * E.g. 512 gives "512 B" and 12900000 gives "12.3 MB".
     */
    public static String formatSize(long bytes)
    {
        if (bytes < 1024)
        {
            return bytes + " B";
        }

        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < sizeUnits.length - 1)
        {
            value /= 1024;
            unit += 1;
        }

        return String.format(Locale.US, "%.1f %s", value, sizeUnits[unit]);
    }

    /**
     * Whole hours from one date to a later one.
     */
    public static long hoursBetween(Date from, Date to)
    {
        return (to.getTime() - from.getTime()) / (60 * 60 * 1000);
    }

    /**
     * E.g. 3723 gives "1:02:03" and 125 gives "2:05".
     */
    public static String formatDuration(long seconds)
    {
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;

        return (hours > 0) ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                           : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * The hue comes from the first chars characters of the text, so the same text always gets the
     * same colour.
     */
    public static int colorFromText(String text, float saturation, float value, int chars)
    {
        String key = text.substring(0, Math.min(chars, text.length()));
        float hue = (key.hashCode() & 0x7fffffff) % 360;

        return Color.HSVToColor(new float[] { hue, saturation, value });
    }
}
