/*
 * Per-participant conversation snapshot: whether they share location and until when, their last
 * location, last-seen and last-stop times, phone number and presence. Only code in this package
 * can change the sharing, location, timestamp and phone fields, while watching, presence and the
 * last stop time are publicly settable. The transient fields are skipped by Java and by Gson's
 * default serialization, so they reset to their initial values after a stored copy is read back.
 */
package com.jalbeza.kin.pulselib;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ParticipantConversationStatus {
    private boolean isSharingLocation = false;
    /**
     * A value of -1 means no sharing end time has been set yet. The one-to-one conversation stores
     * wall-clock milliseconds here.
     */
    private long sharingEndTimeStamp = -1;
    private LocationInfo locationInfo;
    /**
     * A value of -1 means the participant has not been seen yet. The one-to-one conversation
     * converts seconds to milliseconds before storing, for example 1700 becomes 1700000.
     */
    private long lastSeenTimeStamp = -1;
    private String phoneNumber;
    private transient boolean watching = false;
    /**
     * INVALID marks that no presence message has arrived yet, because that constant has no mapping
     * from a server code.
     */
    private transient ParticipantPresenceStatus presenceStatus = ParticipantPresenceStatus.INVALID;
    /**
     * A value of -1 means no stop has been recorded.
     */
    private long lastSharingStopTimeStamp = -1;

    ParticipantConversationStatus() {
    }

    public boolean isSharingLocation() {
        return isSharingLocation;
    }

    void setSharingLocation(boolean sharingLocation) {
        isSharingLocation = sharingLocation;
    }

    public long getSharingEndTimeStamp() {
        return sharingEndTimeStamp;
    }

    void setSharingEndTimeStamp(long sharingEndTimeStamp) {
        this.sharingEndTimeStamp = sharingEndTimeStamp;
    }

    public long getLastSeenTimeStamp() {
        return lastSeenTimeStamp;
    }

    void setLastSeenTimeStamp(long lastSeenTimeStamp) {
        this.lastSeenTimeStamp = lastSeenTimeStamp;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isWatching() {
        return watching;
    }

    public void setWatching(boolean watching) {
        this.watching = watching;
    }

    public ParticipantPresenceStatus getPresenceStatus() {
        return presenceStatus;
    }

    public void setPresenceStatus(final ParticipantPresenceStatus presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public long getLastSharingStopTimeStamp() {
        return lastSharingStopTimeStamp;
    }

    public void setLastSharingStopTimeStamp(final long lastSharingStopTimeStamp) {
        this.lastSharingStopTimeStamp = lastSharingStopTimeStamp;
    }

    @Override
    public String toString() {
        // Leaves out the watching flag, the presence status and the last stop time. It labels the
        // sharing flag "areWeSharingLocation".
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("areWeSharingLocation", isSharingLocation)
                .append("sharingEndTimeStamp", sharingEndTimeStamp)
                .append("lastSeenTimeStamp", lastSeenTimeStamp)
                .append("locationInfo", locationInfo)
                .append("phoneNumber", phoneNumber)
                .toString();
    }
}
