/*
 * Handles deletion of tree-structured financial organizations. It loads the tree fields and adds a
 * delete validator. After the transaction it marks a parent as a leaf when it has no children
 * left. It then sends the deleted numbers to the tmc tmbrm syncFinOrgService. Parents are handled
 * per deleted record, so a parent shared by several deleted rows is checked once per row.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 树形金融组织的删除操作
 */
public class FinTreeDeleteOp extends AbstractOperationServicePlugIn {

	public static final String PARENT = "parent";

	/**
	 * 在服务器端操作准备属性事件，用来为服务器端返回数据准备属性，属性和界面接口IFormView中的同名，用法相同。
	 * 参数e:PreparePropertysEventArgs 
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add(PARENT);
		fieldKeys.add("longnumber");
		fieldKeys.add("level");
		fieldKeys.add("is_leaf");
	}
	
	/**
	 * 添加校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {		
		e.addValidator(new FinTreeDeleteValidator());
	}

	/**
	 * 删除后更新父级节点的是否是叶子字段，并通知其他应用同步删除
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		ORM orm = ORM.create();
		List<String> finOrgNoList = new ArrayList<>(10);
		for (DynamicObject data : e.getDataEntities()) {
			DynamicObject parentRef = data.getDynamicObject(PARENT);
			finOrgNoList.add(data.getString("number"));
			if (parentRef != null) {
				// The parent is reloaded by its primary key and entity name so that the full
				// record can be updated, not just the reference.
				DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentRef.getPkValue(), parentRef.getDataEntityType().getName());
				QFilter parentFilter = new QFilter(PARENT, "=", parent.getPkValue());
				// Runs at transaction end, so the deleted node should no longer count as a child.
				// Only remaining siblings keep the parent non-leaf.
				boolean existsChild = orm.exists(parent.getDataEntityType().getName(), new QFilter[] { parentFilter });
				if (!existsChild) {
					parent.set("is_leaf", true);
					orm.update(parent);
				}				
			}
		}
		//将删除的金融组织编码通知其他应用
		try {
			// All deleted numbers are sent in one call as a single list argument. Any exception is
			// swallowed, so a failing remote service does not fail this operation.
			DispatchServiceHelper.invokeBizService("tmc", "tmbrm", "syncFinOrgService", "deleteFinOrg", new Object[] {finOrgNoList});
		} catch (Exception e1) {
			//调用其他应用的服务异常时都捕获
		}
	}
}
