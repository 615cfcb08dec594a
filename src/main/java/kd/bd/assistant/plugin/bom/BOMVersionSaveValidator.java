/*
 * Checks BOM versions on save only. It first requires material, creating organization, version
 * rule, version name, and effective and expiry dates, with the effective date not after expiry,
 * and stops at the first missing item for each record. It then loads the bd_bomversion rows of the
 * same material and organization. The record is rejected if any other fully dated version takes
 * effect on or after its own effective date, so each new version must start later than the stored
 * ones.
 */
package kd.bd.assistant.plugin.bom;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验逻辑：保存前校验必填项及生效、失效时间，并校验同一物料、同一创建组织下不存在生效时间
 *         不早于当前版本生效时间的其他历史版本，否则不允许保存
 */

public class BOMVersionSaveValidator extends AbstractValidator {

  private static final String OPERATE_SAVE = "save";
  private static final String KEY_BOMVERSION = "bd_bomversion";

  @Override
  public void validate() {

    String operate = this.getOperateKey();
    //保存，不适用于提交操作校验

    if (OPERATE_SAVE.equals(operate)) {
      ExtendedDataEntity[] objs = this.getDataEntities();
      for (ExtendedDataEntity obj : objs) {
        DynamicObject bomversion = obj.getDataEntity();
        DynamicObject material = bomversion.getDynamicObject("material");
        // Each failed check ends with continue, so a record gets at most one required-field error
        // and reaches the history query only when complete.
        if (material == null) {
          this.addErrorMessage(obj,
              ResManager.loadKDString("\u8bf7\u586b\u5199\u7269\u6599\u3002", "BOMVersionSaveValidator_0", "bd-assistant-opplugin"));
          continue;
        }
        DynamicObject createorg = bomversion.getDynamicObject("createorg");
        if (createorg == null) {
          this.addErrorMessage(obj,
              ResManager.loadKDString("\u8bf7\u586b\u5199\u521b\u5efa\u7ec4\u7ec7\u3002", "BOMVersionSaveValidator_1", "bd-assistant-opplugin"));
          continue;
        }
        DynamicObject bomversionrule = bomversion.getDynamicObject("bomversionrule");
        if (bomversionrule == null) {
          this.addErrorMessage(obj,
              ResManager.loadKDString("\u8bf7\u586b\u5199\u7248\u672c\u89c4\u5219\u3002", "BOMVersionSaveValidator_2", "bd-assistant-opplugin"));
          continue;
        }
        //版本是否为空
        String name = bomversion.getString("name");
        if (StringUtils.isBlank(name)) {
          this.addErrorMessage(obj,
              ResManager.loadKDString("\u8bf7\u586b\u5199\u7248\u672c\u3002", "BOMVersionSaveValidator_3", "bd-assistant-opplugin"));
          continue;
        }

        //生效、失效时间是否为空，如果为空不允许保存
        Date effectdate = bomversion.getDate("effectdate");
        if (effectdate == null) {
          this.addErrorMessage(obj,
              ResManager.loadKDString("\u8bf7\u586b\u5199\u751f\u6548\u65f6\u95f4\u3002", "BOMVersionSaveValidator_4", "bd-assistant-opplugin"));
          continue;
        }
        Date invaliddate = bomversion.getDate("invaliddate");
        if (invaliddate == null) {
          this.addErrorMessage(obj,
              ResManager.loadKDString("\u8bf7\u586b\u5199\u5931\u6548\u65f6\u95f4\u3002", "BOMVersionSaveValidator_5", "bd-assistant-opplugin"));
          continue;
        }
        //生效时间是否小于失效时间
        if (effectdate.after(invaliddate)) {
          this.addErrorMessage(obj,
              ResManager.loadKDString("\u751f\u6548\u65f6\u95f4\u5fc5\u987b\u5c0f\u4e8e\u5931\u6548\u65f6\u95f4\u3002", "BOMVersionSaveValidator_6", "bd-assistant-opplugin"));
          continue;
        }
        //获取指定物料、指定组织下历史版本数据
        QFilter qFilter = new QFilter("material", "=", material.getPkValue());
        QFilter qFilter2 = new QFilter("createorg", "=", createorg.getPkValue());
        String selectFields = "name,effectdate,invaliddate,id";
        DynamicObjectCollection versions = QueryServiceHelper
            .query(KEY_BOMVERSION, selectFields, new QFilter[]{qFilter, qFilter2});
        for (int i = 0; i < versions.size(); i++) {
          DynamicObject version = versions.get(i);
          Date oldeffectdate = version.getDate("effectdate");
          Date oldinvaliddate = version.getDate("invaliddate");
          //跳过生效、失效时间存在空值的历史版本
          if (oldeffectdate == null || oldinvaliddate == null) {
            continue;
          }
          //现在单据本身不能和单据本身比较
          if (version.getString("id").equals(bomversion.getPkValue().toString())) {
            continue;
          }
          //判断历史版本生效时间是否不早于当前新版本生效时间
          if (oldeffectdate.compareTo(effectdate) >= 0) {
            this.addErrorMessage(obj, String
                .format(ResManager.loadKDString(
                        "\u7269\u6599[%1$s]\u5728[%2$s]\u7ec4\u7ec7\u4e0b\u5b58\u5728\u751f\u6548\u65f6\u95f4\u5927\u4e8e\u65b0\u7248\u672c[%3$s]\u7684\u65e7\u7248\u672c[%4$s]\uff0c\u8bf7\u4fee\u6539\u65b0\u7248\u672c\u6216\u65e7\u7248\u672c\u7684\u751f\u6548\u65f6\u95f4\u3002",
                        "BOMVersionSaveValidator_7", "bd-assistant-opplugin"),
                    material.getString("number"), createorg.getString("name"), name,
                    version.getString("name")));
            // Only the first conflicting version is reported, naming the material number, the
            // organization name, and the new and old version names.
            break;
          }
        }
      }
    }
  }

}
