package com.lorvevio.kinfamily.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.utils.Constants;

/**
 * A screen part that starts contact syncs and hears when one ends, through SyncService's
 * broadcast on Constants.ACTION.
 */
public abstract class BaseFragment extends Fragment {

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCompleted(intent.getIntExtra("resultCode", 0));
        }
    };

    /**
     * A sync has ended: 1 when it went through, 0 when it failed.
     */
    public abstract void syncCompleted(int value);

    public void launchSyncService() {
        getActivity().startService(new Intent(getActivity(), SyncService.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(syncReceiver, new IntentFilter(Constants.ACTION));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
        super.onStop();
    }
}
