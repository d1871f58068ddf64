// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox;

import java.nio.charset.StandardCharsets;

/**
 * Describes the entities and their properties; BoxStore makes its tables from the description,
 * one line per entity ("E name") and per property ("P name type").
 */
public class ModelBuilder {
    private final StringBuilder model = new StringBuilder();

    public ModelBuilder lastEntityId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        return this;
    }

    public EntityBuilder entity(String name) {
        model.append("E ").append(name).append('\n');
        return new EntityBuilder();
    }

    public byte[] build() {
        return model.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class EntityBuilder {
        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            model.append("P ").append(name).append(' ').append(type).append('\n');
            return new PropertyBuilder();
        }

        public ModelBuilder entityDone() {
            return ModelBuilder.this;
        }
    }

    public class PropertyBuilder {
        public PropertyBuilder id(int id, long uid) {
            return this;
        }

        public PropertyBuilder flags(int flags) {
            return this;
        }

        /**
         * Ids, uids, flags and index ids are all dropped here, so the store gets no indexes.
         */
        public PropertyBuilder indexId(int id, long uid) {
            return this;
        }
    }
}
