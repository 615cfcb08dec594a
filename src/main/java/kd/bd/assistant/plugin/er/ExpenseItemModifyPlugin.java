/*
 * Implements the base data control hook for expense items. On modify it passes the record's key
 * and its masterid value to ExpenseItemUtils.copyRelation, then returns whatever the interface's
 * default handleModify returns.
 */
package kd.bd.assistant.plugin.er;

import java.util.List;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * 费用项目修改插件，修改时按主数据复制关联关系
 */
public class ExpenseItemModifyPlugin implements IBaseDataCtrlPlugin {
    public QFilter getExtendOrgQFilter() {
        return null;
    }

    public Boolean chectDuplicate(String number, Long id, List<Long> dimensionIds) {
        return null;
    }

    @Override
    public boolean handleModify(DynamicObject dataInfo) {
        // The copy runs before delegating, so it happens whatever the default result turns out to
        // be.
        ExpenseItemUtils.copyRelation(dataInfo.getPkValue(),dataInfo.get("masterid"));
        return IBaseDataCtrlPlugin.super.handleModify(dataInfo);
    }
}
