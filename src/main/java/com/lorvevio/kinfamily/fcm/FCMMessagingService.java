/*
 * Handles incoming push messages for a registered user, then connects the pulse library as that
 * user and starts its location updater if fine-location permission is already granted. Data
 * messages are routed by key. A "sync_push" message starts a background search of the address book
 * for the sender's number. A match gives a "joined" notification and starts SyncService. A
 * "delete_push" message removes stored Phone rows matching the sender's ContactId and starts
 * SyncService. Any other data message becomes a notification built from its title and subtitle.
 * Messages carrying the user's own number or contact id are ignored.
 */
package com.lorvevio.kinfamily.fcm;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.CQuery;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.contacts.PhoneNumber;
import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.PulseManager;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 42;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // The flag defaults to false, so on a device that never registered nothing happens at all,
        // not even the pulse setup.
        Boolean isRegister = AppPreferences.getInstance(this).getBoolean(Constants.IS_REGISTER, false);
        if (isRegister) {
            // A message with an empty data map skips routing, but the pulse setup below still runs
            // for every message from a registered user.
            if (remoteMessage.getData().size() > 0) {
                processMessage(remoteMessage);
                setupMQTT();
            } else {
                setupMQTT();
            }
        }
    }

    /**
     * Title and subtitle are read first but only used by the fallback branch; a missing key yields
     * null. Any exception while routing is printed and swallowed, so one bad message cannot crash
     * the service.
     */
    private void processMessage(RemoteMessage remoteMessage) {
        try {
            String title = remoteMessage.getData().get("title");
            String subTitle = remoteMessage.getData().get("subtitle");
            if (remoteMessage.getData().containsKey("sync_push")) {
                // The sender's number is compared case-insensitively with the user's own number,
                // so a user's own sync push does not trigger a search for themselves.
                if (!Me.getInstance(FCMMessagingService.this).getNumber().equalsIgnoreCase(remoteMessage.getData().get("Number"))) {
                    // The thread pool executor runs the address-book search in parallel instead of
                    // queuing it behind other AsyncTasks on the default serial executor.
                    new checkContactOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remoteMessage.getData().get("Number"));
                }
            }else if (remoteMessage.getData().containsKey("delete_push")) {
                if (!Me.getInstance(FCMMessagingService.this).getContactId().equalsIgnoreCase(remoteMessage.getData().get("ContactId"))) {
                        Box<Phone> PhoneBox = ((Application) getApplication()).getBoxStore().boxFor(Phone.class);
                        QueryBuilder<Phone> builder = PhoneBox.query();
                        // Matches stored Phone rows whose id equals the sender's ContactId string;
                        // if none match, the remove below deletes nothing.
                        builder.equal(Phone_.id, remoteMessage.getData().get("ContactId"));
                        List<Phone> phones = builder.build().find();
                        PhoneBox.remove(phones);
                        // Starting SyncService after the removal makes the next sync run against
                        // the reduced store.
                        Intent i = new Intent(this, SyncService.class);
                        startService(i);
                    }
                }else {
                    sendNotification(title, subTitle);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * PulseManager gets the application context rather than the service, together with a
     * participant built from the user's own contact id and number.
     */
    public void setupMQTT() {
        PulseManager.initialize(new Participant(Me.getInstance(this).getContactId(), Me.getInstance(this).getNumber()), getApplicationContext());
        getLocationPermissions();
    }

    /**
     * A service cannot show a permission prompt, so this only checks the permission; when it is
     * denied, the location updater simply does not start.
     */
    public void getLocationPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (PackageManager.PERMISSION_GRANTED == permissionCheck) {
            startLocationUpdaterService();
        }
    }

    private void startLocationUpdaterService() {

        Log.d("fcm", "Starting location updater service");
        PulseManager.startLocationUpdater(getApplicationContext());
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        // Notifications are on by default until the user has turned the switch off.
        Boolean isNotificationOn = AppPreferences.getInstance(FCMMessagingService.this).getBoolean(Constants.NOTIFICATION_SWITCH, true);
        if (isNotificationOn) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new copy on it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(false)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the stored counter plus one, and the counter is then saved
            // with that value. For example, a counter of 4 gives id 5 and stores 5. Each
            // notification therefore gets a new id and does not replace the previous one; the
            // first id is 1.
            notificationManager.notify(AppPreferences.getInstance(FCMMessagingService.this).getInt("Noti_count", 0) + 1, notificationBuilder.build());
            AppPreferences.getInstance(FCMMessagingService.this).putInt("Noti_count", AppPreferences.getInstance(FCMMessagingService.this).getInt("Noti_count", 0) + 1);
        }
    }

    /**
     * Takes the sender's number as its only parameter and returns the display name of the first
     * address-book contact with a matching phone, or "" when none matches.
     */
    private class checkContactOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String userName = "";
            try {
                CQuery q = Contacts.getQuery();
                q.include(Contact.Field.LAST_UPADETED, Contact.Field.DisplayName, Contact.Field.PhoneNumber, Contact.Field.PhoneNormalizedNumber);
                q.hasPhoneNumber();
                ArrayList<Contact> contacts = new ArrayList<>(q.find());

                // Both sides are compared as E.164 digits without the plus sign.
                String targetNumber = params[0].replace("+", "");
                for (Contact contact : contacts) {
                    List<PhoneNumber> list = contact.getPhoneNumbers();
                    boolean isMatch = false;
                    for (PhoneNumber phone : list) {
                        String contactNumber = "";
                        // Prefers the normalized number, E.164 without its plus, and uses the
                        // raw number only when no normalized form exists.
                        if (phone.getNormalizedNumber() == null) {
                            contactNumber = phone.getNumber();
                        } else {
                            contactNumber = "+" + phone.getNormalizedNumber();
                        }
                        // The user's country ISO is the default region, so a number stored without
                        // a country code still resolves. For example, "(415) 555-0100" with "US"
                        // becomes "+14155550100" and then "14155550100". A number that cannot be
                        // parsed throws, which ends the whole search through the outer catch with
                        // "" as the result.
                        Phonenumber.PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(contactNumber, Me.getInstance(getApplication()).getCountryISO());
                        contactNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164).replace("+", "");
                        if (targetNumber.equalsIgnoreCase(contactNumber)) {
                            userName = contact.getDisplayName();
                            isMatch = true;
                            break;
                        }
                    }
                    // Stops the outer loop too once a contact matches, so the first matching
                    // contact wins.
                    if (isMatch) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userName;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result means no contact matched, so no notification is shown and no sync is
            // started.
            if (result != null && result.length() > 0) {
                // send Notification
                sendNotification("You have a new friend on Kin!", "'" + result + "' has just joined");
                AnalyticsHelper.logEvent("Someone in address book joined Kin message received");
                // Sync Contacts
                Intent i = new Intent(FCMMessagingService.this, SyncService.class);
                startService(i);
            }
        }
    }
}
