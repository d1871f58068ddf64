/*
 * Tracks one group location-sharing conversation over a data pulse: who the members are, each
 * member's sharing and presence status, and the group name and headline. Incoming data-pulse
 * messages are routed by topic to handlers for membership, group info or location data. These
 * handlers update participantConversationStatusMap and targetParticipants and raise events.
 * Invites, removals, group-info changes and leaving all need a usable data pulse. When the pulse
 * is not ready, they are recorded in the pending sets and flags and replayed by
 * onConnectionComplete. Invitations go out twice: as membership info on the data pulse and as a
 * control message to each invitee over its own control pulse. Failed control sends are kept in
 * controlPulseMap until pendingControlMessageSent reports delivery.
 */
package com.jalbeza.kin.pulselib;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.jalbeza.kin.pulselib.events.GroupInfoUpdatedEvent;
import com.jalbeza.kin.pulselib.events.GroupMemberAddEvent;
import com.jalbeza.kin.pulselib.events.GroupMemberRemoveEvent;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;
import com.jalbeza.kin.pulselib.internal.location.LocationManager;
import com.jalbeza.kin.pulselib.internal.pulse.PublisherControlPulse;
import com.jalbeza.kin.pulselib.internal.pulse.Pulse;
import com.jalbeza.kin.pulselib.internal.pulse.PulseLocationDataMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessageType;
import com.jalbeza.kin.pulselib.internal.pulse.PulsePresenceMessage;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Representation of a group conversation. Group data is published on the data pulse, with
 * membership changes under info/group/&lt;member-id&gt; and group info changes under
 * info/groupinfo/0. The group admin sends a control message to every member being invited.
 */
public class GroupConversation extends AbstractConversation implements Conversation {
    /**
     * Value of "status" in a member info message that marks the member as active; any other value,
     * including a missing field, is handled as a removal.
     */
    private static final int GROUP_MEMBER_ACTIVE = 1;
    private static final transient PulseLogger Log = LogFactory.getLogger(GroupConversation.class.getSimpleName());
    /**
     * One Gson instance shared by all conversations, used both to serialize outgoing control and
     * group-info messages and to parse incoming member info.
     */
    private static final transient Gson gson = new Gson();

    /**
     * Replaced by updateGroupInfo only when a non-blank name that differs from the current one
     * arrives.
     */
    private String groupName;
    private Participant groupAdmin;
    /**
     * Invitees whose control message has not yet been delivered; entries leave only through
     * sendControlMessages or pendingControlMessageSent, so doInviteMembers keeps retrying the
     * rest.
     */
    private Set<Participant> pendingInviteParticipants = new ConcurrentSkipListSet<>();
    @Nullable
    private LocationInfo cachedLocationInfo;
    /**
     * Members removed locally whose inactive membership message is not yet published; an entry is
     * dropped only after its publish succeeds.
     */
    private Set<Participant> pendingRemoveParticipants = new ConcurrentSkipListSet<>();
    /**
     * Starts true so that the first completed connection publishes the current name and headline;
     * it is cleared only by a successful publish.
     */
    private AtomicBoolean pendingGroupInfoUpdate = new AtomicBoolean(true);
    /**
     * Set when our own leave message could not be published; onConnectionComplete retries
     * performGroupLeave while it is set.
     */
    private AtomicBoolean pendingGroupLeave = new AtomicBoolean(false);
    // Flag that indicates that we have left the group successfully
    private AtomicBoolean leftGroup = new AtomicBoolean(false);
    /**
     * Set when a membership message about ourselves is not active; join clears it together with
     * leftGroup.
     */
    private AtomicBoolean removedFromGroup = new AtomicBoolean(false);
    /**
     * True only when the admin-side constructor built this conversation; add and remove just log
     * an error when it is false and then carry on.
     */
    private boolean areWeGroupAdmin = false;

    /**
     * Keyed by participant id and always holding our own entry; presence and location handlers
     * only update ids already present, so messages from unknown senders change nothing.
     */
    private Map<String, ParticipantConversationStatus> participantConversationStatusMap = new ConcurrentHashMap<>();
    /**
     * Starts empty rather than null; updateGroupInfo ignores a null headline but accepts an empty
     * one.
     */
    private String headline = "";
    /**
     * Known other members; used to turn the id in an incoming message back into a Participant for
     * events, so a sender missing here raises no event.
     */
    private Set<Participant> targetParticipants = new ConcurrentSkipListSet<>();
    /**
     * Control pulses whose publish failed, mapped to the invitee they were for, so the later
     * delivery callback can find which invite completed.
     */
    private transient Map<Pulse, Participant> controlPulseMap = new ConcurrentHashMap<>();

    /**
     * Admin-side form that uses the default group conversation type.
     */
    GroupConversation(String groupName, Participant owner,
                      @NonNull Collection<Participant> targets, String pulseName) {
        this(groupName, owner, targets, pulseName, ConversationType.CONVERSATION_TYPE_GROUP);
    }

    /**
     * Used when we create the group: our owner participant becomes admin, and each target becomes
     * both a known member and a pending invitee with a blank status. Invites actually go out only
     * once inviteMembers has cached a location and the data pulse is ready. The -1 end time marks
     * no sharing period yet.
     */
    GroupConversation(String groupName, Participant owner, @NonNull Collection<Participant> targets,
                      String pulseName, ConversationType conversationType) {
        super(owner, pulseName, conversationType);
        groupAdmin = owner;
        areWeGroupAdmin = true;
        this.groupName = groupName;
        initConversationStatusMap(targets);
        targetParticipants.addAll(targets);
        pendingInviteParticipants.addAll(targets);
        setActiveSharingEndTimeMillis(-1);
    }

    /**
     * Invitee-side form that uses the default group conversation type.
     */
    GroupConversation(String groupName, Participant groupAdmin, Participant thisPhoneOwner, String pulseName) {
        this(groupName, groupAdmin, thisPhoneOwner, pulseName, ConversationType.CONVERSATION_TYPE_GROUP);
    }

    /**
     * Used when we were invited: the admin is the only other member known at first, and further
     * members arrive through membership messages. areWeGroupAdmin stays false and nothing is
     * pending invite.
     */
    GroupConversation(String groupName, Participant groupAdmin, Participant thisPhoneOwner,
                      String pulseName, ConversationType conversationType) {
        super(thisPhoneOwner, pulseName, conversationType);
        this.groupName = groupName;
        this.groupAdmin = groupAdmin;
        initConversationStatusMap(Collections.singleton(groupAdmin));
        targetParticipants.add(groupAdmin);
    }

    // Some fields are transient as they are created afresh on creation and
    // do not need to be persisted to
    // DB. Clear them up after loading from DB to not leave junk/nulls there.
    @Override
    public void postDBLoadRefresh() {
        // The base class restores its own state first; the map is then replaced so that
        // pendingControlMessageSent never looks up a pulse in a null map.
        super.postDBLoadRefresh();
        controlPulseMap = new ConcurrentHashMap<>();
    }


    @Override
    public void refreshPulseConnections() {
        super.refreshPulseConnections();
        // Runs after the base refresh so the data pulse is set up again along with the base
        // class's connections.
        setupDataPulse();
    }



    /**
     * Builds a new GroupInfo on every call from the current name, headline and admin, so changing
     * the result does not change this conversation.
     */
    GroupInfo getGroupInfo() {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setName(groupName);
        groupInfo.setHeadline(headline);
        groupInfo.setGroupAdmin(groupAdmin);
        return groupInfo;
    }

    /**
     * Publishes nothing when the info matches what we already hold. On a failed publish, the flag
     * makes onConnectionComplete retry. The published message carries only the name and headline.
     */
    void setGroupInfo(GroupInfo info) {
        boolean changed = updateGroupInfo(info);
        if (changed) {
            boolean success = publishGroupInfo();
            if (!success) {
                // Cache the pending operation.
                pendingGroupInfoUpdate.set(true);
            }
        }
    }

    /**
     * Null targets are ignored. An id that was already present gets a fresh blank status, which
     * replaces any earlier sharing state for it. The invites then go through inviteMembers with
     * the given location.
     */
    void addNewParticipants(Collection<Participant> targets, LocationInfo locationInfo) {
        if (targets != null) {
            if (!areWeGroupAdmin) {
                // Cannot handle the case yet.  We may proceed to add in the database but
                // publishing is not supported.
                Log.error("Add participants not supported as we are not group admin for " + this);
            }
            // Adding to the pending set before inviting means an invite that cannot go out now is
            // retried on the next connection.
            targetParticipants.addAll(targets);
            pendingInviteParticipants.addAll(targets);
            for (Participant t : targets) {
                ParticipantConversationStatus status = new ParticipantConversationStatus();
                status.setPhoneNumber(t.getPhoneNumber());
                participantConversationStatusMap.put(t.getId(), status);
            }
            if (!areWeSharingLocation()) {
                // Set endtime to -1 if not sharing location to ensure that any update will occur
                // after this.
                setActiveSharingEndTimeMillis(-1);
            }
            // Caches the location even when the pulse is not ready, so the invite can be sent
            // later from onConnectionComplete.
            inviteMembers(locationInfo);
        }
    }

    /**
     * Removes a set of participants from the conversation.
     *
     * @param targets participants to be removed.
     */
    void removeParticipants(Collection<Participant> targets) {
        if (targets != null) {
            if (!areWeGroupAdmin) {
                // Cannot handle the case yet.  We may proceed to remove in the database but
                // publishing is not supported.
                Log.error("Remove participants not supported as we are not group admin for " + this);
            }
            // Only members currently in targetParticipants are removed, so unknown or
            // already-removed participants are never republished as inactive.
            List<Participant> activeParticipantsToRemove = new ArrayList<>();
            for (Participant target : targets) {
                if (targetParticipants.contains(target)) {
                    activeParticipantsToRemove.add(target);
                }
            }
            // NOTE: we just update the local record. Removed participants must come back to us and
            // leave the group when the value in their group membership info message updates.
            pendingRemoveParticipants.addAll(activeParticipantsToRemove);
            // Pending invites for removed members are dropped too, so no control message is sent
            // to someone just removed.
            targetParticipants.removeAll(activeParticipantsToRemove);
            pendingInviteParticipants.removeAll(activeParticipantsToRemove);
            for (Participant target : activeParticipantsToRemove) {
                // With the status gone, later presence and location messages from a removed member
                // are ignored.
                participantConversationStatusMap.remove(target.getId());
            }
            // When the pulse is not ready, the removals stay in pendingRemoveParticipants and are
            // published from onConnectionComplete.
            if (isDataPulseReady()) {
                doRemoveMembers();
            }
        }
    }

    GroupSelfMembershipStatus getGroupSelfMembershipStatus() {
        // Returns a snapshot of the three flags; later changes are not reflected in it.
        return new GroupSelfMembershipStatus(leftGroup.get(), removedFromGroup.get(), areWeGroupAdmin);
    }

    /**
     * Our own entry is seeded from LocationManager's current location; each other participant gets
     * a blank status with only its phone number. A null collection leaves just our own entry.
     */
    private void initConversationStatusMap(Collection<Participant> targetParticipants) {
        participantConversationStatusMap.put(ownerParticipant.getId(),
                getUpdatedSelfStatus(LocationManager.getInstance().getCurrentLocationInfo()));
        if (targetParticipants != null) {
            for (Participant t : targetParticipants) {
                ParticipantConversationStatus status = new ParticipantConversationStatus();
                status.setPhoneNumber(t.getPhoneNumber());
                participantConversationStatusMap.put(t.getId(), status);
            }
        }
    }

    /**
     * Returns map of statuses of all participants in this conversation including self, not just
     * otherends .
     *
     * @return map keyed by id of participant's statuses including self, never null
     */
    @Override
    @NonNull
    public Map<String, ParticipantConversationStatus> getParticipantStatusMap() {
        // Outside the left-group case, the live map is returned rather than a copy, so the caller
        // sees later updates.
        Map<String, ParticipantConversationStatus> resultMap;
        if (leftGroup.get()) {
            // If left the group return an empty map as it is pointless to include
            // statuses of participants.
            resultMap = Collections.emptyMap();
        } else {
            // Runs the expiry checks first, so members whose sharing period has ended are reported
            // as not sharing, and may raise stop events, before the map is returned.
            checkOtherEndSharingExpiry();
            // Passes a margin of 0 here, while cleanUpIfRequired passes 5000 for the same check.
            checkOurSharingExpiry(getSelfStatus().getLocationInfo(), 0);
            // Just to be sure, update with certainty
            participantConversationStatusMap.put(ownerParticipant.getId(), getSelfStatus());
            resultMap = participantConversationStatusMap;
        }
        return resultMap;
    }

    /**
     * Sets up the data pulse first, so that isDataPulseReady reflects a connection attempt for
     * this call.
     */
    void inviteMembers(LocationInfo locationInfo) {
        setupDataPulse();
        cachedLocationInfo = locationInfo;
        if (isDataPulseReady()) {
            doInviteMembers();
        }
    }

    @Override
    public void startLocationSharing(LocationInfo locationInfo, long sharingDuration) {
        // Does nothing after we have left the group.
        if (!leftGroup.get()) {
            setupDataPulse();
            // sharingDuration is in seconds; a duration of 600 gives an end time of now plus
            // 600000 ms.
            setActiveSharingEndTimeMillis(System.currentTimeMillis() + sharingDuration * 1000);
            setSharingLocation(true);
            ParticipantConversationStatus selfStatus = getUpdatedSelfStatus(locationInfo);

            // Our new status is reported as a start event and then stored under our own id.
            publishEvent(PulseMessageType.START_LOCATION_SHARING, ownerParticipant, selfStatus);
            participantConversationStatusMap.put(ownerParticipant.getId(), selfStatus);
        }
    }

    @Override
    public void stopLocationSharing(LocationInfo locationInfo) {
        // The base class handles the stop itself; our status entry is then refreshed from the
        // given location and saved.
        super.stopLocationSharing(locationInfo);
        ParticipantConversationStatus selfConvStatus = getUpdatedSelfStatus(locationInfo);
        participantConversationStatusMap.put(ownerParticipant.getId(), selfConvStatus);
        saveToDB();
    }

    /**
     * Leaving needs our own inactive membership message to reach the data pulse. When the pulse is
     * missing or not connected, the leave is only recorded, together with the location, for
     * onConnectionComplete.
     */
    void leaveGroup(LocationInfo locationInfo) {
        setupDataPulse();

        if (dataPulse == null || !dataPulse.isConnected()) {
            // Dont wait to check for connection
            pendingGroupLeave.set(true);
            cachedLocationInfo = locationInfo;
        } else {
           performGroupLeave(locationInfo);
        }
    }

    @Override
    public void join() {
        // Only when we had left or been removed does this reset both flags, save, and raise a
        // member-add event for ourselves; otherwise it only sets up the data pulse.
        setupDataPulse();
        if (leftGroup.get() || removedFromGroup.get()) {
            Log.info("We have been added back to the group: " + this);
            leftGroup.set(false);
            removedFromGroup.set(false);
            saveToDB();
            publishEvent(new GroupMemberAddEvent(this, ownerParticipant));
        }
    }

    @Override
    public void terminate() {
        // TODO currently not required. Maybe remove from interface
    }

    @Override
    public void cleanUpIfRequired() {
        // Checks our own expiry with a 5000 ms margin before the other members' expiry.
        checkOurSharingExpiry(getSelfStatus().getLocationInfo(), 5000L);
        checkOtherEndSharingExpiry();
    }

    /**
     * The data pulse is kept open here; only disconnectPulses closes it.
     */
    @Override
    void cleanUpUnusedPulses() {
        // nothing for data pulse
    }

    @Override
    void disconnectPulses() {
        // Only the data pulse is closed; control pulses are closed by doFinalGroupLeaveSteps or
        // once their invite is delivered.
        cleanupDataPulse();
    }

    /**
     * Returns false only when the message is neither membership nor group info and cannot be read
     * as location data.
     */
    @Override
    boolean handleIncomingLocationDataMessage(String topicName, PulseMessage msg) {
        boolean handled = true;
        // For a topic ending in "/info/group/abc" this yields "abc". substringAfter gives an empty
        // string when the marker is absent, and "/info/groupinfo/" does not contain
        // "/info/group/", so group-info topics fall through to the next branch.
        String groupMemberId = StringUtils.substringAfter(topicName, "/info/group/");
        if (StringUtils.isNotBlank(groupMemberId)) {
            handleInfoGroupMemberMessage(groupMemberId, msg);
        } else if (StringUtils.contains(topicName, "/info/groupinfo/")) {
            handleInfoGroupInfoMessage(msg);
        } else {
            // Any other topic on the data pulse is tried as a location message.
            handled = checkAndHandleLocationMessage(msg);
        }
        return handled;
    }

    @Override
    boolean handleIncomingPresenceMessage(String topicName, PulsePresenceMessage presenceMessage) {
        boolean handled = true;
        // substringBeforeLast returns the topic unchanged when "/presence" is absent, and null
        // only for a null topic. So "x/abc/presence" becomes "x/abc", and the member id below
        // becomes "abc".
        String parsedTopic = StringUtils.substringBeforeLast(topicName, "/presence");

        if (parsedTopic == null) {
            Log.debug("Presence message topic could not be parsed " + topicName);
            handled = false;
        } else {
            // The user id is always the part of the topic after last '/'
            String memberId = StringUtils.substringAfterLast(parsedTopic, "/");
            Log.debug("Got presence update message from member: " + memberId);
            // Presence from an id without a status entry is dropped but still counted as handled.
            ParticipantConversationStatus conversationStatus = participantConversationStatusMap.get(memberId);
            if (conversationStatus != null) {
                boolean isWatching = (presenceMessage.getStatus() == ParticipantPresenceStatus.WATCHING);
                conversationStatus.setWatching(isWatching);
                conversationStatus.setPresenceStatus(presenceMessage.getStatus());

                // The status is updated even when the id does not resolve to a known member; only
                // the event needs the Participant.
                Participant sender = getTargetParticipantFromContactId(memberId);
                if (sender != null) {
                    publishEvent(new PresenceChangeEvent(this, sender, isWatching, presenceMessage.getStatus()));
                }
            }
        }
        return handled;
    }

    /**
     * Returns whether one or more participants (not us) are watching us.
     * It is the responsibility of the
     * application to keep presence topics updated with the appropriate information.
     *
     * @return true if some participant is watching, false otherwise
     */
    @Override
    public boolean isAnyOtherEndWatching() {
        // Reads presence stored by handleIncomingPresenceMessage; the first other member found
        // watching ends the scan.
        boolean result = false;
        Set<Map.Entry<String, ParticipantConversationStatus>> entrySet = participantConversationStatusMap.entrySet();
        for (Map.Entry<String, ParticipantConversationStatus> entry : entrySet) {
            // IMPORTANT: skip over ourself
            if (ownerParticipant.getId().equals(entry.getKey())) {
                continue;
            }
            ParticipantConversationStatus conversationStatus = entry.getValue();
            if (conversationStatus != null &&
                    conversationStatus.getPresenceStatus() == ParticipantPresenceStatus.WATCHING) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A member counts as expired once its end time is no more than 5000 ms ahead. With now at
     * 100000, an end of 104000 is expired and an end of 106000 is kept. A negative end time never
     * expires.
     */
    private void checkOtherEndSharingExpiry() {
        long nowTse = System.currentTimeMillis();
        Set<Map.Entry<String, ParticipantConversationStatus>> entrySet = participantConversationStatusMap.entrySet();
        for (Map.Entry<String, ParticipantConversationStatus> entry : entrySet) {
            // IMPORTANT: skip over ourself
            if (ownerParticipant.getId().equals(entry.getKey())) {
                continue;
            }
            ParticipantConversationStatus conversationStatus = entry.getValue();
            if (conversationStatus == null || !conversationStatus.isSharingLocation()) {
                continue;
            }
            long otherEndSharingEndTse = conversationStatus.getSharingEndTimeStamp();
            if (otherEndSharingEndTse < 0 || otherEndSharingEndTse > nowTse + 5000L) {
                // IMPORTANT: skip if intented expiry is after this point
                continue;
            }
            // Here when intended sharing end time is over
            conversationStatus.setSharingLocation(false);
            Participant otherParticipant = getTargetParticipantFromContactId(entry.getKey());
            if (otherParticipant == null) {
                Log.debug("Could not find sender participant");
                break;
            }
            publishEvent(PulseMessageType.STOP_LOCATION_SHARING, otherParticipant, conversationStatus);
        }
    }

    /**
     * Unparseable messages are ignored. The member id comes from the topic and the number from the
     * message body.
     */
    private void handleInfoGroupMemberMessage(String groupMemberId, PulseMessage msg) {
        GroupMemberInfo groupMemberMsg = getGroupMemberInfoFromPulseMessage(msg);
        if (groupMemberMsg != null) {
            Participant member = null;
            try {
                member = new Participant(groupMemberId, groupMemberMsg.number);
            } catch (Exception e) {
                Log.error("Error in creating participant from ID " + groupMemberId +
                        " number " + groupMemberMsg.number);
                return;
            }
            // Only a non-active message about ourselves has any effect; an active one about us
            // changes nothing.
            boolean self = StringUtils.equals(ownerParticipant.getId(), member.getId());
            if (self) {
                // Special case: a membership message about ourselves tells us whether we have
                // been removed from the group.
                if (groupMemberMsg.status != GROUP_MEMBER_ACTIVE) {
                    Log.info("We have been removed from the group: " + this);
                    removedFromGroup.set(true);
                    // Sharing is stopped with the cached location, which may still be null if none
                    // was ever cached.
                    if (areWeSharingLocation()) {
                        notifyConversationManagerStopLocationSharing(cachedLocationInfo);
                    }
                    // After this both removedFromGroup and leftGroup are true, and the data and
                    // control pulses are disconnected.
                    doFinalGroupLeaveSteps();
                    saveToDB();
                    // Raise event for external app to act
                    publishEvent(new GroupMemberRemoveEvent(this, ownerParticipant));
                }
                // Skip other actions for self
            } else {
                // addNewMember ignores members that already have a status entry, so repeated
                // active messages raise no extra events.
                if (groupMemberMsg.status == GROUP_MEMBER_ACTIVE) {
                    addNewMember(member);
                } else {
                    removeMember(member);
                }
            }
        }
    }

    /**
     * Updates and raises an event only when the name or headline actually changed, so repeated
     * identical info is silent.
     */
    private void handleInfoGroupInfoMessage(PulseMessage msg) {
        GroupInfo info = GroupInfo.getGroupInfoFromPulseMessage(msg);
        if (info != null) {
            boolean changed = updateGroupInfo(info);
            if (changed) {
                publishEvent(new GroupInfoUpdatedEvent(this, info));
            }
        }
    }

    /**
     * A message whose type cannot be read is logged and reported as not handled; recognised types
     * other than update and stop are dropped but reported as handled.
     */
    private boolean checkAndHandleLocationMessage(PulseMessage message) {
        boolean result = false; // return if not handled

        PulseLocationDataMessage dataMessage = PulseLocationDataMessage.fromPulseMessage(message);
        if (dataMessage != null) {
            PulseMessageType messageType = dataMessage.getPulseMessageType();
            if (messageType == null) {
                Log.error("Invalid data type in message: " + message);
            } else if (messageType == PulseMessageType.LOCATION_UPDATE) {
                processLocationUpdateMessage(dataMessage);
                result = true;
            } else if (messageType == PulseMessageType.STOP_LOCATION_SHARING) {
                processStopLocationSharingMessage(dataMessage);
                result = true;
            } else {
                // Discard message
                result = true;
            }
        }
        return result;
    }

    /**
     * Message times are in seconds and status times in milliseconds. Updates from ids without a
     * status entry, or not in targetParticipants, are dropped.
     */
    private void processLocationUpdateMessage(PulseLocationDataMessage locationMessage) {
        String senderContactId = locationMessage.getContactId();
        ParticipantConversationStatus status = participantConversationStatusMap.
                get(senderContactId);
        if (status == null) {
            Log.debug("Got location update message from a member not yet in the group" +
                    " Member id: " + senderContactId);
        } else {
            Log.debug("Got location update message from member: " + senderContactId);
            Participant sender = getTargetParticipantFromContactId(senderContactId);
            if (sender == null) {
                Log.debug("Could not find sender participant");
                return;
            }
            long currentTimeStampSeconds = System.currentTimeMillis() / 1000;
            // Skip stale location messages that may come from missed pulse messages when
            // connectivity was down.
            long intendedSharingEndTime = locationMessage.getIntendedEndOfSharingSeconds();
            // Drops a message whose sharing period has already ended, compared in seconds against
            // the local clock.
            if (intendedSharingEndTime < currentTimeStampSeconds) {
                Log.debug("Ignoring stale location data message from: " + sender);
                return;
            } else {
                long msgTimeStamp = locationMessage.getTimeStamp();
                status.setLastSeenTimeStamp(msgTimeStamp * 1000);
                status.setLocationInfo(locationMessage.getLocationInfo());
                status.setPhoneNumber(locationMessage.getPhoneNumber());
                // The remaining duration comes from the message's own two times and is applied to
                // the local clock, so clock skew between phones does not move the expiry. A
                // timestamp of 1000 and an end of 1600 give now plus 600000 ms.
                long durationSeconds = locationMessage.getIntendedEndOfSharingSeconds() - locationMessage.getTimeStamp();
                status.setSharingEndTimeStamp(System.currentTimeMillis() + durationSeconds * 1000);

                // The first update after not sharing is reported as a start; later ones are
                // reported as plain updates.
                if (!status.isSharingLocation()) {
                    status.setSharingLocation(true);
                    // First location update means started sharing
                    publishEvent(PulseMessageType.START_LOCATION_SHARING, sender, status);
                } else {
                    // If not, just a location update
                    publishEvent(PulseMessageType.LOCATION_UPDATE, sender, status);
                }
            }
        }
    }

    /**
     * Stops from unknown ids, or while the member is not marked sharing, are ignored, so duplicate
     * stops raise one event at most.
     */
    private void processStopLocationSharingMessage(PulseLocationDataMessage locationMessage) {
        String senderContactId = locationMessage.getContactId();
        ParticipantConversationStatus status = participantConversationStatusMap.
                get(locationMessage.getContactId());
        if (status == null) {
            Log.debug("Got location stop message from a member not yet in the group" +
                    " Member id: " + locationMessage.getContactId());
        } else {
            Participant sender = getTargetParticipantFromContactId(senderContactId);
            if (sender == null) {
                Log.debug("Could not find sender participant");
            } else {
                // Only handle the stop if the member is currently marked as sharing.
                if (status.isSharingLocation()) {
                    // lastSeen is converted to milliseconds, while lastSharingStopTimeStamp keeps
                    // the message's seconds value as is.
                    status.setLastSeenTimeStamp(locationMessage.getTimeStamp() * 1000L);
                    status.setLastSharingStopTimeStamp(locationMessage.getTimeStamp());
                    status.setLocationInfo(locationMessage.getLocationInfo());
                    status.setPhoneNumber(locationMessage.getPhoneNumber());
                    status.setSharingLocation(false);
                    publishEvent(PulseMessageType.STOP_LOCATION_SHARING, sender, status);
                }
            }
        }
    }

    /**
     * Linear scan of targetParticipants by id; returns null when there is no match, which callers
     * treat as an unknown sender.
     */
    private Participant getTargetParticipantFromContactId(String contactId) {
        Participant result = null;
        Iterator<Participant> iterator = targetParticipants.iterator();
        while (iterator.hasNext()) {
            Participant participant = iterator.next();
            if (StringUtils.equals(participant.getId(), contactId)) {
                result = participant;
                break;
            }
        }
        return result;
    }

    private void addNewMember(Participant member) {
        // The check and insert run under the lock, so two messages for the same new member add it
        // only once; the event and save happen outside the lock.
        synchronized (this) {
            // First check if the member is already here in the loations map
            ParticipantConversationStatus status = participantConversationStatusMap.get(member.getId());
            if (status != null) {
                return;
            }
            status = new ParticipantConversationStatus();
            status.setPhoneNumber(member.getPhoneNumber());
            participantConversationStatusMap.put(member.getId(), status);
            targetParticipants.add(member);
        }
        Log.debug("Added new member to group " + groupName + " member is: " + member);
        publishEvent(new GroupMemberAddEvent(this, member));
        saveToDB();
    }

    /**
     * An event and save happen only if the member had a status entry. The Participant is rebuilt
     * with the stored phone number because inactive membership messages carry none.
     */
    private void removeMember(Participant member) {
        targetParticipants.remove(member);
        ParticipantConversationStatus status = participantConversationStatusMap.remove(member.getId());
        if (status != null) {
            member = new Participant(member.getId(), status.getPhoneNumber());
            Log.debug("Removed member from group " + groupName + " member is: " + member);
            publishEvent(new GroupMemberRemoveEvent(this, member));
            saveToDB();
        }
    }

    /**
     * Our own membership is published as inactive, which other members handle as our removal.
     * Returns true only when that publish succeeded and the final leave steps ran; otherwise the
     * leave stays pending with the location cached.
     */
    private boolean performGroupLeave(LocationInfo locationInfo) {
        boolean result = false;
        if (areWeSharingLocation()) {
            Log.debug("Leaving group while sharing location. Stopping location sharing first");
            notifyConversationManagerStopLocationSharing(locationInfo);
        }
        boolean memInfoOk = publishGroupMemberShipInfo(ownerParticipant, false);
        if (!memInfoOk) {
            Log.debug("Could not publish info to leave group, will retry later on connection " +
                    "to data pulse");
            pendingGroupLeave.set(true);
            cachedLocationInfo = locationInfo;
        } else {
            doFinalGroupLeaveSteps();
            result = true;
        }
        return result;
    }

    /**
     * Shared by a voluntary leave and by removal: it disconnects the data pulse and any parked
     * control pulses, then marks the group as left and clears the pending leave.
     */
    private void doFinalGroupLeaveSteps() {
        cleanupDataPulse();
        cleanupControlPulses();
        leftGroup.set(true);
        pendingGroupLeave.set(false);
        Log.debug("Successfully left the group " + this);
    }


    /**
     * Disconnects every parked control pulse but leaves the map entries in place.
     */
    private synchronized void cleanupControlPulses() {
        for (Pulse cp : controlPulseMap.keySet()) {
            if (cp != null) {
                cp.disconnect();
            }
        }
    }

    /**
     * Replays the deferred work in order: invites, group info, removals, and the leave last. The
     * other pending publishes therefore go out before a leave tears down the data pulse.
     */
    @Override
    void onConnectionComplete() {
        super.onConnectionComplete();
        if (!pendingInviteParticipants.isEmpty()) {
            doInviteMembers();
        }
        if (pendingGroupInfoUpdate.get()) {
            boolean result = publishGroupInfo();
            if (result) {
                pendingGroupInfoUpdate.set(false);
            }
        }
        if (!pendingRemoveParticipants.isEmpty()) {
            doRemoveMembers();
        }
        if (pendingGroupLeave.get()) {
            performGroupLeave(cachedLocationInfo);
        }
    }

    /**
     * Republishes active membership for every pending invitee, then sends each one a control
     * message built from the cached location and named after the group. Returns true only when
     * both steps fully succeeded.
     */
    private boolean doInviteMembers() {
        boolean result = false;
        if (cachedLocationInfo == null) {
            Log.error("Cannot send invite to members as there is no location info");
        } else {
            Log.debug("Sending invitation to pending group members: " + pendingInviteParticipants);
            boolean memInfoOk = publishGroupMemberShipAdditionInfo();
            PulseLocationDataMessage initControlMsg = createInitControlMessage(cachedLocationInfo);
            initControlMsg.setConversationName(groupName);
            String msgJson = gson.toJson(initControlMsg);
            boolean controlMessageOk = sendControlMessages(new PulseMessage(msgJson));

            if (memInfoOk && controlMessageOk) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Invitees left pending are retried from onConnectionComplete; failed removals likewise remain
     * pending for the next connection.
     */
    private boolean doRemoveMembers() {
        Log.debug("Removing group members: " + pendingRemoveParticipants);
        boolean success = publishGroupMemberShipRemovalInfo();
        if (!success) {
            // TODO: alternate ? handle it
            Log.debug("Removing group members still pending for: " + pendingRemoveParticipants);
        }
        return success;
    }

    /**
     * True only when the pulse exists and every publish succeeded. Invitees are not dropped here;
     * only a delivered control message removes them.
     */
    private boolean publishGroupMemberShipAdditionInfo() {
        boolean result = true;
        if (dataPulse == null) {
            result = false;
        } else {
            for (Participant target : pendingInviteParticipants) {
                if (!publishGroupMemberShipInfo(target, true)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Only successfully published removals leave the pending set; failures stay for the next
     * onConnectionComplete.
     */
    private boolean publishGroupMemberShipRemovalInfo() {
        boolean result = true;
        if (dataPulse == null) {
            result = false;
        } else {
            List<Participant> successfullyRemoved = new ArrayList<>();
            for (Participant target : pendingRemoveParticipants) {
                if (!publishGroupMemberShipInfo(target, false)) {
                    result = false;
                } else {
                    successfullyRemoved.add(target);
                }
            }
            pendingRemoveParticipants.removeAll(successfullyRemoved);
        }
        return result;
    }

    /**
     * Publishes under "group/<id>", the member subtopic matched by the "/info/group/" topic check.
     * An active member's body is {"status":1,"number":"<number>"}; an inactive one is the empty
     * object {}, which parses with no status of 1.
     */
    private boolean publishGroupMemberShipInfo(Participant target, boolean active) {
        boolean result;
        if (dataPulse == null) {
            result = false;
        } else {
            // An empty object marks the member as no longer active
            JsonObject json = new JsonObject();
            String additionalTopic = "group/" + target.getId();
            if (active) {
                json.addProperty("status", GROUP_MEMBER_ACTIVE);
                json.addProperty("number", target.getPhoneNumber());
            }
            PulseMessage message = new PulseMessage(json.toString());
            result = dataPulse.publishInfo(additionalTopic, message, true);
        }
        return result;
    }

    /**
     * Publishes only the name and headline under "groupinfo/0"; the admin is not included, so
     * receivers leave their admin unchanged.
     */
    private boolean publishGroupInfo() {
        boolean result;
        if (dataPulse == null) {
            result = false;
        } else {
            GroupInfo info = new GroupInfo();
            info.setName(groupName);
            info.setHeadline(headline);
            String additionalTopic = "groupinfo/0";
            PulseMessage message = new PulseMessage(gson.toJson(info));
            result = dataPulse.publishInfo(additionalTopic, message, true);
        }
        return result;
    }

    /**
     * Each pending invitee gets its own control pulse from PulseManager with a fresh callback.
     * Failed sends are parked in controlPulseMap so the later callback can be matched to the
     * invitee; successes are removed from the pending set after the loop.
     */
    private boolean sendControlMessages(PulseMessage msg) {
        boolean success = true;
        List<Participant> successfullySent = new ArrayList<>();
        for (Participant target : pendingInviteParticipants) {
            PublishControlPulseCallBack controlPulseCallBack = new PublishControlPulseCallBack();
            PublisherControlPulse controlPulse =
                    PulseManager.getInitializedInstance().getControlPulse(target, controlPulseCallBack);
            Log.debug("Sending control message to " + target + "msg: " + msg);
            boolean result = sendControlMessage(controlPulse, controlPulseCallBack, msg);
            if (!result) {
                controlPulseMap.put(controlPulse, target);
                success = false;
            } else {
                successfullySent.add(target);
            }
        }

        pendingInviteParticipants.removeAll(successfullySent);
        return success;
    }

    /**
     * A null message returns false without touching the pulse. On a failed publish, the callback
     * keeps the message and this conversation so it can be resent and reported through
     * pendingControlMessageSent; on success, the pulse is disconnected at once.
     */
    private boolean sendControlMessage(PublisherControlPulse controlPulse,
                                       PublishControlPulseCallBack controlPulseCallBack, PulseMessage msg) {
        boolean pubResult = true;
        if (msg == null) {
            pubResult = false;
        } else {
            pubResult = controlPulse.publish(msg);
            if (!pubResult) {
                Log.debug("Publishing control message failed, caching...");
                controlPulseCallBack.setPendingControlMessage(msg, this);
            } else {
                // Release the connection when done.
                controlPulse.disconnect();
            }
        }
        return pubResult;
    }

    /**
     * Called by the callback when control pulse is ready and it has a pending join message
     * pending.
     *
     * @param pulse -  the pulse that is now active and ready to send message.
     */
    @Override
    void pendingControlMessageSent(Pulse pulse) {
        // Pulses not in the map are ignored. Otherwise the invite is complete, so the invitee
        // leaves the pending set, and the pulse is unmapped and disconnected.
        Participant participant = controlPulseMap.get(pulse);
        if (participant != null) {
            pendingInviteParticipants.remove(participant);
            controlPulseMap.remove(pulse);
            pulse.disconnect();
        }
    }

    /**
     * Hash based on the pulse name only.
     *
     * @return hashcode value
     */
    @Override
    public int hashCode() {
        // Built from the pulse name alone, matching equals, so two conversations on the same pulse
        // are equal whatever their other state.
        return new HashCodeBuilder(17, 37).
                append(getPulseName()).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only exact class matches compare equal; a subclass instance is never equal to a plain
        // GroupConversation.
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            result = false;
        } else {
            GroupConversation gc = (GroupConversation) obj;
            result = new EqualsBuilder().
                    append(this.getPulseName(), gc.getPulseName()).
                    isEquals();
        }
        return result;
    }

    @Override
    public String toString() {
        // Without a name, it lists the status-map ids, each preceded by a space, for example " a
        // b".
        String result;
        if (StringUtils.isNotBlank(groupName)) {
            result = groupName + " pulse: " + this.getPulseName();
        } else { // buid default string with participants
            result = "";
            Set<String> idSet = participantConversationStatusMap.keySet();
            for (String id : idSet) {
                result = result + " " + id;
            }
        }
        return result;
    }

    /**
     * Synchronized so that concurrent local and incoming updates do not interleave. A blank name
     * and a null headline are ignored, but an empty headline clears the current one. For example,
     * name "" and headline "Hi" against the current headline "" change only the headline. Saves
     * only when something changed.
     */
    private synchronized boolean updateGroupInfo(@NonNull GroupInfo info) {
        String name = info.getName();
        boolean changed = false;
        if (StringUtils.isNotBlank(name) && !StringUtils.equals(name, groupName)) {
            changed = true;
            groupName = name;
        }
        String text = info.getHeadline();
        if (text != null && !StringUtils.equals(text, headline)) {
            changed = true;
            headline = text;
        }
        if (changed) {
            saveToDB();
        }
        return changed;
    }

    /**
     * Fields match the "status" and "number" keys written by publishGroupMemberShipInfo.
     */
    private class GroupMemberInfo {
        int status = -1;
        String number;
    }

    /**
     * Returns null when the text is not valid JSON; callers then ignore the message.
     */
    private static GroupMemberInfo getGroupMemberInfoFromPulseMessage(PulseMessage message) {
        String msg = message.toString();
        GroupMemberInfo info = null;
        try {
            info = gson.fromJson(msg, GroupMemberInfo.class);
        } catch (JsonSyntaxException jse) {
            // Unparseable messages are ignored
        }
        return info;
    }
}
