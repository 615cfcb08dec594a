/*
 * Default import matcher: it builds a filter requiring the record's name and number to equal those
 * in the row's field map.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import java.util.Arrays;
import java.util.Map;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class NameAndNumberBuilder implements IImportBuilder {

    @Override
    public QFilter build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String entryEntityName) {
        final Object obj = e.getSourceData().get(entryEntityName);
        @SuppressWarnings("unchecked") final Map<String, Object> val = (Map<String, Object>) obj;
        return buildFilter(val);
    }

    private QFilter buildFilter(Map<String, Object> val) {
        // The id is not null condition is a base filter onto which the name and number equalities
        // are ANDed. val.get returns null for an absent key, and that null is passed into the
        // equality as is.
        final QFilter filter = new QFilter("id", "is not null", null);
        Arrays.asList("name", "number").forEach(p -> filter.and(new QFilter(p, "=", val.get(p))));
        return filter;
    }
}
