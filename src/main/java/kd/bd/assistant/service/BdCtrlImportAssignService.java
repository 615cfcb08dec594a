/*
 * Assigns base data to use-organisations from bd_assign_import records and stores each record's
 * outcome on the record itself. assignDatas groups the records by datatype, the entity id, and
 * then by assignorg, and makes one batch assign call per group. If that call succeeds with an
 * empty result, the whole group is marked consumed. Otherwise assignError retries each record of
 * the group on its own and saves a success or failure per record. deleteAssignSuccessDatas later
 * removes the records marked with status 1.
 */
package kd.bd.assistant.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class BdCtrlImportAssignService {

    /**
     * These are field keys on the import record: consumetimes counts attempts, consumetime stamps
     * the latest attempt, consumestatus is set to 1 on success and -1 on failure, and faillog
     * holds the failure text.
     */
    private static final String CONSUME_TIMES = "consumetimes";
    private static final String CONSUME_TIME = "consumetime";
    private static final String CONSUME_STATUS = "consumestatus";
    private static final String FAIL_LOG = "faillog";
    private static final String BOS_BD_OP_PLUGIN = "bos_bd_opplugin";
    /**
     * This is the entity that holds the assignment records, and it is the target of the cleanup
     * delete.
     */
    private static final String BD_ASSIGN_IMPORT = "bd_assign_import";

    /**
     * 批量分配
     */
    public static void assignDatas(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        // 先根据单据体中数据标识对单据体的数据进行分类
        Map<String, List<DynamicObject>> identifyMap = new HashMap(8);
        for (DynamicObject obj : objs) {
            String datatype = obj.getString("datatype");
            // A record without a datatype is skipped and never gets a status, time or attempt
            // update.
            if (StringUtils.isEmpty(datatype)) {
                continue;
            }
            List<DynamicObject> objList = identifyMap.get(datatype);
            if (CollectionUtils.isEmpty(objList)) {
                objList = new ArrayList(8);
            }
            objList.add(obj);
            identifyMap.put(datatype, objList);
        }
        // 获取分类后的单据体，进行分配
        if (CollectionUtils.isEmpty(identifyMap)) {
            return;
        }
        // 循环处理
        for (Map.Entry<String, List<DynamicObject>> identifyEntry : identifyMap.entrySet()) {
            // 同一数据标识下的数据
            List<DynamicObject> objectList = identifyEntry.getValue();
            if (CollectionUtils.isEmpty(objectList)) {
                continue;
            }
            // 根据组织把同数据标识对象分成多个list
            Map<Long, List<DynamicObject>> orgGroupMap = new HashMap(8);
            // Within one datatype, records are split by assigning org. For example, records A and
            // B with org 1 and C with org 2 lead to two assign calls.
            for (DynamicObject object : objectList) {
                if (object == null) {
                    continue;
                }
                Long orgId = object.getLong("assignorg.id");
                List<DynamicObject> numberList = orgGroupMap.get(orgId);
                if (CollectionUtils.isEmpty(numberList)) {
                    numberList = new ArrayList(8);
                }
                numberList.add(object);
                orgGroupMap.put(orgId, numberList);
            }
            if (CollectionUtils.isEmpty(orgGroupMap)) {
                continue;
            }
            // 循环更新数据
            for (Map.Entry<Long, List<DynamicObject>> orgMapEntry : orgGroupMap.entrySet()) {
                // 组织
                Long orgId = orgMapEntry.getKey();
                List<DynamicObject> dynamicObjectList = orgMapEntry.getValue();
                if (CollectionUtils.isEmpty(dynamicObjectList)) {
                    continue;
                }
                // All records in the group share one datatype, so the first record's value is the
                // group's entity id.
                DynamicObject object = dynamicObjectList.get(0);
                // 单据标识
                String entityId = object.getString("datatype");
                String appId = getAppId(entityId);
                // 取关联数据和使用组织
                Map<String, Set<Long>> dataMap = getDataFileId(dynamicObjectList);
                // 批量分配
                BaseDataResponse response = BaseDataServiceHelper.assign(
                    entityId, orgId, appId, dataMap.get("dataIds"), dataMap.get("userOrgIds"));
                // Success here needs both isSuccess and an empty result list. A successful
                // response that still carries result entries is handled like a failure, and the
                // group falls through to the single-record retries.
                if (response.isSuccess()) {
                    if (CollectionUtils.isEmpty(response.getResult())) {
                        // 更新执行结果
                        assignSuccess(dynamicObjectList);
                        continue;
                    }
                }
                // 错误日志-单笔分配
                assignError(dynamicObjectList, entityId, appId, orgId);
            }
        }
    }

    /**
     * 执行成功
     */
    private static void assignSuccess(List<DynamicObject> objectList) {
        // The array has exactly one slot per record and is filled in list order by the counter.
        int count = 0;
        DynamicObject[] dataArr = new DynamicObject[objectList.size()];
        for (DynamicObject object : objectList) {
            object.set(CONSUME_TIME, new Date());
            object.set(CONSUME_TIMES, object.getInt(CONSUME_TIMES) + 1);
            object.set(CONSUME_STATUS, 1);
            // A single space overwrites any message left from an earlier failed attempt.
            object.set(FAIL_LOG, " ");
            dataArr[count] = object;
            count++;
        }
        // The whole group is stored in one save call after every record has been updated.
        SaveServiceHelper.save(dataArr);
    }

    /**
     * 执行失败
     */
    private static void assignError(List<DynamicObject> objectList, String entityId,
        String appId, Long orgId) {
        // Each record is retried alone, using the group's entity id, app id and assigning org.
        for (DynamicObject object : objectList) {
            Long dataId = object.getLong("data.id");
            Long userOrgId = object.getLong("useorg.id");
            // A record without a data id or use-org id is skipped and keeps its previous status,
            // time and count.
            if (dataId == null || userOrgId == null) {
                continue;
            }
            Set<Long> dataIds = new HashSet<Long>(1);
            dataIds.add(dataId);
            Set<Long> userOrgIds = new HashSet<Long>(1);
            userOrgIds.add(userOrgId);
            // A success (isSuccess with an empty result list, as for the group) is recorded through
            // assignSuccess. A failure stores the message, sets status -1 and saves that record on
            // its own.
            BaseDataResponse response = BaseDataServiceHelper.assign(entityId, orgId, appId,
                dataIds, userOrgIds);
            if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
                List<DynamicObject> ob = new ArrayList(1);
                ob.add(object);
                assignSuccess(ob);
            } else {
                String errorMsg = response.getErrorMsg();
                errorMsg =
                    String.format(
                        ResManager.loadKDString("\u5206\u914d\u5931\u8d25%s", "BdCtrlImportAssignListPlugin_4",
                            "bd-assistant-opplugin", new Object[0]), errorMsg);
                // Messages longer than 255 characters are cut to their first 200. For example, a
                // 300-character message is stored as 200 characters, while a 240-character one is
                // kept whole.
                if (errorMsg.length() > 255) {
                    errorMsg = errorMsg.substring(0, 200);
                }
                object.set(CONSUME_TIME, new Date());
                object
                    .set(CONSUME_TIMES,
                        object.getInt(CONSUME_TIMES) + 1);
                object.set(CONSUME_STATUS, -1);
                object.set(FAIL_LOG, errorMsg);
                // Each failed record is saved on its own, so every record keeps its own message
                // and status.
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
        }
    }

    /**
     * 取关联数据和使用组织
     */
    private static Map<String, Set<Long>> getDataFileId(List<DynamicObject> objectList) {
        // The sets drop duplicates and do not keep which data id belongs to which use org. Three
        // records with the same data id and different orgs give one data id and three org ids.
        Set<Long> fdataList = new HashSet<Long>(objectList.size());
        Set<Long> userorgList = new HashSet<Long>(objectList.size());
        for (DynamicObject object : objectList) {
            fdataList.add(object.getLong("data.id"));
            userorgList.add(object.getLong("useorg.id"));
        }
        Map<String, Set<Long>> dataMap = new HashMap<String, Set<Long>>(2);
        dataMap.put("dataIds", fdataList);
        dataMap.put("userOrgIds", userorgList);
        return dataMap;
    }

    /**
     * 获取实体所属应用ID
     */
    private static String getAppId(String entityType) {
        // Returns null when the entity has no metadata or no app id, and that null is then passed
        // on to the assign calls.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
        if (met != null && met.getAppId() != null) {
            return met.getAppId();
        }
        return null;
    }

    /**
     * 删除成功数据
     */
    public static int deleteAssignSuccessDatas() {
        // Deletes only records with consumestatus 1. Records with status -1 and unprocessed ones
        // stay, and the method returns the count that DeleteServiceHelper reports.
        QFilter[] filters =
            new QFilter[] {new QFilter(CONSUME_STATUS, "=", "1")};
        return DeleteServiceHelper.delete(BD_ASSIGN_IMPORT, filters);
    }
}
