// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }
}
