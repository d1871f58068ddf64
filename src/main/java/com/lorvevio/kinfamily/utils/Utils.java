/*
 * Static helpers for the app's screens: dialogs and toasts built on the given Context, one shared
 * progress dialog, the device's Android ID, delayed reminders, and the subtitles of conversation
 * rows. scheduleNotification arms an AlarmManager broadcast aimed at the nested ReminderReceiver,
 * which turns the stored message extra into a notification that opens MainActivity. Both subtitles
 * read each participant's sharing flag from the conversation's status map; the group one first
 * asks the ConversationManager whether our own membership has ended.
 */
package com.lorvevio.kinfamily.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.GroupSelfMembershipStatus;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialogs, toasts, the device id, reminders and the subtitles of the maps list.
 */
public class Utils {

    /**
     * The progress dialog now on screen, shared by every caller so any screen can close it; null
     * when none is shown.
     */
    private static ProgressDialog progressDialog;

    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    public static void showAlertDialogOkCancel(Context context, String title, String message,
                                               String ok, String cancel,
                                               DialogInterface.OnClickListener okListener,
                                               DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(ok, okListener).setNegativeButton(cancel, cancelListener).show();
    }

    /**
     * One progress dialog at a time; a new one replaces the one showing.
     */
    public static void showProgressDialog(Context context, String title, String message,
                                          boolean cancelable) {
        // Dismissing first keeps at most one dialog referenced, so an earlier one is not left on
        // screen with no way to close it.
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so a later show or dismiss never acts
        // on a stale dialog.
        progressDialog = null;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The id the API host knows this device by.
     */
    public static String getDeviceImei(Context context) {
        // Reads Settings.Secure.ANDROID_ID, which needs no runtime permission.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Shows the message as a notification once the delay has passed.
     */
    public static void scheduleNotification(Context context, String message, long delayMillis) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        // ReminderReceiver reads the text back under this same key.
        intent.putExtra(ReminderReceiver.MESSAGE, message);
        // one alarm per delay, so the reminders do not replace each other
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (delayMillis / 60000),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The request code above is the delay in whole minutes: 7,200,000 ms gives 120; delays
        // within the same minute, such as 60,000 and 90,000, both give 1 and share one
        // PendingIntent, FLAG_UPDATE_CURRENT putting the newer message in it.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm goes off at wall-clock now plus the delay, waking the device if it sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
    }

    /**
     * Who of the two shares their location: "Live: You, Anna", or no one.
     */
    public static String getOneToOneSubtitle(Context context, Conversation conversation) {
        // Display names of the sharing participants, in the status map's iteration order.
        List<String> live = new ArrayList<>();
        for (Map.Entry<String, ParticipantConversationStatus> entry
                : conversation.getParticipantStatusMap().entrySet()) {
            if (entry.getValue().isSharingLocation()) {
                // Our own entry shows as "You"; any other is looked up in Contacts by its phone
                // number for a short name.
                live.add(Me.getInstance(context).isMe(entry) ? "You"
                        : Contacts.getShortNameForPhone(entry.getValue().getPhoneNumber()));
            }
        }
        // An empty list gives the no_one_live resource; otherwise the names are joined with a
        // comma and a space after "Live: ".
        return live.isEmpty() ? context.getString(R.string.no_one_live)
                : "Live: " + android.text.TextUtils.join(", ", live);
    }

    /**
     * Our membership when it has ended, else how many members share their location.
     */
    public static String getGroupSubtitle(Context context, Conversation conversation,
                                          ConversationManager conversationManager) {
        GroupSelfMembershipStatus membership =
                conversationManager.getGroupSelfMembershipStatus(conversation);
        // Removal is checked before leaving, so with both flags set the removal text wins; either
        // one skips the count.
        if (membership.isRemovedFromGroup()) {
            return "You were removed from this group";
        }
        if (membership.didWeLeaveGroup()) {
            return "You left the group";
        }
        // Counts every entry in the map that shares, whoever it belongs to.
        int live = 0;
        for (ParticipantConversationStatus status : conversation.getParticipantStatusMap().values()) {
            if (status.isSharingLocation()) {
                live++;
            }
        }
        // Three sharing entries give "3 live"; none gives the no_one_live string.
        return live == 0 ? context.getString(R.string.no_one_live) : live + " live";
    }

    /**
     * Shows a reminder scheduled by scheduleNotification.
     */
    public static class ReminderReceiver extends BroadcastReceiver {
        /**
         * Extra key written by scheduleNotification and read in onReceive.
         */
        static final String MESSAGE = "message";

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(MESSAGE);
            Intent open = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it the
            // intent instead of stacking a new copy.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // BigTextStyle lets long reminder text expand; auto-cancel removes the notification
            // once tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the message's hash, so the same text replaces its earlier notification
            // while different texts stack.
            notificationManager.notify(message.hashCode(), builder.build());
        }
    }
}
