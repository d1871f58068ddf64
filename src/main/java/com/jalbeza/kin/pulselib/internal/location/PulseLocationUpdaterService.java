package com.jalbeza.kin.pulselib.internal.location;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.LocationInfo;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.ParticipantPresenceStatus;
import com.jalbeza.kin.pulselib.PulseManager;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseDebugNotifier;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;
import com.jalbeza.kin.pulselib.internal.util.SafeWaitNotify;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class PulseLocationUpdaterService extends Service implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Interval in seconds for the short forced subscriptions started on wakeup or startup;
     * registerForAndroidLocationUpdates turns it into a 1000 ms location request interval.
     */
    private static final int DEFAULT_LOCATION_UPDATE_FREQUENCY_SECONDS = 1;
    /**
     * Delay used by queueRepeatedBackGroundLocationRefresh: 5 × 60 × 1000 = 300,000 ms.
     */
    private static final int BACKGROUND_LOCATION_REFRESH_FREQUENCY_MINUTES = 5;
    /**
     * After a wakeup, the forced 1-second subscription is checked for turn-off 30 seconds later.
     */
    private static final int WAKE_UP_REFRESH_TURN_OFF_CHECK_SECONDS = 30;
    /**
     * The forced subscription made in onConnected is checked for turn-off 10 seconds later.
     */
    private static final int INITIAL_STARTUP_TURN_OFF_CHECK_SECONDS = 10;
    /**
     * Delay before the MQTT disconnect check; each new request restarts this 60-second wait
     * because queueMqttDisconnectCheck removes the pending one.
     */
    private static final int MQTT_DISCONNECTION_DELAY_SECONDS = 60;


    /**
     * Request ids of the two exit geofences; hasExitedGeoFence and geoFenceCreationResultUpdate
     * match on these exact strings.
     */
    private static final String MOVING_GEOFENCE_SMALL_NAME = "MovingGeoFenceSmall";
    private static final String MOVING_GEOFENCE_LARGE_NAME = "MovingGeoFenceLarge";
    /**
     * Both fences share one centre; isNewGeoFenceRequired treats them as stale once the device is
     * more than 200 + 500 = 700 m from it.
     */
    private static final float MOVING_GEOFENCE_RADIUS_SMALL_METERS = 200f;
    private static final float MOVING_GEOFENCE_RADIUS_LARGE_METERS = 500f;

    private static final PulseLogger Log = LogFactory.getLogger("PulseLocationUpdaterService");

    /**
     * Static so the static subscribe and unsubscribe methods can reach the running service's
     * thread. It stays null until onCreate has run, and is null again after onDestroy.
     */
    private static LocationUpdater locationUpdater;
    /**
     * Per-instance worker for fence checks; updateLastLocation tolerates it being null before
     * onCreate assigns it.
     */
    private MovementChecker movementChecker;

    /**
     * Set true once the Google API client connects; registerForAndroidLocationUpdates refuses to
     * register while it is false.
     */
    private static AtomicBoolean locationServicesAvailable = new AtomicBoolean(false);
    /**
     * Interval in seconds of the registration in force and of the repeating conversation update
     * chain. 0 means no repeating updates, and that is the case in which a geofence exit or wakeup
     * in onStartCommand triggers its own refresh.
     */
    private static AtomicLong currentConversationUpdateFrequency = new AtomicLong(0);
    /**
     * Frequency last asked for through subscribeForLocationUpdates, or 0 after unsubscribe; the
     * turn-off check returns to it when a short forced refresh ends.
     */
    private static AtomicLong desiredConversationUpdateFrequency = new AtomicLong(0);
    /**
     * Frequency asked for while no service was running; -1 means nothing pending, and onCreate
     * applies only values above 0.
     */
    private static AtomicLong pendingSubscribeForLocationUpdates = new AtomicLong(-1);

    /**
     * True while a short forced refresh is running. It lets registerForAndroidLocationUpdates
     * register even though the desired frequency is 0; the turn-off check clears it.
     */
    private static AtomicBoolean forcedLocationRegistration = new AtomicBoolean(false);


    /**
     * Must be assigned in onCreate before the workers are built, since their wake-lock field
     * initialisers call pm.newWakeLock.
     */
    PowerManager pm;

    /**
     * Centre of the last fence the API confirmed. It is written in the add result callback and
     * read for the staleness distance and the registration log.
     */
    Location currentGeoFenceLocation;

    /**
     * Built by the first onStartCommand; every fused location and geofencing call goes through it.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Most recent fix from location results, geofence exits or background refresh; the
     * conversation update chain reads it each time it fires.
     */
    private AtomicReference<Location> lastLocation = new AtomicReference<>();
    private AtomicLong lastLocationTimeStamp = new AtomicLong();
    /**
     * True only after the location request result reports success, and false as soon as removal is
     * requested. It picks the trigger type of conversation updates and blocks the MQTT disconnect.
     */
    private AtomicBoolean registeredForLocationUpdates = new AtomicBoolean();

    /**
     * inGeoFence is the OR of the two per-fence flags, recomputed in geoFenceCreationResultUpdate.
     */
    private AtomicBoolean inGeoFence = new AtomicBoolean(false);
    private AtomicBoolean inSmallGeoFence = new AtomicBoolean(false);
    private AtomicBoolean inLargeGeoFence = new AtomicBoolean(false);

    /**
     * Passed to ConversationManager.reviveIfRequired; its callback re-initialises PulseManager
     * after conversations load.
     */
    private ConversationLoadCompletedDetector conversationLoadCompletedDetector = new ConversationLoadCompletedDetector();


    /**
     * Returns null, so the service cannot be bound; callers use the static methods or start
     * intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles every start intent. Fused location results and fence exits sent through this
     * service's PendingIntents arrive here, and any other intent is taken as a wakeup. The first
     * start only builds and connects the client and returns, so that intent's contents are not
     * examined; onConnected then starts the startup refresh.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.debug("Starting, id is " + startId);

        if (buildGoogleApiClient()) {
            return START_NOT_STICKY;
        }

        // Asks ConversationManager to revive itself if needed before any update below is delivered
        // to conversations.
        reviveConversationManagerIfRequired();


        // Availability is only logged; it changes no state.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            Log.debug("Got location availability");
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);

            if (locationAvailability.isLocationAvailable()) {
                Log.debug("Location is available");
            } else {
                Log.debug("Location is NOT available");
            }
        }


        // A location result is handled first; getLastLocation gives the newest fix in the batch.
        if (LocationResult.hasResult(intent)) {

            Location location = LocationResult.extractResult(intent).getLastLocation();

            if (location != null) {
                Log.debug("Got location update from Android, updating last location");
                updateLastLocation(location);
            } else {
                Log.debug("Got null location update from Android");
            }

        } else if (hasExitedGeoFence(intent, MOVING_GEOFENCE_SMALL_NAME)
                || hasExitedGeoFence(intent, MOVING_GEOFENCE_LARGE_NAME)) {

            // Either fence exiting counts. Both fences are deleted first so that enterGeoFence
            // below can re-centre them on the triggering location.
            PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, "Exited geo-fence");
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            deleteGeoFences();

            // This may be null; updateLastLocation ignores a null location and enterGeoFence logs
            // it and returns.
            Location location = geofencingEvent.getTriggeringLocation();

            // Only when no update chain is running. The exit then adds a one-time conversation
            // update and schedules an MQTT disconnect check 60 s later, instead of starting
            // continuous updates.
            if (currentConversationUpdateFrequency.get() == 0) {

                // While registered, location results already keep lastLocation current, so the
                // triggering fix is stored only when unregistered.
                if (!registeredForLocationUpdates.get()) {
                    updateLastLocation(location);
                }

                String debugMsg = "Geo-fence exit refreshing conversations";
                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);
                locationUpdater.queueOneTimeConversationUpdate();
                locationUpdater.queueMqttDisconnectCheck(MQTT_DISCONNECTION_DELAY_SECONDS);
            }

            // The fences are re-created around the triggering point whatever the frequency.
            enterGeoFence(location);


        } else {
            // Any intent that is neither a location result nor a matching fence exit lands here.
            Log.info("Detected FCM wakeup");

            // With no update chain running, a 1-second subscription is forced for 30 seconds,
            // provided some conversation shares location.
            if (currentConversationUpdateFrequency.get() == 0) {

                String debugMsg = "FCM wakeup refreshing conversations";
                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);
                subscribeForLocationRefresh(WAKE_UP_REFRESH_TURN_OFF_CHECK_SECONDS, debugMsg, false);

            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts a short 1-second subscription that the turn-off check ends after autoTurnOffAfter
     * seconds. forcedLocationRegistration is set before the register message is queued, so
     * registration passes even when desiredConversationUpdateFrequency is 0. With force false it
     * does nothing unless location sharing is active; onConnected passes true.
     */
    private void subscribeForLocationRefresh(int autoTurnOffAfter, String debugMsg, boolean force) {
        if (!force && !isLocationSharingActive()) {
            return;
        }
        forcedLocationRegistration.set(true);
        setupLocationUpdateSubscription(debugMsg, DEFAULT_LOCATION_UPDATE_FREQUENCY_SECONDS);
        locationUpdater.queueWakeupRefreshTurnOffCheck(autoTurnOffAfter);
    }

    /**
     * False when no initialised conversation manager exists.
     */
    private boolean isLocationSharingActive() {
        ConversationManager conversationManager = ConversationManager.getInitializedInstance();
        return conversationManager != null && conversationManager.anyLocationSharingActive();
    }

    /**
     * Order matters. pm comes first for the wake locks, then both workers, whose startThread
     * blocks until their handlers exist. Only then is the pending subscription applied, as it
     * needs locationUpdater's handler. A pending value of 0 or -1 is left as it is.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        pm = (PowerManager) getSystemService(POWER_SERVICE);

        locationUpdater = new LocationUpdater();
        movementChecker = new MovementChecker();

        locationUpdater.startThread();
        movementChecker.startThread();

        long pendingFrequency = pendingSubscribeForLocationUpdates.get();
        if (pendingFrequency > 0) {
            subscribeForLocationUpdates("LocationUpdaterService created", pendingFrequency);
            pendingSubscribeForLocationUpdates.set(-1);
        }

        Log.debug("Created");
    }

    @Override
    public void onDestroy() {
        Log.debug("Disconnecting Google API Client");

        googleApiClient.disconnect();
        // the worker threads end with the service; the next onCreate starts new ones.
        locationUpdater.handler.getLooper().quit();
        movementChecker.handler.getLooper().quit();
        // Cleared so that later static calls take their no-service branches, such as storing a
        // pending frequency.
        locationUpdater = null;
        super.onDestroy();

        Log.debug("Destroyed");
    }

    /**
     * True once the Google API client has connected in this process.
     */
    public static boolean isLocationServiceAvailable() {
        return locationServicesAvailable.get();
    }

    /**
     * With no service, the frequency is stored for onCreate and the desired frequency is left
     * unchanged. Otherwise a non-negative frequency becomes the desired one and both the
     * registration and the update chain are re-queued. A negative one leaves the desired value
     * alone but is still queued, and registerForAndroidLocationUpdates raises it to 1 second if it
     * registers.
     */
    public static void subscribeForLocationUpdates(String debugMsg, long frequency_seconds) {

        if (locationUpdater == null) {
            Log.debug("Setting pending subscribe location update freq " + frequency_seconds);
            pendingSubscribeForLocationUpdates.set(frequency_seconds);
        } else {

            if (frequency_seconds >= 0) {
                desiredConversationUpdateFrequency.set(frequency_seconds);
            }

            setupLocationUpdateSubscription(debugMsg, frequency_seconds);
        }

    }

    /**
     * Queues the register message and then restarts the conversation chain, whose first update
     * fires after frequency_seconds. With 0 it fires at once, and whether it repeats depends on
     * currentConversationUpdateFrequency when it runs. Needs a running service, since
     * locationUpdater is used without a null check.
     */
    private static void setupLocationUpdateSubscription(String debugMsg, long frequency_seconds) {
        String subscribeMsg = "Subscribe requested for location update freq " + frequency_seconds +
                "Reason: " + debugMsg;
        Log.debug(subscribeMsg);

        locationUpdater.queueLocationUpdateRegister(subscribeMsg, frequency_seconds);
        locationUpdater.queueRepeatedConversationUpdate(frequency_seconds);
    }

    /**
     * The desired frequency is set to 0 first, so a turn-off check that runs later does not bring
     * updates back. With a service, the deregister message sets the current frequency to 0, which
     * ends the chain after its next run, and removes the Android registration.
     */
    public static void unsubscribeForLocationUpdates(String debugMsg) {
        debugMsg = "Stopping conversation refresh. Unsubscribing for location. Reason: " + debugMsg;
        Log.info(debugMsg);

        desiredConversationUpdateFrequency.set(0L);
        if (locationUpdater == null) {
            // a subscription the service has not applied yet is dropped.
            pendingSubscribeForLocationUpdates.set(-1);
        } else {
            locationUpdater.queueLocationUpdateDeregister(debugMsg, 0);
        }
    }

    /**
     * Restarts the 60-second wait before conversations are disconnected; does nothing while no
     * service exists.
     */
    public static void performMQTTDisconnectCheck() {
        if (locationUpdater != null) {
            locationUpdater.queueMqttDisconnectCheck(MQTT_DISCONNECTION_DELAY_SECONDS);
        }
    }



    // --- Google API connection methods


    private synchronized boolean buildGoogleApiClient() {
        // Returns true only when this call created the client. onStartCommand then returns at
        // once: connect() completes asynchronously and onConnected carries on. Synchronized, so
        // two callers cannot both build a client.
        if (googleApiClient == null) {
            Log.debug("Building Google API client");

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();

            return true;
        } else {
            return false;
        }
    }


    /**
     * Marks location services available before subscribing, since registration checks that flag.
     * The startup refresh is forced, so it runs even with no location sharing active, and is
     * checked for turn-off after 10 seconds.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.debug("Connected to Google API Services");
        locationServicesAvailable.set(true);


        reviveConversationManagerIfRequired();

        String debugMsg = "On startup, registering for location updates";
        Log.info(debugMsg);
        subscribeForLocationRefresh(INITIAL_STARTUP_TURN_OFF_CHECK_SECONDS, debugMsg, true);
    }

    /**
     * Returns null without permission; otherwise the fix the fused provider last cached, which may
     * also be null.
     */
    private Location getLastKnownLocationFromAndroid() {
        if (doNotHaveLocationPermissions()) {
            return null;
        } else {
            return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
    }


    /**
     * Only logged; locationServicesAvailable and the registration flag are left unchanged.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.error("Connection suspended to Google API Services");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.error("Lost connection to Google API Services");
    }


    /**
     * Runs on the LocationUpdater thread from a register message. A frequency of 0 does nothing,
     * and an existing registration at the same frequency is kept. With no desired frequency and no
     * forced refresh, nothing registers. Otherwise the frequency, raised to at least 1, becomes
     * current before the request is made, even if that request is later refused. Example:
     * registered at 1 s with 10 requested, 10 differs from 1, so current becomes 10 and a 10,000
     * ms request is made. Always returns true.
     */
    private boolean registerForAndroidLocationUpdates(long frequency_seconds) {


        if (frequency_seconds == 0) {
            String debugMsg = "Current desired conversation update frequency is 0, so not register for location updates";
            Log.debug(debugMsg);
            PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);
        } else {


            if (registeredForLocationUpdates.get() && currentConversationUpdateFrequency.get() == frequency_seconds) {
                String debugMsg = "No change needed in location update registration - not registering";
                Log.info(debugMsg);
                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);
            } else {

                if (desiredConversationUpdateFrequency.get() == 0 && !forcedLocationRegistration.get()) {
                    String debugMsg = "Desired conversation update freq = 0. Not registering for location";
                    Log.info(debugMsg);
                    PulseDebugNotifier.sendNotification(this, debugMsg);
                } else {

                    if (frequency_seconds <= 0) {
                        frequency_seconds = 1;
                    }

                    currentConversationUpdateFrequency.set(frequency_seconds);

                    registerForAndroidLocationUpdates();
                }

            }
        }

        return true;
    }

    /**
     * Requests high-accuracy fixes every currentConversationUpdateFrequency × 1000 ms (5 → 5000
     * ms) through a PendingIntent to this service, so each fix arrives in onStartCommand. Returns
     * false when the client is not connected or fine-location permission is missing. True means
     * only that the request was sent; registeredForLocationUpdates is set in the result callback.
     */
    private boolean registerForAndroidLocationUpdates() {

        if (!locationServicesAvailable.get()) {
            String debugMsg = "Location services not available, so cannot register for location updates";

            Log.error(debugMsg);
            PulseDebugNotifier.sendNotification(this, debugMsg);

            return false;
        }

        if (doNotHaveLocationPermissions()) {
            String debugMsg = "Cannot register for location updates as there is no permission";

            Log.error(debugMsg);
            PulseDebugNotifier.sendNotification(this, debugMsg);

            return false;
        }

        long frequency_seconds = currentConversationUpdateFrequency.get();
        if (frequency_seconds <= 0) {
            frequency_seconds = 1;
        }


        String debugMsg = "Registering for location updates freq: " + frequency_seconds;
        // currentGeoFenceLocation is set before inGeoFence can become true, so this dereference
        // follows a confirmed fence.
        debugMsg += " inGeoFence: " + (inGeoFence.get() ? currentGeoFenceLocation.getLatitude() + "," + currentGeoFenceLocation.getLongitude() : "no");

        Log.info(debugMsg);
        PulseDebugNotifier.sendNotification(this, debugMsg);

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(frequency_seconds * 1000);

        Intent thisService = new Intent(this, PulseLocationUpdaterService.class);
        // Location updates, geofences and removal all use request code 0 with this same service
        // intent, so they resolve to one PendingIntent; removeLocationUpdates depends on that to
        // find this registration.
        PendingIntent intent = PendingIntent.getService(this, 0, thisService, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, locationRequest, intent);

        pendingResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {

                String debugMsg;


                if (!status.isSuccess()) {

                    debugMsg = "Could not register for location updates: " + status.getStatusCode();
                    Log.error(debugMsg);

                    PulseDebugNotifier.sendNotification(getApplicationContext(), debugMsg);
                } else {
                    debugMsg = "Successfully registered for location updates";
                    Log.info(debugMsg);

                    PulseDebugNotifier.sendNotification(getApplicationContext(), debugMsg);
                    // Set only on success, so a failed request leaves the service treated as
                    // unregistered.
                    registeredForLocationUpdates.set(true);
                }
            }
        });

        return true;
    }

    /**
     * Deregister message handler. A non-negative frequency becomes current first; unsubscribe
     * passes 0, which ends the chain. Then the Android registration is removed.
     */
    private void unregisterForAndroidLocationUpdates(long frequency_seconds) {

        if (frequency_seconds >= 0) {
            Log.info("Changing conversation update frequency to " + frequency_seconds + " seconds");
            currentConversationUpdateFrequency.set(frequency_seconds);
        }


        unregisterForAndroidLocationUpdates();
    }

    /**
     * Does nothing unless registered. The flag is cleared as soon as removal is requested, not in
     * the result callback. An MQTT disconnect check is queued for 60 seconds later, and it
     * disconnects only if no registration has been made by then.
     */
    private void unregisterForAndroidLocationUpdates() {

        if (!registeredForLocationUpdates.get()) {
            Log.info("Not registered for location updates - hence not unregistering");
            return;
        }

        Intent thisService = new Intent(this, PulseLocationUpdaterService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, thisService, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.debug("De-registering from location updates");
        PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(
                googleApiClient, pendingIntent);

        registeredForLocationUpdates.set(false);

        // The static reference is null once onDestroy has run.
        if (locationUpdater != null) {
            locationUpdater.queueMqttDisconnectCheck(MQTT_DISCONNECTION_DELAY_SECONDS);
        }

        pendingResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {

                String debugMsg;
                if (!status.isSuccess()) {

                    debugMsg = "Could not de-register for location updates: " + status.getStatusCode();
                    Log.error(debugMsg);

                    PulseDebugNotifier.sendNotification(getApplicationContext(), debugMsg);
                } else {
                    debugMsg = "Successfully de-registered for location updates";
                    Log.info(debugMsg);

                    PulseDebugNotifier.sendNotification(getApplicationContext(), debugMsg);
                }
            }
        });
    }


    /**
     * True when the intent's geofencing event names geoFenceId and either reports an error or is
     * an exit transition. An error is treated like an exit, so the location still gets re-checked.
     */
    private boolean hasExitedGeoFence(Intent intent, String geoFenceId) {

        boolean requiresToCheckLocation = false;
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            List<Geofence> triggeredGeoFences = geofencingEvent.getTriggeringGeofences();

            boolean matched = isMatchingGeoFence(geoFenceId, triggeredGeoFences);

            if (!matched) {
                Log.debug("Geo fencing event is not for desired ID: " + geoFenceId);
            } else {
                int transitionType = geofencingEvent.getGeofenceTransition();

                // -1 means the intent did not carry a geo-fence transition
                if (transitionType != -1) {

                    if (geofencingEvent.hasError()) {
                        Log.error("Geo fencing event has an error: " + geofencingEvent.getErrorCode());
                        requiresToCheckLocation = true;
                    } else {
                        if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            Log.info("Exited location update trigger geo-fence");
                            requiresToCheckLocation = true;
                        }
                    }
                }
            }
        }

        return requiresToCheckLocation;
    }

    /**
     * A null list gives false, and StringUtils.equals compares ids without failing on a null
     * request id.
     */
    private boolean isMatchingGeoFence(String geoFenceId, List<Geofence> triggeredGeoFences) {
        boolean matched = false;

        if (triggeredGeoFences == null) {
            return false;
        }

        for (Geofence geofence : triggeredGeoFences) {
            Log.debug("Geo fencing event for ID " + geofence.getRequestId());
            if (StringUtils.equals(geofence.getRequestId(), geoFenceId)) {
                Log.debug("Found matching exit event for geo fence " + geoFenceId);
                matched = true;
                break;
            }
        }


        return matched;
    }

    /**
     * Ignores null. Stores the fix and its time, asks MovementChecker to re-check the fences and
     * publishes a LocationInfo to LocationManager; this method itself does not update
     * conversations.
     */
    private void updateLastLocation(Location location) {
        if (location != null) {
            lastLocation.set(location);
            lastLocationTimeStamp.set(System.currentTimeMillis());

            if (movementChecker != null) {
                movementChecker.queueGeoFenceCreationCheck();
            }

            LocationInfo currentLocationInfo = getPulseLocationInfoFromLocation(location);
            LocationManager.getInstance().setCurrentLocationInfo(currentLocationInfo);

        }
    }

    /**
     * Copies latitude, longitude, speed (as velocity) and altitude; the trigger type is left for
     * the caller to set.
     */
    private LocationInfo getPulseLocationInfoFromLocation(Location location) {
        LocationInfo locationInfo = new LocationInfo();

        locationInfo.setLatitude(location.getLatitude());
        locationInfo.setLongitude(location.getLongitude());
        locationInfo.setVelocity(location.getSpeed());
        locationInfo.setAltitude(location.getAltitude());
        return locationInfo;
    }


    /**
     * Skips quietly when no initialised conversation manager exists.
     */
    private void updateConversations(LocationInfo locationInfo) {

        Log.debug("Updating conversations with location: lat: " + locationInfo.getLatitude()
                + " lon: " + locationInfo.getLongitude());


        ConversationManager conversationManager = ConversationManager.getInitializedInstance();
        if (conversationManager == null) {
            Log.debug("No conversation manager available, cannot update conversations");
            return;
        }

        Log.debug("Updating conversations with location info");
        conversationManager.updateConversationsWithLocationInfo(locationInfo);


    }

    private void reviveConversationManagerIfRequired() {
        ConversationManager.reviveIfRequired(conversationLoadCompletedDetector, getApplicationContext());
    }

    /**
     * Creates a 200 m and then a 500 m exit fence around location, after checking fine-location
     * permission, a non-null location and active sharing; any failed check returns without adding
     * fences. inGeoFence is not updated here but in the asynchronous add callbacks.
     */
    private void enterGeoFence(Location location) {
        // Note : we don't care about sending geo fence requests if location sharing is not active.
        if (doNotHaveLocationPermissions()) {
            Log.error("No location permissions, cannot enter geo-fence");
            return;
        }

        if (location == null) {
            String errMsg = "No proper location available to enter geo-fence";
            Log.error(errMsg);

            PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, errMsg);
            return;
        }

        if (!isLocationSharingActive()) {
            String errMsg = "No location sharing active. Not entering geo-fence";
            Log.debug(errMsg);
            return;
        }

        Intent thisService = new Intent(this, PulseLocationUpdaterService.class);
        // Same PendingIntent as the location updates, so fence exits also arrive in
        // onStartCommand.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, thisService, PendingIntent.FLAG_UPDATE_CURRENT);

        String debugMsg = "Entering geo-fence at location " + location.getLatitude() + ", " + location.getLongitude();
        Log.info(debugMsg);
        PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);


        createGeoFence(location, pendingIntent, MOVING_GEOFENCE_SMALL_NAME, MOVING_GEOFENCE_RADIUS_SMALL_METERS);
        createGeoFence(location, pendingIntent, MOVING_GEOFENCE_LARGE_NAME, MOVING_GEOFENCE_RADIUS_LARGE_METERS);


    }

    /**
     * Builds a never-expiring (-1), exit-only circular fence and adds it with
     * INITIAL_TRIGGER_EXIT, which fires at once if the device is already outside the circle. On
     * success the centre is recorded and the per-fence flag set; on failure the flag is cleared.
     * Each fence's callback writes currentGeoFenceLocation, with the same location for both.
     */
    private void createGeoFence(final Location location, PendingIntent pendingIntent, final String id, float radius) {
        Geofence.Builder geoBuilder = new Geofence.Builder();

        Geofence geofence = geoBuilder
                .setRequestId(id)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
        GeofencingRequest geofencingRequest = requestBuilder
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofence(geofence)
                .build();

        PendingResult<Status> statusPendingResult =
                LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, pendingIntent);

        statusPendingResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {

                if (!status.isSuccess()) {
                    Log.error("Could not add location update trigger geo-fence: " + status.getStatusCode());
                    PulseDebugNotifier.sendNotification(getApplicationContext(), "Error in setting geo-fence "
                            + id + " " + status.getStatusCode());
                    geoFenceCreationResultUpdate(id, false);
                } else {
                    Log.info("Successfully added location update trigger geo-fence");
                    currentGeoFenceLocation = location;

                    PulseDebugNotifier.sendNotification(getApplicationContext(), "Successfully added geo-fence " + id);
                    geoFenceCreationResultUpdate(id, true);
                }
            }
        });
    }

    /**
     * Small then large; each clears its flag before the removal result arrives.
     */
    private void deleteGeoFences() {
        deleteGeoFence(MOVING_GEOFENCE_SMALL_NAME);
        deleteGeoFence(MOVING_GEOFENCE_LARGE_NAME);

    }

    /**
     * Sets the flag for the given id and recomputes inGeoFence as either flag. Example: the small
     * fence fails and the large succeeds, so inGeoFence is true. An unknown id changes no flag but
     * still recomputes.
     */
    private void geoFenceCreationResultUpdate(String id, boolean result) {

        switch (id) {
            case MOVING_GEOFENCE_LARGE_NAME:
                if (result) {
                    inLargeGeoFence.set(true);
                } else {
                    inLargeGeoFence.set(false);
                }
                break;

            case MOVING_GEOFENCE_SMALL_NAME:
                if (result) {
                    inSmallGeoFence.set(true);
                } else {
                    inSmallGeoFence.set(false);
                }
                break;
        }

        inGeoFence.set(inSmallGeoFence.get() || inLargeGeoFence.get());

    }

    /**
     * The flag is cleared before the API is called, so checkEnterGeoFence stops treating the fence
     * as valid even if removal later fails.
     */
    private void deleteGeoFence(String id) {
        geoFenceCreationResultUpdate(id, false);

        PendingResult<Status> statusPendingResult =
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, Collections.singletonList(id));

        statusPendingResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {

                String debugMsg;
                if (!status.isSuccess()) {
                    debugMsg = "Could not delete location update trigger geo-fence: " + status.getStatusCode();
                    Log.error(debugMsg);
                    PulseDebugNotifier.sendNotification(getApplicationContext(), debugMsg);
                } else {
                    debugMsg = "Successfully deleted location update trigger geo-fence";
                    Log.info(debugMsg);
                    PulseDebugNotifier.sendNotification(getApplicationContext(), debugMsg);
                }
            }
        });
    }

    /**
     * Hands the presence status to the conversation manager; skipped when none is initialised.
     */
    private void publishPresenceOnConversations(ParticipantPresenceStatus presenceStatus) {

        ConversationManager conversationManager = ConversationManager.getInitializedInstance();
        if (conversationManager == null) {
            Log.debug("No conversation manager available");

            return;
        }

        Log.debug("Updating conversations with presence" + presenceStatus);
        conversationManager.updateConversationsWithPresenceStatus(presenceStatus);
    }

    /**
     * The notification is sent only when the manager reports that it disconnected.
     */
    private void disconnectConversations() {
        ConversationManager conversationManager = ConversationManager.getInitializedInstance();
        if (conversationManager == null) {
            Log.debug("No conversation manager available for disconnecting conversations");

            return;
        }

        boolean disconnected = conversationManager.disconnectConversations();
        if (disconnected) {
            String debugMsg = "Disconnected conversations from MQTT";
            Log.debug(debugMsg);
            PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);
        }
    }

    /**
     * Checks only ACCESS_FINE_LOCATION; true means it is missing, and the lack is logged on each
     * call.
     */
    private boolean doNotHaveLocationPermissions() {
        boolean doNotHavePermissions = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.error("No ACCESS_FINE_LOCATION permission");
            doNotHavePermissions = true;
        }
        return doNotHavePermissions;
    }


    /**
     * Looper thread that runs registration, the conversation update chain and the delayed checks
     * one at a time. Queue methods may be called from any thread; each does nothing while handler
     * is still null.
     */
    private class LocationUpdater implements Runnable {
        /**
         * Message codes for handleMessage. removeMessages uses them to keep at most one pending
         * update chain and one pending MQTT check.
         */
        private static final int MSG_CONVERSATION_UPDATE = 1;
        private static final int MSG_LOCATION_UPDATE_REGISTER = 2;
        private static final int MSG_LOCATION_UPDATE_DEREGISTER = 3;
        private static final int MSG_WAKEUP_REFRESH_TURN_OFF_CHECK = 4;
        private static final int MSG_MQTT_DISCONNECT_CHECK = 5;


        Handler handler;
        /**
         * Acquired at the start of each message and released at its end; needs pm to be set before
         * this object is built.
         */
        PowerManager.WakeLock locationUpdateWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "LocationUpdate");

        private AtomicBoolean threadStarted = new AtomicBoolean(false);
        private final SafeWaitNotify safeWaitNotify = new SafeWaitNotify();

        /**
         * Blocks the caller until run has created the handler and called doNotify, so messages
         * queued right after startThread are not dropped by the null checks.
         */
        private void startThread() {
            if (!threadStarted.get()) {
                new Thread(this).start();
                threadStarted.set(true);
                safeWaitNotify.doWait();
            }
        }


        @Override
        public void run() {
            Log.info("LocationUpdater thread has started");
            // The Handler created below binds to this thread's Looper, so all its messages run on
            // this thread.
            Looper.prepare();

            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    locationUpdateWakeLock.acquire();

                    switch (msg.what) {
                        case MSG_CONVERSATION_UPDATE:
                            // Nothing is sent while no fix has arrived yet, but the chain still
                            // re-queues below.
                            Location location = lastLocation.get();
                            if (location != null) {
                                LocationInfo locationInfo = getPulseLocationInfoFromLocation(location);

                                // Device location update while a continuous registration is in
                                // force, otherwise background fetch.
                                if (registeredForLocationUpdates.get()) {
                                    locationInfo.setTriggerType(LocationInfo.TriggerType.DEVICE_LOCATION_UPDATE);
                                } else {
                                    locationInfo.setTriggerType(LocationInfo.TriggerType.BACKGROUND_FETCH);
                                }
                                updateConversations(locationInfo);
                            }

                            // Re-queues while the current frequency is above 0; for example 5 →
                            // the next update comes 5000 ms later. A frequency of 0 ends the chain
                            // after this run.
                            long updateFreq = currentConversationUpdateFrequency.get();
                            if (updateFreq > 0) {
                                queueRepeatedConversationUpdate(updateFreq);
                            }

                            break;

                        case MSG_LOCATION_UPDATE_REGISTER:
                            // msg.obj holds the boxed Long from the queue methods; the cast
                            // expects exactly that type.
                            registerForAndroidLocationUpdates((Long) msg.obj);
                            break;

                        case MSG_LOCATION_UPDATE_DEREGISTER:
                            unregisterForAndroidLocationUpdates((Long) msg.obj);
                            break;

                        case MSG_WAKEUP_REFRESH_TURN_OFF_CHECK:
                            // Unsubscribes only if nothing asked for updates since the short
                            // refresh began. A real subscription keeps the desired frequency
                            // non-zero and gets it back.
                            forcedLocationRegistration.set(false);
                            long desiredFreq = desiredConversationUpdateFrequency.get();
                            if (desiredFreq == 0) {
                                unsubscribeForLocationUpdates("Wakeup refresh turn off");
                            } else if (desiredFreq != currentConversationUpdateFrequency.get()) {
                                setupLocationUpdateSubscription("Wakeup refresh turn off", desiredFreq);
                            }
                            break;

                        case MSG_MQTT_DISCONNECT_CHECK:

                            // Conversations stay connected while continuous location updates are
                            // registered.
                            if (!registeredForLocationUpdates.get()) {
                                disconnectConversations();
                            }

                            break;
                    }

                    locationUpdateWakeLock.release();
                }
            };

            safeWaitNotify.doNotify();

            Looper.loop();
        }

        /**
         * Example: 10 → the first update comes after 10,000 ms; 0 → at once.
         */
        void queueRepeatedConversationUpdate(long frequency_seconds) {
            if (handler != null) {
                Log.debug("Queuing repeated conversation update at frequency (seconds) " + frequency_seconds);
                // One chain of updates: a queued update is replaced, as each one re-queues itself.
                handler.removeMessages(MSG_CONVERSATION_UPDATE);
                handler.sendEmptyMessageDelayed(MSG_CONVERSATION_UPDATE, frequency_seconds * 1000);
            }
        }

        /**
         * Queues an immediate update without removing the chain. Once handled it re-queues only
         * through queueRepeatedConversationUpdate, which removes pending updates, so chains do not
         * multiply.
         */
        void queueOneTimeConversationUpdate() {
            if (handler != null) {
                Log.debug("Queuing single conversation update ");
                handler.sendEmptyMessage(MSG_CONVERSATION_UPDATE);
            }
        }

        /**
         * Register requests are not merged; registerForAndroidLocationUpdates skips those that
         * change nothing.
         */
        void queueLocationUpdateRegister(String debugMsg, long frequency_seconds) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = MSG_LOCATION_UPDATE_REGISTER;
                msg.obj = frequency_seconds;
                Log.debug("Queuing LOCATION UPDATE REGISTER freq = " + frequency_seconds + " Reason: " + debugMsg);

                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);

                handler.sendMessage(msg);
            }
        }

        /**
         * The frequency travels as msg.obj; unsubscribe passes 0.
         */
        void queueLocationUpdateDeregister(String debugMsg, long frequency_seconds) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = MSG_LOCATION_UPDATE_DEREGISTER;
                msg.obj = frequency_seconds;

                Log.debug("Queuing LOCATION UPDATE DE-REGISTER command");
                handler.sendMessage(msg);

                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);
            }
        }

        /**
         * Pending checks are not removed, so overlapping refreshes each get their own check; for
         * example 30 → 30,000 ms.
         */
        void queueWakeupRefreshTurnOffCheck(int checkAfter) {
            if (handler != null) {
                Log.debug("Queuing LOCATION WAKEUP REFRESH TURN OFF CHECK");
                handler.sendEmptyMessageDelayed(MSG_WAKEUP_REFRESH_TURN_OFF_CHECK, checkAfter * 1000);
            }
        }

        /**
         * Replaces any pending check, so the 60 seconds count from the latest call.
         */
        void queueMqttDisconnectCheck(int checkAfter) {
            if (handler != null) {
                Log.debug("Queuing MQTT DISCONNECT CHECK");
                handler.removeMessages(MSG_MQTT_DISCONNECT_CHECK);
                handler.sendEmptyMessageDelayed(MSG_MQTT_DISCONNECT_CHECK, checkAfter * 1000);
            }
        }
    }

    /**
     * Second looper thread. It re-centres the exit fences when a new fix is stored and runs
     * background refreshes, holding its own partial wake lock per message.
     */
    private class MovementChecker implements Runnable {
        private static final int GEOFENCE_CREATION_CHECK_MSG = 1;
        private static final int BACKGROUND_LOCATION_REFRESH_MSG = 2;


        Handler handler;
        Location previousLocation;
        Location currentLocation;


        long lastCheckTimeStamp = 0;

        private AtomicBoolean threadStarted = new AtomicBoolean(false);
        private AtomicInteger queuedGeoFenceCreationChecks = new AtomicInteger(0);

        PowerManager.WakeLock movementWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MovementChecker");

        final SafeWaitNotify safeWaitNotify = new SafeWaitNotify();


        private void startThread() {
            if (!threadStarted.get()) {

                // Snapshot of the last fix, taken before the thread starts.
                previousLocation = lastLocation.get();
                new Thread(this).start();
                threadStarted.set(true);
                safeWaitNotify.doWait();
            }
        }

        /**
         * Sent for every stored fix; each message re-reads lastLocation when handled.
         */
        void queueGeoFenceCreationCheck() {
            if (handler != null) {
                handler.sendEmptyMessage(GEOFENCE_CREATION_CHECK_MSG);
            }
        }

        /**
         * Schedules one refresh 300,000 ms ahead; handling it does not queue another.
         */
        void queueRepeatedBackGroundLocationRefresh() {
            if (handler != null) {

                handler.sendEmptyMessageDelayed(BACKGROUND_LOCATION_REFRESH_MSG,
                        BACKGROUND_LOCATION_REFRESH_FREQUENCY_MINUTES * 60 * 1000);
            }
        }


        @Override
        public void run() {
            Log.info("MovementChecker thread has started");
            Looper.prepare();

            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    movementWakeLock.acquire();

                    switch (msg.what) {

                        case GEOFENCE_CREATION_CHECK_MSG:
                            // Takes the newest fix at handling time, not the one current when the
                            // message was queued.
                            currentLocation = lastLocation.get();

                            checkEnterGeoFence();
                            break;


                        case BACKGROUND_LOCATION_REFRESH_MSG:
                            doBackgroundLocationRefresh();

                            break;

                    }

                    movementWakeLock.release();
                }
            };

            safeWaitNotify.doNotify();

            Looper.loop();
        }

        /**
         * Skips when no manager exists or no sharing is active. Otherwise it takes the fused
         * provider's cached fix, stores it through updateLastLocation, which also queues a fence
         * check, and passes it straight to conversations; no trigger type is set on this
         * LocationInfo.
         */
        private void doBackgroundLocationRefresh() {
            String debugMsg;
            ConversationManager conversationManager = ConversationManager.getInitializedInstance();
            if (conversationManager == null) {
                debugMsg = "Background loc refresh:conversation manager not available";
                Log.debug(debugMsg);
                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);

                return;
            }

            if (!conversationManager.anyLocationSharingActive()) {
                debugMsg = "Background loc refresh:no location sharing active";
                Log.debug(debugMsg);
                return;
            }

            Location location = getLastKnownLocationFromAndroid();
            if (location != null) {
                debugMsg = "Background loc refresh:updating conversations with location " + location.getLatitude() + ", " + location.getLongitude();

                Log.debug(debugMsg);
                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);

                updateLastLocation(location);
                updateConversations(getPulseLocationInfoFromLocation(location));
            } else {
                debugMsg = "Background loc refresh:did not get last known location from Android";
                Log.debug(debugMsg);
                PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, debugMsg);
            }

        }

        /**
         * A current fence is kept. A stale one is deleted before new fences are created around
         * currentLocation. With no fence, fences are created directly, and enterGeoFence's own
         * checks may still refuse.
         */
        private void checkEnterGeoFence() {

            if (inGeoFence.get()) {

                if (!isNewGeoFenceRequired(currentLocation)) {
                    // In valid geo fence.
                    Log.debug("Already in a geo-fence.");
                    return;
                } else {
                    String msg = "Old geo-fence is stale";
                    Log.info(msg);
                    PulseDebugNotifier.sendNotification(PulseLocationUpdaterService.this, msg);
                }

                deleteGeoFences();

            }


            enterGeoFence(currentLocation);
        }

        /**
         * Stale when the distance from the fence centre exceeds 700 m: at 650 m the fence is kept,
         * at 750 m it is replaced. A missing location or centre counts as stale.
         */
        private boolean isNewGeoFenceRequired(Location currentLocation) {
            if (currentLocation != null && PulseLocationUpdaterService.this.currentGeoFenceLocation != null) {
                float distance = currentLocation.distanceTo(PulseLocationUpdaterService.this.currentGeoFenceLocation);
                return distance > MOVING_GEOFENCE_RADIUS_LARGE_METERS + MOVING_GEOFENCE_RADIUS_SMALL_METERS;
            }

            Log.debug("Cannot determine if new geo fence is required. Assuming it is.");
            return true;
        }
    }

    // Re-initialises the pulse manager once conversations have finished loading.
    private class ConversationLoadCompletedDetector implements ConversationManager.ConversationLoadCompletedCallBack {

        /**
         * PulseManager is initialised with the owner participant before the conversations are
         * asked to refresh their pulses.
         */
        @Override
        public void conversationLoadCompleted(ConversationManager conversationManager) {
            Log.debug("Reviving pulse manager");
            Participant ownerParticipant = conversationManager.getOwnerParticipant();
            PulseManager.initialize(ownerParticipant, getApplicationContext());


            conversationManager.refreshPulsesOnConversations();
        }
    }
}
