/*
 * Hooks into an expense item delete operation at two points: while validators are added it sets an
 * option variable, and after the operation's transaction it passes the keys of the processed items
 * to ExpenseItemUtils.deleteRelation4ExpenseItem.
 */
package kd.bd.assistant.plugin.er;

import java.util.stream.Stream;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 费用项目删除插件，删除后同时删除关联的单据类型
 */
public class ExpenseItemDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Stores the single entity identifier er_expenseitembill under the option key
        // ignorerefentityids.
        this.getOption().setVariableValue("ignorerefentityids","er_expenseitembill");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Collects the primary key of every entity the operation processed into one Object array.
        ExpenseItemUtils.deleteRelation4ExpenseItem(Stream.of(e.getDataEntities()).map(DataEntityBase::getPkValue).toArray());
    }

}
