// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// Queries return flat rows: each selected "path [alias]" under its alias, a reference as its id,
// and one row per entry row when a path goes into an entry collection.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        String[] fields = selectFields.split(",");
        for (DynamicObject obj : ORM.select(entityName, filters)) {
            String entry = null;
            for (String field : fields) {
                String head = field.trim().split("\\s+")[0].split("\\.")[0];
                if (entry == null && obj.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(new DynamicObject(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(entityName);
                for (String field : fields) {
                    String[] parts = field.trim().split("\\s+");
                    String path = parts[0];
                    Object v = entry != null && path.startsWith(entry + ".")
                            ? entryRow.get(path.substring(entry.length() + 1)) : obj.get(path);
                    row.set(parts[parts.length - 1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.select(entityName, filters).isEmpty();
    }

    /**
     * This stub ignores orderBys and returns ids in store order, while the platform's query sorts
     * them by it.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : ORM.select(entityName, filters)) {
            if (top < 0 || ids.size() < top) {
                ids.add(obj.getPkValue());
            }
        }
        return ids;
    }
}
