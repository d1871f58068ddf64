/*
 * Shows debug text as Android notifications when enabled through a static switch that starts off;
 * while it is off, sendNotification does nothing.
 */
package com.jalbeza.kin.pulselib.internal.util;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * debug notifier, for use in field debugging
 *
 */
public class PulseDebugNotifier
{
    private static boolean debugEnabled = false ;
    /**
     * Starts at 1 and rises per notification, so each one gets its own id and none replaces an
     * earlier one.
     */
    private static AtomicInteger notId = new AtomicInteger(1);

    public static void setDebugEnabled(boolean set)
    {
        debugEnabled = set;
    }
    /**
     * Needs a Context that can supply the notification service.
     */
    public static void sendNotification(Context context, String msg) {
        if (debugEnabled)
        {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle("Kin PulseLib Debug");
            style.bigText(msg);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The big text style shows the whole message when expanded; auto-cancel is off, so
            // tapping leaves it in place, and the default notification sound plays.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setContentTitle("Kin PulseLib Debug")
                    .setContentText(msg)
                    .setStyle(style)
                    .setAutoCancel(false)
                    .setSound(defaultSoundUri);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notId.getAndIncrement(), notificationBuilder.build());
        }
    }
}
