/*
 * Builds the lookup filter for assistant data groups during import. It resolves the biz cloud
 * named in the source row's fbizcloudid entry to its id, then ANDs that condition with the
 * name-and-number match from NameAndNumberBuilder.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AssistantDataGroupBuilder implements IImportBuilder {
    private static final String ENTITY_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String KEY_FBIZCLOUDID = "fbizcloudid";

    @Override
    public QFilter build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e
            , String entryEntityName) {
        // In the import row, the fbizcloudid value holds a biz cloud name, not an id; the name is
        // looked up below.
        final String bizName = (String) ((Map) e.getSourceData().get(entryEntityName))
                .get(KEY_FBIZCLOUDID);

        //bizcloud
        final DynamicObject dyn = BusinessDataServiceHelper.loadSingle(ENTITY_BIZCLOUD, "id",
                new QFilter("name", "=", bizName).toArray());
        // A biz cloud that is not found matches no group: 0L points at no record.
        final QFilter bizCloudFilter = new QFilter(KEY_FBIZCLOUDID, "=", dyn == null ? 0L : dyn.getPkValue());
        bizCloudFilter.and(new NameAndNumberBuilder().build(plugin, e, entryEntityName));
        return bizCloudFilter;
    }
}
