/*
 * Operation plugin for bd_project that dispatches on the operation key. Before the transaction,
 * unaudit and delete are checked and the whole operation is cancelled on the first rejected
 * record. Inside the transaction, submit fills empty org fields from createorg, and audit marks
 * each parent as non-leaf. Delete resets a parent's leaf flag when every child of that parent is
 * in the batch.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目批量删除会回写其对应的父级项目的末级
 */
public class ProjectOp extends AbstractOperationServicePlugIn {

	/**
	 * 末级字段
	 */
	private static final String ISLEAF = "isleaf";

	/**
	 * 设置属性
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add( "parent" );
		e.getFieldKeys().add( "longnumber" );
		e.getFieldKeys().add( "fullname" );
		e.getFieldKeys().add( "isleaf" );
		e.getFieldKeys().add( "number" );
		e.getFieldKeys().add( "name" );
		e.getFieldKeys().add( "pmascreateorg" );
		e.getFieldKeys().add( "department" );
		e.getFieldKeys().add( "createorg" );
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Any key other than unaudit or delete passes through unchecked.
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		switch (operationKey) {
		case "unaudit":
			for (DynamicObject obj : dataEntities) {
				if (!validateBeforeUnAudit(e, obj)) {
					// Returning stops at the first rejected project. e.cancel is already set, so
					// the entire batch is cancelled, not just this record.
					return;
				}
			}
			break;

		case "delete":
			for (DynamicObject obj : dataEntities) {
				if (!validateBeforeDelete(e, obj)) {
					return;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 删除前校验
	 */
	private boolean validateBeforeDelete(BeforeOperationArgs e, DynamicObject obj) {
		// Both checks always run, unlike the unaudit check. When both fail, the child message
		// overwrites the status message.
		boolean canDelete = true;
		// 存在 立项状态不能删除
		DynamicObject pro = BusinessDataServiceHelper.loadSingle( obj.getPkValue(), "bd_project" );
		DynamicObject proStatus = pro.getDynamicObject( "prostatus" );
		if (proStatus != null) {
			String formatText = String.format( ResManager.loadKDString( "项目：%s，已被立项不能删除。", "ProjectOp_0",
					"bd-assistant-opplugin", new Object[] {} ), obj.getString( "name" ) );
			e.setCancelMessage( formatText );
			e.cancel = true;
			canDelete = false;
		}
		// 存在子项目，不能删除
		QFilter qFilter = new QFilter( "parent", "=", obj.getPkValue() );
		DynamicObject[] children = BusinessDataServiceHelper.load( "bd_project", "id", new QFilter[] { qFilter } );
		if (children.length > 0) {
			String formatText = String.format( ResManager.loadKDString( "项目：%s，已存在子项目不能删除。", "ProjectOp_1",
					"bd-assistant-opplugin", new Object[] {} ), obj.getString( "name" ) );
			e.setCancelMessage( formatText );
			e.cancel = true;
			canDelete = false;
		}
		return canDelete;
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		switch (operationKey) {
		case "submit":
			for (DynamicObject obj : dataEntities) {
				if (obj.getDynamicObject( "pmascreateorg" ) == null) {
					// pmascreateorg and department both fall back to createorg, and only when
					// empty, so values the user entered are kept.
					obj.set( "pmascreateorg", obj.getDynamicObject( "createorg" ) );
				}
				if (obj.getDynamicObject( "department" ) == null) {
					obj.set( "department", obj.getDynamicObject( "createorg" ) );
				}
			}
			break;

		case "audit":
			for (DynamicObject obj : dataEntities) {
				// 审核时，更新其父项目的末级字段
				updateParentPro( obj );
			}
			break;

		case "delete":
			batchDeleteOperate(dataEntities);
			break;
		default:
			break;
		}
	}

	/**
	 * 删除项目需要更新父级项目的末级字段，需要考虑批量删除
	 */
	protected void batchDeleteOperate(DynamicObject[] dataEntities) {
		// key父级，value为子项目所有的单据id
		Map<Object, Set<Object>> fatherMap = new HashMap<>(16);
		// 遍历单据
		for (DynamicObject entry : dataEntities) {
			// 获取父级
			DynamicObject parent = entry.getDynamicObject( "parent" );
			// Only projects with a parent can change another project's leaf flag.
			if (parent == null) {
				continue;
			}
			// Groups the batch by parent key. For example, deleting A and B under P and C under Q
			// gives P→{A,B} and Q→{C}.
			if (fatherMap.containsKey( parent.getPkValue() )) {
				fatherMap.get( parent.getPkValue() ).add( entry.getPkValue() );
			} else {
				Set<Object> children = new HashSet<>(16);
				children.add( entry.getPkValue() );
				fatherMap.put( parent.getPkValue(), children );
			}
		}
		// key父级，value为数据库子项目所有的单据ID
		Map<Object, Set<Object>> fatherMapDb = new HashMap<>(16);
		for (Object pid : fatherMap.keySet()) {
			// Parent keys are converted to Long through their string form for the query.
			QFilter qFilter = new QFilter( "parent", "=", Long.valueOf( pid.toString() ) );
			DynamicObject[] children = BusinessDataServiceHelper.load( "bd_project", "id,parent",
					new QFilter[] { qFilter } );
			fatherMapDb
					.put( pid, Arrays.stream( children ).map( DataEntityBase::getPkValue ).collect( Collectors.toSet() ) );
		}
		Set<Long> parentSet = new HashSet<>(16);
		for (Map.Entry<Object, Set<Object>> entry : fatherMap.entrySet()) {
			Object pid = entry.getKey();
			// Compares counts only. If P has database children {A,B} and the batch deletes A and
			// B, then 2 equals 2 and P becomes a leaf. Deleting only A gives 1 against 2, so P is
			// unchanged. This relies on the query still seeing the rows being deleted.
			if (entry.getValue().size() == fatherMapDb.get( pid ).size()) {
				parentSet.add( Long.valueOf( pid.toString() ) );
			}
		}
		if (parentSet.isEmpty()) {
			return;
		}
		// All affected parents are loaded in one call and saved together.
		DynamicObject[] parents = BusinessDataServiceHelper.load( parentSet.toArray( new Long[0] ),
				EntityMetadataCache.getDataEntityType( "bd_project" ) );
		for (DynamicObject parent : parents) {
			// The leaf flag is written as the char '1', while audit writes '0'.
			parent.set( "isleaf", '1' );
		}
		SaveServiceHelper.save( parents );
	}

	/**
	 * 审核时，更新其父级项目是否是末级字段
	 */
	private void updateParentPro(DynamicObject obj) {
		// Auditing a child means its parent has at least one child, so a parent still flagged as a
		// leaf is switched off.
		DynamicObject parent = (DynamicObject) obj.get( "parent" );
		if (parent != null) {
			DynamicObject parentPro = BusinessDataServiceHelper
					.loadSingle( parent.getPkValue(), "bd_project" );
			if(parentPro != null) {
				boolean isLeaf = parentPro.getBoolean( "isleaf" );
				// Saves only when the flag actually changes, avoiding a write for parents that
				// already have children.
				if (isLeaf) {
					parentPro.set( "isleaf", '0' );
					SaveServiceHelper.save( new DynamicObject[] {parentPro} );
				}
			}

		}
	}

	/**
	 * 反审核校验
	 */
	private boolean validateBeforeUnAudit(BeforeOperationArgs e, DynamicObject obj) {
		// 查看项目被是否被其他引用了，如果引用了提示不让其反审核
		DynamicObject pro = BusinessDataServiceHelper.loadSingle( obj.getPkValue(),
				"bd_project" );
		// A value of 1 blocks unaudit. The cloud name for the message is found by matching the
		// project's systemtype with a cloud number, ignoring case.
		int refCheck = pro.getInt( "refcheck" );
		// 引用
		if (refCheck == 1) {
			DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
			String cloudName = null;
			for (DynamicObject cloud : clouds) {
				if (cloud.getString( "number" ).equalsIgnoreCase( pro.getString( "systemtype" ) )) {
					cloudName = cloud.getString( "name" );
					break;
				}
			}
			String formatText = String.format( ResManager.loadKDString( "该项目已被“%s”引用，不允许反审核。", "ProjectOp_4",
					"bd-assistant-opplugin", new Object[] {} ), cloudName );
			e.setCancelMessage( formatText );
			e.cancel = true;
			return false;
		}

		// 存在 立项状态不能反审核
		DynamicObject prostatus = pro.getDynamicObject( "prostatus" );
		// The checks run in order, and the first failure returns, so only one cancel message is
		// set per project.
		if (prostatus != null) {
			String formatText = String.format( ResManager.loadKDString( "项目：%s，已被立项不能反审核。", "ProjectOp_2",
					"bd-assistant-opplugin", new Object[] {} ), obj.getString( "name" ) );
			e.setCancelMessage( formatText );
			e.cancel = true;
			return false;
		}
		// 存在子项目，不能反审核
		QFilter qFilter = new QFilter( "parent", "=", obj.getPkValue() );
		DynamicObject[] children = BusinessDataServiceHelper.load( "bd_project", "id", new QFilter[] { qFilter } );
		if (children.length > 0) {
			String formatText = String.format( ResManager.loadKDString( "项目：%s，已存在子项目不能反审核。", "ProjectOp_3",
					"bd-assistant-opplugin", new Object[] {} ), obj.getString( "name" ) );
			e.setCancelMessage( formatText );
			e.cancel = true;
			return false;
		}
		return true;
	}
}
