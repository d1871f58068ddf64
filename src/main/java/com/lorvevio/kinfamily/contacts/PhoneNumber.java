package com.lorvevio.kinfamily.contacts;

import android.provider.ContactsContract;

/**
 * One phone entry of a contact: the number as entered, its normalized form, its type and, for
 * CUSTOM entries, a free-text label. Only the contact type can change after construction.
 */
public class PhoneNumber {

    public static enum Type {
        CUSTOM, HOME, MOBILE, WORK, FAX_WORK, FAX_HOME, PAGER,
        OTHER, CALLBACK, CAR, COMPANY_MAIN, ISDN,
        MAIN, OTHER_FAX, RADIO, TELEX,
        TTY_TDD, WORK_MOBILE, WORK_PAGER, ASSISTANT, MMS, UNKNOWN;

        /**
         * Maps the platform's Phone.TYPE_* codes. Any code not listed here becomes UNKNOWN, so the
         * result is never null.
         */
        static Type fromValue(int value) {
            final Type type;
            switch (value) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    type = CUSTOM;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    type = HOME;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    type = MOBILE;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    type = WORK;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    type = FAX_WORK;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    type = FAX_HOME;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    type = PAGER;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    type = OTHER;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                    type = CALLBACK;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                    type = CAR;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                    type = COMPANY_MAIN;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                    type = ISDN;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                    type = MAIN;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                    type = OTHER_FAX;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                    type = RADIO;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                    type = TELEX;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                    type = TTY_TDD;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    type = WORK_MOBILE;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    type = WORK_PAGER;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                    type = ASSISTANT;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                    type = MMS;
                    break;
                default:
                    type = UNKNOWN;
                    break;
            }
            return type;
        }
    }
    /**
     * Left out of equals and hashCode, so changing it does not move an instance within hash-based
     * collections.
     */
    private Contact.ContactType contactType = Contact.ContactType.CONTACT_NON;

    private final String label;
    private final String number;
    private final String normalizedNumber;
    private final Type type;

    /**
     * The type is always CUSTOM here. The label is stored as given and may be null.
     */
    PhoneNumber(String number, String label, String normalizedNumber) {
        this.number = number;
        this.type = Type.CUSTOM;
        this.label = label;
        this.normalizedNumber = normalizedNumber;
    }

    /**
     * The label is always null here. A null normalized form falls back to the raw number, so it is
     * non-null whenever number is.
     */
    PhoneNumber(String number, Type type, String normalizedNumber) {
        this.number = number;
        this.type = type;
        this.label = null;
        if (normalizedNumber == null){
            this.normalizedNumber = number;
        }else {
            this.normalizedNumber = normalizedNumber;
        }
    }

    public Contact.ContactType getContactType() {
        return contactType;
    }

    public void setContactType(Contact.ContactType contactType) {
        this.contactType = contactType;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public Type getType() {
        return type;
    }

    /**
     * Two entries are equal when number, type, label and normalized number all match; the contact
     * type is ignored. number is dereferenced directly, so it must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneNumber that = (PhoneNumber) o;

        return number.equals(that.number) && type == that.type && !(label != null ? !label.equals(that.label) : that.label != null) && !(normalizedNumber != null ? !normalizedNumber.equals(that.normalizedNumber) : that.normalizedNumber != null);
    }

    /**
     * Uses the same four fields as equals, with a null label or normalized number hashing as 0.
     */
    @Override
    public int hashCode() {
        int result = number.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (normalizedNumber != null ? normalizedNumber.hashCode() : 0);
        return result;
    }


}
