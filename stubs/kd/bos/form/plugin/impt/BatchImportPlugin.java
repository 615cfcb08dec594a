// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// The host's own save stores each row as a record of the import's entity: a nested object with an
// id refers to that record; with import type override or
// overridenew a row whose number is stored updates that record.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** The host's run of an import: beforeSave, then save. */
    public ApiResult execute(List<ImportBillData> rowdatas, ImportLogger logger) {
        beforeSave(rowdatas, logger);
        return save(rowdatas, logger);
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String importType = String.valueOf(ctx.getOption().get("importtype"));
        boolean override = "override".equals(importType) || "overridenew".equals(importType);
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            DynamicObject obj = ORM.fromMap(ctx.getEntityName(), rowdata.getData());
            Object number = obj.get("number");
            List<DynamicObject> stored = override && number != null
                    ? ORM.select(ctx.getEntityName(), new QFilter("number", "=", number).toArray()) : new ArrayList<>();
            if (!stored.isEmpty()) {
                stored.get(0).getValues().putAll(obj.getValues());
                obj = stored.get(0);
            }
            ORM.write(obj);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", obj.getPkValue());
            result.put("number", number);
            result.put("success", true);
            results.add(result);
        }
        return new ApiResult(results);
    }
}
