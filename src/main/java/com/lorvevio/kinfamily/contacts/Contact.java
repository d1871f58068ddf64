/*
 * Models one device contact. The scanning code builds it through chainable package-private add
 * methods, and the app reads it through public getters and setters. Phone numbers sit in a set,
 * and getPhoneNumbers hands out a fixed-size copy. ContactType ranks a contact as kin family, kin,
 * normal or non-member, and compareTo sorts on that rank alone. The Field enums pair mime type
 * strings with column names used by the contacts provider. isKinContact checks a number against
 * the stored Phone records in the box that Contacts.initialize opens.
 */
package com.lorvevio.kinfamily.contacts;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;

import io.objectbox.query.QueryBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Contact implements Comparable<Contact>{

    /**
     * Set only for numbers matched to a stored Phone record. Otherwise it stays null.
     */
    private Long kinId;
    private Long contactId;
    private String displayName;
    private String givenName;
    private String familyName;
    /**
     * Final and never replaced. Duplicates collapse according to PhoneNumber's equals and
     * hashCode.
     */
    private final Set<PhoneNumber> phoneNumbers = new HashSet<>();
    private String photoUri;
    private String version;
    private String lastUpdated;
    private String imageUrl;
    /**
     * Contacts that never get a type sort as CONTACT_NORMAL.
     */
    private ContactType contactType = ContactType.CONTACT_NORMAL;

    public Long getKinId() {
        return kinId;
    }

    public void setKinId(Long kinId) {
        this.kinId = kinId;
    }

    /**
     * Enum compareTo uses declaration order, so KIN_FAMILY < KIN < NORMAL < NON, and an ascending
     * sort lists kin contacts first. Names play no part, so contacts of equal type compare as 0.
     */
    @Override
    public int compareTo(@NonNull Contact contact) {
        return contactType.compareTo(contact.getContactType());
    }

    /**
     * The int values match the declaration order, so value-based and ordinal-based ordering agree.
     * A new constant must keep both in step and must also be added to the static map.
     */
    public enum ContactType {
        CONTACT_KIN_FAMILY(0), CONTACT_KIN(1),CONTACT_NORMAL(2),CONTACT_NON(3);

        private final int value;

        ContactType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * SparseArray avoids boxing the int keys. The static block fills it once, when the class
         * loads.
         */
        private static SparseArray<ContactType> intToTypeMap = new SparseArray<>(ContactType.values().length);
        static
        {
            intToTypeMap.put(CONTACT_KIN_FAMILY.getValue(), CONTACT_KIN_FAMILY);
            intToTypeMap.put(CONTACT_KIN.getValue(), CONTACT_KIN);
            intToTypeMap.put(CONTACT_NORMAL.getValue(), CONTACT_NORMAL);
            intToTypeMap.put(CONTACT_NON.getValue(), CONTACT_NON);
        }

        /**
         * Returns null for any int that has no constant. For example, 4 or -1 give null, and 3
         * gives CONTACT_NON.
         */
        @Nullable
        public static ContactType getConversationType(int i)
        {
            return intToTypeMap.get(i);
        }
    }

    /**
     * Each add method returns this, so a reader can chain the calls while building one contact.
     */
    Contact addDisplayName(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    Contact addGivenName(String givenName)
    {
        this.givenName = givenName;
        return this;
    }

    Contact addFamilyName(String familyName)
    {
        this.familyName = familyName;
        return this;
    }

    /**
     * Adds to the set, not a replace like the other add methods, so calling it again adds more
     * numbers.
     */
    Contact addPhoneNumber(PhoneNumber phoneNumber)
    {
        this.phoneNumbers.add(phoneNumber);
        return this;
    }

    Contact addPhotoUri(String photoUri)
    {
        this.photoUri = photoUri;
        return this;
    }

    Contact addVersion(String version)
    {
        this.version = version;
        return this;
    }

    Contact addLastUpdateTime(String time) {
        this.lastUpdated = time;
        return this;
    }

    Contact addContactId(Long id) {
        this.contactId = id;
        return this;
    }




    /**
     * Rewrites the stored name to lower case, then capitalises the first letter of each
     * space-separated word. For example, "dAY  oNE" is stored as "day  one" and returned as "Day
     * One". Any later read of the raw field sees the lower-case form.
     */
    public String getDisplayName() {
        String sb = "";
        try {
            if (displayName != null) {
                try {
                    this.displayName = this.displayName.toLowerCase();
                    StringBuilder result = new StringBuilder(this.displayName.length());
                    // Two spaces in a row give an empty word, which keeps its space only.
                    String[] words = this.displayName.split(" ");
                    for (int i = 0, l = words.length; i < l; ++i) {
                        // The separator goes in before the empty-word check, so the run of spaces
                        // keeps its length.
                        if (i > 0) result.append(" ");
                        if (words[i].isEmpty()) continue;
                        result.append(Character.toUpperCase(words[i].charAt(0)))
                                .append(words[i].substring(1));
                    }
                    sb = result.toString();
                }catch (Exception ex)
                {
                    // If capitalising fails, the lower-cased name is returned as it is.
                    sb = this.displayName;
                }
            }
        }catch(Exception ex)
        {

        }


        // Returns "" when no display name was set, never null.
        return sb;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        // Copies the set into a new fixed-size list. Its order follows HashSet iteration, which is
        // not stable, and add or remove on it throws UnsupportedOperationException.
        return Arrays.asList(this.phoneNumbers.toArray(new PhoneNumber[this.phoneNumbers.size()]));
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getVersion() {
        return version;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Each constant pairs a data mime type with a column name. A null mime type marks a column
     * read without a mime type, such as display_name and photo_uri.
     */
    public enum Field implements AbstractField {

        DisplayName(null, "display_name"),
        GivenName("vnd.android.cursor.item/name", "data2"),
        FamilyName("vnd.android.cursor.item/name", "data3"),
        PhoneNumber("vnd.android.cursor.item/phone_v2", "data1"),
        PhoneType("vnd.android.cursor.item/phone_v2", "data2"),
        PhoneLabel("vnd.android.cursor.item/phone_v2", "data3"),
        @SuppressLint("InlinedApi")
        PhoneNormalizedNumber("vnd.android.cursor.item/phone_v2", "data4"),
        Email("vnd.android.cursor.item/email_v2", "data1"),
        EmailType("vnd.android.cursor.item/email_v2", "data2"),
        EmailLabel("vnd.android.cursor.item/email_v2", "data3"),
        PhotoUri(null, "photo_uri"),
        EventStartDate("vnd.android.cursor.item/contact_event","data1"),
        EventType("vnd.android.cursor.item/contact_event","data2"),
        EventLabel("vnd.android.cursor.item/contact_event","data3"),
        VERSION("vnd.android.cursor.item/raw_contact","version"),
        /**
         * Reads contact_last_updated_timestamp, which is filed under the name mime type.
         */
        LAST_UPADETED("vnd.android.cursor.item/name", "contact_last_updated_timestamp"),
        CONTACT_ID("vnd.android.cursor.item/name", "contact_id");

        private final String mimeType;
        private final String column;

        Field(String mimeType, String column) {
            this.mimeType = mimeType;
            this.column = column;
        }

        public String getColumn() {
            return column;
        }

        public String getMimeType() {
            return mimeType;
        }

    }

    /**
     * Package-private columns for the contact id and mime type, used alongside Field.
     */
    enum InternalField implements AbstractField {

        ContactId(null, "contact_id"),
        MimeType(null, "mimetype");


        private final String mimeType;
        private final String column;

        InternalField(String mimeType, String column) {
            this.mimeType = mimeType;
            this.column = column;
        }

        public String getColumn() {
            return column;
        }

        public String getMimeType() {
            return mimeType;
        }

    }

    /**
     * Lets Field and InternalField be handled through one type, by column and mime type.
     */
    interface AbstractField {

        String getColumn();

        String getMimeType();

    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }


    //extra methods
    public Phone isKinContact(String number)
    {
        // Needs Contacts.initialize to have run, since the box is null until then. The number must
        // not be null.
        QueryBuilder<Phone> builder = Contacts.getPhoneBox().query();
        // Strips spaces before matching, so "+44 20" and "+4420" find the same record. Only
        // records flagged as members (isMember 1) count.
        builder.equal(Phone_.normalizedNumber, number.replace(" ", ""))
                .equal(Phone_.isMember, 1L);
        List<Phone> result = builder.build().find();


        // When several records match, the first one the query returns wins. With no match the
        // method returns null.
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }
}
