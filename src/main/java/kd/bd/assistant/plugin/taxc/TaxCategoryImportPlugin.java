/*
 * Checks tax-category rows before a batch import saves them, removing each row that fails and
 * logging a failure at that row's start index. In the override import modes it first loads the
 * numbers of system-preset bd_taxcategory records, so that rows reusing those numbers are
 * rejected. Every other row must name a tax system found in bd_taxationsys. It must also name a
 * tax area that matches an enabled, system-preset bastax_taxarea record in an enabled group, for
 * the tax system's country, that is valid today. Only the rows that pass every check reach the
 * parent beforeSave.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxCategoryImportPlugin extends BatchImportPlugin {
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = billdatas.iterator();
        Map<String, Object> option = ctx.getOption();
        String importType = option.get("importtype").toString();
        // For any other import type this list stays empty, so the preset check below never matches
        // and no row is rejected for its number.
        List<String> numberList = new ArrayList<>();
        if ("override".equalsIgnoreCase(importType) || "overridenew".equalsIgnoreCase(importType)) {
            // The issystem flag "1" marks the preset records, and only their numbers are loaded.
            QFilter qFilter = new QFilter("issystem", "=", "1");
            // 如果是覆盖导入的话,系统预设的数据不允许进行导入更新
            DynamicObject[] cols =
                BusinessDataServiceHelper.load("bd_taxcategory", "number", qFilter.toArray());
            numberList =
                Arrays.stream(cols).map(o -> o.getString("number")).collect(Collectors.toList());
        }

        // Rows are removed through the iterator, so the caller's list is trimmed in place while it
        // is walked, without a ConcurrentModificationException.
        while (it.hasNext()) {
            ImportBillData data = it.next();
            int index = data.getStartIndex();
            // The flag keeps a row that is already removed from reaching the later checks, because
            // a second it.remove() on the same element would throw IllegalStateException.
            boolean remove = false;
            if (data.getData().get("number") != null) {
                String number = data.getData().getString("number");
                if (numberList.contains(number)) {
                    logger.log(index,
                        String.format(ResManager.loadKDString("%s: \u7cfb\u7edf\u9884\u8bbe\u6570\u636e\u4e0d\u53ef\u4fee\u6539\u3002",
                            "TaxCategoryImportPlugin_2", "bd-assistant-opplugin", new Object[0]),
                            number))
                        .fail();
                    it.remove();
                    remove = true;
                }
            }

            // Each branch below removes the row at most once and stops at the first failed check,
            // so a row gets only one failure message.
            if (!remove) {
                if (data.getData().get("taxationsysid") == null) {
                    logger.log(index,
                        ResManager.loadKDString("\u7a0e\u6536\u5236\u5ea6\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                            "TaxCategoryImportPlugin_3",
                            "bd-assistant-opplugin",
                            new Object[0]))
                        .fail();
                    it.remove();
                } else {
                    // The tax system cell is read as a map, and only its "number" entry is used
                    // for the lookup.
                    String taxsysNumber =
                        (String)((Map)data.getData().get("taxationsysid")).get("number");
                    // One query runs per row, and the returned country id links the tax system to
                    // its tax areas.
                    DynamicObject taxsysObj =
                        QueryServiceHelper.queryOne("bd_taxationsys",
                            "id,countryid.id",
                            new QFilter[] {new QFilter("number", "=", taxsysNumber)});
                    if (taxsysObj == null) {
                        logger.log(index,
                            String.format(
                                ResManager.loadKDString("\u7a0e\u6536\u5236\u5ea6\u6570\u636e\u4e0d\u5b58\u5728:%s\u3002",
                                    "TaxCategoryImportPlugin_0",
                                    "bd-assistant-opplugin",
                                    new Object[0]),
                                taxsysNumber))
                            .fail();
                        it.remove();
                    } else if (data.getData().get("taxarea") == null) {
                        logger.log(index,
                            ResManager.loadKDString("\u7a0e\u6536\u8f96\u533a\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                                "TaxCategoryImportPlugin_4",
                                "bd-assistant-opplugin",
                                new Object[0]))
                            .fail();
                        it.remove();
                    } else {
                        // The tax area must belong to this country, so an area from another
                        // country's tax system is rejected even if its group number matches.
                        Long countryid = taxsysObj.getLong("countryid.id");
                        String taxareaNumber = (String)((Map)data.getData().get("taxarea")).get("number");
                        Date now = new Date();
                        // The tax area must be valid today, with startdate on or before now and
                        // enddate empty or on or after now. For example, an area that started
                        // yesterday with no end date passes, but one that ended yesterday fails.
                        QFilter qFilter =
                            (new QFilter("country", "=", countryid)).and("enable", "=", "1")
                                .and("issystem", "=", "1")
                                .and("group.enable", "=", "1")
                                .and("group.number", "=", taxareaNumber)
                                .and("startdate", "<=", now)
                                .and(QFilter.isNull("enddate").or("enddate", ">=", now));
                        DynamicObject[] taxareaObjects =
                            BusinessDataServiceHelper.load("bastax_taxarea", "id", new QFilter[] {qFilter});
                        // No matching area in the validity window means the row is rejected with
                        // the area number in the message.
                        if (taxareaObjects == null || taxareaObjects.length <= 0) {
                            logger.log(index,
                                String.format(
                                    ResManager.loadKDString("\u6709\u6548\u671f\u5185\u7a0e\u6536\u8f96\u533a\u6570\u636e\u4e0d\u5b58\u5728:%s\u3002",
                                        "TaxCategoryImportPlugin_1",
                                        "bd-assistant-opplugin",
                                        new Object[0]),
                                    taxareaNumber))
                                .fail();
                            it.remove();
                        }
                    }
                }
            }
        }

        // The parent receives the trimmed list, so it saves only the rows that passed.
        super.beforeSave(billdatas, logger);
    }
}
