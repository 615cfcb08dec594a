// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.dataentity.metadata.clr;

import java.util.Collection;

public class DataEntityPropertyCollection {
    private final Collection<String> names;

    public DataEntityPropertyCollection(Collection<String> names) {
        this.names = names;
    }

    public boolean containsKey(String name) {
        return names.contains(name);
    }
}
