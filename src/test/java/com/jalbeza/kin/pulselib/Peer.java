package com.jalbeza.kin.pulselib;

import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalbeza.kin.pulselib.internal.pulse.PulseServerConstants;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The other device of a conversation: a plain Paho client speaking the pulse topics and JSON.
 */
public class Peer {
    public final String id;
    public final String number;
    public final Participant participant;
    private final MqttClient client;
    /** Each received message as {topic, payload}. */
    public final List<String[]> received = new CopyOnWriteArrayList<>();

    public Peer(String id, String number) throws MqttException {
        this.id = id;
        this.number = number;
        this.participant = new Participant(id, number);
        // nanoTime in the client id keeps two peers with one id, or a peer made again, from
        // sharing a client id, which an MQTT broker answers by dropping the older connection.
        client = new MqttClient("ws://127.0.0.1:" + PulseServerConstants.PULSE_SERVER_PORT
                + "/peer/" + id, "peer" + id + "-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // A clean session carries no subscriptions or queued messages over from an earlier
        // connection.
        options.setCleanSession(true);
        client.connect(options);
        // Invitations arrive here: for id 200, pulse/ctrl200/200/data.
        subscribe("pulse/ctrl" + id + "/" + id + "/data");
    }

    public void subscribe(String topic) throws MqttException {
        // QoS 1; each payload is decoded as UTF-8 and stored with its topic.
        client.subscribe(topic, 1, (t, message) ->
                received.add(new String[] {t, new String(message.getPayload(), StandardCharsets.UTF_8)}));
    }

    public void publish(String topic, String json, boolean retained) throws MqttException {
        // Retained messages are kept by the broker and given to later subscribers, which the group
        // tests rely on.
        client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, retained);
    }

    /** Publishes a location data message of ours on the data pulse. */
    public void sendData(String pulseName, JsonObject message) throws MqttException {
        publish("pulse/" + pulseName + "/" + id + "/data", message.toString(), false);
    }

    public void sendPresence(String pulseName, ParticipantPresenceStatus status) throws MqttException {
        JsonObject presence = new JsonObject();
        presence.addProperty("stat", status.getStatusCode());
        // ts here is in milliseconds, unlike the epoch seconds in message.
        presence.addProperty("ts", System.currentTimeMillis());
        publish("pulse/" + pulseName + "/" + id + "/presence", presence.toString(), true);
    }

    /** Sends a control message to the target's control pulse. */
    public void sendControl(String targetId, JsonObject message) throws MqttException {
        // A target id of 100 gives pulse/ctrl100/100/data.
        publish("pulse/ctrl" + targetId + "/" + targetId + "/data", message.toString(), false);
    }

    /**
     * A location data message as the library's conversations write it.
     */
    public JsonObject message(String type, String pulseName, int conversationType,
                              long endSeconds, double lat, double lon) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("cid", id);
        json.addProperty("num", number);
        json.addProperty("uuid", pulseName);
        json.addProperty("ctype", conversationType);
        // ts and end are both epoch seconds.
        json.addProperty("ts", System.currentTimeMillis() / 1000);
        json.addProperty("end", endSeconds);
        json.addProperty("lat", lat);
        json.addProperty("lon", lon);
        return json;
    }

    /**
     * Waits, idling the device's main looper, for a message on a topic ending with the suffix
     * whose payload contains the text; returns its payload as JSON.
     */
    public JsonObject await(String topicSuffix, String text) throws InterruptedException {
        // One-element array so the lambda can hand the match back.
        final String[][] found = new String[1][];
        PulseHost.waitFor(topicSuffix + " " + text, () -> {
            for (String[] message : received) {
                // The earliest matching message wins, so an older match satisfies a later await
                // unless received was cleared first.
                if (message[0].endsWith(topicSuffix) && message[1].contains(text)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        String payload = found[0][1];
        // An empty payload yields an empty object rather than going to the parser.
        return payload.isEmpty() ? new JsonObject() : JsonParser.parseString(payload).getAsJsonObject();
    }

    public void close() {
        try {
            client.disconnect();
        } catch (MqttException e) {
            // A failed disconnect fails the test.
            fail("peer disconnect: " + e);
        }
    }
}
