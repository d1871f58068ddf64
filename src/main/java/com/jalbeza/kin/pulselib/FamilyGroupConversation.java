/*
 * A group conversation tagged CONVERSATION_TYPE_FAMILY that takes everything else from
 * GroupConversation. ConversationManager builds it with an admin and invitees, or from an incoming
 * join.
 */
package com.jalbeza.kin.pulselib;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

public class FamilyGroupConversation extends GroupConversation implements Conversation
{
    FamilyGroupConversation(@Nullable String groupName,
                            Participant groupAdmin,
                            @NonNull Collection<Participant> otherParticipants,
                            String pulseName)
    {
        super(groupName, groupAdmin, otherParticipants, pulseName,
                ConversationType.CONVERSATION_TYPE_FAMILY);
    }

    /**
     * Used by joinConversation: the message sender is the admin and this phone's owner is the
     * joining member.
     */
    FamilyGroupConversation(@Nullable String groupName,
                            Participant groupAdmin,
                            Participant thisPhoneOwner,
                            String pulseName)
    {
        super(groupName, groupAdmin, thisPhoneOwner, pulseName,
                ConversationType.CONVERSATION_TYPE_FAMILY);
    }

    /**
     * Example: a request for 3600 seconds reaches GroupConversation as
     * INDEFINITE_SHARING_DURATION.
     */
    @Override
    public void    startLocationSharing(LocationInfo locationInfo, long sharingTimePeriodSeconds)
    {
        // family groups always share indefinitely, the requested period is ignored
        super.startLocationSharing(locationInfo, ConversationManager.INDEFINITE_SHARING_DURATION);
    }
}
