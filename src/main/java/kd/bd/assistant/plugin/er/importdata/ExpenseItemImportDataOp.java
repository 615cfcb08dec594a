/*
 * Checks and adjusts each expense item row before the batch import saves it, then links the saved
 * items to bill types afterwards. beforeSave runs beforeImportOp on every row. That method sets
 * the parent reference and level from the dotted number, checks the creating organization for
 * child numbers, and checks each semicolon-separated bill type name; any row with messages is
 * logged as failed and dropped. save calls the parent save, takes the ids of rows that succeeded
 * and reloads their stored relbilltype. For each distinct value it clears old er_expenseitembill
 * rows when importtype is override and then calls ExpenseItemUtils.saveRelation.
 */
package kd.bd.assistant.plugin.er.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 费用项目导入插件
 * 根据导入选项，同步单据类型关联
 */
public class ExpenseItemImportDataOp extends BatchImportPlugin {
    /**
     * Separates several bill type names in one relbilltype cell; String.split treats it as a
     * regex, where a semicolon has no special meaning.
     */
    private static String REG = ";";
    private static final Log logger = LogFactory.getLog(ExpenseItemImportDataOp.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Removing through the iterator lets rows be dropped while the list is walked, so failed
        // rows are no longer in billdatas afterwards.
        Iterator<ImportBillData> it = billdatas.iterator();
        ImportBillData rowdata;
        while (it.hasNext()) {
            rowdata = it.next();
            JSONObject data = rowdata.getData();
            List<ImportLogger.ImportLog> logs = this.beforeImportOp(data, this.ctx.getOption());
            if (logs.size() > 0){
                // All of the row's messages are logged at the row's start index, and the row is
                // marked failed.
                logger.logAll(rowdata.getStartIndex(), logs).fail();
                it.remove();
            }
        }
    }

    /**
     * Returns an empty list when the row passes. It also writes parent, level and parent id into
     * data, so it changes the row it checks.
     */
    private List<ImportLogger.ImportLog> beforeImportOp(JSONObject data, Map<String, Object> option) {
        List<ImportLogger.ImportLog> importlogs = new ArrayList();

        // A missing relbilltype becomes an empty string, which skips the bill type check below.
        String relbilltype = ObjectUtils.defaultIfNull(data.get("relbilltype"), "").toString();

        String itemNumber = data.getString("number");

        // The dot is escaped because split takes a regex. For "6601.02.03" there are three parts,
        // so the row is a child whose parent prefix is "6601.02".
        String[] numberArr = itemNumber.split("\\.");

        JSONObject parent = (JSONObject) data.get("parent");
        if (numberArr.length > 1) {
            String prefixNumber =  itemNumber.substring(0, itemNumber.lastIndexOf("."));
            if (parent != null) {
                String parentNumber = (String) parent.get("number");
                // A supplied parent must carry exactly the prefix number. A mismatch is logged,
                // but the lookup below still runs on the prefix.
                if (!StringUtils.equals(prefixNumber, parentNumber)) {
                    importlogs.add(new ImportLogger.ImportLog(String.format("\"%s\"的编码层次和上级编码\"%s\"不一致;", itemNumber, parentNumber)));
                }
            } else {
                // With no parent in the row, one is built from the prefix, so the lookup result
                // can be written into it later.
                JSONObject jsonParent = new JSONObject();
                jsonParent.put("importprop", "number");
                jsonParent.put("number", prefixNumber);
                data.put("parent", jsonParent);
            }

            String createOrgNumber = data.getJSONObject("createorg").getString("number");
            List<Object> createOrgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{new QFilter("number", "=", createOrgNumber)}, null, -1);
            // Returns at once with only the messages so far, so this row's bill type names are not
            // checked.
            if (createOrgIds.size() == 0) {
                importlogs.add(new ImportLogger.ImportLog(String.format("编码为\"%s的创建组织不存在。", createOrgNumber)));
                return importlogs;
            }

            QFilter qFilter = new QFilter("number", "=", prefixNumber);
            // The parent is searched only among expense items that the base data filter allows for
            // the first organization found with that number.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", (Long)createOrgIds.get(0));
            QFilter totalFilter = qFilter.and(baseDataFilter);
            logger.info("ExpenseItemImportDataOp>>>:" + totalFilter.toString());
            DynamicObjectCollection expenseItems = QueryServiceHelper.query("er_expenseitemedit", "id,number,level", new QFilter[]{totalFilter});

            // A duplicate is logged, but the first match is still applied below; the row fails
            // anyway because a message now exists.
            if (expenseItems.size() > 1) {
                importlogs.add(new ImportLogger.ImportLog(String.format("上级费用项目编码\"%s\"在系统中重复，暂不支持引入;", prefixNumber)));
            }

            Optional<DynamicObject> firstExpItemOptional = expenseItems.stream().findFirst();

            if (!firstExpItemOptional.isPresent()) {
                importlogs.add(new ImportLogger.ImportLog(String.format("未找到上级费用项目\"%s\";", prefixNumber)));
            }
            // Example: a parent at level 2 with id 100 gives the row level 3, and its parent
            // reference switches from number to id 100.
            firstExpItemOptional.ifPresent(parentExp -> {
                // 上级可能是上面新建的，需从数据中重新取
                JSONObject parentJson = data.getJSONObject("parent");
                data.put("level", parentExp.getInt("level") + 1);
                parentJson.put("importprop", "id");
                parentJson.put("id", parentExp.getLong("id"));
            });
        } else {
            // Numbers with no dot are top-level items at level 1, and any parent they carry is
            // left untouched.
            data.put("level", 1);
        }
        if (StringUtils.isNotBlank(relbilltype)) {
            String[] billtypes = relbilltype.split(REG);
            Map<String, Object> billtypeMap = getBillTypeMap();

            for (String billtype : billtypes) {
                // Names must match a bill type name exactly, spaces included; for example "A;B"
                // needs both A and B to exist.
                if (billtypeMap.get(billtype) == null) {
                    importlogs.add(new ImportLogger.ImportLog(String.format("未找到单据类型\"%s\";", billtype)));
                }
            }
        }
        return importlogs;
    }

    /**
     * Maps bill type name to primary key from cached er_billtype rows that have a non-null name.
     * When two bill types share a name, the one iterated last wins. The map is rebuilt on every
     * call: once per row that has bill types, and once per group in save.
     */
    private Map<String, Object> getBillTypeMap() {
        Map<String, Object> billtypeMap = Maps.newHashMapWithExpectedSize(16);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_billtype", "name,number", new QFilter[]{QFilter.isNotNull("name")});


        Iterator<Map.Entry<Object, DynamicObject>> iterator = map.entrySet().iterator();
        while(iterator.hasNext()) {
            DynamicObject billtype = iterator.next().getValue();
            billtypeMap.put(billtype.getString("name"), billtype.getPkValue());
        }

        return billtypeMap;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult apiResult = super.save(rowdatas, logger);

        // With no result data there is nothing to link.
        if (null == apiResult.getData()){
            return apiResult;
        }

        // The result data is converted to JSON and back so each row can be read as a JSONObject,
        // whatever its runtime type.
        JSONArray jsonArray = JSONObject.parseArray(JSONObject.toJSONString(apiResult.getData()));
        if (null == jsonArray){
            return apiResult;
        }

        List<Long> list = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject rowResult = JSONObject.parseObject(JSONObject.toJSONString(jsonArray.get(i)));
            // Only rows that succeeded add their id, so failed rows get no relation changes.
            if (rowResult.getBoolean("success")){
                list.add(rowResult.getLong("id"));
            }
        }
        // Items are grouped by their exact relbilltype string, so each distinct non-blank string gets
        // one saveRelation call. For example, two items with "A;B" share one call. Items with no
        // bill type are grouped too, so that override still deletes their old rows.
        ArrayListMultimap multimap = ArrayListMultimap.create();
        // Reloads the saved items to read the relbilltype as stored, not as imported.
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_expenseitemedit", "id,relbilltype", new QFilter[]{new QFilter("id", "in", list)});
        if (expenseItems.length > 0 ){
            for (DynamicObject  expenseItem : expenseItems) {
                String relBillType = expenseItem.getString("relbilltype");
                multimap.put(relBillType, expenseItem.getPkValue());
            }
            Iterator<String> iterator = multimap.keySet().iterator();
            while (iterator.hasNext()) {
                String relBillType = iterator.next();
                Collection<Object> expenseItemPks =  multimap.get(relBillType);

                // In override mode the group's existing er_expenseitembill rows are deleted first,
                // so the new list replaces the old one instead of adding to it.
                if ("override".equals(ctx.getOption().get("importtype"))){
                    DynamicObjectCollection expenseItemBill = QueryServiceHelper.query("er_expenseitembill", "id",
                            new QFilter[]{new QFilter("expenseitem.id","in",expenseItemPks.toArray())});
                    Set<Object> expenseItemBillPKs =  expenseItemBill.stream().map(v->v.get("id")).collect(Collectors.toSet());
                    DeleteServiceHelper.delete("er_expenseitembill",new QFilter[]{
                            new QFilter("id", "in", expenseItemBillPKs)
                    });
                }

                if (StringUtils.isNotBlank(relBillType)) {
                    // The whole group's item keys share one bill type key array.
                    ExpenseItemUtils.saveRelation(expenseItemPks.toArray(),getBillTypePks(relBillType));
                }
            }
        }
        return apiResult;
    }

    /**
     * Turns a relbilltype string into keys in the same order; "A;B" gives the key of A then the
     * key of B, and a name that is not found leaves null in its slot.
     */
    private Object[] getBillTypePks(String relBillType) {
        Map<String, Object> billtypeMap = getBillTypeMap();
        String split[] = relBillType.split(REG);
        Object[] billtypePks = new Object[split.length];
        for (int i = 0; i < split.length; i++) {
            billtypePks[i] = billtypeMap.get(split[i]);
        }

        return billtypePks;
    }

}
