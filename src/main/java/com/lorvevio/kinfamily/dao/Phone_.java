/*
 * Lists the Phone entity's properties for ObjectBox, exposed as static fields and through the
 * Properties interface that PhoneCursor and MyObjectBox instantiate. In each Property the first
 * argument is its position in __ALL_PROPERTIES and the second is the model id that MyObjectBox and
 * PhoneCursor rely on, so array order and both numbers must stay in step.
 */
package com.lorvevio.kinfamily.dao;

import io.objectbox.Properties;
import io.objectbox.Property;

public class Phone_ implements Properties {
    /**
     * Must equal the entity name given to ModelBuilder and BoxStoreBuilder in MyObjectBox.
     */
    public static final String __NAME_IN_DB = "Phone";

    /**
     * The true flag marks this as the id property, and "_id" is its stored name, declared in
     * MyObjectBox with id 17.
     */
    public static final Property id = new Property(0, 17, Long.class, "id", true, "_id");

    public static final Property contactId = new Property(1, 2, String.class, "contactId");

    public static final Property countyCode = new Property(2, 3, String.class, "countyCode");

    public static final Property imageData = new Property(3, 4, String.class, "imageData");

    public static final Property imageURL = new Property(4, 5, String.class, "imageURL");

    public static final Property isMember = new Property(5, 6, Integer.class, "isMember");

    public static final Property memberName = new Property(6, 7, String.class, "memberName");

    public static final Property newMember = new Property(7, 8, Integer.class, "newMember");

    public static final Property normalizedNumber = new Property(8, 9, String.class, "normalizedNumber");

    public static final Property number = new Property(9, 10, String.class, "number");

    public static final Property numberType = new Property(10, 11, String.class, "numberType");

    public static final Property recordId = new Property(11, 12, String.class, "recordId");

    public static final Property registeredon = new Property(12, 13, String.class, "registeredon");

    public static final Property toBeDeleted = new Property(13, 14, Integer.class, "toBeDeleted");

    public static final Property toBeInserted = new Property(14, 15, Integer.class, "toBeInserted");

    public static final Property toBeUpdated = new Property(15, 16, Integer.class, "toBeUpdated");

    /**
     * Order here must follow each Property's first argument, from 0 for id through 15 for
     * toBeUpdated.
     */
    public static final Property[] __ALL_PROPERTIES = new Property[]{
        id,
        contactId,
        countyCode,
        imageData,
        imageURL,
        isMember,
        memberName,
        newMember,
        normalizedNumber,
        number,
        numberType,
        recordId,
        registeredon,
        toBeDeleted,
        toBeInserted,
        toBeUpdated
    };

    public static final Property __ID_PROPERTY = id;

    @Override
    public Property[] getAllProperties() {
        // Returns the shared static array itself, so changing an element would affect every
        // caller.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __NAME_IN_DB;
    }
}
