/*
 * Rejects saving or submitting an existing version rule when an entry's version text is changed
 * while a bd_bomversion record bound to this rule still has the old text as its name. For each
 * rule it reloads the stored entries from bd_bomversionrule and pairs them with the incoming
 * entries by entry id. Only when a paired entry's version differs does it query bd_bomversion for
 * a referencing record.
 */
package kd.bd.assistant.plugin.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验项：
 * 保存、提交前校验，若规则分录修改前的版本已被绑定当前规则的BOM版本单据引用，则不允许修改该分录的版本
 */

public class BOMVersionRuleSaveAndSubmitValidator extends AbstractValidator {

  private static final String OPERATE_SAVE = "save";
  private static final String OPERATE_SUBMIT = "submit";
  private static final String KEY_ENTRYENTITY = "entryentity";

  @Override
  public void validate() {

    String operate = this.getOperateKey();
    // Other operations return at once, so attaching the validator to more operations adds no
    // checks.
    if (!OPERATE_SAVE.equals(operate) && !OPERATE_SUBMIT.equals(operate)) {
      return;
    }
    ExtendedDataEntity[] objs = this.getDataEntities();
    for (ExtendedDataEntity obj : objs) {
      DynamicObject rule = obj.getDataEntity();
      DynamicObjectCollection entryCol = rule.getDynamicObjectCollection(KEY_ENTRYENTITY);
      String id = rule.getString("id");
      // 新增的BOM版本规则无需校验
      if (StringUtils.isBlank(id) || id.equals("0")) {
        continue;
      }
      // 获取当前规则已保存的分录
      QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));
      // The query gives one row per stored entry, with the entry version and entry id aliased so
      // they can be matched below.
      DynamicObjectCollection oldRuleEntrys = QueryServiceHelper.query("bd_bomversionrule",
          "id,number,entryentity.version version, entryentity.id entryid", new QFilter[]{qFilter});

      if (oldRuleEntrys == null || oldRuleEntrys.size() <= 0) {
        continue;
      }

      for (int i = 0; i < entryCol.size(); i++) {
        DynamicObject entry = entryCol.get(i);
        String newversion = entry.getString("version");
        String newentryid = entry.getPkValue().toString();
        for (DynamicObject oldentry : oldRuleEntrys) {
          String oldversion = oldentry.getString("version");
          String oldentryid = oldentry.getString("entryid");
          // Matching is by entry id as a string, so an incoming entry with no stored counterpart
          // raises no error.
          if (StringUtils.equals(newentryid, oldentryid)) {
            if (!StringUtils.equals(newversion, oldversion)) {
              QFilter qFilter1 = new QFilter("name", "=", oldversion);
              QFilter qFilter2 = new QFilter("bomversionrule", "=", Long.valueOf(id));
              // The reference test uses the version text: a version record named with the old text
              // and bound to this rule blocks the change, and otherwise the entry passes.
              if (!QueryServiceHelper.exists("bd_bomversion",
                  new QFilter[]{qFilter1, qFilter2})) {
                continue;
              }
              // The row number is 1-based, so the third entry in the collection is reported as
              // entry 3, followed by the old and new version text.
              Object[] par = new Object[]{i + 1, oldversion, newversion};
              this.addErrorMessage(obj, String.format(ResManager
                      .loadKDString("\u7b2c%1$s\u6761\u5206\u5f55\uff0c\u4fee\u6539\u524d\u7248\u672c[%2$s]\uff0c\u4fee\u6539\u540e\u7248\u672c[%3$s]: \u5b58\u5728\u5f15\u7528\u4e0d\u80fd\u88ab\u4fee\u6539: [BOM\u7248\u672c]\u7684\u5b57\u6bb5[\u7248\u672c]\u5f15\u7528\u4e86\u6b64\u8d44\u6599\u6570\u636e\n",
                          "BOMVersionRuleSaveAndSubmitValidator_0", "bd-assistant-opplugin"), par));
            }
            // Once the matching stored row is found, the inner search stops, whether or not the
            // version changed.
            break;
          }
        }
      }
    }
  }

}
