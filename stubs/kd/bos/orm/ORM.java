// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// Holds the one in-memory store: records by entity name, ids unique across the store. Reads hand
// out copies with references resolved to the stored records; writes keep copies.
package kd.bos.orm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

@SuppressWarnings("unchecked")
public class ORM {
    private static final int DEPTH = 6;
    private static final Map<String, List<DynamicObject>> STORE = new LinkedHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !select(entityName, filters).isEmpty();
    }

    public void update(DynamicObject obj) {
        write(obj);
    }

    /** The stored records, as they are kept: references as {id}. */
    public static Map<String, List<DynamicObject>> all() {
        return STORE;
    }

    public static void clear() {
        STORE.clear();
    }

    /** Copies of the records of the entity that meet every filter. */
    public static List<DynamicObject> select(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : STORE.getOrDefault(entityName, new ArrayList<>())) {
            DynamicObject obj = copy(stored, DEPTH);
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.test(obj));
            }
            if (match) {
                found.add(obj);
            }
        }
        return found;
    }

    /** Whether a record of the entity with this id is stored; no copies are made. */
    public static boolean isStored(String entityName, Object id) {
        for (DynamicObject stored : STORE.getOrDefault(entityName, new ArrayList<>())) {
            if (stored.getPkValue().toString().equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the record with its references resolved to the stored records. */
    public static DynamicObject resolve(DynamicObject obj) {
        return copy(obj, DEPTH);
    }

    /**
     * A record built from plain values: whole numbers become Long, yyyy-MM-dd strings dates, an
     * array of objects an entry collection, and any other object a record of its own, which reads
     * as a reference when its id is stored.
     */
    public static DynamicObject fromMap(String entityName, Map<String, Object> values) {
        DynamicObject obj = new DynamicObject(entityName);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                v = fromMap(e.getKey(), (Map<String, Object>) v);
            } else if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                DynamicObjectCollection rows = new DynamicObjectCollection(e.getKey());
                for (Object row : (List<?>) v) {
                    rows.add(fromMap(e.getKey(), (Map<String, Object>) row));
                }
                v = rows;
            } else if (v instanceof Integer || v instanceof Long || v instanceof BigInteger) {
                v = ((Number) v).longValue();
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                v = java.sql.Date.valueOf((String) v);
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    /** Stores a copy of the record; the record and its entry rows without an id get new ones. */
    public static void write(DynamicObject obj) {
        giveIds(obj);
        String entityName = obj.getDataEntityType().getName();
        List<DynamicObject> records = STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
        DynamicObject kept = copy(obj, 0);
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getPkValue().equals(obj.getPkValue())) {
                records.set(i, kept);
                return;
            }
        }
        records.add(kept);
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : select(entityName, filters)) {
            ids.add(obj.getPkValue());
        }
        int count = 0;
        for (Iterator<DynamicObject> it = STORE.getOrDefault(entityName, new ArrayList<>()).iterator(); it.hasNext();) {
            if (ids.contains(it.next().getPkValue())) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    private static void giveIds(DynamicObject obj) {
        giveIds(obj, new long[] {Math.max(maxId(null), maxId(Collections.singletonList(obj))) + 1});
    }

    private static void giveIds(DynamicObject obj, long[] next) {
        if (Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", next[0]++);
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row, next);
                }
            }
        }
    }

    private static long maxId(List<DynamicObject> rows) {
        long max = 0;
        for (DynamicObject obj : rows != null ? rows : allRecords()) {
            max = Math.max(max, obj.getLong("id"));
            for (Object v : obj.getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    max = Math.max(max, maxId((DynamicObjectCollection) v));
                }
            }
        }
        return max;
    }

    private static List<DynamicObject> allRecords() {
        List<DynamicObject> records = new ArrayList<>();
        STORE.values().forEach(records::addAll);
        return records;
    }

    private static DynamicObject findStored(Object id, List<DynamicObject> rows) {
        if (id == null || "0".equals(id.toString())) {
            return null;
        }
        for (DynamicObject obj : rows != null ? rows : allRecords()) {
            if (obj.getPkValue().toString().equals(id.toString())) {
                return obj;
            }
            for (Object v : obj.getValues().values()) {
                DynamicObject row = v instanceof DynamicObjectCollection ? findStored(id, (DynamicObjectCollection) v) : null;
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** A copy whose references (nested records with a stored id) become copies of the stored ones, depth levels deep, else {id}. */
    private static DynamicObject copy(DynamicObject obj, int depth) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getEntityName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = findStored(ref.getPkValue(), null);
                if (stored == null) {
                    v = copy(ref, depth);
                } else if (depth > 0) {
                    v = copy(stored, depth - 1);
                } else {
                    v = new DynamicObject(stored.getDataEntityType().getName());
                    ((DynamicObject) v).set("id", stored.getPkValue());
                }
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }
}
