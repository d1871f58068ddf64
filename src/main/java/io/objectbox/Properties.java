/*
 * Describes an entity's properties: its id property, all properties, database name.
 */
package io.objectbox;

import io.objectbox.annotation.apihint.Internal;

@Internal
public interface Properties {
    Property getIdProperty();

    Property[] getAllProperties();

    String getDbName();

}
