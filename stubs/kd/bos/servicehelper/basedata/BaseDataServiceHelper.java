// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// Assignments of base data to use orgs are kept as bd_assigndata records in the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private static final String ASSIGN = "bd_assigndata";

    public static BaseDataResponse assign(String entityName, Long orgId, String appId, Set<Long> dataIds, Set<Long> useOrgIds) {
        List<String> failed = new ArrayList<>();
        for (Long dataId : dataIds) {
            if (!ORM.isStored(entityName, dataId)) {
                failed.add(entityName + " " + dataId);
            }
        }
        for (Long useOrgId : useOrgIds) {
            if (!ORM.isStored("bos_org", useOrgId)) {
                failed.add("bos_org " + useOrgId);
            }
        }
        if (!failed.isEmpty()) {
            return new BaseDataResponse(false, "数据不存在: " + String.join(", ", failed), failed);
        }
        // Only data that the assigning org created is assigned; the rest is listed in the result.
        List<String> refused = new ArrayList<>();
        for (Long dataId : dataIds) {
            if (ORM.select(entityName, new QFilter("id", "=", dataId).and("createorg", "=", orgId).toArray()).isEmpty()) {
                refused.add(entityName + " " + dataId);
                continue;
            }
            for (Long useOrgId : useOrgIds) {
                if (!ORM.select(ASSIGN, new QFilter("entity", "=", entityName).and("data", "=", dataId).and("useorg", "=", useOrgId).toArray()).isEmpty()) {
                    continue;
                }
                DynamicObject assigned = new DynamicObject(ASSIGN);
                assigned.set("entity", entityName);
                assigned.set("appid", appId);
                assigned.set("data", dataId);
                assigned.set("assignorg", orgId);
                assigned.set("useorg", useOrgId);
                ORM.write(assigned);
            }
        }
        return new BaseDataResponse(true, refused.isEmpty() ? null : "非创建组织不能分配: " + String.join(", ", refused), refused);
    }

    /** The entity's records that the org created or that were assigned to it. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Object> assigned = new ArrayList<>();
        QFilter ofOrg = new QFilter("entity", "=", entityName).and("useorg", "=", orgId);
        for (DynamicObject obj : ORM.select(ASSIGN, ofOrg.toArray())) {
            assigned.add(obj.get("data"));
        }
        return new QFilter("createorg", "=", orgId).or("id", "in", assigned);
    }
}
