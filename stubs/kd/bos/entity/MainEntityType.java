// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends DynamicObjectType {
    private final String appId;
    private final Map<String, String> basedata;

    /** basedata: each basedata field's key and the entity it refers to. */
    public MainEntityType(String name, String appId, Map<String, String> basedata) {
        super(name, basedata == null ? null : basedata.keySet());
        this.appId = appId;
        this.basedata = basedata == null ? new HashMap<>() : basedata;
    }

    public String getAppId() {
        return appId;
    }

    public BasedataProp getProperty(String key) {
        return basedata.containsKey(key) ? new BasedataProp(basedata.get(key)) : null;
    }
}
