/*
 * Resolves basedata references in an imported row to record ids. A form plugin calls
 * registerBuilder for each basedata field, which picks a filter builder by the field's target
 * entity. It then calls build from its before-import handler. Each registered field found as a map
 * in the source data is queried with its builder's filter and rewritten to carry the matched id.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLImportHelper {

    public static final String KEY_IMPORT_PROP = "importprop";
    public static final String KEY_ID = "id";

    private final Map<String, IImportBuilder> builderMap;
    private final AbstractFormPlugin plugin;
    /**
     * Entity-specific builders keyed by basedata entity id. Entities without an entry fall back to
     * name-and-number matching.
     */
    private static final Map<String, IImportBuilder> rebuildMethodMap = new HashMap<>(8);

    private static final IImportBuilder defaultBuilder = new NameAndNumberBuilder();

    static {
        rebuildMethodMap.put("bos_assistantdatagroup", new AssistantDataGroupBuilder());
    }


    public GLImportHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
        builderMap = new HashMap<>();
    }

    public void registerBuilder(String buildOn) {
        // buildOn must be a basedata property of the plugin's model, since getEntityByKey casts it
        // to BasedataProp.
        builderMap.put(buildOn, rebuildMethodMap.getOrDefault(getEntityByKey(buildOn), defaultBuilder));
    }

    public void build(BeforeImportDataEventArgs e, String... entityToBuild) {
        for (String entity : entityToBuild) {
            final IImportBuilder builder = builderMap.get(entity);
            // Fields that were never registered are skipped without notice.
            if (builder != null) {
                doRebuild(e, entity, builder);
            }
        }
    }

    private void doRebuild(BeforeImportDataEventArgs e, String fieldKey, IImportBuilder builder) {
        final Object obj = e.getSourceData().get(fieldKey);
        if (!(obj instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked") final Map<String, Object> val = (Map<String, Object>) obj;
        final DynamicObjectCollection dynCollection =
                QueryServiceHelper.query(getEntityByKey(fieldKey),
                        KEY_ID,
                        builder.build(plugin, e, fieldKey).toArray());
        // No match writes id 0; when several records match, the first row's id is used.
        if (dynCollection.size() <= 0) {
            val.put(KEY_ID, 0L);
        } else {
            val.put(KEY_ID, dynCollection.get(0).get(KEY_ID));
        }
        val.put(KEY_IMPORT_PROP, KEY_ID);
    }

    private String getEntityByKey(String key) {
        final MainEntityType mainType = plugin.getView().getModel().getDataEntityType();
        return ((BasedataProp) mainType.getProperty(key)).getBaseEntityId();
    }
}
