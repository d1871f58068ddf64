/*
 * Writes Phone entities into the ObjectBox store through native collect calls, spreading the
 * fifteen non-id properties over three calls within one put. The first call opens the record with
 * PUT_FLAG_FIRST, the middle one adds four more strings, and the last closes it with
 * PUT_FLAG_COMPLETE and returns the id the store settled on, which is copied back into the entity.
 * Property ids come from Phone_, so the cursor follows the model numbering kept there.
 */
package com.lorvevio.kinfamily.dao;

import io.objectbox.Cursor;
import io.objectbox.Properties;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Temporary;

public final class PhoneCursor extends Cursor<Phone> {
    private static Properties PROPERTIES = new Phone_();

    /**
     * Resolved once from Phone_; put passes 0 instead of these ids for null fields, leaving those
     * fields out of the record.
     */
    private static final int __ID_contactId = Phone_.contactId.id;
    private static final int __ID_countyCode = Phone_.countyCode.id;
    private static final int __ID_imageData = Phone_.imageData.id;
    private static final int __ID_imageURL = Phone_.imageURL.id;
    private static final int __ID_memberName = Phone_.memberName.id;
    private static final int __ID_normalizedNumber = Phone_.normalizedNumber.id;
    private static final int __ID_number = Phone_.number.id;
    private static final int __ID_numberType = Phone_.numberType.id;
    private static final int __ID_recordId = Phone_.recordId.id;
    private static final int __ID_registeredon = Phone_.registeredon.id;
    private static final int __ID_isMember = Phone_.isMember.id;
    private static final int __ID_newMember = Phone_.newMember.id;
    private static final int __ID_toBeDeleted = Phone_.toBeDeleted.id;
    private static final int __ID_toBeInserted = Phone_.toBeInserted.id;
    private static final int __ID_toBeUpdated = Phone_.toBeUpdated.id;

    public PhoneCursor(Transaction tx, long cursor) {
        super(tx, cursor, PROPERTIES);
    }

    @Temporary
    public PhoneCursor() {
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final long getId(Phone entity) {
        return entity.getId();
    }

    @Override
    public final long put(Phone entity) {
        String contactId = entity.getContactId();
        int __id1 = contactId != null ? __ID_contactId : 0;
        String countyCode = entity.getCountyCode();
        int __id2 = countyCode != null ? __ID_countyCode : 0;
        String imageData = entity.getImageData();
        int __id3 = imageData != null ? __ID_imageData : 0;
        // Phone.getImageURL returns "" for a missing URL, so this id is always set and an unset
        // URL is stored as an empty string rather than skipped.
        String imageURL = entity.getImageURL();
        int __id4 = imageURL != null ? __ID_imageURL : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, contactId, __id2, countyCode, __id3, imageData, __id4, imageURL);

        String memberName = entity.getMemberName();
        int __id6 = memberName != null ? __ID_memberName : 0;
        String normalizedNumber = entity.getNormalizedNumber();
        int __id8 = normalizedNumber != null ? __ID_normalizedNumber : 0;
        String number = entity.getNumber();
        int __id9 = number != null ? __ID_number : 0;
        String numberType = entity.getNumberType();
        int __id10 = numberType != null ? __ID_numberType : 0;
        collect400000(cursor, 0, 0, __id6, memberName, __id8, normalizedNumber, __id9, number, __id10, numberType);

        // A null id is sent as 0 below, and the id returned by the store then replaces it on the
        // entity.
        Long id = entity.getId();

        String recordId = entity.getRecordId();
        int __id11 = recordId != null ? __ID_recordId : 0;
        String registeredon = entity.getRegisteredon();
        int __id12 = registeredon != null ? __ID_registeredon : 0;

        Integer isMember = entity.getIsMember();
        int __id5 = isMember != null ? __ID_isMember : 0;

        Integer newMember = entity.getNewMember();
        int __id7 = newMember != null ? __ID_newMember : 0;

        Integer toBeDeleted = entity.getToBeDeleted();
        int __id13 = toBeDeleted != null ? __ID_toBeDeleted : 0;

        Integer toBeInserted = entity.getToBeInserted();
        int __id14 = toBeInserted != null ? __ID_toBeInserted : 0;

        Integer toBeUpdated = entity.getToBeUpdated();
        int __id15 = toBeUpdated != null ? __ID_toBeUpdated : 0;

        // Each Integer is unboxed only when its id is non-zero, so a null field goes out as id 0
        // with value 0 instead of throwing on unboxing. The remaining slots this call offers are
        // unused here and are passed as id 0 with null or zero values.
        long __assignedId = collect313311(cursor, id != null ? id : 0,  PUT_FLAG_COMPLETE,
                __id11, recordId, __id12, registeredon, 0, null, 0, null,
                __id5, __id5 != 0 ? isMember : 0,
                __id7, __id7 != 0 ? newMember : 0,
                __id13, __id13 != 0 ? toBeDeleted : 0,
                __id14, __id14 != 0 ? toBeInserted : 0,
                __id15, __id15 != 0 ? toBeUpdated : 0,
                0, 0, 0, 0.0F, 0, 0.0);
        entity.setId(__assignedId);
        return __assignedId;
    }
}
