/*
 * Keeps one process-wide list of conversations, creates or reuses them, saves them through
 * PulseDbManager, and decides when the location updater service should subscribe or unsubscribe.
 * The first getInstance builds the manager, which starts a five-minute cleanup timer and asks
 * PulseDbManager to read the stored conversations. The read callback refills the list, restores
 * the sharing count and posts ConversationsLoadedFromDbEvent. Most reads and writes of the list
 * run under the manager's own monitor, which the timer task, the create methods and
 * joinConversation share. setLocationManager must be called before creating, starting, stopping or
 * terminating conversations, or those methods throw IllegalStateException. Location update
 * subscriptions depend on the sharing count, the actively viewed conversation and whether any
 * other end is watching.
 */
package com.jalbeza.kin.pulselib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalbeza.kin.pulselib.events.ConversationsLoadedFromDbEvent;
import com.jalbeza.kin.pulselib.events.NewIncomingConversationEvent;
import com.jalbeza.kin.pulselib.internal.location.LocationManager;
import com.jalbeza.kin.pulselib.internal.location.PulseLocationUpdaterService;
import com.jalbeza.kin.pulselib.internal.persistence.PulseDbManager;
import com.jalbeza.kin.pulselib.internal.pulse.PulseIdentity;
import com.jalbeza.kin.pulselib.internal.pulse.PulseLocationDataMessage;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

public class ConversationManager
{
    /**
     * Period in seconds that FamilyGroupConversation passes to the parent's startLocationSharing
     * in place of whatever period the caller asked for.
     */
    public static final long INDEFINITE_SHARING_DURATION = 64092211200L;
    /**
     * Update interval in seconds used for every subscribeForLocationUpdates call made here: when
     * sharing starts, when a conversation is viewed and when another end watches.
     */
    private static final long CONVERSATION_UPDATE_HIGH_FREQUENCY_SECONDS = 1L;
    /**
     * 5 * 60 * 1000 = 300000 ms, which is the period of the cleanup timer.
     */
    private static final long CONVERSATION_CLEANUP_CHECK_FREQUENCY_MS = 5*60*1000L;

    private final PulseLogger Log =  LogFactory.getLogger("ConversationManager");
    /**
     * Set once by getInstance under the class lock; getInitializedInstance reads it without
     * creating it, so it returns null until the first getInstance.
     */
    private static ConversationManager instance = null;

    /**
     * Conversations in the order they were added. Every loop here casts the entries to
     * AbstractConversation, so only such subclasses may be added.
     */
    private List<Conversation> conversations = new ArrayList<>();
    /**
     * The conversation on screen, or null. While it is set, stopLocationSharingInConversation and
     * updateConversationWatchStatus do not unsubscribe from location updates.
     */
    private AtomicReference<Conversation> activelyViewedConversationRef =
            new AtomicReference<>();
    @Nullable private LocationManager locationManager;
    @Nullable private Participant ownerParticipant;
    /**
     * Starts minus stops, plus the loaded conversations that were already sharing. Every change
     * happens inside a block synchronized on the manager; reaching 0 in
     * stopLocationSharingInConversation is what can trigger an unsubscribe.
     */
    private volatile int locationSharingRefCount = 0;
    private AtomicInteger otherEndWatchingConversationRefCount = new AtomicInteger(0);

    /**
     * Only one callback is held. It is set through reviveIfRequired and invoked by the read
     * callback when reviveNeeded is true.
     */
    private ConversationLoadCompletedCallBack loadCompletedCallBack = null;
    /**
     * Static, so it is set before the instance exists. It is true from reviveIfRequired until a
     * load finds a registered callback, and while true the loaded conversations skip
     * refreshPulseConnections.
     */
    private static AtomicBoolean reviveNeeded = new AtomicBoolean(false);

    /**
     * Private, so getInstance is the only way in. The timer starts with 0 delay, so the first
     * cleanup pass runs right away on the timer thread, in parallel with the load started below.
     */
    private ConversationManager()
    {
        // setup cleanup task to run once every five minutes, so that we can delete any temp conversations
        // that have completely terminated
        Timer convCleanUpTimer = new Timer();
        convCleanUpTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Locks the outer manager, not the anonymous task, so the list cannot change under
                // the loop; a change mid-iteration would make the ArrayList iterator throw
                // ConcurrentModificationException.
                synchronized (ConversationManager.this)
                {
                    Log.debug("Checking if conversations need any cleanup...");
                    for (Conversation c : conversations)
                    {
                        c.cleanUpIfRequired();
                    }
                }
            }
        }, 0, CONVERSATION_CLEANUP_CHECK_FREQUENCY_MS);
        // If PulseDbManager has not been initialized yet, this only logs an error, and the list
        // stays empty because no read callback is ever handed out.
        loadAllConversationsFromDb();
    }

    /**
     * Never creates the manager. Callers that must not trigger the constructor's timer and
     * database read use this and handle null.
     */
    @Nullable
    public static ConversationManager getInitializedInstance()
    {
        return instance;
    }

    /**
     * The lazy creation is under the class lock, so two threads cannot build two managers. The
     * first call also starts the database read from the constructor.
     */
    public static synchronized ConversationManager getInstance()
    {
        if (instance == null)
        {
            instance = new ConversationManager();
        }

        return instance;
    }

    /**
     * Does nothing if the manager already exists. Otherwise the order matters: the flag is set
     * first so that the read callback sees it; PulseDbManager is initialized next so that the
     * constructor's loadAllConversationsFromDb finds it; then the manager is built and the
     * callback is stored.
     */
    public static synchronized void reviveIfRequired(
            ConversationLoadCompletedCallBack callBackIn,
            Context applicationContext)
    {
        if ( instance == null)
        {
            reviveNeeded.set(true);
            // Initialize the Db manager, so that it reads and sets up all the conversations
            // as a result register this call back as soon as its instance is set
            PulseDbManager.getInstance(applicationContext);
            // As soon as the instance is not null set the call back.
            ConversationManager managerInstance = ConversationManager.getInstance();
            managerInstance.registerConversationsLoadCompletedCallBack(callBackIn);
        }
    }

    /**
     * Reconnects the pulses of every conversation, then asks the updater service to check its MQTT
     * disconnect.
     */
    void refresh()
    {
        refreshPulsesOnConversations();
        PulseLocationUpdaterService.performMQTTDisconnectCheck();
    }

    /**
     * Replaces any earlier callback; the read callback looks at this field only once, when the
     * read completes.
     */
    void registerConversationsLoadCompletedCallBack(ConversationLoadCompletedCallBack callBack)
    {
        Log.debug("Registering load completed call back");
        loadCompletedCallBack = callBack;
    }

    /**
     * Required by the create, start, stop and terminate methods, which throw IllegalStateException
     * while this is null.
     */
    void setLocationManager(@NonNull LocationManager locationManagerIn)
    {
        locationManager = locationManagerIn;
    }

    /**
     * The read callback also fills this from the first loaded conversation, but only while it is
     * still null.
     */
    void setOwnerParticipant(Participant ownerParticipantIn)
    {
        ownerParticipant = ownerParticipantIn;
    }

    public Participant getOwnerParticipant()
    {
        return ownerParticipant;
    }

    /**
     * Returns the stored conversation when one equals the new candidate. In that case nothing is
     * saved again. The lookup and the add run under one lock.
     */
    public synchronized Conversation createOneToOneConversation(Participant ownerParticipant,
                                                   Participant otherParticipant)
    {
        // The ownerParticipant parameter shadows the field; this method uses the caller's value,
        // not the stored owner.
        if (locationManager == null)
            throw new IllegalStateException("ConversationManager not initialized with LocationManager");

        // 1) check if a conversation with the same participants exists, if yes, then use
        // the same conversation, otherwise create a new one
        Conversation returnedConversation = null;
        // A candidate is built before the lookup so that equals has something to compare. Its
        // pulse name comes from the list [owner, other]; when an equal conversation exists, the
        // candidate is dropped unsaved.
        OneToOneConversation newConversation = new OneToOneConversation(
                ownerParticipant, otherParticipant,
                PulseIdentity.getDataPulseName(Arrays.asList(ownerParticipant, otherParticipant)));

        Conversation existingConversation = getExistingConversation(newConversation);
        if (existingConversation != null)
        {
            Log.debug("Found existing conversation, returning it: " + existingConversation);
            returnedConversation = existingConversation;
        }
        else
        {
            returnedConversation = newConversation;
            conversations.add(returnedConversation);
            saveConversationToDb(newConversation);
        }

        return returnedConversation;
    }

    public synchronized Conversation createGroupConversation(@Nullable String groupName,
                                                Participant groupAdmin,
                                                Collection<Participant> otherParticipants)
    {
        // Same lookup-then-add pattern as the one-to-one case. The candidate gets a pulse name
        // from getGroupDataPulseName, which takes no participants.
        if (locationManager == null)
            throw new IllegalStateException("ConversationManager not initialized with LocationManager");

        // 1) check if a conversation with the same participants exists, if yes, then use
        // the same conversation, otherwise create a new one
        Conversation returnedConversation;
        GroupConversation newConversation = new GroupConversation(groupName, groupAdmin,
                otherParticipants, PulseIdentity.getGroupDataPulseName());

        Conversation existingConversation = getExistingConversation(newConversation);
        if (existingConversation != null)
        {
            Log.debug("Found existing conversation, returning it: " + existingConversation);
            returnedConversation = existingConversation;
        }
        else
        {
            // Invitations go out only for a newly created group, with the current location, and
            // before the group is added and saved. A reused group is returned without inviting
            // anyone again.
            newConversation.inviteMembers(locationManager.getCurrentLocationInfo());

            returnedConversation= newConversation;
            conversations.add(returnedConversation);
            saveConversationToDb(newConversation);
        }

        return returnedConversation;
    }

    public synchronized Conversation createFamilyGroupConversation(@Nullable String groupName,
                                                Participant groupAdmin,
                                                Collection<Participant> otherParticipants)
    {
        if (locationManager == null)
            throw new IllegalStateException("ConversationManager not initialized with LocationManager");

        // 1) check if a conversation with the same participants exists, if yes, then use
        // the same conversation, otherwise create a new one
        Conversation returnedConversation;
        // Same path as createGroupConversation, but it builds a FamilyGroupConversation, whose
        // sharing always uses INDEFINITE_SHARING_DURATION.
        FamilyGroupConversation newConversation = new FamilyGroupConversation(groupName, groupAdmin,
                otherParticipants, PulseIdentity.getGroupDataPulseName());

        Conversation existingConversation = getExistingConversation(newConversation);
        if (existingConversation != null)
        {
            Log.debug("Found existing conversation, returning it: " + existingConversation);
            returnedConversation = existingConversation;
        }
        else
        {
            newConversation.inviteMembers(locationManager.getCurrentLocationInfo());

            returnedConversation= newConversation;
            conversations.add(returnedConversation);
            saveConversationToDb(newConversation);
        }

        return returnedConversation;
    }


    /**
     * Not synchronized. A one-to-one or unknown type is only logged: no exception, no change.
     * Group and family conversations get the new participants along with the current location.
     */
    public void addParticipantsToGroupConversation(Conversation groupConversation,
                                                   Collection<Participant> newParticipantsToAdd)
    {
        if (locationManager == null)
            throw new IllegalStateException("ConversationManager not initialized with LocationManager");

        ConversationType conversationType = groupConversation.getConversationType();
        if (conversationType == ConversationType.CONVERSATION_TYPE_1_TO_1)
        {
            Log.error("addParticipants called for 1 to 1 conversation");
        }
        else if ((conversationType == ConversationType.CONVERSATION_TYPE_GROUP) ||
                 (conversationType == ConversationType.CONVERSATION_TYPE_FAMILY) )
        {
            // The cast holds for both types because FamilyGroupConversation extends
            // GroupConversation.
            GroupConversation groupConversationCasted = (GroupConversation) groupConversation;
            groupConversationCasted.addNewParticipants(newParticipantsToAdd,
                    locationManager.getCurrentLocationInfo());
        }
        else
        {
            Log.error("addParticipants called for unrecognized type");
        }
    }

    /**
     * Unlike adding, removing needs no LocationManager because no location is sent.
     */
    public void removeParticipantsFromGroupConversation(Conversation groupConversation,
                                                   Collection<Participant> participantsToRemove)
    {
        ConversationType conversationType = groupConversation.getConversationType();
        if (conversationType == ConversationType.CONVERSATION_TYPE_1_TO_1)
        {
            Log.error("removeParticipants called for 1 to 1 conversation");
        }
        else if ((conversationType == ConversationType.CONVERSATION_TYPE_GROUP) ||
                (conversationType == ConversationType.CONVERSATION_TYPE_FAMILY))
        {
            GroupConversation groupConversationCasted = (GroupConversation) groupConversation;
            groupConversationCasted.removeParticipants(participantsToRemove);
        }
        else
        {
            Log.error("removeParticipants called for unrecognized type");
        }
    }

    /**
     * Callers never get null for a one-to-one or unknown type: they get a new, empty GroupInfo.
     */
    public GroupInfo getGroupConversationInfo(Conversation groupConversation)
    {
        GroupInfo groupInfo;
        ConversationType conversationType = groupConversation.getConversationType();
        if (conversationType == ConversationType.CONVERSATION_TYPE_1_TO_1)
        {
            Log.error("getGroupConversationInfo called for 1 to 1 conversation");
            groupInfo = new GroupInfo();
        }
        else if ((conversationType == ConversationType.CONVERSATION_TYPE_GROUP) ||
                (conversationType == ConversationType.CONVERSATION_TYPE_FAMILY))
        {
            GroupConversation groupConversationCasted = (GroupConversation) groupConversation;
            groupInfo = groupConversationCasted.getGroupInfo();
        }
        else
        {
            Log.error("getGroupConversationInfo called for unrecognized type");
            groupInfo = new GroupInfo();
        }
        return groupInfo;
    }

    /**
     * Ignored, apart from an error log, for one-to-one and unknown types.
     */
    public void setGroupConversationInfo(Conversation groupConversation,
                                                   GroupInfo groupInfo)
    {
        ConversationType conversationType = groupConversation.getConversationType();
        if (conversationType == ConversationType.CONVERSATION_TYPE_1_TO_1)
        {
            Log.error("setGroupConversationInfo called for 1 to 1 conversation");
        }
        else if ((conversationType == ConversationType.CONVERSATION_TYPE_GROUP) ||
                (conversationType == ConversationType.CONVERSATION_TYPE_FAMILY))
        {
            GroupConversation groupConversationCasted = (GroupConversation) groupConversation;
            groupConversationCasted.setGroupInfo(groupInfo);
        }
        else
        {
            Log.error("setGroupConversationInfo called for unrecognized type");
        }
    }

    /**
     * The only group operation here that works without a LocationManager: it falls back to an
     * empty LocationInfo.
     */
    public void leaveGroupConversation(Conversation groupConversation)
    {
        ConversationType conversationType = groupConversation.getConversationType();
        if (conversationType == ConversationType.CONVERSATION_TYPE_1_TO_1)
        {
            Log.error("leaveGroupConversation called for 1 to 1 conversation");
        }
        else if ((conversationType == ConversationType.CONVERSATION_TYPE_GROUP) ||
                (conversationType == ConversationType.CONVERSATION_TYPE_FAMILY))
        {
            GroupConversation groupConversationCasted = (GroupConversation) groupConversation;
            Log.info("Leaving group conversation: " + groupConversationCasted);
            LocationInfo locationInfo
                    = locationManager==null? new LocationInfo():locationManager.getCurrentLocationInfo();
            groupConversationCasted.leaveGroup(locationInfo);
        }
        else
        {
            Log.error("leaveGroupConversation called for unrecognized type");
        }
    }

    /**
     * For a one-to-one or unknown type, the result is a status with all three flags false.
     */
    public GroupSelfMembershipStatus getGroupSelfMembershipStatus(Conversation groupConversation)
    {
        GroupSelfMembershipStatus groupSelfMembershipStatus;
        ConversationType conversationType = groupConversation.getConversationType();
        if (conversationType == ConversationType.CONVERSATION_TYPE_1_TO_1)
        {
            Log.error("leaveGroupConversation called for 1 to 1 conversation");
            groupSelfMembershipStatus = new GroupSelfMembershipStatus(false, false, false);
        }
        else if ((conversationType == ConversationType.CONVERSATION_TYPE_GROUP) ||
                (conversationType == ConversationType.CONVERSATION_TYPE_FAMILY))
        {
            GroupConversation groupConversationCasted = (GroupConversation) groupConversation;
            groupSelfMembershipStatus = groupConversationCasted.getGroupSelfMembershipStatus();
        }
        else
        {
            Log.error("getGroupSelfMembershipStatus called for unrecognized type");
            groupSelfMembershipStatus = new GroupSelfMembershipStatus(false, false, false);
        }

        return groupSelfMembershipStatus;
    }

    /**
     * A null conversation is ignored silently. Otherwise it throws if no LocationManager is set or
     * if the location service is unavailable, before any count or subscription change.
     */
    public void startLocationSharingInConversation(Conversation conversation, long sharingTimePeriodSeconds)
    {
        if (conversation != null)
        {
            if (locationManager == null)
                throw new IllegalStateException("ConversationManager not initialized with LocationManager");

            if (!PulseLocationUpdaterService.isLocationServiceAvailable())
            {
                Log.error("Location Manager service is not available");
                throw new IllegalStateException("Location service is not available");
            }

            // set this before triggering other start stuff
            synchronized (this)
            {
                // Example: starting two conversations leaves the count at 2, so stopping one keeps
                // the subscription. Both steps share the lock so that they cannot interleave with
                // a concurrent stop.
                PulseLocationUpdaterService.subscribeForLocationUpdates("Location Sharing Start", CONVERSATION_UPDATE_HIGH_FREQUENCY_SECONDS);
                locationSharingRefCount++;
            }
            // Runs outside the lock, after the subscription, with the location at the moment of
            // starting.
            conversation.startLocationSharing(
                    locationManager.getCurrentLocationInfo(), sharingTimePeriodSeconds);
        }
    }

    /**
     * Needs a LocationManager even to stop. Sharing is ended in the conversation after the count
     * is updated.
     */
    public void stopLocationSharingInConversation(Conversation conversation)
    {
        if (conversation != null)
        {
            if (locationManager == null)
                throw new IllegalStateException("ConversationManager not initialized with LocationManager");

            synchronized (this)
            {
                // Example: with a count of 1 and no viewed conversation, this reaches 0 and
                // unsubscribes. If a conversation is viewed, the subscription stays until
                // resetActivelyViewedConversation.
                locationSharingRefCount--;
                if (locationSharingRefCount == 0)
                {
                    if (activelyViewedConversationRef.get() == null)
                    {
                        PulseLocationUpdaterService.unsubscribeForLocationUpdates("locationSharingRefCount=0");
                    }
                }
            }
            conversation.stopLocationSharing(locationManager.getCurrentLocationInfo());
        }
    }

    /**
     * The conversation stays in the list and in the database; deleteConversationFromDb is the
     * method that also removes it.
     */
    public void terminateConversation(Conversation conversation)
    {
        if (conversation != null)
        {
            if (locationManager == null)
                throw new IllegalStateException("ConversationManager not initialized with LocationManager");

            conversation.terminate();
        }
    }

    /**
     * Returns false only for null. Any earlier viewed conversation is replaced in the reference,
     * and high-frequency updates are requested.
     */
    public boolean setConversationActivelyViewed(Conversation conversation)
    {
        boolean opSuccess = false;
        if (conversation != null)
        {
            opSuccess = true;
            activelyViewedConversationRef.set(conversation);
            conversation.setIsActivelyViewed(true);
            PulseLocationUpdaterService.subscribeForLocationUpdates("Conversation in active view", CONVERSATION_UPDATE_HIGH_FREQUENCY_SECONDS);
        }

        return opSuccess;
    }


    /**
     * Returns false when nothing is viewed.
     */
    public boolean resetActivelyViewedConversation()
    {
        boolean opSuccess = false;
        Log.debug("Resetting actively viewed conversation");
        Conversation activelyViewedConversation = activelyViewedConversationRef.get();
        if (activelyViewedConversation != null)
        {
            activelyViewedConversationRef.set(null);
            opSuccess = true;
            // save it to the db as well, just in case
            AbstractConversation conv = (AbstractConversation)activelyViewedConversation;
            // A conversation marked deleted is not written back, so a delete is not undone by
            // leaving the screen.
            if (!conv.isMarkedDeleted())
            {
                saveConversationToDb(conv);
            }
            activelyViewedConversation.setIsActivelyViewed(false);

            // With no sharing, updates stop. With sharing but no other end watching, they stop
            // too. Only sharing plus a watching other end keeps them on.
            boolean isAnyLocationSharingActive = anyLocationSharingActive();
            if (!isAnyLocationSharingActive)
            {
                PulseLocationUpdaterService.unsubscribeForLocationUpdates("we are not watching");
            }
            else if (!anyOtherEndWatching())
            {
                // no one is watching, so unsubscribe for updates
                PulseLocationUpdaterService.unsubscribeForLocationUpdates("we are not watching + other end not watching");
            }

            // some cleanup to avoid locking of resources
            if (!isAnyLocationSharingActive)
            {
                // The MQTT disconnect check runs only when nothing is shared, after the
                // unsubscribe above.
                PulseLocationUpdaterService.performMQTTDisconnectCheck();
            }
        }
        return opSuccess;
    }

    @Nullable
    public Conversation getActivelyViewedConversation()
    {
        return activelyViewedConversationRef.get();
    }

    /**
     * The size is read without taking the lock.
     */
    public List<Conversation> getConversations()
    {
        Log.debug("ConversationManager::getConversations size is " + conversations.size());
        // pass a read-only view of the list, so that the caller cannot
        // modify our internal list
        return Collections.unmodifiableList(conversations);
    }

    /**
     * Without an initialized PulseDbManager, this only logs and nothing is saved.
     */
    public void saveConversationToDb(AbstractConversation conversation)
    {
        PulseDbManager dbManager = PulseDbManager.getInitializedInstance();
        if ( dbManager == null)
        {
            Log.error("No db manager available to save conversation");
        }
        else
        {
            dbManager.saveConversation(conversation);
        }
    }

    /**
     * If no PulseDbManager is initialized, nothing happens: the conversation keeps sharing and
     * stays in the list.
     */
    public void deleteConversationFromDb(Conversation conversation)
    {
        PulseDbManager dbManager = PulseDbManager.getInitializedInstance();
        if ( dbManager == null)
        {
            Log.error("No db manager available to save conversation");
        }
        else
        {
            Log.debug("Deleting from database conversation: " + conversation);
            // Sharing is stopped first so that the reference count and the subscription are
            // updated, then non-one-to-one conversations leave their group, and only then is the
            // row deleted.
            if ( conversation.areWeSharingLocation())
            {
                stopLocationSharingInConversation(conversation);
            }
            if ( conversation.getConversationType() != ConversationType.CONVERSATION_TYPE_1_TO_1)
            {
                leaveGroupConversation(conversation);
            }
            dbManager.deleteConversation((AbstractConversation) conversation);

            // Terminate and remove run under the lock so that loops over the list never see a
            // terminated entry mid-removal.
            synchronized (this)
            {
                conversation.terminate();
                conversations.remove(conversation);
            }
        }
    }

    public void saveAllConversationsToDb()
    {
        PulseDbManager dbManager = PulseDbManager.getInitializedInstance();
        if ( dbManager == null)
        {
            Log.error("No db manager available to save conversation");
        }
        else
        {
            Log.debug("Saving all conversations to the database");
            // The manager's monitor is reentrant, so holding it across saveConversationToDb is
            // fine; each save fetches the db manager again.
            synchronized (this)
            {
                AbstractConversation conv;
                for (Conversation c : conversations)
                {
                    conv = (AbstractConversation)c;
                    saveConversationToDb(conv);
                }
            }
        }
    }


    /**
     * Every conversation is handed the same LocationInfo, under the lock so that the list cannot
     * change mid-loop.
     */
    public void updateConversationsWithLocationInfo(LocationInfo locationInfo)
    {
        synchronized (this)
        {
            for (Conversation c : conversations)
            {
                c.sendLocationSharingMessage(locationInfo);
            }
        }
    }

    /**
     * Refuses, and returns false, while a conversation is actively viewed; otherwise every
     * conversation drops its pulses and it returns true.
     */
    public boolean disconnectConversations()
    {
        boolean opSuccess = false;
        synchronized (this)
        {
            if (activelyViewedConversationRef.get() == null)
            {
                opSuccess = true;
                AbstractConversation conv;
                for (Conversation c : conversations)
                {
                    conv = (AbstractConversation)c;
                    conv.disconnectPulses(); // disconnect all conversations
                }
            }
        }
        return opSuccess;
    }

    /**
     * Also called by refresh(). Runs under the lock so the list is stable while each conversation
     * reconnects.
     */
    public void refreshPulsesOnConversations()
    {
        synchronized (this)
        {
            AbstractConversation conv;
            for (Conversation c : conversations)
            {
                conv = (AbstractConversation) c;

                // Everytime this call is made, the actual behavior depends on whether
                // we were already connected or not.
                // If we were connected, this will just ensure that the subscription to the
                // conversation is still valid, no harm will be done.
                // If the connections have not been established to the conversation pulse, then
                // this call will make sure the PULSE is connected and subscriptions are done.
                conv.refreshPulseConnections();
            }
        }
    }


    /**
     * Sends the same presence status to every conversation.
     */
    public void updateConversationsWithPresenceStatus(ParticipantPresenceStatus presenceStatus)
    {
        synchronized (this)
        {
            AbstractConversation conv;
            for (Conversation c : conversations)
            {
                conv = (AbstractConversation)c;
                // send presence message to all Conversations
                conv.sendPresenceMessage(presenceStatus);
            }
        }
    }

    /**
     * Stops at the first conversation that reports a lost connection; an empty list gives false.
     */
    boolean hasLostServerConnection()
    {
        boolean lostConnection = false;
        synchronized (this)
        {
            for(Conversation c : conversations)
            {
                if (c.hasLostServerConnection())
                {
                    lostConnection = true;
                    break;
                }
            }
        }

        return lostConnection;
    }

    /**
     * Package-private, with no lock of its own; both helpers lock for their scans. With no sharing
     * at all it does nothing.
     */
    void updateConversationWatchStatus()
    {
        boolean otherEndWatching = anyOtherEndWatching();
        if (anyLocationSharingActive())
        {
            if (otherEndWatching)
            {
                Log.debug("Subscribing for location updates, otherEndWatching");
                // Re-subscribing while already subscribed is left to the updater service.
                PulseLocationUpdaterService.subscribeForLocationUpdates("other end watching", CONVERSATION_UPDATE_HIGH_FREQUENCY_SECONDS);
            }
            else if (activelyViewedConversationRef.get() == null)
            {
                // Unsubscribes only when no other end watches and nothing is viewed locally.
                Log.debug("Nobody watching, unsubscribing for location updates");
                // no one is watching, so unsubscribe for updates
                PulseLocationUpdaterService.unsubscribeForLocationUpdates("all other end stopped watching");
            }
        }
    }

    /**
     * Asks each conversation rather than trusting locationSharingRefCount, so the result follows
     * the conversations' own state.
     */
    public boolean anyLocationSharingActive()
    {
        boolean locationSharingActive = false;
        synchronized (this)
        {
            for (Conversation c : conversations)
            {
                if (c.areWeSharingLocation())
                {
                    locationSharingActive = true;
                    break;
                }
            }
        }
        return locationSharingActive;
    }

    /**
     * Used by resetActivelyViewedConversation and updateConversationWatchStatus. Returns false for
     * an empty list.
     */
    private boolean anyOtherEndWatching()
    {
        boolean anyOtherEndWatching = false;
        synchronized (this)
        {
            for (Conversation c : conversations)
            {
                AbstractConversation conv = (AbstractConversation)c;
                if (conv.isAnyOtherEndWatching())
                {
                    anyOtherEndWatching = true;
                    break;
                }
            }
        }
        return anyOtherEndWatching;
    }
    /**
     * Handles an incoming control message. The integer type is mapped through ConversationType,
     * and an unknown value is logged and dropped. Each case builds a candidate and swaps in an
     * equal conversation already in the list.
     */
    synchronized void joinConversation(Participant otherParticipant, PulseLocationDataMessage ctrlMessage)
    {
        Conversation newConversation;
        String conversationPulseName = ctrlMessage.getDataPulseName();

        ConversationType conversationType
                = ConversationType.getConversationType(ctrlMessage.getConversationType());
        if (conversationType == null)
        {
            Log.error("Received request for unknown conversation type " + ctrlMessage.getConversationType());
            return;
        }

        boolean conversationExistsInDb = false;
        switch (conversationType)
        {
            case CONVERSATION_TYPE_1_TO_1:
                {
                    // Uses the stored ownerParticipant field, which is null unless
                    // setOwnerParticipant ran or a conversation was loaded.
                    OneToOneConversation conversation =
                            new OneToOneConversation(
                                    ownerParticipant,
                                    otherParticipant,
                                    conversationPulseName);
                    //check if the conversation already exists, if yes, reuse it
                    OneToOneConversation existingConversation = (OneToOneConversation) getExistingConversation(conversation);
                    if ( existingConversation != null)
                    {
                        // an existing conversation was found, we will use that instead
                        conversation = existingConversation;
                        // Despite its name, the flag is set when an equal conversation is already
                        // in the in-memory list.
                        conversationExistsInDb = true;
                    }

                    // Only one-to-one conversations apply the sender's start-sharing request here,
                    // on the reused conversation if one was found.
                    conversation.handleStartLocationSharing(ctrlMessage);
                    newConversation = conversation;
                }
                break;
            case CONVERSATION_TYPE_GROUP:
                {
                    // The message sender becomes the admin and this phone's owner becomes the only
                    // other member.
                    Conversation conversation = new GroupConversation(
                            ctrlMessage.getConversationName(),
                            otherParticipant, // the group admin
                            ownerParticipant, // the participant requesting the conversation join
                            conversationPulseName);
                    //check if the conversation already exists, if yes, reuse it
                    Conversation existingConversation = getExistingConversation(conversation);
                    if ( existingConversation != null)
                    {
                        // an existing conversation was found, we will use that instead
                        conversation = existingConversation;
                        conversationExistsInDb = true;
                    }
                    newConversation = conversation;
                }
                break;
            case CONVERSATION_TYPE_FAMILY:
                {
                    Conversation conversation = new FamilyGroupConversation(
                            ctrlMessage.getConversationName(),
                            otherParticipant, // the group admin
                            ownerParticipant, // the participant requesting the conversation join
                            conversationPulseName);
                    //check if the conversation already exists, if yes, reuse it
                    Conversation existingConversation = getExistingConversation(conversation);
                    if ( existingConversation != null)
                    {
                        // an existing conversation was found, we will use that instead
                        conversation = existingConversation;
                        conversationExistsInDb = true;
                    }
                    newConversation = conversation;
                }
                break;
            default:
                Log.error("Unsupported conversation type " + conversationType);
                return;
        }

        // join runs on both new and reused conversations, before a new one is added.
        newConversation.join();

        // Only a new conversation is added, saved and announced with NewIncomingConversationEvent;
        // a reused one triggers none of these.
        if (!conversationExistsInDb)
        {
            conversations.add(newConversation);
            saveConversationToDb((AbstractConversation)newConversation);
            EventBus.getDefault().post(new NewIncomingConversationEvent(newConversation));
        }
    }


    /**
     * Called once, with the manager, after a revive read completes.
     */
    public interface ConversationLoadCompletedCallBack
    {
        void conversationLoadCompleted(ConversationManager conversationManagerInstance);
    }


    // returns null if not present, else the conversation reference
    private Conversation getExistingConversation(Conversation conversationToFind)
    {
        // Reentrant, so callers already holding the monitor (the create methods and
        // joinConversation) do not block. Returns the first entry that equals the candidate.
        synchronized (this)
        {
            for (Conversation c : conversations)
            {
                if (c.equals(conversationToFind))
                {
                    // existing conversation is found, no need to create a new one
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Without an initialized PulseDbManager, this only logs, and the read callback never runs.
     */
    private void loadAllConversationsFromDb()
    {
        PulseDbManager dbManager = PulseDbManager.getInitializedInstance();
        if ( dbManager == null)
        {
            Log.error("No db manager available to save conversation");
        }
        else
        {
            dbManager.readAllConversations(new ConversationReadCompletedCallBack());
        }
    }

    /**
     * Replaces the whole list with what the database returned.
     */
    private class ConversationReadCompletedCallBack implements
            PulseDbManager.PulseDbReadCompletedCallBack
    {
        @Override
        public void allConversationReadComplete(Collection<AbstractConversation> conversationsInDb)
        {
            // The list is cleared first, so a repeated read replaces entries instead of
            // duplicating them.
            synchronized (ConversationManager.this)
            {
                // read all conversations from db. so lets do all the associated ops that are required
                conversations.clear();

                Log.info("read conversations are: \n");
                for (AbstractConversation conv : conversationsInDb)
                {
                    Log.info(" Conversation: " + conv.toString());
                    conversations.add(conv);
                    // Each loaded conversation reconnects its pulses as it is added; on a revive
                    // the pulse manager is not initialized yet, and the revive callback does it.
                    if (!reviveNeeded.get())
                    {
                        conv.refreshPulseConnections();
                    }

                    // Only the first loaded conversation can supply the owner, and only if none
                    // was set.
                    if (null == ownerParticipant)
                    {
                        ownerParticipant  = conv.getOwnerParticipant();
                    }
                    // Adds to the existing count, which is not reset by the clear above. Example:
                    // a first read with 3 conversations, 2 of them sharing, raises the count from
                    // 0 to 2.
                    if ( conv.areWeSharingLocation())
                    {
                        locationSharingRefCount++;
                    }
                }
            }

            // Runs outside the lock. If no callback was registered, reviveNeeded stays set. The
            // load event and the MQTT check follow in every case.
            if (reviveNeeded.get() && loadCompletedCallBack != null)
            {
                loadCompletedCallBack.conversationLoadCompleted(ConversationManager.this);
                reviveNeeded.set(false);
            }

            // notify about db read completion
            EventBus.getDefault().post(new ConversationsLoadedFromDbEvent());

            // run the disconnect check once all conversations have been read and attached
            PulseLocationUpdaterService.performMQTTDisconnectCheck();
        }
    }
}
