// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// Loads hand out whole copies of the stored records, whatever fields are named.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /**
     * This stub ignores selectFields, while the platform's load fills only the fields named there.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return ORM.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter("id", "in", pks).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = ORM.select(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * No cache is kept in this stub, so each call reads the store afresh.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.select(entityName, filters)) {
            byId.put(obj.getPkValue(), obj);
        }
        return byId;
    }
}
