// Stand-in for ObjectBox 0.9 (not served): the members the generated Phone_, PhoneCursor and
// MyObjectBox and the app call, storing entities in an SQLite file under the app's files directory.
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the model and the entities, then opens the store in the app's files directory.
 */
public class BoxStoreBuilder {
    final byte[] model;
    final Map<Class<?>, BoxStore.EntityInfo> entities = new HashMap<>();
    private Context context;

    public BoxStoreBuilder(byte[] model) {
        this.model = model;
    }

    public void entity(String name, Class<?> entityClass, Class<? extends Cursor> cursorClass,
                       Properties properties) {
        entities.put(entityClass, new BoxStore.EntityInfo(cursorClass, properties));
    }

    public BoxStoreBuilder androidContext(Object context) {
        this.context = ((Context) context).getApplicationContext();
        return this;
    }

    public BoxStore build() {
        File directory = new File(context.getFilesDir(), "objectbox");
        directory.mkdirs();
        return new BoxStore(new File(directory, "data.db"), model, entities);
    }
}
