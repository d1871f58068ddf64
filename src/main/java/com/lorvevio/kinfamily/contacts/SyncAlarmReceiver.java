package com.lorvevio.kinfamily.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The repeating alarm ParentActivity schedules: each time, a contact sync.
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each alarm only starts the sync service; the work happens there.
        context.startService(new Intent(context, SyncService.class));
    }
}
