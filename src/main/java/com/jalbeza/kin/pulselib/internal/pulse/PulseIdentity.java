package com.jalbeza.kin.pulselib.internal.pulse;

import com.jalbeza.kin.pulselib.Participant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Names of pulses; they appear in topics and URL paths.
 */
public class PulseIdentity {
    private static final String CONTROL_URL_PATH_PREFIX = "/control/";

    /**
     * One control pulse per participant, which every sender to that participant derives alike.
     */
    public static String getControlPulseName(Participant participant) {
        // For example, id 42 gives "ctrl42".
        return "ctrl" + participant.getId();
    }

    public static String getControlUrlPathPrefix() {
        return CONTROL_URL_PATH_PREFIX;
    }

    /**
     * Independent of the order of the participants, so both ends of a one-to-one conversation
     * compute the same name.
     */
    public static String getDataPulseName(Collection<Participant> participants) {
        List<Participant> sorted = new ArrayList<>(participants);
        // Uses Participant's natural order. With ids 3 and 7 in that order the name is "data_3_7";
        // an empty collection gives just "data".
        Collections.sort(sorted);
        StringBuilder name = new StringBuilder("data");
        for (Participant participant : sorted) {
            name.append('_').append(participant.getId());
        }
        return name.toString();
    }

    /**
     * A new name for each group.
     */
    public static String getGroupDataPulseName() {
        // Hyphens are stripped, leaving "group_" followed by 32 hex digits.
        return "group_" + UUID.randomUUID().toString().replace("-", "");
    }
}
