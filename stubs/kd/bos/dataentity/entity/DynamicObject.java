// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// A record: its entity name and a map of field values; references are nested records.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? (Object) 0L : id;
    }

    /**
     * Here the type's properties are only the keys already set on this record, so a field not yet
     * set is not a property. The platform's type comes from entity metadata.
     */
    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityName, values.keySet());
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /** The key as it is first, else a dotted path through referenced records. */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return "id".equals(rest) ? head : null;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        String s = String.valueOf(get(key));
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public LocaleString getLocaleString(String key) {
        return new LocaleString(getString(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(key);
        values.put(key, rows);
        return rows;
    }
}
