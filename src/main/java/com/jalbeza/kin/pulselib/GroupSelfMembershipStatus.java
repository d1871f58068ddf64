/*
 * Immutable record of our own membership in a group, built from three flags and read through
 * derived checks.
 */
package com.jalbeza.kin.pulselib;

public class GroupSelfMembershipStatus {

    private boolean leftGroup, removedFromGroup, groupAdmin;

    public GroupSelfMembershipStatus(boolean leftGroup, boolean removedFromGroup, boolean groupAdmin) {
        this.leftGroup = leftGroup;
        this.removedFromGroup = removedFromGroup;
        this.groupAdmin = groupAdmin;
    }

    public boolean isMembershipActive() {
        return !leftGroup && !removedFromGroup;
    }
    /**
     * Removal wins over leaving, so with both flags true this returns false while
     * isRemovedFromGroup returns true.
     */
    public boolean didWeLeaveGroup() {
        return !removedFromGroup && leftGroup;
    }

    public boolean isRemovedFromGroup() {
        return removedFromGroup;
    }

    public boolean isGroupAdmin() {
        return groupAdmin;
    }
}
