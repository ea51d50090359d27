package com.pelvevan.file;

import android.content.Context;

import com.pelvevan.vrm.R;

import androidx.core.os.ConfigurationCompat;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats timestamps into relative time strings.
 * Converts timestamps to human-readable relative times like "2 minutes ago", "5 hours ago", etc.
 */
public class RelativeTimeFormatter {

    /**
     * Format a timestamp into a relative time string.
     *
     * @param context Context for accessing string resources
     * @param timestamp The timestamp in milliseconds since epoch
     * @return A relative time string (e.g., "just now", "2 minutes ago", "5 hours ago", or a medium-style date)
     */
    public static String formatRelativeTime(Context context, long timestamp) {
        final int minutesPerHour = 60;
        final int hoursPerDay = 24;
        final int daysPerWeek = 7;

        long currentTime = System.currentTimeMillis();
        long diffMs = currentTime - timestamp;
        // Integer division truncates, so 119,999 ms gives 1 minute. A future timestamp gives a
        // negative difference and takes the first branch.
        int minutes = (int) ((diffMs / 1000) / 60);

        if (minutes < 1) {
            return context.getString(R.string.fk);
        } else if (minutes < minutesPerHour) {
            return context.getResources().getQuantityString(R.plurals.e, minutes, minutes);
        } else {
            // Truncates as well: 119 minutes gives 1 hour.
            int hours = minutes / minutesPerHour;
            if (hours < hoursPerDay) {
                return context.getResources().getQuantityString(R.plurals.d, hours, hours);
            } else {
                int days = hours / hoursPerDay;
                // Days are 24-hour blocks, not calendar days. The check is inclusive, so 7 days
                // stays relative and 8 days shows a date.
                if (days <= daysPerWeek) {
                    return context.getResources().getQuantityString(R.plurals.a, days, days);
                } else {
                    // Format as a date
                    DateFormat format = DateFormat.getDateInstance(
                            DateFormat.MEDIUM,
                            ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0)
                    );
                    // Uses the first locale of the app configuration and the default time zone.
                    return format.format(new Date(timestamp));
                }
            }
        }
    }
}
