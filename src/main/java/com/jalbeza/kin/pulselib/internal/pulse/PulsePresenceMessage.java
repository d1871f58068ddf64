/*
 * Holds a participant's presence report decoded from a pulse message: a status code, a timestamp,
 * battery state and percentage, and free text. fromPulseMessage parses the message's string form
 * with Gson, and getStatus turns the stored integer code back into a ParticipantPresenceStatus.
 */
package com.jalbeza.kin.pulselib.internal.pulse;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalbeza.kin.pulselib.ParticipantPresenceStatus;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

public class PulsePresenceMessage
{
    private static final PulseLogger Log = LogFactory.getLogger("PulsePresenceMessage: ");

    /**
     * Gson keeps field initializers when the class has a no-argument constructor, so JSON without
     * "stat" leaves the INVALID code here.
     */
    private int stat = ParticipantPresenceStatus.INVALID.getStatusCode();
    private double ts ;
    private int bs ;
    private int bp ;

    private String info ;

    private static transient  Gson gson = new Gson();

    public ParticipantPresenceStatus getStatus() {
        return ParticipantPresenceStatus.getStatus(stat);
    }

    public double getTimeStamp() {
        return ts;
    }

    public int getBatteryState() {
        return bs;
    }

    public int getBatteryPercentage() {
        return bp;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Stores only the numeric code, which getStatus converts back.
     */
    public void setStatus(ParticipantPresenceStatus status) {
        this.stat = status.getStatusCode();
    }

    public void setTimeStamp(double ts) {
        this.ts = ts;
    }

    public void setBatteryState(int bs) {
        this.bs = bs;
    }

    public void setBatteryPercentage(int bp) {
        this.bp = bp;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Any JsonSyntaxException is logged with the message and yields null, so callers must check
     * the result.
     */
    @Nullable
    public static PulsePresenceMessage fromPulseMessage(PulseMessage message)
    {
        PulsePresenceMessage msg = null;
        String json = message.toString();
        try {
            msg = gson.fromJson(json, PulsePresenceMessage.class);
        }
        catch (JsonSyntaxException  t)
        {
            Log.error("Error in decoding message. Error: " + t + " message: "  + message );
        }
        return msg;
    }
}
