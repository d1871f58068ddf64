package com.lorvevio.kinfamily.utils;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Last seen and sharing texts of the kin list and the map.
 */
public class DateUtil {

    /**
     * "last seen 5 minutes ago".
     */
    public static String getLastSeenDateTimeString(long lastSeenMillis, Context context) {
        // getSeenTimeAgo supplies the leading space, so this reads "last seen 5 minutes ago".
        return "last seen" + getSeenTimeAgo(lastSeenMillis, false, context);
    }

    /**
     * "Live" while the participant shares, else when they were last seen; without a time from
     * the conversation, the one kept for the participant's id.
     */
    public static CharSequence getSharingRelativeDateTimeString(String id, boolean sharing,
                                                                long lastSeenMillis, Context context) {
        if (sharing) {
            return "Live";
        }
        // Zero or a negative time counts as unknown. A stored 0 keeps it unknown, which ends in
        // "Not sharing".
        if (lastSeenMillis <= 0) {
            lastSeenMillis = AppPreferences.getInstance(context).getLong("last_seen" + id, 0);
        }
        return lastSeenMillis > 0 ? getLastSeenDateTimeString(lastSeenMillis, context) : "Not sharing";
    }

    /**
     * " 5 minutes ago", with a leading space; abbreviated: " 5 min. ago".
     */
    public static CharSequence getSeenTimeAgo(long timeMillis, boolean abbreviated, Context context) {
        // Times are rounded to whole minutes. A time within the last minute reads as "0 minutes
        // ago", and a future time reads as "in ...".
        return " " + DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, abbreviated ? DateUtils.FORMAT_ABBREV_RELATIVE : 0);
    }
}
