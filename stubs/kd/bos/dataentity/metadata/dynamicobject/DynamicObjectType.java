// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Collection<String> fields;

    public DynamicObjectType(String name, Collection<String> fields) {
        this.name = name;
        this.fields = fields == null ? Collections.<String>emptySet() : fields;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(fields);
    }
}
