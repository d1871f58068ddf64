/*
 * Watches for content changes, and when the notified URI is exactly the contacts provider root
 * (case ignored) it starts SyncService. The context passed in is kept to start the service.
 * Passing a null Handler makes callbacks run on the thread that delivers them.
 */
package com.lorvevio.kinfamily.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

public class ContactObserver extends ContentObserver {
    Context context;

    public ContactObserver(Context context) {
        super(null);

        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // Changes notified on deeper URIs, such as a single contact's URI, do not match this
        // string and start no sync.
        if(uri.toString().equalsIgnoreCase("content://com.android.contacts"))
        {
            Intent intent = new Intent(context,SyncService.class);
            context.startService(intent);
        }
    }
}
