package com.jalbeza.kin.pulselib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalbeza.kin.pulselib.events.NewIncomingConversationEvent;
import com.jalbeza.kin.pulselib.internal.location.PulseLocationUpdaterService;
import com.jalbeza.kin.pulselib.internal.pulse.PulseServerConstants;

import com.jalbeza.kin.pulselib.internal.persistence.PulseDbManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a run on this machine: the pulse server's stand-in on the port the setting
 * names, the setting pointed at it, Paho's MqttService bound, and the main looper idled.
 */
public final class PulseHost {
    /**
     * One server process serves every test in the JVM; it is started by the first call to start().
     */
    private static Process server;

    private PulseHost() {
    }

    public static Application start() throws Exception {
        // The host is set on every call, before anything connects.
        PulseServerConstants.PULSE_SERVER_HOST = "127.0.0.1";
        if (server == null) {
            startServer();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run a real bind, so the binder from a built MqttService is
        // registered for that component.
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent(app, MqttService.class)));
        // Granted so that the location updater may request GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    /**
     * Starts the location updater as the app does and delivers the start to the service, as
     * Android would; returns the running service.
     */
    public static ServiceController<PulseLocationUpdaterService> startLocationUpdater(
            Application app) throws InterruptedException {
        PulseManager.startLocationUpdater(app);
        ServiceController<PulseLocationUpdaterService> service = Robolectric.buildService(
                PulseLocationUpdaterService.class, shadowOf(app).getNextStartedService()).create();
        // The first start gets startId 1; later deliveries count up from there.
        service.startCommand(0, 1);
        waitFor("location services", PulseManager::isLocationServiceAvailable);
        return service;
    }

    /**
     * Delivers the starts the service's PendingIntents made to the running service.
     */
    public static void deliverStarts(Application app, ServiceController<?> service) {
        Intent intent;
        // Every recorded start is consumed; starts for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.get().getClass().getName())) {
                // startId is static, so ids keep rising across calls and tests: the first delivery
                // gets 2.
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private static int startId = 1;

    /** The owner of this device. */
    public static final Participant ME = new Participant("100", "+15550100");

    /**
     * This device as the app starts it: the library initialized, the location updater running.
     */
    public static ConversationManager startDevice(Application app) throws InterruptedException {
        ConversationManager manager = PulseManager.initialize(ME, app).getConversationManager();
        startLocationUpdater(app);
        waitFor("connection", PulseManager::isConnectedToMqttServer);
        return manager;
    }

    /**
     * The peer starts sharing with us until the end it names; returns the conversation we join.
     */
    public static Conversation joinedBy(Peer peer, Events events, long endSeconds) throws Exception {
        // The pulse name for peer 200 is data_100_200.
        String pulse = "data_100_" + peer.id;
        peer.subscribe("pulse/" + pulse + "/#");
        peer.sendControl(ME.getId(), peer.message("INITIATE_CONVERSATION", pulse, 0, endSeconds, 1.5, 2.5));
        waitFor("incoming conversation", () -> !events.of(NewIncomingConversationEvent.class).isEmpty());
        // This takes the first incoming conversation the recorder holds.
        return events.of(NewIncomingConversationEvent.class).get(0).getConversation();
    }

    /**
     * A restart of the app's process: the library's singletons are gone, what is on disk stays.
     */
    public static void restartProcess() throws ReflectiveOperationException {
        // Each listed class must have a static field named instance, or NoSuchFieldException ends
        // the run.
        for (Class<?> singleton : new Class<?>[] {PulseManager.class, ConversationManager.class,
                com.jalbeza.kin.pulselib.internal.location.LocationManager.class,
                PulseDbManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static void startServer() throws Exception {
        // node must be on the PATH, and the folder is resolved from the test's working directory.
        // stderr is merged, so an error can be the first line.
        ProcessBuilder builder = new ProcessBuilder("node", "server.js",
                String.valueOf(PulseServerConstants.PULSE_SERVER_PORT))
                .directory(new File("stubs/pulse-server")).redirectErrorStream(true);
        server = builder.start();
        // The hook waits for the process to end, so the port is free when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // This blocks until the server prints its first line; it is null if the server exits
        // without output.
        String line = out.readLine();
        if (line == null || !line.contains("listening")) {
            fail("pulse server did not start: " + line);
        }
    }

    /**
     * Idles the main looper, where the MQTT callbacks land, until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The timeout is 20 s, polled every 20 ms: about 1000 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so that callbacks posted to it have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Records every event the library posts.
     */
    public static class Events {
        public final List<Object> posted = new ArrayList<>();

        public Events() {
            // The recorder is never unregistered: every recorder made earlier keeps recording.
            EventBus.getDefault().register(this);
        }

        /**
         * Subscribing to Object receives every event, through EventBus's event inheritance.
         */
        @Subscribe
        public synchronized void on(Object event) {
            posted.add(event);
        }

        @SuppressWarnings("unchecked")
        public synchronized <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Object event : posted) {
                if (type.isInstance(event)) {
                    found.add((T) event);
                }
            }
            return found;
        }
    }
}
