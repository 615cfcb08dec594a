/*
 * Keeps links between expense items and bill types in one relation entity. Links are created as a
 * cross product of items and bill types and removed by expense item. They are copied from one item
 * to another by querying the source's bill types and saving them again through the same builder.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 费用项目与单据类型的关联关系（er_expenseitembill）
 */
public class ExpenseItemUtils {
    private static final String RELATION = "er_expenseitembill";

    /**
     * 每个费用项目与每个单据类型保存一条关联，单据类型为空的跳过
     */
    public static void saveRelation(Object[] expenseItemIds, Object[] billTypeIds) {
        // Builds one link per item and non-null bill type, so items [1,2] with bill types
        // [7,null,8] give four links; all are saved in one call, and empty input passes an empty
        // array.
        List<DynamicObject> relations = new ArrayList<>();
        for (Object expenseItemId : expenseItemIds) {
            for (Object billTypeId : billTypeIds) {
                if (billTypeId == null) {
                    continue;
                }
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
                relation.set("expenseitem", expenseItemId);
                relation.set("billtype", billTypeId);
                relations.add(relation);
            }
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    public static void deleteRelation4ExpenseItem(Object[] expenseItemIds) {
        // Removes every link of the given items, whatever their bill type.
        DeleteServiceHelper.delete(RELATION, new QFilter[] {new QFilter("expenseitem", "in", expenseItemIds)});
    }

    /**
     * 按主数据 masterId 的关联为 id 复制一份；同一条数据不复制
     */
    public static void copyRelation(Object id, Object masterId) {
        // Ids are compared by their string form, so Long 5 and "5" count as the same record and
        // nothing is copied.
        if (String.valueOf(id).equals(String.valueOf(masterId))) {
            return;
        }
        List<Object> billTypeIds = new ArrayList<>();
        // Links that id already has are kept, and the copied ones are added beside them.
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "billtype", new QFilter[] {new QFilter("expenseitem", "=", masterId)})) {
            billTypeIds.add(relation.get("billtype"));
        }
        saveRelation(new Object[] {id}, billTypeIds.toArray());
    }
}
