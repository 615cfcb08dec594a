// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// Metadata is what the host registers; an entity with none registered has its name alone.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static void clear() {
        TYPES.clear();
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.getOrDefault(entityName, new MainEntityType(entityName, null, null));
    }
}
