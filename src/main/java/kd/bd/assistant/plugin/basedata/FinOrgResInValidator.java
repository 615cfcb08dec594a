/*
 * Rejects imported financial institutions whose name already exists in bd_finorginfo. Each entity
 * is checked with its own single-record lookup by exact name, and a match adds an error to that
 * entity.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinOrgResInValidator extends AbstractValidator {
	
	
	public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

	@Override
	public void validate() {
		/*
		 * 金融机构引入接口校验器，引入时需要判断后端是否存在其他的同名机构，先简单判断下名字的排重即可，如果存在 则递交修改结果回前端进行相应的提示
		 */
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String name = dataEntity.getDataEntity().getLocaleString("name").getLocaleValue();
			dataEntity.getDataEntity().getString("union_number");
			String selectFields = "id, enable";
			String disableMsg=ResManager.loadKDString("禁用的", "FinOrgResInValidator_0", BOS_BD_OPPLUGIN, new Object[0]);
			// Only id and enable are read, and enable is used only to word the message.
			DynamicObject nameMatchRec = BusinessDataServiceHelper.loadSingle("bd_finorginfo", selectFields, new QFilter[] { new QFilter("name", "=", name) });
			
			if(nameMatchRec != null) {
				boolean isEnable = nameMatchRec.getBoolean("enable");				
				//如果匹配到名字 说明数据库有该条数据
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("引入失败, 系统内存在%s同名金融机构", "FinOrgResInValidator_1", BOS_BD_OPPLUGIN, new Object[0])
						,isEnable ? "": disableMsg));
			}
		}		
	}

}
