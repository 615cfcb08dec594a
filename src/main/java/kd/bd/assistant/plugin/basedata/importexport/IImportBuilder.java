/*
 * Contract for producing the query filter that finds the existing record matching one imported
 * basedata field.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public interface IImportBuilder {
    QFilter build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e,
                  String entryEntityName);
}
