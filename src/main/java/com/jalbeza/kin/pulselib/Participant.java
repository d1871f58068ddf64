/*
 * Identifies a participant by a numeric id plus a phone number. The id is kept as a long, so
 * equality, hash code and ordering depend only on that number and ignore the phone number.
 */
package com.jalbeza.kin.pulselib;

import android.support.annotation.NonNull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Participant implements Comparable<Participant> {
    private long id;
    private String phoneNumber = "";

    public Participant(String id, final String phoneNumber) {
        // Throws NumberFormatException for null or non-numeric ids, and leading zeros are lost, so
        // "007" comes back from getId as "7".
        this.id = Long.parseLong(id);
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return Long.toString(id);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Participant that = (Participant) o;

        return new EqualsBuilder().append(this.id, that.id)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(id)
                .toHashCode();
    }

    @Override
    public int compareTo(@NonNull final Participant another) {
        if (this == another) {
            return 0;
        }
        // Orders ids numerically, so "9" sorts before "10", unlike a string comparison of getId
        // values.
        return Long.compare(id, another.id);
    }

    @Override
    public String toString() {
        return "Participant{" +
        "id='" + id + '\'' +
        "phone=" + phoneNumber +
        '}';
    }
}
