/*
 * Base class for activities such as ProfileActivity. onCreate opens the Phone box from the
 * application's object store, and both Phone lookups need it. The class reports each resume and
 * pause to Application. Permissions run in two chains. checkPermission asks for contacts access
 * and, once it is granted, calls queryContacts. getLocationPermissions asks for fine location and
 * then starts the pulse location updater. Both answers come back through
 * onRequestPermissionsResult, keyed by the two request codes. queryContacts starts SyncService
 * here, but it can be overridden, which lets a subclass add steps after the contacts grant.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.contacts.SyncAlarmReceiver;
import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.PulseManager;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class ParentActivity extends AppCompatActivity {

    /**
     * These request codes let onRequestPermissionsResult tell the contacts answer from the
     * location answer. A subclass that issues its own codes must pick other values
     * (ProfileActivity uses 600 and 700).
     */
    private static final int READ_CONTACT_PERMISSION_REQUEST_CODE = 76;
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 42;

    /**
     * Set in onCreate. isKinContact and getPhoneForNumber query it, so they work only after
     * onCreate has run.
     */
    private Box<Phone> PhoneBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to the app's own Application class, which owns the
        // object store.
        PhoneBox = ((Application) getApplicationContext()).getBoxStore().boxFor(Phone.class);
    }

    /**
     * Starts SyncService with an explicit intent and no extras. If the service is already running,
     * startService delivers the new start to that instance.
     */
    public void launchSyncService(){
        Intent i = new Intent(this, SyncService.class);
        startService(i);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause. Both are static calls, so every activity built on
        // this class reports to the same place.
        Application.activityResumed();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.activityPaused();
    }

    /**
     * The fixed request code 12345 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each
     * call, so calling again replaces the earlier alarm instead of adding a second one. The first
     * broadcast to SyncAlarmReceiver comes half an hour after the call and then every half hour,
     * waking the device; on newer Android versions repeating alarms may be delivered inexactly.
     */
    public void scheduleSyncAlarm(){
        AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), SyncAlarmReceiver.class);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 12345, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
        // Trigger time is based on elapsedRealtime, so the elapsed-realtime clock must be used
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() +
                        AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    }

    /**
     * If READ_CONTACTS is already held, this clears IS_SYNC_IN_PROGRESS and goes straight to
     * queryContacts. Otherwise it asks for the permission, and the flow resumes in
     * onRequestPermissionsResult under READ_CONTACT_PERMISSION_REQUEST_CODE.
     */
    public void checkPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            AppPreferences.getInstance(this).putBoolean(Constants.IS_SYNC_IN_PROGRESS,false);
            queryContacts();
        }else {
            // Runtime requests exist only from Android M. Below M the permission is granted at
            // install, so the check above has already passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, READ_CONTACT_PERMISSION_REQUEST_CODE);
            }
        }
    }



    /**
     * ActivityCompat handles the version difference, so no SDK check is needed here. A denial is
     * only logged in onRequestPermissionsResult, and the updater does not start.
     */
    public void getLocationPermissions(){

        int fine_location_permission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        if (fine_location_permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_FINE_LOCATION);
        }else{
            startLocationUpdaterService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // Each request asks for one permission, so only the first result is read. An empty
                // array, which Android returns when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsHelper.logEvent("Location permission granted");
                    Log.d("MainActivity","Permission fine location granted");
                    startLocationUpdaterService();
                } else {
                    Log.e("MainActivity","Permission fine location denied");
                }
                break;
            }
            case READ_CONTACT_PERMISSION_REQUEST_CODE:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    queryContacts();
                    AnalyticsHelper.logEvent("Contacts read permission granted");
                }
                break;
            }

            // Codes this class did not issue are passed on to the framework.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    /**
     * Runs after the contacts permission is available. Subclasses can override it; ProfileActivity
     * uses it to move on to the location request.
     */
    public void queryContacts() {
        launchSyncService();

    }
    public void showAccountScreen(){
        Intent intent = new Intent(this,AccountActivity.class);
        startActivity(intent);
    }
    public void showAboutScreen(){
        Intent intent = new Intent(this,AboutActivity.class);
        startActivity(intent);
    }
    public void showNotificationScreen(){
        Intent intent = new Intent(this,NotificationActivity.class);
        startActivity(intent);
    }

    /**
     * Uses whatever contact id and number Me holds at the moment of the call.
     */
    public void setupMQTT() {
        PulseManager.initialize(new Participant(Me.getInstance(this).getContactId(),Me.getInstance(this).getNumber()), getApplicationContext());
    }
    private void startLocationUpdaterService() {
        Log.d("MainActivity","Starting location updater service");

        PulseManager.startLocationUpdater(getApplicationContext());
    }

    /**
     * Matches Phone rows whose recordId equals the contact id as text (id 57 is looked up as "57")
     * and whose isMember is 1. Returns the first match, or null when there is none, so callers
     * must check for null.
     */
    public Phone isKinContact(Contact contact){
        QueryBuilder<Phone> builder = PhoneBox.query();
        builder.equal(Phone_.recordId,""+contact.getContactId())
                .equal(Phone_.isMember,1);


        List<Phone> result = builder.build().find();
        if(result.size() > 0) {
            return result.get(0);
        }
        return null;
    }
    /**
     * The number is compared for exact equality with normalizedNumber, so the caller must pass it
     * in that same normalized form. Like isKinContact, it returns the first match or null.
     */
    public Phone getPhoneForNumber(String phoneNumber) {
        QueryBuilder<Phone> builder = PhoneBox.query();
        builder.equal(Phone_.normalizedNumber,phoneNumber)
                .equal(Phone_.isMember,1);


        List<Phone> result = builder.build().find();
        if(result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Sets the layout's toolbar as the action bar, with a back arrow that goes back.
     */
    protected void setupBackToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hodeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
