/*
 * Enumerates a participant's presence states, each paired with the integer code exchanged with the
 * server, and maps a received code back to its constant. Positive and zero codes are 0 to 6.
 * STARTING_BACKGROUND, ENDING_BACKGROUND and SLEEPING_OLD use -1 to -3, and INVALID uses -100 as a
 * local default that the lookup never returns.
 */
package com.jalbeza.kin.pulselib;

import android.support.annotation.Nullable;

public enum ParticipantPresenceStatus{

    // integer codes used for sending/receiving to/from server.
    OFFLINE(0),
    ONLINE(1),
    WAKEUP(2),
    NOT_WATCHING(3),
    WATCHING(4),
    SLEEPING(5),
    IN_BACKGROUND(6),
    STARTING_BACKGROUND(-1),
    ENDING_BACKGROUND(-2),
    SLEEPING_OLD(-3),

    INVALID(-100);
    private int statusCode;

    ParticipantPresenceStatus(final int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Reverse lookup through a switch over each server code. For example, 4 gives WATCHING and -2
     * gives ENDING_BACKGROUND. Any code without a case, including 7 and INVALID's own -100, gives
     * null. That means the round trip getStatus(s.getStatusCode()) == s holds for every constant
     * except INVALID, and callers must handle null.
     */
    @Nullable public static ParticipantPresenceStatus getStatus(int statusCode) {
        ParticipantPresenceStatus participantPresenceStatus = null;
        switch (statusCode) {
            case 0:
                participantPresenceStatus = OFFLINE;
                break;
            case 1:
                participantPresenceStatus = ONLINE;
                break;
            case 2:
                participantPresenceStatus = WAKEUP;
                break;
            case 3:
                participantPresenceStatus = NOT_WATCHING;
                break;
            case 4:
                participantPresenceStatus = WATCHING;
                break;
            case 5:
                participantPresenceStatus = SLEEPING;
                break;
            case 6:
                participantPresenceStatus = IN_BACKGROUND;
                break;
            case -1:
                participantPresenceStatus = STARTING_BACKGROUND;
                break;
            case -2:
                participantPresenceStatus = ENDING_BACKGROUND;
                break;
            case -3:
                participantPresenceStatus = SLEEPING_OLD;
                break;
            // Codes unknown to this version fall through here and give null rather than INVALID.
            default:
                participantPresenceStatus = null;
        }
        return participantPresenceStatus;
    }
}
