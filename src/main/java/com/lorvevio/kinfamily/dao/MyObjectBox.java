/*
 * Describes the Phone entity's schema to ObjectBox and registers Phone, PhoneCursor and Phone_
 * with a store builder; builder() is the entry point and getModel serialises the schema it needs.
 * The ids here must agree with Phone_: each property's first id argument equals the second
 * argument of the matching Phone_ Property, so renumbering one side alone breaks the mapping.
 */
package com.lorvevio.kinfamily.dao;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity("Phone", com.lorvevio.kinfamily.dao.Phone.class, com.lorvevio.kinfamily.dao.PhoneCursor.class, new com.lorvevio.kinfamily.dao.Phone_());
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // These repeat the Phone entity's id and the contactId index id, marking them as the
        // highest ones in use.
        modelBuilder.lastEntityId(1, 8103067788147269407L);
        modelBuilder.lastIndexId(1, 8251598826075952257L);
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Phone");
        // 17 is the highest property id, held by _id even though it is declared first.
        entityBuilder.id(1, 8103067788147269407L).lastPropertyId(17, 6251677475453030313L);
        entityBuilder.property("_id", 6).id(17, 6251677475453030313L).flags(131);
        // contactId is the only indexed property, matching the @Index on Phone.contactId.
        entityBuilder.property("contactId", 9).id(2, 7340158042602417412L).flags(8).indexId(1, 8251598826075952257L);
        entityBuilder.property("countyCode", 9).id(3, 5106179844272413184L);
        entityBuilder.property("imageData", 9).id(4, 7922866975117498549L);
        entityBuilder.property("imageURL", 9).id(5, 2723149612334767766L);
        entityBuilder.property("isMember", 5).id(6, 6833459678516834494L).flags(2);
        entityBuilder.property("memberName", 9).id(7, 8130975820786098103L);
        entityBuilder.property("newMember", 5).id(8, 3272640947010760949L).flags(2);
        entityBuilder.property("normalizedNumber", 9).id(9, 7939071540057294749L);
        entityBuilder.property("number", 9).id(10, 1788632064036523439L);
        entityBuilder.property("numberType", 9).id(11, 3378793198327615138L);
        entityBuilder.property("recordId", 9).id(12, 4339911607980365223L);
        entityBuilder.property("registeredon", 9).id(13, 9096577811422781788L);
        entityBuilder.property("toBeDeleted", 5).id(14, 7109444971743764645L).flags(2);
        entityBuilder.property("toBeInserted", 5).id(15, 2867820985208307620L).flags(2);
        entityBuilder.property("toBeUpdated", 5).id(16, 4428141030829001463L).flags(2);
        entityBuilder.entityDone();
        return modelBuilder.build();
    }
}
